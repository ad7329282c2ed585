/*
 * Callbacks that report an APK download's progress, result and file Uri.
 */
package com.bravitor.common.listener;

import android.net.Uri;

/**
 * apk下载状态回调处理
 */
public interface DownloadListener {
    void onProgress(int progress);

    void onSuccess(Uri uri);

    void onFailed();

    void onCanceled(Uri uri);
}
