/*
 * Loads images into ImageViews on a four-thread pool, from app assets (URLs prefixed "asset:") or
 * over HTTP, decoding each one downsampled to a requested width. init must run first, because it
 * sets up the asset manager, the disk cache directory and the memory cache that load uses. Decoded
 * bitmaps are kept in an in-memory LRU keyed by URL and width. Downloaded bytes are kept on disk
 * under the MD5 of the URL. Each view is tagged with its URL so that a late result for a reused
 * view is dropped.
 */
package com.melviza.nativeapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Deferred image loader -> ImageView, from assets or the network, with a memory cache
// and a disk cache for downloaded images.
final class Img {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static LruCache<String, Bitmap> mem;
    private static File dir;
    private static AssetManager assets;

    static void init(Context ctx) {
        assets = ctx.getAssets();
        dir = new File(ctx.getCacheDir(), "img");
        dir.mkdirs();
        // The memory cache gets one sixth of the heap limit, counted in KB to match sizeOf; a 192
        // MB limit gives 32768 KB.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 6);
        mem = new LruCache<String, Bitmap>(kb) {
            protected int sizeOf(String k, Bitmap b) { return b.getByteCount() / 1024; }
        };
    }

    // px = target pixel width, so a small thumb never decodes a large original.
    static void load(final ImageView v, final String url, final int px) {
        // The tag is set before any early return, so a pending load for the previous URL sees the
        // mismatch and leaves the view alone.
        v.setTag(url);
        if (url == null) { v.setImageDrawable(null); return; }
        // The key includes the width, so the same URL at two sizes is cached as two separate
        // bitmaps.
        Bitmap hit = mem.get(url + "@" + px);
        if (hit != null) { v.setImageBitmap(hit); return; }
        v.setImageDrawable(null);     // recycling a row mid-flight -> drop the old photo
        POOL.execute(() -> {
            final Bitmap b = url.startsWith("asset:")
                    ? fromAsset(url.substring(6), px) : fetch(url, px);
            // A failed load leaves the view blank, and nothing is retried.
            if (b == null) return;
            // LruCache methods are synchronized, so pool threads may put into it concurrently.
            mem.put(url + "@" + px, b);
            v.post(() -> {
                if (!url.equals(v.getTag())) return;     // row rebound before the bytes came in
                // Fade in over 220 ms.
                v.setAlpha(0f); v.setImageBitmap(b); v.animate().alpha(1f).setDuration(220).start();
            });
        });
    }

    private static Bitmap fromAsset(String name, int px) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = assets.open(name)) { BitmapFactory.decodeStream(in, null, o); }
            // Doubles the sample size while the halved width still reaches px: an image 2000 px
            // wide at px 300 gives s = 4 and a 500 px decode. The asset is opened twice because
            // the bounds pass consumes the stream.
            int s = 1; while (o.outWidth / (s * 2) >= px) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            try (InputStream in = assets.open(name)) { return BitmapFactory.decodeStream(in, null, o2); }
        } catch (Exception e) { return null; }
    }

    private static Bitmap fetch(String url, int px) {
        try {
            File f = new File(dir, md5(url));
            // An empty file counts as not cached, so a zero-byte leftover is downloaded again.
            if (!f.exists() || f.length() == 0) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(12000);
                // Any status other than 200, redirects included, yields null and writes nothing,
                // and the connection is let go.
                if (c.getResponseCode() != 200) { c.disconnect(); return null; }
                File tmp = new File(dir, f.getName() + ".tmp");
                try (InputStream in = c.getInputStream(); FileOutputStream o = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) o.write(buf, 0, n);
                }
                // Writing to .tmp and then renaming means an interrupted download never leaves a
                // partial file under the final name.
                tmp.renameTo(f);
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true; BitmapFactory.decodeFile(f.getPath(), o);
            int s = 1; while (o.outWidth / (s * 2) >= px) s *= 2;   // largest pow-2 still >= px wide
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            return BitmapFactory.decodeFile(f.getPath(), o2);
        } catch (Exception e) { return null; }
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder b = new StringBuilder();
        // The formatter treats a negative byte as unsigned, so each byte becomes exactly two
        // lowercase hex digits, giving a 32-character file name.
        for (byte x : d) b.append(String.format("%02x", x));
        return b.toString();
    }
}
