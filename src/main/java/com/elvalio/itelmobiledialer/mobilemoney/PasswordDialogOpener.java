package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class PasswordDialogOpener implements View.OnClickListener
{
    final MoneyTransferFragment owner;

    PasswordDialogOpener(MoneyTransferFragment moneyTransferFragment)
    {
        owner = moneyTransferFragment;

    }

	public void onClick(View v) 
	{
		if(MoneyTransferActivity.mobileMoneyClient.isConnected())
		{
			owner.passwordDialog.show();
			// Resetting these clears any text and error left over from an earlier wrong attempt.
			owner.passwordField.setText("");
			owner.passwordError.setText("");
			owner.passwordField.setBackgroundResource(R.drawable.edit_text_background);
		}
		else
		{
			MoneyTransferFragment.showAlertDialog(owner, owner.getString(R.string.not_connected_to_server), true);
		}
		
	}
}
