/*
 * Shows call history as a swipeable pager of call-log lists: all calls always, plus a VoIP list
 * and an access-number list when the SIP provider's STUN info has both VOIP and CALLTHROUGH set.
 * onCreate builds the fragment list, whose order fixes the page positions used everywhere else,
 * and registers a TabPageChangeListener that reads this activity's package-private tabs and
 * fragments. The delete button forwards to the fragment on the current page, back returns to the
 * parent's dialpad tab, and each resume refreshes the unread tracker.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ImsUnreadTracker;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;

import app.calllog.AccessNumberCallLogFragment;
import app.calllog.AllCallLogFragment;
import app.calllog.VoipCallLogFragment;
import app.calllog.TabPagerAdapter;

/**
 * Displays list of all recent phone calls.
 */
public class CallLogActivity extends FragmentActivity implements View.OnClickListener {

    TextView accessNumberTab;
    TextView allCallTab;
    TextView voipCallTab;
    ViewPager viewPager;

    /**
     * Stay null unless onCreate creates them; with the STUN flags off only allCallFragment exists
     * and the pager has one page.
     */
    VoipCallLogFragment voipFragment = null;
    AccessNumberCallLogFragment accessNumberFragment = null;
    AllCallLogFragment allCallFragment = null;


    /**
     * Insertion order is the page order given to TabPagerAdapter: 0 all calls, then 1 VoIP and 2
     * access number when present.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.calllog_activity_layout);

        allCallTab = (TextView) findViewById(R.id.all_tab);
        voipCallTab = (TextView) findViewById(R.id.voip_call_tab);
        accessNumberTab = (TextView) findViewById(R.id.access_number_tab);

        Button deleteButton = (Button) findViewById(R.id.delete_call_log);
        deleteButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        allCallFragment = new AllCallLogFragment();
        fragments.add(allCallFragment);
        // Both optional pages depend on the same pair of flags, so the pager ends up with either
        // one page or three.
        if (SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH) {
            voipFragment = new VoipCallLogFragment();
            fragments.add(voipFragment);
        }

        if (SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH) {
            accessNumberFragment = new AccessNumberCallLogFragment();
            fragments.add(accessNumberFragment);
        }
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // One page gets a plain header; three pages get the tab strip, with the first tab styled
        // as selected to match setCurrentItem(0).
        if (fragments.size() == 1) {
            findViewById(R.id.call_history).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);

            allCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
            allCallTab.setTextColor(getResources().getColor(R.color.white));
        }

        if (SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH) {
            // The listener is only attached in the three-page case, where all three fragments
            // exist.
            viewPager.addOnPageChangeListener(new TabPageChangeListener(this));
        } else {
            findViewById(R.id.calllog_tabs).setVisibility(View.GONE);
        }


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_tab:
                viewPager.setCurrentItem(0);
                break;

            case R.id.voip_call_tab:
                viewPager.setCurrentItem(1);
                break;

            case R.id.access_number_tab:
                viewPager.setCurrentItem(2);
                break;
            case R.id.delete_call_log:
                // The button acts on the visible list: page 0 toggles all-calls selection, page 1
                // VoIP selection, any other page the access-number delete mode.
                int positionId = viewPager.getCurrentItem();
                if (positionId == 0) {
                    if (allCallFragment != null) {
                        allCallFragment.toggleSelectionMode();
                    } else {
                        voipFragment.toggleSelectionMode();
                    }
                } else if (positionId == 1) {
                    voipFragment.toggleSelectionMode();
                } else {
                    accessNumberFragment.toggleDeleteMode();
                }

                break;

            default:
                // Do nothing.
        }
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // getParent must be a RootActivity; back switches it to the dialpad tab and is
            // reported as handled, while other keys return false.
            RootActivity parentActivity = ((RootActivity) getParent());
            parentActivity.showDialpadTab();
            return true;
        }

        return false;
    }

    @Override
    protected final void onResume() {
        ImsUnreadTracker.getInstance(this).refresh();

        super.onResume();

    }

}
