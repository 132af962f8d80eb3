/*
 * Shows the call history from TopUpDatabase as a paged list grouped by day, with a multi-select
 * delete mode. AllCallLogLoader fills the shared cursor and itemCount fields with page * 50 rows;
 * onLoadFinished swaps that cursor into CallLogAdapter and advances page. bindView restarts the
 * loader when the last loaded row is bound, until a load brings no new rows. Each bind posts name
 * and photo lookups to the fragment's Handler and attaches listeners that edit selectedIds, which
 * take_action then deletes. onActivityCreated reads rootView, so it must follow onCreateView.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import database.TopUpDatabase;
import androidx.cursoradapter.widget.CursorAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AllCallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener
{
    /**
     * One id for both initLoader and restartLoader, so a restart replaces the single loader
     * instead of adding another.
     */
    public static final int LOADER_ID = 0;
    private ListView listView = null;
	private Handler handler = null;
	/**
	 * Together with savedTop, this records the scroll spot during every bind, so onLoadFinished
	 * can put the list back after a larger cursor is swapped in.
	 */
	private int savedPosition = 0;
	/**
	 * One-based page count; the loader asks for page * 50 rows, so the value 3 requests 150.
	 */
	int page = 1;
	/**
	 * Row count of the newest cursor, written by the loader and read by bindView and the
	 * select-all handler.
	 */
	int itemCount = 0; 
	/**
	 * Count from the previous finished load; an unchanged count means the table has no more rows.
	 */
	private int lastItemCount = 0;
	private int savedTop = 0;
	private boolean allLoaded = false;
	CallLogAdapter adapter;
	private LinearLayout selectAllHeader;
	CheckBox selectAllBox;
	/**
	 * Ids of checked rows, created in onCreateView before any row can be bound.
	 */
	ArrayList<Long> selectedIds = null;
	/**
	 * Written by AllCallLogLoader and then passed to the adapter as the same object; the
	 * select-all handler walks it directly.
	 */
	Cursor cursor = null;
	private boolean selectionMode = false;
	private ViewGroup rootView = null;
	
    /**
     * The host is cast to RootActivity through getParent. The dial pad tab is shown first, and
     * getCurrentActivity is read after the switch; the cast expects that activity to be an
     * ITelMobileDialerGUI.
     */
    static void callNumber(AllCallLogFragment callLogFragment, String num)
    {
        RootActivity rootActivity = ((RootActivity) callLogFragment.getActivity().getParent());
        rootActivity.showDialpadTab();
        
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI)rootActivity.getCurrentActivity();
        dialer.setNumber(num);
    }
    
    /**
     * Cached views of one recycled row, stored as the row view's tag. callId is rewritten on each
     * bind, so listeners that look the holder up find the current call.
     */
    static final class ViewHolder
    {
        boolean showHeader;
        TextView dateHeader;
        TextView nameText;
        TextView numberText;
        TextView timeText;
        ImageView typeIcon;
        ImageView contactImage;
        LinearLayout headerLayout;
        LinearLayout itemLayout;
        TextView durationText;
        CheckBox checkBox;
        long callId;
    }
    
    /**
     * numberNames and photos are caches keyed by number and shared by every row. Misses are stored
     * too, as null, so each number is looked up at most once per adapter.
     */
    final class CallLogAdapter extends CursorAdapter 
    {
        HashMap<String, String> numberNames = new HashMap<String, String>();
        HashMap<String, Bitmap> photos = new HashMap<String, Bitmap>();
        // Owning fragment, used by the lookup tasks and listeners
        final AllCallLogFragment fragment = AllCallLogFragment.this;
        
		/**
		 * Starts with no cursor and without auto-requery; rows arrive only through changeCursor in
		 * onLoadFinished.
		 */
		public CallLogAdapter() 
		{
			super(getActivity(), null, false);
		}
		
	
		@Override
		public final boolean areAllItemsEnabled() 
		{
			return false;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor)
        {
		     if(cursor == null)
		         return;
		     
		     ViewHolder holder = (ViewHolder)view.getTag();
		     holder.showHeader = isNewDate(cursor); 
		     
		     // Captured on every bind, the first visible position and its top offset are what
		     // onLoadFinished restores.
		     savedPosition = listView.getFirstVisiblePosition();
		     View v = listView.getChildAt(0);
		     savedTop = (v == null) ? 0 : v.getTop();
		     
		     // Outside selection mode the boxes are hidden and unchecked; notifyDataSetChanged in
		     // the mode methods rebinds rows to apply this.
		     if(selectionMode)
		         holder.checkBox.setVisibility(View.VISIBLE);
		     else
		     {
		         holder.checkBox.setVisibility(View.GONE);
		         holder.checkBox.setChecked(false);
		     }
		          
             // Binding the last loaded row asks for the next page. With 30 rows in the table, the
             // first load gives 30 and page becomes 2; binding row 29 reloads asking for 100, gets
             // 30 again, and allLoaded turns true.
             if(cursor.getPosition() == itemCount-1 && !allLoaded)
             {
                 LoaderManager.getInstance(AllCallLogFragment.this).restartLoader(LOADER_ID, null, AllCallLogFragment.this);
             }
            
            if(holder.showHeader)
            {
                holder.headerLayout.setVisibility(View.VISIBLE);
                // Days are compared as formatted strings in the default locale and time zone;
                // "yesterday" is the day 86,400,000 ms before now.
                SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                Date dateL = new Date(date);
                String dateS = sdf.format(dateL);
                if(dateS.equals(sdf.format(new Date())))
                {
                    dateS = getString(R.string.today);
                }
                else if (dateS.equals(sdf.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000))))
                {
                    dateS = getString(R.string.yesterday);
                }
                holder.dateHeader.setText(dateS);
            }
            else
            {
                holder.headerLayout.setVisibility(View.GONE);
            }

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int minInSec = cursor.getInt(cursor.getColumnIndex("mininsec"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            long callId = cursor.getLong(cursor.getColumnIndex("_id"));
            // callId must be set before setChecked below. The listener left by the previous bind
            // fires on that call and reads callId through the tag; with the new id both of its
            // branches find nothing to change.
            holder.callId = callId;
            
            if(selectedIds.contains(callId))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            
            holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
            
            // Type 0 is outgoing, 1 incoming, 2 missed and 3 call-through; any other value keeps
            // whatever icon the recycled view last had.
            if(type == 1)
                holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
            else if(type == 0)
                holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
            else if(type == 2)
                holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
            else if(type == 3)
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
            
            // Both lookups run later on the same thread, once bindView returns, and fill the
            // holder from the adapter's caches.
            handler.post(new AllCallNameLookupTask(this, number, holder));
            handler.post(new AllCallPhotoLookupTask(this, number, holder));
                       
            // Call-through rows store plain seconds in duration; other rows also pass mininsec to
            // the formatter. Long.parseLong throws if the column is not a whole number.
            if (type == 3)
                holder.durationText.setText(DialerUtil.formatDurationSeconds(Long.parseLong(duration)).toString());
            else
                holder.durationText.setText(DialerUtil.formatDurationFromBytes(minInSec,  Long.parseLong(duration)).toString());
            
            // Fresh listeners each bind, so the click listener holds this row's number rather than
            // one from a row shown earlier in the view.
            holder.itemLayout.setOnClickListener(new AllCallItemClickListener(this, number, holder));
            holder.itemLayout.setOnLongClickListener(new AllCallItemLongClickListener());            
            holder.checkBox.setOnCheckedChangeListener(new AllCallCheckedChangeListener(this));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup viewGroup)
        {
            View view = AllCallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);
            ViewHolder viewHolder = new ViewHolder();
            
            viewHolder.checkBox = (CheckBox)view.findViewById(R.id.item_select);
            viewHolder.itemLayout = (LinearLayout)view.findViewById(R.id.log_item);
            viewHolder.showHeader = isNewDate(cursor); 
            viewHolder.dateHeader = (TextView) view.findViewById(R.id.header);
            viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.headerLayout = (LinearLayout) view.findViewById(R.id.header_spec);
            viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
            view.setTag(viewHolder);
            
            return view;
        }
        
        /**
         * Peeks at the previous row and then moves back, because bindView keeps reading columns at
         * the current position. Row 0 has no previous row, so prevDate is empty and a header
         * shows. Rows dated 3 Mar, 3 Mar, 2 Mar get headers at positions 0 and 2.
         */
        public final boolean isNewDate(Cursor cursor)
        { 
            int position = cursor.getPosition();
            String prevDate;
            
            SimpleDateFormat monthDate = new SimpleDateFormat("dd, MMM yyyy");
            String currDate = monthDate.format(cursor.getLong(cursor.getColumnIndex("date")));
            
            if(cursor.moveToPosition(position - 1))
            {
                prevDate = monthDate.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            else
            {
                prevDate = "";
            }
            
            cursor.moveToPosition(position);
            
            return (prevDate.equalsIgnoreCase("") || !currDate.equalsIgnoreCase(prevDate));
        }
    }
	
    /**
     * The Handler and adapter must exist before the loader starts; the start is posted to run on a
     * later pass of the main thread's message queue.
     */
    @Override
    public final void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        this.handler = new Handler();
        this.listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        
        handler.post(new InitLoaderTask(this));
    }
    
    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button takeAction = (Button)rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);

        selectAllHeader = (LinearLayout)rootView.findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox)rootView.findViewById(R.id.edit_option_select_all);  
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The click has already toggled the box. Checking it selects the ids of the first
                // itemCount rows, which are all loaded rows, and moves the cursor back to the
                // first row. Even so, take_action deletes the whole table while the box stays
                // checked.
                if(selectAllBox.isChecked())
                {
                    selectAllBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedIds.clear();
                    for(int i = 0; i < itemCount; i++)
                    {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                }
                else
                {
                    selectAllBox.setChecked(false);
                    selectedIds.clear();
                }
                // Rebinding makes each visible checkbox reflect the new contents of selectedIds.
                adapter.notifyDataSetChanged();
                
            }
        });

        selectedIds = new ArrayList<Long>();       
        return rootView;
    }
	
	@Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
         super.onCreateContextMenu(menu, v, menuInfo);
         MenuInflater inflater = this.getActivity().getMenuInflater();
         inflater.inflate(R.menu.context_menu_edit_options, menu);
    }
	
	/**
	 * The menu id is the adapter's row id, which CursorAdapter takes from the _id column. It is
	 * passed as text, in the same form as the comma list in onClick.
	 */
	@Override
    public final boolean onContextItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.delete_item)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if(info != null)
                TopUpDatabase.getInstance(getActivity()).deleteCallLogs(info.id + "");
            
            return true;
        }
        
        return false;
    }
	
	@Override
    public void onClick(View v)
    {
         if(v.getId() == R.id.take_action)
         {
             // Joins the selected ids with commas, so ids 4, 7 and 9 give "4,7,9"; with no
             // selection the clause stays empty.
             String deleteClause = "";
             for( int i = 0 ; i < selectedIds.size(); i++)
             {
                 if(deleteClause.length() == 0)
                     deleteClause = deleteClause + selectedIds.get(i);
                 else
                     deleteClause = deleteClause + "," + selectedIds.get(i);
             }
             
             if (selectAllBox.isChecked() == true) // Selecting all call logs can directly delete whole table.
             {
                 TopUpDatabase.getInstance(getActivity()).deleteAllCallLogs();
             } 
             else
                 TopUpDatabase.getInstance(getActivity()).deleteCallLogs(deleteClause);
             
             selectAllHeader.setVisibility(View.GONE);
             selectAllBox.setChecked(false);
             adapter.notifyDataSetChanged();
             
             // Clears selectedIds, hides the checkboxes and restores the delete icon, which the
             // two lines above do not.
             exitSelectionMode();
         }
    }
    
    /**
     * Does nothing outside selection mode. The delete_call_log view belongs to the activity, so
     * its icon is swapped through getActivity.
     */
    public final void exitSelectionMode()
    {
        if(selectionMode)
        {
            selectionMode = false;
            selectedIds.clear();
            selectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Selection mode is entered only when the current cursor has at least one row; a second call
     * leaves the mode.
     */
    public final void toggleSelectionMode()
    {
        if(!selectionMode)
        {
            if(cursor != null && cursor.getCount() != 0)
            {
                selectionMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllBox.setChecked(false);
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
                adapter.notifyDataSetChanged();
            }
        }
        else
            exitSelectionMode();
    }
    
	/**
	 * Leaving the screen drops any pending selection.
	 */
	@Override
    public final void onPause()
    {
        super.onPause();
        exitSelectionMode();
    }

    @Override
    public final void onDestroyView()
    {
        // Name and photo lookups still queued for this view's rows must not run once it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

	/**
	 * Creates the loader that queries the call logs in a background thread
	 * 
	 * @return the call log loader
	 */
	@Override
    public final Loader onCreateLoader(int id, Bundle args)
	{
        return new AllCallLogLoader(this, getActivity());
    }
    
    /**
     * Performs the operations when the background thread (AllCallLogLoader) sends a new Cursor back to the UI thread (AllCallLogFragment)
     * This Cursor holds the previous data + 50 more Call Logs
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {       
        // The data object is the cursor the loader also stored in the cursor field.
        Cursor newCursor = (Cursor) data;
       
        // CursorAdapter.changeCursor closes the cursor it replaces.
        adapter.changeCursor(newCursor);

        /* If the item count is still the same as last time, the end of the list has been reached. */

        if (itemCount != lastItemCount)
        {
            // Restores the scroll spot saved during binding, so the longer list does not jump to
            // the top.
            listView.setSelectionFromTop(savedPosition, savedTop);
            lastItemCount = itemCount;               
            page++;
            allLoaded = false;
        }
        else
        {
            allLoaded = true;
        } 
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        // Drops the adapter's cursor, closing it, once the loader's data is no longer valid.
        adapter.changeCursor(null);
    }
}
