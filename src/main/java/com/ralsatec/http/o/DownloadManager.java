/*
 * startTask puts a DownloadTask into runningTasks under its id and starts one thread running
 * download, which streams an HTTP GET body into the file, sends throttled progress, and ends
 * through finish. runningTasks is shared by cancelTask and finish: whichever removes the task
 * first decides the outcome, so one task never gets both onCancel and onSuccess/onFailed.
 * Callbacks sit in a CopyOnWriteArrayList, so dispatch can iterate on the UI thread while other
 * threads add or remove.
 */
package com.ralsatec.http.o;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.utils.UiDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads files into the app's files/downloads directory, one background thread per task.
 * Every registered callback hears each event on the UI thread.
 */
public class DownloadManager {

    private static final String TAG = "frameLib.dl";
    private static final String DIR_NAME = "downloads";
    /**
     * onDownloading is sent at most once per this many bytes.
     */
    private static final int PROGRESS_STEP = 8 * 1024;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile DownloadManager instance;

    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by task id; holds a task from startTask until cancelTask or finish removes it.
     */
    private final Map<String, DownloadTask> runningTasks = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public void addCallback(DownloadCallback callback) {
        // A callback registered twice still hears each event once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DownloadCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Starts downloading url for taskId. A task id that is still running is ignored.
     */
    public void startTask(Context context, String taskId, String url) {
        if (TextUtils.isEmpty(taskId)) {
            Log.e(TAG, "empty task id");
            return;
        }
        // An empty url, or one with no path segment, gives a file named after taskId.
        String name = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = taskId;
        }
        File dir = context != null ? new File(context.getFilesDir(), DIR_NAME) : null;
        // The task is built before putIfAbsent so the map holds the same object that finish later
        // removes by value.
        final DownloadTask task = new DownloadTask(taskId, url, dir != null ? new File(dir, name) : null);
        // putIfAbsent is atomic, so two concurrent starts with one id start only one download.
        if (runningTasks.putIfAbsent(taskId, task) != null) {
            Log.d(TAG, "task " + taskId + " is running, ignored");
            return;
        }
        // A null context or empty url is still registered and then ended at once, so callbacks
        // hear onFailed with task.error and never onStart.
        if (dir == null || TextUtils.isEmpty(url)) {
            task.error = dir == null ? "context is null" : "url is empty";
            finish(task, false);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }, "download-" + taskId);
        thread.start();
    }

    /**
     * Stops a running task; its callbacks hear onCancel and the partial file is deleted.
     */
    public void cancelTask(String taskId) {
        if (taskId == null) {
            return;
        }
        final DownloadTask task = runningTasks.remove(taskId);
        if (task == null) {
            return;
        }
        // The download loop checks this flag before each read; its thread then reaches finish,
        // which finds the task gone and only deletes the partial file.
        task.cancelled = true;
        Log.d(TAG, "task " + taskId + " cancelled");
        dispatch(new Event() {
            @Override
            public void send(DownloadCallback callback) {
                callback.onCancel(task);
            }
        });
    }

    private void download(final DownloadTask task) {
        dispatch(new Event() {
            @Override
            public void send(DownloadCallback callback) {
                callback.onStart(task);
            }
        });
        HttpURLConnection connection = null;
        boolean ok = false;
        try {
            File dir = task.file.getParentFile();
            // A directory that is missing and cannot be created becomes an IOException, so
            // callbacks hear onFailed.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("GET");
            int httpCode = connection.getResponseCode();
            if (httpCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("http code " + httpCode);
            }
            // This is -1 when the server sends no length; it is filled in after the loop.
            task.totalLength = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(task.file);
            try {
                byte[] buffer = new byte[4096];
                long reported = 0;
                int n;
                // Cancel is noticed between reads, so a blocked read can delay it up to the
                // 20-second read timeout.
                while (!task.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    task.currentLength += n;
                    if (task.currentLength - reported >= PROGRESS_STEP) {
                        reported = task.currentLength;
                        // The UI thread hears it later: hand it the lengths of now, not of then.
                        final DownloadTask now = new DownloadTask(task.taskId, task.url, task.file);
                        now.currentLength = reported;
                        now.totalLength = task.totalLength;
                        dispatch(new Event() {
                            @Override
                            public void send(DownloadCallback callback) {
                                callback.onDownloading(now);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Example: no Content-Length and 30000 bytes read gives totalLength 30000; a cancelled
            // task is left as it was.
            if (!task.cancelled && task.totalLength < 0) {
                task.totalLength = task.currentLength;
            }
            // ok is set even for a cancelled task; finish decides cancellation from the map, not
            // from this flag.
            ok = true;
        } catch (Exception e) {
            // IOException, or a URL that is not http(s) (the cast above fails).
            task.error = e.getMessage() != null ? e.getMessage() : e.toString();
            Log.e(TAG, "task " + task.taskId + " failed: " + task.error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        finish(task, ok);
    }

    /**
     * Ends a task with onSuccess or onFailed, unless cancelTask removed it first.
     */
    private void finish(final DownloadTask task, final boolean ok) {
        // remove(key, value) succeeds only if this exact task is still mapped; false means
        // cancelTask took it first.
        boolean cancelled = !runningTasks.remove(task.taskId, task);
        // A cancelled task (cancelTask already told the callbacks) or a failed one leaves no file.
        if ((cancelled || !ok) && task.file != null && task.file.exists() && !task.file.delete()) {
            Log.d(TAG, "cannot delete " + task.file);
        }
        if (cancelled) {
            return;
        }
        dispatch(new Event() {
            @Override
            public void send(DownloadCallback callback) {
                if (ok) {
                    callback.onSuccess(task);
                } else {
                    callback.onFailed(task);
                }
            }
        });
    }

    private void dispatch(final Event event) {
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Iterates a snapshot of the list, so a callback removed during dispatch may still
                // hear this event.
                for (DownloadCallback callback : callbacks) {
                    event.send(callback);
                }
            }
        });
    }

    /**
     * Lets the single dispatch loop deliver any one of the DownloadCallback methods.
     */
    private interface Event {
        void send(DownloadCallback callback);
    }
}
