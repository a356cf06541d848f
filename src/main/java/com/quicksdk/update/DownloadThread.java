package com.quicksdk.update;

import android.util.Log;

import com.quicksdk.ex.ExUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadThread extends Thread
{
  final DownloadManager owner;
  private final String saveName;
  private final String url;

  DownloadThread(DownloadManager paramDownloadManager, String paramString1, String paramString2)
  {
    this.owner = paramDownloadManager;
    this.url = paramString1;
    this.saveName = paramString2;
  }

  @Override
  public final void run()
  {
    owner.isDownloading = true;

    try {
      URL localURL = new URL(this.url);
      HttpURLConnection localHttpURLConnection = (HttpURLConnection)localURL.openConnection();

      localHttpURLConnection.setRequestProperty("Accept-Encoding", "identity");
      localHttpURLConnection.connect();
      int i = localHttpURLConnection.getContentLength();
      owner.totalSizeKb = (i / 1024);

      owner.handler.sendMessage(owner.handler.obtainMessage(2));
      InputStream localInputStream = localHttpURLConnection.getInputStream();
      owner.fileName = (System.currentTimeMillis() + ".apk");
      File localFile1 = new File(owner.saveDir, owner.fileName);

      FileOutputStream localFileOutputStream = new FileOutputStream(localFile1);
      byte[] arrayOfByte = new byte[512];
      int j = 0;

      do {
        int k = localInputStream.read(arrayOfByte);
        j += Math.max(k, 0);
        owner.downloadedKb = (j / 1024);
        owner.handler.sendMessage(owner.handler.obtainMessage(3));
        if (k <= 0) {
          File localFile2 = new File(owner.saveDir, this.saveName);
          localFile1.renameTo(localFile2);
          owner.handler.sendEmptyMessage(5);
          break;
        }
        localFileOutputStream.write(arrayOfByte, 0, k);
      }
      while (!owner.cancelRequested);

      if (owner.cancelRequested) {
        File localFile3 = new File(owner.saveDir, owner.fileName);
        if (localFile3.exists()) {
          localFile3.delete();
        }
        owner.cancelRequested = false;
        owner.handler.sendEmptyMessage(6);
      }
      localFileOutputStream.close();
      localInputStream.close();
    }
    catch (Exception localException) {
      Log.e("BaseLib U", "beginDownload ex");
      ExUtils.printThrowableInfo(localException);

      owner.handler.sendMessage(owner.handler.obtainMessage(4, localException.getMessage()));

      File localFile4 = new File(owner.saveDir, owner.fileName);
      if (localFile4.isFile())
        localFile4.delete();
    }
    finally
    {
      Log.d("BaseLib U", "download finish");
      owner.isDownloading = false;
    }
  }
}
