/*
 * Starts the amount request when the user continues from the operator page, once validateInput
 * passes and an operator list has arrived. AmountLoadTask shows the shared progress dialog on the
 * UI thread, connects if needed in the background and sends the request through AmountRequestTask.
 * The reply comes back through TopUpEngine's broadcasts, not through this task.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class OperatorClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    OperatorClickListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.validateInput()) {
            if (activity.engine.operatorList == null) {
                Toast.makeText(activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
            } else {
                (new AmountLoadTask()).execute("");
            }
        }
    }

    // Connects if needed, then sends the amount request from this background thread
    final class AmountLoadTask extends AsyncTask<String, Integer, Long> {
        /**
         * Exposes the enclosing listener so that AmountRequestTask and OperatorNotConnectedToast
         * can reach the activity through it.
         */
        final OperatorClickListener listener = OperatorClickListener.this;

        protected Long doInBackground(String... params) {
            if (!activity.engine.isConnected())
                activity.engine.connect();
            // Checked again because connect swallows its IOException. selectedIndex is reset
            // because AmountRequestTask counts it up from its current value.
            if (activity.engine.isConnected()) {
                activity.selectedIndex = 0;
                new AmountRequestTask(this).run();
            } else {
                TopUpEngine.progressDialog.dismiss();
                activity.handler.post(new OperatorNotConnectedToast(this));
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
