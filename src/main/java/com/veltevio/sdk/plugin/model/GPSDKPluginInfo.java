/*
 * Describes one SDK plugin APK by its version, file path and dex list, and provides static helpers
 * around it. Instances are filled either from a plugin file, by unzipping and parsing its JSON
 * config, or from SharedPreferences through SPCenter, which keeps three slots (new, current,
 * last), each a version and path pair under fixed keys. The path helpers turn a dotted version
 * into file names under the plugin root and backup directories. isSafeAvalible compares an MD5 of
 * the APK's signing certificate with an expected value, and getAssetsPluginVersion reads the
 * version of the plugin bundled in assets.
 */
package com.veltevio.sdk.plugin.model;

import android.text.TextUtils;

import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.util.ApkInfoUtil;
import com.veltevio.sdk.plugin.util.AssetsUtils;
import com.veltevio.sdk.plugin.util.Base64;
import com.veltevio.sdk.plugin.util.FileUtils;
import com.veltevio.sdk.plugin.util.LogTool;
import com.veltevio.sdk.plugin.util.MD5Helper;
import com.veltevio.sdk.plugin.util.SPCenter;
import com.veltevio.sdk.plugin.util.StringUtils;
import com.veltevio.sdk.plugin.util.UnZipUtils;
import com.veltevio.sdk.plugin.util.XXTea;

import java.io.File;
import java.security.cert.Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类用于保存插件基本信息并提供了一些辅助方法
 *
 */
public class GPSDKPluginInfo {
	private static final String TAG = "GPSDK_PLUGIN_GPSDKPluginInfo";
	public static String PLUGIN_INFO_PLUGIN_NAME = "gp_sdk_plugin.apk";
	public static String PLUGIN_INFO_CONFIG_FILAE_NAME = "gp_sdk_plugin_config.json";
	public static String PLUGIN_INFO_PLUGIN_NAME_PREFIX = "gp_sdk_plugin";
	public static String PLUGIN_INFO_PLUGIN_NAME_POSTFIX = ".apk";
	/**
	 * Holds the expected certificate hash in encrypted form; isSafeAvalible Base64-decodes it and
	 * decrypts it with XXTea before comparing.
	 */
	public static String XX_SIGN_MD5 = "H9CNBTcswTXthikNGk+c3PyQp6DVNt0VxYW7nnCpvz6lsp/c";

	/**
	 * 生成指定版本的插件路径
	 */
	public static String genPluginPath(String version) {
		// Dots become underscores, so "1.2.3" yields <plugin root>/gp_sdk_plugin_1_2_3.apk.
		String newVersion = version.replace(".", "_");
		return FilePath.GUOPAN_SDK_PLUGIN_ROOT + File.separator
				+ PLUGIN_INFO_PLUGIN_NAME_PREFIX + "_" + newVersion
				+ PLUGIN_INFO_PLUGIN_NAME_POSTFIX;
	}

	/**
	 * 生成指定版本的插件备份路径
	 */
	public static String genPluginBackupPath(String version) {
		String newVersion = version.replace(".", "_");
		// Uses the same naming as genPluginPath, but under the backup directory and with no ".apk"
		// suffix, so "1.2.3" yields <backup>/gp_sdk_plugin_1_2_3.
		return FilePath.GUOPAN_SDK_PLUGIN_BACKUP + File.separator
				+ PLUGIN_INFO_PLUGIN_NAME_PREFIX + "_"
				+ newVersion.replace(".", "_");
	}

	/**
	 * Missing keys default to empty strings, so a slot that was never saved gives an instance
	 * whose isInfoAvalible returns false.
	 */
	public static GPSDKPluginInfo getNewGPSDKPluginInfoFromSp() {
		GPSDKPluginInfo pluginInfo = new GPSDKPluginInfo();
		pluginInfo.setVersion(SPCenter.getString("PLUGIN_INFO_NEW_VERSION", ""));
		pluginInfo.setPath(SPCenter.getString("PLUGIN_INFO_NEW_PATH", ""));
		return pluginInfo;
	}

	/**
	 * 从SharedPreference 中获取当前插件版本信息
	 */
	public static GPSDKPluginInfo getCurGPSDKPluginInfoFromSp() {
		GPSDKPluginInfo pluginInfo = new GPSDKPluginInfo();
		pluginInfo.setVersion(SPCenter.getString("PLUGIN_INFO_CUR_VERSION", ""));
		pluginInfo.setPath(SPCenter.getString("PLUGIN_INFO_CUR_PATH", ""));
		return pluginInfo;
	}

