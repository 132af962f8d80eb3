package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

final public class MobileMoneyClient 
{
	/**
	 * Host and port used by the next connect. They are set only through setConnectionParams, so an
	 * open socket keeps the values it was opened with.
	 */
	static private String hostName  = "";
	static private int port  = 0;
	/**
	 * Credentials shared with the request code: login requests here and check-status requests in
	 * CheckStatusTask read these statics.
	 */
	static public String userName = "";
	static public String userPin = "";
	/**
	 * The single shared client; it is created lazily by getInstance and never reset.
	 */
	static private MobileMoneyClient instance = null;

	/**
	 * Shared progress dialog. It is null until the first getInstance call, is shown or replaced by
	 * CheckStatusTask, and is dismissed by the reader thread and by some replies, several of them
	 * without a null check, so getInstance has to run first.
	 */
	static public ProgressDialog progressDialog = null;

	/**
	 * Application context, replaced on every getInstance call and used only to send the result
	 * broadcasts.
	 */
	private Context context = null;

	private Socket socket = null;
	/**
	 * Latest parsed results. Receivers read each one after its broadcast, and each is replaced
	 * when its next reply arrives, except that a 522 reply appends to the country list.
	 */
	public ArrayList<NamedCode> countryList = null;
	public BankInfo bankInfo = null;
	public TopupAmountInfo topupInfo = null;
	public TransactionStatus transactionStatus = null;
	public ArrayList<TransactionStatus> statusList = null;

	/**
	 * Keeps the reader loop going. A read failure or an unknown message type clears it, and
	 * connect sets it again before a new reader starts.
	 */
	private boolean listening = true;
	
	/**
	 * Only the first call builds the instance and the progress dialog, but every call stores the
	 * caller's application context, so the singleton never holds an Activity.
	 */
	static public MobileMoneyClient getInstance(Context contextIn)
	{
		if(instance == null)
		{
			instance = new MobileMoneyClient();
			progressDialog = new ProgressDialog(contextIn.getApplicationContext());
		}

		instance.context = contextIn.getApplicationContext();

		return instance;
	}

	/**
	 * Only stores the values; nothing reconnects, so they take effect at the next connect.
	 */
	static public void setConnectionParams
	(int portIn, String userNameIn, String userPinIn, String hostNameIn)
	{
		userName = userNameIn;
		userPin = userPinIn;
		hostName = hostNameIn;
		port = portIn;
	}

	/**
	 * Reads and handles each reply on this thread, so handleMessage and its broadcasts run off the
	 * UI thread. The loop ends when listening is cleared or isConnected turns false. Any
	 * exception, whether from reading or from parsing, stops listening, closes the socket and
	 * drops the progress dialog.
	 */
	private final class ResponseReaderThread extends Thread
	{
		public void run()
		{
			while(listening && MobileMoneyClient.this.isConnected())
			{
				try 
				{
					Log.d("LogMobileMoney", "waiting");
					
					// instance is this same object, because the private constructor is called only
					// from getInstance.
					handleMessage(instance.readResponse());
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					listening = false;
					closeConnection();
					if(progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					break;
				}
				
			}
		}
	}
	
	/**
	 * Closing the socket makes a read blocked in the reader thread fail, so the reader runs its
	 * error path and calls this again. With socket already null, that second call throws a
	 * NullPointerException inside the try, which is only logged.
	 */
	public void closeConnection()
	{
		Log.v("LogMobileMoney", "Clossing Connection "+ hostName +" on " + port + "...");
		try 
		{
			socket.close();
			
			socket = null;
			
			Log.v("LogMobileMoney", "Connection Closed");
		} 
		catch (Exception e) 
		{
			Log.v("LogMobileMoney", "Connection not Closed");
			e.printStackTrace();
		}
	}
	/**
	 * Opens a blocking TCP connection to the stored host and port, so it must run off the UI
	 * thread, as CheckStatusTask's doInBackground does. Failures are only logged, and callers
	 * check isConnected afterwards.
	 */
	public void connect()
	{
		Log.v("LogMobileMoney", "Connecting to "+ hostName +" on " + port + "...");
		try
		{
            // Clears the nonce and session key so that values from an earlier connection are not
            // sent on the new one; the login reply supplies a new nonce.
            MobileMoneyProtocol.nonce="";
            MobileMoneyProtocol.sessionKey="";
            
			System.setProperty("http.keepAlive", "false");
			
			socket = new Socket( hostName, port);
			// Must be set before the reader starts; otherwise a loop stopped by an earlier failure
			// would exit at once.
			listening=true;
			new ResponseReaderThread().start();
			Log.v("LogMobileMoney", "Connected");
		} 
		catch (IOException e) 
		{
			Log.v("LogMobileMoney", "Not Connected");
			e.printStackTrace();
		}
	}

