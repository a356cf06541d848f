/*
 * Computes a similarity fingerprint of an APK's resources. readPattern classifies each entry. Each
 * chosen entry becomes one or more MD5 feature hashes, and reHash folds each hash to 64 bits with
 * CityHash. Every feature then votes +1 or -1 per bit into an int counter array. calApkHash
 * returns those counters for a zip, while calApkHashFromFile walks an unpacked directory and
 * collapses the counters to bits. Both set the static IS_UNITY3D flag first, because readPattern
 * reads it to decide how to treat assets/.
 */
package com.sec.apk.reshash;

import com.sec.util.axml.ARSCDecoder;
import com.sec.util.axml.AXmlResourceParser;
import com.sec.util.axml.ExtDataInput;
import com.sec.util.axml.LEDataInputStream;
import com.sec.util.axml.ResContent;
import com.sec.util.hash.CityHash;
import com.sec.util.hash.Md5Hash;
import com.sec.util.unity3d.AssetFile;
import com.sec.util.unity3d.ObjectPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

public class ApkHash {

	/**
	 * Width of the counter array and of the BitSet result; any value other than 128 makes reHash
	 * run every MD5 through CityHash.hash64.
	 */
	private static int HASH_SIZE = 64;
	private static final int UNITY3D_FILE = 5;
	private static final int BINARY_ONLY = 4;
	private static final int NAME_ONLY = 3;
	private static final int BINARY = 2;
	private static final int TEXT = 1;
	private static final int IGNORE = 0;
	private static boolean IS_UNITY3D = false;

	private static Pattern xmlFilePattern = Pattern.compile("^.*?\\.xml$");
	/**
	 * Each alternative must follow a '/', so a prefix such as ic_ only matches at the start of a
	 * path component: res/drawable/ic_back.png is ignored, res/drawable/logic_x.png is not.
	 */
	private static Pattern noiseWordPattern = Pattern.compile("/(abs_|common_signin_|com_facebook_|facebook_|vpi_|ic_|icon_mark|icon_nav|umeng_|sc_|xiaoying_|yyssdk_|ucgamesdk/|ads/|dianjin_|kugou_res/|gc_|lobi_|tab_viewer_|tab_library_|com\\.tencent_|dk_|tcl_upay_)");
	private static final int CHUNK_AXML_FILE = 0x00080003;
	private static final int XML_FILE = 1836597052;

	public static void getStrings(String apk) throws IOException {
		Map<Integer, ResContent> RES_ID_CONTENTS = decodeARSC(apk);

		ZipFile zip = new ZipFile(apk);
		for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory()) {
				continue;
			}

			String name = entry.getName();
			int type = readPattern(name);

			if (type == IGNORE || type != TEXT) {
				continue;
			}

			InputStream manifestStream = zip.getInputStream(entry);
			ExtDataInput xmlIn = new ExtDataInput(new LEDataInputStream(
					manifestStream));
			int fileType = xmlIn.readInt();

