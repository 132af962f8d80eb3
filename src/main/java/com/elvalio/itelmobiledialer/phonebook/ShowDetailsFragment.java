/*
 * Shows one contact's details: the name, the photo as a parallax header, a favourite star, an edit
 * button and one row per phone number with call, SMS, IM and video actions. The contact arrives as
 * a bundle with "name" and "_id". onCreateView takes it from the arguments or from saved state, or
 * bindContact passes it in later once the views exist. Both paths fill the same views through
 * updateFavouriteState, ContactUtils.getPhoneNumbers, NumberAdapter and loadContactImage. Every
 * action ends in sendDialerIntent, which sends a local broadcast carrying a command and a number.
 * The phoneNumber field is shared: getView and row taps write it, and onClick reads it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.IntentHelper;
import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import database.PhoneNumberEntry;
import database.TopUpDatabase;

/**
 * Fragment implementation for displaying contact details.
 * Shows contact image, name, and phone numbers with call/SMS/IM options.
 */
public class ShowDetailsFragment extends Fragment implements android.view.View.OnClickListener {

    /**
     * True when neither getArguments() nor saved state supplied a contact bundle; in that case the views stay
     * empty until bindContact fills them.
     */
    public static boolean hasNoArgs;
    /**
     * Set only by bindContact and never cleared here; being static, one value is shared by every
     * instance of this fragment.
     */
    public static boolean dataLoaded;

    private TextView displayName;
    private ListView phoneList;
    private View rootView;
    private ImageButton favButton = null, editButton = null;
    private String contactName = null;
    /**
     * Null until a bundle is read, and -1 when the bundle has no "_id"; it is string-concatenated
     * for the ContactUtils lookups and unboxed in loadContactImage.
     */
    private Long contactId = null;
    private ImageView contactImage;
    private LinearLayout optionsLayout = null;
    /**
     * Holds digits only: getView writes the digits of each row it binds, a row tap writes that
     * row's digits, and onClick strips non-digits again before use.
     */
    private String phoneNumber = "";
    /**
     * The bundle last applied, kept so onSaveInstanceState can store it for restore.
     */
    private Bundle args;
    /**
     * One instance for the fragment's lifetime, so registerReceiver and unregisterReceiver see the
     * same object.
     */
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver();
    /**
     * Found in onCreateView only when a bundle exists there; otherwise loadContactImage looks it
     * up itself.
     */
    ParallaxScrollView scrollView;

    public ShowDetailsFragment() {
    }

    public void onCall(View v) {
    }

    public void onSMS(View v) {
    }

    public void onChat(View v) {
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);

        // The bundle from getArguments() wins over the saved copy. The saved copy is read under "dataKey",
        // the same key onSaveInstanceState writes it to.
        Bundle data = null;
        if (getArguments() != null)
            data = getArguments();
        else if (savedInstanceState != null)
            data = savedInstanceState.getBundle("dataKey");
        // Static, so each created instance overwrites the value that every other instance sees.
        hasNoArgs = data == null;

        if (!hasNoArgs) {
            args = data;
            contactName = data.getString("name");
            // A bundle without "_id" yields -1, which loadContactImage treats as no photo.
            contactId = data.getLong("_id", -1L);

        }
        new Handler(getActivity().getMainLooper());

        optionsLayout = rootView.findViewById(R.id.show_options_layout);
        optionsLayout.findViewById(R.id.call_button).setOnClickListener(this);
        optionsLayout.findViewById(R.id.sms_button).setOnClickListener(this);
        optionsLayout.findViewById(R.id.ims_button).setOnClickListener(this);
        // The options row starts hidden, and onClick hides it again after each action.
        optionsLayout.setVisibility(View.GONE);

        // Registered here and unregistered in onDestroyView; keep both calls on the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        displayName = rootView.findViewById(R.id.display_name);
        phoneList = rootView.findViewById(R.id.phoneno);
        favButton = rootView.findViewById(R.id.fav);
        editButton = rootView.findViewById(R.id.edit);

        // Reads the current starred state, then writes the opposite: for contactId 42 already
        // starred, one update with selection _id=42 sets STARRED to "0" and logs "Removing".
        favButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                String modeOfOperation;

