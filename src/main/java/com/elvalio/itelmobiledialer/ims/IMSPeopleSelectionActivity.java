/*
 * Picks people from the rows that PeopleCursorLoader loads through loader 0. onLoadFinished
 * filters those rows by mode into a MatrixCursor for the adapter. Taps toggle numbers in
 * selectedNumbers, and the search field restarts the loader after updating filterText. The static
 * current points at the resumed picker, so onProfileImageUpdated can redraw it. updatedImages
 * marks the numbers whose picture the next bind should load again.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import database.TopUpDatabase;
import image.ImageLoader;

/**
 * People picker for chats and groups. Extras: "showgroupname" shows a group name field,
 * "existingnumbers" are the numbers already in the chat, and "showonlygroupmembers" lists only
 * those numbers (removing people). Otherwise the existing numbers are left out of the list. The
 * result carries the checked numbers as "selectednumbers" and the name as "groupname".
 */
public class IMSPeopleSelectionActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Set in onResume and cleared in onPause only when it still points at this instance, so the
     * pause of an older picker cannot clear a newer one.
     */
    private static IMSPeopleSelectionActivity current;
    /**
     * Static, so it outlives any single picker; each number stays in it until a row for that
     * number is bound.
     */
    private static final HashSet<String> updatedImages = new HashSet<String>();

    /**
     * True when only group members are listed (removing people), false when existing members are
     * left out (adding people).
     */
    boolean restrictedMode;
    /**
     * Null while the search field is empty, otherwise its text.
     */
    String filterText;
    TopUpDatabase dbHelper;
    /**
     * Only searched with contains; the list from Arrays.asList is fixed-size.
     */
    private List<String> existingNumbers;
    /**
     * Kept in tap order without duplicates, because each tap either adds or removes the number.
     */
    private final ArrayList<String> selectedNumbers = new ArrayList<String>();
    private PeopleAdapter adapter;
    private EditText groupNameInput;
    private ImageLoader imageLoader;

    /**
     * Called after a profile picture was downloaded: an open picker shows the new picture.
     */
    public static void onProfileImageUpdated(String number) {
        // Recorded even when no picker is open, so the new picture is loaded when that number is
        // next bound.
        updatedImages.add(number);
        // Copied to a local first, so a concurrent onPause that clears current cannot null it
        // between the check and the use.
        final IMSPeopleSelectionActivity activity = current;
        if (activity != null) {
            // Posted to the UI thread because the adapter may only be changed there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_people_selection);
        dbHelper = TopUpDatabase.getInstance(this);
        restrictedMode = getIntent().getBooleanExtra("showonlygroupmembers", false);
        String[] existing = getIntent().getStringArrayExtra("existingnumbers");
        // Without the extra the list is empty, so add mode lists everyone and restricted mode
        // lists no one.
        existingNumbers = existing != null ? Arrays.asList(existing) : new ArrayList<String>();

        groupNameInput = (EditText) findViewById(R.id.people_group_name);
        // Hidden unless requested, yet the result still carries "groupname", as an empty string if
        // nothing was typed.
        groupNameInput.setVisibility(getIntent().getBooleanExtra("showgroupname", false) ? View.VISIBLE : View.GONE);

        imageLoader = new ImageLoader(this);
        imageLoader.setLoadingImage(BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image));
        imageLoader.start();

        ListView list = (ListView) findViewById(R.id.people_list);
        adapter = new PeopleAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem returns the cursor moved to the tapped row.
                Cursor cursor = (Cursor) adapter.getItem(position);
                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                // Tapping a number twice removes it again, so the list ends up with the numbers
                // tapped an odd number of times.
                if (selectedNumbers.contains(number)) {
                    selectedNumbers.remove(number);
                } else {
                    selectedNumbers.add(number);
                }
                // Redraws the rows so their checkboxes follow selectedNumbers.
                adapter.notifyDataSetChanged();
            }
        });

        ((EditText) findViewById(R.id.people_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterText = s.length() == 0 ? null : s.toString();
                // Discards the current results and builds a new loader through onCreateLoader,
                // using the same id 0 as initLoader.
                LoaderManager.getInstance(IMSPeopleSelectionActivity.this).restartLoader(0, null, IMSPeopleSelectionActivity.this);
            }
        });

        ((Button) findViewById(R.id.people_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, Done shows a toast and leaves the picker open.
                if (selectedNumbers.isEmpty()) {
                    Toast.makeText(IMSPeopleSelectionActivity.this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent result = new Intent();
                result.putStringArrayListExtra("selectednumbers", new ArrayList<String>(selectedNumbers));
                // The name is trimmed, so a name of only spaces comes back empty.
                result.putExtra("groupname", groupNameInput.getText().toString().trim());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        ((Button) findViewById(R.id.people_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points current at this picker, so image updates redraw it while it is in the foreground.
        current = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (current == this) {
            current = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the image loader's cache when the picker is destroyed.
        imageLoader.closeCache();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new PeopleCursorLoader(this, this);
    }

    /**
     * Keeps only the rows this mode lists: the existing numbers when removing people, everyone
     * else when adding.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor == null) {
            adapter.swapCursor(null);
            return;
        }
        // Copies the kept rows with the same column names; every value is read with getString, so
        // each column of the copy holds strings.
        MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
        int numberColumn = cursor.getColumnIndexOrThrow("number");
        if (cursor.moveToFirst()) {
            do {
                boolean existing = existingNumbers.contains(cursor.getString(numberColumn));
                // A row is kept when its membership matches the mode: when adding, a number not in
                // existingNumbers gives false == false and is kept; when removing, only existing
                // numbers give true == true.
                if (existing == restrictedMode) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = cursor.getString(i);
                    }
                    rows.addRow(row);
                }
            } while (cursor.moveToNext());
        }
        adapter.swapCursor(rows);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the rows when the loader is reset.
        adapter.swapCursor(null);
    }

    private final class PeopleAdapter extends CursorAdapter {

        PeopleAdapter(Context context) {
            // Starts with no cursor and no auto-requery; rows arrive only through swapCursor.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.ims_people_selection_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            ((TextView) view.findViewById(R.id.people_name)).setText(name == null || name.length() == 0 ? number : name);
            ((TextView) view.findViewById(R.id.people_number)).setText(number);
            ((CheckBox) view.findViewById(R.id.people_check)).setChecked(selectedNumbers.contains(number));
            // remove returns true only on the first bind after an update, so that bind alone
            // passes true.
            imageLoader.loadImage(number, (ImageView) view.findViewById(R.id.people_image), updatedImages.remove(number));
        }
    }
}
