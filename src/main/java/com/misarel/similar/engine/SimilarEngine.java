/*
 * Builds feature records for installed apps and matches them against known hashes. The calls go in
 * order. initShashCmd creates the list and the Jni. queryAppInfo fills mlistAppInfo through
 * getAppInfo for every app except the host. getAppInfo hashes the extracted icon and normalises
 * the manifest's entry names. isSimilar compares a record's icon hash with a set of known hashes
 * and reports a match at a Hamming distance of 6 or less.
 */
package com.misarel.similar.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.misarel.av.util.LogS;
import com.misarel.av.util.ReadIcon;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 引擎类，提供对数据的准备，提取，和存储；提供了查找相似 app 的方法
 */
public class SimilarEngine {

	// 缓存应用程序信息
	public static List<AppInfo> mlistAppInfo = null;
	//应用私有文件目录
	private static String privateDir ="" ;
	// 静息态资源正则表达式
	private static Pattern patternSpecialDataRes = Pattern.compile("assets/bin/Data/[a-z0-9]{32}");
	/**
	 * Matched with find, so a Name line containing any of these anywhere is dropped.
	 */
	private static Pattern patternPublicRes = Pattern.compile("abs__|skynet|wy_|nd_|nd3_|umeng_");
	/**
	 * Strips a final three-character extension, e.g. "icon.png" becomes "icon"; the next pattern
	 * then strips a trailing ".9".
	 */
	private static Pattern patternSpecialEnd1 = Pattern.compile("\\.[a-z0-9]{3}$");
	private static Pattern patternSpecialEnd2 = Pattern.compile("\\.9$");
	private static Pattern patternDot = Pattern.compile("\\.");
	
	private static Jni mJni = null;	//计算Phash


