/*
 * Refreshes the service choices whenever an operator is picked, passing the selected operator's
 * name to MobileTopUpActivity.populateServiceTypes. Clearing the selection leaves the current
 * services as they are.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSpinnerListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    OperatorSpinnerListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        MobileTopUpActivity.populateServiceTypes(activity, activity.operatorSpinner.getSelectedItem().toString());
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
