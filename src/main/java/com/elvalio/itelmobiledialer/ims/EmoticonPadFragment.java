/*
 * Shows every emoticon from EmoticonUtils.emoticons in a grid whose column count follows the
 * screen width, and reports the tapped emoticon's index to the host activity. onAttach stores the
 * activity as the listener. onCreateView inflates the layout, sizes the grid and installs an
 * EmoticonAdapter. The adapter's getView binds each cell, and each cell's click handler calls that
 * stored listener, so the fragment must be attached before any cell is tapped.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;

/**
 * A grid of emoticons for the user to pick from. The activity must
 * implement OnEmoClickListener.
 */
public class EmoticonPadFragment extends Fragment {

    /**
     * Set once in onAttach and read by every cell's click handler; it stays null until the
     * fragment is attached.
     */
    private EmoticonPadFragment.OnEmoClickListener listener;
    private GridView emoGrid;

    /**
     * Takes the host activity as the EmoticonPadFragment.OnEmoClickListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (EmoticonPadFragment.OnEmoClickListener) activity;
        }
        catch (ClassCastException e) {
            // Rethrown with the activity's name so a host without the interface fails as soon as
            // it attaches, not at the first tap.
            throw new ClassCastException(activity.toString() + " must implement OnEmoClickListener");
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_emo_pad, container, false);
        emoGrid = (GridView) view.findViewById(R.id.emo_pad_grid);


        // Display.getSize reports the width in pixels, so the width is divided by 50dp converted
        // to pixels through the density.
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // one column per 50dp of screen width
        int numOfCols = (int)(size.x/ (50.0F * getResources().getDisplayMetrics().density));

        // With a 1080-pixel-wide display at density 3.0, 50dp is 150 pixels, so 1080 / 150 = 7.2
        // and the cast truncates this to 7 columns.
        emoGrid.setNumColumns(numOfCols);

        // The adapter keeps this list reference itself, so its count and items are read from the
        // shared list at each bind.
        EmoticonAdapter adapter = new EmoticonAdapter(EmoticonUtils.emoticons);
        emoGrid.setAdapter(adapter);

        return view;
    }




    /**
     * Caches the two child views of a cell so a recycled cell skips the findViewById lookups; it
     * is stored as the cell's tag.
     */
    private static final class EmoticonViewHolder {
        TextView shortcutText;
        ImageView iconView;
    }

    public interface OnEmoClickListener {
        public void onEmoClick(int emoCode);
    }


    /**
     * Inner, not static, because getView needs the fragment's activity for inflating and the
     * fragment's listener for clicks.
     */
    public final class EmoticonAdapter extends BaseAdapter {

        private ArrayList<Emoticon> emoticons;

        public EmoticonAdapter(ArrayList<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public final int getCount() {
            return emoticons.size();
        }

        @Override
        public final Object getItem(int position) {
            return emoticons.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position doubles as the id, so ids hold only while the list order stays the
            // same.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            EmoticonViewHolder emoticonViewHolder;
            // A new cell is inflated and its holder attached only when the grid offers no recycled
            // view. Otherwise the holder is read back from the tag set below.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.emoticons_layout, null);
                emoticonViewHolder = new EmoticonViewHolder();
                emoticonViewHolder.shortcutText = (TextView) convertView.findViewById(R.id.emo_shortcut);
                emoticonViewHolder.iconView = (ImageView) convertView.findViewById(R.id.emo_icon);

                convertView.setTag(emoticonViewHolder);
            }
            else {
                emoticonViewHolder = (EmoticonViewHolder) convertView.getTag();
            }

            // Declared final so the anonymous click handler can capture the emoticon bound at this
            // position.
            final Emoticon emoticon = emoticons.get(position);

            emoticonViewHolder.iconView.setImageResource(emoticon.iconRes);
            emoticonViewHolder.shortcutText.setText(emoticon.shortcut);

            // The click listener is reset on every bind because a recycled cell may have shown a
            // different emoticon. It reports the emoticon's index, its position in the list the chat looks up.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onEmoClick(emoticon.index);
                }
            });
            return convertView;
        }
    }

}
