package com.quicksdk.update;

import android.content.DialogInterface;

final class RetryClickListener
  implements DialogInterface.OnClickListener
{
  final UpdateDialog owner;

  RetryClickListener(UpdateDialog paramUpdateDialog)
  {
    this.owner = paramUpdateDialog;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    UpdateDialog.access$2800(this.owner);
  }
}
