/*
 * Downloads an APK over HTTP GET on a background thread and reports the result through a
 * DownloadListener. doInBackground writes the file into the app's external "download" directory
 * and returns one of three status codes. onProgressUpdate and onPostExecute turn those codes into
 * listener calls on the UI thread. The fileUri field carries the resulting Uri from the background
 * thread to onPostExecute. cancelDownload may be called from another thread, and the download loop
 * checks the flag between reads.
 */
package com.bravitor.common.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.bravitor.common.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 异步方式下载APK文件
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Internal status codes returned by doInBackground and mapped to listener calls in
     * onPostExecute.
     */
    private static final int TYPE_FAILED = 1000;
    private static final int TYPE_CANCELED = 2000;
    private static final int TYPE_SUCCESS = 3000;

    private DownloadListener downloadListener;
    /**
     * Volatile because the UI thread sets this flag while the background loop reads it.
     */
    private volatile boolean isCanceled = false;
    /**
     * Highest percentage already reported, so the listener only ever sees increasing values.
     */
    private int downloadProgress = 0;
    /**
     * Set by doInBackground before it returns and read by onPostExecute. It stays null on failure
     * and when the loop is cancelled.
     */
    private Uri fileUri;
    private Context context = null;

    public DownloadTask(Context context, DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * params[0] is the download URL.
     */
    @Override
    protected Integer doInBackground(String... params) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(20 * 1000);
            connection.setConnectTimeout(20 * 1000);
            // Asks for an uncompressed body, so the content length matches the bytes read and the
            // progress math holds.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File tmpFile;
                String path = connection.getURL().getFile();
                // Takes the text after the last separator in the URL path as the file name, e.g.
                // "/files/app.apk" gives "app.apk".
                String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
                //获取下载文件全路径，若存在，不重复下载
                File downloadDir = context.getExternalFilesDir("download");
                if (downloadDir == null) {
                    return TYPE_FAILED;
                }
                String downloadFilePath = downloadDir.getAbsolutePath();
                File filePath = new File(downloadFilePath);
                File[] files = filePath.listFiles();
                // If a file with the same name already exists, its Uri is returned as "canceled"
                // instead of downloading again. Other .apk files listed before that match are
                // deleted.
                for (File file : files) {
                    if (fileName.equals(file.getName())) {
                        Log.e("YD", "return fileName:" + fileName);
                        fileUri = file2Uri(file);
                        return TYPE_CANCELED;
                    } else {
                        if (file.getName().contains(".apk")) {
                            Log.e("YD", "contains .apk" + file.getName());
                            file.delete();
                        }
                    }
                }
                //先写入tmp文件，下载完成后再重命名
                String tmpFilePath = downloadFilePath + "/" + fileName + ".tmp";
                tmpFile = new File(tmpFilePath);
                // Data goes into a .tmp file, so a partly downloaded file never carries the final
                // name that the scan above matches.
                tmpFile.createNewFile();
                inputStream = connection.getInputStream();
                int length = connection.getContentLength();
                long total = 0;
                outputStream = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[2048];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    if (isCanceled) {
                        // A cancel leaves fileUri null, so onCanceled receives null in this case.
                        return TYPE_CANCELED;
                    }
                    total += len;
                    //计算下载进度
                    publishProgress((int) ((total / (float) length) * 100));
                    outputStream.write(buffer, 0, len);
                }
                //将tmp文件重命名为正式文件
                File realPath = new File(downloadFilePath + "/" + fileName);
                // The rename happens only after the read loop reaches end of stream, so the final
                // name always marks a complete download.
                tmpFile.renameTo(realPath);
                fileUri = file2Uri(realPath);
                return TYPE_SUCCESS;
            }
        } catch (MalformedURLException e) {
            Log.e("YD", "exception", e);
        } catch (IOException e) {
            Log.e("YD", "exception", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e("YD", "exception", e);
            }
        }
        // Reached on a non-200 response or on any caught exception. The finally block has already
        // closed the connection and both streams.
        return TYPE_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Drops repeated or smaller values, so each percentage reaches the listener at most once.
        if (values[0] > downloadProgress) {
            downloadProgress = values[0];
            downloadListener.onProgress(downloadProgress);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Runs on the UI thread and maps the status to exactly one listener callback. The
        // "canceled" path covers both a user cancel and an existing file.
        switch (status) {
            case TYPE_FAILED:
                downloadListener.onFailed();
                break;
            case TYPE_CANCELED:
                downloadListener.onCanceled(fileUri);
                break;
            case TYPE_SUCCESS:
                downloadListener.onSuccess(fileUri);
                break;
            default:
                break;
        }
    }

    public void cancelDownload() {
        isCanceled = true;
    }

    private Uri file2Uri(File file) {
        Uri fileUri;
        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Log.e("YD", "provider: " + context.getPackageName() + ".provider");
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }
}
