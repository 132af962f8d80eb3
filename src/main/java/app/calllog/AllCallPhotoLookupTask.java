/*
 * Sets a row's contact picture for one number, using the adapter's photo cache before asking
 * ContactUtils. It is queued from bindView next to the name lookup.
 */
package app.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.calllog.AllCallLogFragment.CallLogAdapter;
import app.calllog.AllCallLogFragment.ViewHolder;

final class AllCallPhotoLookupTask implements Runnable
{
    final String number;
    final ViewHolder holder;
    final CallLogAdapter adapter;
    AllCallPhotoLookupTask(CallLogAdapter callLogAdapter, String rowNumber, ViewHolder viewholder)
    {
        adapter = callLogAdapter;
        number = rowNumber;
        holder = viewholder;
    }
    @Override
    public final void run()
    {
        Bitmap contactImage;
        // A null photo from an earlier lookup is also cached, so containsKey is true and the
        // placeholder is shown without another query.
        if (adapter.photos.containsKey(this.number))
        {
            contactImage = adapter.photos.get(this.number);
        }
        else
        {
            contactImage = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), this.number);
            adapter.photos.put(this.number, contactImage);
        }
        
        if (contactImage == null) 
        {
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }
        else
        {
            holder.contactImage.setImageBitmap(contactImage);
        }
    }
}
