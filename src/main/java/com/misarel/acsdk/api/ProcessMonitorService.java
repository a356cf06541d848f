/*
 * Every 15 seconds, a background loop lists the running processes of non-system apps and asks the
 * static caller whether each newly seen package is a cheat. getRunningProcess rebuilds
 * runThirdapps and runningMap, with value "0" for each entry. The loop compares those keys with
 * cacheMap from the previous pass. It sends unseen keys to findNewProcess and marks hits "1", and
 * it calls isVirus for keys already cached as "1". updateCache then makes runningMap the new
 * cacheMap. onCreate must run before onStart because init sets ctx, and onDestroy stops the loop
 * once its current pass and sleep end.
 */
package com.misarel.acsdk.api;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.misarel.av.util.LogS;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对第三方应用的扫描服务，默认15秒扫描一次
 */
public class ProcessMonitorService extends Service {

	private final static String SAFEPRO = "0";
	private final static String VIRUSPRO = "1";
	/**
	 * This is shared by every instance; while it is null, new packages are logged as safe and
	 * isVirus is never called.
	 */
	private static NewProcessCaller caller;
	private Context ctx;
	/**
	 * Holds the current pass. Each key is the uid digits followed by the package name, e.g. uid
	 * 10123 and com.example.app give "10123com.example.app"; the value is "0" for safe and "1"
	 * once flagged.
	 */
	private final Map<String,String> runningMap = new HashMap<String,String>();
	/**
	 * Holds the previous pass's runningMap; a key absent here counts as newly started.
	 */
	private final Map<String,String> cacheMap = new HashMap<String,String>();
	private final List<ActivityManager.RunningAppProcessInfo> runThirdapps = new ArrayList<ActivityManager.RunningAppProcessInfo>();
	private final Set<String> simHashList = new HashSet<String>();
	private final Set<String> pHashList = new HashSet<String>();
	private volatile Boolean threadRunning = true;
	private boolean scanStarted = false;

	public static void setProcessCaller(NewProcessCaller newProcessCaller){
		caller = newProcessCaller;
	}

	private void init(Context ctx){
		this.ctx = ctx;
		// the cache stays empty, so apps already running are checked on the first pass
		getRunningProcess();
	}

	private void getRunningProcess(){
		if(runThirdapps != null && !runThirdapps.isEmpty()){
			runThirdapps.clear();
			runningMap.clear();
		}
		ActivityManager am =  (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rapps = am.getRunningAppProcesses();
		List<PackageInfo> packageInfoList = getPackageManager().getInstalledPackages(0);
		List<String> apps = new ArrayList<String>();
		for(int i = 0;i<packageInfoList.size();i++){
			PackageInfo pak = packageInfoList.get(i);
			// Keeps only packages without FLAG_SYSTEM, that is, installed third-party apps.
			if((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)<=0){
				apps.add(pak.packageName);
			}
		}
		for(ActivityManager.RunningAppProcessInfo appProcessInfo:rapps){
			int uid = appProcessInfo.uid;
			for(String pkg:appProcessInfo.pkgList){
				if(apps.contains(pkg)){
					String key = String.valueOf(uid) + pkg;
					// Keeps one entry per uid and package even if several processes share it.
					if(!runningMap.containsKey(key)){
						runThirdapps.add(appProcessInfo);
						runningMap.put(key, SAFEPRO);
					}
				}
			}
		}
	}

	private void startScanRunningApp(){
		 new Thread(){
			 public void run(){
				 try{
					 while (threadRunning) {
						 LogS.d("thread","process monitor is well running ...");
						 getRunningProcess();
						 for(Map.Entry<String, String> entry:cacheMap.entrySet()){
							 LogS.d("cache app ", entry.getKey()+"--->"+entry.getValue());
						 }
						 for(ActivityManager.RunningAppProcessInfo appProcessInfo : runThirdapps){
							 int uid = appProcessInfo.uid;
							 for(String pkg:appProcessInfo.pkgList){
								 String key = String.valueOf(uid) + pkg;
							     LogS.d("running app",pkg+" size = "+runThirdapps.size());
								 if(!cacheMap.containsKey(key)){//不存在时，检测下
									 LogS.d(" new ", pkg);
									 if(caller!=null&&caller.findNewProcess(pkg)){
										 LogS.d("test","发现外挂"+pkg);
										 // Written into runningMap so that updateCache carries the
										 // flag into cacheMap.
										 runningMap.put(key, VIRUSPRO);
									 }else{
										 LogS.d(" new ", "安全应用");
									 }
								 }else{
									// Flagged apps are reported again on every pass for as long as
									// they keep running.
									if(cacheMap.get(key).equals(VIRUSPRO)){
										 LogS.d("test","发现外挂"+pkg+"仍在运行");
										 if(caller!=null)
											 caller.isVirus(pkg);
									}
								}
							 }
						 }
						 updateCache();
						 Thread.sleep(15*1000L);
					 }
				}catch(Exception e){
					// Any exception, InterruptedException included, ends the loop for good; only
					// the stack trace is logged.
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw, true));
					String stackTrace = sw.toString();
					LogS.d("error", stackTrace);
				}
				LogS.d("test", "停止监听！！！！！");
			 }
		 }.start();
	}
	
	private void updateCache(){
		Iterator<String> keys = cacheMap.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			// getRunningProcess resets every value to "0", so this restores "1" for flagged keys
			// that are still running. A flagged app that stopped drops out and is checked as new
			// if it starts again.
			if(cacheMap.get(key).equals(VIRUSPRO)&&runningMap.containsKey(key)){
				//有病毒的且仍在运行
				runningMap.put(key, VIRUSPRO);
			}
		}
		writeAppCache(runningMap);
	}

	/**
	 * 将 rMap 的内容复制到缓存 cacheMap 中
	 * @param rMap
	 */
	private void writeAppCache(Map<String,String> rMap){
		Iterator<String> keys = rMap.keySet().iterator();
		cacheMap.clear();
		while(keys.hasNext()){
			String key = keys.next();
			String value = rMap.get(key);
			cacheMap.put(key, value);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		init(this);
	}

	@Override
	public void onDestroy() {
		LogS.d("ProcessMonitorService","stop !");
		threadRunning = false;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// Only the first onStart call starts the scan thread.
		if (!scanStarted) {
			scanStarted = true;
			startScanRunningApp();
		}
	}

}
