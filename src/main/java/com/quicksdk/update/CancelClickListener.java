/*
 * Dialog button listener that, on any click, passes its owning UpdateDialog to
 * UpdateDialog.cancelAndDismiss and ignores which button was pressed.
 */
package com.quicksdk.update;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  final UpdateDialog owner;

  CancelClickListener(UpdateDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    UpdateDialog.cancelAndDismiss(this.owner);
  }
}
