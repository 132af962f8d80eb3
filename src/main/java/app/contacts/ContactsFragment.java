/*
 * Shows the device's contacts that have a phone number as a searchable list with photos, a
 * presence badge and a touch-driven side index, sectioned by first letter. Two loaders feed it.
 * Loader 0 returns the contacts cursor, which goes into the nested CursorAdapter and the side
 * index. Loader 1 returns presence rows that fill presenceMap, and bindView reads that map to
 * choose each row's badge. Search text restarts loader 0 with a filter URI. Side index touches are
 * kept in static coordinates, mapped to an index entry and scrolled to. Row taps go through
 * ContactRowClickListener to listeners that onAttach and onStart require.
 */
package app.contacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import androidx.cursoradapter.widget.CursorAdapter;
import database.PresenceEntry;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks{
	/**
	 * The last saved-state bundle, read when contacts load to restore the checked row in the
	 * two-pane layout; it is null on a fresh start.
	 */
	private Bundle savedState = null;
	String searchQuery;
	ContactsAdapter adapter;
	OnContactClickedListener contactClickedListener;
	OnContactSelectedListener contactSelectedListener;
	private View rootView = null;
	ListView listView = null;
	TextView scrollText = null;
	CustomLinearLayout sideIndex = null;
	private RelativeLayout mainWindow = null;
	EditText searchEditText = null;
	private ImageButton addContactButton = null;
	private Handler handler = null;  
	/**
	 * Entries from the side index builder: element 0 is the section label and element 1 is the
	 * list position, as read by showSideIndexPreview.
	 */
	private ArrayList<Object[]> sideIndexItems = null;
	/**
	 * The application context, taken in onCreateView and shared by the adapter, the gesture
	 * detectors and SideIndexPreDrawListener, so it must be set before onActivityCreated builds
	 * them.
	 */
	static Context appContext = null;
	private ListScrollListener scrollListener;
	private boolean firstLoad = true;
	private String[] projection;
	/**
	 * Presence rows keyed by their _id. onLoadFinished writes them under a lock on the map, and
	 * binding reads them.
	 */
	private HashMap<Long, PresenceEntry> presenceMap = null;
	/**
	 * When true, the next pre-draw pass of the main window rebuilds the side index.
	 * SideIndexPreDrawListener clears it, and resume and each contacts load set it again.
	 */
	public static boolean drawSideIndex = true;
	GestureDetector gestureDetector;

	/**
	 * touchX and touchY are set by SideIndexTouchListener and moved by SideIndexScrollListener;
	 * rowTouchX and rowTouchY are set by RowTouchListener and moved by ContactRowGestureListener.
	 */
	static float touchX, touchY, rowTouchX, rowTouchY;

	/**
	 * Returns null when no presence row has this id, which bindView treats as no badge.
	 */
	static PresenceEntry getPresence(final ContactsFragment contactsFragment, long contactId) 
	{
		return contactsFragment.presenceMap.get(contactId);
	}



	public final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);        
		savedState = bundle;

		if (bundle != null) {
			firstLoad = bundle.getBoolean("fisrtLoad");
		}

		// loader 0: contacts, loader 1: presence
		LoaderManager.getInstance(this).initLoader(0, null, this);
		// The map is created before loader 1 is registered, because that loader's results are
		// written into it.
		presenceMap= new HashMap<Long, PresenceEntry>();
		LoaderManager.getInstance(this).initLoader(1, null, this);

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		savedState = savedInstanceState;

		// The adapter starts without a cursor, and loader 0 supplies one later. rootView must
		// already have been inflated by onCreateView.
		adapter = new ContactsAdapter();
		setListAdapter(adapter);
		drawSideIndex = true;
		handler = new Handler();
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
		searchEditText = (EditText) rootView.findViewById(R.id.searchText);
		searchEditText.addTextChangedListener(new SearchTextWatcher());
		addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
		addContactButton.requestFocus();
		addContactButton.setOnClickListener(new AddContactClickListener(this));
		scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
		scrollText.setVisibility(View.INVISIBLE);

		// The listener stays registered and rebuilds the index only while drawSideIndex is set, as
		// it was just above.
		mainWindow.getViewTreeObserver().addOnPreDrawListener(new SideIndexPreDrawListener(this));

		listView = (ListView) rootView.findViewById(android.R.id.list);
		scrollListener = new ListScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);

		sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);

		// Scroll events from this detector move touchX and touchY; SideIndexTouchListener feeds it
		// every side index touch.
		gestureDetector = new GestureDetector(appContext, new SideIndexScrollListener());

		sideIndex.setOnTouchListener(new SideIndexTouchListener(this));

		GestureDetector rowGestureDetector = new GestureDetector(appContext, new ContactRowGestureListener());

	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			contactSelectedListener = (OnContactSelectedListener) activity;
		} catch (ClassCastException classcastexception) {
			// The host activity must implement OnContactSelectedListener; otherwise attaching
			// fails with this message.
			throw new ClassCastException((new StringBuilder()).append(activity.toString()).append(" must implement OnContactSelectedListener").toString());
		}
	}

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewgroup, Bundle bundle) {
		appContext = layoutInflater.getContext().getApplicationContext();
		rootView = layoutInflater.inflate(R.layout.phonebook_contacts, viewgroup, false);                
		return rootView;
	}

	public final void onPause() {
		super.onPause();
		scrollText.setVisibility(View.INVISIBLE);
		// "input_method" is the input method service; hiding by the search field's window token
		// closes a keyboard left open for search.
		final InputMethodManager inputmethodmanager = (InputMethodManager) getActivity().getSystemService("input_method");
		inputmethodmanager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	public final void onResume() {
		super.onResume();
		drawSideIndex=true;
		mainWindow.requestFocus();
		scrollText.setVisibility(View.INVISIBLE);
		final InputMethodManager inputmethodmanager = (InputMethodManager) getActivity().getSystemService("input_method");
		inputmethodmanager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	public final void onSaveInstanceState(Bundle bundle) {
		bundle.putBoolean("fisrtLoad", firstLoad);
		// The checked position is saved only when a details fragment is present, and it is -1 when
		// nothing is checked.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			bundle.putInt("selectedItem", listView.getCheckedItemPosition());
		}
	}

	public final void onStart() {
		super.onStart();
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			// Single choice mode is used only in the two-pane layout, so the tapped contact stays
			// highlighted beside its details.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		try {
			// The parent fragment must implement OnContactClickedListener; a failing cast is
			// rethrown with the parent's name.
			contactClickedListener = (OnContactClickedListener) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException((new StringBuilder()).append(getParentFragment().toString()).append(" must implement OnContactClickedListener").toString());
		}
	}

	public final void clearSelection() {
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}


	public final void showSideIndexPreview()
	{
		if (sideIndexItems != null && sideIndexItems.size() > 0){

			// For example, a side index 520 pixels tall with 26 entries gives 20 pixels per entry,
			// so touchY 95 selects entry 4.
			double itemHeight = sideIndex.getHeight() / (double) sideIndexItems.size();

			int itemPosition = (int) (touchY / itemHeight);

			// Touches below the last entry or above the first are clamped, so dragging past either
			// end keeps the last or first section.
			if(itemPosition >= (sideIndexItems.size()))
			{
				itemPosition = (sideIndexItems.size()-1);
				Log.d("itemPosition converted", "" +itemPosition);
			}
			if(itemPosition <0 )
			{
				itemPosition = 0;
				Log.d("itemPosition converted", "" +itemPosition);
			}

			Log.d("Index Item Position", "" +itemPosition);

			Object[] items=sideIndexItems.get(itemPosition);
			final String sectionName = (String) items[0];

			scrollText.setVisibility(View.VISIBLE);

			// The label text is posted to the handler, so it changes on a later pass of the main
			// thread, while the visibility changes at once.
			handler.post(new Runnable() {

				public void run() {
					scrollText.setText(sectionName);
				}

			});

			int posInList = Integer.parseInt(items[1].toString());  
			if(posInList < 0) posInList = 0;
			getListView().setSelection(posInList);

		}
	}	

	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
		case 0:
			// changeCursor swaps in the new cursor and closes the old one.
			adapter.changeCursor(cursor);
			// A freshly delivered cursor is still before its first row. Only then, in the two-pane
			// layout, is the saved checked row restored, and only if no row is checked yet.
			if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null && cursor.isBeforeFirst()) {
				if (firstLoad) {
					firstLoad = false;
				}
				if (listView.getCheckedItemPosition() == -1 && savedState != null) {
					listView.setItemChecked(savedState.getInt("selectedItem"), true);
				}
			}
			drawSideIndex=true;
			if (cursor != null) {
				// This index is kept in sideIndexItems for the preview lookup. The pre-draw pass
				// started by drawSideIndex rebuilds the drawn index from its own query.
				sideIndexItems = sideIndex.buildIndexFromCursor(cursor);
				sideIndex.loadSideIndex(sideIndexItems);
				scrollText.setVisibility(View.GONE);
			}
			break;
		default:
			// A null or empty presence cursor leaves both the map and the list unchanged.
			if (cursor == null || !cursor.moveToFirst())
			{
				break;
			} 
			do
			{
				PresenceEntry presenceEntry = new PresenceEntry();
				presenceEntry.id = cursor.getInt(cursor.getColumnIndex("_id"));
				presenceEntry.number = cursor.getString(cursor.getColumnIndex("number"));
				cursor.getInt(cursor.getColumnIndex("presencestate"));
				cursor.getString(cursor.getColumnIndex("presencenote"));


				synchronized (presenceMap)
				{
					// A row with an _id already in the map replaces the earlier entry. Entries are
					// removed only in onLoaderReset.
					presenceMap.put((long)presenceEntry.id, presenceEntry);
				}
			} while (cursor.moveToNext());
			// Rows bound before the presence rows arrived are drawn again with their badge.
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			break;
		}
	}

	public final Loader onCreateLoader(int id, Bundle args) {
		if(id==0){

			// bindView uses photo_id to decide whether a decoded photo may be shown.
			projection = new String[] { "_id", "display_name", "lookup", "photo_id" };
			// During onCreate the search field is not inflated yet, so the stored searchQuery is
			// used. It is null on a fresh start, so every contact is listed.
			if(searchEditText!=null) searchQuery = searchEditText.getText().toString();
			Uri baseUri;
			if (searchQuery != null && !searchQuery.equals(""))
				baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			else
				baseUri = ContactsContract.Contacts.CONTENT_URI;

			// Same selection and order as SideIndexPreDrawListener, so headers and index positions agree.
			return new CursorLoader(getActivity(), baseUri, projection, "has_phone_number = '1'", null, "display_name COLLATE LOCALIZED ASC");

		}
		else {
			// Every id other than 0 gets the presence loader.
			return new PresenceLoader(this, getActivity());
		}
	}

	public final void onLoaderReset(Loader loader) {
		if (loader.getId() == 0){
			adapter.changeCursor(null);
		}
		else{
			presenceMap.clear();
		}
	}


	/**
	 * Binds contact cursor rows to recycled row views, using the ContactRowHolder tag set in
	 * newView and presenceMap for the badge.
	 */
	final class ContactsAdapter extends CursorAdapter
	{
		final ContactsFragment fragment = ContactsFragment.this;

		public ContactsAdapter() {
			// The adapter has no initial cursor and no automatic requery; cursors arrive only
			// through changeCursor in the loader callbacks.
			super(appContext, null, false);

			new HashMap<String, Integer>();

		}

		public final boolean areAllItemsEnabled() {
			return false;
		}

		public final void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null)
				return;


			ContactRowHolder contactRowHolderNew;

			// newView sets this tag, so every view passed in here already holds its child views.
			contactRowHolderNew = (ContactRowHolder) view.getTag();

			boolean isSectionStart=isSectionStart(cursor);
			contactRowHolderNew.sectionStart = isSectionStart;

			String contactName = cursor.getString(cursor.getColumnIndex("display_name"));

			if (contactRowHolderNew.sectionStart) {
				contactRowHolderNew.headLayout.setVisibility(View.VISIBLE);

				// For example, the names "#1 Pizza", "Adam", "Alice" and "Bob" give the headers
				// "#", "A", none and "B".
				if(Character.isLetter(contactName.charAt(0)))
					contactRowHolderNew.headerView.setText(contactName.substring(0,1).toUpperCase());
				else
					contactRowHolderNew.headerView.setText("#");

			}
			else
			{
				contactRowHolderNew.headLayout.setVisibility(View.GONE);
			}

			contactRowHolderNew.nameView.setText(contactName);

			String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
			long contactId = cursor.getLong(cursor.getColumnIndex("_id"));

			// photos are not loaded while the list is flinging
			if(scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING){


				Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
				// The content URI of the selected contact
				Uri contactUri = ContentUris.withAppendedId(contentUri, contactId);
				Bitmap photo = null;
				// The photo is read and decoded while the row binds. A contact without a photo
				// gives a null stream, and decodeStream then returns null.
				InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(ContactsFragment.appContext.getContentResolver(), contactUri);
				photo = BitmapFactory.decodeStream(photoDataStream);	



				// The photo is shown only when photo_id is set and a bitmap was decoded; otherwise
				// the placeholder is shown.
				if (photoId != null && photo != null){	                                                	
					contactRowHolderNew.photoView.setImageBitmap(photo);
				}
				else{
					contactRowHolderNew.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
				}
			}
			else
			{
				contactRowHolderNew.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
				contactRowHolderNew.callFreeView.setImageResource(R.drawable.ic_phonebook_transparent);

			}

			// The badge needs both a presence entry under this contact id and presence enabled in
			// SIPProvider.
			if(getPresence(ContactsFragment.this, contactId) != null  && SIPProvider.presenceEnabled )
			{
				contactRowHolderNew.callFreeView.setImageResource(R.drawable.ic_phonebook_inaani);
			}
			else
			{
				contactRowHolderNew.callFreeView.setImageResource(R.drawable.ic_phonebook_transparent);
			}


			int row = cursor.getPosition();

			// Each bind creates a new listener with this row's name, id and cursor position, so a
			// recycled view acts on the row it now shows.
			contactRowHolderNew.contentLayout.setOnClickListener(new ContactRowClickListener(this, contactName, contactId, row)); 


			// Lets RowTouchListener record where this row was touched.
			view.setOnTouchListener(new RowTouchListener());   


		}




		public final View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
			View contactRowView = getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);
			contactRowView.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			ContactRowHolder contactRowHolderNew = new ContactRowHolder();

			contactRowHolderNew.nameView = (TextView) contactRowView.findViewById(R.id.tvName);  
			contactRowHolderNew.callFreeView = (ImageView) contactRowView.findViewById(R.id.callfree);  
			contactRowHolderNew.photoView = (ImageView) contactRowView.findViewById(R.id.contact_image); 
			contactRowHolderNew.headerView = (TextView) contactRowView.findViewById(R.id.header); 
			contactRowHolderNew.contentLayout = (LinearLayout) contactRowView.findViewById(R.id.content);
			contactRowHolderNew.headLayout = (LinearLayout) contactRowView.findViewById(R.id.head);

			boolean isSectionStart=isSectionStart(cursor);

			contactRowHolderNew.sectionStart = isSectionStart;

			contactRowView.setTag(contactRowHolderNew);

			return contactRowView;
		}


		// true for the first row and for a letter-initial name whose first letter differs from the previous row
		public final boolean isSectionStart(Cursor c){
			String previousName="";
			int row= c.getPosition();
			String contactName = c.getString(c.getColumnIndex("display_name"));

			if(c.moveToPosition(row-1)){
				previousName = c.getString(c.getColumnIndex("display_name"));
			}
			else previousName="";

			// The cursor is moved back to the row being bound, because the adapter goes on reading
			// that row after this call.
			c.moveToPosition(row);

			// Row 0 has no previous row, so it always starts a section, and a row after an empty
			// name does too.
			if (previousName.equalsIgnoreCase("")) return true;
			else {
				// After row 0, a name that does not start with a letter never starts a section, so
				// it falls under the header above it.
				if(!Character.isLetter(contactName.toUpperCase(Locale.ENGLISH).charAt(0))) return false;
				if (contactName.toUpperCase(Locale.ENGLISH).substring(0,1).equalsIgnoreCase(previousName.toUpperCase(Locale.ENGLISH).substring(0, 1))) return false;
				else return true;
			}
		}


	}



	/**
	 * Caches a row's child views and its section flag on the row view's tag, so binding avoids new
	 * view lookups.
	 */
	static final class ContactRowHolder {

		LinearLayout headLayout;
		LinearLayout contentLayout;    
		boolean sectionStart;
		TextView nameView;
		TextView headerView;
		ImageView callFreeView;
		ImageView photoView;
	}

	private final class SearchTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable editable) {
		}

		public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
		}

		/**
		 * Empty text becomes null, and the contacts loader restarts only when the filter actually changes. For
		 * example, null to "a" or "ab" to "a" triggers it, but "" to "" does not.
		 */
		public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
			String newFilter = ContactsFragment.this.searchEditText.getText().toString();
			if (TextUtils.isEmpty(newFilter)) {
				newFilter = null;
			}
			if (!(searchQuery == null && newFilter == null) && !(searchQuery != null && searchQuery.equals(newFilter))) {
				searchQuery = newFilter;
				// Restarting loader 0 drops the old query and calls onCreateLoader, which reads
				// the search field again.
				LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
			}
		}
	}

	final class SideIndexScrollListener extends GestureDetector.SimpleOnGestureListener{

		/**
		 * Returning true takes the gesture, so the detector goes on to report scrolls.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onScroll(MotionEvent e, MotionEvent e1, 
				float distanceX, float distanceY) {


			// distanceX and distanceY are the previous position minus the current one, so
			// subtracting them moves the stored point along with the finger.
			touchX -=distanceX;
			touchY -=distanceY;
			// A point left or above the side index shows no preview.
			if(touchX>=0&&touchY>=0){
				showSideIndexPreview();
			}

			// The preview label is hidden when either event is a release.
			if(e.getAction()==MotionEvent.ACTION_UP||e1.getAction()==MotionEvent.ACTION_UP){
				scrollText.setVisibility(View.INVISIBLE);
			}

			return super.onScroll(e, e1, distanceX, distanceY);
		}


	}


	final class ContactRowGestureListener extends GestureDetector.SimpleOnGestureListener{

		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onScroll(MotionEvent e, MotionEvent e1, 
				float distanceX, float distanceY) {


			// Keeps the row touch point in step with the finger, as on the side index.
			rowTouchX -=distanceX;
			rowTouchY -=distanceY;

			return super.onScroll(e, e1, distanceX, distanceY);
		}


	}




}
