package com.quicksdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

/**
 * The update download dialog: it owns the DownloadManager, and its Cancel and Retry buttons both
 * stop the running download and close the dialog.
 */
final class UpdateDialog
{
  private final DownloadManager downloadManager;
  private final AlertDialog dialog;

  UpdateDialog(Activity activity, Handler handler)
  {
    // Each dialog has its own DownloadManager, built on the same activity and handler.
    this.downloadManager = new DownloadManager(activity, handler);
    this.dialog = new AlertDialog.Builder(activity)
        .setNegativeButton("取消", new CancelClickListener(this))
        .setPositiveButton("重试", new RetryClickListener(this))
        .create();
  }

  final void show(String url, String saveName)
  {
    // The dialog is shown before the download starts.
    this.dialog.show();
    this.downloadManager.startDownload(url, saveName);
  }

  static void cancelAndDismiss(UpdateDialog updateDialog)
  {
    // The download is cancelled before the dialog is dismissed.
    updateDialog.downloadManager.cancel();
    updateDialog.dialog.dismiss();
  }
}