			if (fileType == CHUNK_AXML_FILE && RES_ID_CONTENTS != null) {
				AXmlResourceParser parser = new AXmlResourceParser(
						manifestStream, RES_ID_CONTENTS);

				try {
					parser.parse();
				} catch (Exception e) {
	
				}

			}

		}
		zip.close();
	}

	/**
	 * Returns the raw per-bit vote counts, where a positive count means most features had that bit
	 * set, rather than a finished bit string.
	 */
	public static int[] calApkHash(String apk)throws FileNotFoundException, IOException,
			ParserConfigurationException {
		int[] apkResHashArr = new int[HASH_SIZE];
		System.out.println("test");
		System.out.println(apk);
		
		Map<Integer, ResContent> RES_ID_CONTENTS = decodeARSC(apk);
		ZipFile zip = new ZipFile(apk);
		// Must come before the entry loop because readPattern reads IS_UNITY3D.
		IS_UNITY3D = zip.getEntry("assets/bin/Data/unity default resources") != null;
		Set<BitSet> u3dHashSet = null;
		// readPattern ignores sharedassets entries, so their objects reach the fingerprint only
		// through this set. The set also keeps one copy of identical object hashes, so each
		// distinct object votes once.
		if (IS_UNITY3D) {
			u3dHashSet = new HashSet<BitSet>();
			readSplitedAssetsFile(apk, u3dHashSet);			
		}

		for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory()) {
				continue;
			}

			String name = entry.getName();
			int type = readPattern(name);
			if (type == IGNORE) {
				continue;
			}

			if (type == TEXT) {
				InputStream manifestStream = zip.getInputStream(entry);
				ExtDataInput xmlIn = new ExtDataInput(new LEDataInputStream(
						manifestStream));
				// Matched against CHUNK_AXML_FILE and XML_FILE; an entry matching neither
				// contributes only the name features added below.
				int fileType = xmlIn.readInt();

				if (fileType == CHUNK_AXML_FILE) {
					// binary AXmlFile
					if (RES_ID_CONTENTS != null) {
						List<BitSet> hashList = null;
						AXmlResourceParser parser = new AXmlResourceParser(
								manifestStream, RES_ID_CONTENTS);

						// Parse failures are swallowed, which leaves hashList null, so the entry
						// adds only its name features.
						try {
							hashList = parser.parse();
						} catch (Exception e) {

						}
						if (hashList != null && hashList.size() > 0) {
							for (BitSet tmpHash : hashList) {
								modifyHashArr(apkResHashArr, tmpHash);
							}
						}
					} else {
						// With no resources.arsc table, the binary XML is hashed as bytes instead
						// of being decoded.
						BitSet tmpHash = hashMethod(manifestStream);
						modifyHashArr(apkResHashArr, tmpHash);
					}
				} else if (fileType == XML_FILE) {
					// Open XML file
					BufferedReader textXmlReader = new BufferedReader(
							new InputStreamReader(zip.getInputStream(entry)));

					for (String line = textXmlReader.readLine(); line != null; line = textXmlReader
							.readLine()) {
						BitSet tmpHash = hashMethod(line);
						modifyHashArr(apkResHashArr, tmpHash);
					}
				}

				// Adds a name+size feature and a name feature. For example, res/a.png of 1200
				// bytes yields "res/a.png1200" and "res/a.png", so a changed file keeping its name
				// still shifts the counters.
				String tmpStr = name;
				tmpStr += String.valueOf(entry.getSize());
				BitSet varHash = hashMethod(tmpStr);
				modifyHashArr(apkResHashArr, varHash);

				BitSet nameHash = hashMethod(name);
				modifyHashArr(apkResHashArr, nameHash);
			} else if (type == BINARY) {
				InputStream tmpStream = zip.getInputStream(entry);
				BitSet binHash = hashMethod(tmpStream);
				modifyHashArr(apkResHashArr, binHash);
				tmpStream.close();

				String tmpStr = name;
				tmpStr += String.valueOf(entry.getSize());
				BitSet varHash = hashMethod(tmpStr);
				modifyHashArr(apkResHashArr, varHash);

				BitSet nameHash = hashMethod(name);
				modifyHashArr(apkResHashArr, nameHash);
			} else if (type == NAME_ONLY) {
				String tmpStr = name;
				tmpStr += String.valueOf(entry.getSize());
				BitSet varHash = hashMethod(tmpStr);
				modifyHashArr(apkResHashArr, varHash);

				BitSet nameHash = hashMethod(name);
				modifyHashArr(apkResHashArr, nameHash);
			} else if (type == BINARY_ONLY) {
				InputStream tmpStream = zip.getInputStream(entry);
				BitSet binHash = hashMethod(tmpStream);
				modifyHashArr(apkResHashArr, binHash);
				tmpStream.close();
			} else if (type == UNITY3D_FILE) {
				// An asset file that fails to load is skipped and adds nothing.
				try {
					AssetFile assetFile = new AssetFile(zip, entry);
					getU3DHash(assetFile, u3dHashSet);
				} catch (Exception e) {
					
				}
			}
		}
		zip.close();
		
		if (IS_UNITY3D) {
			if (u3dHashSet != null) {
				for (BitSet binHash : u3dHashSet) {
					modifyHashArr(apkResHashArr, binHash);
				}
			}
		}
		
		return apkResHashArr;
	}
	
	/**
	 * Emits uppercase hex from the highest nibble down, using size() so that high zero nibbles are
	 * kept. A nibble with bits 0 and 2 set gives 1+4=5, written '5'; bits 1 and 3 give 10, written
	 * 'A'.
	 */
	public static String hashToString(BitSet hash) {
		StringBuilder hashStr = new StringBuilder();
		int loopSize = hash.size() / 4;
		for (int i = loopSize - 1; i >= 0; i--) {
			int num = 0;
			for (int j = 3; j >= 0; j--){ // 4 bits represent a hex character
				int index = i * 4 + j;
				if (hash.get(index)) {
					num += Math.pow(2, j);
				}
			}
			if (num < 10) {
				hashStr.append((char)(num + '0'));
			} else {
				hashStr.append((char) (num + 'A' - 10));
			}
		}
		return hashStr.toString();
	}

	public boolean isUnity()
	{
		return IS_UNITY3D;
	}

	private static BitSet hashMethod(String str) {
		return Md5Hash.hash128(str);
	}

	private static BitSet hashMethod(InputStream inputStream) {
		return Md5Hash.hash128(inputStream);
	}
	
	/**
	 * Scans levels 0, 1, 2 and so on. For each level it takes either sharedassetsN.assets or its
	 * consecutive .split0, .split1 pieces, read as one AssetFile, and it stops at the first level
	 * that has neither. With sharedassets0.assets and sharedassets1.assets.split0/.split1 but no
	 * level 2, it hashes levels 0 and 1.
	 */
	private static void readSplitedAssetsFile(String apkFile, Set<BitSet> u3dSet) throws IOException {
		ZipFile zip = new ZipFile(apkFile);
		int levelIndex = 0;
		while(true) {
			boolean findFile = false;
			String sharedAssetsFile = "assets/bin/Data/sharedassets" + levelIndex + ".assets";
			ZipEntry entry = zip.getEntry(sharedAssetsFile);
			if (entry == null){
				int splitIndex = 0;
				List<ZipEntry> entryList = new ArrayList<ZipEntry>();
				while(true) {
					sharedAssetsFile = "assets/bin/Data/sharedassets" + levelIndex + ".assets.split" + splitIndex;
					entry = zip.getEntry(sharedAssetsFile);
					if (entry == null) {
						break;
					}
					findFile = true;
					entryList.add(entry);
					++splitIndex;
				}
				
				if (findFile) {
					try {
						AssetFile assetFile = new AssetFile(zip, entryList);
						getU3DHash(assetFile, u3dSet);
					} catch (Exception e) {
						
					}
				} 

			} else {
				findFile = true;
				try {
					AssetFile assetFile = new AssetFile(zip, entry);
					getU3DHash(assetFile, u3dSet);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			
			if (!findFile) {
				break;
			}
			++levelIndex;
		}
		zip.close();
	}
	
	/**
	 * All paths read from one shared stream, so the order of getPaths() decides which bytes each
	 * object's hash covers.
	 */
	private static void getU3DHash(AssetFile assetFile, Set<BitSet> u3dSet) throws IOException {
		assetFile.load();
		InputStream in = assetFile.getInputStream();
		for (ObjectPath objPath : assetFile.getPaths()) {
			if (objPath.getLength() == 0)
				continue;
			BitSet hash = Md5Hash.hash128(in, objPath.getLength());
			u3dSet.add(hash);
		}
		in.close();
	}

	/**
	 * Works on an unpacked APK directory, returning null if the path is missing and walking it
	 * depth-first with a stack. Unlike calApkHash, it reads TEXT files as plain lines, hashes only
	 * the bare file name, and has no Unity object step.
	 */
	public static BitSet calApkHashFromFile(String apkPath) 
			throws IOException {
		BitSet apkResHash = new BitSet(HASH_SIZE);
		int[] apkResHashArr = new int[HASH_SIZE];
		File apkFile = new File(apkPath);
		if (!apkFile.exists()) {
			return null;
		}

		File unityFile = new File(apkPath + "/assets/bin/Data/unity default resources");
		IS_UNITY3D = unityFile.exists();

		Stack<File> dirStack = new Stack<File>();
		dirStack.push(apkFile);
		while (!dirStack.isEmpty()) {
			File dir = dirStack.pop();
			File[] tmpFiles = dir.listFiles();
			for (File file : tmpFiles) {
				if (file.isDirectory()) {
					dirStack.push(file);
				} else {
					String fileName = file.getName();
					// Strips the root and one separator, so root /tmp/app and file
					// /tmp/app/res/a.xml give res/a.xml, the same form as a zip entry name.
					int type = readPattern(file.getAbsolutePath().substring(apkFile.getAbsolutePath().length() + 1));

					if (type == IGNORE) {
						continue;
					}

					InputStream tmpStream = new FileInputStream(file);
					if (type == TEXT) {
						BufferedReader textXmlReader = new BufferedReader(
								new FileReader(file));
						for (String line = textXmlReader.readLine(); line != null; line = textXmlReader
								.readLine()) {
							BitSet tmpHash = Md5Hash.hash128(line);
							modifyHashArr(apkResHashArr, tmpHash);
						}
						BitSet nameHash = Md5Hash.hash128(fileName);
						modifyHashArr(apkResHashArr, nameHash);
						textXmlReader.close();
					} else if (type == BINARY) {
						BitSet binHash = Md5Hash.hash128(tmpStream);
						modifyHashArr(apkResHashArr, binHash);

						BitSet nameHash = Md5Hash.hash128(fileName);
						modifyHashArr(apkResHashArr, nameHash);
					} else if (type == NAME_ONLY) {
						BitSet nameHash = Md5Hash.hash128(fileName);
						modifyHashArr(apkResHashArr, nameHash);
					} else if (type == BINARY_ONLY) {
						BitSet hash = Md5Hash.hash128(tmpStream);
						modifyHashArr(apkResHashArr, hash);
					}

					tmpStream.close();
				}
			}
		}
		
		// A bit is set only when its counter is strictly positive, so counters 3, -1, 0 set only
		// bit 0.
		for (int i = 0; i < apkResHashArr.length; ++i) {
			if (apkResHashArr[i] > 0) {
				apkResHash.set(i);
			}
		}
		return apkResHash;
	}

	/**
	 * A null result makes calApkHash hash binary XML entries as raw bytes.
	 */
	private static Map<Integer, ResContent> decodeARSC(String apkFile) throws IOException {
		ZipFile zip = new ZipFile(apkFile);
		ZipEntry entry = zip.getEntry("resources.arsc");
		if (entry == null) {
			zip.close();
			return null;
		}
		InputStream resourceStream = zip.getInputStream(entry);
		
		Map<Integer, ResContent> RES_ID_CONTENTS = ARSCDecoder.decode(resourceStream);
		zip.close();
		return RES_ID_CONTENTS;
	}

	/**
	 * AndroidManifest.xml and res/ files ending in .xml are TEXT, and other res/ files are BINARY.
	 * In a Unity APK, engine data under assets/ is ignored, and extension-less files under
	 * /bin/Data are UNITY3D_FILE. Paths outside res/ and assets/ that contain .lua are NAME_ONLY.
	 */
	private static int readPattern(String zipEntryName) {
		Matcher matcherNoiseWord = noiseWordPattern.matcher(zipEntryName);
		if (matcherNoiseWord.find()) {
			return IGNORE;
		}

		int type = IGNORE;
		if (zipEntryName.equals("AndroidManifest.xml")) {
			type = TEXT;
		} else if (zipEntryName.startsWith("res/")) {
			Matcher matcherXml = xmlFilePattern.matcher(zipEntryName);
			if (matcherXml.matches()) {
				type = TEXT;
			} else {
				type = BINARY;
			}
		} else if (zipEntryName.startsWith("assets/")) {
			if (IS_UNITY3D) {
				if (zipEntryName.contains(".resS")) {
					type = IGNORE;
				} else if (zipEntryName.contains("libs/")) {
					type = IGNORE;
				} else if (zipEntryName.contains("/sharedassets")) {
					type = IGNORE;
				} else if (zipEntryName.contains("/Managed")) {
					type = IGNORE;
				} else if (zipEntryName.contains("unity default resources")) {
					type = IGNORE;
				} else if (zipEntryName.contains("/bin/Data")) {
					// For example, assets/bin/Data/level0 becomes UNITY3D_FILE, while
					// assets/bin/Data/foo.png becomes BINARY.
					Pattern postfixPattern = Pattern.compile("\\.\\w+$");
					Matcher postfixMatcher = postfixPattern.matcher(zipEntryName);
					if (postfixMatcher.find()) { // has postfix
						type = BINARY;
					} else {
						type = UNITY3D_FILE;
					}
				} else {
					type = BINARY;
				}
			} else {
				type = BINARY;
			}
		} else if (zipEntryName.contains(".lua")) {
			type = NAME_ONLY;
		} 

		return type;
	}

	/**
	 * For each bit of the rehashed value, a set bit adds 1 and a clear bit subtracts 1, so two
	 * features differing at bit 5 cancel to 0 there.
	 */
	private static void modifyHashArr(int[] hashArr, BitSet hash) {
		if (hash == null) {
			return;
		}

		BitSet rehash = reHash(hash);
		for (int i = 0; i < rehash.size(); i++) {
			if (rehash.get(i)) {
				hashArr[i]++;
			} else {
				hashArr[i]--;
			}
		}		
	}

	private static BitSet reHash(BitSet hash) {
		if (HASH_SIZE != 128) {
			return CityHash.hash64(toByteArray(hash));
		} else {
			return hash;
		}
	}
	
	/**
	 * Packs bit i into bit i%8 of byte length-1-i/8. The array is sized from length(), so with
	 * highest set bit 9 there are 2 bytes: bit 9 lands in bytes[0] bit 1 and bit 0 in bytes[1] bit
	 * 0.
	 */
	private static  byte[] toByteArray(BitSet bits) {
	    byte[] bytes = new byte[(bits.length()+7)/8];
	    for (int i = 0; i < bits.length(); i++) {
	        if (bits.get(i)) {
	            bytes[bytes.length-i/8-1] |= 1<<(i%8);
	        }
	    }
	    return bytes;
	}
}
