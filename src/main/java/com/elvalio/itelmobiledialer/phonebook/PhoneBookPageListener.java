/*
 * Keeps the phone book's three tab headers in step with the ViewPager. On each page selection it
 * gives the matching tab the selected background drawable and white text, and gives the other two
 * the plain drawable and black text. Which tab counts as page 1 depends on whether SIPProvider's
 * stun info reports IM. It also hides the scroll_text view once the pager settles. All state lives
 * in the PhoneBookFragment passed in, and the listener only reads its views.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class PhoneBookPageListener implements ViewPager.OnPageChangeListener {
    /**
     * Owner of rootView and the allTab, subscribedTab and favouritesTab views; these must be set
     * before the pager fires events, or the calls below throw NullPointerException.
     */
    final PhoneBookFragment fragment;

    PhoneBookPageListener(PhoneBookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Once the pager is idle, scroll_text is hidden if it is visible. View.INVISIBLE keeps
        // the view's layout space.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Looked up on each idle event rather than cached; a layout without scroll_text
            // returns null and is skipped.
            View viewById = this.fragment.rootView.findViewById(R.id.scroll_text);
            if (viewById != null && viewById.getVisibility() == View.VISIBLE) {
                viewById.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public final void onPageScrolled(int position, float f, int i) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Positions 0, 1 and 2 each set all three backgrounds and text colours, so no earlier tab
        // keeps its selected look; any other position changes nothing.
        switch (position) {
            case 0:
                this.fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                this.fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                this.fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                // getResources needs the fragment to be attached to its activity when a page is
                // selected.
                this.fragment.allTab.setTextColor(this.fragment.getResources().getColor(R.color.white));
                this.fragment.subscribedTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                this.fragment.favouritesTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                break;
            case 1:
                // With the IM flag set, page 1 selects the middle subscribed tab; without it, page
                // 1 gets the same styling as page 2 and selects the favourites tab.
                if (SIPProvider.getStunInfo().IM) {
                    this.fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                    this.fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                    this.fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                    this.fragment.allTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                    this.fragment.subscribedTab.setTextColor(this.fragment.getResources().getColor(R.color.white));
                    this.fragment.favouritesTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                } else {
                    this.fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                    this.fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                    this.fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                    this.fragment.allTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                    this.fragment.subscribedTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                    this.fragment.favouritesTab.setTextColor(this.fragment.getResources().getColor(R.color.white));
                }
                break;
            // Page 2 always selects the favourites tab, whatever the IM flag.
            case 2:
                this.fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                this.fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                this.fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                this.fragment.allTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                this.fragment.subscribedTab.setTextColor(this.fragment.getResources().getColor(R.color.black));
                this.fragment.favouritesTab.setTextColor(this.fragment.getResources().getColor(R.color.white));
                break;
        }

    }
}
