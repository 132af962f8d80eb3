/*
 * Handles the add-members option by calling toggleOptions, then starting
 * IMSPeopleSelectionActivity with the numbers already in the chat, and waits for its result under
 * request code 1001.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class AddMembersClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    AddMembersClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        SendMessageActivity.toggleOptions(activity);
        Intent addMembersIntent = new Intent(activity,
                IMSPeopleSelectionActivity.class);
        // A one-to-one chat sends its single contact number and sets the showgroupname flag; a
        // group chat sends its whole member array.
        if (!SendMessageActivity.isGroupChat) {
            addMembersIntent.putExtra("showgroupname", true);
            addMembersIntent.putExtra(
                    "existingnumbers",
                    new String[]{SendMessageActivity.contactNumber});
        } else {
            addMembersIntent.putExtra("existingnumbers", activity.groupMembers);
        }
        // The picker's result comes back to the activity's onActivityResult with request code
        // 1001.
        activity.startActivityForResult(addMembersIntent, 1001);
    }
}
