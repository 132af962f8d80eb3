/*
 * Runs on the fragment's main handler after a row binds, fetching the contact photo for the row's
 * number through the adapter's photoCache and setting it on the holder's image view.
 */
package app.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class AccessNumberPhotoLookupTask implements Runnable {

    final AccessNumberCallLogFragment.CallLogAdapter adapter;
    final AccessNumberCallLogFragment.ViewHolder holder;
    final String number;


    AccessNumberPhotoLookupTask(AccessNumberCallLogFragment.CallLogAdapter adapter, String number, AccessNumberCallLogFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public final void run() {
        Bitmap bitmap = null;

        // A miss queries contacts once and caches the result, even when it is null.
        if (adapter.photoCache.containsKey(number) == false) {
            bitmap = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), number);
            adapter.photoCache.put(number, bitmap);
        } else {
            bitmap = adapter.photoCache.get(number);
        }

        // No photo falls back to the placeholder image.
        if (bitmap == null) {
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            holder.contactImage.setImageBitmap(bitmap);
        }
    }
}
