/*
 * Builds and sends the top-up amount request for the operator, service and amount currently chosen
 * in the activity. AmountLoadTask calls run directly inside doInBackground, so the socket write
 * happens off the UI thread. The server's reply is read and stored later by TopUpEngine's reader
 * thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.net.Socket;
import java.util.Iterator;

import protocol.MessageBuilder;

final class AmountRequestTask implements Runnable{
    final OperatorClickListener.AmountLoadTask task;

    AmountRequestTask(OperatorClickListener.AmountLoadTask task) {
        this.task = task;
    }

    /**
     * The empty-bodied loop counts selectedIndex up while it scans operator names, so it depends
     * on AmountLoadTask resetting it to 0 first. With operators A, B, C and B selected, A fails
     * the match and raises the index to 1, then B stops the loop at 1.
     */
    @Override
    public final void run(){
        // Find the index of the operator selected in the spinner
        for (Iterator<TopUpItem> operatorIterator = task.listener.activity.engine.operatorList.operators.iterator();
             operatorIterator.hasNext() && !operatorIterator.next().getName().equals(task.listener.
                     activity.operatorSpinner.getSelectedItem().toString());
             task.listener.activity.selectedIndex++) ;
        Socket socket = task.listener.activity.engine.getSocket();
        String amount = task.listener.activity.amountText.getText().toString();
        int operatorId = task.listener.activity.engine.operatorList.operators.
                get(task.listener.activity.selectedIndex).getId();
        // The same index also picks the service list, since TopUpEngine fills operatorTopUps in
        // step with operators.
        int topUpId = task.listener.activity.engine.operatorList.operatorTopUps.
                get(task.listener.activity.selectedIndex).get(task.listener.activity.serviceSpinner.getSelectedItemPosition()).getId();
        String topUpPasswordToken = task.listener.activity.engine.countryList.password + TopUpEngine.loginId + TopUpEngine.loginSecret;
        Log.v("TopUpEngine", "sendTopupAmountRequest ");
        MessageBuilder messageBuilder = new MessageBuilder(0x10c);
        messageBuilder.init();
        messageBuilder.addStringAttribute(0x306, amount);
        messageBuilder.addIntAttribute(0x322, operatorId);
        messageBuilder.addIntAttribute(0x323, topUpId);
        messageBuilder.addStringAttribute(0x301, TopUpEngine.loginId);
        messageBuilder.addStringAttribute(0x302, TopUpHelper.md5Hex(topUpPasswordToken));
        try {
            socket.getOutputStream().write(MessageBuilder.encode(messageBuilder.build()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TopUpEngine", "while writing socket closed!!");
        }
    }
}
