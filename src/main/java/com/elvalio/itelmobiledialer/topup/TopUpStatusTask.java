/*
 * Asks the top-up server for the status of the references in activity.pendingTopUps: it swaps in a
 * fresh progress dialog, connects if needed, then writes a type-270 request on the engine's socket
 * without reading any reply.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import protocol.MessageBuilder;

/**
 * Asks the server for the status of the pending top-ups. The answer comes back as the
 * TOP_UP_CHECK_STATUS broadcast.
 */
final class TopUpStatusTask extends AsyncTask<String, Integer, Integer> {
    final TopUpLogReportActivity activity;

    TopUpStatusTask(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // TopUpEngine.progressDialog is shared and must already exist; the old dialog is closed
        // before a cancelable one replaces it.
        TopUpEngine.progressDialog.dismiss();
        TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
        TopUpEngine.progressDialog.setCancelable(true);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only one connection attempt; the second check decides whether to send.
        if (!activity.engine.isConnected()) {
            activity.engine.connect();
        }
        if (activity.engine.isConnected()) {
            // status check: login id, hash of login id and secret, one reference id each
            Log.v("TopUpEngine", "sendCheckTopupStatusRequest ");
            MessageBuilder messageBuilder = new MessageBuilder(270);
            messageBuilder.init();
            messageBuilder.addStringAttribute(769, TopUpEngine.loginId);
            messageBuilder.addStringAttribute(770, TopUpHelper.md5Hex(TopUpEngine.loginId + TopUpEngine.loginSecret));
            // One attribute 784 per pending reference; with none, only the login attributes are
            // sent.
            for (String referenceId : activity.pendingTopUps) {
                messageBuilder.addStringAttribute(784, referenceId);
            }
            try {
                activity.engine.getSocket().getOutputStream().write(MessageBuilder.encode(messageBuilder.build()));
            } catch (Exception e) {
                // A failed write is only logged.
                e.printStackTrace();
                Log.e("TopUpEngine", "while writing socket closed!!");
            }
        } else {
            TopUpEngine.progressDialog.dismiss();
            // A Toast has to be shown on the main thread, so it is posted to the activity's
            // handler.
            activity.handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                }
            });
        }
        return null;
    }
}
