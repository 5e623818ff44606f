/*
 * Lifecycle callbacks for a patch download identified by taskId: start, progress, success with the
 * file path, failure or cancel.
 */
package com.ralsatec.listener;

/**
 * 补丁下载回调
 */
public interface IDownloadListener {

    void onDownloadCancel(String taskId);

    void onDownloadSuccess(String taskId, String filePath);

    void onStart(String taskId);

    void onDownloading(String taskId, long current, long total);

    void onDownloadFailed(String taskId, String error);
}
