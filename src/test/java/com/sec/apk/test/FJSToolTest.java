/*
 * Runs FJSTool through its command line in a separate JVM, on APKs that Apks builds from generated
 * icons and one layout, and also calls some of its library classes directly. The tests cover the
 * usage text, the -a simhash vector, the -s similarity score, the -p icon hash, and the -u update
 * of a JSON library from a folder of samples. They also cover the hash of an unpacked APK folder
 * and the reader for split serialized asset files, which unityFile and splitInZip build byte by
 * byte.
 */
package com.sec.apk.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misarel.similar.engine.Jni;
import com.sec.apk.Apks;
import com.sec.apk.reshash.ApkHash;
import com.sec.util.unity3d.AssetFile;
import com.sec.util.unity3d.ObjectPath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FJSTool (com.sec.apk.test.Test) run as a user runs it, on APKs that aapt builds here. */
public class FJSToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static BufferedImage icon(boolean disc) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                // With disc, pixels whose squared distance from (16, 20) is under 200 get 230 and
                // all others get 30; without it, a diagonal gradient is drawn. For example, (16,
                // 20) on the disc gives v = 230, so the colour is red 230, green 25, blue 80.
                int v = disc ? ((x - 16) * (x - 16) + (y - 20) * (y - 20) < 200 ? 230 : 30) : (x * 5 + y * 2) % 256;
                image.setRGB(x, y, (v << 16) | ((255 - v) << 8) | 80);
            }
        }
        return image;
    }

    private File apk(File dir, String pkg, boolean disc) throws Exception {
        // The label defaults to pkg plus " app", and the layout text defaults to Hello.
        return apk(dir, pkg, pkg + " app", disc, "Hello");
    }

    /** An APK whose layout res/layout/main.xml shows text. */
    private File apk(File dir, String pkg, String label, boolean disc, String text) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon(disc), "png", png);
        // The layout is the only extra res file. The text goes into the XML unescaped.
        return Apks.build(dir, pkg, label, png.toByteArray(), Collections.singletonMap("res/layout/main.xml",
                ("<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\" android:text=\"" + text
                        + "\"/>").getBytes()));
    }

    /** Runs FJSTool as the README does; returns its output lines. */
    private List<String> fjstool(String... args) throws Exception {
        // The child classpath is target/classes plus the list in target/classpath.txt, which the
        // build must have written first. Joining with ':' assumes a Unix path separator.
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
                new File("target/classes").getAbsolutePath() + ":"
                        + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim(),
                "com.sec.apk.test.Test"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true);
        // Putting stubs/bin first on PATH makes the tool find the stub commands there before any
        // others.
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        Process process = builder.start();
        // stderr is merged into stdout, and the whole output is read before waitFor, so a child
        // that writes a lot cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        // If the exit code is not 0, the whole output becomes the failure message.
        assertEquals(output, 0, process.waitFor());
        // split drops trailing empty strings, so a final newline leaves no blank last line for
        // last to return.
        return Arrays.asList(output.split("\n"));
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    public void noArgumentsPrintTheUsage() throws Exception {
        assertTrue(fjstool().get(0).contains("java -jar FJSTool.jar [ -option ]"));
    }

    @Test
    public void simhashIsA64IntVectorTheSameTwiceAndHashesTheDecodedXml() throws Exception {
        String app = apk(folder.getRoot(), "com.cheat.one", false).getPath();
        String vector = last(fjstool("-a", app));
        // The pattern accepts exactly 64 signed integers, separated by commas and spaces, inside
        // brackets.
        assertTrue(vector, vector.matches("\\[(-?\\d+, ){63}-?\\d+\\]"));
        assertEquals(vector, last(fjstool("-a", app)));
        // the same APK but for one layout text of the same length: only decoding the XML tells them apart
        String other = apk(folder.newFolder(), "com.cheat.one", "com.cheat.one app", false, "Hallo").getPath();
        assertNotEquals(vector, last(fjstool("-a", other)));
    }

    @Test
    public void similarityIsOneForTheSameApkAndLessForAnother() throws Exception {
        String one = apk(folder.getRoot(), "com.cheat.one", false).getPath();
        String other = apk(folder.getRoot(), "com.other.app", true).getPath();
        // The same file compared with itself prints exactly 1.0.
        assertEquals("1.0", last(fjstool("-s", one, one)));
        assertTrue(Float.parseFloat(last(fjstool("-s", one, other))) < 1);
    }

    @Test
    public void phashIsTheIconsPerceptualHash() throws Exception {
        String app = apk(folder.getRoot(), "com.cheat.one", true).getPath();
        BufferedImage icon = icon(true);
        // The expected value comes from Jni.phash run in this process on the original 48x48
        // pixels, read with a row stride of 48, so the tool must hash the icon that it reads back
        // from the APK.
        assertEquals(Jni.phash(icon.getRGB(0, 0, 48, 48, null, 0, 48), 48, 48), last(fjstool("-p", app)));
    }

    /** Puts an APK in samples as name_<md5>.apk; returns the md5. */
    private String sample(File samples, String pkg, String label) throws Exception {
        File built = apk(folder.newFolder(), pkg, label, true, "Hello");
        // %032x pads the unsigned digest to 32 hex digits and keeps leading zeros, so a digest
        // starting with byte 0x0a gives 0a... rather than a....
        String md5 = String.format("%032x", new BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(built.toPath()))));
        // The file name always starts with cheat_, whatever the package is.
        Files.copy(built.toPath(), new File(samples, "cheat_" + md5 + ".apk").toPath());
        return md5;
    }

    @Test
    public void updateAddsEachApkOfTheFolderOnceAndKeepsTheLibrary() throws Exception {
        File samples = folder.newFolder("samples");
        String one = sample(samples, "com.cheat.one", "Cheat One");
        // Both samples share a package but have different labels, so their bytes and MD5s differ
        // and both belong in one array.
        String two = sample(samples, "com.cheat.one", "Cheat Two");
        sample(samples, "com.cheat.other", "Other");
        File library = new File(folder.getRoot(), "lib.json");
        // An existing entry for another package must still be there after the update.
        Files.write(library.toPath(), "{\"com.kept\":[{\"apk_md5\":\"1\",\"apk_name\":\"Kept\"}]}".getBytes());

        // The tool's last line is the number of APKs it added: 3 on the first run.
        assertEquals("3", last(fjstool("-u", samples.getPath() + "/", library.getPath())));
        JSONObject written = new JSONObject(new String(Files.readAllBytes(library.toPath())));
        assertEquals("Kept", written.getJSONArray("com.kept").getJSONObject(0).getString("apk_name"));
        assertEquals(1, written.getJSONArray("com.cheat.other").length());
        JSONArray entries = written.getJSONArray("com.cheat.one");
        assertEquals(2, entries.length());
        BufferedImage icon = icon(true);
        // simhash_icon holds a decimal string while Jni.phash returns hex, so both are compared as
        // BigInteger values.
        BigInteger phash = new BigInteger(Jni.phash(icon.getRGB(0, 0, 48, 48, null, 0, 48), 48, 48), 16);
        List<String> added = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            JSONObject entry = entries.getJSONObject(i);
            added.add(entry.getString("apk_md5") + " " + entry.getString("apk_name"));
            assertTrue(entry.getString("simhash_res_new").matches("\\[(-?\\d+, ){63}-?\\d+\\]"));
            assertEquals(phash, new BigInteger(entry.getString("simhash_icon")));
        }
        // The entries can come in any order, so both lists are sorted before they are compared.
        Collections.sort(added);
        List<String> expected = Arrays.asList(one + " Cheat One", two + " Cheat Two");
        Collections.sort(expected);
        assertEquals(expected, added);

        // A second run over the same folder must add 0 and leave 3 packages, still with 2 entries
        // under com.cheat.one.
        assertEquals("0", last(fjstool("-u", samples.getPath() + "/", library.getPath())));
        JSONObject again = new JSONObject(new String(Files.readAllBytes(library.toPath())));
        assertEquals(3, again.length());
        assertEquals(2, again.getJSONArray("com.cheat.one").length());
    }

    @Test
    public void unpackedApkFolderHashesTo64Bits() throws Exception {
        File unpacked = folder.newFolder("unpacked");
        // The APK is unzipped into a plain folder tree, which is the input calApkHashFromFile
        // takes here.
        ZipFile zip = new ZipFile(apk(folder.getRoot(), "com.cheat.one", false));
        for (ZipEntry entry : Collections.list(zip.entries())) {
            File file = new File(unpacked, entry.getName());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), zip.getInputStream(entry).readAllBytes());
        }
        zip.close();
        BitSet hash = ApkHash.calApkHashFromFile(unpacked.getAbsolutePath());
        assertTrue(hash.cardinality() > 0);
        // Sixteen uppercase hex digits make exactly 64 bits.
        assertTrue(ApkHash.hashToString(hash).matches("[0-9A-F]{16}"));
        assertEquals(ApkHash.hashToString(hash), ApkHash.hashToString(ApkHash.calApkHashFromFile(unpacked.getAbsolutePath())));
        String relative = Paths.get("").toAbsolutePath().relativize(unpacked.toPath()).toString();
        // An equal result from the relative path shows that the hash does not depend on how the
        // folder is named.
        assertEquals(ApkHash.hashToString(hash), ApkHash.hashToString(ApkHash.calApkHashFromFile(relative)));
    }

    /** A Unity serialized file of the given format version holding the objects, listed last first. */
    private static byte[] unityFile(int version, byte[]... objects) {
        // The metadata is little-endian in a 256-byte buffer, which is room enough for the two
        // objects used here. The header below keeps ByteBuffer's default big-endian order.
        ByteBuffer meta = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        meta.put("4.7.2f1\0".getBytes()).putInt(13).putInt(1).putInt(1); // version, platform, one type
        meta.put("GameObject\0Base\0".getBytes()).putInt(0).putInt(-1).putInt(0).putInt(1).putInt(0).putInt(0);
        meta.putInt(0).putInt(objects.length);
        int[] starts = new int[objects.length];
        // Each object starts at the previous start plus its length, rounded up to a multiple of 8.
        // For abc and defgh the starts are 0 and (0 + 3 + 7) / 8 * 8 = 8.
        for (int i = 1; i < objects.length; i++) {
            starts[i] = (starts[i - 1] + objects[i - 1].length + 7) / 8 * 8;
        }
        // Records are written from the last object to the first, so the reader must restore file
        // order by itself.
        for (int i = objects.length - 1; i >= 0; i--) {
            meta.putInt(i + 1).putInt(starts[i]).putInt(objects[i].length).putInt(1).putInt(1);
        }
        // Data begins after the 20-byte header of five ints plus the metadata. The file ends where
        // the last object ends, which is 8 + 5 = 13 bytes past dataOffset in the example.
        int dataOffset = 20 + meta.position();
        int size = dataOffset + starts[objects.length - 1] + objects[objects.length - 1].length;
        ByteBuffer file = ByteBuffer.allocate(size);
        // The header holds the metadata size, file size, format version, data offset and a zero.
        file.putInt(meta.position()).putInt(size).putInt(version).putInt(dataOffset).putInt(0);
        file.put(meta.array(), 0, meta.position());
        // Bytes between objects stay zero, such as the five bytes that follow abc.
        for (int i = 0; i < objects.length; i++) {
            file.position(dataOffset + starts[i]);
            file.put(objects[i]);
        }
        return file.array();
    }

    private ZipFile splitInZip(byte[] data) throws IOException {
        File file = folder.newFile("unity.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Byte 30 falls inside the metadata, which starts at byte 20, so reading the metadata must
        // cross from split0 into split1.
        out.putNextEntry(new ZipEntry("assets/bin/Data/sharedassets0.assets.split0"));
        out.write(data, 0, 30);
        out.putNextEntry(new ZipEntry("assets/bin/Data/sharedassets0.assets.split1"));
        out.write(data, 30, data.length - 30);
        out.close();
        return new ZipFile(file);
    }

    @Test
    public void unityAssetFileReadsItsObjectsInFileOrderAcrossSplitParts() throws Exception {
        ZipFile zip = splitInZip(unityFile(9, "abc".getBytes(), "defgh".getBytes()));
        AssetFile asset = new AssetFile(zip, Arrays.asList(zip.getEntry("assets/bin/Data/sharedassets0.assets.split0"),
                zip.getEntry("assets/bin/Data/sharedassets0.assets.split1")));
        asset.load();
        List<Long> lengths = new ArrayList<Long>();
        for (ObjectPath path : asset.getPaths()) {
            lengths.add(path.getLength());
        }
        // The lengths come back as 3 then 5, in file order, even though the table lists the
        // objects last first.
        assertEquals(Arrays.asList(3L, 5L), lengths);
        InputStream in = asset.getInputStream();
        // The stream yields the objects' bytes back to back, without the alignment gap.
        assertArrayEquals("abcdefgh".getBytes(), in.readAllBytes());
    }

    @Test
    public void unityAssetFileOfAnotherVersionIsNotRead() throws Exception {
        ZipFile zip = splitInZip(unityFile(15, "abc".getBytes(), "defgh".getBytes()));
        try {
            // Version 15 instead of 9 must make load throw an IOException whose message contains
            // 15.
            new AssetFile(zip, zip.getEntry("assets/bin/Data/sharedassets0.assets.split0")).load();
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("15"));
        }
    }
}