	/**
	 * 获取上一版本的插件信息
	 */
	public static GPSDKPluginInfo getLastGPSDKPluginInfoFromSp() {
		GPSDKPluginInfo pluginInfo = new GPSDKPluginInfo();
		pluginInfo.setVersion(SPCenter.getString("PLUGIN_INFO_LAST_VERSION", ""));
		pluginInfo.setPath(SPCenter.getString("PLUGIN_INFO_LAST_PATH", ""));
		return pluginInfo;
	}

	/**
	 * Writes the path and then the version under the current slot's keys; the new and last savers
	 * below follow the same pattern with their own keys.
	 */
	public static void saveCurGPSDKPluginInfoFromSp(GPSDKPluginInfo pluginInfo) {
		SPCenter.putString("PLUGIN_INFO_CUR_PATH", pluginInfo.getPath());
		SPCenter.putString("PLUGIN_INFO_CUR_VERSION", pluginInfo.getVersion());
	}

	public static void saveNewGPSDKPluginInfoFromSp(GPSDKPluginInfo pluginInfo) {
		SPCenter.putString("PLUGIN_INFO_NEW_PATH", pluginInfo.getPath());
		SPCenter.putString("PLUGIN_INFO_NEW_VERSION", pluginInfo.getVersion());
	}

	public static void saveLastGPSDKPluginInfoFromSp(GPSDKPluginInfo pluginInfo) {
		SPCenter.putString("PLUGIN_INFO_LAST_PATH", pluginInfo.getPath());
		SPCenter.putString("PLUGIN_INFO_LAST_VERSION", pluginInfo.getVersion());
	}