	/**
	 * 判断是否为相似的 app
	 *
	 * @param root 待检测的应用信息
	 * @param simHashList SimHash 特征列表
	 * @param pHashList PHash 特征列表
	 * @return 是否相似
	 */
	public static boolean isSimilar(AppInfo root, Set<String> simHashList, Set<String> pHashList) {
		// These extremes are kept only for the summary log when nothing matches. The starting 100
		// equals what hammingDistance returns when a hash is missing.
		float maxSDistance = 0;
		int minPDistance = 100;

		// SimHash 相似度计算
		Iterator<String> iteS = simHashList.iterator();
		while(iteS.hasNext()) {
			try {
				String shash = iteS.next();
				float fmax = 0;
				float dis = 0;
				

				if (maxSDistance < dis) {
					maxSDistance = dis;
				}

				if (fmax > 0.85F) {
					LogS.d("MyTag", "Hamming cheatSimHashRes = " + shash);
					LogS.d("MyTag", "Hamming SHash distance: " + root.getAppLabel() + ", " + fmax);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// PHash 相似度计算
		Iterator<String> iteP = pHashList.iterator();
		while(iteP.hasNext()) {
			try {
				String cheatPHash = iteP.next();
				// List entries are parsed as decimal. A malformed entry throws and is skipped by
				// the catch without ending the loop.
				BigInteger cheatPHashRes = new BigInteger(cheatPHash);
				int distance = hammingDistance(root.getPHashRes(), cheatPHashRes);

				if (minPDistance > distance) {
					minPDistance = distance;
				}

				// Up to 6 differing bits counts as a match, e.g. hashes that differ in 3 bits
				// return true at once.
				if (distance <= 6) {
					LogS.d("MyTag", "Hamming PHash minDistance: " + root.getAppLabel() + ", " + minPDistance);
					return true;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LogS.d("MyTag", root.getAppLabel()+", Min SHash = " + maxSDistance + ", PHash = " + minPDistance);
		return false;
	}



	/**
	 * step1
	 * 初始化 mlistAppInfo、私有目录和 Jni 实例
	 * @param ctx 上下文环境
	 */
	public static void initShashCmd(Context ctx) {
		mlistAppInfo = new ArrayList<AppInfo>();
		privateDir = ctx.getFilesDir().getAbsolutePath();
		// The Jni instance is made once and reused, while each call replaces mlistAppInfo with an
		// empty list.
		if(mJni == null) {
			mJni = new Jni();
		}
	}

	/**
	 * step2
	 * 遍历 mCurAppList ,生成相对应的 appinfo，并且将其放入mlistAppInfo 中
	 * @param ctx 上下文环境
	 * @param mCurAppList 待处理的应用列表
	 */
	public static void queryAppInfo(Context ctx, List<ApplicationInfo> mCurAppList) {
		PackageManager pm = ctx.getPackageManager();

		// Without an earlier initShashCmd call the list is null and nothing is collected.
		if(mlistAppInfo != null) {
			mlistAppInfo.clear();
			Iterator<ApplicationInfo> it = mCurAppList.iterator();
			while(it.hasNext()) {
				ApplicationInfo app = it.next();
				// 排除本应用
				if(!app.packageName.equals(ctx.getPackageName())) {
					AppInfo tmpInfo = getAppInfo(ctx, app, pm);
					if(tmpInfo != null) {
						mlistAppInfo.add(tmpInfo);
					} else {
						LogS.d("MyTag", "getAppInfo get NULL !!!");
					}
				}
			}
		}
	}


	/**
	 * step3
	 * 提取应用程序的图标、包名等信息存放到 AppInfo 对象中，并根据图标计算Phash
	 * @param ctx 上下文环境
	 * @param app 传入的应用信息
	 * @param pm	包处理信息
	 * @return AppInfo 缓存信息，出错时为 null
	 */
	public static AppInfo getAppInfo(Context ctx, ApplicationInfo app, PackageManager pm) {
		AppInfo appInfo  = new AppInfo();
		// APK 关键字段提取
		appInfo.setAppLabel(String.valueOf(app.loadLabel(pm)));
		appInfo.setPkgName(app.packageName);
		appInfo.setApkFile(app.sourceDir);
		
		boolean isClose = false;
		FileOutputStream fos = null;
		// 获取 APK 的图标信息
		try {
			String privateDir = ctx.getFilesDir().getAbsolutePath();
			// One fixed temp path serves every app, so getAppInfo calls must not overlap.
			String iconpath = privateDir+"/"+"imagetmp";
			LogS.d("MyTag", "APK Name = " + appInfo.getAppLabel() + ", APK Path = " + app.sourceDir);
			boolean ret=ReadIcon.getIconFromApk2Path2(app.sourceDir,iconpath,privateDir);
			// When no icon is extracted or hashing throws, pHash stays unset, hammingDistance
			// gives 100, and the app never matches on icons.
			if(ret==true)
			{
				String phashStr= mJni.Getphash(iconpath);
				// Getphash output is read as hex, unlike the decimal entries that isSimilar
				// parses.
				BigInteger pHashRes = new BigInteger(phashStr, 16);
				appInfo.setPHashRes(pHashRes);
				LogS.d("MyTag", appInfo.getAppLabel() + ", phash = " + pHashRes);
				File file=new File(iconpath); 
				if(file.isFile()&&file.exists()) 
				{ 
					file.delete(); 
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (isClose) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {}
			}
		}
		
		// 提取资源特征
		try {
			JarFile jar = new JarFile(app.sourceDir);
			JarEntry entry = jar.getJarEntry("META-INF/MANIFEST.MF");
			// an APK without a jar manifest, as newer signing schemes give, has no resource names
			InputStream in = entry == null ? new ByteArrayInputStream(new byte[0]) : jar.getInputStream(entry);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuffer res = new StringBuffer();
			while((line = reader.readLine()) != null) {
				if(line.startsWith("Name: ")) {
					// 排除无效的公有资源文件
					Matcher mPublicRes = patternPublicRes.matcher(line);
					if(mPublicRes.find()) {
						continue;
					}
					line = line.replaceFirst("Name: ", "");

					// 特殊静息态资源路径转换为包名
					Matcher mSpecialDataRes = patternSpecialDataRes.matcher(line);
					if(mSpecialDataRes.find()) {
						// A path of assets/bin/Data/ followed by 32 lowercase letters or digits
						// becomes the package name without dots, e.g. com.example.game gives
						// "comexamplegame".
						line = patternDot.matcher(appInfo.getPkgName()).replaceAll("");
					} else {
						// For example, "res/drawable-hdpi/Btn_BG.9.png" is lowercased, keeps
						// "btn_bg.9.png", and loses ".png" and then ".9", giving "btn_bg".
						line = line.toLowerCase();
						line = line.split("/")[line.split("/").length - 1];
						Matcher mSpecialEnd1 = patternSpecialEnd1.matcher(line);
						line = mSpecialEnd1.replaceAll("");
						Matcher mSpecialEnd2 = patternSpecialEnd2.matcher(line);
						line = mSpecialEnd2.replaceAll("");
						Matcher mDot = patternDot.matcher(line);
						line = mDot.replaceAll("");
					}
					res.append(line + "\n");
				}
			}	// end of while

			in.close();
			jar.close();

			privateDir = ctx.getFilesDir().getAbsolutePath();
			String resTempFile = privateDir + "/" + String.valueOf(System.currentTimeMillis()) + ".resname";
			FileOutputStream out = new FileOutputStream(resTempFile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(res.toString());
			writer.flush();

			out.close();
			File file = new File(resTempFile);
			if (file.isFile() && file.exists()) {
				file.delete();
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Failing to open the APK as a jar, or any read error, discards the whole record, and
			// queryAppInfo then skips the app.
			appInfo = null;
		}
		return appInfo;
	}

	/**
	 * Parses text like "[3, 1, 4]" by dropping the first and last characters and splitting on ",
	 * ". The values fill the first slots of a 64-int array and the rest stay 0; more than 64
	 * values throws.
	 */
	private static int[] getSimHashIntArray(String str) {
		int[] array = new int[64];
		str = str.substring(1, str.length() - 1);
		String[] sArray = str.split(", ");
		for (int i = 0; i < sArray.length; i++) {
			array[i] = Integer.parseInt(sArray[i]);
		}
		return array;
	}


	/**
	 * Return the number of differing bits between two bigIntegers
	 */
	private static int hammingDistance(BigInteger from, BigInteger to) {
		if (from == null || to == null) {
			return 100;
		}

		// XOR leaves a 1 wherever the hashes differ, so counting the ones gives the distance, e.g.
		// 1011 and 0010 give 1001, a distance of 2.
		BigInteger result = from.xor(to);
		BitSet bigSetResult = fromBigInteger(result);
		return bigSetResult.cardinality();
	}


	/**
	 *  将 BigInteger 转换为 BitSet
	 */
	private static BitSet fromBigInteger(BigInteger bigInt){
		byte[] bytes = bigInt.toByteArray();
		BitSet bitSet = new BitSet(bytes.length*8);
		int index = 0;
		for(int i = 0; i<bytes.length; i++){
			// Bits go most significant first within each byte, e.g. byte 0x05 sets indices 5 and
			// 7; the order does not change the count.
			for(int k = 7; k>=0; k--){
				bitSet.set(index++, ((bytes[i] & (1<<k)) >> k) == 1);
			}
		}
		return bitSet;
	}

}
