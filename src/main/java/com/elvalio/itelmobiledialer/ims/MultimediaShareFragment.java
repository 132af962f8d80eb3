/*
 * Shows a grid of four sharing-option icons and reports the tapped option's position to the host
 * activity. onAttach stores the activity as an OnOptionClickedListener, onCreateView installs a
 * ShareOptionAdapter built from the activity, and each icon's click handler passes its grid
 * position to that listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

/**
 * A grid of multimedia sharing options. The activity must
 * implement OnOptionClickedListener.
 */
public class MultimediaShareFragment extends Fragment {

    /**
     * Assigned in onAttach and read by every icon's click handler.
     */
    private OnOptionClickedListener listener;
    /**
     * Receives the position of the tapped sharing option.
     */
    public interface OnOptionClickedListener {
        public void onOptionClicked(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnOptionClickedListener) activity;
        }
        catch (ClassCastException e) {
            // Fails at attach time with the activity's name rather than at the first tap.
            throw new ClassCastException(activity.toString() + " must implement OnOptionClickedListener");
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_multimedia_share, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.multimedia_share_grid_view);
        gridView.setAdapter(new ShareOptionAdapter(this.getActivity()));
        return view;
    }



    /**
     * The listener receives the index into iconIds, so reordering this array changes what each
     * position means to the host.
     */
    private final class ShareOptionAdapter extends BaseAdapter {

        public Integer[] iconIds = {R.drawable.device_access_camera, R.drawable.device_access_video,
                R.drawable.ic_content_picture, R.drawable.collections_collection};

        private Context context;

        public ShareOptionAdapter(FragmentActivity fragmentActivity) {
            this.context = fragmentActivity;
        }

        @Override
        public final int getCount() {
            return iconIds.length;
        }

        @Override
        public final Object getItem(int position) {
            return iconIds[position];
        }

        @Override
        public final long getItemId(int position) {
            // Every item reports id 0, so ids cannot tell options apart; callers must use the
            // position.
            return 0;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh cell and never reuses convertView. Passing parent with
            // false gives the cell the grid's layout parameters without attaching it twice.
            View view = LayoutInflater.from(context).inflate(R.layout.multimedia_sharing_grid_item, parent, false);
            ImageButton imageButton = (ImageButton) view.findViewById(R.id.sharing_icon);
            imageButton.setImageResource(iconIds[position]);
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is final, so each button reports the index it was bound with.
                    listener.onOptionClicked(position);
                }
            });
            return view;
        }
    }
}
