/*
 * On the dialog's send button, builds a send intent addressed to the typed email, with the invite
 * subject and body from resources, and starts it from the invite activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class InviteEmailSendListener implements DialogInterface.OnClickListener {
  private final EditText text;
  private final InviteFriendsActivity inviteActivity;

  InviteEmailSendListener(InviteFriendsActivity inviteActivity, EditText text) {
    this.inviteActivity = inviteActivity;
    this.text = text;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String emailAddress = text.getText().toString();
    // An empty field does nothing and no activity starts; the text is not trimmed, so whitespace
    // alone still goes through.
    if (emailAddress.length() != 0) {
      // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in one.
      String[] address = { emailAddress };
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("plain/text");
      share.putExtra(android.content.Intent.EXTRA_SUBJECT, inviteActivity.getString(R.string.email_subject));
      share.putExtra(android.content.Intent.EXTRA_TEXT, inviteActivity.getString(R.string.email_content));
      share.putExtra(android.content.Intent.EXTRA_EMAIL, address);
      inviteActivity.startActivity(share);
    }
  }
}
