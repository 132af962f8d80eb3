/*
 * Shows a searchable, date-grouped list of message history rows, where each row is either a single
 * number or a group, with an edit mode for selecting and deleting groups. onCreate starts loader
 * 0. GroupHistoryLoader then queries TopUpDatabase in the background, writes the cursor and its
 * count into this fragment's fields, and onLoadFinished hands that cursor to HistoryAdapter. The
 * adapter's bindView resolves names, photos and unread counts for each row, and records the scroll
 * position so a reload that changes the row count can restore it. selectedGroupIds holds the
 * selection and is shared by the row checkboxes, the select-all checkbox and the delete button.
 */
package app.groupmembers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import database.TopUpDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import androidx.cursoradapter.widget.CursorAdapter;

public class GroupHistoryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener {
    private ListView historyList;
    private HistoryAdapter adapter;
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    /**
     * The scroll position is captured in bindView and restored by onLoadFinished when the row
     * count changes. topOffset is the pixel top of the first visible child, or 0 when the list has
     * no children.
     */
    private int firstVisiblePosition = 0;
    /**
     * Row count of the latest cursor, written by GroupHistoryLoader rather than by this class.
     * previousCursorCount holds the value seen at the previous onLoadFinished.
     */
    int cursorCount = 0;
    private int previousCursorCount = 0;
    private int topOffset = 0;
    /**
     * True when the last load returned the same count as the one before it. bindView only restarts
     * the loader while this is false, so reloads stop once two loads in a row agree.
     */
    private boolean countUnchanged = false;
    private CheckBox selectAllCheckBox;
    /**
     * Group ids chosen in edit mode. The list is created in onCreateView and read by onClick,
     * bindView and the select-all listener.
     */
    private ArrayList<String> selectedGroupIds = null;
    EditText searchEdit;
    /**
     * Current filter text, null when the search box is empty. GroupHistoryLoader also overwrites
     * it from the edit box.
     */
    String searchQuery;
    /**
     * Latest cursor from the loader. The select-all listener also walks it, and toggleEditMode
     * checks its count.
     */
    Cursor cursor = null;
    private LinearLayout selectAllHeader;

