/*
 * Scratch harness for the APK hashing code. It can print one APK's hash and hash Unity asset
 * objects inside a zip (`tt`). `testIt` compares two APKs by cosine distance and prints their icon
 * paths and hash arrays. `doIt`, with `getAllApkFile`, clusters a directory tree of APKs into a
 * text report, repeating the grouping logic of `Test`. The methods share no state, and only `main`
 * runs by default.
 */
package com.sec.apk.test;

import com.sec.apk.reshash.ApkHash;
import com.sec.apk.reshash.Distance;
import com.sec.util.common.IconPath;
import com.sec.util.hash.Md5Hash;
import com.sec.util.unity3d.AssetFile;
import com.sec.util.unity3d.ObjectPath;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class Test2 {

	public static void main(String[] args) throws ParserConfigurationException, IOException {

		System.out.println(""+ApkHash.calApkHash("pkgname_test.apk"));
		
	}

	
	/**
	 * Prints a 128-bit hash for each non-empty object path of one Unity asset entry. All paths
	 * read from a single shared stream, and the zip is closed only if the loop finishes without
	 * throwing.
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
		zip.close();
	}

	/**
	 * Hashes two APKs, prints each one's icon path and hash array, then prints their cosine
	 * distance. Any failure is printed, leaving the distance unprinted.
	 */
	public static void testIt() throws UnsupportedEncodingException {
		String apk1="";
		String apk2 = "";
        float dis = 0;
        try {
            int[] hash1 = ApkHash.calApkHash(apk1);
            System.out.println(IconPath.getIconPath(apk1));
            System.out.println("#################### apk1 " + Arrays.toString(hash1));
            int[] hash2 = ApkHash.calApkHash(apk2);
            System.out.println(IconPath.getIconPath(apk2));
            System.out.println("#################### apk2 " + Arrays.toString(hash2));
            dis = Distance.cosine(hash1, hash2);
            System.out.println(dis);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Same greedy grouping as `Test.doIt`. A key whose cosine with an earlier leader exceeds 0.85
	 * joins that group and never leads one. Groups depend on `HashMap` iteration order.
	 */
	public static void doIt() {

        System.out.println("start!");
        String apkDirPath = "";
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
                    // File names are the keys, so identically named APKs in different folders
                    // collapse into one entry.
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
     * Iterative depth-first search with an explicit stack, keeping files whose name contains
     * ".apk". The top-level directory must exist and be listable; unreadable subdirectories are
     * skipped.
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
