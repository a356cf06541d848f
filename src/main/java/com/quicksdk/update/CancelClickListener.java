package com.quicksdk.update;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  final UpdateDialog owner;

  CancelClickListener(UpdateDialog paramUpdateDialog)
  {
    this.owner = paramUpdateDialog;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    UpdateDialog.access$2800(this.owner);
  }
}
