/*
 * newInstance stores a confirm flag in the arguments, and onCreateView builds one of two pages
 * from it. On the input page, picking a country sends a bank list request, showBanks fills the
 * banks, picking a bank fills its products, and continue checks the fields, copies them into the
 * static MoneyTransferActivity.transferForm and sends a quote request. The confirm page reads that
 * form and MoneyTransferActivity.transferDetails and builds the password dialog. Requests are
 * written on AsyncTask threads; when the client is not connected, progress dialogs and flags are
 * reset and a toast is posted through handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;

import request.RequestBuilder;

/**
 * The input page (country, bank, product, account, name, amount; asks for a quote) and the
 * confirm page (the quote; the password dialog sends the transfer) of a money transfer.
 */
public class MoneyTransferFragment extends Fragment
{
	/** Set while a quote is asked for; cleared when it comes. */
	public static boolean amountRequested = false;

	/**
	 * These three are set only by createConfirmPage, so they stay null on an input-page instance.
	 */
	EditText passwordField;
	Dialog passwordDialog;
	TextView passwordError;
	/**
	 * Set only by requestAmount on the input page; send and TransferRequestTask null-check it
	 * because a confirm-page instance never sets it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from the AsyncTask
	 * background threads run on the main thread.
	 */
	Handler handler;

	private Spinner countrySpinner;
	private Spinner bankSpinner;
	private Spinner productSpinner;
	private EditText accountText;
	private EditText nameText;
	private EditText amountText;
	/**
	 * The last list accepted by showBanks; null means none has come yet, which requestAmount
	 * rejects.
	 */
	private BankInfo bankInfo;

	/**
	 * The flag goes into the arguments rather than a field, so a recreated fragment rereads it in
	 * onCreateView.
	 */
	static MoneyTransferFragment newInstance(boolean confirmPage)
	{
		MoneyTransferFragment fragment = new MoneyTransferFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean("confirm", confirmPage);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		// Missing arguments fall back to the input page.
		if (getArguments() != null && getArguments().getBoolean("confirm"))
		{
			return createConfirmPage(inflater, container);
		}
		return createInputPage(inflater, container);
	}

	private View createInputPage(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.money_transfer_input, container, false);
		countrySpinner = (Spinner) view.findViewById(R.id.mm_country);
		bankSpinner = (Spinner) view.findViewById(R.id.mm_bank);
		productSpinner = (Spinner) view.findViewById(R.id.mm_product);
		accountText = (EditText) view.findViewById(R.id.mm_account);
		nameText = (EditText) view.findViewById(R.id.mm_recipient_name);
		amountText = (EditText) view.findViewById(R.id.mm_amount);
		((Button) view.findViewById(R.id.mm_back)).setOnClickListener(new BackButtonListener(this));

