/*
 * Fills a two-line list from the presence cursor. FriendsLoader runs the query in the background
 * and registers the cursor against TopUpDatabase.CONTENT_URI. The fragment then swaps the result
 * into FriendsAdapter, which looks up a contact name as it binds each row. A tap sends a local
 * broadcast that carries the normalized number under the startims extra.
 */
package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ContactUtils;

import app.video.ui.AsyncCursorLoader;
import database.TopUpDatabase;

/**
 * Lists the numbers that use the app (the presence rows), with their contact names. A tap opens
 * the chat with that number.
 */
public class ImsFriendsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	FriendsAdapter adapter;

	public ImsFriendsFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new FriendsAdapter();
		setListAdapter(adapter);
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		String number = cursor.getString(cursor.getColumnIndex("number"));
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", TopUpDatabase.getInstance(getActivity()).normalizeNumber(number));
		// A local broadcast reaches only receivers registered within this app's process.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new FriendsLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		adapter.changeCursor((Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.changeCursor(null);
	}

	static final class FriendsLoader extends AsyncCursorLoader {
		FriendsLoader(Context context) {
			super(context);
		}

		@Override
		public Object loadInBackground() {
			// Starting at null means an SQLException returns null, and onLoadFinished then hands
			// null to the adapter, which shows an empty list.
			Cursor cursor = null;
			try {
				cursor = TopUpDatabase.getInstance(getContext()).getPresenceCursor();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				// The result is discarded, but calling getCount makes the query run here on the
				// background thread rather than when the list first reads the cursor.
				cursor.getCount();
				registerObserver(cursor, TopUpDatabase.CONTENT_URI);
			}
			return cursor;
		}
	}

	final class FriendsAdapter extends CursorAdapter {
		FriendsAdapter() {
			// The adapter starts with no cursor and no auto-requery, and rows arrive only through
			// changeCursor.
			super(getActivity(), null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// simple_list_item_2 supplies the text1 and text2 views that bindView fills.
			return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String number = cursor.getString(cursor.getColumnIndex("number"));
			// No cache is kept, so every bind repeats the lookup. A null or empty name puts the
			// number on both lines.
			String name = ContactUtils.getContactName(context, number);
			((TextView) view.findViewById(android.R.id.text1)).setText(name == null || name.equals("") ? number : name);
			((TextView) view.findViewById(android.R.id.text2)).setText(number);
		}
	}
}