                if (!ContactUtils.isFavourite(getActivity(), contactId + "")) {
                    ops.add(
                            ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                                    .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(contactId)})
                                    .withValue(ContactsContract.RawContacts.STARRED, "1")
                                    .build());
                    modeOfOperation = "Adding";
                } else {
                    ops.add(
                            ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                                    .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(contactId)})
                                    .withValue(ContactsContract.RawContacts.STARRED, "0")
                                    .build());
                    modeOfOperation = "Removing";
                }
                Log.d("Favourite", modeOfOperation);
                try {
                    getActivity().getContentResolver().
                            applyBatch(ContactsContract.AUTHORITY, ops);
                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed batch is only logged; this still runs, so the star shows whatever the
                // provider now reports.
                updateFavouriteState();
            }

        });

        editButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_EDIT);
                // Without a contact id there is nothing to edit, so the tap is ignored.
                if (contactId == null)
                    return;
                // For id 42 this appends 42 as the last path segment of Contacts.CONTENT_URI, and
                // ACTION_EDIT hands that URI to the system editor.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                i.setData(uri);
                startActivity(i);
            }

        });

        contactImage = rootView.findViewById(R.id.contact_image);

        // Both blocks run only when onCreateView found a bundle; otherwise bindContact fills these
        // views later.
        if (!hasNoArgs) {
            scrollView = rootView.findViewById(R.id.scrollView);
            loadContactImage();
        }

        if (!hasNoArgs) {
            updateFavouriteState();
            // The id is passed as a string, and each returned entry becomes one NumberAdapter row.
            ArrayList<PhoneNumberEntry> row = ContactUtils.getPhoneNumbers(getActivity(), contactId + "");
            displayName.setText(contactName);
            phoneList.setAdapter(new NumberAdapter(getActivity(), row));
        }

        return rootView;
    }

    /**
     * Any exception from the lookup leaves isFav false, so the star is shown off instead of the
     * error reaching the caller.
     */
    private void updateFavouriteState() {
        boolean isFav = false;
        try {
            isFav = ContactUtils.isFavourite(getActivity(), contactId + "");
        } catch (Exception e) {
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
        }
        if (isFav)
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        else
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
    }

    private void sendDialerIntent(String action, String number) {
        // Passes the fixed intent name, the command (startcall, startsms, startims or
        // startvideocall) and the number to IntentHelper.withExtra; LocalBroadcastManager delivers
        // the result only to receivers registered with it in this process.
        Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.dialerguiintent", action, number);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void loadContactImage() {
        Context context = getActivity();
        Bitmap photo = null;

        // contactId must be non-null here because it is unboxed; -1 skips the photo lookup and
        // leaves the current image.
        if (contactId >= 0) {
            Uri photoUri = ContactUtils.getPhotoUri(context, contactId);
            if (photoUri != null) {
                BufferedInputStream stream;
                try {
                    stream = new BufferedInputStream(context.getContentResolver().openInputStream(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    stream = null;
                }
                // With a null stream, BitmapFactory.decodeStream returns null, so photo stays null
                // and the close below is skipped.
                photo = BitmapFactory.decodeStream(stream);
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // When there is no photo, the view keeps whatever image the layout or a previous bind set.
        if (photo != null) {
            contactImage.setImageBitmap(photo);
        }
        // On the bindContact path onCreateView never looked up scrollView, so it is found here
        // before the parallax image is set.
        if (scrollView == null)
            scrollView = rootView.findViewById(R.id.scrollView);
        scrollView.setParallaxImage(contactImage);
    }

    public void onClick(View v) {

        // Strips every non-digit, so "+1 (555) 010-2030" becomes "15550102030"; unlike the row
        // buttons, no normalizeNumber is applied.
        phoneNumber = phoneNumber.replaceAll("\\D", "");

        // Ids other than the three option buttons send nothing but still hide the options row.
        switch (v.getId()) {
            case R.id.call_button:
                sendDialerIntent("startcall", phoneNumber);
                Log.d("Call", phoneNumber);
                break;
            case R.id.sms_button:
                sendDialerIntent("startsms", phoneNumber);
                Log.d("Call", phoneNumber);
                break;
            case R.id.ims_button:
                sendDialerIntent("startims", phoneNumber);
                Log.d("Call", phoneNumber);
                break;
        }
        optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Needs the views from onCreateView, since it writes displayName, phoneList and the image
     * without null checks; it repeats the bundle handling of onCreateView and then loads the
     * photo.
     */
    public void bindContact(Bundle data) {

        dataLoaded = true;
        args = data;
        contactName = data.getString("name");
        contactId = data.getLong("_id", -1);

        updateFavouriteState();
        ArrayList<PhoneNumberEntry> row = ContactUtils.getPhoneNumbers(getActivity(), contactId + "");
        displayName.setText(contactName);
        phoneList.setAdapter(new NumberAdapter(getActivity(), row));

        loadContactImage();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view registers once and
        // unregisters once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialpadReceiver);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when a bundle was applied; onCreateView reads it back under "dataKey" only
        // when no arguments are set.
        if (args != null)
            outState.putBundle("dataKey", args);
    }

    /**
     * Binds PhoneNumberEntry items to phonebook_number_row rows and recycles views through a
     * NumberRowHolder stored in each view's tag.
     */
    private final class NumberAdapter extends ArrayAdapter<PhoneNumberEntry> {

        public NumberAdapter(FragmentActivity context, ArrayList<PhoneNumberEntry> row) {
            super(context, R.layout.phonebook_number_row, row);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            NumberRowHolder holder = null;

            // A fresh row looks up its views once, and recycled rows reuse them through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ShowDetailsFragment.this.getActivity()).inflate(R.layout.phonebook_number_row, parent, false);

                holder = new NumberRowHolder();
                holder.number = convertView.findViewById(R.id.number);
                holder.type = convertView.findViewById(R.id.type);
                holder.callFree = convertView.findViewById(R.id.callfree);

                holder.smsButton = convertView.findViewById(R.id.sms_button);
                holder.imsButton = convertView.findViewById(R.id.ims_button);
                holder.videoCallButton = convertView.findViewById(R.id.video_call_button);

                holder.dividerOne = convertView.findViewById(R.id.divider_one);
                holder.dividerTwo = convertView.findViewById(R.id.divider_two);
                holder.dividerThree = convertView.findViewById(R.id.divider_three);

                convertView.setTag(holder);
            } else {
                holder = (NumberRowHolder) convertView.getTag();
            }

            // rawNumber keeps the number as displayed; digits are stripped only where a number is
            // compared or sent.
            holder.rawNumber = getItem(position).number;
            holder.number.setText(getItem(position).number);
            holder.type.setText(getItem(position).type);
            int callFreeFlag = getItem(position).callFree;

            // A row counts as an app user's number when features are enabled and TopUpDatabase
            // holds its digits; only such rows get the highlighted icon, the IM button and
            // possibly video.
            if (SIPProvider.featuresEnabled && TopUpDatabase.getInstance(getActivity()).containsNumber(holder.rawNumber.replaceAll("\\D", ""))) {
                holder.callFree.setImageResource(R.drawable.ic_phonebook_inaani);
                holder.imsButton.setVisibility(View.VISIBLE);//ims
                holder.dividerTwo.setVisibility(View.VISIBLE);
                // Video needs both device support and the STUN info's VIDEO flag.
                if (video.VideoSupport.isSupported() && SIPProvider.getStunInfo().VIDEO) {
                    holder.videoCallButton.setVisibility(View.VISIBLE);
                    holder.dividerThree.setVisibility(View.VISIBLE);
                } else {
                    holder.videoCallButton.setVisibility(View.GONE);
                    holder.dividerThree.setVisibility(View.GONE);
                }
            } else {
                holder.callFree.setImageResource(R.drawable.ic_phonebook_transparent);
                // Recycled rows may still show the buttons of an app user's row.
                holder.imsButton.setVisibility(View.GONE);
                holder.dividerTwo.setVisibility(View.GONE);
                holder.videoCallButton.setVisibility(View.GONE);
                holder.dividerThree.setVisibility(View.GONE);
            }

            // The SMS button depends only on global flags, not on whether the number belongs to an
            // app user.
            if (SIPProvider.featuresEnabled && SIPProvider.getStunInfo().SMS) {
                holder.smsButton.setVisibility(View.VISIBLE);
                holder.dividerOne.setVisibility(View.VISIBLE);
            } else {
                holder.smsButton.setVisibility(View.GONE);
                holder.dividerOne.setVisibility(View.GONE);
            }

            // Also overwrites the shared field, so after a list pass it holds the digits of the
            // last-bound row.
            phoneNumber = holder.rawNumber.replaceAll("\\D", "");
            // the row's own number, so each row's buttons act on that row
            final String rowNumber = phoneNumber;

            // Listeners are replaced on every bind, so a recycled button always acts on the row it
            // currently shows.
            holder.imsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    final NumberRowHolder statusHolder = (NumberRowHolder) view.getTag();
                    // IM and video calls send the number through normalizeNumber, while SMS sends the
                    // bare digits.
                    sendDialerIntent("startims", TopUpDatabase.getInstance(getActivity()).normalizeNumber(rowNumber));
                }
            });

            holder.videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final NumberRowHolder statusHolder = (NumberRowHolder) view.getTag();
                    sendDialerIntent("startvideocall", TopUpDatabase.getInstance(getActivity()).normalizeNumber(rowNumber));
                }
            });

            holder.smsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    final NumberRowHolder statusHolder = (NumberRowHolder) view.getTag();
                    sendDialerIntent("startsms", rowNumber);
                }
            });
            // The row's tag is its holder, so the call goes to the number this view now shows; the
            // digits also replace the shared phoneNumber.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final NumberRowHolder statusHolder = (NumberRowHolder) view.getTag();
                    phoneNumber = statusHolder.rawNumber.replaceAll("\\D", "");
                    sendDialerIntent("startcall", TopUpDatabase.getInstance(getActivity()).normalizeNumber(phoneNumber));
                }
            });

            return convertView;
        }
    }

    /**
     * Per-row view cache; rawNumber is the number bound most recently to the view that carries
     * this holder.
     */
    static final class NumberRowHolder {
        TextView number, type;
        ImageView callFree;
        String rawNumber;
        ImageButton smsButton, imsButton, videoCallButton;
        View dividerOne, dividerTwo, dividerThree;

    }
}
