/*
 * Maps a real activity class name to the class name to launch.
 */
package com.veltevio.sdk.plugin.main.dynamic;

/**
 * 框架类加载器，加载framework插件的接口
 */

public interface IFrameworkClassLoader {

    String newActivityClassName(String actName);
}
