/*
 * Command-line tool that fingerprints Android APK files and keeps a JSON library of those
 * fingerprints, grouped by package name. `main` reads an option and chooses a mode: compare two
 * APKs by cosine distance, print one APK's hash array, print an icon perceptual hash, or update
 * the library. The update mode has a fixed order: `getMap` loads the file into the shared
 * `pk2svdMap`, `updateJson`/`addNewPackage` add entries for each APK in a folder, and
 * `writePk2svdMapToFile` rewrites the whole file. Icon hashes come from an external `run` process
 * via `getPhash`. `doIt` and `getAllApkFile` cluster a whole directory tree by hash similarity and
 * write a text report.
 */
package com.sec.apk.test;

import com.sec.apk.reshash.ApkHash;
import com.sec.apk.reshash.Distance;
import com.sec.util.hash.Md5Hash;
import com.sec.util.unity3d.AssetFile;
import com.sec.util.unity3d.ObjectPath;
import com.sinaapp.msdxblog.apkUtil.entity.ApkInfo;
import com.sinaapp.msdxblog.apkUtil.utils.ApkUtil;
import com.sinaapp.msdxblog.apkUtil.utils.IconUtil;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Test {
	
	private static GraphicsEnvironment environment;
	/**
	 * Package name mapped to a JSON array of entry objects (`apk_md5`, `apk_name`,
	 * `simhash_res_new`, `simhash_icon`); loaded by `getMap`, mutated in place during the update
	 * loop and serialized back by `writePk2svdMapToFile`.
	 */
	private static Map<String, Object> pk2svdMap = new HashMap<String, Object>();
	private static String SAMPLE_APK_PATH = "";
	private static String OUTPUT_PK2SVD = "";
	/**
	 * Counts entries added during this run only; duplicates skipped by `updateJson` do not
	 * increment it.
	 */
	private static int addAppCount = 0;

	public static void main(String[] args) {

		if(args.length == 0) {
			System.out.print("用法＿	java -jar FJSTool.jar [ -option ] [ args... ] \n\n其中选项包括＿ \n\n"
					+ "	-u [ foldername ] [ pk2svdName ] : 更新外挂库，将foldername文件夹内的APK                                           添加到pk2svdName丿  \n"
					+ "	-s [APK1] [APK2] : 计算APK1和APK2两个文件的相似度   \n"
					+ "	-a [APK1] : 计算单个APK的simhash倿  \n"
					+ "	-p [APK1] : 计算单个APK的phash");
			return;
		}
		
		// "-u" only records the folder and library paths; since it matches none of the following
		// branches, control falls through to the final else, which performs the update.
		if(args[0].equals("-u")) {
			
			SAMPLE_APK_PATH=args[1];
			OUTPUT_PK2SVD=args[2];
		}
		
		if(args[0].equals("-s")) {

			try {
				System.out.println(getDistanceCosine(args[1], args[2]));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} 
		
		else if(args[0].equals("-a")){
			
			try {
				System.out.println(Arrays.toString(ApkHash.calApkHash(args[1])));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

		}else if(args[0].equals("-p")){
			
			try {
				ApkInfo apkInfo = new ApkUtil().getApkInfo(args[1]);
				// The icon is written to icon.png in the working directory, replacing any earlier
				// file, and that path is then handed to the external hasher.
				IconUtil.extractFileFromApk(args[1], apkInfo.getApplicationIcon(), "icon.png");
				System.out.println("");
				System.out.println(getPhash("icon.png"));
			} catch (Exception e) {
				System.out.println("");
				e.printStackTrace();
			} 
			
		} else{
			
			// Any non-empty option other than -s, -a or -p also reaches the update loop; an empty
			// first argument instead computes the icon hash of args[1], using "1" as the icon file
			// stem.
			if(!args[0].equals("")) {
				
				File file=new File(SAMPLE_APK_PATH);
				// The existing library is loaded before scanning, so new entries are merged into
				// it rather than replacing it.
				getMap(readBufferFromFile(OUTPUT_PK2SVD));//获取原pk2svdMap
				String[] fileNameList= file.list();
				for(int i=0;i< fileNameList.length;i++) {
					// The md5 comes from the file name via `getApkFileMd5`, not from hashing the
					// file contents.
					String md5 = getApkFileMd5(fileNameList[i]);
					// A failure on one APK is printed and the loop moves on, so one bad file does
					// not stop the batch.
					try{
						ApkInfo apkInfo = new ApkUtil().getApkInfo(new File(SAMPLE_APK_PATH, fileNameList[i]).getPath());
						updateJson(md5,apkInfo,new File(SAMPLE_APK_PATH, fileNameList[i]).getPath());// 更新到pk2svdMap中
					}catch (Exception e) {
						e.printStackTrace();
					} 
				}
				System.out.println(""+addAppCount+"");
				// The library is written once, after every file has been processed.
				writePk2svdMapToFile();// 重新写入到输出文件
			}else {
				getApkPhash(args[1],"1");
			}

		}
		

	}

	/**
	 * Extracts the APK's launcher icon to apkMd5 + ".png" and returns that icon's hash as a
	 * decimal string, or null if any step throws.
	 */
	private static String getApkPhash(String apkFile,String apkMd5) {
		System.out.println("");
		String iconName = "";
		String iconPath = iconName + apkMd5 + ".png";
		ApkInfo apkInfo = null;
		try {
			apkInfo = new ApkUtil().getApkInfo(apkFile);
			IconUtil.extractFileFromApk(apkFile, apkInfo.getApplicationIcon(), iconPath);
			// `getPhash` output is parsed as hexadecimal, so its "-1" fallback becomes the number
			// -1. Non-hex output throws `NumberFormatException`, which the final catch turns into
			// a null return. The external process runs twice here, once for the value and once for
			// the printed text.
			BigInteger pHashRes = new BigInteger(getPhash(""+iconName+ apkMd5 + ".png"),16);
			System.out.println(pHashRes+" "+getPhash(""+iconName+ apkMd5 + ".png"));
			return ""+pHashRes;
		}catch (FileNotFoundException e1) {
			System.out.println("FileNotFoundException");
			e1.printStackTrace();
		} catch (IOException e) {
			System.out.println("IOException");
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			System.out.println("ParserConfigurationException");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception");
			e.printStackTrace();
		}
		return null;
	}

	
	
	// 调用外部run程序计算图片的phash，输出只有一行时取第一行，否则取第二行，没有输出时返回-1
	private static String getPhash(String pathToFile) {
		try {
			List<String> list = new ArrayList<String>();
			ProcessBuilder mBuilder = new ProcessBuilder();
			// Stderr is merged into stdout so that one read loop drains everything; reading to end
			// of stream before `waitFor` stops the child from blocking on a full pipe.
			mBuilder.redirectErrorStream(true);
			mBuilder.command("run",pathToFile);
			Process proc = mBuilder.start();
			InputStream is = proc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf8"));
			String tmp;
			while ((tmp = br.readLine()) != null) {
				list.add(tmp);
			}
			br.close();
			proc.waitFor();
			if(list.size()==1) {
				return list.get(0);
			}else if(list.size() > 1) {
				return list.get(1);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return "-1";
	}
	
	/**
	 * Overwrites `OUTPUT_PK2SVD` with the full map as a single JSON object; an I/O error is
	 * printed and leaves the map only in memory.
	 */
	private static void writePk2svdMapToFile() {
		JSONObject obj = new JSONObject(pk2svdMap);
		FileWriter fw;
		try {
			fw = new FileWriter(OUTPUT_PK2SVD);
			PrintWriter pw = new PrintWriter(fw);
			pw.print(obj);
			fw.flush();
			fw.close();
			pw.close();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}



	/**
	 * Adds one entry for the APK under its package name unless an entry with the same md5 already
	 * exists there; the simhash and icon hash are computed only when an entry is actually added.
	 */
	private static void updateJson(String md5, ApkInfo apkInfo, String filePath) throws Exception {

		// 判断对应的packageName是否包含在原有的json文件中，是，则直接添加一个对应的apk数据；
		// 否, 则新建一个Json数组，其中包含对应添加的一个apk数据，之后，将对应的packageName对应的添加的jsonArray到json数组中
		if (pk2svdMap.containsKey(apkInfo.getPackageName())) {
			// The cast assumes each stored value is a JSON array, as `getMap` produces from a
			// well-formed library file.
			JSONArray array = (JSONArray) pk2svdMap.get(apkInfo.getPackageName());
			Set<String> md5Set = new HashSet<String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp;
				try {
					temp = (JSONObject) array.get(i);
					// An element without a readable `apk_md5` is printed and skipped, so it never
					// blocks a new entry.
					md5Set.add(temp.getString("apk_md5"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!md5Set.contains(md5)) {
				// 计算simhash
				int[] hash1 = ApkHash.calApkHash(filePath);
				Map<String, String> map = new HashMap<String, String>();
				map.put("apk_md5", md5);
				map.put("apk_name", apkInfo.getApplicationLable());
				map.put("simhash_res_new", Arrays.toString(hash1));
				map.put("simhash_icon", getApkPhash(filePath,md5));
				// This mutates the array object still held in `pk2svdMap`, so no `put` back into
				// the map is needed.
				array.put(new JSONObject(map));

				addAppCount++;
			}
		} else {
			addNewPackage(md5, apkInfo, filePath);

			addAppCount++;
		}
	}

	/**
	 * Creates a one-element array for a package that is not yet in the library; the entry fields
	 * are built exactly as in `updateJson`.
	 */
	private static void addNewPackage(String md5, ApkInfo apkInfo, String filePath) throws Exception {
		JSONArray array = new JSONArray();
		// 计算simhash
		int[] hash1 = ApkHash.calApkHash(filePath);
		Map<String, String> map = new HashMap<String, String>();
		map.put("apk_md5", md5);
		map.put("apk_name", apkInfo.getApplicationLable());
		map.put("simhash_res_new", Arrays.toString(hash1));
		map.put("simhash_icon", getApkPhash(filePath,md5));
		array.put(new JSONObject(map));

		pk2svdMap.put(apkInfo.getPackageName(), array);
	}

	/**
	 * Takes the md5 from the segment after the last underscore. For example, "game_v2_abc123.apk"
	 * gives "abc123.apk", and splitting that on the regex ".apk" gives "abc123". A name without an
	 * underscore uses the whole name.
	 */
	private static String getApkFileMd5(String fileName) {

		String[] fileArray = fileName.split("_");
		return fileArray[fileArray.length - 1].split(".apk")[0];
	}

	/**
	 * Loads one Unity asset entry from a zip and prints a 128-bit hash for each object path with a
	 * non-zero length. All paths read from a single shared input stream.
	 */
	public static void tt() throws IOException, ParserConfigurationException {

		String apkFile = "";
		ZipFile zip = new ZipFile(apkFile);
		ZipEntry entry = zip.getEntry("");
		AssetFile assetFile = new AssetFile(zip, entry);
		assetFile.load();
		List<ObjectPath> objectPaths = assetFile.getPaths();
		InputStream in = assetFile.getInputStream();
		for (ObjectPath objectPath : objectPaths) {
			if (objectPath.getLength() != 0) {
				System.out.println(objectPath.getLength());
				BitSet hash = Md5Hash.hash128(in, objectPath.getLength());
				System.out.println(ApkHash.hashToString(hash));
			}
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8, ending every line with "\n", and always closes the stream;
	 * a null stream gives "".
	 */
	private static String convertStreamToString(FileInputStream is) throws IOException {

		if (is != null) {
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                }
        } finally {
                is.close();
        }
        return sb.toString();
	} else {        
        return "";
	}
	}
	
	/**
	 * Returns "" when the file is missing or unreadable. `getMap` then fails to parse that "",
	 * prints the error and leaves `pk2svdMap` empty, so the update starts from an empty library.
	 */
	private static String readBufferFromFile(String configFileName) {
		String configStr = "";
		try {
			FileInputStream fis = new FileInputStream(new File(configFileName));
			configStr = convertStreamToString(fis);
		} catch (FileNotFoundException e) {
			System.out.println("未找到外挂库文件");
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return configStr;
	}
	
	/**
	 * Copies every top-level key of the JSON text into the shared `pk2svdMap`, merging with
	 * whatever is already there. It returns that map, or null if parsing fails.
	 */
	private static Map<String, Object> getMap(String jsonString) {

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			Iterator<String> keyIter = jsonObject.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = jsonObject.get(key);
				pk2svdMap.put(key, value);// 放到map里
			}
			return pk2svdMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns -1 if either APK fails to hash or the distance computation throws.
	 */
	public static float getDistanceCosine(String apk1,String apk2) throws UnsupportedEncodingException {

		float dis = 0;
		try {

			int[] hash1 = ApkHash.calApkHash(apk1);

			int[] hash2 = ApkHash.calApkHash(apk2);

			dis = Distance.cosine(hash1, hash2);

		} catch (Exception e) {
			e.printStackTrace();
			dis = -1;
		}
		
		return dis;
	}
	
	/**
	 * Greedy grouping. Each key not yet absorbed becomes a group leader and is compared only with
	 * later keys; any key scoring above 0.85 is listed under the leader and excluded from later
	 * comparisons. For example, with keys A, B, C where A-B is 0.9, A-C is 0.5 and B-C is 0.95: B
	 * joins A's group, C starts its own group, and B-C is never compared. Keys come from a
	 * `HashMap`, so their order, and therefore the groups, depend on its iteration order.
	 */
	public static void doIt() {

        System.out.println("start!");
        String apkDirPath = "/Users/user/Downloads/游戏作弊应用APP样本";
        String outPutFilePath = "/Users/user/Downloads/ApkHashResult.txt";
        File outPutFile = new File(outPutFilePath);
        Map<String, int[]> apkNameHashMap = new HashMap<String, int[]>();
        List<File> apkFileList;
        try {
            apkFileList = getAllApkFile(apkDirPath);
            if (apkFileList.size() > 0) {
                for (int i = 0; i < apkFileList.size(); i++) {
                    File apkFile = apkFileList.get(i);
                    int[] hash = ApkHash.calApkHash(apkFile.getAbsolutePath());
                    // Keyed by bare file name, so a same-named APK in another subfolder overwrites
                    // the earlier hash.
                    apkNameHashMap.put(apkFile.getName(), hash);
                }
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(outPutFile));
            Object[] keys = apkNameHashMap.keySet().toArray();
            float dis;
            List<String> allResultList  = new ArrayList<String>();
            Set<Object> ignoreSet = new HashSet<Object>();
            for(int i = 0;i < keys.length;i++) {
                if (!ignoreSet.contains(keys[i])) {
                    writer.write("");
                    writer.write(keys[i].toString() + "\n");
                    for(int j = i+1;j < keys.length;  j++) {
                        if (!ignoreSet.contains(keys[j])) {
                            dis = Distance.cosine(apkNameHashMap.get(keys[i]),apkNameHashMap.get(keys[j]));
                            // Every pair that is actually compared is logged here, including pairs
                            // at or below the threshold.
                            allResultList.add(keys[i] + "\t" + keys[j] + "\t\t\t" + dis);
                            if (dis > 0.85) {
                                writer.write(keys[j].toString() + "\n");
                                ignoreSet.add(keys[j]);
                            }
                        }
                    }
                    allResultList.add("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                }
            }
            writer.write("");
            for (String r : allResultList) {
                writer.write(r + "\n");
            }

            // The last section of the report lists each file's raw hash array.
            writer.write("");
            Iterator<String> itApkNameHashMap = apkNameHashMap.keySet().iterator();
            while (itApkNameHashMap.hasNext()) {
                String apkName = itApkNameHashMap.next();
                int[] hash = apkNameHashMap.get(apkName);
                writer.write(apkName + "\t\t" + Arrays.toString(hash) + "\n");
            }

            writer.close();
            System.out.println("finish!");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks the tree depth-first with an explicit stack and collects regular files whose name
     * contains ".apk" anywhere. Only the top-level listing is used without a null check, so
     * `dirPath` must name a readable directory; unreadable subdirectories are skipped.
     */
    private static List<File> getAllApkFile(String dirPath) {

        File dir = new File(dirPath);
        Stack<File> dirStack = new Stack<File>();
        List<File> apkPathList = new ArrayList<File>();
        File[] files = dir.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                dirStack.push(file);
            } else {
                if (file.getName().contains(".apk"))
                    apkPathList.add(file);
            }
        }
        while (!dirStack.isEmpty()) {
            dir = dirStack.pop();

            files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {

                if (file.isDirectory()) {
                    dirStack.push(file);
                } else {
                    if (file.getName().contains(".apk"))
                        apkPathList.add(file);
                }

            }
        }
        return apkPathList;
    }

}
