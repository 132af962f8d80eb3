/*
 * Fills a row's name and number views for its phone number, checking the adapter's nameCache first
 * and storing each ContactUtils result, even null, so later rows with that number skip the lookup.
 */
package app.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class VoipNameLookupTask implements Runnable {
    @Override
    public final void run() {
        String name;
        if (!adapter.nameCache.containsKey(number)) {
            name = ContactUtils.getContactName(adapter.fragment.getActivity(), number);
            adapter.nameCache.put(number, name);
        } else {
            name = adapter.nameCache.get(number);
        }

        // With no contact name the number moves to the name line and the number line shows the
        // unknown text.
        if (name == null || name.equals("")) {
            holder.name.setText(number);
            holder.number.setText(adapter.fragment.getString(R.string.unknown));
        } else {
            holder.name.setText(name);
            holder.number.setText(number);
        }
    }

    final VoipCallLogFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallLogFragment.ViewHolder holder;

    VoipNameLookupTask(VoipCallLogFragment.CallLogAdapter adapter1, String number1, VoipCallLogFragment.ViewHolder holder) {
        adapter = adapter1;
        number = number1;
        this.holder = holder;
    }
}
