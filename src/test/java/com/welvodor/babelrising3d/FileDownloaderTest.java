package com.welvodor.babelrising3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final byte[] SETTINGS = "<settings level=\"3\"/>".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below; backlog 0 takes its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/settings.xml", exchange -> {
            exchange.sendResponseHeaders(200, SETTINGS.length);
            exchange.getResponseBody().write(SETTINGS);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadSavesTheFileAndAMissingUrlReportsFailure() throws Exception {
        Babel3d game = Robolectric.buildActivity(Babel3d.class).setup().get();
        // Cleared after setup so awaitCallback waits for the download's callback alone.
        Engine.clear();

        // The int form saves under getDefaultDownloadPath and reports id 7; the directory form
        // below reports id 0.
        FileDownloader.DownloadFile(game, base + "/settings.xml", "settings.xml", 7);
        assertEquals("FileDownloader.downloadCallback(7, true)\n", awaitCallback());
        File saved = new File(FileDownloader.getDefaultDownloadPath(game), "settings.xml");
        assertArrayEquals(SETTINGS, Files.readAllBytes(saved.toPath()));

        Engine.clear();
        String dir = game.getCacheDir() + "/downloads/";
        FileDownloader.DownloadFile(game, base + "/missing.xml", "missing.xml", dir);
        assertEquals("FileDownloader.downloadCallback(0, false)\n", awaitCallback());
    }

    private static String awaitCallback() throws InterruptedException {
        // Up to 500 × 20 ms = 10 s, as the callback arrives off the test thread.
        for (int i = 0; i < 500 && !Engine.received().contains("downloadCallback"); i++) {
            Thread.sleep(20);
        }
        return Engine.received();
    }
}
