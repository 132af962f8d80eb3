/*
 * Fills a history row's contact picture for one number on the thread it is posted to. A photo is
 * looked up once per number through ContactUtils and kept in the adapter's contactImages map. When
 * no photo is found, a placeholder drawable is shown.
 */
package com.elvalio.itelmobiledialer.sms;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class ContactImageRunnable implements Runnable {

    final SMSHistoryFragmentActivity.HistoryAdapter adapter;
    final String number;
    final SMSHistoryFragmentActivity.ViewHolder holder;

    ContactImageRunnable(SMSHistoryFragmentActivity.HistoryAdapter adapter, String number,
                         SMSHistoryFragmentActivity.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void run() {
        Bitmap bitmap;
        // Testing containsKey rather than the fetched value means a number without a photo is
        // looked up once, as long as the map keeps the null it is given.
        if (!adapter.contactImages.containsKey(number)) {
            bitmap = ContactUtils.getContactPhoto(adapter.activity, number);
            adapter.contactImages.put(number, bitmap);
        } else {
            bitmap = adapter.contactImages.get(number);
        }

        if (bitmap == null)
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            holder.contactImage.setImageBitmap(bitmap);
    }
}
