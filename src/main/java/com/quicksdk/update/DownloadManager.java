/*
 * Holds the state of one APK download, which it shares with a DownloadThread. startDownload starts
 * the thread only while no download is running. The thread fills in totalSizeKb, downloadedKb and
 * fileName, posts progress to the handler, and clears isDownloading when it ends. cancel() only
 * raises a flag that the thread checks between chunks.
 */
package com.quicksdk.update;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.quicksdk.utility.AppConfig;
import com.quicksdk.utility.PathUtils;

import java.io.File;

public final class DownloadManager
{
  private static final String LOG_TAG = "BaseLib U";
  private Activity activity;
  /**
   * Polled by DownloadThread after each written chunk; the thread sets it back to false once it
   * has handled the cancellation.
   */
  boolean cancelRequested = false;
  public String fileName = "";
  Handler handler;
  boolean isDownloading = false;
  String saveDir = "";
  int totalSizeKb = 0;
  int downloadedKb = 0; // 已下载的大小

  public DownloadManager(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
    this.saveDir = getSaveDir();
  }

  private void deleteApkFile()
  {
    File apkFile = new File(this.saveDir, this.fileName);
    if (apkFile.exists())
      apkFile.delete();
  }

  public final void cancel() {
    this.cancelRequested = true;
  }

  public final void startDownload(String url, String saveName)
  {
    if (!this.isDownloading) {
      this.isDownloading = true;
      new DownloadThread(this, url, saveName).start();
    }
  }

  /**
   * 已下载的大小
   * @return 已下载的大小(KB)
   */
  public final int getDownloadedKb()
  {
    return this.downloadedKb;
  }

  /**
   * 下载文件的大小
   * @return 下载文件的大小(KB)
   */
  public final int getTotalSizeKb() {
    return this.totalSizeKb;
  }

  /**
   * Uses external storage when it is mounted, otherwise the activity's cache dir, with the same
   * base-name/product-code subpath under either root.
   */
  public final String getSaveDir()
  {
    String subPath = "/" + PathUtils.getBaseDirName() + "/" + AppConfig.getInstance().getProductCode();
    String dir;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      dir = Environment.getExternalStorageDirectory() + subPath;
    else
      dir = this.activity.getCacheDir() + subPath;
    File dirFile = new File(dir);
    if (!dirFile.exists())
      dirFile.mkdirs();
    return dir;
  }
}
