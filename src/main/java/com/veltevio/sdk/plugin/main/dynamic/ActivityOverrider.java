package com.veltevio.sdk.plugin.main.dynamic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.dx.Code;
import com.android.dx.Comparison;
import com.android.dx.DexMaker;
import com.android.dx.Label;
import com.android.dx.Local;
import com.android.dx.MethodId;
import com.android.dx.TypeId;
import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.main.GPSDKPluginManager;
import com.veltevio.sdk.plugin.util.ApplicationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Modifier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Makes the dex of the placeholder activity com.veltevio.sdk.view.PluginActivity for one plugin
 * activity: it extends that activity, runs it with the plugin's resources (PluginActivityWrapper)
 * and reports its lifecycle to the manager's PluginActivityLifeCycleCallback.
 */
public class ActivityOverrider {
	private static final String[] LIFECYCLE = {"onStart", "onResume", "onPause", "onStop", "onDestroy", "onRestart"};

	/**
	 * The jar holding the dex; one made before is reused when reuse is set.
	 */
	public static File createProxyDex(ProxyPluginInfo proxyPluginInfo, String activityClassName, boolean reuse)
			throws ClassNotFoundException {
		if (activityClassName == null) {
			throw new ClassNotFoundException("no plugin activity to stand for");
		}
		File dexFile = new File(FilePath.GUOPAN_SDK_PLUGIN_DEX, "proxy_" + activityClassName + ".jar");
		if (reuse && dexFile.exists()) {
			return dexFile;
		}
		try {
			DexMaker dexMaker = new DexMaker();
			TypeId<Activity> proxy = TypeId.get("L" + FrameworkClassLoader.PLUGIN_ACTIVITY_NAME.replace('.', '/') + ";");
			TypeId<Activity> base = TypeId.get("L" + activityClassName.replace('.', '/') + ";");
			dexMaker.declare(proxy, "PluginActivity.generated", Modifier.PUBLIC, base);

			Code code = dexMaker.declare(proxy.getConstructor(), Modifier.PUBLIC);
			code.invokeDirect(base.getConstructor(), null, code.getThis(proxy));
			code.returnVoid();

			TypeId<Context> contextType = TypeId.get(Context.class);
			code = dexMaker.declare(proxy.getMethod(TypeId.VOID, "attachBaseContext", contextType), Modifier.PROTECTED);
			Local<Activity> self = code.getThis(proxy);
			Local<Context> context = code.getParameter(0, contextType);
			Local<Context> wrapped = code.newLocal(contextType);
			code.invokeStatic(TypeId.get(ActivityOverrider.class).getMethod(contextType, "wrap", contextType), wrapped, context);
			code.invokeSuper(base.getMethod(TypeId.VOID, "attachBaseContext", contextType), null, self, wrapped);
			code.returnVoid();

			TypeId<Bundle> bundleType = TypeId.get(Bundle.class);
			declareLifecycle(dexMaker, proxy, base, "onCreate", bundleType);
			for (String name : LIFECYCLE) {
				declareLifecycle(dexMaker, proxy, base, name, null);
			}

			dexFile.getParentFile().mkdirs();
			JarOutputStream jar = new JarOutputStream(new FileOutputStream(dexFile));
			jar.putNextEntry(new JarEntry("classes.dex"));
			jar.write(dexMaker.generate());
			jar.close();
			return dexFile;
		} catch (Exception e) {
			throw new ClassNotFoundException("cannot make the placeholder of " + activityClassName, e);
		}
	}

	/** super.name(args), then the manager's callback's name(this) when it has one. */
	private static void declareLifecycle(DexMaker dexMaker, TypeId<Activity> proxy, TypeId<Activity> base, String name,
			TypeId<Bundle> argType) {
		MethodId<Activity, Void> method = argType == null ? proxy.getMethod(TypeId.VOID, name)
				: proxy.getMethod(TypeId.VOID, name, argType);
		Code code = dexMaker.declare(method, Modifier.PROTECTED);
		Local<Activity> self = code.getThis(proxy);
		Local<Bundle> arg = argType == null ? null : code.getParameter(0, argType);
		TypeId<PluginActivityLifeCycleCallback> callbackType = TypeId.get(PluginActivityLifeCycleCallback.class);
		Local<PluginActivityLifeCycleCallback> callback = code.newLocal(callbackType);
		if (arg == null) {
			code.invokeSuper(base.getMethod(TypeId.VOID, name), null, self);
		} else {
			code.invokeSuper(base.getMethod(TypeId.VOID, name, argType), null, self, arg);
		}
		code.invokeStatic(TypeId.get(ActivityOverrider.class).getMethod(callbackType, "callback"), callback);
		Label done = new Label();
		code.compareZ(Comparison.EQ, done, callback);
		code.invokeInterface(callbackType.getMethod(TypeId.VOID, name, TypeId.get(Activity.class)), null, callback, self);
		code.mark(done);
		code.returnVoid();
	}

	/** The context a placeholder activity runs with: the plugin's resources over its own. */
	public static Context wrap(Context base) {
		return new PluginActivityWrapper(base, ApplicationUtils.getApplication(),
				GPSDKPluginManager.getInstance().getGPSDKPlugin().getProxyPluginInfo());
	}

	public static PluginActivityLifeCycleCallback callback() {
		return GPSDKPluginManager.getInstance().getPluginActivityLifeCycleCallback();
	}
}
