/*
 * Hides the options layout, then opens the members dialog. A group chat lists its member array,
 * and a one-to-one chat lists a one-element array holding the contact number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ShowMembersDialogClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ShowMembersDialogClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        activity.optionsLayout.setVisibility(View.GONE);
        if (SendMessageActivity.isGroupChat) {
            SendMessageActivity.showGroupMembersDialog(activity, activity.groupMembers);
        } else {
            SendMessageActivity.showGroupMembersDialog(activity, new String[]{SendMessageActivity.contactNumber});
        }
    }
}
