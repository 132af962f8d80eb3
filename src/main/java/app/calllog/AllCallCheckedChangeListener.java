/*
 * Keeps the fragment's selectedIds in step with each row's checkbox, finding the row through the
 * checkbox's view hierarchy. A row is added only when checked and missing, and removed only when
 * unchecked and present, so repeated events never duplicate an id.
 */
package app.calllog;

import android.view.View;
import android.widget.CompoundButton;

import app.calllog.AllCallLogFragment.CallLogAdapter;
import app.calllog.AllCallLogFragment.ViewHolder;

final class AllCallCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final CallLogAdapter adapter;
    AllCallCheckedChangeListener(CallLogAdapter callLogAdapter)
    {
        adapter = callLogAdapter;
    }
    @Override
    public final void onCheckedChanged(CompoundButton v, boolean checked)
    {
        // The cast expects the checkbox to sit two levels below the row view that newView tagged
        // with its ViewHolder; callId is read at event time, so it names whichever call the row
        // currently shows.
        ViewHolder holder = (ViewHolder)((View)v.getParent().getParent()).getTag();
        if(adapter.fragment.selectedIds.contains(holder.callId) && (!checked))
        {
            adapter.fragment.selectedIds.remove(holder.callId);
            // Unchecking any row also clears select-all, because take_action treats a checked
            // select-all as "delete the whole table".
            if(adapter.fragment.selectAllBox.isChecked())
                adapter.fragment.selectAllBox.setChecked(false);
        }
        else if ((!adapter.fragment.selectedIds.contains(holder.callId)) && checked)
        {
            adapter.fragment.selectedIds.add(holder.callId);
        }
    }
}
