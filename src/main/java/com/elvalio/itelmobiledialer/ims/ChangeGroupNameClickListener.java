package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ChangeGroupNameClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ChangeGroupNameClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built on each click, so no selection carries over between openings.
        final SendMessageActivity.ChangeGroupNameDialog dialog = new SendMessageActivity.ChangeGroupNameDialog();
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming before the dialog has a view only dismisses it.
                if (dialog.getGroupName() != null) {
                    SendMessageActivity.changeGroupName(activity, dialog.getGroupName());
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeListener(new DismissClickListener(dialog));
        dialog.show(activity.getSupportFragmentManager(), "changegroupname");
        SendMessageActivity.toggleOptions(activity);
    }
}
