/*
 * Shows one contact's photo, name, phone numbers and favourite star, using the contact id and name
 * from the intent extras. Tapping a number row keeps its digits and reveals the options panel,
 * whose call, SMS and IMS buttons send a local broadcast and close the screen. The photo is scaled
 * to the screen width and cropped to a 160dp middle band. Dragging down widens the crop in 5dp
 * steps and lifting the finger restores it. A receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.elvalio.itelmobiledialer.phonebook;

import app.media.send.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import database.PhoneNumberEntry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

    private LinearLayout optionsLayout = null;
    private ImageButton favButton = null;
    private String contactName = null;
    /**
     * Set from the "_id" extra, with -1 when the extra is missing.
     */
    private Long contactId = null;
    /**
     * Digits of the number chosen by a row click, read by the option buttons.
     */
    private String selectedNumber = "";
    private GestureDetector gestureDetector;
    private ListView phoneNumberList;
    /**
     * Pixel rows cut from both the top and the bottom of the scaled photo.
     */
    private int imageOffset;
    private float scaledHeight;
    private float screenWidth;
    private Bitmap contactBitmap = null, croppedBitmap = null;
    /**
     * Set by onScroll and cleared on ACTION_UP so the crop is reset only after a drag.
     */
    private boolean scrolling = false;
    private ImageView contactImage;

    private BroadcastReceiver receiver = new ShowDetailsReceiver();

    /**
     * Row holder kept as the row view's tag; rawNumber lets the click handler read the row's
     * current number from the view without a position.
     */
    static final class NumberViewHolder {
        String rawNumber;
        TextView numberView;
        TextView typeView;
    }

    private final class NumberListAdapter extends ArrayAdapter<PhoneNumberEntry> {
        public NumberListAdapter(Context context, ArrayList<PhoneNumberEntry> arrayList) {
            super(context, R.layout.phonebook_number_row, arrayList);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            NumberViewHolder holder;
            View rowView;
            // Recycled rows keep their holder in the tag, so only new rows are inflated and looked
            // up.
            if (convertView == null) {
                rowView = getLayoutInflater().inflate(R.layout.phonebook_number_row, parent, false);

                holder = new NumberViewHolder();
                holder.numberView = (TextView) rowView.findViewById(R.id.number);
                holder.typeView = (TextView) rowView.findViewById(R.id.type);

                final ImageView callFreeView = (ImageView) rowView.findViewById(R.id.callfree);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (NumberViewHolder) rowView.getTag();
            }

            holder.rawNumber = getItem(position).number;

            holder.numberView.setText(getItem(position).number);
            holder.typeView.setText(getItem(position).type);

            final int callFree = getItem(position).callFree;
            // The listener is set again on every bind, and rawNumber is updated above, so a
            // recycled row reports its current number.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NumberViewHolder holder = (NumberViewHolder) v.getTag();
                    // All non-digits are stripped, so "+1 (555) 010" becomes "1555010".
                    selectedNumber = holder.rawNumber.replaceAll("\\D", "");
                    optionsLayout.setVisibility(View.VISIBLE);
                    View buttonsLayout = findViewById(R.id.options_buttons);

                    // The list stops taking clicks while the panel is open; onBackPressed
                    // re-enables it.
                    phoneNumberList.setClickable(false);
                }
            });

            return rowView;
        }
    }

    /**
     * A lookup that throws counts as not favourite, so the star shows as off.
     */
    private void updateFavouriteIcon() {
        boolean isFavourite = false;

        try {
            isFavourite = ContactUtils.isFavourite(this, contactId + "");
        } catch (Exception e) {
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
        }

        if (isFavourite) {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }
    }

    /**
     * mode is the extra's key and number its value; LocalBroadcastManager delivers only to
     * receivers registered in this app's process.
     */
    private void sendDialerIntent(String mode, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(mode, number);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Converts dp to pixels with a 160 dpi baseline, never returning less than 1.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // At 480 dpi, 160dp gives 160 × 3 = 480 px.
        float value = valueInDp * (metrics.densityDpi / 160f);
        if (value < 1) value = 1;
        return value;
    }

    /**
     * The first Back closes an open options panel; only a second Back leaves the screen.
     */
    @Override
    public final void onBackPressed() {
        if (optionsLayout.getVisibility() == View.VISIBLE) {
            optionsLayout.setVisibility(View.GONE);
            phoneNumberList.setClickable(true);
        } else {
            super.onBackPressed();

        }
    }

    /**
     * The buttons sit in the options panel, which starts hidden and is shown only by a row click,
     * so selectedNumber holds a row's number here.
     */
    @Override
    public void onClick(View v) {
        selectedNumber = selectedNumber.replaceAll("\\D", "");
        switch (v.getId()) {
            case R.id.call_button:
                sendDialerIntent("startcall", selectedNumber);
                finish();
                Log.d("Call", selectedNumber);
                break;

            case R.id.ims_button:
                sendDialerIntent("startims", selectedNumber);
                finish();
                Log.d("Call", selectedNumber);
                break;

            case R.id.sms_button:
                sendDialerIntent("startsms", selectedNumber);
                finish();
                Log.d("Call", selectedNumber);
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_show_details);
        Handler handler = new Handler(getMainLooper());
        contactName = getIntent().getStringExtra("name");
        contactId = getIntent().getLongExtra("_id", -1);

        String lookup = getIntent().getStringExtra("lookup");

        optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
        optionsLayout.findViewById(R.id.call_button).setOnClickListener(this);
        optionsLayout.findViewById(R.id.sms_button).setOnClickListener(this);
        optionsLayout.findViewById(R.id.ims_button).setOnClickListener(this);
        // The options panel stays hidden until a number row is tapped.
        optionsLayout.setVisibility(View.GONE);
        LinearLayout showDetailsLayout = (LinearLayout) findViewById(R.id.show_details);

        // The filter's broadcasts go to ShowDetailsReceiver until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        favButton = (ImageButton) findViewById(R.id.fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // Toggles the STARRED column on the Contacts row with this id, based on the
                // current state from ContactUtils.
                if (!ContactUtils.isFavourite(ShowDetailsActivity.this, contactId + "")) {
                    ops.add(ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
                            .withSelection(Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                            .withValue(Contacts.STARRED, "1")
                            .build());
                    Log.d("Favourite", "Adding");
                } else {
                    ops.add(ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
                            .withSelection(Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                            .withValue(Contacts.STARRED, "0")
                            .build());
                    Log.d("Favourite", "Removing");
                }
                // A failed batch is only printed; the icon is refreshed from stored data either
                // way, so it shows the real state.
                try {
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateFavouriteIcon();
            }
        });
        updateFavouriteIcon();

        ArrayList<PhoneNumberEntry> phoneEntries = ContactUtils.getPhoneNumbers(this, contactId + "");


        // The screen width in pixels sets the photo's scaled width.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;

        gestureDetector = new GestureDetector(this, this);

        contactImage = (ImageView) findViewById(R.id.contact_image);
        contactImage.setMinimumHeight(((int) dpToPx(this, 160)));
        Uri photoUri = ContactUtils.getPhotoUri(this, contactId);
        // When the stream cannot be opened or decoding yields no bitmap, the placeholder image is
        // used.
        if (photoUri != null) {
            BufferedInputStream stream = null;
            try {
                stream = new BufferedInputStream(getContentResolver().openInputStream(photoUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            contactBitmap = BitmapFactory.decodeStream(stream);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (contactBitmap == null) {
                contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
            }
        } else {
            contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        }

        // Scale images to the screen width, keeping their shape, then crop the middle part
        float imageScaleWidth = 1;
        // The scale keeps the aspect ratio: a 360×360 photo on a 720 px wide screen gets factor 2.
        if (contactBitmap.getWidth() != screenWidth) {
            imageScaleWidth = screenWidth / contactBitmap.getWidth();
        }

        // That example gives a height of 720 px.
        scaledHeight = contactBitmap.getHeight() * imageScaleWidth;
        contactBitmap = Bitmap.createScaledBitmap(contactBitmap, (int) screenWidth, (int) scaledHeight, false);
        // At 480 dpi the band is 480 px, so the offset is (720 − 480) / 2 = 120 px.
        imageOffset = (int) ((scaledHeight - dpToPx(this, 160)) / 2);
        // A photo shorter than the 160dp band has a negative offset, clamped to 0 so it is shown
        // whole.
        if (imageOffset <= 0) imageOffset = 0;

        // For the example this keeps rows 120 to 599, 480 px high; the result is kept so ACTION_UP
        // can restore it without cropping again.
        croppedBitmap = Bitmap.createBitmap(contactBitmap, 0, imageOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - imageOffset * 2);
        contactImage.setImageBitmap(croppedBitmap);

        TextView contactDisplayName = (TextView) findViewById(R.id.display_name);
        phoneNumberList = (ListView) findViewById(R.id.phoneno);

        contactDisplayName.setText(contactName);

        phoneNumberList.setAdapter(new NumberListAdapter(this, phoneEntries));

    }

    @Override
    protected final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {

    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    /**
     * GestureDetector reports distanceY as previous minus current position, so a negative value
     * means the finger moved down.
     */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = true;
        int stepDown = (int) dpToPx(this, 5);
        // Dragging down reveals more of the image
        if (distanceY < 0 && imageOffset >= stepDown) {
            // Each step shows 5dp more at both ends: at 480 dpi the offset goes from 120 to 105 px
            // and the crop from 480 to 510 px high. Steps stop once the offset is below one step,
            // so it never goes negative.
            imageOffset -= stepDown;
            contactImage.setImageBitmap(Bitmap.createBitmap(contactBitmap, 0, imageOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - imageOffset * 2));
        }
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * Receives only touches that no child view consumed; every event is passed on to the gesture
     * detector after the reset below.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.d("Debug", "on Up");
                // Restore the initial crop once the drag ends
                if (scrolling) {
                    scrolling = false;
                    // Recomputes the starting offset and shows the saved initial crop again.
                    imageOffset = (int) ((scaledHeight - dpToPx(this, 160)) / 2);
                    contactImage.setImageBitmap(croppedBitmap);
                }
                break;
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Marks in the shared AppState that the user navigated away from the app.
     */
    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppState.userLeftApp = true;
    }
}
