package com.ralsatec.http.o;

/**
 * Events of a DownloadTask, delivered on the UI thread.
 */
public interface DownloadCallback {

    void onStart(DownloadTask task);

    void onDownloading(DownloadTask task);

    void onSuccess(DownloadTask task);

    void onFailed(DownloadTask task);

    void onCancel(DownloadTask task);
}
