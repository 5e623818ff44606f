/*
 * An Application subclass that runs the SDK startup in two phases. attachBaseContext does the
 * setup and plugin loading and fires the attach hook. onCreate sets the global init flag and fires
 * the create hook, then starts analytics and HTTP. The initialized field connects the two phases:
 * on old Android versions, onCreate repeats the core setup if attach did not finish it.
 */
package com.ralsatec;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.ralsatec.analyze.Analytics;
import com.ralsatec.channel.ultraglobal.ChannelApplication;
import com.ralsatec.cloudgame.CloudClientSdk;
import com.ralsatec.common.PluginNode;
import com.ralsatec.common.PluginUtils;
import com.ralsatec.compat.CompatChecker;
import com.ralsatec.error.CrashHandler;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.CredentialStore;
import com.ralsatec.utils.InitState;
import com.ralsatec.utils.SdkManager;

public class SdkApplication extends ChannelApplication {

	/**
	 * Set true near the end of attachBaseContext; onCreate reads it to decide whether setup must
	 * run again.
	 */
	private boolean initialized = false;

	@Override
	public void attachBaseContext(Context base) {
		// The superclass call must come first so that the base context exists before
		// MultiDex.install(this) and the later steps use it.
		super.attachBaseContext(base);
		Log.d("frameLib.app","attach");

		//启用MultiDex
		MultiDex.install(this);

		CompatChecker.getInstance().check(base);

		// Gives the cloud client the base context during attach, before any other SDK setup.
		CloudClientSdk.getInstance().setApplicationContext(base);
		Log.d("frameLib.app","attach eus.i");

		//加载配置文件，为sdk相关参数
		CredentialStore.load();
		Log.d("frameLib.app","attach cu.i");

		//获取当前渠道
		AppInitializer.getInstance().init(base);

		//上报app错误信息
		CrashHandler.getInstance().init(this);

		// 某些渠道有application层初始化
		adapterChannelApi();

		//其它sdk通用的预初始化
		SdkManager.getInstance().setPackageName(base.getPackageName());
		//平台SDK 的application初始化
		SdkManager.getInstance().init(base);

		// 不同插件的application专属初始化
		adapterPluginApi();

		// 补丁加载
		PluginUtils.getInstance().initPlugin(base);

		// Set before the attach hook runs, so an exception in that hook does not make onCreate
		// repeat setup.
		initialized = true;

		try {
			PluginUtils.getInstance().invokePlugin(PluginNode.ON_APPLICATION_ATTACH, base);
		} catch (Exception e) {
			ErrorUtils.printExceptionInfo(e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("frameLib.app","oc");

		// Re-runs a smaller setup only when attach did not finish and the API level is below 21;
		// for example, on API 19 with the flag false it runs, but on API 21 it is skipped even
		// with the flag false.
		if (!initialized && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Log.d("frameLib.app","oc init");
			//部分后台进程销毁后进程切入，获取不到相关app信息，需要重新初始化
			//加载配置文件，为sdk相关参数
			CredentialStore.load();

			//获取当前渠道
			AppInitializer.getInstance().init(getApplicationContext());

			//上报app错误信息
			CrashHandler.getInstance().init(this);

			//其它sdk通用的预初始化
			SdkManager.getInstance().setPackageName(getApplicationContext().getPackageName());
			SdkManager.getInstance().init(getApplicationContext());

			PluginUtils.getInstance().initPlugin(getApplicationContext());
		}

		//sdk已初始化
		InitState.initialized = true;
		// Receives the application itself here, while attach passed the base context to the
		// earlier calls.
		SdkManager.getInstance().onApplicationInit(this);
		//补丁初始化
		try {
			Log.d("frameLib.app","plugin create");
			PluginUtils.getInstance().invokePlugin(PluginNode.ON_APPLICATION_CREATE, this);
			Log.d("frameLib.app","plugin finish");
		} catch (Exception e) {
			ErrorUtils.printExceptionInfo(e);
		}

		//数据统计自动初始化
		Analytics.init(getApplicationContext());

		//请求自动初始化
		SdkHttpApi.getInstance().autoInit(this);
	}

    /**
     * Empty hook called from attachBaseContext after SdkManager.init; a subclass can override it.
     */
    public void adapterPluginApi() {

    }

    /**
     * Empty hook called from attachBaseContext before SdkManager setup.
     */
    public void adapterChannelApi() {

    }


}
