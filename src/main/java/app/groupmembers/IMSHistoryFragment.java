/*
 * Shows the message history as a list with search, a multi-select delete mode and a flow for
 * starting a group chat. HistoryCursorLoader writes the query result into this fragment's cursor
 * and itemCount fields, onLoadFinished hands that cursor to HistoryCursorAdapter, and bindView
 * both draws each row and restarts the loader when the last row is drawn. Row checkboxes and the
 * select-all box fill selectedNumbers and selectedGroupIds, which the take-action button uses for
 * deletion. Contact names and images are cached by number, and a local broadcast receiver
 * refreshes cached images.
 */
package app.groupmembers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import androidx.cursoradapter.widget.CursorAdapter;
import database.TopUpDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as its own loader callbacks and as the click listener of the take-action button; with the
 * raw Loader type, load results arrive as Object and are cast to Cursor.
 */
public class IMSHistoryFragment extends Fragment implements
LoaderManager.LoaderCallbacks, View.OnClickListener
{
    /**
     * Assigned in onCreateView and null until then; HistoryCursorLoader copies its text into
     * searchQuery before each query, which is why the loader checks it for null.
     */
    EditText searchText;
    /**
     * Current filter, where null or empty loads all messages; SearchTextWatcher stores null for
     * empty text so that an empty box staying empty does not restart the loader.
     */
    String searchQuery;
    private CursorAdapter historyAdapter;
    private ListView listView;
    /**
     * Identifies the one loader used by initLoader and by every restartLoader call.
     */
    public static final int LOADER_ID = 0;
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    /**
     * First visible row and its top offset in pixels, snapshotted on every bindView and reapplied
     * by onLoadFinished when a load changes the row count, so a reload keeps the user's place.
     */
    private int savedFirstPosition = 0;
    /**
     * Row count of the latest cursor, set by HistoryCursorLoader; bindView compares positions with
     * itemCount - 1 to find the last row, and the select-all loop walks this many rows.
     */
    int itemCount = 0;
    /**
     * Row count at the last scroll restore; onLoadFinished compares itemCount with it to tell
     * whether a load changed the list.
     */
    private int lastItemCount = 0;
    private int savedScrollOffset = 0;
    /**
     * True when the latest load returned the same row count as before; it stops bindView from
     * restarting the loader again on the last row, which would otherwise reload each time the list
     * end is drawn.
     */
    private boolean listUnchanged = false;
    
    private CheckBox selectAllCheckBox;
    private LinearLayout selectAllHeader;
    /**
     * Numbers of selected one-to-one rows and ids of selected group rows, created in onCreateView;
     * a null group id is never added, so selectedGroupIds.contains(null) stays false for
     * one-to-one rows.
     */
    private ArrayList<String> selectedNumbers = null;
    private ArrayList<String> selectedGroupIds = null;
    /**
     * Written by HistoryCursorLoader and the same cursor the adapter shows; the select-all handler
     * moves its position while walking it.
     */
    Cursor cursor = null;
    /**
     * When true, rows show their checkboxes; changed only through toggleSelectionMode and
     * exitSelectionMode.
     */
    private boolean selectionMode = false;
    
    /**
     * Caches filled by bindView and keyed by number, created in HistoryCursorAdapter's
     * constructor. A null name or image is stored like any other value, so a number with no
     * contact or picture is not looked up again; image entries are replaced only by
     * imageUpdateReceiver.
     */
    private HashMap<String, String> contactNames;
    private HashMap<String, Bitmap> contactImages;
    
    /**
     * Handles broadcasts carrying an "image_updated" extra with a number: it reloads that number's
     * 96 by 96 profile bitmap, overwrites the cache entry and redraws the list so rows show the
     * new image.
     */
    private BroadcastReceiver imageUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("image_updated"))
            {
                String number = extras.getString("image_updated");
                Bitmap bitmap = ProfileImageManager.loadProfileBitmap(96, 96, context, number);
                contactImages.put(number, bitmap);
                historyAdapter.notifyDataSetChanged();
            }
        }
    };
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Starts or reconnects to loader LOADER_ID with this fragment as callbacks; onCreateLoader
        // builds the HistoryCursorLoader.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        // Unregistered in onDestroy(); the action string must match the one the sender broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageUpdateReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
        searchText = (EditText) rootView.findViewById(R.id.searchText);
        // Each change to the search text may restart the loader through SearchTextWatcher.
        searchText.addTextChangedListener(new SearchTextWatcher());
        
        ImageButton createGroupButton = (ImageButton) rootView.findViewById(R.id.create_group_button);
        createGroupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the people picker with group-name entry; request code 1001 is the one
                // onActivityResult checks.
                Intent selectRecipient = new Intent(getActivity(), IMSPeopleSelectionActivity.class);
                selectRecipient.putExtra("showgroupname", true);
                startActivityForResult(selectRecipient, 1001);
            }
        });
        
        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);
        
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        // The selection lists are built here, so the select-all, row-checkbox and delete handlers
        // depend on onCreateView having run.
        selectedNumbers = new ArrayList<String>();
        selectedGroupIds = new ArrayList<String>();
        return rootView;
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1001)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // This local shadows the selectedNumbers field, which stays untouched; the picked
                // list is passed on as a String array together with the group name and a
                // create_group flag.
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
                Intent sendMessage = new Intent(getActivity(), SendMessageActivity.class);
                sendMessage.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
                sendMessage.putExtra("groupname", groupName);
                sendMessage.putExtra("create_group", true);
                startActivity(sendMessage);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public final void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);
        new Handler();
        // The list and adapter are set up here, after onCreateView has inflated rootView.
        listView = (ListView) rootView.findViewById(R.id.ims_history);
        historyAdapter = new HistoryCursorAdapter();
        listView.setOnScrollListener(new ListScrollListener(historyAdapter));
        listView.setAdapter(historyAdapter);
        
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click has already toggled the box, so isChecked gives the new state. Ticking
                // selects every row by walking the cursor: rows with a group id go to
                // selectedGroupIds, others to selectedNumbers. For rows g1, A, B the lists become
                // [g1] and [A, B]; a number on two rows is added twice. Unticking clears both
                // lists.
                if (selectAllCheckBox.isChecked())
                {
                    selectAllCheckBox.setChecked(true);
                    cursor.moveToFirst();
                    // Clearing first means rows ticked by hand before are not counted twice.
                    selectedNumbers.clear();
                    selectedGroupIds.clear();
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (cursor.getString(cursor.getColumnIndex("groupid")) != null)
                        {
                            selectedGroupIds.add(cursor.getString(cursor.getColumnIndex("groupid")));
                        }
                        else
                        {
                            selectedNumbers.add(cursor.getString(cursor.getColumnIndex(("number"))));
                        }
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                }
                else
                {
                    selectAllCheckBox.setChecked(false);
                    selectedNumbers.clear();
                    selectedGroupIds.clear();
                }
                // Redraws rows so bindView sets each checkbox from the updated lists.
                historyAdapter.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public final void onResume()
    {
        super.onResume();
        // Returning to this screen always leaves selection mode and discards any selection.
        exitSelectionMode();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened for the search box; onPause does the same on leaving.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }
    
    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;
        historyAdapter.swapCursor(cursor);
        // Restore the scroll position only when the number of rows changed
        if (itemCount != lastItemCount)
        {
            // Worked case: the first load returns 20 rows while lastItemCount is 0, so the saved
            // position is reapplied, lastItemCount becomes 20 and listUnchanged false; a later
            // load that also returns 20 only sets listUnchanged true.
            listView.setSelectionFromTop(savedFirstPosition, savedScrollOffset);
            lastItemCount = itemCount;
            listUnchanged = false;
        }
        else
        {
            listUnchanged = true;
        }
    }
    
    @Override
    public final void onLoaderReset(Loader loader)
    {
        historyAdapter.swapCursor(null);
    }
    
    @Override
    public final void onPause()
    {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }
    
    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate().
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageUpdateReceiver);
    }
    
    @Override
    public final Loader onCreateLoader(int id, Bundle args)
    {
        // The loader gets this fragment and writes searchQuery, cursor and itemCount directly into
        // it.
        return new HistoryCursorLoader(this, getActivity());
    }
    
    /**
     * Binds each cursor row to a recycled row view through ViewHolder, fetching contact names,
     * images, group details and unread counts as it goes.
     */
    private final class HistoryCursorAdapter extends CursorAdapter
    {
        
        public HistoryCursorAdapter()
        {
            // Starts with no cursor and without auto-requery; the cursor arrives via swapCursor in
            // onLoadFinished.
            super(IMSHistoryFragment.this.getActivity(), null, false);
            contactNames = new HashMap<String, String>();
            contactImages = new HashMap<String, Bitmap>();
        }
        
        @Override
        public final boolean areAllItemsEnabled()
        {
            return false;
        }
        
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = getLayoutInflater().inflate(R.layout.ims_history_items, null);
            ViewHolder holder = new ViewHolder();
            holder.headerView = (TextView) view.findViewById(R.id.pcl_header);
            holder.itemSelect = (CheckBox) view.findViewById(R.id.item_select);
            holder.nameLabel = (TextView) view.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            holder.numberLabel = (TextView) view.findViewById(R.id.pcl_number);
            holder.timeLabel = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.durationLabel = (TextView) view.findViewById(R.id.pcl_duration);
            holder.notificationBadge = (TextView) view.findViewById(R.id.notification);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
            // The checkbox listener finds this holder through buttonView.getParent().getParent(),
            // so the layout must keep the checkbox two levels below the row root that carries the
            // tag.
            view.setTag(holder);
            return view;
        }
        
        @Override
        public final void bindView(View view, Context context, final Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Every bind snapshots the list's first visible position and the top of its first
            // child, 0 if none, for onLoadFinished to restore after a reload.
            savedFirstPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedScrollOffset = (v == null) ? 0 : v.getTop();
            if (selectionMode)
                holder.itemSelect.setVisibility(View.VISIBLE);
            else
            {
                holder.itemSelect.setVisibility(View.GONE);
                holder.itemSelect.setChecked(false);
            }
            // Reload once the last row is bound, unless the last load brought no new rows
            if (cursor.getPosition() == itemCount - 1)
            {
                // For 20 rows, binding position 19 restarts the loader unless the previous load
                // left the count unchanged.
                if (!listUnchanged)
                {
                    LoaderManager.getInstance(IMSHistoryFragment.this).restartLoader(LOADER_ID, null, IMSHistoryFragment.this);
                }
            }
            
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
            int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            // Compares this row's day with the previous row's, both formatted as "dd, MMM yyyy".
            // On the first row moveToPosition(-1) returns false, previousDate stays empty and a
            // header is shown; the cursor is then returned to this row. Example: rows 4 and 5
            // dated on the same day give row 5 no header.
            int position = cursor.getPosition();
            SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String latestDate = sdf.format(cursor.getLong(cursor.getColumnIndex("date")));
            String previousDate = "";
            if (cursor.moveToPosition(position - 1))
            {
                previousDate = sdf.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            cursor.moveToPosition(position);
            // A date header is shown on the first row of each day
            boolean header = !previousDate.equalsIgnoreCase("") && latestDate.equalsIgnoreCase(previousDate) ? false : true;
            if (header)
            {
                holder.headerLayout.setVisibility(View.VISIBLE);
                SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
                String headerText = formatter.format(date);
                // Labels are chosen by comparing formatted day strings, so "today" means the same
                // calendar day as now and "yesterday" the day that contains now minus 86,400,000
                // ms (24 × 60 × 60 × 1000).
                if (headerText.equals(formatter.format(new java.util.Date())))
                {
                    headerText = IMSHistoryFragment.this.getString(R.string.today);
                }
                else if (headerText.equals(formatter.format(new java.util.Date(System.currentTimeMillis() - 24 * 60
                        * 60 * 1000))))
                {
                    headerText = IMSHistoryFragment.this.getString(R.string.yesterday);
                }
                holder.headerView.setText(headerText);
            }
            else
            {
                holder.headerLayout.setVisibility(View.GONE);
            }
            
            // The holder is updated before the checkbox is set, so the listener still attached
            // from the previous bind reads this row's number and group id; since its list already
            // matches the state being set, that call changes no list.
            holder.number = number;
            holder.groupId = groupId;
            
            if (!selectedNumbers.contains(number) && !selectedGroupIds.contains(groupId))
            {
                holder.itemSelect.setChecked(false);
            }
            else
            {
                holder.itemSelect.setChecked(true);
            }
            
            // Shows only the short time of day; the day itself comes from the date headers.
            holder.timeLabel.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                    new java.util.Date(date)));
            // Types 1 and 2 both get the incoming icon and type 0 the outgoing one.
            if (type == 1)
                holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
            else if (type == 0)
                holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
            else if (type == 2)
                holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
            
            String name;
            // Name lookups go through contactNames, so ContactUtils is asked at most once per
            // number for the life of the adapter.
            if (!contactNames.containsKey(number))
            {
                name = ContactUtils.getContactName(IMSHistoryFragment.this.getActivity(), number);
                contactNames.put(number, name);
            }
            else
            {
                name = contactNames.get(number);
            }

            // Group rows show the group name and "N Participants" from the member array length,
            // contact rows show name and number, and rows with no contact name show the number
            // with the unknown label.
            if (groupId != null)
            {
                holder.nameLabel.setText(TopUpDatabase.getInstance(IMSHistoryFragment.this.getActivity()).getGroupName(groupId));
                holder.numberLabel.setText(TopUpDatabase.getInstance(IMSHistoryFragment.this.getActivity()).getGroupMembers(groupId).length
                        + " Participants");
            }
            else if (name != null && !name.equals(""))
            {
                holder.nameLabel.setText(name);
                holder.numberLabel.setText(number);
            }
            else
            {
                holder.nameLabel.setText(number);
                holder.numberLabel.setText(getString(R.string.unknown));
            }
            
            Bitmap image;
            // Images are cached the same way and are loaded even for group rows, which then show
            // the group icon instead.
            if (!contactImages.containsKey(number))
            {
                image = ProfileImageManager.loadProfileBitmap(96, 96, context, number);
                contactImages.put(number, image);
            }
            else
            {
                image = contactImages.get(number);
            }

            if (groupId != null)
                holder.contactImage.setImageResource(R.drawable.ic_action_group);
            else if (image != null)
                holder.contactImage.setImageBitmap(image);
            else
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            
            TextView messageBox = holder.durationLabel;
            // The "[file]:" prefix marks a file transfer. Status 200 means done and 404 failed.
            // Outgoing (type 0) and incoming (types 1 and 2) treat any other status as ongoing.
            if (messageContent.startsWith("[file]:"))
            {
                if (type == 0)
                {
                    if (deliveryStatus == 200)
                        messageBox.setText(R.string.ft_sending_successful);
                    else if (deliveryStatus == 404)
                        messageBox.setText(R.string.ft_sending_failed);
                    else
                        messageBox.setText(R.string.ft_sending_ongoing);
                }
                else
                {
                    if (deliveryStatus == 200)
                        messageBox.setText(R.string.ft_receiving_sucessful);
                    else if (deliveryStatus == 404)
                        messageBox.setText(R.string.ft_receiving_failed);
                    else
                        messageBox.setText(R.string.ft_receiving_ongoing);
                }
                
            }
            else
            {
                // Plain messages go through EmoticonUtils before display.
                messageBox.setText(EmoticonUtils.addEmoticons(IMSHistoryFragment.this.getActivity(), messageContent));
            }
            
            TopUpDatabase messageTable = TopUpDatabase.getInstance(IMSHistoryFragment.this.getActivity());
            int unseenCount;
            // Unread counts are queried on every bind, per number for one-to-one rows and per
            // group id for group rows; zero or less hides the badge.
            if (groupId == null)
                unseenCount = messageTable.getUnreadCount(number);
            else
                unseenCount = messageTable.getGroupUnreadCount(groupId);
            if (unseenCount > 0)
            {
                holder.notificationBadge.setVisibility(View.VISIBLE);
                holder.notificationBadge.setText(unseenCount + "");
            }
            else
            {
                holder.notificationBadge.setVisibility(View.GONE);
            }
            // Each bind installs a new click listener over this row's final values. It opens
            // SendMessageActivity with the message id and either the group id and members or the
            // number, then marks that conversation read and refreshes the badge on RootActivity,
            // which requires the host activity to be an IMSFragmentActivity whose parent is a
            // RootActivity.
            holder.contentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(IMSHistoryFragment.this.getActivity(), SendMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("_id", messageId);
                    if (groupId != null)
                    {
                        intent.putExtra("groupid", groupId);
                        intent.putExtra("selectednumbers",
                                TopUpDatabase.getInstance(IMSHistoryFragment.this.getActivity()).getGroupMembers(groupId));
                    }
                    else
                    {
                        intent.putExtra("number", number);
                    }
                    startActivity(intent);
                    if (groupId == null)
                        TopUpDatabase.getInstance(IMSHistoryFragment.this.getActivity()).markNumberAsRead(number);
                    else
                        TopUpDatabase.getInstance(IMSHistoryFragment.this.getActivity()).markGroupAsRead(groupId);
                    ((RootActivity) (((IMSFragmentActivity) IMSHistoryFragment.this.getActivity()).getParent()))
                            .updateNotificationBadge();
                }
            });
            // Each bind replaces the listener, which keeps the two selection lists in step with
            // the checkbox.
            holder.itemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    View mainLayout = (View) buttonView.getParent().getParent();
                    ViewHolder holder = (ViewHolder) mainLayout.getTag();
                    // The holder's current groupId picks the list and its number or groupId is the
                    // key, so a listener left from an earlier bind of this view acts on the new row.
                    if (holder.groupId == null)
                    {
                        // Unticking a row removes it and unticks select-all; setChecked does not
                        // fire the select-all OnClickListener, so the lists keep the other rows
                        // and the delete button then deletes by list rather than deleting
                        // everything.
                        if (selectedNumbers.contains(holder.number)
                                && !isChecked)
                        {
                            selectedNumbers.remove(holder.number);
                            if (selectAllCheckBox.isChecked())
                            {
                                selectAllCheckBox.setChecked(false);
                            }
                        }
                        else if (!selectedNumbers.contains(holder.number)
                                && isChecked)
                        {
                            // Ticking adds the key only if absent, so repeated checks add no
                            // duplicates.
                            selectedNumbers.add(holder.number);
                        }
                    }
                    else
                    {
                        if (selectedGroupIds.contains(holder.groupId)
                                && !isChecked)
                        {
                            selectedGroupIds.remove(holder.groupId);
                            if (selectAllCheckBox.isChecked())
                            {
                                selectAllCheckBox.setChecked(false);
                            }
                        }
                        else if (!selectedGroupIds.contains(holder.groupId)
                                && isChecked)
                        {
                            selectedGroupIds.add(holder.groupId);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Holds the row's views, found once per inflated row, plus the number and group id of the row
     * last bound to it, which the checkbox listener reads.
     */
    static final class ViewHolder
    {
        TextView headerView;
        TextView nameLabel;
        TextView numberLabel;
        ImageView typeIcon;
        TextView timeLabel;
        TextView durationLabel;
        TextView notificationBadge;
        LinearLayout contentLayout;
        ImageView contactImage;
        LinearLayout headerLayout;
        CheckBox itemSelect;
        String number;
        String groupId;
    }
    
    /**
     * Only onTextChanged acts; the other two callbacks are empty.
     */
    private final class SearchTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s)
        {
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Empty text maps to null, and the loader restarts only when the filter differs from
            // searchQuery. Example: typing "a" into an empty box moves null to "a" and restarts;
            // deleting it moves back to null and restarts; an edit that leaves the text equal
            // restarts nothing.
            String newFilter = !TextUtils.isEmpty(searchText.getText().toString()) ? searchText.getText()
                    .toString() : null;
            if ((searchQuery == null && newFilter == null) || (searchQuery != null && searchQuery.equals(newFilter)))
                return;
            searchQuery = newFilter;
            LoaderManager.getInstance(IMSHistoryFragment.this).restartLoader(LOADER_ID, null, IMSHistoryFragment.this);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.take_action)
        {
            // Joins the selected numbers and the group ids into comma-separated strings: [A, B, C]
            // gives "A,B,C", and an empty list gives "".
            final String D = ",";
            String numbers = "";
            for (int i = 0; i < selectedNumbers.size(); i++)
            {
                numbers = numbers.length() == 0 ? numbers += selectedNumbers.get(i) : numbers + D
                        + selectedNumbers.get(i);
            }
            
            String groupIds = "";
            for (int i = 0; i < selectedGroupIds.size(); i++)
            {
                groupIds = groupIds.length() == 0 ? groupIds += selectedGroupIds.get(i) : groupIds + D
                        + selectedGroupIds.get(i);
            }
            // With select-all ticked, every stored number and group is deleted, whatever the
            // search filter shows; otherwise only the joined lists are passed to the database,
            // possibly as empty strings.
            if (selectAllCheckBox.isChecked())
            {
                TopUpDatabase.getInstance(getActivity()).deleteAllNumbers();
                TopUpDatabase.getInstance(getActivity()).deleteAllGroups();
            }
            else
            {
                TopUpDatabase.getInstance(getActivity()).deleteNumbers(numbers);
                TopUpDatabase.getInstance(getActivity()).deleteGroups(groupIds);
            }
            ((RootActivity) (((IMSFragmentActivity) getActivity()).getParent()))
                    .updateNotificationBadge();
            exitSelectionMode();
        }
    }

    /**
     * Does nothing unless selection mode is on; otherwise clears both lists, hides the select-all
     * header, puts back the delete icon on the host activity's delete_ims_log view and redraws so
     * rows hide their checkboxes.
     */
    public final void exitSelectionMode()
    {
        if (selectionMode)
        {
            selectionMode = false;
            selectedNumbers.clear();
            selectedGroupIds.clear();
            selectAllHeader.setVisibility(View.GONE);
            View btn = getActivity().findViewById(R.id.delete_ims_log);
            btn.setBackgroundResource(android.R.drawable.ic_menu_delete);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches selection mode on or off. Turning it on needs a non-empty cursor, shows the
     * select-all header unticked, sets the alternate delete icon and redraws so rows show their
     * checkboxes.
     */
    public final void toggleSelectionMode()
    {
        if (!selectionMode)
        {
            if (cursor.getCount() == 0)
                return;
            selectionMode = true;
            selectAllHeader.setVisibility(View.VISIBLE);
            selectAllCheckBox.setChecked(false);
            View btn = getActivity().findViewById(R.id.delete_ims_log);
            btn.setBackgroundResource(android.R.drawable.ic_delete);
            historyAdapter.notifyDataSetChanged();
        }
        else
        {
            exitSelectionMode();
        }
    }
}
