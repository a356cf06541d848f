/*
 * Dialog button listener that, on any click, passes its owning UpdateDialog to
 * UpdateDialog.cancelAndDismiss; the dialog and button index are not used.
 */
package com.quicksdk.update;

import android.content.DialogInterface;

final class RetryClickListener
  implements DialogInterface.OnClickListener
{
  final UpdateDialog owner;

  RetryClickListener(UpdateDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    UpdateDialog.cancelAndDismiss(this.owner);
  }
}
