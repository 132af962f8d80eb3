/*
 * Hosts the phone book list in a container and swaps in a contact details fragment when a contact
 * is picked. onContactSelected rebinds a details fragment already found under
 * showdetails_fragment; otherwise it replaces the list with a new one tagged "showDetailsFragment"
 * and puts that step on the back stack. hideOptionsLayout and onBackPressed share the same order
 * for Back: first hide an open options panel, then pop back to the list. onBackPressed alone hands
 * control to the parent RootActivity's dialpad tab when no details fragment is present.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.contacts.OnContactSelectedListener;

public class PhoneBookContainerActivity extends FragmentActivity implements OnContactSelectedListener {

    private PhoneBookFragment phoneBookFragment;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_book_container);
        // Only a layout that has fragment_container gets the list fragment; in any other layout
        // the title view is hidden instead.
        if (findViewById(R.id.fragment_container) != null) {
            // After a restore the fragment manager re-adds the saved fragments itself, so adding
            // another list fragment here would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }

            phoneBookFragment = new PhoneBookFragment();
            // The launching intent's extras become the list fragment's arguments unchanged.
            phoneBookFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, phoneBookFragment);
            transaction.commit();
        } else {
            findViewById(R.id.title).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no details fragment is present or when there is no options layout to
     * check.
     */
    public final void hideOptionsLayout() {
        boolean showDetailFragmentsInView = false;
        // Checks by id for a details fragment declared in the layout and by tag for one added by
        // onContactSelected.
        if (getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null || getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null) {
            showDetailFragmentsInView = true;
        }

        if (showDetailFragmentsInView) {
            View optionsLayout = findViewById(R.id.show_options_layout);
            View phoneList = findViewById(R.id.phoneno);

            if (optionsLayout == null) {
                return;
            }
            if (optionsLayout.getVisibility() == View.VISIBLE) {
                optionsLayout.setVisibility(View.GONE);
                phoneList.setClickable(true);
            } else {
                // The options panel is already hidden, so this pops the details fragment off the
                // back stack.
                super.onBackPressed();
            }
        }
    }

    /**
     * getParent() must return a RootActivity, or the cast throws ClassCastException.
     */
    public final void exitToRoot() {
        ((RootActivity) getParent()).showDialpadTab();
    }

    @Override
    public final void onContactSelected(Bundle bundle) {
        // Only a fragment found under showdetails_fragment is rebound in place; the one added
        // below sits in fragment_container, so a later pick replaces it again.
        ShowDetailsFragment fragment = (ShowDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
        if (fragment != null) {
            // The details fragment is already shown: update its content
            fragment.bindContact(bundle);

        } else {
            // Otherwise put a new details fragment into the container
            ShowDetailsFragment newFragment = new ShowDetailsFragment();
            newFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.fragment_container, newFragment, "showDetailsFragment");
            // Keeping the step on the back stack lets Back return to the list rather than leave
            // the activity.
            transaction.addToBackStack(null);

            transaction.commit();
        }
    }

    @Override
    public final void onBackPressed() {
        boolean showDetailFragmentsInView = false;
        if (getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null || getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null) {
            showDetailFragmentsInView = true;
        }

        if (showDetailFragmentsInView) {
            View optionsLayout = findViewById(R.id.show_options_layout);
            View phoneList = findViewById(R.id.phoneno);
            if (optionsLayout != null) {
                if (optionsLayout.getVisibility() == View.VISIBLE) {
                    optionsLayout.setVisibility(View.GONE);
                    phoneList.setClickable(true);
                } else {
                    super.onBackPressed();
                }
            } else {
                // Here Back never finishes the activity; with no options panel it switches the
                // parent to the dialpad tab.
                exitToRoot();
            }
        } else {
            exitToRoot();
        }
    }
}
