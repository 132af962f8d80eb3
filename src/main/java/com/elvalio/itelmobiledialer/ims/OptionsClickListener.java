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
        final SendMessageActivity.OptionMenu menu = new SendMessageActivity.OptionMenu();
        menu.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing selected only dismisses the menu.
                if (menu.getSelectedNumber() != null) {
                    SendMessageActivity.numberText(activity, menu.getSelectedNumber());
                }
                menu.dismiss();
            }
        });
        menu.setCancelListener(new DismissClickListener(menu));
        menu.showAt(activity.getOptionsAnchor());
        SendMessageActivity.resumed(activity);
    }
}
