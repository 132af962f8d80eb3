/*
 * Shows the top-up history and keeps its status icons up to date. Loader 0 supplies a cursor,
 * which LogAdapter draws as date headers and top-up rows. On each resume, any pending top-ups in
 * the database start a TopUpStatusTask; the status broadcast then writes each returned status back
 * to the database and closes the progress dialog. A second, local receiver updates the balance
 * text and the registration icon. A back press sends a logout and disconnects on a worker thread,
 * and the new-top-up button connects first and opens MobileTopUpActivity only once connected.
 */
package com.elvalio.itelmobiledialer.topup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.media.send.AppState;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import protocol.SectionCursorAdapter;
import database.TopUpDatabase;

import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object> {
    Cursor cursor=null;
    private ListView historyList;
    private TopUpDatabase topUpDatabase;
    /**
     * Refilled from the database on every resume; a non-empty array starts a status check.
     */
    String[] pendingTopUps;
    TopUpEngine engine;
    private LogAdapter adapter;
    Handler handler;

    /**
     * Registered in onResume and removed in onPause, so status results are written back only while
     * this screen is in the foreground.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
                int size = engine.checkStatusList.size();
                for (int i = 0; i < size; i++) {
                    // statusId and topUpId are held as strings and parsed here; a non-numeric
                    // value throws NumberFormatException out of onReceive.
                    int status = Integer.parseInt(engine.checkStatusList.get(i).statusId);
                    String txnId = engine.checkStatusList.get(i).topUpId;
                    // Argument order is status first, then the top-up id.
                    topUpDatabase.updateStatus(status, Integer.parseInt(txnId));
                }
                TopUpEngine.progressDialog.dismiss();
            }
        }
    };

    /**
     * One holder type serves both row kinds: header rows fill only timeView, and viewType records
     * which layout the other references were looked up in.
     */
    private static final class ViewHolder {
        TextView nameView;
        TextView numberView;
        TextView timeView;
        TextView durationView;
        ImageView statusIcon;
        ImageView contactImage;
        int viewType;
    }

    private final class LogAdapter extends SectionCursorAdapter {
        public LogAdapter() {
            // Starts with no cursor; rows appear once onLoadFinished hands over the loader's
            // cursor.
            super(null);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Type 0 is a top-up row, and any other type is a section header.
            final int viewType = getItemViewType(position);
            View contentView = view;

            // With an empty cursor, whatever view was passed in is returned unchanged, and that
            // may be null.
            if (cursor.getCount() <= 0) {
                return contentView;
            }

            if (viewType == 0) {
                if (contentView == null) {
                    contentView = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                    ViewHolder holder = new ViewHolder();
                    holder.viewType = viewType;
                    holder.nameView = (TextView) contentView.findViewById(R.id.pcl_name);
                    holder.statusIcon = (ImageView) contentView.findViewById(R.id.pcl_type);
                    holder.numberView = (TextView) contentView.findViewById(R.id.pcl_number);
                    holder.timeView = (TextView) contentView.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) contentView.findViewById(R.id.contact_image);
                    holder.durationView = (TextView) contentView.findViewById(R.id.pcl_duration);
                    contentView.setTag(holder);

                } else {
                    ViewHolder holder = (ViewHolder) contentView.getTag();
                    // A recycled view tagged with another type gets its references looked up again
                    // and is retagged with this type.
                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.nameView = (TextView) contentView.findViewById(R.id.pcl_name);
                        holder.statusIcon = (ImageView) contentView.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) contentView.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) contentView.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) contentView.findViewById(R.id.contact_image);
                        holder.durationView = (TextView) contentView.findViewById(R.id.pcl_duration);
                    }
                }

                // Shift the list position by the number of section headers before it
                cursor.moveToPosition(position - sectionOffsets.get(position));
                // Example for the offset above: list position 5 with 2 headers before it reads
                // cursor row 3. Columns are looked up by name on each call.
                @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex("number"));
                @SuppressLint("Range") String amount = cursor.getString(cursor.getColumnIndex("amount"));
                @SuppressLint("Range") int status = cursor.getInt(cursor.getColumnIndex("status"));
                @SuppressLint("Range") long date = cursor.getLong(cursor.getColumnIndex("date"));

                // A null or empty contact name shows the raw number as the name and the unknown
                // string in the number slot.
                String nameText = ContactUtils.getContactName(TopUpLogReportActivity.this, number);
                if (nameText == null || nameText.equals("")) {
                    ViewHolder holder = (ViewHolder) contentView.getTag();
                    holder.nameView.setText(number);
                    holder.numberView.setText(R.string.unknown);
                } else {
                    ViewHolder holder = (ViewHolder) contentView.getTag();
                    holder.nameView.setText(nameText);
                    holder.numberView.setText(number);
                }
                ((ViewHolder) contentView.getTag()).timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

                // 1 shows the success icon, 0 the failure icon, and every other value the pending
                // icon.
                if (status == 1)
                    ((ViewHolder) contentView.getTag()).statusIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                else if (status == 0) {
                    ((ViewHolder) contentView.getTag()).statusIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                } else
                    ((ViewHolder) contentView.getTag()).statusIcon.setBackgroundResource(R.drawable.ic_mtu_pending);

                Uri contactImageUri = ContactUtils.getContactPhotoUri(TopUpLogReportActivity.this, number);

                // With no contact photo, the placeholder image is used instead.
                if (contactImageUri == null) {
                    ((ViewHolder) contentView.getTag()).contactImage.setImageResource(
                            R.drawable.pic_phonebook_no_image);
                } else {
                    ((ViewHolder) contentView.getTag()).contactImage.setImageURI(
                            contactImageUri);
                }
                ((ViewHolder) contentView.getTag()).durationView.setText(getString(R.string.amount)+amount);
                @SuppressLint("Range") final long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

            } else {
                if (contentView == null) {
                    contentView = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                    ViewHolder holder = new ViewHolder();
                    holder.viewType = viewType;
                    // The header layout supplies only timeView, which is filled with the header
                    // text stored for this position.
                    holder.timeView = (TextView) contentView.findViewById(R.id.pcl_header);
                    contentView.setTag(holder);
                } else {
                    ViewHolder holder = (ViewHolder) contentView.getTag();
                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.timeView = (TextView) contentView.findViewById(R.id.pcl_header);
                    }
                }

                ((ViewHolder) contentView.getTag()).timeView.setText(sectionHeaders.get(position));
            }

            return contentView;
        }
    }

    /**
     * Extras are checked in order, so when both keys are present only the balance is updated.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setInfoText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };



    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new TopUpLogLoader(this, this);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The loader must deliver a Cursor, since data is cast without a check.
        adapter.setCursor((Cursor) data);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onLoaderReset(Loader<Object> loader) {

        // Clears the cursor so the adapter stops reading from one the loader is releasing.
        adapter.setCursor(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtu_log);
        // Both singletons are fetched before the receivers or the loader can use them.
        engine = TopUpEngine.getInstance(this);
        topUpDatabase = TopUpDatabase.getInstance(this);
        // Created on the main thread, so every post from setInfoText and setRegistrationStatus
        // runs on the UI thread.
        handler = new Handler();
        historyList = (ListView) findViewById(R.id.topup_history);


        adapter = new LogAdapter();

        historyList.setAdapter(adapter);

        // Registered in onCreate and removed in onDestroy; the two calls below fill in the current
        // static values so the display is not blank before the first broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setInfoText(ITelMobileDialerGUI.balanceText);
        setRegistrationStatus(SIPProvider.registered);
        // Starts or reattaches loader 0. Its callbacks land in the three methods above.
        LoaderManager.getInstance(this).initLoader(0, null, this);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        // Paired with the initLoader call in onCreate.
        LoaderManager.getInstance(this).destroyLoader(0);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        String status = "";
        // Must return an array, not null, because its length is read directly.
        pendingTopUps = topUpDatabase.getPendingTopUps();
        if (pendingTopUps.length > 0) {
            new TopUpStatusTask(this).execute(status);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        // Uses the global registerReceiver, not LocalBroadcastManager, so the unregister in
        // onPause must use the same one.
        registerReceiver(statusReceiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }





    /**
     * Can be called from receiver or background threads; the view itself is changed only inside
     * the posted Runnable.
     */
    public void setInfoText(final String infoText) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(infoText);
            }
        });
    }

    /**
     * The drawable is chosen on the calling thread, and only the view update is posted.
     */
    public void setRegistrationStatus(boolean onOff) {
        final int resourceId;
        if (onOff) {
            resourceId = R.drawable.active;
        } else {
            resourceId = R.drawable.inactive;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(resourceId);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // TopUpEngine.progressDialog must be non-null here.
        TopUpEngine.progressDialog.dismiss();
        // Network work runs on a new thread, so super.onBackPressed below closes the screen
        // without waiting for the logout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(engine.isConnected()){
                        // The digest input is engine.password, loginId and loginSecret joined in
                        // that order, then hashed with md5Hex.
                        String secretAndPass = engine.password+TopUpEngine.loginId+TopUpEngine.loginSecret;
                        TopUpHelper.sendLogout(engine.getSocket(),TopUpEngine.loginId, TopUpHelper.md5Hex(secretAndPass));
                    }
                    // Disconnect runs whether or not a logout was sent; any exception is only
                    // printed.
                    engine.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks in shared app state that the user moved away from the app.
        AppState.userLeftApp = true;
    }

    /**
     * Chooses the action from the id of the clicked view; unknown ids do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_topup:
                // Connecting may block, so it runs off the main thread, and the next screen opens
                // only after the connection succeeds.
                new AsyncTask<Void, Integer, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        if (!engine.isConnected()) {
                            engine.connect();
                        }
                        if(engine.isConnected()){
                            Intent topUpIntent = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
                            startActivity(topUpIntent);
                        }else{
                            // On failure, the shared dialog is dismissed and the toast is posted
                            // to the UI thread through handler.
                            TopUpEngine.progressDialog.dismiss();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            TopUpLogReportActivity.this,
                                            R.string.not_connected_to_server,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return null;
                    }


                }.execute();
                break;
            case R.id.cancel_topup:
                // Finishes directly; unlike the back press, this path sends no logout and does not
                // disconnect.
                TopUpLogReportActivity.this.finish();
                break;
            default:
                break;
        }
    }
}
