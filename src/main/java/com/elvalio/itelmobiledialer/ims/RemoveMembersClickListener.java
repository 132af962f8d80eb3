/*
 * On click, toggles the activity's options panel and then starts IMSPeopleSelectionActivity for a
 * result, passing it the activity's current group members.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class RemoveMembersClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    RemoveMembersClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Runs before the picker starts, so the panel change stays even when the picker is
        // cancelled.
        SendMessageActivity.toggleOptions(activity);
        Intent membersIntent = new Intent(activity, IMSPeopleSelectionActivity.class);
        // Uses the same picker as adding members, with the showonlygroupmembers flag; its result
        // returns under 1002.
        membersIntent.putExtra("showonlygroupmembers", true);
        membersIntent.putExtra("existingnumbers", activity.groupMembers);
        activity.startActivityForResult(membersIntent, 1002);
    }
}
