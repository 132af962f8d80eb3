/*
 * Lets a dialog be cancelled with no further action; it holds no state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class NoOpCancelListener implements DialogInterface.OnCancelListener {
  NoOpCancelListener() { }

  @Override
  public final void onCancel(DialogInterface dialogInterface) { }
}
