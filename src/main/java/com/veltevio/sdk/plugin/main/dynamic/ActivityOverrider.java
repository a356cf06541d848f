/*
 * Builds a one-class dex with DexMaker in which the placeholder activity named by
 * FrameworkClassLoader.PLUGIN_ACTIVITY_NAME subclasses the given plugin activity class, then
 * writes it to a read-only jar under the plugin dex folder. The generated class has a public
 * constructor that calls the superclass's constructor. It also has an attachBaseContext override
 * that passes the incoming context through the static wrap before handing it up. wrap therefore
 * runs inside each generated activity and relies on ApplicationUtils holding the application and
 * on the plugin manager having a current plugin.
 */
package com.veltevio.sdk.plugin.main.dynamic;

import android.app.Activity;
import android.content.Context;

import com.android.dx.Code;
import com.android.dx.DexMaker;
import com.android.dx.Local;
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
 * activity: it extends that activity and runs it with the plugin's resources (PluginActivityWrapper).
 */
public class ActivityOverrider {
    /**
     * The jar holding the dex; one made before is reused when reuse is set.
     */
    public static File createProxyDex(ProxyPluginInfo proxyPluginInfo, String activityClassName, boolean reuse)
            throws ClassNotFoundException {
        // A null name is reported the same way as a build failure below, so callers see a single
        // exception type.
        if (activityClassName == null) {
            throw new ClassNotFoundException("no plugin activity to stand for");
        }
        // The file name carries the activity class, e.g. a.b.Main gives proxy_a.b.Main.jar, so
        // each plugin activity gets its own jar and a reuse lookup finds the one made for it.
        File dexFile = new File(FilePath.GUOPAN_SDK_PLUGIN_DEX, "proxy_" + activityClassName + ".jar");
        if (reuse && dexFile.exists()) {
            return dexFile;
        }
        try {
            DexMaker dexMaker = new DexMaker();
            // TypeId.get takes a type descriptor: dots become slashes inside L...;, so a.b.Main
            // becomes La/b/Main;.
            TypeId<Activity> proxy = TypeId.get("L" + FrameworkClassLoader.PLUGIN_ACTIVITY_NAME.replace('.', '/') + ";");
            TypeId<Activity> base = TypeId.get("L" + activityClassName.replace('.', '/') + ";");
            dexMaker.declare(proxy, "PluginActivity.generated", Modifier.PUBLIC, base);

            // The constructor only invokes the superclass's no-argument constructor on this, so
            // the plugin activity must have one.
            Code code = dexMaker.declare(proxy.getConstructor(), Modifier.PUBLIC);
            code.invokeDirect(base.getConstructor(), null, code.getThis(proxy));
            code.returnVoid();

            TypeId<Context> contextType = TypeId.get(Context.class);
            // attachBaseContext receives the activity's context before onCreate, so the wrapped
            // context is in place before the activity's own code runs.
            code = dexMaker.declare(proxy.getMethod(TypeId.VOID, "attachBaseContext", contextType), Modifier.PROTECTED);
            Local<Activity> self = code.getThis(proxy);
            Local<Context> context = code.getParameter(0, contextType);
            Local<Context> wrapped = code.newLocal(contextType);
            // wrapped = ActivityOverrider.wrap(context); the generated code calls this class by
            // name, so wrap must stay public static with this exact signature.
            code.invokeStatic(TypeId.get(ActivityOverrider.class).getMethod(contextType, "wrap", contextType), wrapped, context);
            code.invokeSuper(base.getMethod(TypeId.VOID, "attachBaseContext", contextType), null, self, wrapped);
            code.returnVoid();

            // The dex folder may not exist yet on first use.
            dexFile.getParentFile().mkdirs();
            JarOutputStream jar = new JarOutputStream(new FileOutputStream(dexFile));
            jar.putNextEntry(new JarEntry("classes.dex"));
            // The dex is stored under the entry name classes.dex, which a dex class loader looks
            // for inside a jar.
            jar.write(dexMaker.generate());
            jar.close();
            dexFile.setReadOnly(); // Android 14 loads no writable dex file
            return dexFile;
        } catch (Exception e) {
            throw new ClassNotFoundException("cannot make the placeholder of " + activityClassName, e);
        }
    }

    /** The context a placeholder activity runs with: the plugin's resources over its own. */
    public static Context wrap(Context base) {
        // Each call builds a new wrapper over its own base context, while every wrapper shares the
        // plugin's single ProxyPluginInfo.
        return new PluginActivityWrapper(base, ApplicationUtils.getApplication(),
                GPSDKPluginManager.getInstance().getGPSDKPlugin().getProxyPluginInfo());
    }
}
