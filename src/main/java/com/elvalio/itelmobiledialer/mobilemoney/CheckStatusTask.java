package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.net.Socket;

import request.RequestBuilder;

final class CheckStatusTask extends AsyncTask
{
    final MoneyTransferActivity activity;
    final String[] transactionIds;

    CheckStatusTask(MoneyTransferActivity activity, String[] transactionIds)
    {
        this.activity = activity;
        this.transactionIds = transactionIds;
    }
    protected void onPreExecute()
    {
        // A new dialog is built only when the shared one is not on screen, so a dialog already
        // showing from an earlier step is kept and reused.
        if(!MobileMoneyClient.progressDialog.isShowing())
        {
        	MobileMoneyClient.progressDialog.dismiss();
        	MobileMoneyClient.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), this.activity.getString(R.string.please_wait));
        }
        
        MobileMoneyClient.progressDialog.setCancelable(true);
    }
    @Override
    protected Object doInBackground(Object[] arg0)
    {
        Socket socket = null;
        
        // Tries one reconnect; connect only logs a failure, so the state is checked again right
        // after.
        if(!MoneyTransferActivity.mobileMoneyClient.isConnected())
        {
        	MoneyTransferActivity.mobileMoneyClient.connect();
        }
        
        if(!MoneyTransferActivity.mobileMoneyClient.isConnected())
        {
        	MobileMoneyClient.progressDialog.dismiss();
            // The toast is posted to the activity's handler because this method runs off the UI
            // thread.
            activity.handler.post(new UpdateFailedToast(this));
        }
        else
        {
        	// With no IDs there is nothing to ask for, so the dialog is simply closed and nothing
        	// is sent.
        	if(this.transactionIds.length > 0)
        	{
        		socket = MoneyTransferActivity.mobileMoneyClient.getSocket();
        		Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
        		MobileMoneyProtocol.writeToSocket(socket, RequestBuilder.buildCheckStatusRequest(
        				transactionIds, MobileMoneyClient.userName, MobileMoneyClient.userPin, MobileMoneyProtocol.nonce));
        	}
        	else
        	{
        		MobileMoneyClient.progressDialog.dismiss();
        	}
        }
        return null;
    }
}
