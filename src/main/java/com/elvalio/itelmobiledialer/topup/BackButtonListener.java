/*
 * Handles the back button of the two-page top-up screen. From the operator page (currentPage 1) it
 * restores the country page that OperatorLoadClickListener hid, re-enables the country spinner and
 * resets currentPage to 0; from any other page it finishes the activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class BackButtonListener implements View.OnClickListener{
    final MobileTopUpActivity activity;

    BackButtonListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view){
        if(activity.currentPage == 1){
            activity.countryLayout.setVisibility(View.VISIBLE);
            activity.operatorLayout.setVisibility(View.GONE);
            activity.amountLayout.setVisibility(View.GONE);
            activity.countrySpinner.setEnabled(true);
            activity.continueButton.setVisibility(View.GONE);
            activity.lowerLayout.setVisibility(View.GONE);
            activity.nextButton.setVisibility(View.VISIBLE);
            activity.currentPage = 0;
        } else {
           activity.finish();
        }
    }
}
