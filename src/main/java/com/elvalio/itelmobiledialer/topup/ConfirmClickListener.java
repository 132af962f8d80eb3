/*
 * Handles the tap that confirms a top-up. It first swaps the shared progress dialog for a fresh
 * one, then on a background task connects the engine if needed and writes one top-up request on
 * the engine's socket. The operator, amount and number come from the activity and engine state,
 * while the login id and a digest of password, login id and secret come from static TopUpEngine
 * fields. If the connection or the write fails, the dialog is dismissed and a not-connected toast
 * is posted through the activity's handler; after a successful write the dialog stays up.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import protocol.MessageBuilder;

import java.net.Socket;

final class ConfirmClickListener implements View.OnClickListener {

    /**
     * Source of all request inputs: the engine, the selected operator index, the mobile number and
     * the handler used for toasts.
     */
    private final ConfirmTopUpActivity activity;

    ConfirmClickListener(ConfirmTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // The "" passed to execute is never read, and the Integer result is always null.
        new AsyncTask<String, Integer, Integer>() {

            @Override
            protected void onPreExecute() {
                // TopUpEngine.progressDialog must already be non-null here, since it is dismissed
                // before being replaced by the new dialog.
                TopUpEngine.progressDialog.dismiss();
                TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
                TopUpEngine.progressDialog.setCancelable(true);
            }

            @Override
            protected Integer doInBackground(String... params) {

                // The second isConnected check below is what catches a connect attempt that did
                // not succeed.
                if (!activity.engine.isConnected()) {
                    activity.engine.connect();
                }
                if (activity.engine.isConnected()) {
                    Socket socket = activity.engine.getSocket();
                    // operatorIndex must be a valid index into operatorList.operators, or get
                    // throws.
                    int operatorId = activity.engine.operatorList.operators.get(activity.operatorIndex).getId();
                    String amount = activity.engine.amountResult.topUpAmount;
                    String mobileNumber = activity.mobile;

                    String loginId = TopUpEngine.loginId;
                    // Concatenation order is countryList.password, loginId, loginSecret. The result
                    // goes into the request only after passing through TopUpHelper.md5Hex.
                    String answer = activity.engine.countryList.password + TopUpEngine.loginId + TopUpEngine.loginSecret;

                    // Build and send the top-up request over the engine's socket
                    Log.v("TopUpEngine", "sendDialerTopupRequest ");
                    // The message is built in three steps: init, then one attribute per field,
                    // then build and encode into the bytes written below.
                    MessageBuilder request = new MessageBuilder(269);
                    request.init();
                    request.addIntAttribute(802, operatorId);
                    request.addStringAttribute(773, amount);
                    request.addStringAttribute(774, mobileNumber);
                    request.addStringAttribute(769, loginId);
                    request.addStringAttribute(770, TopUpHelper.md5Hex(answer));
                    try {
                        // A write failure closes the dialog and is shown as not connected.
                        socket.getOutputStream().write(MessageBuilder.encode(request.build()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TopUpEngine", "while writing socket closed!!");
                        TopUpEngine.progressDialog.dismiss();
                        activity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } else {
                    TopUpEngine.progressDialog.dismiss();
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // The result is unused; failures are reported only through the dialog and toast
                // paths above.
                return null;
            }
        }.execute("");
    }
}
