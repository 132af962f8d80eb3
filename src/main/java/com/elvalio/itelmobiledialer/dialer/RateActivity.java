/*
 * Call-rate lookup screen: each edit of the number field is sent as a local broadcast request, and
 * the reply broadcast fills in the cost text. The same receiver also updates the shown balance and
 * the registration icon, and both updates are posted through a Handler. A number can also be
 * picked from contacts, in which case only its digits are kept. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityResultParser;

import java.util.LinkedList;

public class RateActivity extends Activity {

    private EditText rateInput;
    private TextView rateOutput;
    private LinkedList numbers = new LinkedList();
    private Handler handler;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rate replies come on the dialpad action. A reply is shown only while the input is
            // non-empty, so an answer arriving after the field was cleared does not bring back
            // stale text.
            if("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction())) {
                String costOfACall = intent.getStringExtra("rate_duration");
                if(costOfACall != null) {
                    if(costOfACall.equalsIgnoreCase("undefined")) {
                        costOfACall = "Rate Not Available";
                    }
                    if(rateInput.getText().length()>0) {
                        rateOutput.setText(costOfACall);
                    }
                }
            }
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                // The balance key is checked first, so a broadcast carrying both extras updates
                // only the balance.
                if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    updateBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    updateRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    /**
     * Posted through the handler created in onCreate, so this must not be called before onCreate
     * has run.
     */
    public void updateBalance(String balance) {
        handler.post(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.info)).setText(balance);
            }
        });
    }

    public void updateRegistrationStatus(boolean registered) {
        final int drawable = (registered) ? R.drawable.active
                : R.drawable.inactive;
        handler.post(new Runnable() {
            public void run() {
                ((ImageView)findViewById(R.id.registration_status)).setBackgroundResource(drawable);
            }
        });
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            // Only a successful contact pick is handled. Every non-digit is stripped, so "+1 (23)
            // 4" becomes "1234"; setting the text also triggers a new rate request through the
            // TextWatcher.
            String phoneNumber = ActivityResultParser.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
            if(phoneNumber != null) {
                rateInput.setText(phoneNumber.replaceAll("\\D", ""));
            } else {
                Toast.makeText(this, R.string.no_number_found,Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onClick(View view) {
        int viewID = view.getId();
        if(viewID == R.id.add_contact) {
            // The clicked view's ID doubles as the request code for the contact picker.
            ActivityResultParser.getInstance().pickContact(this, viewID);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        setContentView(R.layout.rate);

        rateInput = (EditText)findViewById(R.id.input);
        rateOutput = (TextView)findViewById(R.id.output);

        // The handler is created before the first updateBalance and updateRegistrationStatus calls
        // and before the receiver is registered, because all of them post through it.
        handler = new Handler();
        updateBalance(ITelMobileDialerGUI.balanceText);
        updateRegistrationStatus(SIPProvider.registered);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        rateInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke sends a get_rate_duration request with the full current text,
                // while an empty field just clears the output without asking.
                if(s.length() == 0) {
                    rateOutput.setText("");
                } else {
                    final Intent intent = com.elvalio.itelmobiledialer.util.IntentHelper.withExtra("com.elvalio.itelmobiledialer.dialerguiintent", "get_rate_duration", s.toString());
                    LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(intent);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        rateInput.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The first element of numbers is removed and used as the title; the remaining entries
        // become the selectable items, and picking one puts its digits into the input.
        String title = (String)numbers.remove(0);
        return new AlertDialog.Builder(this)
                .setTitle(title).setIcon(R.drawable.icon)
                .setItems((CharSequence[]) numbers.toArray(new String[0]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                rateInput.setText(((String) numbers.get(which)).replaceAll("\\D", ""));
                            }
                        }).create();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly; every other key returns false without the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(rateInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
