/*
 * Lists stored money transfers and refreshes the status of pending ones. Loader 0, a
 * TransactionLoader, queries TopUpDatabase in the background. onLoadFinished wraps the cursor in
 * TransactionHistoryAdapter, which mixes section header rows with transaction rows. A status check
 * runs as a CheckStatusTask, started on creation when the account number is empty or from the
 * reload button, and only while the static transferInProgress flag is false. While the fragment is
 * resumed, statusReceiver takes the check_status_action broadcast, writes each returned status
 * into the database, posts a HistoryAdapterUpdater, dismisses MobileMoneyClient.progressDialog and
 * clears the flag.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.text.DateFormat;
import java.util.Date;

import database.TopUpDatabase;
import protocol.SectionCursorAdapter;

public class TransactionLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>
{
    /**
     * Caches the child views of one list row; viewType records which layout the views were found
     * in, so a recycled row of the other type is looked up again.
     */
    static final class ViewHolder {
		TextView nameText;
	    TextView numberText;
	    TextView timeText;
	    TextView durationText;
	    ImageView typeIcon;
	    ImageView contactImage;
	    int viewType;
	}
	
	 /**
	  * Binds cursor rows and section headers into one list, where list positions count the header
	  * rows and cursor positions do not.
	  */
	 final class TransactionHistoryAdapter extends SectionCursorAdapter {

	        public TransactionHistoryAdapter(Cursor c)
	        {
	            super(c);
	        }

			@Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	    		int viewType = getItemViewType(position);
	    		
	    		// With no cursor rows, it returns convertView as passed in, without binding
	    		// anything.
	    		if(cursor.getCount() <= 0)
	    		{
	    			return convertView;
	    		}
	    		
	    		// Type 0 is inflated and bound as a transaction row; any other type is inflated
	    		// and bound as a section header.
	    		if(viewType == 0)
	    		{
	    			ViewHolder transactionCursorViewHolder;
	    			if(convertView == null)
		    		{
	    				convertView = getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
	    				transactionCursorViewHolder = new ViewHolder();
		    			transactionCursorViewHolder.viewType = viewType;
		    			transactionCursorViewHolder.nameText = (TextView)convertView.findViewById(R.id.pcl_name);
		    			transactionCursorViewHolder.typeIcon = (ImageView)convertView.findViewById(R.id.pcl_type);
		    			transactionCursorViewHolder.numberText = (TextView)convertView.findViewById(R.id.pcl_number);
		    			transactionCursorViewHolder.timeText = (TextView)convertView.findViewById(R.id.pcl_time);
		    			transactionCursorViewHolder.contactImage = (ImageView)convertView.findViewById(R.id.contact_image);
		    			transactionCursorViewHolder.durationText = (TextView)convertView.findViewById(R.id.pcl_duration);
		    			convertView.setTag(transactionCursorViewHolder);
	    			}
	    			else 
	    			{
	    				transactionCursorViewHolder = (ViewHolder)convertView.getTag();
	    				// The recycled view was last bound for another type, so its child views
	    				// are found again before use.
	    				if(transactionCursorViewHolder.viewType != viewType)
	    				{
	    					transactionCursorViewHolder.viewType = viewType;
	    					transactionCursorViewHolder.nameText = (TextView)convertView.findViewById(R.id.pcl_name);
		    				transactionCursorViewHolder.typeIcon = (ImageView)convertView.findViewById(R.id.pcl_type);
		    				transactionCursorViewHolder.numberText = (TextView)convertView.findViewById(R.id.pcl_number);
		    				transactionCursorViewHolder.timeText = (TextView)convertView.findViewById(R.id.pcl_time);
		    				transactionCursorViewHolder.contactImage = (ImageView)convertView.findViewById(R.id.contact_image);
		    				transactionCursorViewHolder.durationText = (TextView)convertView.findViewById(R.id.pcl_duration);
	    				}
	    			}
	                
	                // skip the section header rows that come before this position
	                cursor.moveToPosition(position - sectionOffsets.get(position));
	                // Each column is found by name on every call. For example, list position 5
	                // with an offset of 2 reads cursor row 3.
	                String savedNumber = cursor.getString(cursor.getColumnIndex("number"));
	                String amount = cursor.getString(cursor.getColumnIndex("amount"));
	                int status = cursor.getInt(cursor.getColumnIndex("status"));
	                long date = cursor.getLong(cursor.getColumnIndex("date"));
	                
	                // With no contact name, the raw number goes in the name field and the number
	                // field shows the unknown string.
	                String name = ContactUtils.getContactName(getActivity(),savedNumber);
	               
	                
	                if(name == null || name.equals(""))
	                {
	                	transactionCursorViewHolder.nameText.setText(savedNumber);
	                	transactionCursorViewHolder.numberText.setText(R.string.unknown);
	                }
	                else
	                {
	                	transactionCursorViewHolder.nameText.setText(name);
	                	transactionCursorViewHolder.numberText.setText(savedNumber);
	                }
	                // Short style: time of day only.
	                String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date));
	                       
	                transactionCursorViewHolder.timeText.setText(timeString);
	                
	                
	                // Status 1 shows the success icon, 0 shows the failure icon, and any other
	                // value shows the pending icon.
	                if(status == 1)
	                {
	                    transactionCursorViewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
	                    
	                }
	                else if (status == 0) 
	                {
	                    transactionCursorViewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
	                    
	                }
	                else
	                {
	                	transactionCursorViewHolder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
	                }
	                
	                // Falls back to the placeholder image when the number has no contact photo.
	                Uri image = ContactUtils.getContactPhotoUri(getActivity(), savedNumber);
	                if(image == null) transactionCursorViewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
	                else transactionCursorViewHolder.contactImage.setImageURI(image);
	                
	                // The field named for duration shows the transaction amount in this layout.
	                transactionCursorViewHolder.durationText.setText(getString(R.string.amount) + ": "+amount);
	                long id = cursor.getLong(cursor.getColumnIndex("transactionid"));
	    		}
	    		else
	    		{
	    			ViewHolder holder;
	    			if(convertView == null)
	    			{
	    				convertView = getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
	    				holder = new ViewHolder();
	    				holder.viewType = viewType;
	    				holder.timeText = (TextView)convertView.findViewById(R.id.pcl_header);
                    	convertView.setTag(holder);
	    				
	    			}
	    			else 
	    			{
	    				holder = (ViewHolder)convertView.getTag();
	    				
	    				if(holder.viewType != viewType)
	    				{
	    					holder.viewType = viewType;
	    					holder.timeText = (TextView)convertView.findViewById(R.id.pcl_header);
	    				}
	    			
	    			}
	    			// The header text comes from the adapter's sectionHeaders for this list
	    			// position.
	    			holder.timeText.setText(sectionHeaders.get(position));
	    		}
	            return convertView;
	        }
	    }
	 
	 /**
	  * Static, so it is shared by this fragment, ReloadPendingListener and statusReceiver; it is
	  * set when a CheckStatusTask starts and cleared when its broadcast is handled.
	  */
	 public static boolean transferInProgress = false;
    ListView historyList; 
    
    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // Uses the loader with id 0; onCreateLoader supplies a TransactionLoader, and the result
        // arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);

    	// Calling equals on the literal tolerates a null accountNumber.
    	if("".equals(MoneyTransferActivity.transferForm.accountNumber))
    	{
			// Same check as ReloadPendingListener: it starts a task only when there are pending
			// ids and none is already running.
			String[] pendingIds = TopUpDatabase.getInstance(getActivity()).getPendingTransactionIds();
			if(pendingIds.length >0 && !TransactionLogFragment.transferInProgress)
			{
			    TransactionLogFragment.transferInProgress = true;
			    MoneyTransferActivity activity = (MoneyTransferActivity)getActivity();
			    new CheckStatusTask(activity, pendingIds).execute(new String[]{""});
			}
    		
    		
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
    	
        View view = inflater.inflate(R.layout.money_transfer_log, container, false);
        
        historyList = (ListView)view.findViewById(R.id.money_transfer_history);
        
        Button newMoneyTransferButton = (Button)view.findViewById(R.id.new_money_transfer);
        
        newMoneyTransferButton.setOnClickListener(new NewTransferListener(this));
        
        Button reloadPendingTransaction = (Button)view.findViewById(R.id.reload_pending_transaction);
        reloadPendingTransaction.setOnClickListener(new ReloadPendingListener(this));
        
        return view;
    }
    
    @Override
    public void onPause()
    {
    	// Must stay paired with the registerReceiver call in onResume. Unregistering a receiver that was
    	// never registered throws IllegalArgumentException.
    	getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
    	// Only check_status_action reaches statusReceiver, and only between onResume and onPause;
    	// a broadcast sent while the fragment is paused is not handled here.
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("check_status_action");
    	
    	getActivity().registerReceiver(statusReceiver, filter);
        super.onResume();
    }
    
    @Override
    public void onLoadFinished(Loader<Object> loader, Object obj)
    {
    	Cursor cursor = (Cursor)obj;
        // Each finished load gets a new adapter over the new cursor.
        historyList.setAdapter(new TransactionHistoryAdapter(cursor));
    }

    @Override
    public Loader<Object> onCreateLoader(int i, Bundle args)
    {
        return new TransactionLoader(this, getActivity());
    }

    @Override
    public void onLoaderReset(Loader<Object> loader)
    {
        // Clears the adapter when the loader resets.
        historyList.setAdapter(null);
    }
    
    /**
     * Applies the results from the status check, then frees the flag so another check can start.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("check_status_action"))
			{
	    		for(int i = 0;i<MoneyTransferActivity.mobileMoneyClient.statusList.size();i++)
	    		{
	    			// Results are read from MoneyTransferActivity.mobileMoneyClient.statusList, which
	    			// must be filled before the broadcast.
	    			Log.d("Jordan",MoneyTransferActivity.mobileMoneyClient.statusList.get(i).transactionId+" : "+MoneyTransferActivity.mobileMoneyClient.statusList.get(i).statusId+" : "+MoneyTransferActivity.mobileMoneyClient.statusList.get(i).statusMessage);
	    			{
	    				// Entries with an empty transaction id are skipped, and entries with an
	    				// empty status id are not written. For example, transaction id 42 with
	    				// status id 1 sets row 42 to status 1, which then shows the success icon.
	    				if(!MoneyTransferActivity.mobileMoneyClient.statusList.get(i).transactionId.equals(""))
	    				{
	    					// A value that is not numeric makes parseInt throw
	    					// NumberFormatException, which is not caught here.
	    					int trxid = Integer.parseInt(MoneyTransferActivity.mobileMoneyClient.statusList.get(i).transactionId);
	    					if (!MoneyTransferActivity.mobileMoneyClient.statusList.get(i).statusId.equals(""))
	    					{
	    						int status = Integer.parseInt(MoneyTransferActivity.mobileMoneyClient.statusList.get(i).statusId);
		    					TopUpDatabase.getInstance(getActivity()).updateTransactionStatus(trxid,status);
	    					}
	    					
	    				}
	    			}
	    		}
	    		// A Handler made without arguments is bound to the Looper of the thread running
	    		// onReceive, so the updater runs after this method returns.
	    		new Handler().post(new HistoryAdapterUpdater(TransactionLogFragment.this));
	    		MobileMoneyClient.progressDialog.dismiss();
	    		// Cleared only after the database writes, so neither the reload button nor
	    		// onActivityCreated can start a new check while these results are being applied.
	    		transferInProgress = false;
	    		
			}
		}
	};
}
