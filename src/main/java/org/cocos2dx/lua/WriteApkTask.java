/*
 * Copies the bundled asset "android.apk" to the root of external storage on a background thread,
 * then runs the given Runnable on the main thread. Any IOException, such as a missing asset or
 * storage that can't be written, yields false, and the Runnable is then skipped.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class WriteApkTask extends AsyncTask<Void, Void, Boolean> {

    private AssetManager mAssetManager;

    private Runnable mRunnable;

    public WriteApkTask (Context context, Runnable runnable) {
        mAssetManager = context.getAssets();
        mRunnable = runnable;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This runs on the main thread after doInBackground; the Runnable runs only when the file
        // is confirmed present or was just written.
        if (result) {
            mRunnable.run();
        }
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream inputStream = mAssetManager.open("android.apk");
            File outfile = new File(Environment.getExternalStorageDirectory(), "android.apk");
            // The whole asset is held in memory, both for the byte-by-byte comparison and for the
            // single write below.
            byte[] buff = readAll(inputStream);
            // a file already there is kept only when it is the bundled package itself
            if (outfile.exists() && Arrays.equals(buff, readAll(new FileInputStream(outfile)))) {
                return true;
            } else {
                // FileOutputStream truncates any differing file already at this path, so the
                // result is exactly the asset's bytes.
                OutputStream osf = new FileOutputStream(outfile);
                try {
                    osf.write(buff, 0, buff.length);
                    osf.flush();
                } finally {
                    osf.close();
                }
                return true;
            }
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Reads the stream in 8 KB chunks until read returns -1 and closes it in every case, even when
     * reading fails, so callers must not reuse the stream.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int byteCount;
            while ((byteCount = inputStream.read(buff)) != -1) {
                bytes.write(buff, 0, byteCount);
            }
            return bytes.toByteArray();
        } finally {
            inputStream.close();
        }
    }

}
