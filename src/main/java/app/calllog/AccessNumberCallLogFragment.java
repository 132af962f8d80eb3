/*
 * Shows call-through log rows from TopUpDatabase in a list that grows by pages of 50, and lets the
 * user pick rows to delete. onCreateView must run before onActivityCreated, which builds the
 * handler and adapter and posts CallLogLoaderStarter. CallLogCursorLoader then stores the cursor
 * and its count into this fragment, and onLoadFinished swaps the cursor into the adapter and
 * decides whether another page exists. bindView restarts the loader when the last loaded row is
 * shown, and posts name and photo lookups to the handler. The selectedIds list is shared by the
 * select-all box, each row's SelectionChangeListener and the delete button.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import database.TopUpDatabase;

import androidx.cursoradapter.widget.CursorAdapter;

// Displays the call log list, with a delete mode for selecting entries
public class AccessNumberCallLogFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        View.OnClickListener {

    public static final int defaultPosition = 0;
    private ListView listView = null;
    private Handler handler = null;
    /**
     * First visible position, captured on every bind and restored by onLoadFinished when a load
     * adds rows, so swapping in a longer cursor keeps the user's place.
     */
    private int savedFirstPosition = 0;

    /**
     * Pages requested so far; the loader asks for page * 50 rows, so the first load asks for 50
     * and the next one, after a load that added rows, asks for 100.
     */
    int page = 1;
    /**
     * Row count of the latest cursor, written by CallLogCursorLoader on its background thread and
     * read by bindView and the select-all walk.
     */
    int totalCount = 0;
    /**
     * Count from the last load that brought new rows; a load that returns the same count means the
     * log has no more rows.
     */
    private int previousCount = 0;
    /**
     * Pixel offset of the first visible child, saved alongside savedFirstPosition for
     * setSelectionFromTop.
     */
    private int savedTop = 0;
    /**
     * Set once a load adds no rows, which stops bindView from restarting the loader each time the
     * last row is shown.
     */
    private boolean reachedEnd = false;
    CheckBox selectAllCheckBox;
    CallLogAdapter adapter;
    /**
     * The _id values of the checked rows, created in onCreateView; the selection survives
     * scrolling because bindView re-checks the boxes from this list.
     */
    ArrayList<Long> selectedIds = null;
    /**
     * Latest loaded cursor, assigned by CallLogCursorLoader; the select-all handler walks it
     * directly.
     */
    Cursor cursor = null;
    private boolean inDeleteMode = false;
    private ViewGroup rootView = null;
    private LinearLayout selectAllHeader;

    /**
     * Joins the selected ids into one comma-separated string: ids 3, 7 and 12 give "3,7,12", and
     * an empty selection gives an empty string.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.take_action) {
            String list = "";
            for (int i = 0; i < selectedIds.size(); i++) {
                // The first id starts the string with no leading comma; each later id is appended
                // after a comma.
                StringBuilder builder = list.length() == 0 ? new StringBuilder("")
                        : new StringBuilder(list).append(",");
                builder.append(selectedIds.get(i).toString());
                list = builder.toString();
            }

            // With select-all checked, selectedIds holds every row this page lists, and only those go.
            TopUpDatabase.getInstance(getActivity()).deleteCallLogs(list);
            // After deleting, the header and select-all box are reset and the rows rebound before
            // delete mode is left.
            selectAllHeader.setVisibility(View.GONE);
            selectAllCheckBox.setChecked(false);
            adapter.notifyDataSetChanged();
            exitDeleteMode();
        }
    }

    /**
     * Deletes only the long-pressed row, using the row id the list reports for it, which a
     * CursorAdapter takes from the cursor's _id column; other menu items return false so they can
     * be handled elsewhere.
     */
    public final boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                TopUpDatabase.getInstance(getActivity()).deleteCallLogs("" + info.id);
            }
            return true;
        } else {
            return false;
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment machinery attaches the returned view.
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button deleteTakeAction = (Button) rootView.findViewById(R.id.take_action);
        deleteTakeAction.setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);

        // When checked, replaces the selection with the _id of each of the first totalCount cursor
        // rows and rewinds the cursor; when unchecked, clears the selection. Rebinding then makes
        // the row boxes match.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedIds.clear();

                    for (int i = 0; i < totalCount; i++) {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckBox.setChecked(false);
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Created here, so it exists before bindView or any selection listener reads it.
        selectedIds = new ArrayList<Long>();
        return rootView;
    }

    public final void exitDeleteMode() {
        // Does nothing when not in delete mode; otherwise forgets the checked rows, restores the
        // delete icon and refreshes rows so checkboxes hide.
        if (inDeleteMode) {
            inDeleteMode = false;
            selectedIds.clear();
            selectAllHeader.setVisibility(View.GONE);

            // The activity's delete button goes back to the normal delete icon.
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaving the screen drops any selection in progress.
     */
    public final void onPause() {
        super.onPause();
        exitDeleteMode();
    }

    @Override
    public final void onDestroyView() {
        // Name and photo lookups still queued for this view's rows must not run once it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Switches the parent RootActivity to its dialpad tab, then hands the number to the activity
     * that tab now shows; the host activity must have a RootActivity parent whose current activity
     * is an ITelMobileDialerGUI.
     */
    static void callNumber(AccessNumberCallLogFragment callLogFragment, String number) {
        RootActivity parent = (RootActivity) callLogFragment.getActivity().getParent();
        parent.showDialpadTab();
        ((ITelMobileDialerGUI) parent.getCurrentActivity()).setNumber(number);
    }

    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the main thread, so the loader start and every name and photo lookup posted
        // by bindView run there, one after another.
        handler = new Handler();
        listView = (ListView) rootView.findViewById(R.id.list_call_logs);

        adapter = new CallLogAdapter();

        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        // Loader 0 is started on a later pass of the main loop rather than inside this call.
        handler.post(new CallLogLoaderStarter(this));
    }

    /**
     * Binds cursor rows to call log items and holds the per-number name and photo caches shared
     * with the lookup tasks.
     */
    final class CallLogAdapter extends CursorAdapter {
        public CallLogAdapter() {
            // Starts with no cursor and no auto-requery; onLoadFinished supplies each cursor
            // through changeCursor.
            super(AccessNumberCallLogFragment.this.getActivity(), null, false);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // The holder keeps the row's view references and its current call id, and is stored as
            // the view's tag for bindView and SelectionChangeListener.
            ViewHolder holder = new ViewHolder();
            View layout = AccessNumberCallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);
            holder.checkBox = (CheckBox) layout.findViewById(R.id.item_select);
            holder.logItem = (LinearLayout) layout.findViewById(R.id.log_item);
            holder.showHeader = shouldShowHeader(cursor);
            holder.dateHeader = (TextView) layout.findViewById(R.id.header);
            holder.nameText = (TextView) layout.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) layout.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) layout.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) layout.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) layout.findViewById(R.id.contact_image);
            holder.headerSpec = (LinearLayout) layout.findViewById(R.id.header_spec);
            holder.durationText = (TextView) layout.findViewById(R.id.pcl_duration);


            layout.setTag(holder);
            return layout;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ViewHolder tag = (ViewHolder) view.getTag();
            tag.showHeader = shouldShowHeader(cursor);
            // Each bind records the list's current scroll place, so the next onLoadFinished can
            // put the list back there.
            savedFirstPosition = listView.getFirstVisiblePosition();

            View firstView = listView.getChildAt(0);
            savedTop = (firstView == null) ? 0 : firstView.getTop();

            // Checkboxes appear only in delete mode; outside it they are hidden and unchecked.
            if (inDeleteMode) {
                tag.checkBox.setVisibility(View.VISIBLE);
            } else {
                tag.checkBox.setVisibility(View.GONE);
                tag.checkBox.setChecked(false);
            }

            // Reaching the last loaded row loads the next page
            if (cursor.getPosition() == totalCount - 1 && !reachedEnd) {
                // With page 1 the cursor holds 50 rows, so binding position 49 restarts loader 0
                // and the next load asks for 100.
                LoaderManager.getInstance(AccessNumberCallLogFragment.this).restartLoader(0, null, AccessNumberCallLogFragment.this);
            }

            if (tag.showHeader) {
                tag.headerSpec.setVisibility(View.VISIBLE);

                // The row's date and the dates of now and 24 hours earlier are formatted the same
                // way, so the header reads today or yesterday only when the day, month and year
                // strings match.
                DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
                long callDate = cursor.getLong(cursor.getColumnIndex("date"));
                String headerString = dateFormat.format(new Date(callDate));
                String todayString = dateFormat.format(new Date());
                // 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the product fits in an int.
                String yesterdayString = dateFormat.format(new Date(System.currentTimeMillis() - (1 * 24 * 60 * 60 * 1000)));

                if (headerString.equals(todayString)) {
                    headerString = AccessNumberCallLogFragment.this.getString(R.string.today);
                } else if (headerString.equals(yesterdayString)) {
                    headerString = AccessNumberCallLogFragment.this.getString(R.string.yesterday);
                }
                tag.dateHeader.setText(headerString);

            } else {
                tag.headerSpec.setVisibility(View.GONE);
            }

            String number = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            long date = cursor.getLong(cursor.getColumnIndex("date"));
            long callLogId = cursor.getLong(cursor.getColumnIndex("_id"));
            // The id is stored in the holder before the checkbox is set, so a listener already
            // attached and fired by that change sees this row's id.
            tag.callId = callLogId;

            // Views are reused for other rows, so the checked state is rebuilt from selectedIds on
            // every bind.
            if (selectedIds.contains(callLogId)) {
                tag.checkBox.setChecked(true);
            } else {
                tag.checkBox.setChecked(false);
            }

            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            tag.timeText.setText(timeFormat.format(new Date(date)));

            tag.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);

            // Name and photo are filled in later, when the handler runs these tasks; both look the
            // number up in the adapter's caches first.
            handler.post(new AccessNumberNameLookupTask(this, number, tag));
            handler.post(new AccessNumberPhotoLookupTask(this, number, tag));

            // The duration column holds whole seconds as text, parsed to a long for formatting.
            tag.durationText.setText(DialerUtil.formatDurationSeconds(Long.parseLong(duration)).toString());

            // Listeners are replaced on every bind so they carry this row's number.
            tag.logItem.setOnClickListener(new CallerClickListener(this, number, tag));
            tag.logItem.setOnLongClickListener(new NoOpLongClickListener());
            tag.checkBox.setOnCheckedChangeListener(new SelectionChangeListener(this));
        }

        // A date header is shown on the first row and wherever the day changes
        public boolean shouldShowHeader(Cursor cursor) {
            String previousDate, currentDate;
            // Peeks at the previous row by moving the shared cursor, then moves back to p, because
            // bindView keeps reading the current row afterwards.
            int p = cursor.getPosition();
            Format formatter = new SimpleDateFormat("dd, MMM yyyy");
            currentDate = formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
            previousDate = "";
            // At position 0 moveToPosition(-1) fails, previousDate stays empty and the header
            // shows; rows dated the 5th, 5th and 4th of one month get headers on rows 0 and 2.
            if (cursor.moveToPosition(p - 1)) {
                previousDate = formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            cursor.moveToPosition(p);
            return previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate);
        }

        public final boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Keyed by number; a failed lookup is stored as null too, so the contact query runs at
         * most once per number while this adapter lives.
         */
        HashMap<String, String> nameCache = new HashMap<String, String>();
        HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
        /**
         * Outer fragment, exposed so the helper classes in this package can reach it.
         */
        final AccessNumberCallLogFragment fragment = AccessNumberCallLogFragment.this;
    }

    static final class ViewHolder {
        ImageView typeIcon;
        ImageView contactImage;
        CheckBox checkBox;
        TextView nameText;
        TextView dateHeader;
        TextView numberText;
        LinearLayout logItem;
        TextView durationText;
        TextView timeText;
        LinearLayout headerSpec;
        boolean showHeader;
        long callId;
    }

    /**
     * Entering delete mode needs a loaded cursor with at least one row; calling again while in it
     * leaves the mode.
     */
    public final void toggleDeleteMode() {
        if (inDeleteMode == false) {
            if (cursor != null && cursor.getCount() != 0) {
                inDeleteMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckBox.setChecked(false);
                // Marks the activity's delete button with the alternate icon while rows are being
                // picked.
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
                adapter.notifyDataSetChanged();
            }
        } else {
            exitDeleteMode();
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object cursorLoader) {
        Cursor cursor = (Cursor) cursorLoader;
        // changeCursor closes the cursor it replaces.
        adapter.changeCursor(cursor);

        // Example: previousCount 50 and a page-2 load of 73 rows restores the scroll place, stores
        // 73 and moves to page 3; a later load still at 73 sets reachedEnd. An empty log gives 0
        // equal to 0, so reachedEnd is set at once.
        if (totalCount != previousCount) {
            listView.setSelectionFromTop(savedFirstPosition, savedTop);
            previousCount = totalCount;
            page++;
            reachedEnd = false;
        } else {
            reachedEnd = true;
        }
    }

    /**
     * Every init and restart gets a new CallLogCursorLoader, which reads page when it runs.
     */
    public final Loader onCreateLoader(int id, Bundle args) {
        return new CallLogCursorLoader(this, getActivity());
    }

    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Inflates the row menu whose delete item onContextItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader's data goes away.
        adapter.changeCursor(null);
    }

}
