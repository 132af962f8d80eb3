/*
 * Feeds a single-line list from FavoritesLoader under loader id 0, with the fragment as its own
 * callbacks. The finished cursor is swapped into the adapter, and a reset removes it. A tap
 * reports the contact first to the host activity, then to the parent fragment. The activity must
 * implement OnContactSelectedListener and the parent fragment OnContactClickedListener, or the
 * casts fail.
 */
package app.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Lists the starred contacts. A tap opens the contact's details, as a tap in ContactsFragment does.
 */
public class FavoriteFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	SimpleCursorAdapter adapter;

	public FavoriteFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor and maps only the display_name column to text1.
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, null,
				new String[] { "display_name" }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(adapter);
		// initLoader reuses an existing loader with id 0 rather than creating a new one.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		Bundle bundle = new Bundle();
		// The bundle holds the display name and the row id the list passes in.
		bundle.putString("name", cursor.getString(cursor.getColumnIndex("display_name")));
		bundle.putLong("_id", id);
		// Checking the row lets the activated layout highlight it, and clearSelection unchecks it
		// again.
		listView.setItemChecked(position, true);
		((OnContactSelectedListener) getActivity()).onContactSelected(bundle);
		((OnContactClickedListener) getParentFragment()).onContactClicked(2);
	}

	public final void clearSelection() {
		getListView().setItemChecked(getListView().getCheckedItemPosition(), false);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new FavoritesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// changeCursor closes the cursor it replaces.
		adapter.changeCursor((Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.changeCursor(null);
	}
}
