/*
 * Describes where a layout plugin lives and how to call it: the APK path, the class and static
 * method that build a view, and the name of the private directory for optimized dex.
 * getDefaultPluginInfo returns a new instance on each call, pointing to a fixed APK under the
 * external storage root.
 */
package com.yunos.ad.client;

import android.os.Environment;

import java.io.File;

public class PluginInfo {
	private static final String PLUGIN_PACKAGE_NAME = "com.yunos.layout.plugin";
	/**
	 * Computed once, when the class loads, from the external storage directory at that moment.
	 */
	private static final String PLUGIN_APK_LOCAL_PATH = Environment.getExternalStorageDirectory().getPath() + "/.ad/" + "LayoutPlugin.apk";
	private static final String GEN_VIEW_CLASS = PLUGIN_PACKAGE_NAME + File.separator + "AdViewCreater";
	private static final String PLUGIN_GET_VIEW_METHOD = "getView";
	private static final String DEX_OPT_PATH = "layoutPlugin";

	public String packageName;
	public String apkLocalPath;
	public String genViewClassPath;
	public String getViewMethod;
	public String dexOptPath;

	public PluginInfo(String pkg, String apkLocalPath, String genViewClassPath, String getViewMethod, String dexOptPath) {
		this.packageName = pkg;
		this.apkLocalPath = apkLocalPath;
		this.genViewClassPath = genViewClassPath;
		this.getViewMethod = getViewMethod;
		this.dexOptPath = dexOptPath;
	}


	public static PluginInfo getDefaultPluginInfo() {
		return new PluginInfo(PLUGIN_PACKAGE_NAME, PLUGIN_APK_LOCAL_PATH, GEN_VIEW_CLASS, PLUGIN_GET_VIEW_METHOD, DEX_OPT_PATH);
	}

}
