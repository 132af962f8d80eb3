/*
 * Dials a call-log row when it is tapped, handing a number to AllCallLogFragment.callNumber.
 */
package app.calllog;

import android.view.View;

import app.calllog.AllCallLogFragment.CallLogAdapter;
import app.calllog.AllCallLogFragment.ViewHolder;

final class AllCallItemClickListener implements View.OnClickListener
{
    final String number;
    final ViewHolder holder;
    final CallLogAdapter adapter;
    AllCallItemClickListener(CallLogAdapter callLogAdapter, String rowNumber, ViewHolder viewholder)
    {
        adapter = callLogAdapter;
        number = rowNumber;
        holder = viewholder;
    }
    @Override
    public void onClick(View v)
    {
        // When the stored number is "unknown" in any letter case, it dials whatever text the row's
        // name view shows at click time.
        if (this.number.equalsIgnoreCase("unknown"))
        {
            AllCallLogFragment.callNumber(adapter.fragment, holder.nameText.getText().toString());
        }
        else
        {
            AllCallLogFragment.callNumber(adapter.fragment, this.number);
        }
    }
}
