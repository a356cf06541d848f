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

  UpdateDialog(Activity paramActivity, Handler paramHandler)
  {
    this.downloadManager = new DownloadManager(paramActivity, paramHandler);
    this.dialog = new AlertDialog.Builder(paramActivity)
        .setNegativeButton("取消", new CancelClickListener(this))
        .setPositiveButton("重试", new RetryClickListener(this))
        .create();
  }

  final void show(String paramUrl, String paramSaveName)
  {
    this.dialog.show();
    this.downloadManager.startDownload(paramUrl, paramSaveName);
  }

  static void access$2800(UpdateDialog paramUpdateDialog)
  {
    paramUpdateDialog.downloadManager.cancel();
    paramUpdateDialog.dialog.dismiss();
  }
}
