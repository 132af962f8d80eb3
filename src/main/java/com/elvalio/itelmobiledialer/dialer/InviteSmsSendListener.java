/*
 * On the dialog's button, strips the typed number to digits and sends a local "sendsms" broadcast
 * carrying the recipient and invite text to the dialer GUI action, instead of sending the SMS
 * here.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class InviteSmsSendListener implements DialogInterface.OnClickListener {
  private final EditText text;
  private final InviteFriendsActivity inviteActivity;

  InviteSmsSendListener(InviteFriendsActivity inviteActivity, EditText text) {
    this.inviteActivity = inviteActivity;
    this.text = text;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Digits only, as the app uses phone-book numbers elsewhere; an empty recipient sends nothing.
    final String smsTo = text.getText().toString().replaceAll("\\D", "");
    // For example "(012) 345-67" becomes "01234567", while input with no digits becomes empty and
    // is dropped.
    if (smsTo.length() != 0) {
      String[] sms = { smsTo };
      Intent toUiIntent = com.elvalio.itelmobiledialer.util.IntentHelper.withExtra(
          "com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
      // The recipient goes as a one-element array under "to1" and the message under "compose";
      // these keys form the contract with whatever receives the broadcast.
      toUiIntent.putExtra("to1", sms);
      toUiIntent.putExtra("compose", inviteActivity.getString(R.string.sms_content));
      LocalBroadcastManager.getInstance(inviteActivity).sendBroadcast(toUiIntent);
    }
  }
}
