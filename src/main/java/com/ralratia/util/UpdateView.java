/*
 * Shows a splash screen while a native library is extracted, checked against a remote descriptor
 * and, if stale, downloaded and unpacked; it then loads the library and switches the activity to
 * its GL view. startUpdate runs downLoadSo on a worker thread, which waits until onDraw has run
 * once before doing any file or network work. Every text change and the finish step are posted
 * back to the UI thread, where updateProgress replaces minfo and invalidates the view so onDraw
 * repaints it. startUpdate2 is a separate loop that refreshes the text from Device every 33 ms
 * until stopUpdate is called, and the static updated flag keeps the library load and view switch
 * to a single run.
 */
package com.ralratia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxTypefaces;

public class UpdateView extends View implements Runnable {
    private Bitmap bitmapBg = null;
    private Bitmap bitmapApp = null;
    private Bitmap bitmapText = null;

    private final Rect rtDst = new Rect();
    private final Paint paint = new Paint();

    /**
     * Status line drawn by onDraw; after construction it changes only through updateProgress,
     * which every caller here runs from a runnable posted to the UI thread.
     */
    private String minfo = "...";
    /**
     * Volatile so the polling thread in startUpdate2 sees the write made by stopUpdate on another
     * thread; only that loop reads it, and downLoadSo does not check it.
     */
    private volatile boolean mStoped = false;
    private String number = "";

    private static final String TAG = "UpdateView";
    private final Typeface tf;
    /**
     * Set at the end of every onDraw; volatile because downLoadSo spins on it from the worker
     * thread.
     */
    private volatile boolean IsInit = false;
    /**
     * Static, so it is shared by every instance and not reset when a new view is created.
     */
    private static boolean updated = false;

    public UpdateView(Context in_context) {
        super(in_context);

        minfo = TextManager.getText("UPDATE_TEXT_CKSO");

        bitmapBg = Device.getImageFromAssetsFile(TextManager.getText("update_bg"));
        bitmapApp = Device.getImageFromAssetsFile(TextManager.getText("update_logo"));
        bitmapText = Device.getImageFromAssetsFile(TextManager.getText("update_health"));
        tf = Cocos2dxTypefaces.get(in_context, TextManager.getText("update_font"));

        IsInit = false;
        Log.d(TAG, "UpdateView");
    }

    /**
     * Runs the whole check and download through run() on a new thread, so the blocking I/O stays
     * off the UI thread.
     */
    public void startUpdate() {
        Thread th = new Thread(this);
        th.start();
    }

