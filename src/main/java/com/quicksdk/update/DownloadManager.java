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
  boolean cancelRequested = false;
  public String fileName = "";
  Handler handler;
  boolean isDownloading = false;
  String saveDir = "";
  int totalSizeKb = 0;
  int downloadedKb = 0; // 已下载的大小

  public DownloadManager(Activity paramActivity, Handler paramHandler) {
    this.activity = paramActivity;
    this.handler = paramHandler;
    this.saveDir = getSaveDir();
  }

  private void deleteApkFile()
  {
    File localFile = new File(this.saveDir, this.fileName);
    if (localFile.exists())
      localFile.delete();
  }

  public final void cancel() {
    this.cancelRequested = true;
  }

  public final void startDownload(String paramString1, String paramString2)
  {
    if (!this.isDownloading) {
      this.isDownloading = true;
      new DownloadThread(this, paramString1, paramString2).start();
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

  public final String getSaveDir()
  {
    String str1 = AppConfig.getInstance().getProductCode();
    String str2 = "/" + PathUtils.getBaseDirName() + "/" + str1;
    String str3;
    if (Environment.getExternalStorageState().equals("mounted"))
      str3 = Environment.getExternalStorageDirectory() + str2;
    else
      str3 = this.activity.getCacheDir() + str2;
    File localFile = new File(str3);
    if (!localFile.exists())
      localFile.mkdirs();
    return str3;
  }
}
