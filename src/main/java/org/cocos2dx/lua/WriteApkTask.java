package org.cocos2dx.lua;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WriteApkTask extends AsyncTask<Void, Void, Boolean> {

    private AssetManager mAssetManager;

    private Runnable mRunnable;

    public WriteApkTask (Context _context, Runnable r) {
        mAssetManager = _context.getAssets();
        mRunnable = r;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            mRunnable.run();
        }
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream inputStream = mAssetManager.open("android.apk");
            File outfile = new File(Environment.getExternalStorageDirectory(), "android.apk");
            if (outfile.exists()) {
                return true;
            } else {
                OutputStream osf = new FileOutputStream(outfile);
                byte[] buff = new byte[inputStream.available()];
                int byteCount = inputStream.read(buff);
                osf.write(buff, 0, byteCount);
                osf.flush();
                osf.close();
                return true;
            }
        } catch (IOException e) {
            return false;
        }

    }

}
