/*
 * Cancelling the invite dialog removes dialog 102 from the activity, so its managed instance is
 * dropped instead of kept for reuse.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class InviteCancelListener implements DialogInterface.OnCancelListener {
  private final InviteFriendsActivity inviteActivity;

  InviteCancelListener(InviteFriendsActivity inviteActivity) {
    this.inviteActivity = inviteActivity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
     inviteActivity.removeDialog(102);
  }
}