    public void startUpdate2() {
        new Thread() {
            public void run() {
                // Sleeps 33 ms per pass, about 30 text refreshes a second; an interrupt is caught
                // and the loop goes on, so only mStoped ends it.
                while(!mStoped) {
                    try{
                        Thread.sleep(33);
                        Cocos2dxActivity.getContext().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateProgress(Device.getUpdateString());
                            }
                        });
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void stopUpdate() {
        mStoped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = canvas.getHeight();
        float width = canvas.getWidth();

        // Layout uses a 1280x720 reference screen scaled to the canvas width, e.g. a 1920-wide
        // canvas gives 1.5.
        float scaleApp = width / 1280;

        float x = 0;
        // Vertical margin that centres the scaled 720-high area: 1920x1200 at scale 1.5 gives
        // (1200 - 1080) / 2 = 60.
        float disSpace = (height - 720 * scaleApp) / 2.0f;
        float y = disSpace;

        if (bitmapBg != null)
        {
            float bmheight = bitmapBg.getHeight();
            float bmwidth = bitmapBg.getWidth();

            // The background keeps its own size times the scale, anchored at the top-left of the
            // centred area, rather than being stretched over the canvas.
            rtDst.set((int)x, (int)y, (int)(bmwidth * scaleApp + x), (int)(bmheight * scaleApp + y));
            canvas.drawBitmap(bitmapBg, null, rtDst, null);
        }

        float appheight = bitmapApp.getHeight();
        float appwidth = bitmapApp.getWidth();
        x = (width - appwidth * scaleApp) / 2.0f;
        // Centres the logo as if 200 reference pixels of space sat beneath it, which lifts it by
        // 100 scaled pixels.
        y = (height - (200 + appheight) * scaleApp) / 2.0f;
        rtDst.set((int)x, (int)y, (int)(appwidth * scaleApp + x), (int)(appheight * scaleApp + y));
        canvas.drawBitmap(bitmapApp, null, rtDst, null);

        float textheight = bitmapText.getHeight();
        float textwidth = bitmapText.getWidth();
        x = (width - textwidth * scaleApp) / 2.0f;
        // Puts the bitmap's top 40 scaled pixels above the bottom of the centred area; at 1280x720
        // that is y = 680.
        y = height - (disSpace + 40 * scaleApp);
        rtDst.set((int)x, (int)y, (int)(textwidth * scaleApp + x), (int)(textheight * scaleApp + y));
        canvas.drawBitmap(bitmapText, null, rtDst, null);

        x = width / 2.0f;
        // Baseline sits 180 reference pixels above the canvas bottom, and CENTER alignment makes x
        // the middle of the text.
        y = height - 180 * scaleApp;
        paint.setTextSize(32 * scaleApp);
        paint.setTypeface(tf);
        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(minfo, x, y, paint);
        // Tells the waiting download thread that the view has drawn, so its progress posts start
        // after the first frame.
        IsInit = true;
    }

    /**
     * Copies one zip entry to soFile, creating parent directories and posting a percentage after
     * each 16 KB chunk. soFile must contain a '/', and a missing entry makes the method throw. It
     * returns true only when the file was newly created, the entry size is known and positive, and
     * every byte was copied.
     */
    private boolean upZipFile(String strZipFile, String soFile, String entryName) throws Exception {
        File fileDir = new File(soFile.substring(0, soFile.lastIndexOf('/')));
        boolean ret = false;
        if (!fileDir.exists()) {
            // If the directory cannot be made, the method returns false before opening the zip.
            ret = fileDir.mkdirs();
            if (ret == false) {
                return false;
            }
        }

        File zipFile = new File(strZipFile);
        ZipFile zfile = new ZipFile(zipFile);
        ZipEntry ze = zfile.getEntry(entryName);
        byte[] buf = new byte[16 * 1024];

        File f = new File(soFile);
        // False when the file already exists; the stream below still truncates and overwrites it,
        // but the method then returns false.
        ret = f.createNewFile();
        OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
        // A float, so in_progress / total divides without truncation: 4096 of 16384 gives 0.25,
        // shown as 25.0. An unknown size reads as -1 and makes the result false.
        final float total = ze.getSize();
        int progress = 0;
        while (true) {
            int readLen = is.read(buf);
            if (readLen == -1) {
                break;
            }
            os.write(buf, 0, readLen);
            progress += readLen;

            // Snapshot of the running count, because the posted runnable needs a final value while
            // progress keeps growing.
            final  int in_progress = progress;
            Cocos2dxActivity.getContext().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String strProgress = String.format(TextManager.getText("UPDATE_TEXT_DESO"),
                            (in_progress / total) * 100.0f);
                    updateProgress(strProgress);
                }
            });
            // Pauses 1 ms after each chunk between progress posts.
            Thread.sleep(1);
        }
        is.close();
        os.close();
        zfile.close();