		// Spinner positions are indices into this list; the country listener and requestAmount
		// both look the country up by position.
		final ArrayList<NamedCode> countries = ((MoneyTransferActivity) getActivity()).countries;
		String[] names = new String[countries.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = countries.get(i).getName();
		}
		countrySpinner.setAdapter(spinnerAdapter(names));
		// Android reports the initial selection once the adapter is set, so the bank list for the
		// first country is requested as the page appears; an empty country list selects nothing
		// and sends nothing.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				requestBanks(countries.get(position).getId());
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				// The bank spinner gets an adapter only in showBanks, after bankInfo is assigned,
				// so bankInfo is set here; topupNames must line up with operatorNames by position.
				ArrayList<String> products = bankInfo.topupNames.get(position);
				// Each bank pick replaces the whole product list.
				productSpinner.setAdapter(spinnerAdapter(products.toArray(new String[products.size()])));
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		((Button) view.findViewById(R.id.mm_continue)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				requestAmount();
			}
		});
		return view;
	}

	private View createConfirmPage(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.money_transfer_confirm, container, false);
		TransferForm form = MoneyTransferActivity.transferForm;
		TopupAmountInfo quote = MoneyTransferActivity.transferDetails;
		((TextView) view.findViewById(R.id.mm_confirm_account)).setText(form.accountNumber);
		((TextView) view.findViewById(R.id.mm_confirm_name)).setText(form.recipientName);
		((TextView) view.findViewById(R.id.mm_confirm_bank)).setText(form.provider + " " + form.reference);
		((TextView) view.findViewById(R.id.mm_confirm_amount)).setText(form.amount);
		((TextView) view.findViewById(R.id.mm_confirm_cost)).setText(
				getString(R.string.mm_cost_format, quote.orgCost, quote.smsCost));
		((Button) view.findViewById(R.id.mm_back)).setOnClickListener(new BackButtonListener(this));
		((Button) view.findViewById(R.id.mm_send)).setOnClickListener(new PasswordDialogOpener(this));

		passwordDialog = new Dialog(getActivity());
		passwordDialog.setTitle(R.string.mm_enter_password);
		passwordDialog.setContentView(R.layout.money_transfer_password);
		passwordField = (EditText) passwordDialog.findViewById(R.id.mm_password);
		passwordError = (TextView) passwordDialog.findViewById(R.id.mm_password_error);
		((Button) passwordDialog.findViewById(R.id.mm_password_ok)).setOnClickListener(new PasswordConfirmListener(this));
		return view;
	}

	private ArrayAdapter<String> spinnerAdapter(String[] items)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/** Fills the bank spinner from the bank list the server sent. */
	void showBanks(BankInfo banks)
	{
		// Drops a null list and any call made before createInputPage has set bankSpinner, as on a
		// confirm-page instance.
		if (banks == null || bankSpinner == null)
		{
			return;
		}
		// Assigned before the adapter is set, so the bank listener that fires next finds this
		// list.
		bankInfo = banks;
		bankSpinner.setAdapter(spinnerAdapter(banks.operatorNames.toArray(new String[banks.operatorNames.size()])));
	}

	private void requestBanks(final int countryId)
	{
		// The shared static dialog is closed before being replaced, so repeated country picks
		// leave only one open.
		MobileMoneyClient.progressDialog.dismiss();
		MobileMoneyClient.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
		MobileMoneyClient.progressDialog.setCancelable(true);
		// Bank list and quote requests carry MobileMoneyProtocol.nonce, while the transfer request
		// uses MobileMoneyProtocol.sessionKey.
		send(RequestBuilder.buildBankListRequest(countryId, MobileMoneyClient.userName, MobileMoneyClient.userPin, MobileMoneyProtocol.nonce));
	}

	private void requestAmount()
	{
		// The checks run in this order and only the first failure is shown: with bank and product
		// chosen but account and amount empty, only mm_enter_account appears.
		if (bankInfo == null || bankSpinner.getSelectedItem() == null || productSpinner.getSelectedItem() == null)
		{
			Toast.makeText(getActivity(), R.string.mm_choose_bank, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only an exactly empty string is rejected; spaces or non-numeric amounts pass on to the
		// server.
		if (accountText.getText().toString().equals(""))
		{
			Toast.makeText(getActivity(), R.string.mm_enter_account, Toast.LENGTH_SHORT).show();
			return;
		}
		if (amountText.getText().toString().equals(""))
		{
			Toast.makeText(getActivity(), R.string.invalid_amount, Toast.LENGTH_SHORT).show();
			return;
		}
		NamedCode country = ((MoneyTransferActivity) getActivity()).countries.get(countrySpinner.getSelectedItemPosition());
		// The form is shared static state read later by createConfirmPage and TransferRequestTask;
		// countryCode is kept as text and parsed back to an int there.
		TransferForm form = MoneyTransferActivity.transferForm;
		form.countryCode = String.valueOf(country.getId());
		form.provider = bankSpinner.getSelectedItem().toString();
		form.reference = productSpinner.getSelectedItem().toString();
		form.accountNumber = accountText.getText().toString();
		form.recipientName = nameText.getText().toString();
		// recipientName is saved but not sent in the quote request; only the transfer request
		// carries it.
		form.amount = amountText.getText().toString();

		// Set before the request is written; send clears it again when there is no connection.
		amountRequested = true;
		progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
		progressDialog.setCancelable(true);
		send(RequestBuilder.buildAmountRequest(country.getId(), form.provider, form.reference, form.accountNumber,
				form.amount, MobileMoneyClient.userName, MobileMoneyClient.userPin, MobileMoneyProtocol.nonce));
	}

	/** Writes a request off the main thread; a lost connection is told with a toast. */
	private void send(final byte[] request)
	{
		// Read on the calling thread before the task starts; the background code uses this copy.
		final MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params)
			{
				// Connection is checked per request; nothing is queued to be sent later.
				if (MoneyTransferActivity.mobileMoneyClient.isConnected())
				{
					MobileMoneyProtocol.writeToSocket(MoneyTransferActivity.mobileMoneyClient.getSocket(), request);
				}
				else
				{
					// Both the shared dialog and this fragment's quote dialog are closed, because
					// either may be showing depending on which request failed.
					MobileMoneyClient.progressDialog.dismiss();
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					amountRequested = false;
					// Posted through handler so the toast is shown on the main thread, not on this
					// background thread.
					handler.post(new FragmentConnectionClosedToast(activity.new FragmentConnectionClosedHandler()));
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through the button, whose listener gets
	 * connectionAlert.
	 */
	static void showAlertDialog(MoneyTransferFragment fragment, String message, boolean connectionAlert)
	{
		new AlertDialog.Builder(fragment.getActivity()).setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogChoiceListener(fragment, connectionAlert))
				.setCancelable(false).show();
	}

	/** Sends the transfer the confirm page shows. */
	final class TransferRequestTask extends AsyncTask<Void, Void, Void>
	{
		final MoneyTransferFragment fragment = MoneyTransferFragment.this;

		protected Void doInBackground(Void... params)
		{
			if (MoneyTransferActivity.mobileMoneyClient.isConnected())
			{
				TransferForm form = MoneyTransferActivity.transferForm;
				Log.v("LogMobileMoney", "sendMoneyTransferRequest:");
				// requestAmount must have filled the form first: it stores String.valueOf of an
				// int in countryCode, while the empty default would make parseInt throw
				// NumberFormatException.
				MobileMoneyProtocol.writeToSocket(MoneyTransferActivity.mobileMoneyClient.getSocket(),
						RequestBuilder.buildTransferRequest(Integer.parseInt(form.countryCode), form.provider, form.reference,
								form.accountNumber, form.recipientName, form.amount,
								MobileMoneyClient.userName, MobileMoneyClient.userPin, MobileMoneyProtocol.sessionKey));
			}
			else
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// Only the failure path clears transferInProgress here; on success it stays set.
				MoneyTransferActivity.transferInProgress = false;
				// Posted through handler so the toast runs on the main thread.
				handler.post(new FragmentConnectionClosedToastTask(this));
			}
			return null;
		}
	}
}
