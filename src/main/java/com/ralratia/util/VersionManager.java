/*
 * Reads localVersion.xml from assets to get the local version, update URL and pid, and fixes the
 * app-storage paths of the native library and its download archive. The constructor does that
 * read; getupDesc must be called next to fill upDesc, which getTargetSoUrl then compares with the
 * library's MD5 to decide whether a download is needed. Static helpers read, write and parse files
 * and version strings.
 */
package com.ralratia.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class VersionManager {
    private static final String TAG = "VersionManager";
    /**
     * Null when the asset is missing or unparsable, the ver element is absent or has fewer than
     * four parts, or pid is not a number.
     */
    VersionDef verLocal = null;
    /**
     * Stays null when the version could not be parsed or there is no url element.
     */
    private String urlUpdate;
    int pid;
    final UpdateDesc upDesc = new UpdateDesc();
    final String soPath;
    final String zipPath;

    public VersionManager() {
        verLocal  = getLocalVer();
        soPath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/lib/armeabi/libFireJudge.so";
        zipPath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/lib/armeabi/libFireJudge.zip";
        Log.d(TAG, "UpdateView");
    }

    public void getupDesc() throws Exception {
        upDesc.parse( urlUpdate, verLocal.toStr() );
    }
    /**
     * Reads one char at a time; any failure, even partway through, returns the empty string,
     * because ret is set only after the loop ends.
     */
    private static String getFileContent(String fileName)
    {
        String ret = "";
        try {
            FileReader file = new FileReader(fileName);
            StringBuilder buffer = new StringBuilder();
            do {
                int s = file.read();
                if(s == -1)
                    break;
                buffer.append((char)s);
            }while(true);
            ret = buffer.toString();
            file.close();
        } catch(Exception e) {

        }
        return ret;
    }

    /**
     * False when the delete fails or throws.
     */
    private static boolean deleteFile(String fileName)
    {
        boolean ret = false;
        try
        {
            File f = new File(fileName);

            ret = f.delete();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Writes only when the content differs, so writing an empty string to a missing file creates
     * nothing, since a missing file reads as empty.
     */
    public static void writeFileContent(String fileName, String content) throws Exception {
        String srcContent = getFileContent(fileName);
        if(content.compareTo(srcContent) != 0) {
            deleteFile(fileName);

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileName));
            out.write(content);
            out.flush();
            out.close();
        }
    }

    public static VersionDef strToVer( String strVer )
    {
        String[] verList = strVer.split("\\.");
        VersionDef def = null;
        if  (verList.length >= 4 )
        {
            def = new VersionDef();
            def.v0 = Integer.parseInt(verList[0]);
            def.v1 = Integer.parseInt(verList[1]);
            def.v2 = Integer.parseInt(verList[2]);
            def.v3 = Integer.parseInt(verList[3]);
        }
        return def;
    }

    private VersionDef getLocalVer() {
        VersionDef def = null;
        do {
            try {

                InputStream is = Cocos2dxActivity.getContext().getResources().getAssets().open("localVersion.xml");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(is);
                is.close();
                Element rootElement = doc.getDocumentElement();

                NodeList items = rootElement.getElementsByTagName("ver");
                if (items.getLength() > 0) {
                    String strVer = items.item(0).getTextContent();
                    def = strToVer( strVer );
                }

                if( def != null )
                {
                    // The URL is read only after a version parsed.
                    items = rootElement.getElementsByTagName("url");
                    if (items.getLength() > 0) {
                        urlUpdate = items.item(0).getTextContent();
                        // A marker file on external storage switches the update URL from the
                        // release to the debug channel by substring replacement.
                        File fileSo = new File(Device.getSDPath() + "/.firejudge/debugMode_custom");
                        if( fileSo.exists() )
                        {
                            urlUpdate = urlUpdate.replace( "fj_release_version", "fj_debug_version" );
                        }
                    }
                }

                // pid is parsed even when the version failed; a non-numeric value is caught below
                // and also sets def to null.
                items = rootElement.getElementsByTagName("pid");
                if (items.getLength() > 0) {
                    pid = Integer.parseInt(items.item(0).getTextContent());
                }
            } catch (Exception e) {
                e.printStackTrace();
                def = null;
            }
        } while (false);

        return def;
    }

    /**
     * Requires getupDesc first. A missing library always yields the URL; a matching MD5 yields
     * null; any other MD5 yields the URL.
     */
    public String getTargetSoUrl() throws Exception {
        File fileSo = new File(soPath);
        if( !fileSo.exists() ) return upDesc.soFileDesc.url;

        String md5 = MD5Util.getFileMD5String(fileSo);
        if(md5.equals(upDesc.soFileDesc.md5))
            return null;
        return upDesc.soFileDesc.url;
    }
}
