/*
 * Runs on the fragment's main handler after a row binds, resolving the row's number to a contact
 * name through the adapter's nameCache and filling the holder's two text views.
 */
package app.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class AccessNumberNameLookupTask implements Runnable {

    final AccessNumberCallLogFragment.CallLogAdapter adapter;
    final AccessNumberCallLogFragment.ViewHolder holder;
    final String number;


    AccessNumberNameLookupTask(AccessNumberCallLogFragment.CallLogAdapter adapter, String number, AccessNumberCallLogFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public final void run() {
        String name = null;

        // A miss queries contacts once and caches the result, null included.
        if (adapter.nameCache.containsKey(number) == false) {
            name = ContactUtils.getContactName(adapter.fragment.getActivity(), number);
            adapter.nameCache.put(number, name);
        } else {
            name = adapter.nameCache.get(number);
        }

        // With no name the number moves to the name line and the second line shows the unknown
        // string.
        if (name == null || name.equals("")) {
            holder.nameText.setText(number);
            holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
        } else {
            holder.nameText.setText(name);
            holder.numberText.setText(number);
        }
    }
}
