/*
 * Builds the phone book screen as a ViewPager of tab fragments driven by three tab header views.
 * The pages are contacts, then IM friends only when SIPProvider's stun info has IM set, then
 * favourites, so there are two or three pages. Header clicks select fixed page indices 0, 1 and 2,
 * and PhoneBookPageListener reacts to page swipes. When a details fragment is shown,
 * onContactClicked clears the selection in the page the click did not come from.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.contacts.ContactsFragment;
import app.contacts.FavoriteFragment;
import app.contacts.ImsFriendsFragment;
import app.contacts.OnContactClickedListener;

import java.util.ArrayList;

public class PhoneBookFragment extends Fragment implements View.OnClickListener, OnContactClickedListener {
    View rootView;
    private ViewPager viewPager;
    private ContactsFragment contactsFragment;
    private FavoriteFragment favouritesFragment;
    private PhoneBookPagerAdapter pagerAdapter;
    /**
     * Clickable tab headers; subscribedTab is hidden when the IM page is left out.
     */
    TextView allTab, subscribedTab, favouritesTab;

    public PhoneBookFragment() {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.phonebook_main, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        ArrayList<Fragment> tabFragments = new ArrayList<Fragment>();

        contactsFragment = new ContactsFragment();
        favouritesFragment = new FavoriteFragment();

        allTab = (TextView) rootView.findViewById(R.id.all_tab);
        subscribedTab = (TextView) rootView.findViewById(R.id.subscribed_numbers_tab);
        favouritesTab = (TextView) rootView.findViewById(R.id.favourites_tab);

        tabFragments.add(contactsFragment);
        // With IM off, favourites moves from page 2 to page 1.
        if (SIPProvider.getStunInfo().IM) {
            tabFragments.add(new ImsFriendsFragment());
        } else {
            subscribedTab.setVisibility(View.GONE);
        }
        tabFragments.add(favouritesFragment);


        // The adapter holds these instances and returns them by position.
        pagerAdapter = new PhoneBookPagerAdapter(tabFragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        allTab.setOnClickListener(this);
        subscribedTab.setOnClickListener(this);
        favouritesTab.setOnClickListener(this);

        // Clearing the listeners first keeps a recreated view from stacking a second page listener
        // on the pager.
        viewPager.clearOnPageChangeListeners();
        // The all tab starts highlighted to match page 0, set just above.
        allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
        allTab.setTextColor(this.getResources().getColor(R.color.white));
        viewPager.addOnPageChangeListener(new PhoneBookPageListener(this));

        return rootView;
    }

    /**
     * Maps each header id to a fixed page index; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        Log.v("Tab id", "" + v.getId());
        switch (v.getId()) {
            case R.id.all_tab:
                viewPager.setCurrentItem(0);
                break;

            case R.id.subscribed_numbers_tab:
                viewPager.setCurrentItem(1);
                break;

            case R.id.favourites_tab:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Acts only while a details fragment is found under showdetails_fragment. Id 1 comes from the
     * contacts list and clears the favourites page, taken as the last page so it holds with two or
     * three tabs. Id 2 comes from favourites and clears the contacts page at 0.
     */
    @Override
    public final void onContactClicked(int fragmentId) {
        ShowDetailsFragment fragmentsView = (ShowDetailsFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.showdetails_fragment);

        if (fragmentsView != null) {
            // instantiateItem returns the fragment the pager already added at that position, or
            // creates it through getItem.
            if (fragmentId == 1) {
                Log.d("Jdoe", "From Contact View");
                ((FavoriteFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCount() - 1)).clearSelection();
            } else if (fragmentId == 2) {
                Log.d("Jdoe", "From Show Fav");
                ((ContactsFragment) pagerAdapter.instantiateItem(viewPager, 0))
                        .clearSelection();
            }
        }
    }

    /**
     * Serves the tab fragments built in onCreateView; getItem is consulted only for positions with
     * no fragment already in the child manager.
     */
    private final class PhoneBookPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        public PhoneBookPagerAdapter(ArrayList<Fragment> tabFragments) {
            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            super(getChildFragmentManager());
            fragments = tabFragments;
        }

        @Override
        public final int getCount() {
            return fragments.size();

        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