	public Socket getSocket()
	{
		return socket;
	}

	/**
	 * socket.isConnected stays true after a close, so isClosed is checked first. All of these are
	 * local socket states, so a close by the server shows up only when the reader's read fails.
	 */
	public boolean isConnected()
	{
		if(instance == null)
			return false;

		if(socket == null || socket.isClosed())
			return false;

		if(!socket.isConnected())
			return false;

		if(socket.isInputShutdown() || socket.isOutputShutdown())
			return false;

		return true;
	}

	private MobileMoneyClient()
	{
	}
	
	public final byte[] readResponse() throws IOException 
	{
		// A new buffer is used per reply and the whole 8192 bytes are returned: the header comes
		// first, the body after it, and zeros past the end of the frame.
		final byte[] response = new byte[8192];
		
		// Type and length first, then as many bytes as the length gives, however TCP splits them.
		DataInputStream input = new DataInputStream(socket.getInputStream());
		input.readFully(response, 0, 4);
		// The length field counts body bytes only. A header carrying 10 leads to reading bytes 4
		// to 13, and the log reports 14 bytes.
		int length = MobileMoneyProtocol.readUint16(2, response);
		input.readFully(response, 4, length);
		
		Log.d("LogMobileMoney", "Returnig : " + (4 + length) + " bytes");
		
		return response;
	}

	/**
	 * Dispatches on the 2-byte type at offset 0. Each body is a run of elements from offset 4: a
	 * 2-byte id, a 2-byte length, then that many value bytes, read while index is below the
	 * frame's length field. Jumping to elementStart + elementLen skips the values of ids a case
	 * ignores. For example, an element at 4 with length 3 has its value at 8 to 10, and the next
	 * element starts at 11.
	 */
	public void handleMessage(byte[] response)
	{
		int messageType = 0;
		int index = 0;
		Intent intent = new Intent();

		messageType = MobileMoneyProtocol.readUint16(index, response);

		Log.i("LogMobileMoney", "Message Type: "+ Integer.toHexString(messageType));

		switch(messageType)
		{
		case 1155: // dialer login response
		{
			Log.v("LogMobileMoney", "processDialerLoginResponse");

			int msgLen = 0;
			int elementStart = 0;
			int elementID = 0;
			int elementLen = 0;
			String data = null;
			
			String responseStatus=null;
			msgLen = MobileMoneyProtocol.readUint16(2, response);
			index = 4;
			while(index < msgLen)
			{
				elementID = MobileMoneyProtocol.readUint16(index, response);
				index += 2;
				elementLen = MobileMoneyProtocol.readUint16( index, response);
				index += 2;
				elementStart = index;

				if(elementID==1103) // response status
				{
				    responseStatus=new String(MobileMoneyProtocol.copyRange( response, index, elementLen));	
				    Log.i("LogMobileMoney","response status : "+responseStatus);
				}
				else if(elementID==1153) // nonce
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					 MobileMoneyProtocol.nonce=data;
					 Log.i("LogMobileMoney", "login response nonce received");
				}
				index = elementStart + elementLen;
			}
			
			// The loop ends before the status is acted on, so a nonce anywhere in the message is
			// already stored when a follow-up login goes out. Status 6 with no transfer in
			// progress logs in again; during a transfer it takes the country list and broadcasts
			// login success. Any status other than 6, 0 or 1, or no status element at all, sends
			// nothing.
			if("6".equals(responseStatus))
			{
				if(!TransactionLogFragment.transferInProgress)
				{
					Log.v("LogMobileMoney", "6-if");
					MobileMoneyProtocol.sendLoginRequest(socket, userName, userPin);
				}
				else
				{
					Log.v("LogMobileMoney", "6-else");
					countryList = MobileMoneyProtocol.parseCountryList(response);
					intent.setAction("login_success_action");
					context.getApplicationContext().sendBroadcast(intent);
				}
			}
			else if("0".equals(responseStatus))
			{
				// Status 0 drops the nonce and session key and logs in again from scratch.
				MobileMoneyProtocol.nonce="";
				MobileMoneyProtocol.sessionKey="";
				MobileMoneyProtocol.sendLoginRequest(socket, userName, userPin);
				Log.v("LogMobileMoney", "0");
			}
			else if("1".equals(responseStatus))
			{
				// Status 1 picks the broadcast from two flags. No transfer and no pending amount
				// request gives the country list. No transfer with an amount requested asks for
				// the amount request to be retried. A transfer in progress reports login success.
				if(!TransactionLogFragment.transferInProgress && !MoneyTransferFragment.amountRequested)
				{
					countryList = MobileMoneyProtocol.parseCountryList(response);
					// This action string and those below must match the receivers' filters
					// character for character.
					intent.setAction("counrty_list_action");
					context.getApplicationContext().sendBroadcast(intent);
					Log.v("LogMobileMoney", "1-if");
				}
				else if(!TransactionLogFragment.transferInProgress && MoneyTransferFragment.amountRequested)
				{
					intent.setAction("retry_amount_request_action");
					context.getApplicationContext().sendBroadcast(intent);
					Log.v("LogMobileMoney", "1-else if");
				}
				else
				{
					countryList = MobileMoneyProtocol.parseCountryList(response);
					intent.setAction("login_success_action");
					context.getApplicationContext().sendBroadcast(intent);
					Log.v("LogMobileMoney", "1-else");
				}
			}

		}
		break;

		case 1157: // bank list response
		{
			Log.v("LogMobileMoney", "processBankTypeListResponse");

			int msgLen = 0;
			int elementStart = 0;
			int elementID = 0;
			int elementLen = 0;
			String data = null;
			// Built locally and published to the field only after the whole body is parsed;
			// this.bankInfo is needed below because this local shadows the field.
			BankInfo bankInfo = new BankInfo();

			ArrayList<String> topUpNames = new ArrayList<String>();

			msgLen = protocol.MessageBuilder.readShort(2, response);

			index = 4;
			while(index < msgLen)
			{
				elementID = protocol.MessageBuilder.readShort(index, response);
				index += 2;
				elementLen = protocol.MessageBuilder.readShort( index, response);
				index += 2;
				elementStart = index;

				if(elementID == 776) // currency
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					bankInfo.currency = data;
					Log.v("LogMobileMoney", "Currency : " + bankInfo.currency);
				}
				else if(elementID == 1100) // operator name
				{
					// Each operator name starts a fresh top-up list added alongside it, so index i
					// of topupNames belongs to operatorNames i, and 611 elements fill the latest
					// operator's list. For ids 1100 A, 611 x, 611 y, 1100 B, 611 z, the result is
					// operators [A, B] and top-ups [[x, y], [z]]. Top-up names before the first
					// operator go into the initial list, which is never stored.
					topUpNames = new ArrayList<String>();
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					Log.v("LogMobileMoney", "Operator Name : " + data);
					bankInfo.operatorNames.add(data);
					bankInfo.topupNames.add(topUpNames);
				}
				else if(elementID == 611) // top up name
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					Log.v("LogMobileMoney", "TopUp Name : " + data);
					topUpNames.add(data);
				}

				index = elementStart + elementLen;
			}

