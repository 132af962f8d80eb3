/*
 * A dialog button press removes invite dialog 102 from the activity's managed dialogs, the same
 * cleanup the cancel path performs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class InviteDismissListener implements DialogInterface.OnClickListener {
  private final InviteFriendsActivity inviteActivity;

  InviteDismissListener(InviteFriendsActivity inviteActivity) {
    this.inviteActivity = inviteActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    inviteActivity.removeDialog(102);
  }
}
