/*
 * Downloads one image over HTTP on AsyncTask's background thread and puts the decoded bitmap into
 * the given view on the UI thread. Any failure leaves the view unchanged.
 */
package com.bravitor.common.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 加载网络图片到 ImageView
 */
public class LoadImagesTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public LoadImagesTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            // Only the first URL is used.
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // 5 s to connect and 10 s between reads; running past either throws and lands in the
            // catch.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try (InputStream is = conn.getInputStream()) {
                // decodeStream gives null when the bytes are not an image, which onPostExecute
                // treats like a failure.
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            Log.e("YD", String.format("load image(%s) exception", urls[0]), e);
            return null;
        } finally {
            if (conn != null) {
                // Runs after both return paths, so the connection is released on success and on
                // failure alike.
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
