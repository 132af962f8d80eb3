/*
 * Keeps the tab labels and action buttons of IMSFragmentActivity in step with the ViewPager, and
 * clears fragment modes while the user swipes. onPageSelected fires both for swipes and for the
 * setCurrentItem calls made by tab taps. It highlights the matching label, shows the action
 * buttons on pages 0 and 1 and hides them on page 2. Scroll-state changes end selection or edit
 * mode on the first two fragments.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
	/**
	 * Holds the activity whose package-private tab, button and fragment fields are restyled and
	 * called here.
	 */
	final IMSFragmentActivity activity;
	TabPageChangeListener(final IMSFragmentActivity activity){
		super();
		this.activity = activity; 
	}
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * The styling repeats IMSFragmentActivity.onClick so swipes and taps end in the same look.
     * Positions outside 0 to 2 change nothing.
     */
    @Override
    public void onPageSelected(int position) {
    	
        switch (position) {
            case 0:
                activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.white));
                activity.groupMessagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                
                IMSFragmentActivity.showActionButtons(activity);
                break;

            case 1:
                activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.groupMessagesTab.setTextColor(activity.getResources().getColor(android.R.color.white));
                activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                
                IMSFragmentActivity.showActionButtons(activity);
                break;

            case 2:
                activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.groupMessagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.white));
                
                // The status page has nothing to delete or create, so both buttons are hidden
                // there and shown again on the other pages.
                IMSFragmentActivity.hideActionButtons(activity);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Each state resets a single fragment. When a drag starts, group edit mode ends, and when
        // the pager comes to rest, message selection mode ends. So swiping away from messages ends
        // both modes, while the settling state does nothing.
        switch(arg0){
            case ViewPager.SCROLL_STATE_IDLE:
            	activity.messagesFragment.exitSelectionMode();
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
            	activity.groupMessagesFragment.exitEditMode();
                break;
            default:
                break;
        }
    }

}
