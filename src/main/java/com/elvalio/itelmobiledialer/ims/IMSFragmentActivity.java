/*
 * Hosts three swipeable pages (one-to-one messages, group messages and status) under a row of
 * three tab labels, plus delete and create-new buttons. Tapping a tab restyles the labels and
 * moves the ViewPager. Swipes reach TabPageChangeListener, which reads this activity's
 * package-private fields to apply the same styling. The create-new button starts a people picker
 * with request code 1001, and the result opens SendMessageActivity for one number or for a new
 * group. Page indices 0, 1 and 2 depend on the order of the fragments added in onCreate.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.calllog.TabPagerAdapter;
import app.groupmembers.FragmentListPagerAdapter;
import app.groupmembers.IMSHistoryFragment;
import app.groupmembers.GroupHistoryFragment;
import app.groupmembers.ImsStatusFragment;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ImsUnreadTracker;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;

public class IMSFragmentActivity extends FragmentActivity {

    /**
     * Package-private so TabPageChangeListener can restyle the labels from outside this class.
     */
    TextView messagesTab, groupMessagesTab, statusTab;
    private Button deleteLogButton, createNewButton;
    private ViewPager viewPager;
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Kept alongside the fragments list so the delete button and the page listener can call
     * methods on the first two pages.
     */
    IMSHistoryFragment messagesFragment = null;
    GroupHistoryFragment groupMessagesFragment = null;
    
    /**
     * Static helpers taking the activity, called from TabPageChangeListener when the selected page
     * changes.
     */
    static void showActionButtons(IMSFragmentActivity activity){
    	activity.deleteLogButton.setVisibility(View.VISIBLE);
        activity.createNewButton.setVisibility(View.VISIBLE);
    }
    
    static void hideActionButtons(IMSFragmentActivity activity){
    	activity.deleteLogButton.setVisibility(View.GONE);
        activity.createNewButton.setVisibility(View.GONE);
    }

    /**
     * Dispatches on the clicked view's id. Each tab case highlights one label with white text,
     * turns the other two black and switches the pager. The pager then also fires onPageSelected,
     * which repeats the styling and sets the action buttons.
     */
    public void onClick(View v) {
    	Log.v("Tab id", v.getId() + "");
        switch (v.getId()) {
            case R.id.messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                messagesTab.setTextColor(getResources().getColor(android.R.color.white));
                groupMessagesTab.setTextColor(getResources().getColor(android.R.color.black));
                statusTab.setTextColor(getResources().getColor(android.R.color.black));

                viewPager.setCurrentItem(0);
                break;

            case R.id.group_messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                messagesTab.setTextColor(getResources().getColor(android.R.color.black));
                groupMessagesTab.setTextColor(getResources().getColor(android.R.color.white));
                statusTab.setTextColor(getResources().getColor(android.R.color.black));

                viewPager.setCurrentItem(1);
                break;

            case R.id.status:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                messagesTab.setTextColor(getResources().getColor(android.R.color.black));
                groupMessagesTab.setTextColor(getResources().getColor(android.R.color.black));
                statusTab.setTextColor(getResources().getColor(android.R.color.white));

                viewPager.setCurrentItem(2);
                break;
                
            case R.id.delete_ims_log:
                // The delete button acts on the visible page: it toggles selection mode on page 0
                // and edit mode on page 1, and it does nothing on the status page.
                int currentTab = viewPager.getCurrentItem();
                if(currentTab == 0){
                    messagesFragment.toggleSelectionMode();
                }else if(currentTab == 1){
                	groupMessagesFragment.toggleEditMode();
                }
                break;
                
            case R.id.create_new_button:
                Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
                intent.putExtra("showgroupname", true);
               // Request code 1001 is the value onActivityResult matches to handle the picker's
               // result.
               startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_main_layout);
        messagesTab = (TextView) findViewById(R.id.messages);
        groupMessagesTab = (TextView) findViewById(R.id.group_messages);
        statusTab = (TextView) findViewById(R.id.status);
        deleteLogButton = (Button) findViewById(R.id.delete_ims_log);
        createNewButton = (Button) findViewById(R.id.create_new_button);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The order of these three adds fixes the page indices 0, 1 and 2 that onClick and
        // TabPageChangeListener switch on.
        messagesFragment = new IMSHistoryFragment();
        fragments.add(messagesFragment);
        groupMessagesFragment = new GroupHistoryFragment();
        fragments.add(groupMessagesFragment);
        fragments.add(new ImsStatusFragment());

        new TabPagerAdapter(getSupportFragmentManager(), fragments);
        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The page listener is registered only after this, so the first page's highlight is
        // applied by hand here; the other two labels keep their layout styling.
        messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
        messagesTab.setTextColor(getResources().getColor(android.R.color.white));
        viewPager.addOnPageChangeListener(new TabPageChangeListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1001 is handled here; any other request code goes to the superclass.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + numbers);
                Intent intent = new Intent(this, SendMessageActivity.class);
                // REORDER_TO_FRONT brings an existing SendMessageActivity forward instead of
                // stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
                // A single pick, for example ["5551234"], opens a plain chat through the "number"
                // extra. Two or more picks are passed as a String array together with the group
                // name and the create_group flag.
                if(numbers.size() == 1){
                    intent.putExtra("number", numbers.get(0));
                }else{
                    intent.putExtra("selectednumbers", numbers.toArray(new String[numbers.size()]));
                    intent.putExtra("groupname", groupName);
                    intent.putExtra("create_group", true);
                }
                startActivity(intent);
            } else if (resultCode == RESULT_CANCELED) {
                // Result codes other than OK and CANCELED are ignored.
                Toast.makeText(this, R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent to the parent RootActivity to show the dialpad tab, so this
        // activity must run inside that parent. Other keys return false without reaching the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((RootActivity) getParent()).showDialpadTab();
            return true;
        }
        return false;

    }
    
    @Override
    protected void onResume() {
        // Every return to this screen resets the unread-message tracker.
        ImsUnreadTracker.getInstance(this).clear();
        super.onResume();
    }
}
