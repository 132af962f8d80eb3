/*
 * Shows one SMS conversation: a contact header, the messages, an input line with an emoticon grid,
 * and a delete-thread button. The number from the launching intent is normalized into the static
 * number field. ShowSmsDetailsLoader reads that field in the background, so it is set before the
 * loader starts. Each loaded cursor is swapped into SmsCursorAdapter. bindView records the scroll
 * position that onLoadFinished restores, and restarts the loader while the last load changed the
 * message count. Sending a message broadcasts its text locally and clears the input.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import database.TopUpDatabase;
import app.media.send.AppState;

import com.elvalio.itelmobiledialer.phonebook.DialpadReceiver;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;
import java.util.Date;

public class ShowSMSDetailsActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks {

	/**
	 * Static, so all instances share one value, and the latest onCreate with extras sets it.
	 * ShowSmsDetailsLoader queries by it.
	 */
	public static String number = "";
	/**
	 * Written by ShowSmsDetailsLoader on its background thread and read in onLoadFinished.
	 */
	int messageCount = 0;
	TopUpDatabase dbManager;

	// Variables for preserving the scroll height
	private int scrollPosition = 0, scrollOffset = 0;
	/**
	 * The count from the previous load. A scroll to selectionPosition is posted only when the new
	 * count differs from it.
	 */
	private int lastMessageCount = 0;

	ListView messageList = null;
	private SmsCursorAdapter cursorAdapter;
	/**
	 * False after a load that changed the count. While false, binding row 0 restarts the loader.
	 */
	private boolean countUnchanged = false;

	private boolean emoticonPadVisible = false;
	private GridView emoPad = null;

	private EditText messageInput = null;
	private TextView contactNameView;
	private ImageView contactImageView;
	private TextView contactNumberView;
	private Button deleteThreadButton;
	private Handler handler;
	/**
	 * Read by ScrollToPositionRunnable. It is capped at 20 in onLoadFinished.
	 */
	int selectionPosition = 0;
	
	

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_show_details_layout);
		
		handler = new Handler();
			
		dbManager = TopUpDatabase.getInstance(this);
		
		contactNameView = (TextView) findViewById(R.id.contact_name);
		contactImageView = (ImageView) findViewById(R.id.contact_image);
		contactNumberView = (TextView) findViewById(R.id.contact_number);
		deleteThreadButton = (Button) findViewById(R.id.delete_sms_thread);

		messageInput = (EditText) findViewById(R.id.sms_message_text);
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				findViewById(R.id.emo_pad).setVisibility(View.GONE);
				emoticonPadVisible = false;
				// Returning false leaves the editor's default handling of the action in place
				// after the pad is hidden.
				return false;
			}
		});
		emoPad = (GridView) findViewById(R.id.emo_pad);
		
		// adjust the number of columns with the screen width
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		float density = getResources().getDisplayMetrics().density;
		// One column per 50 dp of screen width. For example, 1080 px at density 3 gives 1080 / 150
		// = 7.2, which truncates to 7 columns.
		final int numColumns = (int) (size.x / (50 * density));
		emoPad.setNumColumns(numColumns);
		
		emoPad.setAdapter(new EmoticonAdapter(EmoticonUtils.padEmoticons));
		
		final ImageButton emoButton = (ImageButton) findViewById(R.id.button_emoticon);
		emoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emoticonPadVisible) {
					emoticonPadVisible = false;
					emoPad.setVisibility(View.GONE);
				}
				else {
					emoticonPadVisible = true;
					emoPad.setVisibility(View.VISIBLE);
				}
			}
		});
		Bundle bundle = getIntent().getExtras();
		// Without extras, number keeps its earlier static value, and the header keeps its layout
		// defaults.
		if (bundle != null) {
			number = bundle.getString("number");
			// Queries and deleteThread use the normalized number, while the header shows the raw
			// extra.
			number = dbManager.normalizeNumber(number);
			contactNameView.setText(ContactUtils.getContactName(this, bundle.getString("number")));
			contactImageView.setImageURI(ContactUtils.getContactPhotoUri(this, bundle.getString("number")));
			contactNumberView.setText(bundle.getString("number"));
		}
		
		// Unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		messageList = (ListView) findViewById(R.id.sms_list);
		cursorAdapter = new SmsCursorAdapter();
		messageList.setAdapter(cursorAdapter);	
		registerForContextMenu(messageList);

		// Started only after number is set and the adapter is attached, because the loader reads
		// number and onLoadFinished swaps into cursorAdapter.
		LoaderManager.getInstance(this).initLoader(0, null, this);

		deleteThreadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TopUpDatabase.getInstance(getApplicationContext()).deleteThread(number);
				finish();
			}
		});

		// Posted rather than called directly, so it runs on the main thread after the current
		// message, once onCreate has returned.
		handler.post(new SetInfoTextRunnable(this, ITelMobileDialerGUI.balanceText));

		// Registration state is read once here and is not refreshed later by this activity.
		int iconResId = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
		handler.post(new SetRegistrationStatusRunnable(this, iconResId));
	}

	/**
	 * Serves the emoticon pad from a list, using the position as the item id.
	 */
	public final class EmoticonAdapter extends BaseAdapter {

		private ArrayList<Emoticon> emoticons;

		public EmoticonAdapter(ArrayList<Emoticon> emoticons) {
			this.emoticons = emoticons;
		}

		@Override
		public final int getCount() {
			return emoticons.size();
		}

		@Override
		public final Object getItem(int position) {
			return emoticons.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			EmoticonViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
				holder = new EmoticonViewHolder();
				holder.shortcutText = (TextView) convertView.findViewById(R.id.emo_shortcut);
				holder.iconView = (ImageView) convertView.findViewById(R.id.emo_icon);
				convertView.setTag(holder);
			}
			else
				holder = (EmoticonViewHolder) convertView.getTag();

			final Emoticon emoticon = emoticons.get(position);
			holder.iconView.setImageResource(emoticon.iconRes);
			holder.shortcutText.setText(emoticon.shortcut);

			// Reattached on every bind, so a recycled cell inserts the emoticon now at its
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertEmoticon(emoticon.index);
				}
			});
			return convertView;
		}

		private final class EmoticonViewHolder {
			TextView shortcutText;
			ImageView iconView;
		}
	}

	/**
	 * The index looks up EmoticonUtils.emoticons, not the pad's own list. The shortcut text is
	 * always appended at the end of the input, whatever the caret position.
	 */
	public final void insertEmoticon(int index) {
		Emoticon emoticon = EmoticonUtils.emoticons.get(index);
		CharSequence text = messageInput.getText();
		messageInput.setTextKeepState(text + emoticon.shortcut);
	}
	
	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		// Only loader id 0 is used, so every id gets the same conversation loader.
		return new ShowSmsDetailsLoader(this, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onLoadFinished(Loader loader, Object data) {
		final Cursor cursor = (Cursor) data;
		cursorAdapter.swapCursor(cursor);
		// Restores the first visible row and its pixel offset that bindView captured before the
		// swap.
		messageList.setSelectionFromTop(scrollPosition, scrollOffset);
		// Reset before the count check, so the next bind of row 0 restarts the loader unless the
		// else branch below sets this back.
		countUnchanged = false;
		Log.d("New Message", countUnchanged+"");
		// Caps the jump target at 20. For example, 35 messages gives 20, and 7 messages gives 7.
		if (messageCount>20) {
			selectionPosition = 20;
		}else {
			selectionPosition = messageCount;
		}
		Log.d("Position", selectionPosition+"");
		// Say the count goes from 5 to 6: the scroll is posted and lastMessageCount becomes 6. The
		// bind of row 0 reloads, and that load finds 6 = 6, so countUnchanged becomes true and the
		// reloading stops.
		if (messageCount != lastMessageCount) {
			messageList.post(new ScrollToPositionRunnable(this));
			lastMessageCount = cursor.getCount();
		}
		else countUnchanged = true;
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		// Drops the cursor so the adapter no longer holds one the loader is releasing.
		cursorAdapter.swapCursor(null);
	}

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete_item:
            // For a CursorAdapter list, info.id is the row's _id, which is passed to deleteMessage
            // as a string.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null){
            	Toast.makeText(this,"item "+ info.id, Toast.LENGTH_SHORT).show();
    			TopUpDatabase.getInstance(this).deleteMessage(info.id+"");;
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

	final class SmsCursorAdapter extends CursorAdapter {

		public SmsCursorAdapter() {
			// Starts with no cursor. onLoadFinished supplies each one.
			super(ShowSMSDetailsActivity.this, null, true);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			final View convertView = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);
						
			final RowViewHolder holder = new RowViewHolder();
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.sms_content);
			holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
			holder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
			// The long click is on the content area, not on the whole row.
			holder.contentLayout.setOnLongClickListener(new LongClickListener());
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {

			final RowViewHolder holder = (RowViewHolder) view.getTag();
			// Captured on every bind, so the most recent position is ready when onLoadFinished
			// restores it after the next swap.
			scrollPosition = messageList.getFirstVisiblePosition();
			View itemView = messageList.getChildAt(0);
			scrollOffset = itemView == null ? 0 : itemView.getTop();

			final String content = cursor.getString(cursor.getColumnIndex("content"));
			// The date column is treated as epoch milliseconds for java.util.Date.
			final Long time = cursor.getLong(cursor.getColumnIndex("date"));
			final short type = cursor.getShort(cursor.getColumnIndex("type"));
			holder.contentText.setText(EmoticonUtils.addEmoticons(context, content));
			holder.timeText.setText(new Date(time).toLocaleString());

			// A type of 1 shows the failed icon, 2 shows the pending icon, and any other value
			// shows the sent icon.
			holder.typeIcon.setImageResource(
					type == 1 ? R.drawable.ims_sending_failed :
							(type == 2 ? R.drawable.ims_sending_pending : 
								R.drawable.ims_sending_success));

			// Reload while the last load changed the message count.
			if (cursor.getPosition() == 0 && !countUnchanged)
				LoaderManager.getInstance(ShowSMSDetailsActivity.this).restartLoader(0, null, ShowSMSDetailsActivity.this);
		}
	}

	static final class RowViewHolder {
		LinearLayout contentLayout;
		TextView contentText;
		ImageView typeIcon;
		TextView timeText;
	}

	/**
	 * Created with the instance, so it exists before onCreate registers it.
	 */
	private BroadcastReceiver dialpadReceiver = new DialpadReceiver();

	/**
	 * Sends the typed text by local broadcast to the dialer GUI. The recipient is the header's
	 * number text, which is empty if the activity got no extras. The input is cleared afterwards
	 * whatever the broadcast leads to, and the emoticon pad is closed first.
	 */
	public void onClick(View v) {

		emoticonPadVisible = false;
		emoPad.setVisibility(View.GONE);

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("sendsms", "");
		intent.putExtra("to1", new String[]{contactNumberView.getText().toString()});
		intent.putExtra("compose", messageInput.getText().toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		messageInput.setText("");
	}

	@Override
	public final void onBackPressed() {
		// Back closes an open emoticon pad first, and leaves only when the pad is hidden.
		if (emoPad.getVisibility() == View.VISIBLE) {

			emoticonPadVisible = false;
			emoPad.setVisibility(View.GONE);
		}
		else
			super.onBackPressed();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
    	super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);	
	}

	@Override
	protected final void onDestroy(){
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();

	}

	@Override
	protected final void onResume() {
		
		super.onResume();
	}

	@Override
	protected final void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Records in shared app state that the user left, for example through the Home button.
		AppState.userLeftApp = true;
	}
}
