package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class OptionsClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    OptionsClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // A new menu is built on each click, so no selection carries over between openings.
        final SendMessageActivity.ChangeGroupNameDialog menu = new SendMessageActivity.ChangeGroupNameDialog();
        menu.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing selected only dismisses the menu.
                if (menu.getGroupName() != null) {
                    SendMessageActivity.changeGroupName(activity, menu.getGroupName());
                }
                menu.dismiss();
            }
        });
        menu.setNegativeListener(new DismissClickListener(menu));
        menu.show(activity.getSupportFragmentManager(), "changegroupname");
        SendMessageActivity.toggleOptions(activity);
    }
}
