/*
 * Keeps the call-log tab strip and the fragments' selection modes in step with a CallLogActivity's
 * ViewPager, reading and writing that activity's package-private views and fragments directly.
 * Each scroll state change resets the selection or delete mode of the page currently shown, and
 * each page selection restyles the three tabs so only the chosen one has the selected background
 * and white text.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Only registered when the three-page layout is built, so all three tab views and fragments
     * are set when callbacks arrive.
     */
    final CallLogActivity activity;

    TabPageChangeListener(CallLogActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // state is a scroll state, not a page: the page whose mode is reset is the current one.
        switch (activity.viewPager.getCurrentItem()) {

            case 0:
                if (this.activity.allCallFragment != null)
                {
                    activity.allCallFragment.exitSelectionMode();
                    break;
                }
                // Without the first fragment, falls through to the second one.
            case 1:
                activity.voipFragment.hideSelectionBar();
                break;
            case 2:
                activity.accessNumberFragment.exitDeleteMode();
                break;
        }
    }

    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Positions map to tabs as 0 all calls, 1 VoIP, 2 access number; any other position leaves
        // the tabs unchanged.
        switch (position) {
            case 0:
                activity.allCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                activity.voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                activity.allCallTab.setTextColor(activity.getResources().getColor(R.color.white));
                activity.voipCallTab.setTextColor(activity.getResources().getColor(R.color.black));
                activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.black));
                return;

            case 1:
                activity.allCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                activity.allCallTab.setTextColor(activity.getResources().getColor(R.color.black));
                activity.voipCallTab.setTextColor(activity.getResources().getColor(R.color.white));
                activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.black));
                return;

            case 2:
                activity.allCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                activity.allCallTab.setTextColor(activity.getResources().getColor(R.color.black));
                activity.voipCallTab.setTextColor(activity.getResources().getColor(R.color.black));
                activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.white));
                return;
        }

    }
}
