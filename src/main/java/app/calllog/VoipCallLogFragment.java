/*
 * Shows the call log as a paged list with per-day headers and multi-select delete.
 * onActivityCreated builds the adapter and posts LoaderStarter, whose initLoader makes
 * onCreateLoader return a VoipCallLogLoader that reads pageNumber and sets totalCount.
 * onLoadFinished swaps in the cursor and, when the count grew, restores the saved scroll spot and
 * advances pageNumber. Binding the last loaded row restarts loader 0 for the next page. Each bind
 * posts name and photo lookups to the shared handler. In selection mode the checked _id values
 * collect in selectedIds, which the action button joins and passes to the database for deletion.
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

import androidx.cursoradapter.widget.CursorAdapter;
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

/**
 * This class is responsible for Call log loading, display, and user control such as selecting and removing call log items.
 * Call logs are loaded in a paging manner. When user reaches the last
 * item in the view, more content is loaded.
 */
public class VoipCallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    /**
     * Per-row view references plus row state, stored as the row view's tag; id and showHeader are
     * rewritten on every bind, so they always describe the row the view currently shows.
     */
    static final class ViewHolder {
        long id;
        TextView number;
        TextView name;
        TextView time;
        TextView duration;
        ImageView contactImage;
        CheckBox selectBox;
        LinearLayout logItem;
        LinearLayout headerSpec;
        TextView header;
        boolean showHeader;
        ImageView typeIcon;
    }

    /**
     * The adapter starts with no cursor; onLoadFinished and onLoaderReset supply or drop it
     * through changeCursor, and its two caches, keyed by phone number, last as long as the
     * adapter.
     */
    final class CallLogAdapter extends CursorAdapter {
        final VoipCallLogFragment fragment = VoipCallLogFragment.this;
        HashMap<String, String> nameCache;
        HashMap<String, Bitmap> photoCache;

        /**
         * Inflates a row and stores its child views in a ViewHolder set as the view's tag, which
         * bindView and the checkbox listener read back.
         */
        @Override
        public final View newView(Context context, Cursor cur, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // Inflating with a null parent means the list does not supply layout params from its
            // own settings.
            View view = VoipCallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);
            holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
            holder.logItem = (LinearLayout) view.findViewById(R.id.log_item);
            holder.showHeader = isFirstOfDay(cur);
            holder.header = (TextView) view.findViewById(R.id.header);
            holder.name = (TextView) view.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            holder.number = (TextView) view.findViewById(R.id.pcl_number);
            holder.time = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.headerSpec = (LinearLayout) view.findViewById(R.id.header_spec);
            holder.duration = (TextView) view.findViewById(R.id.pcl_duration);

            view.setTag(holder);
            return view;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // False tells the ListView not to assume every row is enabled; isEnabled keeps its
            // default, so each row still reports itself enabled.
            return false;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cur) {
            String number;
            String duration;
            int minInSec;
            int type;
            long date;

            if (cur == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            // Recomputed here because a recycled view may have been inflated for a different
            // position.
            holder.showHeader = isFirstOfDay(cur);

            // Saves the scroll position on every bind so onLoadFinished can put the list back where it was
            // after a page reload.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            firstVisibleTop = (v == null) ? 0 : v.getTop();
            // Checkboxes show only in selection mode; the selectedIds check further down sets the
            // final checked state either way.
            if (selectionMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
                holder.selectBox.setChecked(false);
            }

            // Load the next page once the last loaded item is shown
            if (cur.getPosition() == totalCount - 1) {
                // onLoadFinished sets noMoreItems when a load returned the same count as before, which stops
                // repeated requests at the real end.
                if (!noMoreItems) {
                    // For example, after the first load of 50 rows pageNumber is 2, so binding
                    // position 49 restarts loader 0 and the next load asks for 100 rows.
                    LoaderManager.getInstance(VoipCallLogFragment.this).restartLoader(0, null, VoipCallLogFragment.this);
                }
            }

            if (holder.showHeader) {
                holder.headerSpec.setVisibility(View.VISIBLE);
                // Formats to day precision, so equal strings mean the same calendar day; 86400000
                // ms back from now gives yesterday's date for the second comparison.
                DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
                String date2 = dateFormat.format(new Date(cur.getLong(cur.getColumnIndex("date"))));
                String today = dateFormat.format(new Date());
                String yesterday = dateFormat.format(new Date((new Date()).getTime() - 86400000));

                if (date2.equals(today)) {
                    date2 = VoipCallLogFragment.this.getString(R.string.today);
                } else if (date2.equals(yesterday)) {
                    date2 = VoipCallLogFragment.this.getString(R.string.yesterday);
                }
                holder.header.setText(date2);
            } else {
                holder.headerSpec.setVisibility(View.GONE);
            }

            number = cur.getString(cur.getColumnIndex("number"));
            duration = cur.getString(cur.getColumnIndex("duration"));
            minInSec = cur.getInt(cur.getColumnIndex("mininsec"));

            type = cur.getInt(cur.getColumnIndex("type"));
            date = cur.getLong(cur.getColumnIndex("date"));
            // Kept on the holder so VoipCheckedChangeListener can map this row's checkbox back to
            // its log.
            holder.id = cur.getLong(cur.getColumnIndex("_id"));

            // contains boxes the long to Long and compares by value, so a row's checked state
            // survives recycling and scrolling.
            if (selectedIds.contains(holder.id)) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }
            // Only the time of day shows here; the date is carried by the day header.
            holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

            // Type Icon
            if (type == 1) {
                holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
            } else if (type == 0) {
                holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
            } else if (type == 2) {
                holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
            }

            // Name and profile picture
            handler.post(new VoipNameLookupTask(this, number, holder));
            handler.post(new VoipPhotoLookupTask(this, number, holder));


            // Duration
            holder.duration.setText(DialerUtil.formatDurationFromBytes(minInSec, Long.parseLong(duration)).toString());
            // The duration column must hold a decimal millisecond count, since parseLong throws
            // otherwise. Example: 3725000 gives 3725 s, over 3600 so "1h:" with 125 left, over 60
            // so "02m:" with 5 left, then "05s", giving "Duration: 1h:02m:05s". Exactly 60 s is
            // not over 60, so it reads "Duration: 60s".
            StringBuilder durationText = new StringBuilder("Duration: ");
            long seconds = Long.parseLong(duration) / 1000L;
            if (seconds > 3600L) {
                durationText.append(seconds / 3600L);
                durationText.append("h:");
                seconds %= 3600L;
            }
            if (seconds > 60L) {
                long minutes = seconds / 60L;
                if (minutes < 10L) {
                    durationText.append('0');
                }
                durationText.append(minutes);
                durationText.append("m:");
                seconds %= 60L;
            }
            if (seconds < 10L) {
                durationText.append('0');
            }
            holder.duration.setText(durationText.append(seconds).append('s').toString());

            // Set Listeners
            holder.logItem.setOnClickListener(new VoipItemClickListener(this, number, holder));
            holder.logItem.setOnLongClickListener(new VoipItemLongClickListener());
            holder.selectBox.setOnCheckedChangeListener(new VoipCheckedChangeListener(this));
        }


        public CallLogAdapter() {
            super(VoipCallLogFragment.this.getActivity(), null, false);
            nameCache = new HashMap<String, String>();
            photoCache = new HashMap<String, Bitmap>();
        }

        /**
         * Compares this row's day with the previous row's by moving the cursor back one and then
         * restoring it, which bindView relies on because it reads the row at the cursor's current
         * position. At position 0 the move to -1 fails and date2 stays empty, so the first row
         * always gets a header. Format.format takes the boxed long as a Number, which
         * SimpleDateFormat reads as epoch milliseconds.
         */
        public final boolean isFirstOfDay(Cursor cur) {
            int position = cur.getPosition();

            String date1, date2;
            Format simpleDateFormat = new SimpleDateFormat("dd, MMM yyyy");
            date1 = simpleDateFormat.format(cur.getLong(cur.getColumnIndex("date")));

            if (cur.moveToPosition(position - 1)) {
                date2 = simpleDateFormat.format(cur.getLong(cur.getColumnIndex("date")));
            } else {
                date2 = "";
            }

            cur.moveToPosition(position);
            // Example: rows at 3 PM and 9 AM on the same day give equal strings, so the
            // later-positioned row gets no header.
            return date2.equalsIgnoreCase("") || !date1.equalsIgnoreCase(date2);

        }
    }

    public final static int zero = 0;
    private ListView listView;
    private Handler handler;
    /**
     * Scroll position captured in bindView and reapplied by onLoadFinished with
     * setSelectionFromTop, together with firstVisibleTop.
     */
    private int firstVisiblePosition;
    /**
     * pageNumber and totalCount are written by VoipCallLogLoader; each load asks for pageNumber * 50
     * rows, so page 3 requests 150.
     */
    int pageNumber;
    int totalCount;
    /**
     * Row count from the last load that grew; a load returning the same count marks the end of the
     * log.
     */
    private int previousCount;
    private int firstVisibleTop;
    private boolean noMoreItems;
    /**
     * Holds _id values of checked rows; created in onCreateView, so it is null until then.
     */
    ArrayList<Long> selectedIds;
    CallLogAdapter adapter;
    CheckBox selectAllBox;
    /**
     * toggleSelectionMode does nothing while this is null or empty, and the select-all handler
     * walks it by position.
     */
    Cursor cursor;
    /**
     * True while checkboxes and the select-all header are shown; toggleSelectionMode sets it and
     * hideSelectionBar clears it.
     */
    private boolean selectionMode;
    private ViewGroup rootView;
    private LinearLayout selectAllHeader;

    public VoipCallLogFragment() {
        // Starting at page 1 makes the first load ask for 50 rows.
        pageNumber = 1;
        totalCount = 0;
        firstVisiblePosition = 0;
        listView = null;
        handler = null;
        previousCount = 0;
        firstVisibleTop = 0;
        noMoreItems = false;
        selectionMode = false;
        rootView = null;
        cursor = null;
        selectedIds = null;
    }

    // Switches the parent activity to the dialer and hands it the number
    static void dialNumber(VoipCallLogFragment fragment, String number) {
        // The casts require getActivity()'s parent to be a RootActivity and, after showDialpadTab, its
        // current activity to be an ITelMobileDialerGUI.
        RootActivity parent = (RootActivity) fragment.getActivity().getParent();
        parent.showDialpadTab();
        ((ITelMobileDialerGUI) parent.getCurrentActivity()).setNumber(number);
    }

    /**
     * Needs rootView from onCreateView. The handler is created before the adapter because binding posts
     * lookups to it.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        handler = new Handler();

        listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        // A long press then opens the menu from onCreateContextMenu, and onContextItemSelected
        // receives the row's id through AdapterContextMenuInfo.
        registerForContextMenu(listView);

        // Posting defers initLoader until after this lifecycle callback returns.
        handler.post(new LoaderStarter(this));

    }

    /**
     * Deletes the checked logs and leaves selection mode. With select-all checked the id list
     * holds every log this page lists, so the other kind of call stays.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_action:
                String stringIds = "";
                for (int i = 0; i < selectedIds.size(); i++) {
                    // Joins the ids with commas, e.g. 4, 7 and 9 become "4,7,9"; with nothing
                    // checked the string stays empty.
                    stringIds = (stringIds.length() == 0 ? new StringBuilder("") : (new StringBuilder(stringIds)).append(",")).append(selectedIds.get(i)).toString();
                }
                TopUpDatabase.getInstance(getActivity()).deleteCallLogs(stringIds);
                selectAllHeader.setVisibility(View.GONE);
                selectAllBox.setChecked(false);
                adapter.notifyDataSetChanged();
                // hideSelectionBar also clears selectedIds, restores the delete icon and rebinds,
                // but only while selection mode is on.
                hideSelectionBar();
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case R.id.delete_item:
                long id;
                AdapterView.AdapterContextMenuInfo info;
                // info.id is the adapter's item id, which CursorAdapter takes from the _id column,
                // so exactly that one log is passed for deletion.
                info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
                if (info != null) {
                    id = info.id;
                    TopUpDatabase.getInstance(getActivity()).deleteCallLogs("" + id);
                }
                return true;
        }

        // Returning false for other items lets them go on to other handlers.
        return false;

    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button deleteButton = (Button) rootView.findViewById(R.id.take_action);
        deleteButton.setOnClickListener(this);

        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        // By the time onClick runs the box has already toggled, so isChecked gives its new state.
        selectAllBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectAllBox.isChecked()) {
                            selectAllBox.setChecked(true);
                            // Collects _id from the totalCount loaded rows, then rewinds. Unloaded
                            // pages are not added, and take_action deletes only the ids collected.
                            cursor.moveToFirst();
                            selectedIds.clear();
                            int i;
                            for (i = 0; i < totalCount; i++) {
                                selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                                cursor.moveToNext();
                            }
                            cursor.moveToFirst();
                        } else {
                            selectAllBox.setChecked(false);
                            selectedIds.clear();
                        }
                        // Rebinding makes every visible row's checkbox follow the updated
                        // selectedIds.
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        // Created after the listener is set, but the listener only runs on a click, which comes
        // after this method returns.
        selectedIds = new ArrayList<Long>();
        return rootView;
    }

    /**
     * No-op outside selection mode; otherwise forgets the checked rows, restores the normal delete
     * icon and rebinds rows so checkboxes hide.
     */
    public final void hideSelectionBar() {
        if (selectionMode) {
            selectionMode = false;
            selectedIds.clear();
            selectAllHeader.setVisibility(View.GONE);
            // delete_call_log lives in the activity's layout, so it is looked up through
            // getActivity rather than rootView.
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();
        }

    }

    public final void toggleSelectionMode() {
        if (!selectionMode) {
            // An unloaded or empty list cannot enter selection mode.
            if (cursor != null && cursor.getCount() != 0) {
                selectionMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllBox.setChecked(false);
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
                adapter.notifyDataSetChanged();
            }
        } else {
            hideSelectionBar();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Leaving the screen drops any selection and hides the checkboxes.
        hideSelectionBar();
    }

    @Override
    public final void onDestroyView() {
        // Name and photo lookups still queued for this view's rows must not run once it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        Cursor cur = (Cursor) obj;
        // changeCursor closes the previous cursor.
        adapter.changeCursor(cur);
        // Example: loads of 50, 100 and then 100 rows; the third equals previousCount, so
        // noMoreItems is set and bindView stops restarting the loader.
        if (totalCount != previousCount) {
            // Puts back the spot bindView saved, so the list does not jump to the top after the
            // new cursor arrives.
            listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
            previousCount = totalCount;
            pageNumber += 1;
            noMoreItems = false;
        } else {
            noMoreItems = true;
        }
    }


    /**
     * The id argument is ignored; every load is a VoipCallLogLoader reading the current pageNumber.
     */
    @Override
    public final Loader onCreateLoader(int i, Bundle args) {
        return new VoipCallLogLoader(this, getActivity());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        // The menu comes from context_menu_edit_options, and onContextItemSelected acts only on
        // delete_item.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, contextmenu);
    }


    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading from it.
        adapter.changeCursor(null);
    }

}
