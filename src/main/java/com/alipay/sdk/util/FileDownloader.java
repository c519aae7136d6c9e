/*
 * Downloads a URL to a file on background threads and reports progress to a listener on the main
 * thread. startDownload builds a FileFetch worker and a main-looper Handler. A monitor thread then
 * prepares state, starts the worker and posts a message every 1.5 seconds until the worker reports
 * finished, then once more. In resumable mode it first asks the server for the content length and
 * restores saved counts from the ".tmp" file, discarding them if the total changed; otherwise it
 * deletes the old target and temp files. The handler turns each message into onProgress,
 * onComplete or onError. setUrl and setFilePath must be called before startDownload, and stop uses
 * the fetcher that startDownload creates.
 */
package com.alipay.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class FileDownloader
{
    private String    url;
    private String    filePath;
    private String    tempPath;
    /**
     * Public, and read by the handler as well as the monitor thread; it picks between resuming
     * from saved counts and starting fresh.
     */
    public boolean    resumable;
    /**
     * Volatile because it is written on the caller's thread and read from the monitor thread, the
     * main thread and stop.
     */
    private volatile FileFetch fetcher;
    private IDownloadProgress progressListener;

    public FileDownloader()
    {
        resumable = false;
    }

    private FileDownloader(boolean resumable)
    {
        this.resumable = resumable;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    private void setResumable(boolean resumable)
    {
        this.resumable = resumable;
    }

    protected final boolean isResumable()
    {
        return resumable;
    }

    public final void setFilePath(String filePath)
    {
        this.filePath = filePath;
        // The temp path is derived from the target, e.g. "/sdcard/a.apk" becomes
        // "/sdcard/a.apk.tmp"; it holds saved counts for resuming.
        tempPath = filePath + ".tmp";
    }

    public final void setProgressListener(IDownloadProgress progressListener)
    {
        // A null argument is ignored, so any earlier listener stays in place.
        if (progressListener != null)
            this.progressListener = progressListener;
    }

    public final void startDownload()
    {
        // Bound to the main looper, so listener callbacks run on the UI thread whatever thread
        // calls startDownload.
        final ProgressOutput output = new ProgressOutput(Looper.getMainLooper(), this);

        fetcher = new FileFetch(url, filePath, this);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                long fileLen = -1L;

                if (resumable)
                {
                    fileLen = fetchContentLength();

                    // A non-positive length means the lookup failed or the size is unknown, so
                    // there is no total to check saved state against. The worker is never started,
                    // and a single message is posted for the handler to report.
                    if (fileLen <= 0L)
                    {
                        output.sendEmptyMessage(0);

                        return;
                    }
                }
                else
                    deleteFiles();

                if (resumable)
                {
                    // If the temp file is missing or unreadable, the exception is only printed and
                    // the fetcher keeps its own lengths. Example: saved total 1000 but server now
                    // reports 1200, so files are deleted and counts reset to 0 of 1200.
                    loadProgress();

                    // saved state belongs to a different file version, start over
                    if (fetcher.getFileLength() != fileLen)
                    {
                        deleteFiles();

                        fetcher.setDownloadedLength(0L);
                        fetcher.setFileLength(fileLen);
                    }
                }

                // The worker runs on its own thread, and this thread becomes the polling monitor.
                new Thread(fetcher).start();
                output.completed = false;

                while (!fetcher.isFinished())
                {
                    try
                    {
                        // An interrupt is only logged; polling continues until the worker
                        // finishes.
                        Thread.sleep(1500L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    output.sendEmptyMessage(0);
                }

                // After the loop exits, the handler sees the finished state at least once, so
                // onComplete or onError can fire.
                output.sendEmptyMessage(0);
            }
        }).start();
    }

    public final void stop()
    {
        // fetcher is set by startDownload before its worker thread starts.
        fetcher.stop();
    }

    private long fetchContentLength()
    {
        long fileLen = -1L;

        try
        {
            // On a non-200 status or network failure getHttpEntity returns null. The call then
            // throws, which is caught here and leaves -1.
            fileLen = getHttpEntity(url).getContentLength();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fileLen;
    }

    private void deleteFiles()
    {
        File file;

        // Missing files are skipped, and the result of delete is not checked.
        if ((file = new File(filePath)).exists())
            file.delete();

        if ((file = new File(tempPath)).exists())
            file.delete();
    }

    /** Stores the downloaded length and the total length in the temp file. */
    protected final void saveProgress()
    {
        // Writes two longs, downloaded then total, overwriting any previous temp file;
        // loadProgress reads them in the same order. Nothing in this class calls it.
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try
        {
            fos = new FileOutputStream(tempPath);
            oos = new ObjectOutputStream(fos);
            oos.writeLong(fetcher.getDownloadedLength());
            oos.writeLong(fetcher.getFileLength());
            oos.flush();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Each close has its own try, so a null stream or a failed close does not stop the
            // other close.
            try
            {
                fos.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                oos.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void loadProgress()
    {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try
        {
            fis = new FileInputStream(tempPath);
            ois = new ObjectInputStream(fis);

            fetcher.setDownloadedLength(ois.readLong());
            fetcher.setFileLength(ois.readLong());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (Exception e)
            {
            }

            try
            {
                ois.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The callbacks carry no values; the percentage worked out in the handler is not passed to the
     * listener.
     */
    public interface IDownloadProgress
    {
        void onComplete();

        void onProgress();

        void onError();
    }

    /** Reports download progress to the listener; holds the downloader through a weak reference. */
    private static class ProgressOutput extends Handler
    {
        WeakReference<FileDownloader> downloaderRef;
        /**
         * Makes onComplete fire at most once; later finished messages then return without a
         * callback.
         */
        private boolean completed = false;

        private ProgressOutput(Looper looper, FileDownloader downloader)
        {
            super(looper);

            downloaderRef = new WeakReference<FileDownloader>(downloader);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A downloader that nobody holds any more has been collected, and its listener with it.
            if ((downloaderRef.get() == null) || (downloaderRef.get().progressListener == null))
                return;
            else
            {
                try
                {
                    // 50 is reported for a non-resumable download that has not finished yet, since
                    // no total is known.
                    float progress = 50F;

                    // Long arithmetic truncates, e.g. 999 of 1000 gives 99, so only downloaded
                    // equal to total yields exactly 100. A zero total throws, which the catch
                    // turns into onError.
                    if (downloaderRef.get().resumable)
                        progress = 100L
                                * downloaderRef.get().fetcher.getDownloadedLength()
                                / downloaderRef.get().fetcher.getFileLength();
                    else if (downloaderRef.get().fetcher.isFinished())
                        progress = 100F;

                    if (downloaderRef.get().fetcher.isFinished())
                    {
                        if ((progress == 100F) && (!completed))
                        {
                            downloaderRef.get().progressListener.onComplete();
                            completed = true;
                            return;
                        }

                        // More bytes than the total, e.g. 1100 of 1000 gives 110, deletes both
                        // files and reports an error.
                        if (progress > 100F)
                        {
                            downloaderRef.get().deleteFiles();
                            downloaderRef.get().progressListener.onError();

                            return;
                        }

                        // Finished below 100, as after a stop or failure, reports onError unless
                        // completion was already reported.
                        if (completed)
                            return;
                        downloaderRef.get().progressListener.onError();

                        return;
                    }

                    downloaderRef.get().progressListener.onProgress();
                }
                catch (Exception e)
                {
                    downloaderRef.get().progressListener.onError();
                }
            }
        }

    }

    private static HttpEntity getHttpEntity(String url) throws Exception
    {
        // A new client is built for each call and shut down in finally.
        HttpClient client = new DefaultHttpClient();

        try
        {
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);

            int code = response.getStatusLine().getStatusCode();

            // Only status 200 is accepted; any other code throws, is printed by the catch, and the
            // method returns null.
            if (code == 200)
                return response.getEntity();
            else
                throw new Exception("net work exception,ErrorCode :" + code);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Only the entity's headers are read, so the connection closes without reading the body.
            client.getConnectionManager().shutdown();
        }

        return null;
    }
}
