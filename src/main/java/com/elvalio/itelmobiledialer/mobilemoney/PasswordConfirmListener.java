package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class PasswordConfirmListener implements View.OnClickListener
{
    final MoneyTransferFragment owner;

    PasswordConfirmListener(MoneyTransferFragment moneyTransferFragment)
    {
        owner = moneyTransferFragment;

    }

	public void onClick(View v) 
	{
		String userTypedPassword = "";
		String developerPassword = "";
		SharedPreferences sharedPreferences;
		String message = "";
		if(MoneyTransferActivity.mobileMoneyClient.isConnected())
		{
		userTypedPassword = owner.passwordField.getText().toString();
		sharedPreferences = owner.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		developerPassword = sharedPreferences.getString("password", "");
		
		if(userTypedPassword.equals(developerPassword))
		{
			
			owner.passwordDialog.dismiss();
			
			message = owner.getString(R.string.your_transaction_is_processing);
			
			owner.progressDialog = ProgressDialog.show(owner.getActivity(), "", "", true);
			
			owner.progressDialog.setMessage(message);
			
			// This flag lives on MoneyTransferActivity; the client's login handling reads
			// TransactionLogFragment.transferInProgress instead.
			MoneyTransferActivity.transferInProgress = true;
			
			// give up waiting for the transfer response after one minute
			owner.handler.postDelayed(new Runnable() 
			{
				public void run() 
				{
					// The timeout acts only while the progress dialog is still showing. If
					// something has already dismissed the dialog, it does nothing; otherwise it
					// tells the user to check later, clears the flag and closes the connection.
					if(owner.progressDialog != null && owner.progressDialog.isShowing())
					{
						owner.progressDialog.dismiss();
						MoneyTransferFragment.showAlertDialog(owner, owner.getString(R.string.your_transaction_is_processing_check_status_later), false);
						MoneyTransferActivity.transferInProgress = false;
						MobileMoneyClient.getInstance(owner.getActivity()).closeConnection();
					}
				}
			}, 60000);
			
			(owner.new TransferRequestTask()).execute();
		}
		else
		{
			owner.passwordError.setText(R.string.password_is_not_correct);
			owner.passwordField.setBackgroundResource(R.drawable.edit_text_background_error);
		}
		}
		else
		{
			owner.passwordDialog.dismiss();
			MoneyTransferFragment.showAlertDialog(owner, owner.getString( R.string.not_connected_to_server), true);
		}
	}
}