        ret = ret && (total > 0) && (total == progress);
        return ret;
    }

    private void updateProgress(String in_info)
    {
        minfo = in_info;
        // invalidate() must run on the UI thread, which is why every caller posts through
        // runOnUiThread.
        invalidate();
    }

    private boolean downLoadSo() {

        // Polls every 10 ms until onDraw has run; if the view is never drawn, the thread keeps
        // waiting.
        while( !IsInit )
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        boolean ret = false;

        try {
            VersionManager vm = new VersionManager();
            // A local version whose second part is 99 marks a debug build: extraction, download
            // and checks are skipped, and the bundled library is loaded by name.
            final boolean debugSo = (vm.verLocal.v1 == 99);
            if (!debugSo) {

                File fileSo = new File(vm.soPath);
                // On first run the library is copied out of the installed package into app
                // storage; the result of upZipFile is not checked.
                if (!fileSo.exists()) {
                    // 解压so
                    ApplicationInfo applicationInfo = Cocos2dxActivity.getContext().getApplicationInfo();
                    upZipFile(applicationInfo.sourceDir, vm.soPath,
                            "lib/armeabi/libFireJudge.so");
                }

                // Fetches the remote descriptor; any exception here lands in the catch below and
                // reports code "20".
                vm.getupDesc();

                // 检测so是否已是最新
                {
                    // Null means the on-disk library already matches the descriptor's MD5, so
                    // control falls through to the finish step.
                    String urlStr = vm.getTargetSoUrl();
                    if (urlStr != null) {
                        // The local version string is kept in a field so the posted runnables can
                        // report it to SdkJniHelper.
                        number = vm.verLocal.toStr();
                        SdkJniHelper.Updating( number );

                        // 下载新的so
                        URL url = new URL(urlStr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        final float total = conn.getContentLength();
                        // An unknown length (-1) or zero skips the download and finishes with the
                        // library already on disk.
                        if (total > 0) {
                            byte[] buffer = new byte[4096];
                            File fileZip = new File(vm.zipPath);
                            InputStream input = conn.getInputStream();
                            // ret is reassigned at each file step; only its last value is
                            // returned.
                            if (fileZip.exists()) {
                                ret = fileZip.delete();
                            }
                            ret = fileZip.createNewFile();
                            OutputStream output = new FileOutputStream(fileZip);
                            int len = 0;
                            int progress = 0;
                            while ((len = input.read(buffer)) != -1) {
                                output.write(buffer, 0, len);
                                progress += len;

                                final int in_progress = progress;
                                Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows size in MiB and percent: a 2,097,152-byte download
                                        // at 1,048,576 bytes shows 2.0 and 50.0.
                                        String strProgress = String.format(TextManager.getText("UPDATE_TEXT_DLSO"),
                                                total / (1024 * 1024),
                                                (in_progress / total) * 100.0f);
                                        updateProgress(strProgress);

                                        // Completion is reported from the runnable whose running
                                        // total equals the content length, which is the one posted
                                        // after the last chunk.
                                        if (in_progress == total) {
                                            SdkJniHelper.Updated( number, "100", true );
                                        }
                                    }
                                });
                            }
                            output.flush();
                            output.close();
                            input.close();
                            conn.disconnect();
                            // The old library is removed so extraction writes a new file in its
                            // place.
                            ret = fileSo.delete();

                            // 解压so
                            upZipFile(fileZip.getAbsolutePath(), vm.soPath,
                                    "libFireJudge.so");

                            String md5 = MD5Util.getFileMD5String(fileSo);
                            // On a mismatch the error text and code "30" are posted and the method
                            // returns early, so the finish step never runs and nothing is loaded.
                            if (!md5.equals(vm.upDesc.soFileDesc.md5)) {
                                Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgress(TextManager.getText("UPDATE_TEXT_DLSO_ERR"));
                                        SdkJniHelper.Updated( number, "30", false );
                                    }
                                });
                                return ret;
                            }
                        }
                    }
                }
            }

            // Reached in debug mode, when the library is current, when the length is unknown, or
            // after a verified download.
            Cocos2dxActivity.getContext().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onUpdateFinish( debugSo );
                }
            });
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // Any failure, including a local version that could not be read (verLocal null), shows
            // the error text, reports "20", and loads nothing.
            Cocos2dxActivity.getContext().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateProgress(TextManager.getText("UPDATE_TEXT_CKSO_ERR"));
                    SdkJniHelper.Updated(number, "20", false);
                }
            });
        }

        return ret;
    }

    /**
     * Loads the library from the same app-storage path that VersionManager uses in normal mode, or
     * from the app's own libraries by name in debug mode, then switches to the GL view.
     */
    private void onUpdateFinish( boolean debugSo )
    {
        if  ( !updated )
        {
            if  ( !debugSo )
            {
                String soPath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/lib/armeabi/";
                System.load( soPath + "libFireJudge.so");

            }
            else
            {
                System.loadLibrary( "FireJudge" );
            }

            Cocos2dxActivity.getContext().beginSwitchToGlView();
            // Set only after the load and the view switch, so a later call while true does
            // nothing.
            updated = true;
        }
    }

    @Override
    public void run() {
        // Entry point for the thread started by startUpdate.
        downLoadSo();
    }
}
