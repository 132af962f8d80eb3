package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Cancel handler for the option menu: closes it and ignores any selection.
 */
final class DismissClickListener implements View.OnClickListener {
    final SendMessageActivity.ChangeGroupNameDialog menu;

    DismissClickListener(SendMessageActivity.ChangeGroupNameDialog optionsMenu) {
        menu = optionsMenu;
    }

    @Override
    public void onClick(View v) {
        menu.dismiss();
    }
}
