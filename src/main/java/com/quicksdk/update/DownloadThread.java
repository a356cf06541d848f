/*
 * Downloads one APK over HTTP on a background thread, reading 512 bytes at a time into a
 * timestamp-named temp file in the owner's save dir. Progress and outcome go to the owner's
 * handler as message codes: 2 after connecting, 3 after every read, 5 once the file is renamed to
 * saveName, 6 after a cancel, and 4 with the exception text on failure. The finally block always
 * clears owner.isDownloading, so startDownload accepts a new request afterwards.
 */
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

  DownloadThread(DownloadManager owner, String url, String saveName)
  {
    this.owner = owner;
    this.url = url;
    this.saveName = saveName;
  }

  @Override
  public final void run()
  {
    try {
      HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();

      // Asks for an uncompressed body so that Content-Length matches the bytes actually read.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.connect();
      // Integer division: an unknown length of -1 becomes 0, and 1,500,000 bytes becomes 1464 KB.
      owner.totalSizeKb = (connection.getContentLength() / 1024);

      owner.handler.sendMessage(owner.handler.obtainMessage(2));
      InputStream input = connection.getInputStream();
      owner.fileName = (System.currentTimeMillis() + ".apk");
      File downloadFile = new File(owner.saveDir, owner.fileName);

      FileOutputStream output = new FileOutputStream(downloadFile);
      byte[] buffer = new byte[512];
      int downloaded = 0;

      do {
        int count = input.read(buffer);
        // read returns -1 at end of stream, and max keeps that value from lowering the running
        // total.
        downloaded += Math.max(count, 0);
        owner.downloadedKb = (downloaded / 1024);
        owner.handler.sendMessage(owner.handler.obtainMessage(3));
        if (count <= 0) {
          File savedFile = new File(owner.saveDir, this.saveName);
          downloadFile.renameTo(savedFile);
          owner.handler.sendEmptyMessage(5);
          break;
        }
        output.write(buffer, 0, count);
      }
      while (!owner.cancelRequested);

      if (owner.cancelRequested) {
        File cancelledFile = new File(owner.saveDir, owner.fileName);
        if (cancelledFile.exists()) {
          cancelledFile.delete();
        }
        owner.cancelRequested = false;
        owner.handler.sendEmptyMessage(6);
      }
      output.close();
      input.close();
    }
    catch (Exception e) {
      Log.e("BaseLib U", "beginDownload ex");
      ExUtils.printThrowableInfo(e);

      owner.handler.sendMessage(owner.handler.obtainMessage(4, e.getMessage()));

      // fileName may still be empty if the failure came before it was set; new File(saveDir, "")
      // then names the directory itself, which isFile rejects.
      File failedFile = new File(owner.saveDir, owner.fileName);
      if (failedFile.isFile())
        failedFile.delete();
    }
    finally
    {
      Log.d("BaseLib U", "download finish");
      owner.isDownloading = false;
    }
  }
}
