/*
 * Sets a row's contact image from the adapter's photoCache, or from ContactUtils on a cache miss,
 * storing even a null result so a number without a photo is not queried again.
 */
package app.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class VoipPhotoLookupTask implements Runnable {
    VoipPhotoLookupTask(VoipCallLogFragment.CallLogAdapter adapter1, String number1, VoipCallLogFragment.ViewHolder holder1) {
        adapter = adapter1;
        number = number1;
        holder = holder1;
    }

    @Override
    public final void run() {
        Bitmap bitmap;
        if (!adapter.photoCache.containsKey(number)) {
            bitmap = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), number);
            adapter.photoCache.put(number, bitmap);
        } else {
            bitmap = adapter.photoCache.get(number);
        }
        // A null bitmap, cached or fresh, shows the placeholder image, so a recycled row does not
        // keep the previous contact's picture.
        if (bitmap == null) {
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            holder.contactImage.setImageBitmap(bitmap);
        }
    }

    final VoipCallLogFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallLogFragment.ViewHolder holder;
}
