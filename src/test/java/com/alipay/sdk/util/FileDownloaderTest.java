/*
 * Tests FileDownloader against a local HTTP server in the same JVM that serves a fixed byte body,
 * can ignore Range headers, and can pause the body part way through until a latch is released.
 * Each test calls start(), which points a new downloader at the server and records listener
 * callbacks in events. It then calls await(), which idles Robolectric's main looper until the
 * expected event appears. Finally it checks the file's bytes, the Range headers the server saw,
 * and which events fired.
 */
package com.alipay.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * When false, a ranged request still gets a full 200 response, which a resuming downloader
     * must reject.
     */
    private boolean honourRange = true;
    private byte[] body = bytes(20000, 1);
    /** A ranged request sends the body up to this offset, then waits for release. */
    private int holdAt = -1;
    /**
     * Counted down once, so only the first paused response ever waits.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the server's pool threads and read by the test thread, hence a thread-safe list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private String path;

    @Before
    public void startServer() throws Exception
    {
        path = new File(folder.getRoot(), "app.apk").getPath();
        // Port 0 lets the system pick a free port, which start() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default single thread, so a handler blocked on release does not
        // stop later requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int status = 200;
            if (range != null)
                ranges.add(range);
            if (!exchange.getRequestURI().getPath().equals("/app.apk"))
                status = 404;
            else if (range != null && honourRange)
            {
                // Keeps only the digits, so "bytes=8192-" gives 8192; this handles only the
                // open-ended form that FileFetch sends.
                start = Integer.parseInt(range.replaceAll("\\D", ""));
                status = 206;
            }
            // A length of -1 means no body for the 404. A ranged request from 8192 on the
            // 20000-byte body declares 11808 bytes.
            exchange.sendResponseHeaders(status, status == 404 ? -1 : body.length - start);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (status == 404)
                    return;
                // A pause happens only for a ranged request whose start is before holdAt. With
                // holdAt 8192, "bytes=0-" sends 8192 bytes and waits, while the resumed
                // "bytes=8192-" sends the rest at once.
                int end = (range != null && holdAt > start) ? holdAt : body.length;
                out.write(body, start, end - start);
                // Flushing lets the client receive the first part while this thread waits.
                out.flush();
                if (end < body.length)
                {
                    release.await();
                    out.write(body, end, body.length - end);
                }
            }
            catch (Exception e)
            {
                // the client ended the request
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        // Frees any handler still waiting, so stopping the server does not leave a blocked thread.
        release.countDown();
        server.stop(0);
    }

    /**
     * Each byte is i*31+seed cut to a byte, so a different seed or length gives different content
     * and a stale file fails the comparison.
     */
    private static byte[] bytes(int length, int seed)
    {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 31 + seed);
        return data;
    }

    private FileDownloader start(String name, boolean resumable)
    {
        FileDownloader downloader = new FileDownloader();
        downloader.resumable = resumable;
        downloader.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        downloader.setFilePath(path);
        downloader.setProgressListener(new FileDownloader.IDownloadProgress()
        {
            public void onComplete()
            {
                events.add("complete");
            }

            public void onProgress()
            {
                events.add("progress");
            }

            public void onError()
            {
                events.add("error");
            }
        });
        // Clearing first stops the previous download's events from satisfying the next await().
        events.clear();
        downloader.startDownload();
        return downloader;
    }

    /** Idles the main looper until the listener hears the event, then a little longer to catch repeats. */
    private void await(String event) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!events.contains(event) && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The extra wait and idle let a repeated callback arrive, so the counts checked afterwards
        // catch duplicates.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains(event));
    }

    private long count(String event)
    {
        return events.stream().filter(event::equals).count();
    }

    @Test
    public void downloadsTheFileAndCompletesOnce() throws Exception
    {
        start("app.apk", false);
        await("complete");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, count("complete"));
        assertFalse(events.contains("error"));
    }

    @Test
    public void stoppedDownloadResumesFromTheRecord() throws Exception
    {
        // The server pauses after 8192 bytes, so the stop comes while exactly that much has been
        // delivered.
        holdAt = 8192;
        FileDownloader downloader = start("app.apk", true);
        await("progress");
        downloader.stop();
        await("error");
        assertEquals(holdAt, new File(path).length());
        // The .tmp file alongside the download is expected to hold the resume record.
        assertTrue(new File(path + ".tmp").exists());

        release.countDown();
        start("app.apk", true);
        await("complete");
        // The resumed request must start at the 8192 bytes already on disk.
        assertEquals("bytes=" + holdAt + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void stopRightAfterStartFetchesNothing() throws Exception
    {
        // Stopping before any data arrives must end in an error with an empty file.
        start("app.apk", true).stop();
        await("error");
        assertFalse(events.contains("complete"));
        assertEquals(0, new File(path).length());
    }

    @Test
    public void recordOfAnotherLengthStartsOver() throws Exception
    {
        start("app.apk", true);
        await("complete");
        // A body of a new length should make the saved record unusable.
        body = bytes(30000, 7);
        start("app.apk", true);
        await("complete");
        // The request still carries a Range header, but it starts from zero.
        assertEquals("bytes=0-", ranges.get(ranges.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void missingFileReportsErrorAndFetchesNothing() throws Exception
    {
        start("missing.apk", true);
        await("error");
        assertFalse(new File(path).exists());
        // No ranged request reached the server for a missing file.
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void serverIgnoringRangeDeletesBothFiles() throws Exception
    {
        // The second start gets a full 200 body in answer to its ranged request. The test expects
        // an error and both the file and its record deleted.
        honourRange = false;
        holdAt = 8192;
        FileDownloader downloader = start("app.apk", true);
        await("progress");
        downloader.stop();
        await("error");
        release.countDown();

        start("app.apk", true);
        await("error");
        assertFalse(events.contains("complete"));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".tmp").exists());
    }
}