	private String mVersion;
	private String mPath;
	private ArrayList<GPSDKDexInfo> mDexInfos;

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	public void setDexInfo(ArrayList<GPSDKDexInfo> mDexInfos) {
		this.mDexInfos = mDexInfos;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getPath() {
		return mPath;
	}

	public ArrayList<GPSDKDexInfo> getDexInfos() {
		return mDexInfos;
	}

	/**
	 * Parses the plugin at this path right away; if the config cannot be extracted, or its JSON or
	 * version field cannot be read, the version stays empty and isInfoAvalible returns false.
	 */
	public GPSDKPluginInfo(String path) {
		mDexInfos = new ArrayList<GPSDKDexInfo>();
		mPath = path;
		mVersion = "";
		readInfoFromPlugin(path);
	}

	public GPSDKPluginInfo() {
		mDexInfos = new ArrayList<GPSDKDexInfo>();
		mVersion = "";
		mPath = "";
	}

	public boolean isInfoAvalible() {
		return !StringUtils.isEmpty(mVersion) && !StringUtils.isEmpty(mPath);
	}

	/**
	 * 校验插件的签名是否正确
	 */
	public boolean isSafeAvalible() {
		boolean result = false;

		// An empty path fails at once, without opening the file.
		if (TextUtils.isEmpty(mPath)) {
			result = false;
		} else {
			byte[] codeBytes = Base64.decode(GPSDKPluginInfo.XX_SIGN_MD5);
			byte[] key = "#%$*)&*M<><vance".getBytes();
			byte[] decoded = XXTea.XXDoTeaDecrypt(codeBytes, codeBytes.length,
					key);
			String expectedMD5 = new String(decoded);
			String apkMD5 = null;
			try {
				long start = System.currentTimeMillis();
				Certificate cert = ApkInfoUtil.getCertificate(mPath);
				// With no certificate, apkMD5 stays null and the comparison below returns false.
				if (cert != null) {
					byte[] certBytes = cert.getEncoded();
					// The certificate's encoded bytes are turned into a String with the default
					// charset before hashing, so the hash depends on that conversion as well as on
					// the bytes.
					apkMD5 = MD5Helper.encode(new String(certBytes));
				}
				long end = System.currentTimeMillis();
				LogTool.i(TAG, "校验签名耗时：" + (end-start) + ", APK签名：" + apkMD5 + "，正确签名：" + expectedMD5);
			} catch (Exception e) {
				LogTool.e(TAG,"校验签名出现异常");
				apkMD5 = "";
			}

			LogTool.e(TAG, "校验签名结果：" + expectedMD5.equals(apkMD5));
			result = expectedMD5.equals(apkMD5);
		}
		return result;
	}

	/**
	 * 读取插件中的配置文件中的信息
	 */
	public void readInfoFromPlugin(String path) {
		LogTool.i(TAG, "readInfoFromPlugin");
		// Extracts only the config JSON from the APK into the plugin root; nothing is parsed
		// unless unZipFiles reports success with at least one extracted path.
		UnZipUtils.UpZipResult unzipConfigResult = UnZipUtils.unZipFiles(	//解压读取配置.Json文件
				new File(path),
				FilePath.GUOPAN_SDK_PLUGIN_ROOT + File.separator,
				PLUGIN_INFO_CONFIG_FILAE_NAME,
				false);
		if (unzipConfigResult.isUpzipSucc && !unzipConfigResult.upzipFilePaths.isEmpty()) {
			LogTool.i(TAG, "readInfoFromPlugin unzipConfigResult.isUpzipSucc " + unzipConfigResult.isUpzipSucc);
			String configJsonStr = FileUtils.readFile(FilePath.GUOPAN_SDK_PLUGIN_ROOT	//加载配置.Json文件
					+ File.separator + PLUGIN_INFO_CONFIG_FILAE_NAME,
					"utf-8").toString();

			try {
				JSONObject configInfos = new JSONObject(configJsonStr);
				// The version is stored before the dex array is read, so a JSON error in a later
				// field still leaves the version set while mDexInfos holds only the entries added
				// before the error.
				mVersion = configInfos.getString("version");	//获取版本号
				LogTool.i(TAG, "readInfoFromPlugin mVersion " + mVersion);
				JSONArray dexArray = configInfos.getJSONArray("dex"); //获取配置的dex文件
				for (int i = 0; i < dexArray.length(); i++) {	//循环遍历每一个dex文件灌入到插件结构体
					JSONObject dexJson = (JSONObject) dexArray.get(i);
					GPSDKDexInfo dexInfo = new GPSDKDexInfo();
					dexInfo.setDexName(dexJson.getString("name"));	//设置dex的名字
					// The path is built from the name under the dex directory, so name "a.dex"
					// gives <dex dir>/a.dex; the file itself is not checked here.
					dexInfo.setDexPath(FilePath.GUOPAN_SDK_PLUGIN_DEX + File.separator	//设置dex的文件路径
							+ dexInfo.getDexName());
					dexInfo.setEntry(dexJson.getString("entry"));	//设置dex的入口函数
					// getInt throws when priority is missing, which ends parsing for this dex
					// entry and every later one.
					dexInfo.setPriority(dexJson.getInt("priority"));	//设置dex的优先级
					ArrayList<String> entrys = new ArrayList<String>();	//存储dex对应的入口函数
					JSONArray entrysinfo = dexJson.getJSONArray("entrys");
					for (int j = 0; j < entrysinfo.length(); j++) {
						entrys.add((String) entrysinfo.get(j));
						LogTool.i(TAG,"dex:" + dexInfo.getDexName() + "包含的入口:" + entrysinfo.get(j));
					}
					dexInfo.setEntrys(entrys);
					mDexInfos.add(dexInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogTool.i(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 从asset里读取插件版本.
	 *
	 * @return "0.0.0.0" if failed.
	 */
	public static String getAssetsPluginVersion() {
		// This fallback is returned whenever the extraction, the file read or the JSON parse does
		// not produce a version.
		String version = "0.0.0.0";
		String tmpPluginPath = FilePath.GUOPAN_SDK_PLUGIN_ROOT + File.separator
				+ GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME + ".temp";
		// The config is extracted to the data root here, while readInfoFromPlugin uses the plugin
		// root.
		String path = FilePath.GUOPAN_SDK_DATA_ROOT;
		AssetsUtils.copyAssetsDataToSdcard(tmpPluginPath,
				GPSDKPluginInfo.PLUGIN_INFO_PLUGIN_NAME);
		UnZipUtils.UpZipResult unzipConfigResult = UnZipUtils.unZipFiles(
				new File(tmpPluginPath), path + File.separator,
				GPSDKPluginInfo.PLUGIN_INFO_CONFIG_FILAE_NAME, false);
		if (unzipConfigResult.isUpzipSucc && !unzipConfigResult.upzipFilePaths.isEmpty()) {
			String configJsonStr = FileUtils.readFile(
					path + File.separator
							+ GPSDKPluginInfo.PLUGIN_INFO_CONFIG_FILAE_NAME,
					"utf-8").toString();
			try {
				JSONObject configInfos = new JSONObject(configJsonStr);
				version = configInfos.getString("version");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The temporary APK copy is deleted whether or not a version was read.
		FileUtils.deleteFile(tmpPluginPath);
		return version;
	}
}
