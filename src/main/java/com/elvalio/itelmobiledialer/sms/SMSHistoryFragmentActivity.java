/*
 * Shows the stored SMS history as a list grouped by day, loaded page by page through a loader and
 * bound by a CursorAdapter. When a bound row is the last one loaded, bindView restarts the loader.
 * onLoadFinished then compares cursorCount with lastCursorCount to decide whether more rows
 * arrived, restores the scroll position that bindView recorded, and sets endReached when nothing
 * new came. An edit mode shows checkboxes and lets the user delete the selected numbers, or every
 * message, through TopUpDatabase. Balance and registration updates arrive by local broadcast and
 * are posted to the main thread through handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import database.TopUpDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.cursoradapter.widget.CursorAdapter;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SMSHistoryFragmentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks,
		View.OnClickListener {

	ListView historyList;
	HistoryAdapter adapter;
	private Handler handler = null;
	/**
	 * firstVisiblePosition and firstVisibleOffset are refreshed on every bind and read in
	 * onLoadFinished, so a new page does not jump the list back to the top.
	 */
	private int firstVisiblePosition = 0;
	/**
	 * These package-private fields can be read and written by other classes in this package.
	 */
	int page = 1;
	int cursorCount = 0;
	private int lastCursorCount = 0;
	private int firstVisibleOffset = 0;
	/**
	 * Once endReached is true, bindView stops asking for more pages.
	 */
	private boolean endReached = false;
	ArrayList<String> selectedNumbers = null;
	Cursor cursor = null;

	CheckBox selectAllCheckBox;
	private LinearLayout selectAllHeader;
	private boolean editMode = false;

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle data = intent.getExtras();
			if (data == null) {
				return;
			}

			if(data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				setInfoText (data.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			} else if(data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				setRegistrationStatus(data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			} 
		}
	};
	
	@Override
	public void onClick(View v) {

		int vId = v.getId();

		if (vId == R.id.new_sms) {
			Intent intent = new Intent(this, NewSMSActivity.class);
			startActivity(intent);
		} else if (vId == R.id.delete_sms_log) {
			if (editMode == false) {
				// Edit mode is not entered while there are no messages to select.
				if(cursor == null || cursor.getCount() == 0) {
					return;
				}
				editMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				findViewById(R.id.delete_sms_log).setBackgroundResource(
						android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			} else {
				exitEditMode();
			}
		} else if (vId == R.id.take_action) {
			String numbers = "";
			// Joins the selected numbers with commas, so ["111","222"] becomes "111,222".
			for (int i = 0; i < selectedNumbers.size(); i++) {
				numbers = (numbers.length() == 0 ? new StringBuilder(numbers) : new StringBuilder(
						numbers + ",")).append(selectedNumbers.get(i)).toString();
			}

			// When select-all is checked, the whole table is cleared and the joined list is
			// ignored.
			if (selectAllCheckBox.isChecked()) {
				TopUpDatabase.getInstance(this).deleteAllSms();
			} else {
				TopUpDatabase.getInstance(this).deleteSms(numbers);
			}
			
			// Leaving edit mode clears the selection and redraws the rows without checkboxes.
			exitEditMode();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_history_layout);
		handler = new Handler();

		historyList = (ListView) findViewById(R.id.sms_history);
		adapter = new HistoryAdapter();
		historyList.setAdapter(adapter);
		historyList.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		historyList.setFastScrollEnabled(true);

		// The loader callbacks are this activity, and onCreateLoader returns an SmsHistoryLoader
		// for id 0.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		((Button) findViewById(R.id.delete_sms_log)).setOnClickListener(this);
		((Button) findViewById(R.id.take_action)).setOnClickListener(this);
		
		selectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) findViewById(R.id.edit_option_select_all);

		selectAllCheckBox.setOnClickListener(new SelectAllListener(this));	

		// selectedNumbers is created after the click listeners are set, but before any click can
		// happen.
		selectedNumbers = new ArrayList<String>();
		
		// Register receiver for balance and registration updates
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateReceiver, new IntentFilter( "com.elvalio.dialer.dialpad_intent_filter"));


		setInfoText(ITelMobileDialerGUI.balanceText);
		setRegistrationStatus(SIPProvider.registered);	

	}

	/**
	 * Does nothing when not in edit mode, so onResume can call it every time without effect.
	 */
	public void exitEditMode() {
		if (editMode) {
			editMode = false;
			selectedNumbers.clear();
			selectAllHeader.setVisibility(View.GONE);
			findViewById(R.id.delete_sms_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	public final void setInfoText(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.info)).setText(text);				
			}
		});
	}

	public final void setRegistrationStatus(final boolean isRegistered) {
		final int iconRes = isRegistered?R.drawable.active:R.drawable.inactive;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(iconRes);
			}
		});
	}


	@Override
	public void onLoadFinished(Loader loader, Object data) {
		adapter.changeCursor((Cursor) data);
		// An unchanged count means the last load added no rows, so paging stops. A change means a
		// new page arrived, so the scroll is restored and page moves on.
		if (cursorCount != lastCursorCount) {
			historyList.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
			lastCursorCount = cursorCount;
			page++;
			endReached = false;
		} else {
			endReached = true;
		}			
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new SmsHistoryLoader(this,this);	
	}


	public final class HistoryAdapter extends CursorAdapter {

		final SMSHistoryFragmentActivity activity = SMSHistoryFragmentActivity.this;

		HashMap<String, Bitmap> contactImages = new HashMap<String, Bitmap>();
		HashMap<String, String> contactNames = new HashMap<String, String>();		

		public HistoryAdapter() {
			// Starts with no cursor and no auto-requery. Rows appear only after onLoadFinished
			// swaps a cursor in.
			super(SMSHistoryFragmentActivity.this, null, false);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			if(cursor == null) {
				return;
			}
			
			final ViewHolder holder = (ViewHolder) view.getTag();
			// The header flag is worked out again on every bind, because recycled views keep the
			// value from their previous row.
			final boolean showHeader = holder.showHeader = isFirstOfDay(cursor);

			final String number;
			final String content;
			final String dateStr;
			final long date;
			final long type;

			// Records where the list is scrolled right now, for use after the next page loads.
			firstVisiblePosition = historyList.getFirstVisiblePosition();
			View v = historyList.getChildAt(0);
			firstVisibleOffset = (v == null) ? 0 : v.getTop();

			if (editMode == true) {
				holder.selectBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectBox.setVisibility(View.GONE);
				holder.selectBox.setChecked(false);
			}

			// Load the next page once the last loaded row is bound
			if (cursor.getPosition() == cursorCount - 1 && endReached == false) {
				LoaderManager.getInstance(SMSHistoryFragmentActivity.this).restartLoader(0, null, SMSHistoryFragmentActivity.this);
			}

			if (showHeader) {
				String today;
				holder.headerSpec.setVisibility(View.VISIBLE);

				// Days are compared as formatted strings, so "today" means the same day, month and
				// year as the current time.
				SimpleDateFormat smf1 = new SimpleDateFormat("dd, MMM yyyy");
				String current_date = smf1.format(new Date(cursor
						.getLong(cursor.getColumnIndex("date"))));
				if (current_date.equals(smf1.format(new Date()))) {
					today = SMSHistoryFragmentActivity.this.getString(R.string.today);
				} else if (current_date
						.equals(smf1.format(new Date(System.currentTimeMillis()
								- (24 * 60 * 60 * 1000))))) {
					today = SMSHistoryFragmentActivity.this.getString(R.string.yesterday);
				} else {
					today = current_date;
				}
				holder.headerText.setText(today);
			} else {
				holder.headerSpec.setVisibility(View.GONE);
			}

			number = cursor.getString(cursor.getColumnIndex("number"));
			content = cursor.getString(cursor.getColumnIndex("content"));
			type = cursor.getLong(cursor.getColumnIndex("type"));

			holder.number = number;

			// The checkbox state is taken from selectedNumbers, so every row with a selected
			// number shows as checked.
			if (selectedNumbers.contains(number)) {
				holder.selectBox.setChecked(true);
			} else {
				holder.selectBox.setChecked(false);
			}

			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			date = cursor.getLong(cursor.getColumnIndex("date"));
			dateStr = timeFormat.format(new Date(date));

			// The name lookup is posted to the main thread and cached per number. A number with no
			// contact name is cached as itself, so later binds skip the lookup.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (contactNames.containsKey(number)) {
						holder.nameView.setText(contactNames.get(number));
						return;
					}
					String name = ContactUtils.getContactName(SMSHistoryFragmentActivity.this, number);
					if (name == null || name.equals("")) {
						holder.nameView.setText(number);
						contactNames.put(number, number);
					} else {
						holder.nameView.setText(name);
						contactNames.put(number, name);
					}
				}
			});

			handler.post(new Runnable() {
				@Override
				public void run() {
					// A cached null marks a number already looked up with no photo, which
					// containsKey can tell apart from a number never looked up.
					if (contactImages.containsKey(number)) {
						final Bitmap cachedImage = contactImages.get(number);
						if (cachedImage != null) {
							holder.contactImage.setImageBitmap(cachedImage);
						} else {
							holder.contactImage
									.setImageResource(R.drawable.default_user_picture);
						}
						holder.contactImage.setVisibility(View.VISIBLE);
						return;
					}

					Bitmap photo = ContactUtils.getContactPhoto(SMSHistoryFragmentActivity.this, number);
					if (photo != null) {
						contactImages.put(number, photo);
						holder.contactImage.setImageBitmap(photo);
					} else {
						contactImages.put(number, null);
						holder.contactImage
								.setImageResource(R.drawable.default_user_picture);
					}
					holder.contactImage.setVisibility(View.VISIBLE);
				}
			});

			holder.timeView.setText(dateStr);

			// Type 0 shows success, 1 failure and 2 pending. Any other value keeps the incoming-call
			// icon.
			holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			if(type == 0) {
				holder.typeIcon.setBackgroundResource(R.drawable.sms_successful);
			}
			else if (type == 1){
				holder.typeIcon.setBackgroundResource(R.drawable.sms_failed);
			}	
			else if (type == 2){
				holder.typeIcon.setBackgroundResource(R.drawable.ims_sending_pending);
			}

			String formatted;
			// Longer messages are cut to 47 characters plus "...", so a 60-character body is shown
			// as 50 characters.
			if (content.length() < 50) {
				formatted = content;
			} else {
				formatted = content.substring(0, 47) + "...";
			}
			holder.durationView.setText(EmoticonUtils.addEmoticons(SMSHistoryFragmentActivity.this, formatted));

			// Each bind attaches new click and checkbox listeners, replacing those left from the
			// row's previous use.
			view.setOnClickListener(new OpenDetailsListener(this, number, content, type, date));

			holder.selectBox.setOnCheckedChangeListener(new CheckedChangeListener(this));

			return;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflator = getLayoutInflater();
			View myView = inflator.inflate(R.layout.sms_history_items, null);
			final ViewHolder holder = new ViewHolder();
			holder.showHeader = isFirstOfDay(cursor);
			holder.selectBox = (CheckBox) myView.findViewById(R.id.item_select);
			holder.headerText = (TextView) myView.findViewById(R.id.header);
			holder.nameView = (TextView) myView.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) myView.findViewById(R.id.pcl_type);
			holder.numberView = (TextView) myView.findViewById(R.id.pcl_number);
			holder.timeView = (TextView) myView.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) myView.findViewById(R.id.contact_image);
			holder.durationView = (TextView) myView.findViewById(R.id.pcl_duration);
			holder.headerSpec = (LinearLayout) myView.findViewById(R.id.header_spec);

			myView.setTag(holder);
			return myView;
			}

		/**
		 * Moves the cursor one row back to read the previous date, then moves it back again,
		 * because bindView keeps reading columns at the original position.
		 */
		public boolean isFirstOfDay(Cursor cursor) {

			int position = cursor.getPosition();

			Format formatter = new SimpleDateFormat("dd, MMM yyyy");
			String current_date = formatter.format(cursor.getLong(
					cursor.getColumnIndex("date")));

			String previous_date = "";
			// At position 0, moving to -1 fails, previous_date stays empty, and the first row
			// always gets a header.
			if (cursor.moveToPosition(position - 1)) {
				previous_date = formatter.format(cursor.getLong(
						cursor.getColumnIndex("date")));
			}
			cursor.moveToPosition(position);

			if (previous_date.equalsIgnoreCase("")
					|| !current_date.equalsIgnoreCase(previous_date)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen, for example after NewSMSActivity, always drops any selection
		// that was in progress.
		exitEditMode();
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Removing the cursor here stops the adapter from reading a cursor the loader is about to
		// release.
		adapter.changeCursor(null);
		
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				updateReceiver);
		super.onDestroy();
	}

	/**
	 * Caches a row's child views and the number and header flag of the row it last showed.
	 */
	static final class ViewHolder {
		CheckBox selectBox;
		TextView numberView;
		TextView nameView;
		ImageView contactImage;
		TextView durationView;
		TextView timeView, headerText;
		ImageView typeIcon;
		LinearLayout headerSpec;
		String number;
		boolean showHeader;
	}



}
