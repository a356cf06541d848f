/*
 * Finds installed or running apps that match a stored package-name library, a signature scan
 * engine, or a similarity check, and reports each hit. The library is loaded once from an internal
 * file (copied from assets when absent) into static maps, and the similarity hashes are built from
 * it. handleApps runs the stages in order, and each later stage runs only while no hit has been
 * found. The same lookups serve the install receiver and the process monitor through checkCheat.
 * Apps under the size limit that pass the similarity check are recorded by APK MD5 in an encrypted
 * whitelist file, which later scans skip.
 */
package com.misarel.acsdk.api;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.misarel.av.engine.ScanItem;
import com.misarel.av.engine.impl.apkscan.ApkSignScanEngine;
import com.misarel.av.util.Base64;
import com.misarel.av.util.FileUtil;
import com.misarel.av.util.LogS;
import com.misarel.av.util.MD5;
import com.misarel.av.util.UpdateVersionListen;
import com.misarel.av.util.VersionHelper;
import com.misarel.safekeyboard.Crypter;
import com.misarel.similar.engine.AppInfo;
import com.misarel.similar.engine.SimilarEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares the loaded library, hash sets,
 * whitelist, listeners and receiver.
 */
public class AcUtil {
	/**
	 * Equals 10485760 bytes. The THIRD range keeps apps with size < this value, while checkCheat
	 * skips only apps with size > this value, so an APK of exactly 10485760 bytes is left out of
	 * THIRD scans but still checked on install.
	 */
	private final static long MAXAPPSIZE = 10 * 1024 * 1024;

	/**
	 * Read when the install receiver fires, so a later startInstallMonitor call replaces the
	 * listener for the receiver already registered.
	 */
	private static AcCheatingListener mInstallListener = null;
	/**
	 * Read by the process callbacks at call time, not captured, so each startProcessListener call
	 * redirects all later reports.
	 */
	private static AcCheatingListener mProcessListener = null;
	/**
	 * Kept so a later start or stop call can unregister the receiver before replacing or dropping
	 * it.
	 */
	private static AddApkReceiver mApkReceiver = null;
	/**
	 * Maps a package name to a JSONArray of entries. The code reads apk_name from the first entry
	 * and the two hash strings from every entry. It is loaded only while empty, so an update must
	 * clear it to force a reload.
	 */
	private static Map<String, Object> valueMap = new HashMap<String, Object>();
	/**
	 * Both hash sets are filled together by getSimHashs and are passed as a pair to
	 * SimilarEngine.isSimilar.
	 */
	private static Set<String> simHashList = new HashSet<String>();
	private static Set<String> pHashList = new HashSet<String>();
	private static Map<String, String> whiteApp = new HashMap<String, String>();

	/**
	 * Maps an APK file MD5 to a stringified hash result. It stays null until handleApps calls
	 * readWhiteList, which is why checkCheat tests it for null.
	 */
	private static Map<String, String> inFileWhiteApp = null;

	// 读取本地加密保存的应用白名单
	private static void readWhiteList(Context context) {

		// The parent of the files directory plus "/files" is the files directory itself, so this
		// names a file called white inside it.
		String pkgPath = context.getFilesDir().getParent()
				+ "/files/white";
		// With no file yet, the whitelist starts empty and no app is skipped.
		if (!FileUtil.exists(pkgPath)) {
			inFileWhiteApp = new HashMap<String, String>();
		}
		else {
			// If the read or parse fails, getWhiteMap still returns a map, so callers never see
			// null after this method.
			inFileWhiteApp = getWhiteMap(readBufferFromFile(pkgPath));
		}
	}