    private boolean editMode = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Loader id 0 is the same id that the search watcher and bindView pass to restartLoader.
        // Its callbacks go to this fragment's onCreateLoader, onLoadFinished and onLoaderReset.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        // Joins the selected ids with commas, so ids a, b and c give "a,b,c". The separator is
        // added only once ids is non-empty.
        if (v.getId() == R.id.take_action) {
            String ids = "";
            for (int i = 0; i < selectedGroupIds.size(); i++) {
                if (ids.length() == 0) {
                    ids += selectedGroupIds.get(i);
                } else {
                    ids += "," + selectedGroupIds.get(i);
                }
            }
            // With select-all checked, deleteAllGroups is called instead of passing the joined id
            // list.
            if (selectAllCheckBox.isChecked()) {
                TopUpDatabase.getInstance(getActivity()).deleteAllGroups();
            } else {
                TopUpDatabase.getInstance(getActivity()).deleteGroups(ids);
            }
            ((RootActivity)((IMSFragmentActivity) getActivity()).getParent()).updateNotificationBadge();

            // Leaving edit mode clears the selection, hides the select-all header and rebinds the
            // rows.
            exitEditMode();
        }
    }

    /**
     * Restarts the loader when the search text changes, treating empty text as null.
     */
    private final class SearchTextWatcher implements TextWatcher {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            String newQuery = GroupHistoryFragment.this.searchEdit.getText().toString();
            if (TextUtils.isEmpty(newQuery)) {
                newQuery = null;
            }
            // Restarts only on a real change: null to null is skipped, as is an equal string. For
            // example, "ab" to "abc" reloads, and so does "ab" to empty text (null).
            if ((GroupHistoryFragment.this.searchQuery != null || newQuery != null)
                    && (GroupHistoryFragment.this.searchQuery == null
                    || !GroupHistoryFragment.this.searchQuery.equals(newQuery))) {
                GroupHistoryFragment.this.searchQuery = newQuery;
                LoaderManager.getInstance(GroupHistoryFragment.this).restartLoader(0, null, GroupHistoryFragment.this);
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new Handler();
        // rootView is set in onCreateView, which runs before this callback.
        historyList = (ListView) rootView.findViewById(R.id.ims_history);
        adapter = new HistoryAdapter();
        historyList.setOnScrollListener(new ListScrollListener(adapter));
        historyList.setAdapter(adapter);

        // Checking select-all copies every row's groupid from the current cursor into the
        // selection, and unchecking empties it. Afterward the rows are rebound so each row
        // checkbox matches the selection.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedGroupIds.clear();
                    // Walks cursorCount rows from the start, then rewinds to the first row.
                    for (int i = 0; i < cursorCount; i++) {
                        selectedGroupIds.add(cursor.getString(cursor.getColumnIndex("groupid")));

                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckBox.setChecked(false);
                    selectedGroupIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used by the create-group button.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK both data and its "selectednumbers" list are dereferenced, so the
                // picker must return them. The list is converted to a String array for the next
                // activity.
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
                Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                intent.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
                intent.putExtra("groupname", groupName);
                intent.putExtra("create_group", true);
                startActivity(intent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
        searchEdit = (EditText) rootView.findViewById(R.id.searchText);
        searchEdit.addTextChangedListener(new SearchTextWatcher());
        ImageButton createGroupButton = (ImageButton) rootView.findViewById(R.id.create_group_button);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(GroupHistoryFragment.this.getActivity(), IMSPeopleSelectionActivity.class);
                intent.putExtra("showgroupname", true);
                // Request code 1001 routes the picker's result back to onActivityResult.
                GroupHistoryFragment.this.startActivityForResult(intent, 1001);
            }
        });
        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        // The delete button uses this fragment's onClick, which acts only on the R.id.take_action
        // id.
        takeAction.setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectedGroupIds = new ArrayList<>();
        return rootView;
    }

    /**
     * Does nothing outside edit mode. Otherwise it clears the selection, hides the select-all
     * header and restores the normal delete icon on the host's delete_ims_log view.
     */
    public final void exitEditMode() {
        if (editMode) {
            editMode = false;
            selectedGroupIds.clear();
            selectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Enters edit mode only when the current cursor has rows; calling it again leaves through
     * exitEditMode. Entering unchecks select-all, shows its header and swaps the host's
     * delete_ims_log icon.
     */
    public final void toggleEditMode() {
        if (!editMode) {
            if (cursor.getCount() == 0) {
                return;
            }
            editMode = true;
            selectAllHeader.setVisibility(View.VISIBLE);
            selectAllCheckBox.setChecked(false);
            getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
            adapter.notifyDataSetChanged();
        } else {
            exitEditMode();
        }
    }

    /**
     * Cursor-backed adapter that starts with no cursor and receives each load through
     * changeCursor. Contact names and photos are cached per number, null results included, and
     * nothing in this class clears those caches.
     */
    private final class HistoryAdapter extends CursorAdapter {
        private HashMap<String, String> nameCache = new HashMap<>();
        private HashMap<String, Bitmap> photoCache = new HashMap<>();

        public HistoryAdapter() {
            // Passing false turns off the adapter's own auto-requery; new data arrives only
            // through changeCursor from the loader.
            super(GroupHistoryFragment.this.getActivity(), null, false);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public final View newView(final Context context, final Cursor cursor, final ViewGroup vg) {
            View view = GroupHistoryFragment.this.getLayoutInflater().inflate(R.layout.ims_history_items, null);
            ViewHolder holder = new ViewHolder();
            holder.headerText = (TextView) view.findViewById(R.id.pcl_header);
            holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
            holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
            holder.notificationText = (TextView) view.findViewById(R.id.notification);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
            view.setTag(holder);
            return view;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Saving the first visible position and its top offset on every bind lets
            // onLoadFinished restore the scroll after a reload that changes the row count.
            GroupHistoryFragment.this.firstVisiblePosition = GroupHistoryFragment.this.historyList.getFirstVisiblePosition();
            View firstChild = GroupHistoryFragment.this.historyList.getChildAt(0);
            if (firstChild == null) {
                GroupHistoryFragment.this.topOffset = 0;
            } else {
                GroupHistoryFragment.this.topOffset = firstChild.getTop();
            }

            if (editMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
                holder.selectBox.setChecked(false);
            }

            // Reload when the last row is bound and the previous load changed the count
            if (cursor.getPosition() == GroupHistoryFragment.this.cursorCount - 1 && !GroupHistoryFragment.this.countUnchanged) {
                // For example, with cursorCount 20, binding position 19 after a load that changed
                // the count restarts the loader. Once a load returns the same count,
                // countUnchanged ends the chain.
                LoaderManager.getInstance(GroupHistoryFragment.this).restartLoader(0, null, GroupHistoryFragment.this);
            }

            String number = cursor.getString(cursor.getColumnIndex("number"));
            String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
            final int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
            final long date = cursor.getLong(cursor.getColumnIndex("date"));
            final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            // The position is saved because the cursor is moved to the previous row below, and the
            // adapter shares this cursor, so it must be put back.
            int position = cursor.getPosition();

            String strDate = "";
            Format formatter = new SimpleDateFormat("dd, MMM yyyy");
            strDate = formatter.format(cursor.getLong(cursor.getColumnIndex("date")));

            String oldDate = "";
            // At position 0, moveToPosition(-1) returns false, so oldDate stays empty and the
            // first row always gets a header.
            if (cursor.moveToPosition(position - 1)) {
                oldDate = formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            cursor.moveToPosition(position);

            // A header is shown only when this row's formatted day differs from the previous
            // row's, so consecutive rows on the same day share one header.
            boolean headerRequired = true;
            if (!oldDate.equalsIgnoreCase("")) {
                if (strDate.equalsIgnoreCase(oldDate)) {
                    headerRequired = false;
                }
            }

            if (headerRequired) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
                String targetDate = sdf.format(date);

                // The header reads as the today or yesterday string when the formatted day matches
                // now or now minus 86400000 ms (24 hours). Otherwise the formatted day is shown.
                if (targetDate.equals(sdf.format(new Date()))) {
                    targetDate = GroupHistoryFragment.this.getString(R.string.today);
                } else if (targetDate.equals(sdf.format(new Date(System.currentTimeMillis() - 86400000L)))) {
                    targetDate = GroupHistoryFragment.this.getString(R.string.yesterday);
                }
                holder.headerText.setText(targetDate);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            // groupId is stored on the holder before setChecked. Any listener still attached from
            // an earlier bind therefore reads this row's id, and both branches below match the
            // selection, so that listener changes nothing.
            holder.groupId = groupId;
            if (selectedGroupIds.contains(groupId)) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }


            DateFormat strTime = DateFormat.getTimeInstance(DateFormat.SHORT);
            holder.timeText.setText(strTime.format(new Date(date)));

            // Type 0 gets the outgoing icon, and types 1 and 2 get the incoming one. Any other
            // value leaves whatever icon the recycled row already had.
            switch (messageType) {
                case 0:
                    holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
                    break;
                case 1:
                    holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
                    break;
                case 2:
                    holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
                    break;
            }

            String displayName;
            // containsKey is checked rather than the value, so a lookup that returned null is
            // cached too and not repeated.
            if (!nameCache.containsKey(number)) {
                displayName = ContactUtils.getContactName(GroupHistoryFragment.this.getActivity(), number);
                nameCache.put(number, displayName);
            } else {
                displayName = nameCache.get(number);
            }

            // Group rows show the group's name and member count, so three members give "3
            // Participants". Other rows show the contact name over the number, or the number over
            // the unknown label when no name is found.
            if (groupId != null) {
                holder.nameText.setText(TopUpDatabase.getInstance(GroupHistoryFragment.this.getActivity()).getGroupName(groupId));
                holder.numberText.setText(TopUpDatabase.getInstance(GroupHistoryFragment.this.getActivity()).getGroupMembers(groupId).length + " Participants");
            } else if (displayName != null && !displayName.equals("")) {
                holder.nameText.setText(displayName);
                holder.numberText.setText(number);
            } else {
                holder.nameText.setText(number);
                holder.numberText.setText(GroupHistoryFragment.this.getString(R.string.unknown));
            }

            Bitmap icon;
            if (!photoCache.containsKey(number)) {
                icon = ContactUtils.getContactPhoto(getActivity(), number);
                photoCache.put(number, icon);
            } else {
                icon = photoCache.get(number);
            }

            // Group rows use the group icon; other rows use the cached photo, or a placeholder
            // when there is none.
            if (groupId != null) {
                holder.contactImage.setImageResource(R.drawable.ic_action_group);
            } else if (icon != null) {
                holder.contactImage.setImageBitmap(icon);
            } else {
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }

            // The message text goes into durationText, with emoticons substituted.
            holder.durationText.setText(EmoticonUtils.addEmoticons(context, messageContent));

            // The unread count comes from the per-number or the per-group counter, and a count of
            // zero or less hides the badge.
            int newCount = 0;
            if (groupId == null) {
                newCount = TopUpDatabase.getInstance(GroupHistoryFragment.this.getActivity()).getUnreadCount(number);
            } else {
                newCount = TopUpDatabase.getInstance(GroupHistoryFragment.this.getActivity()).getGroupUnreadCount(groupId);
            }

            if (newCount > 0) {
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationText.setText("" + newCount);
            } else {
                holder.notificationText.setVisibility(View.GONE);
            }

            // Tapping the content opens SendMessageActivity for this row's group (with its
            // members) or for its number, then marks it read and refreshes the host badge. The
            // values are captured from this bind, and every bind sets a new listener.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("_id", rowId);
                    if (groupId != null) {
                        intent.putExtra("groupid", groupId);
                        intent.putExtra("selectednumbers", TopUpDatabase.getInstance(getActivity()).getGroupMembers(groupId));
                    } else {
                        intent.putExtra("number", number);
                    }
                    startActivity(intent);
                    if (groupId == null) {
                        TopUpDatabase.getInstance(getActivity()).markNumberAsRead(number);
                    } else {
                        TopUpDatabase.getInstance(getActivity()).markGroupAsRead(groupId);
                    }
                    ((RootActivity)((IMSFragmentActivity) getActivity()).getParent()).updateNotificationBadge();
                }
            });

            // Keeps selectedGroupIds in step with the row checkbox. Unchecking a selected row also
            // clears select-all, and checking adds the id only if it is not already present.
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row's ViewHolder is reached through the checkbox's grandparent, so the
                    // checkbox must stay two levels below the row root in ims_history_items.
                    View rowView = (View) buttonView.getParent().getParent();
                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    if (selectedGroupIds.contains(holder.groupId) && !isChecked) {
                        selectedGroupIds.remove(holder.groupId);
                        if (selectAllCheckBox.isChecked()) {
                            selectAllCheckBox.setChecked(false);
                        }
                    } else if (!selectedGroupIds.contains(holder.groupId) && isChecked) {
                        selectedGroupIds.add(holder.groupId);
                    }
                }
            });
        }
    }

    /**
     * Per-row view references plus the bound group id, which the checkbox listener reads back.
     */
    static final class ViewHolder {
        TextView headerText, nameText, numberText, timeText, durationText,
                notificationText;
        ImageView contactImage, typeIcon;
        LinearLayout contentLayout;
        LinearLayout headerLayout;
        CheckBox selectBox;
        String groupId;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Hides the keyboard from the search box when the fragment pauses.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning to the fragment always drops edit mode and the selection, then hides the
        // keyboard.
        exitEditMode();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // changeCursor closes the old cursor. The comparison uses cursorCount as set by the
        // loader: 10 rows then 12 restores the saved scroll and re-arms the bind-time reload,
        // while 12 then 12 marks the count unchanged.
        adapter.changeCursor((Cursor) data);
        if( cursorCount == previousCursorCount ) countUnchanged = true;
        else {
            historyList.setSelectionFromTop(firstVisiblePosition,topOffset);
            countUnchanged = false;
        }
        previousCursorCount = cursorCount;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Each restart builds a new loader bound to this fragment, and that loader reads and
        // writes the fragment's search and cursor fields.
        return new GroupHistoryLoader(this, getActivity());
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the cursor when the loader is reset, so the adapter stops using it.
        adapter.changeCursor(null);
    }
}
