package com.alipay.sdk.util;

import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Fetches the URL into the file on its own thread; FileDownloader watches it until it is finished. */
final class FileFetch implements Runnable
{
    private String           url;
    private String           filePath;
    private FileDownloader   downloader;
    private long             fileLength       = 0L;
    private long             downloadedLength = 0L;
    private volatile HttpGet get;
    private volatile boolean stopped          = false;
    private volatile boolean finished         = false;

    FileFetch(String url, String filePath, FileDownloader downloader)
    {
        this.url = url;
        this.filePath = filePath;
        this.downloader = downloader;
    }

    @Override
    public void run()
    {
        RandomAccessFile file = null;

        try
        {
            get = new HttpGet(url);

            // A resumable download asks only for the bytes after the saved length.
            if (downloader.isResumable())
                get.addHeader("Range", "bytes=" + downloadedLength + "-");

            HttpResponse response = new DefaultHttpClient().execute(get);
            int code = response.getStatusLine().getStatusCode();

            if ((code != 200) && (code != 206))
                return;

            InputStream in = response.getEntity().getContent();
            file = new RandomAccessFile(filePath, "rw");
            file.seek(downloader.isResumable() ? downloadedLength : 0L);

            byte[] buffer = new byte[8192];
            int count;

            while (!stopped && ((count = in.read(buffer)) != -1))
            {
                file.write(buffer, 0, count);
                downloadedLength += count;

                // The record is saved after each chunk, so it always matches the data in the file.
                if (downloader.isResumable())
                    downloader.saveProgress();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Ends the request, so the rest of a stopped body is not read.
            if (get != null)
                get.abort();

            try
            {
                file.close();
            }
            catch (Exception e)
            {
            }

            finished = true;
        }
    }

    final void stop()
    {
        stopped = true;

        // Aborting ends a read that waits on the server.
        if (get != null)
            get.abort();
    }

    final boolean isFinished()
    {
        return finished;
    }

    final long getFileLength()
    {
        return fileLength;
    }

    final void setFileLength(long fileLength)
    {
        this.fileLength = fileLength;
    }

    final long getDownloadedLength()
    {
        return downloadedLength;
    }

    final void setDownloadedLength(long downloadedLength)
    {
        this.downloadedLength = downloadedLength;
    }
}
