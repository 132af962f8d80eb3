/*
 * Builds and shows an alphabetical side index. The static builders turn sorted names from a cursor
 * or list into entries of {uppercased first letter, first row, last row}, the cursor version
 * grouping digits under "#". loadSideIndex stores entries and fills the layout with one weighted
 * TextView per shown letter, thinned to fit the height; onSizeChanged replays the stored entries
 * so a call made before layout renders once the view is sized.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;

public class CustomLinearLayout extends LinearLayout {

    /**
     * Starts empty so a resize before any load draws nothing.
     */
    private ArrayList<Object[]> indexEntries = new ArrayList<Object[]>();

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Names Al, Bo, Bz yield a placeholder {"", -1, -1}, then {A,0,0} when B starts and {B,1,2}
     * after the loop; dropping the placeholder leaves [{A,0,0},{B,1,2}]. count is the group's
     * first row plus one. A null or empty name stops the scan, closing the last group at the
     * previous row; an empty cursor gives an empty list.
     */
    public static ArrayList buildIndexFromCursor(Cursor cursor) {
        ArrayList entries = new ArrayList();
        cursor.moveToFirst();
        String delimiter = "";
        int row_num = 0;
        int count = 0;
        int colIndexName = cursor.getColumnIndex("display_name");
        Log.d("column Index", "" + colIndexName);
        if (cursor.moveToFirst()) {
            do {
                String first = cursor.getString(colIndexName);
                if (first == null || first.length() == 0)
                    break;
                first = first.substring(0, 1);

                if (first.charAt(0) >= '0' && first.charAt(0) <= '9') {
                    if (!"#".equalsIgnoreCase(delimiter)) {
                        entries.add(new Object[] { "#".toUpperCase(), count - 1, row_num - 1 });
                        delimiter = "#";
                        count = row_num + 1;
                    }
                } else {
                    // Comparison ignores case, so a and A form one group.
                    if (!first.equalsIgnoreCase(delimiter)) {
                        entries.add(new Object[] { delimiter.toUpperCase(), count - 1, row_num - 1 });
                        delimiter = first;
                        count = row_num + 1;
                    }
                }

                row_num++;
            } while (cursor.moveToNext());
        }
        entries.add(new Object[] { delimiter.toUpperCase(), count - 1, row_num - 1 });
        if (entries.size() > 0)
            entries.remove(0);

        return entries;
    }

    /**
     * Same grouping without the digit rule; every element must be a non-empty String, and row_num
     * plays the part of count.
     */
    public static ArrayList buildIndexFromList(ArrayList list) {
        ArrayList entries = new ArrayList();
        String delimiter = "";
        int i = 0;
        int row_num = 0;
        String first = "";
        for (i = 0; i < list.size(); i++) {

            first = ((String) list.get(i)).substring(0, 1);
            if (!first.equalsIgnoreCase(delimiter)) {
                entries.add(new Object[] { delimiter.toUpperCase(), row_num - 1, i - 1 });
                delimiter = first;
                row_num = i + 1;

            }
        }
        entries.add(new Object[] { delimiter.toUpperCase(), row_num - 1, list.size() - 1 });
        if (entries.size() > 0)
            entries.remove(0);
        return entries;
    }

    /**
     * Stores the entries but draws nothing until the view has a height. onSizeChanged calls it
     * again with the stored entries.
     */
    public final void loadSideIndex(ArrayList<Object[]> indexList) {
        // Side Index
        Log.v("In method", "Load Side Index");
        final int heightY = getHeight();
        Log.d("Side Index Height", "" + heightY);
        this.indexEntries = indexList;

        if (heightY <= 0) {
            return;
        }

        this.removeAllViews();

        Log.d("Index List Size", "" + indexList.size());

        int indexListSize = indexList.size();
        Log.d("Index List Size", "Index List Size : " + indexListSize);

        if (indexListSize > 0) {
            // A 400-pixel height gives 20 slots; 26 entries halve to 13, delta is 26/13 = 2 by
            // integer division, and i runs 1, 3, …, 25, showing every second letter. Under 20
            // pixels the slots are 0, halving reaches 0 and nothing is added after the old views
            // were removed.
            int unitaryHeight = (int) Math.floor(getHeight() / 20);
            int displayedChars = indexListSize;
            while (displayedChars > unitaryHeight) {
                displayedChars = displayedChars / 2;
            }

            if(displayedChars<=0)
            {
                return;
            }

            double delta = indexListSize / displayedChars;

            for (double i = 1; i <= indexListSize; i += delta) {
                Object[] tmpIndexItem = indexList.get(((int) i) - 1);
                String tmpLetter = tmpIndexItem[0].toString();

                TextView tmpTxtView = new TextView(this.getContext());
                tmpTxtView.setText(tmpLetter);
                tmpTxtView.setGravity(Gravity.CENTER);
                tmpTxtView.setTextSize(12);
                tmpTxtView.setTextColor(this.getResources().getColor(R.color.sidebar_text_color));
                // Weight 1 spreads the letters evenly along the layout.
                LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                tmpTxtView.setLayoutParams(params);
                this.addView(tmpTxtView);
            }
        }
    }


    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Replays the stored entries now that a height is known.
        loadSideIndex(indexEntries);
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }
}
