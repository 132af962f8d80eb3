/*
 * Sends the operator-list request for the country selected in the spinner. The request carries the
 * login id and, hashed with TopUpHelper.md5Hex, the country-list password joined with the login id
 * and secret. OperatorLoadTask runs it on its background thread; on a failed write it dismisses
 * the shared progress dialog and posts CountryNotConnectedToast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.net.Socket;

import protocol.MessageBuilder;

final class OperatorListRequestTask implements Runnable{
    final OperatorLoadClickListener.OperatorLoadTask task;

    OperatorListRequestTask(OperatorLoadClickListener.OperatorLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run(){
        Socket socket = task.listener.activity.engine.getSocket();
        // The spinner position indexes countries directly, so the spinner must list the countries
        // in the order TopUpEngine parsed them.
        int countryId = task.listener.activity.engine.countryList.countries.get(task.listener.activity.countrySpinner.getSelectedItemPosition()).getId();
        String loginId = TopUpEngine.loginId;
        String topUpPasswordToken =
                task.listener.activity.engine.countryList.password + loginId + TopUpEngine.loginSecret;

        Log.v("TopUpEngine", "sendTopupOperatorListRequest ");
        MessageBuilder messageBuilder = new MessageBuilder(0x10b);
        messageBuilder.init();
        messageBuilder.addStringAttribute(0x301, loginId);
        messageBuilder.addStringAttribute(0x302, TopUpHelper.md5Hex(topUpPasswordToken));
        messageBuilder.addIntAttribute(0x31f, countryId);
        try {
            socket.getOutputStream().write(MessageBuilder.encode(messageBuilder.build()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
            TopUpEngine.progressDialog.dismiss();
            task.listener.activity.handler.post(new CountryNotConnectedToast(task));
        }
    }
}
