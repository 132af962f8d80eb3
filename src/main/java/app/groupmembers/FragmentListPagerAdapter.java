/*
 * Serves a fixed list of fragments to a view pager, one page per list entry, with the page count
 * and each page read straight from the list passed in.
 */
package app.groupmembers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class FragmentListPagerAdapter extends FragmentPagerAdapter {
   private ArrayList<Fragment> fragments;

   public FragmentListPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
      super(fm);
      this.fragments = fragments;
   }

   @Override
   public final int getCount() {
      return this.fragments.size();
   }

   @Override
   public final Fragment getItem(int position) {
      return this.fragments.get(position);
   }
}
