package com.melviza.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgTest {

    MainActivity a;
    HttpServer server;
    byte[] png;
    final AtomicInteger hits = new AtomicInteger();

    @Before public void start() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        png = Files.readAllBytes(new File("src/main/assets/img/tulsi.png").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.incrementAndGet();
            boolean ok = x.getRequestURI().getPath().equals("/tulsi.png");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? png.length : -1);
            if (ok) x.getResponseBody().write(png);
            x.close();
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    // Waits until Img's pool has run every task, then runs what they posted to the main looper.
    static void drain() throws Exception {
        Field f = Img.class.getDeclaredField("POOL");
        f.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A view on the screen, as the rows are: a view that is not attached runs no posts.
    ImageView view() {
        ImageView v = new ImageView(a);
        a.list.addView(v);
        return v;
    }

    static Bitmap shown(ImageView v) {
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    File cached(String url) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        return new File(a.getCacheDir(), "img/" + String.format("%032x", new BigInteger(1, d)));
    }

    @Test public void rowsShowDownsampledAssets() throws Exception {
        drain();
        for (int i = 0; i < a.list.getChildCount(); i++) {
            Bitmap b = shown((ImageView) ((ViewGroup) a.list.getChildAt(i)).getChildAt(0));
            assertEquals(100, b.getWidth());   // 400 px wide at 96 px: sample size 4
        }
    }

    @Test public void downloadsOnceIntoDiskCache() throws Exception {
        ImageView v = view(), w = view(), again = view();
        String u = url("/tulsi.png");
        Img.load(v, u, 96);
        drain();
        assertEquals(100, shown(v).getWidth());
        assertArrayEquals(png, Files.readAllBytes(cached(u).toPath()));
        Img.load(again, u, 96);                   // from memory, at once
        assertSame(shown(v), shown(again));
        Img.load(w, u, 200);                      // another width: decoded from the file
        drain();
        assertEquals(200, shown(w).getWidth());
        assertEquals(1, hits.get());
    }

    @Test public void notFoundLeavesBlank() throws Exception {
        ImageView v = view();
        String u = url("/missing.png");
        Img.load(v, u, 96);
        drain();
        assertEquals(1, hits.get());
        assertNull(v.getDrawable());
        assertFalse(cached(u).exists());
    }

    // A refused image lets go of its connection: the server reads the end of the stream.
    @Test public void notFoundClosesConnection() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Img.load(view(), "http://127.0.0.1:" + s.getLocalPort() + "/missing.png", 96);
            try (Socket c = s.accept()) {
                c.setSoTimeout(5000);
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                while (!r.readLine().isEmpty()) { }
                c.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found".getBytes());
                assertEquals(-1, r.read());
            }
        }
    }

    @Test public void reboundViewDropsLateResult() throws Exception {
        ImageView v = view();
        Img.load(v, "asset:img/areca_palm.png", 50);
        Img.load(v, null, 50);
        drain();
        assertNull(v.getDrawable());
    }
}
