/*
 * Serves a known 10000-byte body from an HttpServer on a free loopback port and lets
 * CoreActivity's downloader fetch it into the write path. Progress is checked through
 * getDownloads(), one line per download in the form code,progress,0-or-1,url. Paths starting with
 * "/slow" send half the body and then block on the release latch, so tests can observe transfers
 * in flight. tearDown releases the latch before stopping the server, so blocked handlers finish.
 */
package com.zenvira.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** The native game downloads files from a server (here on 127.0.0.1) through CoreActivity. */
public class DownloadTest extends AppTest {
    /**
     * With 10000 bytes, a slow response stops at 5000, which reads as 50 percent progress.
     */
    private static final byte[] BODY = new byte[10000];
    private final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private HttpServer server;

    static {
        for (int i = 0; i < BODY.length; i++) {
            // Each byte depends on its index, so a chunk written out of order or twice changes the
            // compared bytes.
            BODY[i] = (byte) (i * 31);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // Four threads let two slow handlers block while other requests are still answered.
        server.setExecutor(pool);
        server.start();
        start("");
        assertTrue(CoreActivity.initApp("downloader"));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /** "/slow…" sends half the body, then waits for release; "/missing" is 404. */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/missing")) {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // The full length is declared even for slow paths, so the client can work out progress
        // from the half it has received.
        ex.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            int half = path.startsWith("/slow") ? BODY.length / 2 : 0;
            if (half > 0) {
                out.write(BODY, 0, half);
                out.flush();
                // Waits for the test to release it. If the release never comes, the rest is sent
                // after 20 s.
                release.await(20, TimeUnit.SECONDS);
            }
            out.write(BODY, half, BODY.length - half);
        } catch (InterruptedException e) {
            // Interruption by shutdownNow ends the exchange as an I/O failure.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String path(String name) {
        return CoreActivity.getWritePath() + name;
    }

    private static String line(int code, int progress, String url) {
        // Builds a regex for one list line. The third field may be 0 or 1, and the URL is quoted
        // so its '.' and ':' match literally. For example, line(200, 100, a) expects "200,100,"
        // then 0 or 1, a comma, a's URL and a newline.
        return code + "," + progress + ",[01]," + Pattern.quote(url) + "\n";
    }

    /** Idles the main looper (where finished transfers start waiting ones) until done, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, which is the 10 s limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitList(String regex) throws InterruptedException {
        // matches needs the whole list to fit, so the number and order of lines are checked too.
        await(() -> CoreActivity.getDownloads().matches(regex));
    }

    @Test
    public void twoFilesDownloadWithTheServedBytes() throws Exception {
        String a = url("/a.bin");
        String b = url("/b.bin");
        CoreActivity.requestDownload(a, path("a.bin"));
        CoreActivity.requestDownload(b, path("b.bin"));
        // Queuing downloads marks the list as updated straight away.
        assertTrue(CoreActivity.isDownloadUpdated());

        awaitList(line(200, 100, a) + line(200, 100, b));
        assertFalse(CoreActivity.isDownloading());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path("a.bin")).toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path("b.bin")).toPath()));
        // The finished download was renamed from its .temp file, so no temp copy remains.
        assertFalse(new File(path("a.bin.temp")).exists());
    }

    @Test
    public void aDownloadThatCannotTakeItsNameFails() throws Exception {
        // A folder holds the target's name, so the finished temp file cannot be renamed to it.
        String a = url("/a.bin");
        assertTrue(new File(path("taken")).mkdirs());
        CoreActivity.requestDownload(a, path("taken"));
        // Code 1 at progress 99: the transfer finished, but the final step of renaming failed.
        awaitList(line(1, 99, a));
    }

    @Test
    public void twoRunAtOnceRepeatsAreIgnoredResetCancelsAndErrorsKeepTheirCode() throws Exception {
        String one = url("/slow1");
        String two = url("/slow2");
        String missing = url("/missing");
        CoreActivity.requestDownload(one, path("one"));
        CoreActivity.requestDownload(two, path("two"));
        CoreActivity.requestDownload(missing, path("missing"));
        // Only two downloads run at once. Both slow ones sit at 50 percent, and the 404 request
        // waits at 0,0 until a slot frees.
        awaitList(line(0, 50, one) + line(0, 50, two) + line(0, 0, missing));
        assertTrue(CoreActivity.isDownloading());

        // Asking again for a URL already in the list is ignored, even with another target path.
        CoreActivity.requestDownload(one, path("again"));
        CoreActivity.resetDownload(two);
        release.countDown();
        // Cancelling two frees a slot, so the missing URL runs and keeps its 404 code. The
        // cancelled entry drops out of the list.
        awaitList(line(200, 100, one) + line(404, 1, missing));
        // Cancelling also removes the partial temp file, and the target file is never created.
        await(() -> !new File(path("two.temp")).exists());
        assertFalse(new File(path("two")).exists());
        assertFalse(new File(path("again")).exists());

        CoreActivity.resetDownload(missing);
        // Resetting a failed download removes its line, leaving only the finished one.
        awaitList(line(200, 100, one));
    }
}
