/*
 * Runs the SDK's startup sequence for an Application and bridges download-manager events to
 * listener objects, through one shared instance. onCreate calls the setup steps in a fixed order:
 * compatibility check, config load, channel and crash setup, SDK init, plugin loading, the plugin
 * attach and create hooks, then analytics and HTTP auto-init. registerDownloadListener wraps each
 * listener in a DownloadCallback and keeps the pair in a map, so unRegisterDownloadListener can
 * hand the same callback object back to DownloadManager.
 */
package com.ralsatec;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ralsatec.analyze.Analytics;
import com.ralsatec.common.PluginNode;
import com.ralsatec.common.PluginUtils;
import com.ralsatec.compat.CompatChecker;
import com.ralsatec.error.CrashHandler;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.http.o.DownloadCallback;
import com.ralsatec.http.o.DownloadManager;
import com.ralsatec.http.o.DownloadTask;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.listener.IDownloadListener;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.CredentialStore;
import com.ralsatec.utils.InitState;
import com.ralsatec.utils.SdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 补丁检测接口
 */
public class HotfixSdk {

	/**
	 * Volatile so that a thread reading a non-null value in getInstance also sees the instance
	 * fully constructed.
	 */
	private volatile static HotfixSdk instance;

	/**
	 * Maps each registered listener to the callback that wraps it, because removeCallback needs
	 * that exact callback object and not the listener.
	 */
	private Map<IDownloadListener, DownloadCallback> mListenerMap = new HashMap<>();
	
	public static HotfixSdk getInstance() {
		//处理单例多线程并发问题，DCL

		if (instance == null) {

			// Only threads that saw null take the lock, so later calls skip locking.
			synchronized (HotfixSdk.class) {

				// Checked again under the lock: if two threads both saw null, only the first one
				// to enter creates the instance.
				if (instance == null) {
					instance = new HotfixSdk();
				}
			}
		}
		
		return instance;
	}

	/**
	 * 获取补丁列表
	 * 
	 * @param listener
	 */
	public void getPluginInfo(Context context, HashMap<String,Object> map, ICommonListener listener) {
		// Passes the parameter map and listener to SdkHttpApi unchanged; the result reaches the
		// caller only through the listener.
		SdkHttpApi.getInstance().requestWithParams(context,map, listener);
	}

	/**
	 * Plugin hooks run only after initPlugin has loaded the plugins, and the attach hook runs
	 * before InitState.initialized is set and before the create hook.
	 */
	public void onCreate(Application application) {
		Log.d("frameLib.app","attach");

		CompatChecker.getInstance().check(application);
		Log.d("frameLib.app","attach eus.i");

		//加载配置文件，为sdk相关参数
		CredentialStore.load();
		Log.d("frameLib.app","attach cu.i");

		//获取当前渠道
		AppInitializer.getInstance().init(application);

		//上报app错误信息
		CrashHandler.getInstance().init(application);

		// 某些渠道有application层初始化
		adapterChannelApi();

		//其它sdk通用的预初始化
		SdkManager.getInstance().setPackageName(application.getPackageName());
		//平台SDK 的application初始化
		SdkManager.getInstance().init(application);

		// 不同插件的application专属初始化
		adapterPluginApi();

		// 补丁加载
		PluginUtils.getInstance().initPlugin(application);
		// Any Exception from the attach hook is printed and swallowed, so the rest of startup
		// still runs.
		try {
			PluginUtils.getInstance().invokePlugin(PluginNode.ON_APPLICATION_ATTACH, application);
		} catch (Exception e) {
			ErrorUtils.printExceptionInfo(e);
		}

		//sdk已初始化
		InitState.initialized = true;
		// InitState.initialized was set just before this call, so code that reads it from here on
		// sees the SDK as initialized.
		SdkManager.getInstance().onApplicationInit(application);

		//补丁初始化
		try {
			Log.d("frameLib.app","plugin create");
			PluginUtils.getInstance().invokePlugin(PluginNode.ON_APPLICATION_CREATE, application);
			Log.d("frameLib.app","plugin finish");
		} catch (Exception e) {
			ErrorUtils.printExceptionInfo(e);
		}

		//数据统计自动初始化
		Analytics.init(application.getApplicationContext());

		//请求自动初始化
		SdkHttpApi.getInstance().autoInit(application.getApplicationContext());
	}

	/**
	 * Empty hook that onCreate calls after SdkManager.init; a subclass can override it to add
	 * plugin-specific setup at that point.
	 */
	public void adapterPluginApi() {

	}

	/**
	 * Empty hook that onCreate calls after crash reporting is set up and before SdkManager work.
	 */
	public void adapterChannelApi() {

	}

	public void registerDownloadListener(final IDownloadListener listener) {
		if (listener != null) {
			// Forwards each DownloadTask event to the listener, reduced to its task id plus
			// progress, file path or error.
			DownloadCallback callback = new DownloadCallback() {
				@Override
				public void onCancel(DownloadTask task) {
					listener.onDownloadCancel(task.getTaskId());
				}
	
				@Override
				public void onSuccess(DownloadTask task) {
					// Reports the downloaded file as an absolute path string.
					listener.onDownloadSuccess(task.getTaskId(), task.getFile().getAbsolutePath());
				}
	
				@Override
				public void onStart(DownloadTask task) {
					listener.onStart(task.getTaskId());
				}
	
				@Override
				public void onDownloading(DownloadTask task) {
					listener.onDownloading(task.getTaskId(), task.getCurrentLength(), task.getTotalLength());
				}
	
				@Override
				public void onFailed(DownloadTask task) {
					listener.onDownloadFailed(task.getTaskId(), task.getError());
				}
	
			};
			mListenerMap.put(listener, callback);
			DownloadManager.getInstance().addCallback(callback);
		}
	}

	public void startTask(Context context,String taskId, String url) {
		DownloadManager.getInstance().startTask(context, taskId, url);
	}

	/**
	 * 取消注册下载监听
	 * 
	 * @param listener
	 */
	public void unRegisterDownloadListener(IDownloadListener listener) {
		// A null listener, or one that was never registered, is ignored.
		if (listener != null && mListenerMap.containsKey(listener)) {
			DownloadCallback callback = mListenerMap.remove(listener);
			DownloadManager.getInstance().removeCallback(callback);
		}
	}
}
