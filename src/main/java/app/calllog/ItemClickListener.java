package app.calllog;

import android.view.View;

import app.calllog.CallLogFragment2.CallLogAdapter;
import app.calllog.CallLogFragment2.ViewHolder;

final class ItemClickListener implements View.OnClickListener
{
    final String number;
    final ViewHolder holder;
    final CallLogAdapter adapter;
    ItemClickListener(CallLogAdapter callLogAdapter, String s, ViewHolder viewholder)
    {
        adapter = callLogAdapter;
        number = s;
        holder = viewholder;
    }
    @Override
    public void onClick(View v)
    {
        // Tapping a row puts its number into the dial pad. A stored "unknown" (in any case) uses
        // the text currently in the name line instead.
        if (this.number.equalsIgnoreCase("unknown"))
        {
            CallLogFragment2.callNumber(adapter.fragment, holder.nameText.getText().toString());
        }
        else
        {
            CallLogFragment2.callNumber(adapter.fragment, this.number);
        }
    }
}
