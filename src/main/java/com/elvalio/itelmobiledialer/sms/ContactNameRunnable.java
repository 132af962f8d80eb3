/*
 * Fills a history row's name and number lines for one number. It caches the ContactUtils lookup in
 * the adapter's contactNames map, keyed by number.
 */
package com.elvalio.itelmobiledialer.sms;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class ContactNameRunnable implements Runnable {

    final SMSHistoryFragmentActivity.HistoryAdapter adapter;
    final String number;
    final SMSHistoryFragmentActivity.ViewHolder holder;

    ContactNameRunnable(SMSHistoryFragmentActivity.HistoryAdapter adapter, String number,
                        SMSHistoryFragmentActivity.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void run() {
        String name;
        if (!adapter.contactNames.containsKey(number)) {
            name = ContactUtils.getContactName(adapter.activity, number);
            adapter.contactNames.put(number, name);
        }  else {
            name = adapter.contactNames.get(number);
        }

        // With no contact name, the number moves to the name line and the second line shows the
        // "unknown" string. For example, an unsaved number shows as "number / unknown" instead of
        // "name / number".
        if (name == null || name.equals("")) {
            holder.nameView.setText(number) ;
            holder.numberView.setText(R.string.unknown);
        } else {
            holder.nameView.setText(name);
            holder.numberView.setText(number);
        }
    }
}
