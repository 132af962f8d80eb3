/*
 * Moves the top-up screen from the country page to the operator page and requests that country's
 * operators. onClick goes on only when a non-empty country list has arrived. It switches the
 * layouts and sets currentPage to 1, which BackButtonListener undoes, then runs OperatorLoadTask.
 * That task shows the shared progress dialog, connects if needed in the background and hands off
 * to OperatorListRequestTask.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class OperatorLoadClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    OperatorLoadClickListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.engine.countryList != null && activity.engine.countryList.countries.size() != 0) {
            activity.currentPage = 1;
            activity.operatorSpinner.requestFocus();
            activity.countryLayout.setVisibility(View.GONE);
            activity.operatorLayout.setVisibility(View.VISIBLE);
            activity.amountLayout.setVisibility(View.VISIBLE);
            (new OperatorLoadTask()).execute("");
            // Locking the country spinner keeps the selected position fixed while the background
            // request reads it; the back button re-enables it.
            activity.countrySpinner.setEnabled(false);
        } else {
            Toast.makeText(activity, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
        }
    }

    // Connects if needed, then sends the operator list request from this background thread
    final class OperatorLoadTask extends AsyncTask<String, Integer, Long> {
        final OperatorLoadClickListener listener = OperatorLoadClickListener.this;

        protected Long doInBackground(String... params) {
            if (!activity.engine.isConnected())
                activity.engine.connect();
            // Checked again because connect logs and swallows its IOException instead of throwing.
            if (activity.engine.isConnected())
                new OperatorListRequestTask(this).run();
            else {
                TopUpEngine.progressDialog.dismiss();
                activity.handler.post(new CountryNotConnectedToast(this));
            }
            return null;
        }

        protected void onPreExecute() {
            TopUpEngine.progressDialog.dismiss();
            TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
            TopUpEngine.progressDialog.setCancelable(true);
        }
    }

}