	private static void writeMapToFile(Context context) {

		String pkgPath = context.getFilesDir().getParent()
				+ "/files/white";
		LogS.d("size", "" + inFileWhiteApp.size());
		// The map is serialized whole on each call, so the file always holds the full current
		// whitelist and not just the additions.
		JSONObject obj = new JSONObject(inFileWhiteApp);

		try {
			FileWriter fw = new FileWriter(pkgPath);
			PrintWriter pw = new PrintWriter(fw);
			// The stored form is DES output encoded as Base64 text; readBufferFromFile reverses
			// the steps in the opposite order: Base64 decode, then decrypt.
			byte[] encryptBytes = Crypter.getInstance().encryptDes(
					obj.toString().getBytes());

			String data = new String(Base64.encode(encryptBytes));

			pw.print(data);
			fw.flush();
			fw.close();
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file cannot be opened, decoded or decrypted.
	 */
	private static String readBufferFromFile(String file) {
		try {
			FileInputStream fis = new FileInputStream(new File(file));
			// Line breaks are dropped when reading, which is harmless here because the file holds
			// a single Base64 string.
			String data = convertStreamToString(fis);
			return Crypter.getInstance().decryptDes(Base64.decode(data));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 将白名单 JSON 解析为 MD5 -> 值 的映射
	private static Map<String, String> getWhiteMap(String jsonString) {
		// On a parse failure, whatever keys were copied before the exception are kept and
		// returned.
		Map<String, String> inFileApp = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<String> keyIter = jsonObject.keys();
			String key;
			String value;
			while (keyIter.hasNext()) {
				key = keyIter.next();
				// Values are stored as strings, whatever JSON type they had.
				value = jsonObject.get(key).toString();
				inFileApp.put(key, value);
			}
			return inFileApp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inFileApp;
	}

	// 获取当前正在运行的进程中来自于第三方的应用程序包列表
	private static List<String> getRunningProcess(Context context) {

		// Returns each package of each running process that is installed without the system flag.
		// A package shared by two processes appears twice, and callers use the result only with
		// contains.
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rapps = activityManager
				.getRunningAppProcesses();
		// 运行的第三方程序列表
		List<String> runThirdapps = new ArrayList<String>();

		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfoList = packageManager
				.getInstalledPackages(0);

		List<String> apps = new ArrayList<String>();
		for (int i = 0; i < packageInfoList.size(); i++) {

			PackageInfo pak = packageInfoList.get(i);

			// FLAG_SYSTEM is a single bit, so the masked value is either 0 or that bit, and <= 0
			// means the app is not a system app.
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
				apps.add(pak.packageName);
		}

		for (ActivityManager.RunningAppProcessInfo info : rapps) {
			for (String pkg : info.pkgList) {
				if (apps.contains(pkg)) {
					runThirdapps.add(pkg);
				}
			}
		}
		return runThirdapps;
	}

	/**
	 * Builds the hit list for one scan. The first stage matches package names against valueMap.
	 * The signature engine runs only if that stage found nothing, and the similarity check only if
	 * both found nothing. ScanType VSCAN or SIMSCAN picks one later stage and ALL runs both. Any
	 * hits are reported through VersionHelper.updateVirus. When handle is true, the process exits
	 * from the report callback.
	 */
	@SuppressWarnings("unchecked")
	private static List<CheatingItem> handleApps(final Context context,
			ScanRange range, ScanType type, final Boolean handle) {

		List<CheatingItem> cheatingList = new ArrayList<CheatingItem>();
		PackageManager packageManager = context.getPackageManager();
		// Two separate lists from the same query: allApps serves the size check and the THIRD
		// range, and filterApps serves the ALL range.
		final List<ApplicationInfo> allApps = packageManager
				.getInstalledApplications(0);
		final List<ApplicationInfo> filterApps = packageManager
				.getInstalledApplications(0);

		// 初始化白名单列表
		readWhiteList(context);

		// A package list of one app or none is taken to mean access is blocked. It returns a
		// single placeholder item that is reported without a callback, so the process does not
		// exit even when handle is true.
		if (allApps.size() <= 1) {
			CheatingItem cheat = new CheatingItem();
			cheat.apkName = "Unknown";
			cheat.pkgName = "Unknown";
			cheat.filePath = "Unknown";
			cheat.details = "The App permissions are disabled by 3rd-party application!";
			cheatingList.add(cheat);
			VersionHelper.updateVirus(context, null, 1, cheatingList);
			return cheatingList;
		} else if (valueMap.isEmpty() == true) {
			try {
				String pkgPath = context.getFilesDir().getParent()
						+ "/files/pk2svd";
				// 如果不存在的话 拷贝资产目录下的文件到内部存储器里面
				if (!FileUtil.exists(pkgPath)) {

					InputStream ips = context.getAssets().open("pk2svd");
					VersionHelper.updateVirusData(context, ips, "pk2svd");
				}

				// openFileInput reads from the files directory, the same place the existence check
				// above looked.
				FileInputStream fis = context.openFileInput("pk2svd");
				String svdstring = convertStreamToString(fis);
				valueMap = getMap(svdstring);
			} catch (Exception e) {
				// Deleting the file makes the next load copy it from assets again. Because getMap
				// parses the whole text before adding any key, a parse failure leaves valueMap
				// empty, so this scan finds no package hits and builds no hashes.
				context.deleteFile("pk2svd");
				LogS.d("MyTag", "Read pk2svd error." + e.getMessage());
			}
		}

		// ALL covers every installed app except this one, with no size limit and no whitelist.
		if (range == ScanRange.ALL) {
			// 首先执行特征扫描
			for (int i = 0; i < filterApps.size(); i++) {
				ApplicationInfo ai = filterApps.get(i);
				if (ai.packageName.equals(context.getPackageName())) {
					continue;
				}
				// Every package hit is collected; only the engine and similarity stages stop at
				// the first hit.
				if (valueMap.containsKey(ai.packageName) == true) {
					CheatingItem cheat = new CheatingItem();
					try {
						JSONArray jsonArr = (JSONArray) valueMap
								.get(ai.packageName);
						// Only the first entry's apk_name is used as both the display name and the
						// details.
						JSONObject jsonObj = (JSONObject) jsonArr.get(0);
						cheat.apkName = jsonObj.getString("apk_name");
						cheat.details = cheat.apkName;
					} catch (JSONException e) {
						cheat.apkName = "Empty";
						cheat.details = "Empty";
						e.printStackTrace();
					}
					cheat.pkgName = ai.packageName;
					cheat.filePath = ai.sourceDir;
					cheatingList.add(cheat);
				}
			}

			if (cheatingList.size() == 0) {
				// 若扫描特征之后没能发现中标应用 则执行 病毒引擎扫描
				if (type == ScanType.VSCAN || type == ScanType.ALL) {
					for (int i = 0; i < filterApps.size(); i++) {
						ApplicationInfo ai = filterApps.get(i);
						if (ai.packageName.equals(context.getPackageName())) {
							continue;
						}
						ScanItem item = new ScanItem(context, ai);
						int ret = ApkSignScanEngine.getInstance(context)
								.executeScan(context, item);
						// A return value of 1 is treated as a hit, and break ends the engine stage
						// after that first match.
						if (ret == 1) {
							CheatingItem cheat = new CheatingItem();
							cheat.apkName = item.getApkName();
							cheat.pkgName = item.getPkgName();
							cheat.filePath = item.getFilePath();
							cheat.details = item.getVirusName();
							cheatingList.add(cheat);
							break;
						}
					}
				}

				if (cheatingList.size() == 0) {
					if (type == ScanType.SIMSCAN || type == ScanType.ALL) {
						// Builds the hash sets only if they are not both loaded yet, so repeat
						// scans reuse them.
						getSimHashs(valueMap);
						SimilarEngine.initShashCmd(context);
						// queryAppInfo fills the static SimilarEngine.mlistAppInfo, which the loop
						// below reads, so it must run right before the loop.
						SimilarEngine.queryAppInfo(context, filterApps);
						for (int i = 0; i < SimilarEngine.mlistAppInfo.size(); i++) {
							AppInfo ai = SimilarEngine.mlistAppInfo.get(i);
							if (SimilarEngine.isSimilar(ai, simHashList,
									pHashList) == true) {
								CheatingItem cheat = new CheatingItem();
								cheat.apkName = ai.getAppLabel();
								cheat.pkgName = ai.getPkgName();
								cheat.filePath = ai.getApkFile();
								cheat.details = ai.getAppLabel();
								cheatingList.add(cheat);
								break;
							}
						}
					}
				}
			}
		} else if (range == ScanRange.THIRD) {

			// userApps holds running non-system apps under the size limit, and needScanApps holds
			// the subset whose APK MD5 is not whitelisted.
			List<ApplicationInfo> userApps = new ArrayList<ApplicationInfo>();
			List<ApplicationInfo> needScanApps = new ArrayList<ApplicationInfo>();

			// 只考虑当前正在运行的第三方程序
			List<String> runThirdapps = getRunningProcess(context);

			for (int i = 0; i < allApps.size(); i++) {
				ApplicationInfo ai = allApps.get(i);

				try {
					// If measuring the size throws, the exception is caught and the app is left
					// out.
					if (getFileSize(ai.sourceDir) < MAXAPPSIZE) {
						// runThirdapps为运行程序列表，allApps为已安装程序列表
						if (runThirdapps.contains(ai.packageName)) {
							LogS.d("running app !!!!", ai.packageName);
							userApps.add(ai);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			for (int i = 0, size = userApps.size(); i < size; i++) {
				ApplicationInfo ai = userApps.get(i);

				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					continue;

				if (ai.packageName.equals(context.getPackageName())) {
					continue;
				}
				
				// The whitelist only removes an app from the similarity stage. Whitelisted apps
				// still go through the package check here and through the engine scan below.
				String md5 = MD5.getFileMD5(new File(ai.sourceDir));

				if (!inFileWhiteApp.containsKey(md5)) {
					needScanApps.add(ai);
				}

				// 首先做黑名单库扫描，之后才做病毒扫描和相似性检测扫描
				if (valueMap.containsKey(ai.packageName) == true) {
					CheatingItem cheat = new CheatingItem();
					try {
						JSONArray jsonArr = (JSONArray) valueMap
								.get(ai.packageName);
						JSONObject jsonObj = (JSONObject) jsonArr.get(0);
						cheat.apkName = jsonObj.getString("apk_name");
						cheat.details = cheat.apkName;
					} catch (JSONException e) {
						cheat.apkName = "Empty";
						cheat.details = "Empty";
						e.printStackTrace();
					}
					cheat.pkgName = ai.packageName;
					cheat.filePath = ai.sourceDir;
					cheatingList.add(cheat);
				}
			}

			if (cheatingList.size() == 0) {
				if (type == ScanType.VSCAN || type == ScanType.ALL) {
					// The engine scans all of userApps, including whitelisted ones.
					for (int i = 0; i < userApps.size(); i++) {
						ApplicationInfo ai = userApps.get(i);
						if (ai.packageName.equals(context.getPackageName())) {
							continue;
						}

						ScanItem item = new ScanItem(context, ai);
						int ret = ApkSignScanEngine.getInstance(context)
								.executeScan(context, item);
						if (ret == 1) {
							CheatingItem cheat = new CheatingItem();
							cheat.apkName = item.getApkName();
							cheat.pkgName = item.getPkgName();
							cheat.filePath = item.getFilePath();
							cheat.details = item.getVirusName();
							cheatingList.add(cheat);
							break;
						}
					}
				}

				if (cheatingList.size() == 0) {
					
					if (type == ScanType.SIMSCAN || type == ScanType.ALL) {
						getSimHashs(valueMap);
						SimilarEngine.initShashCmd(context);
						// Similarity uses needScanApps, so whitelisted APKs are not compared.
						SimilarEngine.queryAppInfo(context, needScanApps);

						for (int i = 0; i < SimilarEngine.mlistAppInfo.size(); i++) {
							AppInfo ai = SimilarEngine.mlistAppInfo.get(i);
							if (SimilarEngine.isSimilar(ai, simHashList,
									pHashList) == true) {
								CheatingItem cheat = new CheatingItem();
								cheat.apkName = ai.getAppLabel();
								cheat.pkgName = ai.getPkgName();
								cheat.filePath = ai.getApkFile();
								cheat.details = ai.getAppLabel();
								cheatingList.add(cheat);
								break;
							} else {
								// An app that is not similar is whitelisted by its APK MD5.
								// Because the loop breaks at the first hit, apps checked before
								// the hit are added and apps after it are not.
								inFileWhiteApp.put(MD5.getFileMD5(new File(ai
										.getApkFile())) , ""+ai.getPHashRes());
							}
						}
						// Saves the whitelist after every similarity pass, whether or not a hit
						// was found.
						writeMapToFile(context);
					}
				}
			}
		} 
		else if (range == ScanRange.RUNNING) {
			// RUNNING takes every package of every running process, with no system-app filter, no
			// size limit and no whitelist.
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> raps = activityManager
					.getRunningAppProcesses();
			List<ApplicationInfo> runningApps = new ArrayList<ApplicationInfo>();
			List<String> runningAppsPkgName = new ArrayList<String>();

			for (int i = 0; i < raps.size(); i++) {
				ActivityManager.RunningAppProcessInfo rap = raps.get(i);
				for (int j = 0; j < rap.pkgList.length; j++) {
					if (rap.pkgList[j].equals(context.getPackageName())) {
						continue;
					}
					if (valueMap.containsKey(rap.pkgList[j]) == true) {
						CheatingItem cheat = new CheatingItem();
						try {
							JSONArray jsonArr = (JSONArray) valueMap
									.get(rap.pkgList[j]);
							JSONObject jsonObj = (JSONObject) jsonArr.get(0);
							cheat.apkName = jsonObj.getString("apk_name");
							cheat.details = cheat.apkName;
						} catch (JSONException e) {
							cheat.apkName = "Empty";
							cheat.details = "Empty";
							e.printStackTrace();
						}
						cheat.pkgName = rap.pkgList[j];
						// Package hits here get an empty file path, unlike the ALL and THIRD
						// ranges, which use the APK path.
						cheat.filePath = "";
						cheatingList.add(cheat);
					} else {
						try {
							String pkgName = rap.pkgList[j];
							if (!runningAppsPkgName.contains(pkgName)) {
								runningAppsPkgName.add(pkgName);
								ApplicationInfo ai = context
										.getPackageManager().getApplicationInfo(
												pkgName, 0);
								runningApps.add(ai);
							}
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (cheatingList.size() == 0) {
				if (type == ScanType.VSCAN || type == ScanType.ALL) {
					// This app is already left out by the loop above, so no self-check is needed
					// here.
					for (int i = 0; i < runningApps.size(); i++) {
						ApplicationInfo ai = runningApps.get(i);
						ScanItem item = new ScanItem(context, ai);
						int ret = ApkSignScanEngine.getInstance(context)
								.executeScan(context, item);
						if (ret == 1) {
							CheatingItem cheat = new CheatingItem();
							cheat.apkName = item.getApkName();
							cheat.pkgName = item.getPkgName();
							cheat.filePath = item.getFilePath();
							cheat.details = item.getVirusName();
							cheatingList.add(cheat);
							break;
						}
					}
				}

				if (cheatingList.size() == 0) {
					if (type == ScanType.SIMSCAN || type == ScanType.ALL) {
						getSimHashs(valueMap);
						SimilarEngine.initShashCmd(context);
						SimilarEngine.queryAppInfo(context, runningApps);

						for (int i = 0; i < SimilarEngine.mlistAppInfo.size(); i++) {
							AppInfo ai = SimilarEngine.mlistAppInfo.get(i);
							if (SimilarEngine.isSimilar(ai, simHashList,
									pHashList) == true) {
								CheatingItem cheat = new CheatingItem();
								cheat.apkName = ai.getAppLabel();
								cheat.pkgName = ai.getPkgName();
								cheat.filePath = ai.getApkFile();
								cheat.details = ai.getAppLabel();
								cheatingList.add(cheat);
								break;
							}
						}
					}
				}
			}
		} else if (range == ScanRange.THIRDRUNNING) {

			// THIRDRUNNING works like RUNNING but keeps only packages installed without the system
			// flag.
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> raps = null;
			List<ApplicationInfo> runningApps = new ArrayList<ApplicationInfo>();
			List<String> runningAppsPkgName = new ArrayList<String>();

			// 获取手机的所有的第三方程序包
			raps = activityManager.getRunningAppProcesses();
			packageManager = context.getPackageManager();
			List<PackageInfo> packageInfoList = packageManager
					.getInstalledPackages(0);

			List<String> apps = new ArrayList<String>();
			for (int i = 0; i < packageInfoList.size(); i++) {

				PackageInfo pak = packageInfoList.get(i);
				if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
					apps.add(pak.packageName);
			}

			for (int i = 0; i < raps.size(); i++) {
				ActivityManager.RunningAppProcessInfo rap = raps.get(i);
				for (int j = 0; j < rap.pkgList.length; j++) {
					// The apps.contains check is a linear search for each package of each process.
					if (rap.pkgList[j].equals(context.getPackageName())
							|| !apps.contains(rap.pkgList[j])) {
						continue;
					}
					if (valueMap.containsKey(rap.pkgList[j]) == true) {
						CheatingItem cheat = new CheatingItem();
						try {
							JSONArray jsonArr = (JSONArray) valueMap
									.get(rap.pkgList[j]);
							JSONObject jsonObj = (JSONObject) jsonArr.get(0);
							cheat.apkName = jsonObj.getString("apk_name");
							cheat.details = cheat.apkName;
						} catch (JSONException e) {
							cheat.apkName = "Empty";
							cheat.details = "Empty";
							e.printStackTrace();
						}
						cheat.pkgName = rap.pkgList[j];
						cheat.filePath = "";
						cheatingList.add(cheat);
					} else {
						try {
							String pkgName = rap.pkgList[j];
							if (!runningAppsPkgName.contains(pkgName)) {
								runningAppsPkgName.add(pkgName);
								ApplicationInfo ai = context
										.getPackageManager().getApplicationInfo(
												pkgName, 0);
								runningApps.add(ai);
							}
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (cheatingList.size() == 0) {
				if (type == ScanType.VSCAN || type == ScanType.ALL) {
					for (int i = 0; i < runningApps.size(); i++) {
						ApplicationInfo ai = runningApps.get(i);
						ScanItem item = new ScanItem(context, ai);
						int ret = ApkSignScanEngine.getInstance(context)
								.executeScan(context, item);
						if (ret == 1) {
							CheatingItem cheat = new CheatingItem();
							cheat.apkName = item.getApkName();
							cheat.pkgName = item.getPkgName();
							cheat.filePath = item.getFilePath();
							cheat.details = item.getVirusName();
							cheatingList.add(cheat);
							break;
						}
					}
				}

				if (cheatingList.size() == 0) {
					if (type == ScanType.SIMSCAN || type == ScanType.ALL) {
						getSimHashs(valueMap);
						SimilarEngine.initShashCmd(context);
						SimilarEngine.queryAppInfo(context, runningApps);

						for (int i = 0; i < SimilarEngine.mlistAppInfo.size(); i++) {
							AppInfo ai = SimilarEngine.mlistAppInfo.get(i);
							if (SimilarEngine.isSimilar(ai, simHashList,
									pHashList) == true) {
								CheatingItem cheat = new CheatingItem();
								cheat.apkName = ai.getAppLabel();
								cheat.pkgName = ai.getPkgName();
								cheat.filePath = ai.getApkFile();
								cheat.details = ai.getAppLabel();
								cheatingList.add(cheat);
								break;
							}
						}
					}
				}
			}
		}

		// Reporting happens only when there is a hit. With handle set to true, the process exits
		// inside the report callback, after updateComplete has logged the result.
		if (cheatingList.size() > 0) {
			UpdateVersionListen reportListener = new UpdateVersionListen() {
				@Override
				public void updateComplete(int status, String ver) {
					LogS.d("MyTag", "Report updateComplete : " + status + ", "
							+ ver);
					if (handle == true)
						System.exit(0);
				}
			};
			VersionHelper.updateVirus(context, reportListener, 1, cheatingList);
		}
		return cheatingList;
	}

	/**
	 * For a local file, FileInputStream.available returns the number of unread bytes, which is the
	 * file size at open. The method returns 0 when the path does not exist or reading fails.
	 */
	public static long getFileSize(String filePath) {
		long size = 0;
		File file = new File(filePath);
		FileInputStream fis = null;
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);
				size = fis.available();
				fis.close();
			} else {
				file.createNewFile();
				Log.e("获取文件大小", "文件不存在!");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Runs the scan on a new thread with handle set to true, so a hit can end the process once the
	 * report completes. The listener is called on that worker thread.
	 */
	public static void handleApps(final Context context,
			final ScanRange range, final ScanType type,
			final AcScanAppsListener scanAppsListener) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				List<CheatingItem> cheatingList = handleApps(context, range,
						type, true);
				scanAppsListener.ScanAppComplete(cheatingList);
			}
		}).start();

	}

	/**
	 * Same as the handle variant, but with handle set to false, so hits are reported and returned
	 * without exiting.
	 */
	public static void scanApps(final Context context, final ScanRange range,
			final ScanType type, final AcScanAppsListener scanAppsListener) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				List<CheatingItem> cheatingList = handleApps(context, range,
						type, false);
				scanAppsListener.ScanAppComplete(cheatingList);
			}
		}).start();

	}

	/**
	 * Mode 0 with a null list asks VersionHelper for a library update instead of a hit report.
	 */
	private static void updateCommon(final Context context,
			final AcUpdateListener listener) {

		UpdateVersionListen updateListener = new UpdateVersionListen() {

			@Override
			public void updateComplete(int status, String ver) {
				if (status == VersionHelper.STATUS_UPDATED) {
					// a new library is stored: the next scan loads it in every stage
					valueMap.clear();
					simHashList.clear();
					pHashList.clear();
				}
				// The caller's listener is called for every status, after any cache clearing.
				listener.updateComplete(status, ver);
			}
		};
		VersionHelper.updateVirus(context, updateListener, 0, null);
	}

	/**
	 * Does the update on a new thread; updateInthread does the same on the calling thread.
	 */
	public static void update(final Context context,
			final AcUpdateListener listener) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				updateCommon(context, listener);
			}
		}).start();
	}

	public static void updateInthread(final Context context,
			final AcUpdateListener listener) {
		updateCommon(context, listener);
	}

	public static void startProcessListener(final Context context,
			AcCheatingListener caller) {
		mProcessListener = caller;
		// findNewProcess returns checkCheat's verdict, and isVirus reports a package already
		// judged as a hit, using its installed label and path.
		NewProcessCaller newCaller = new NewProcessCaller() {

			@Override
			public Boolean findNewProcess(String pkg) {
				return checkCheat(context, pkg, mProcessListener);
			}

			@Override
			public void isVirus(String pkg) {
				try {
					ApplicationInfo ai = context.getPackageManager()
							.getApplicationInfo(pkg, 0);
					PackageManager pm = context.getPackageManager();

					CheatingItem cheat = new CheatingItem();
					cheat.apkName = String.valueOf(ai.loadLabel(pm));
					cheat.pkgName = ai.packageName;
					cheat.filePath = ai.sourceDir;
					cheat.details = cheat.apkName;

					List<CheatingItem> cheatingList = new ArrayList<CheatingItem>();
					cheatingList.add(cheat);
					// Reports without a callback, so this path never exits the process.
					VersionHelper.updateVirus(context, null, 1, cheatingList);

					if (mProcessListener != null)
						mProcessListener.findOne(cheat);

				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};

		// The caller is set before the service starts, so the service has it from its first run.
		ProcessMonitorService.setProcessCaller(newCaller);
		context.startService(new Intent(context, ProcessMonitorService.class));
	}

	public static void stopProcessListener(final Context context) {
		// The caller is cleared before stopping, so nothing is called back while the service shuts
		// down.
		ProcessMonitorService.setProcessCaller(null);
		context.stopService(new Intent(context, ProcessMonitorService.class));
	}

	public static void startInstallMonitor(final Context context,
			AcCheatingListener listener) {
		mInstallListener = listener;

		// Unregistering first keeps only one receiver active. The exception is caught because the
		// old receiver may belong to a different context.
		try {
			if (mApkReceiver != null) {
				context.unregisterReceiver(mApkReceiver);
			}
		} catch (Exception ex) {
			LogS.d("MyTag", "unregisterReceiver Exception: " + ex.getMessage());
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED carries a package: URI, so without this scheme the filter would
		// match no broadcasts.
		intentFilter.addDataScheme("package");

		mApkReceiver = new AddApkReceiver();
		context.registerReceiver(mApkReceiver, intentFilter);
	}

	public static void stopInstallMonitor(final Context context) {

		try {
			// The fields are cleared only if unregistering succeeds, so after a failure the old
			// references stay in place.
			if (mApkReceiver != null) {
				context.unregisterReceiver(mApkReceiver);
				mApkReceiver = null;
				mInstallListener = null;
			}
		} catch (Exception ex) {
			LogS.d("MyTag",
					"stopInstallMonitor:unregisterReceiver Exception: "
							+ ex.getMessage());
		}
	}

	private static class AddApkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				// The data URI looks like "package:com.example.app"; splitting on ':' and taking
				// the last part gives "com.example.app".
				String s = intent.getData().toString();
				String[] ss = s.split(":");
				String packageName = ss[ss.length - 1];

				// The verdict is ignored here; hits reach the listener through findOne.
				checkCheat(context, packageName, mInstallListener);
			}
		}
	}

	/**
	 * Checks one package and returns true on a hit. A library match returns at once. Otherwise the
	 * app is skipped if its APK is over the size limit or whitelisted, and only then is the
	 * similarity check run. Each hit is reported and passed to the listener given as an argument.
	 * Failures return false.
	 */
	private static Boolean checkCheat(Context context, String packageName,
			AcCheatingListener mListener) {
		if (valueMap.isEmpty() == true) {
			try {
				String pkgPath = context.getFilesDir().getParent()
						+ "/files/pk2svd";
				// 如果不存在的话 拷贝资产目录下的文件到内部存储器里面
				if (!FileUtil.exists(pkgPath)) {

					InputStream ips = context.getAssets().open("pk2svd");
					VersionHelper.updateVirusData(context, ips, "pk2svd");
				}

				FileInputStream fis = context.openFileInput("pk2svd");
				String svdstring = convertStreamToString(fis);
				valueMap = getMap(svdstring);
			} catch (Exception e) {
				context.deleteFile("pk2svd");
				LogS.d("MyTag", "Read pk2svd error." + e.getMessage());
			}
		}

		boolean found = false;
		boolean engineFound = false;
		LogS.d("MyTag", "==Find Install package == " + packageName);
		if (valueMap.containsKey(packageName) == true) {
			found = true;
			CheatingItem cheat = new CheatingItem();
			try {
				JSONArray jsonArr = (JSONArray) valueMap.get(packageName);
				JSONObject jsonObj = (JSONObject) jsonArr.get(0);
				cheat.apkName = jsonObj.getString("apk_name");
				// Reads apk_name a second time for the details instead of copying it from apkName.
				cheat.details = jsonObj.getString("apk_name");
			} catch (JSONException e) {
				cheat.apkName = "Empty";
				cheat.details = "Empty";
				e.printStackTrace();
			}
			cheat.pkgName = packageName;
			cheat.filePath = "";

			List<CheatingItem> cheatingList = new ArrayList<CheatingItem>();
			cheatingList.add(cheat);
			VersionHelper.updateVirus(context, null, 1, cheatingList);

			if (mListener != null)
				mListener.findOne(cheat);
			return found;

		} else {

			// 多加一道限制，如果大于10兆，就没必要做处理
			try {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(packageName, 0);

				// For example, an APK of 12 MiB (12582912 bytes) exceeds 10485760 and is skipped,
				// while one of 8 MiB goes on to the whitelist check.
				if (getFileSize(ai.sourceDir) > MAXAPPSIZE) {
					LogS.d("test", "大小限制 无需扫描！！！！！");
					return false;
				}
				// 由于加入了白名单功能 大小符合条件后 去白名单列表中判断
				String md5 = MD5.getFileMD5(new File(ai.sourceDir));

				// The whitelist is loaded only by handleApps, so before any scan has run this
				// check is skipped.
				if (inFileWhiteApp != null && inFileWhiteApp.containsKey(md5)) {
					LogS.d("test", "白名单规则，无需扫描!!!!!!!");
					return false;
				}
			} catch (NameNotFoundException e) {
				// A package that cannot be found falls through to the similarity step, where the
				// same lookup fails again inside its catch, and the result is false.
				e.printStackTrace();
			}

		}

		// 特征库未命中时 做相似性检测
		if (found == false) {
			try {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(packageName, 0);
				getSimHashs(valueMap);
				SimilarEngine.initShashCmd(context);

				PackageManager pm = context.getPackageManager();
				// Builds the app data for this one package directly, so the static list filled by
				// queryAppInfo is not used here.
				AppInfo newAppInfo = SimilarEngine.getAppInfo(context, ai, pm);
				boolean ret = SimilarEngine.isSimilar(newAppInfo, simHashList,
						pHashList);

				if (ret == true) {
					CheatingItem cheat = new CheatingItem();
					cheat.apkName = newAppInfo.getAppLabel();
					cheat.pkgName = newAppInfo.getPkgName();
					cheat.filePath = newAppInfo.getApkFile();
					cheat.details = cheat.apkName;

					List<CheatingItem> cheatingList = new ArrayList<CheatingItem>();
					cheatingList.add(cheat);
					VersionHelper.updateVirus(context, null, 1,
							cheatingList);

					if (mListener != null)
						mListener.findOne(cheat);
					engineFound = true;
					return engineFound;
				}
			} catch (Exception e) {
				// Any failure in the similarity step is caught and counts as no hit.
				e.printStackTrace();
			}
		}

		return engineFound;
	}

	/**
	 * This merges into the shared valueMap and returns that same map, not a new one. If the JSON
	 * cannot be parsed, it throws, so the caller deletes the file and the next load copies it again.
	 */
	private static Map<String, Object> getMap(String jsonString) {
		try {
			// Parsing the whole text happens before any put, so a malformed file adds nothing.
			// Keys already present are overwritten, and keys missing from the new text remain.
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<String> keyIter = jsonObject.keys();
			String key;
			Object value;
			while (keyIter.hasNext()) {
				key = keyIter.next();
				value = jsonObject.get(key);
				valueMap.put(key, value);
			}
			return valueMap;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void getSimHashs(Map<String, Object> map) {
		// 两个哈希集合都已加载时无需重复解析
		if (!simHashList.isEmpty() && !pHashList.isEmpty()) {
			return;
		}

		Object[] oary = map.values().toArray();
		for (int i = 0; i < oary.length; i++) {
			// Every value is cast to JSONArray, which holds because valueMap is filled only by
			// getMap from the library file.
			JSONArray al = (JSONArray) oary[i];
			JSONObject jsonObj;
			for (int j = 0; j < al.length(); j++) {
				try {
					jsonObj = (JSONObject) al.get(j);
					// Each entry adds one string to each set, and the sets drop duplicates. If
					// simhash_icon is missing, the simhash_res_new value is already added when the
					// exception skips the rest of that entry.
					simHashList.add(jsonObj.getString("simhash_res_new"));
					pHashList.add(jsonObj.getString("simhash_icon"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		LogS.d("MyTag", "getMap size = " + map.size());
		LogS.d("MyTag", "getSHash size = " + simHashList.size());
		LogS.d("MyTag", "getPHash size = " + pHashList.size());
	}

	/**
	 * Reads the stream as UTF-8 and joins its lines without line terminators. It closes the stream
	 * even on failure and returns an empty string for a null stream.
	 */
	private static String convertStreamToString(InputStream is)
			throws IOException {
		String s = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				is.close();
			}
			s = sb.toString();
		}
		return s;
	}

	private static AcUpdateListener mListener = new AcUpdateListener() {

		@Override
		public void updateComplete(int status, String info) {
			Log.d("MyTag", "=== updateComplete, status = " + status
					+ "   info = " + info);
		}
	};
}
