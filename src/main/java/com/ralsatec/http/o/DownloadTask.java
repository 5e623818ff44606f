package com.ralsatec.http.o;

import java.io.File;

/**
 * One file download: where it comes from, where it goes and how far it got. DownloadManager's
 * worker thread updates the lengths and the error.
 */
public class DownloadTask {

    final String taskId;
    final String url;
    final File file;
    volatile long currentLength;
    volatile long totalLength = -1;
    volatile String error;
    volatile boolean cancelled;

    DownloadTask(String taskId, String url, File file) {
        this.taskId = taskId;
        this.url = url;
        this.file = file;
    }

    public String getTaskId() {
        return taskId;
    }

    public File getFile() {
        return file;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    /**
     * -1 while the server has not told the length.
     */
    public long getTotalLength() {
        return totalLength;
    }

    public String getError() {
        return error;
    }
}
