package app.calllog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Custom {@link FragmentPagerAdapter} that returns the Fragment at each position from a fixed list.
 */
public final class TabPagerAdapter extends FragmentPagerAdapter
{
    /**
     * The list is held by reference, not copied. The count is its size and position i returns its
     * i-th element, so the list order is the page order.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Constructor
     * 
     * @param fm {@link FragmentManager} to handle fragments
     * @param fragments {@link ArrayList} of Fragments
     */
    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final Fragment getItem(int position) {
        // position must be between 0 and size - 1, or get throws IndexOutOfBoundsException.
        return this.fragments.get(position);
    }
}
