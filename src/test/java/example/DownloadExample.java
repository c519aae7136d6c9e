/*
 * Runs a single FileDownloader download set by system properties, the way a calling app would, and
 * prints each listener event with the file's current size. The loop idles the main looper so that
 * callbacks posted to it run. It ends on onComplete or onError and, if a stop time is given, calls
 * stop() once when that time has passed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.util.FileDownloader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads -Durl to -Dpath as a caller of FileDownloader does, with -Dresumable=true|false and,
 * optional, -Dstop=<ms after the start at which it calls stop()>. Robolectric gives it the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample
{
    /**
     * Volatile so the loop sees the latest event whichever thread runs the listener.
     */
    private volatile String last;

    @Test
    public void download() throws Exception
    {
        final File file = new File(System.getProperty("path"));
        FileDownloader downloader = new FileDownloader();
        downloader.resumable = Boolean.parseBoolean(System.getProperty("resumable", "false"));
        downloader.setUrl(System.getProperty("url"));
        downloader.setFilePath(file.getPath());
        downloader.setProgressListener(new FileDownloader.IDownloadProgress()
        {
            public void onComplete()
            {
                report("onComplete");
            }

            public void onProgress()
            {
                report("onProgress");
            }

            public void onError()
            {
                report("onError");
            }

            private void report(String event)
            {
                last = event;
                System.out.println(event + ": " + file.length() + " bytes in " + file);
            }
        });

        // Stays -1 when no stop property is given, so stop() is never called.
        long stopAt = Long.getLong("stop", -1L);
        long start = System.currentTimeMillis();
        downloader.startDownload();

        while (!"onComplete".equals(last) && !"onError".equals(last))
        {
            if ((stopAt >= 0) && (System.currentTimeMillis() - start >= stopAt))
            {
                System.out.println("stop()");
                downloader.stop();
                // Resetting to -1 makes stop() run only once.
                stopAt = -1L;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
