/*
 * Fills a row's name and number views for one number, using the adapter's name cache before asking
 * ContactUtils. The task runs on the Handler that bindView posts to.
 */
package app.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.calllog.AllCallLogFragment.CallLogAdapter;
import app.calllog.AllCallLogFragment.ViewHolder;

final class AllCallNameLookupTask implements Runnable
{
    final String number;
    final ViewHolder holder;
    final CallLogAdapter adapter;
    AllCallNameLookupTask(CallLogAdapter callLogAdapter, String rowNumber, ViewHolder viewholder)
    {
        adapter = callLogAdapter;
        number = rowNumber;
        holder = viewholder;
    }
    @Override
    public final void run()
    {
        String name;
        // A lookup that finds no contact is cached as well, so a number without a contact is
        // looked up only once.
        if (!adapter.numberNames.containsKey(this.number))
        {
            name = ContactUtils.getContactName(adapter.fragment.getActivity(), this.number);
            adapter.numberNames.put(this.number, name);
        }
        else
        {
            name = adapter.numberNames.get(this.number);
        }
        
        // With no usable name, the number goes in the name slot and the localized "unknown" text
        // in the number slot.
        if (name != null && !name.equals("")) 
        {
            holder.nameText.setText(name);
            holder.numberText.setText(this.number);
        } 
        else
        {
            holder.nameText.setText(this.number);
            holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
        }
    }
}