			this.bankInfo = bankInfo;
			intent.setAction("bank_list_action");
			context.getApplicationContext().sendBroadcast(intent);
			Log.v("LogMobileMoney", "BANK_LIST_ACTION");
		}
		break;

		case 1159: // top up amount response
		{
			Log.v("LogMobileMoney", "processTopupAmountResponse");

			int msgLen = 0;
			int elementStart = 0;
			int elementID = 0;
			int elementLen = 0;
			String data = null;
			TopupAmountInfo topupInfo = new TopupAmountInfo();

			msgLen = protocol.MessageBuilder.readShort(2, response);

			index = 4;
			while(index < msgLen)
			{
				elementID = protocol.MessageBuilder.readShort(index, response);
				index += 2;
				elementLen = protocol.MessageBuilder.readShort( index, response);
				index += 2;
				elementStart = index;

				if(elementID == 791) // status id
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					topupInfo.balanceStatus = data;
					Log.v("LogMobileMoney", "Balance Status : " + topupInfo.balanceStatus);
				}
				else if (elementID == 795) // status details
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					topupInfo.statusMessage = data;
					Log.v("LogMobileMoney", "Status Message : " + topupInfo.statusMessage);
				}
				else if (elementID == 780) // sms cost
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					topupInfo.smsCost = data;
					Log.v("LogMobileMoney", "Sms cost : " + topupInfo.smsCost);
				}
				else if (elementID == 778) // org cost
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					topupInfo.orgCost = data;
					Log.v("LogMobileMoney", "Org cost : " + topupInfo.orgCost);
				}
                else if (elementID == 1153) // nonce
                    {
                	data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
                	// In this reply the 1153 element is kept as the session key, whereas the login
                	// reply stores the same id as the nonce.
                	MobileMoneyProtocol.sessionKey=data;
                	Log.v("user_nonce", " Nonce received");
				}
				index = elementStart + elementLen;
			}

			this.topupInfo = topupInfo;
			intent.setAction("amount_action");
			context.getApplicationContext().sendBroadcast(intent);
		}
		break;

		case 1161: // money transfer response
		{
			Log.v("LogMobileMoney", "processTransactionResponse");

			int msgLen = 0;
			int elementStart = 0;
			int elementID = 0;
			int elementLen = 0;
			String data = null;
			TransactionStatus status = new TransactionStatus();

			msgLen = protocol.MessageBuilder.readShort(2, response);

			index = 4;
			while(index < msgLen)
			{
				elementID = protocol.MessageBuilder.readShort(index, response);
				index += 2;
				elementLen = protocol.MessageBuilder.readShort( index, response);
				index += 2;
				elementStart = index;

				if(elementID == 1165) // top up id
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					status.transactionId = data;

					Log.v("LogMobileMoney", "Transaction ID : " + status.transactionId);
				}
				else if(elementID == 791) // status id
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					status.statusId  = data;

					Log.v("LogMobileMoney", "Status id : " + status.statusId);
				}
				else if(elementID == 795) // status details
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					status.statusMessage  = data;

					Log.v("LogMobileMoney", "Status Message : " + status.statusMessage);
				}


				index = elementStart + elementLen;
			}

			// Replaces the previous result outright. Repeated elements in one reply overwrite
			// earlier ones, so the last value wins.
			transactionStatus = status;

			intent.setAction("money_transfer_action");
			context.getApplicationContext().sendBroadcast(intent);
			Log.v("LogMobileMoney", "MONEY_TRANSFER_RESPONSE");
		}
		break;

		case 522: // country list response
		{
			
			// Unlike the login replies, which replace the list, this reply appends to it, so
			// existing entries stay and can appear twice.
			if(countryList == null)
			{
				countryList = new ArrayList<NamedCode>();
			}
			countryList.addAll(MobileMoneyProtocol.parseCountryList(response));
			intent.setAction("counrty_list_action");
			context.getApplicationContext().sendBroadcast(intent);
			Log.v("LogMobileMoney", "COUNTRY_LIST_RESPONSE");
			
		}
		break;
		// This case has no block, so its locals stay in scope for the rest of the switch. A case
		// added below cannot reuse these names unless this one is wrapped in braces.
		case 526: // check status response
			Log.v("LogMobileMoney", "processCheckTransactionStatusResponse");
			ArrayList<TransactionStatus> statusList = new ArrayList<TransactionStatus>();

			int msgLen = 0;
			int elementStart = 0;
			int elementID = 0;
			int elementLen = 0;
			String data = null;
			TransactionStatus status = new TransactionStatus();

			msgLen = MobileMoneyProtocol.readUint16(2, response);

			index = 4;
			while(index < msgLen)
			{
				elementID = MobileMoneyProtocol.readUint16(index, response);
				index += 2;
				elementLen = MobileMoneyProtocol.readUint16( index, response);
				index += 2;
				elementStart = index;

				if(elementID == 1165) // top up id
				{
					// A 1165 element starts a new status, and a 795 element adds the current
					// status to the list, so an entry is listed only once its details arrive. For
					// 1165 T1, 791 2, 795 ok, 1165 T2, 791 3, the list holds only T1. A 791 or 795
					// before any 1165 fills the initial object, whose transactionId stays empty.
					status = new TransactionStatus();
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					status.transactionId = data;
					Log.v("LogMobileMoney", "Top up ID : " + status.transactionId);
				}
				else if(elementID == 791) // status id
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					status.statusId  = data;
					Log.v("LogMobileMoney", "Status id : " + status.statusId);
				}
				else if(elementID == 795) // status details
				{
					data = new String(MobileMoneyProtocol.copyRange( response, index, elementLen));
					status.statusMessage  = data;
					Log.v("LogMobileMoney", "Status Message : " + status.statusMessage);
					statusList.add(status);
				}

				index = elementStart + elementLen;
			}

			this.statusList = statusList;

			intent.setAction("check_status_action");
			context.getApplicationContext().sendBroadcast(intent);
			Log.v("LogMobileMoney", "CHECK_STATUS_RESPONSE");
			break;

		case 514: // login failed
			// A login failure drops the shared progress dialog here, before its broadcast.
			progressDialog.dismiss();
			intent.setAction("login_failed_action");
			context.getApplicationContext().sendBroadcast(intent);
			break;
		default:
			Log.d("LogMobileMoney", Integer.toHexString(messageType));
			// Any type not listed ends the session: with listening cleared, the reader stops after
			// this call returns, and the socket is closed.
			listening=false;
			closeConnection();
			progressDialog.dismiss();
			break;
		}

	}
}
