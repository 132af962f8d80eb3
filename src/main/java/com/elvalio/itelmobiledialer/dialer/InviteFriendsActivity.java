/*
 * A loader in the fragment queries the contacts provider's phone rows sorted by display name, and
 * the adapter binds each one to a row with a check box. The adapter's selectedIds list holds the
 * ticked rows' Phone._ID values. Building dialog 102 reads that list's last entry and looks its
 * number up again in the provider. The send buttons' listeners receive the dialog's EditText.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;
import java.util.List;

/**
 * More → Invite: the phone's contacts with check boxes; the Invite button opens dialog 102, which
 * sends the invitation to the number (SMS through the service's gateway) or address (e-mail app)
 * in its field. The field starts with the number of the friend ticked last.
 */
public class InviteFriendsActivity extends FragmentActivity {

	private FriendListFragment friendList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);
		// On a fresh start the fragment is added with commitNow, so it exists before any click;
		// after a restore the framework has re-created it and it is found by its container id.
		if (savedInstanceState == null) {
			friendList = new FriendListFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.invite_list_container, friendList).commitNow();
		} else {
			friendList = (FriendListFragment) getSupportFragmentManager().findFragmentById(R.id.invite_list_container);
		}
		findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built afresh each time, so the field starts with the friend ticked since the last send.
				removeDialog(102);
				showDialog(102);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 102 is built here; any other id gives no dialog.
		if (id != 102)
			return null;
		EditText text = new EditText(this);
		text.setHint(R.string.invite_hint);
		text.setText(lastSelectedNumber());
		return new AlertDialog.Builder(this)
				.setTitle(R.string.invite_title)
				.setIcon(R.drawable.icon)
				.setView(text)
				.setPositiveButton(R.string.invite_send_sms, new InviteSmsSendListener(this, text))
				.setNeutralButton(R.string.invite_send_email, new InviteEmailSendListener(this, text))
				.setNegativeButton(R.string.cancel, new InviteDismissListener(this))
				.setOnCancelListener(new InviteCancelListener(this))
				.create();
	}

	/**
	 * The number of the phone row ticked last, or "" when none is ticked.
	 */
	private String lastSelectedNumber() {
		// The list's last element is the one looked up, e.g. [7, 3] looks up the phone row with
		// _ID 3.
		List<Integer> selected = friendList.adapter.selectedIds;
		if (selected.isEmpty())
			return "";
		String number = "";
		// A fresh query by Phone._ID instead of the loaded cursor; a row deleted since it was
		// ticked gives no result and leaves the field empty.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone._ID + " = ?",
				new String[] { String.valueOf(selected.get(selected.size() - 1)) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				number = cursor.getString(0);
			// A null cursor from the resolver also leaves the number empty.
			cursor.close();
		}
		return number;
	}

	/**
	 * Cached on each row view so bindView skips findViewById; id holds the Phone._ID of the row
	 * last bound to that view.
	 */
	static final class FriendViewHolder {
		int id;
		CheckBox checkBox;
		TextView name;
		TextView number;
	}

	static final class FriendListAdapter extends CursorAdapter {
		final List<Integer> selectedIds = new ArrayList<Integer>();

		FriendListAdapter(Context context) {
			// Starts without a cursor; onLoadFinished swaps one in.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = LayoutInflater.from(context).inflate(R.layout.invite_friend_item, parent, false);
			FriendViewHolder holder = new FriendViewHolder();
			holder.checkBox = (CheckBox) row.findViewById(R.id.invite_check);
			holder.name = (TextView) row.findViewById(R.id.invite_name);
			holder.number = (TextView) row.findViewById(R.id.invite_number);
			// InviteCheckChangeListener finds the holder on the check box's grandparent, the row.
			row.setTag(holder);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FriendViewHolder holder = (FriendViewHolder) view.getTag();
			// Column indexes follow the loader's projection: 0 is _ID, 1 DISPLAY_NAME, 2 NUMBER.
			holder.id = cursor.getInt(0);
			holder.name.setText(cursor.getString(1));
			holder.number.setText(cursor.getString(2));
			// The listener is removed before setChecked, so restoring a recycled row's state does
			// not fire it and alter selectedIds; only later taps reach the new listener.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(selectedIds.contains(holder.id));
			holder.checkBox.setOnCheckedChangeListener(new InviteCheckChangeListener(this));
		}
	}

	public static final class FriendListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
		FriendListAdapter adapter;

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			// The list is the fragment's whole view, built in code.
			ListView list = new ListView(getActivity());
			adapter = new FriendListAdapter(getActivity());
			list.setAdapter(adapter);
			return list;
		}

		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// InviteLoaderRunnable runs on a later pass of the main thread's queue, after
			// onViewCreated has returned.
			new Handler().post(new InviteLoaderRunnable(this));
		}

		@NonNull
		@Override
		public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
			// Each phone row is one list row, so a contact with two numbers appears twice with
			// separate _IDs; the null selection takes every row.
			return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone._ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		}

		@Override
		public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
			// swapCursor does not close the previous cursor; the loader owns and closes it.
			adapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<Cursor> loader) {
			// Dropping the cursor here keeps the list from reading it after the loader has closed
			// it.
			adapter.swapCursor(null);
		}
	}
}
