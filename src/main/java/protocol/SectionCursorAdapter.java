package protocol;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A list over a cursor with a header row before each new day of its "date" column. Subclasses
 * write getView: a position of view type 0 is cursor row position - sectionOffsets.get(position);
 * a header position (type 1) shows sectionHeaders.get(position).
 */
public abstract class SectionCursorAdapter extends BaseAdapter {
    protected Cursor cursor;
    /** For a row position: the number of headers before it. */
    protected SparseIntArray sectionOffsets = new SparseIntArray();
    /** For a header position: the day it heads. */
    protected SparseArray<String> sectionHeaders = new SparseArray<String>();
    private int count;

    public SectionCursorAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    /** Takes a new cursor (or null) and places the day headers. */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        sectionOffsets = new SparseIntArray();
        sectionHeaders = new SparseArray<String>();
        count = 0;
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
        int dateColumn = cursor.getColumnIndex("date");
        String previousDay = null;
        int position = 0;
        for (int row = 0; cursor.moveToPosition(row); row++) {
            String day = format.format(new Date(cursor.getLong(dateColumn)));
            if (!day.equals(previousDay)) {
                sectionHeaders.put(position, day);
                position++;
                previousDay = day;
            }
            sectionOffsets.put(position, sectionHeaders.size());
            position++;
        }
        count = position;
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : count;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == 1) {
            return sectionHeaders.get(position);
        }
        cursor.moveToPosition(position - sectionOffsets.get(position));
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /** 0 for a cursor row, 1 for a day header. */
    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.indexOfKey(position) >= 0 ? 1 : 0;
    }
}
