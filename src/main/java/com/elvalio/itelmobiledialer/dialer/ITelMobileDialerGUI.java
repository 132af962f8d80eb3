/*
 * Runs the dial-pad screen. It takes digits from on-screen keys, hardware keys, a picked contact
 * and the clipboard into a length-limited number field, plays a tone for each key, and turns a
 * dial request into either a local broadcast or a call through the hosting RootActivity. Status,
 * balance, operator name, rate and estimated talk time arrive as local broadcasts, which
 * messageReceiver dispatches to the setter methods. The activity expects to run as a child of
 * RootActivity, reached through getParent(), which shows the balance and registration state. Edits
 * to the number field are serialized on the activity's own monitor, and a Handler on the main
 * looper runs the rotating operator-website text and the rate and duration update.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityResultParser;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import database.TopUpDatabase;
import dtmf.DtmfGenerator;
import app.video.ui.PresenceCache;

public class ITelMobileDialerGUI extends FragmentActivity implements View.OnLongClickListener {
    /**
     * Bound to the main looper in onCreate; it runs the website rotation and applies the rate and
     * duration text on the UI thread.
     */
    public Handler handler;
    private DynamicTextView statusView, operatorView;
    private TextView rateView, durationView;
    private DynamicTextView websiteView;
    /**
     * Created on the system audio stream; playDtmf passes 0 to 9 for digits, 10 for star and 11
     * for hash.
     */
    DtmfGenerator dtmfGenerator;
    /**
     * Last status text set by resetDisplay or setInfoText; onCreate shows it again at the end.
     */
    private String infoText;
    /**
     * Set before the activity finishes so that websiteRotator stops rescheduling itself.
     */
    private boolean finishing;
    private View callButton;
    public NumberView numberView;
    /**
     * The app-private "MobileDialer" preferences, holding the credentials, the operator code and
     * the always-ask routing choice read below.
     */
    public SharedPreferences preferences;
    public static boolean firstLaunch = true;
    /**
     * Set when the user leaves for Wi-Fi settings from the no-network dialog; onResume acts on it
     * once and then clears it.
     */
    private boolean reconnectPending = false;
    /**
     * Static, so a newly created instance can restore the last balance text in onCreate.
     */
    public static String balanceText;
    Button pasteButton;
    Button copyButton;
    Button selectAllButton;
    PopupWindow popupWindow;
    String operatorCode;

    /**
     * Each intent carries one command. The keys are tested in a fixed order and only the first
     * matching key is handled, so an intent holding two keys runs just the earlier one. Intents
     * without extras are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    resetDisplay();
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    String balance = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
                    balanceText = balance;
                    ((RootActivity) getParent()).setBalance(balance);
                    Log.d("iTelMobileDialerGUI", "called updateBalanceTitle: " + balance);
                    Log.d("iTelMobileDialerGUI",
                            "called update blance: "
                            + bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumber(bundle.getString("com.elvalio.itelmobiledialer.message.update_number"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                    setInfoText(bundle.getString("com.elvalio.itelmobiledialer.message.update_info"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                    setOperatorName(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                    updateOperatorWebsite();
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumber("");
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    setStatusText(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    ((RootActivity) getParent()).setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    setCallEnabled(bundle.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
                } else if (bundle.containsKey("rate_duration")) {
                    updateRateDuration(bundle.getString("rate_duration"));
                } else if (bundle.containsKey("startcall")) {
                    // A startcall request goes through handleDialRequest like the call button, so
                    // the service code, the length limit and the empty-number recall all apply
                    // here too.
                    String number = bundle.getString("startcall");
                    handleDialRequest(1, number);
                }
            }
        }
    };

    /**
     * Dispatches by view id. Digit, star and hash keys play their tone, replace a fully selected
     * number, then insert their character at the cursor; call and add-contact both dial through
     * handleDialRequest; delete edits the field under the activity lock. Focus goes back to the
     * number field after every press.
     */
    public void onClick(View view) {
        String text = null;
        int callType = 1;
        switch (view.getId()) {
            case R.id.button_0:
                playDtmf(0);
                // Runs before insertText, so with the whole number selected, pressing 5 leaves
                // just "5" in the field.
                clearIfAllSelected();
                text = "0";
                break;
            case R.id.button_1:
                playDtmf(1);
                clearIfAllSelected();
                text = "1";
                break;
            case R.id.button_2:
                playDtmf(2);
                clearIfAllSelected();
                text = "2";
                break;
            case R.id.button_3:
                playDtmf(3);
                clearIfAllSelected();
                text = "3";
                break;
            case R.id.button_4:
                playDtmf(4);
                clearIfAllSelected();
                text = "4";
                break;
            case R.id.button_5:
                playDtmf(5);
                clearIfAllSelected();
                text = "5";
                break;
            case R.id.button_6:
                playDtmf(6);
                clearIfAllSelected();
                text = "6";
                break;
            case R.id.button_7:
                playDtmf(7);
                clearIfAllSelected();
                text = "7";
                break;
            case R.id.button_8:
                playDtmf(8);
                clearIfAllSelected();
                text = "8";
                break;
            case R.id.button_9:
                playDtmf(9);
                clearIfAllSelected();
                text = "9";
                break;
            case R.id.button_star:
                playDtmf(10);
                clearIfAllSelected();
                text = "*";
                break;
            case R.id.button_hash:
                playDtmf(11);
                clearIfAllSelected();
                text = "#";
                break;
            case R.id.call: {
              // callType is still 1 here, so the call button always asks for a voice call.
              handleDialRequest(callType, getNumberText());
              break;
            }
            case R.id.add_contact: {
                // With video enabled in the STUN info, this button places a video call of type 15
                // instead of opening the contact editor with the number prefilled.
                if (SIPProvider.getStunInfo().VIDEO) {
                    callType = 15;
                    handleDialRequest(callType, getNumberText());
                } else {
                    Intent addContact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    addContact.setType("vnd.android.cursor.item/contact");
                    addContact.putExtra("phone", getNumberText());
                    startActivity(addContact);
                }
                break;
            }

            case R.id.delete:
                // Same monitor as insertText, setNumber and getNumberText, so edits to the field
                // do not interleave.
                synchronized (this) {
                    numberView.clear();
                }
                break;
        }
        if (text != null) {
            insertText(text);
        }
        numberView.requestFocus();
    }

    /**
     * Inserts at the cursor and moves the cursor past the new character; for example, "123" with
     * the cursor at 1 and text "5" gives "1523" with the cursor at 2. Every caller passes a single
     * character, which the selection + 1 step relies on. Once the field holds 22 characters,
     * further input is dropped.
     */
    final synchronized void insertText(String text) {
        String oldNumber = numberView.getText().toString();
        int oldNumberLen = oldNumber.length();
        int selection = numberView.getSelectionStart();
        // Same 22-character bound that handleDialRequest checks before dialing.
        if (22 > oldNumberLen) {
            if (selection < oldNumberLen) {
                StringBuffer newNumber = new StringBuffer(oldNumber);
                newNumber.insert(selection, text);
                numberView.setText(newNumber);
                numberView.setSelection(selection + 1);
            } else if (selection == oldNumberLen) {
                numberView.append(text);
            }
        }
    }

    /**
     * Decides what a dial press means. A fixed service code opens an information dialog, a number
     * over 22 characters only shows a message, an empty field recalls the last dialed number
     * without dialing, and any other number goes straight to dialWithType. When the always-ask
     * preference is set, it instead waits for the routing dialog to pick VoIP or call-through.
     */
    private void handleDialRequest(int callType, String number) {
        // Tested before the length checks, so this code is never dialed.
        if (number.equals("*#00*00*00#*")) {
            StringBuilder infoSb = new StringBuilder();
            infoSb.append("Username: ");
            infoSb.append(preferences.getString("username", ""));
            infoSb.append("\r\n");
            infoSb.append("Password: ");
            infoSb.append(preferences.getString("password", ""));
            infoSb.append("\r\n");
            infoSb.append("OP Code: ");
            infoSb.append(preferences.getString("op_code", ""));
            infoSb.append("\r\n");
            infoSb.append("Checksum: ");
            infoSb.append(DialerUtil.storePackageChecksum(this));
            infoSb.append("\r\n");
            infoSb.append("No Brand: ");
            // Reports 2 for the two platinum dialer types and 1 for every other type.
            infoSb.append(DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM ? "2" : "1");
            infoSb.append("\r\n");
            infoSb.append("OS : ");
            infoSb.append("ANDROID");
            infoSb.append("\r\n");
            infoSb.append("Version : ");
            infoSb.append(AppInfo.versionName);
            infoSb.append("\r\n");
            infoSb.append("IMEI : ");
            infoSb.append(DialerUtil.getUniqueId(this));
            infoSb.append("\r\n");
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle("Dialer Information")
                    .setMessage(infoSb.toString())
                    .setPositiveButton(R.string.ok_button, null)
                    .create()
                    .show();
        } else if (number.length() > 22) {
            // The number stays in the field so the user can shorten it.
            setInfoText(getString(R.string.dialed_number_too_long));
        } else if (number.length() == 0) {
            // Recall only fills the field, so a second press dials it; an empty last number leaves
            // the field empty.
            TopUpDatabase database = TopUpDatabase.getInstance(this);
            String last = database.getLastDialedNumber();
            if (last.length() != 0) {
                setNumber(last);
            }
        } else {
            // The preference stores the id of the chosen radio button, so it is compared against
            // the yes-button id. With nothing saved it defaults to the no-button id and the number
            // is dialed at once.
            if (preferences.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes)
                showDialog(14);
            else {
                // dialWithType clears the field once it has handed the number on.
                dialWithType(this, number, callType);
            }
        }
    }

    /**
     * Types 1 (voice) and 15 (video) send a broadcast; 13 (VoIP) and 14 (call-through), chosen in
     * the routing dialog, go to the service's handler through the parent. The number field is
     * cleared in every case, once the request has been passed on.
     */
    static void dialWithType(ITelMobileDialerGUI dialer, String number, int callType) {
        String broadcastMessage = null;
        if (callType == 1) {
            broadcastMessage = "startcall";
        } else if (callType == 15) {
            broadcastMessage = "startvideocall";
        }
        if (broadcastMessage != null) {
            dialer.sendBroadcastIntent(broadcastMessage, number);
        } else if (callType == 13 || callType == 14) {
            ((RootActivity) dialer.getParent()).sendDialMessage(callType, number);
        }
        dialer.setNumber("");
    }

    /**
     * The command travels as the extra's key and its argument as the value, for example startcall
     * mapped to "12345". The action differs from the one messageReceiver listens on, so these
     * commands never come back to this activity.
     */
    private void sendBroadcastIntent(String action, String data) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(action, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only successful results are used: request 0 takes the number from a picked contact, request
     * 2 from a "number" extra, and request 15 exits the app; other request codes are ignored. A
     * cancelled request 1, which is the options screen opened from the empty-credentials dialog,
     * shows that dialog again while the username or password is still empty.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            String number = null;
            switch (requestCode) {
                case 0:
                    Uri contactUriData = intent.getData();
                    ActivityResultParser activityResultParser = ActivityResultParser.getInstance();
                    number = activityResultParser.getPhoneNumber(getApplicationContext(), contactUriData);
                    if (number == null) {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Strips every non-digit, for example "+44 20 7946" becomes "44207946".
                    number = number.replaceAll("\\D", "");
                    break;
                case 2:
                    Object obj = intent.getExtras().get("number");
                    if (obj == null) return;
                    number = obj.toString();
                    break;
                case 15:
                    // finishing is set before exiting so the website rotation stops.
                    finishing = true;
                    ((RootActivity) getParent()).exitApp();
                    finish();
                    return;
                default:
                    return;
            }
            // Fills the field without dialing.
            setNumber(number);
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 1
                && (preferences.getString("username", "").length() == 0 || preferences.getString("password", "").length() == 0)) {
            showDialog(13);
        }
    }

    /**
     * Builds the handler, tone generator, presence cache, preferences and message receiver first,
     * then the layout, the twelve keys, the number field's selection popup and its text watcher.
     * The last steps fill the status, operator, website and balance from static values held by
     * SIPProvider and this class.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this.getMainLooper());
        dtmfGenerator = new DtmfGenerator(AudioManager.STREAM_SYSTEM);
        PresenceCache.init(this, LoaderManager.getInstance(this));
        // Names the thread that runs this method, the main thread.
        Thread.currentThread().setName("GUI Thread");
        preferences = this.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Registered for the life of the activity; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setContentView(R.layout.main);
        findViewById(R.id.delete).setOnLongClickListener(this);
        Configuration config = getResources().getConfiguration();
        // With a hardware keyboard in landscape, the on-screen keypad is hidden and onKeyDown
        // takes the input instead.
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }

        callButton = findViewById(R.id.call);
        operatorView = (DynamicTextView) findViewById(R.id.operator);
        statusView = (DynamicTextView) findViewById(R.id.status);
        numberView = (NumberView) findViewById(R.id.number);
        LinearLayout tableLayout = (LinearLayout) findViewById(R.id.tableLayout);
        // Keys are numbered across all rows, 1 to 12
        int keyIndex = 1;
        // Each row is a LinearLayout of key views with textNumber and textLetter children. Key 11
        // is 0 with "+", and keys 10 and 12 are star and hash, so the index order is not the digit
        // order.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            LinearLayout tableRow = (LinearLayout) tableLayout.getChildAt(i);
            for (int col = 0; col < tableRow.getChildCount(); col++) {
                View view = tableRow.getChildAt(col);

                TextView number = (TextView) view.findViewById(R.id.textNumber);
                TextView letter = (TextView) view.findViewById(R.id.textLetter);
                switch (keyIndex) {
                    case 1:
                        number.setText("1");
                        letter.setText("");
                        break;
                    case 2:
                        number.setText("2");
                        letter.setText("ABC");
                        break;
                    case 3:
                        number.setText("3");
                        letter.setText("DEF");
                        break;
                    case 4:
                        number.setText("4");
                        letter.setText("GHI");
                        break;
                    case 5:
                        number.setText("5");
                        letter.setText("JKL");
                        break;
                    case 6:
                        number.setText("6");
                        letter.setText("MNO");
                        break;
                    case 7:
                        number.setText("7");
                        letter.setText("PQRS");
                        break;
                    case 8:
                        number.setText("8");
                        letter.setText("TUV");
                        break;
                    case 9:
                        number.setText("9");
                        letter.setText("WXYZ");
                        break;
                    case 10:
                        number.setText("*");
                        letter.setText("");
                        break;
                    case 11:
                        number.setText("0");
                        letter.setText("+");
                        break;
                    case 12:
                        number.setText("#");
                        letter.setText("");
                        break;
                }

                // Each key gets its own listener objects, each holding this activity.
                view.setOnClickListener(new DialpadClickListener(this));
                view.setOnLongClickListener(new DialpadLongClickListener(this));
                keyIndex++;
            }
        }

        // The field's text-selection action mode is driven by NumberActionModeCallback.
        numberView.setCustomSelectionActionModeCallback(new NumberActionModeCallback());

        // Each long press builds a fresh popup with copy, paste and select-all, replacing
        // popupWindow and the three button fields every time. Returning true at the end consumes
        // the long press.
        numberView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                popupWindow = new PopupWindow(getApplicationContext());
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tooltip_layout, null);

                //Set height and width of PopupWindow.
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

                //Set Focusable-true.
                popupWindow.setFocusable(true);

                popupWindow.setContentView(view);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Rect anchorRect = new Rect(location[0], location[1], location[0]+v.getWidth(), location[1]+v.getHeight());

                // Measured with WRAP_CONTENT so its size is known before it is placed.
                view.measure(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                //Display PopupWindow.
                int popupWidth = view.getMeasuredWidth(); // Set actual pop up width.
                int popupHeight = view.getMeasuredHeight(); // Set actual pop up height.
                // Centres the popup horizontally on the field and puts its top 20 px below the
                // field's vertical middle; for example, a field at y 100 with height 60 gives y
                // 150.
                int popupX = anchorRect.centerX() - (popupWidth/2);
                int popupY = anchorRect.bottom - (anchorRect.height()/2 - 20);
                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, popupX, popupY);


                //Get and Set OnClick listener of the Button on PopupWindow.
                copyButton = (Button) view.findViewById(R.id.copy_button);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String copiedText = "";
                        int start = numberView.getSelectionStart();
                        int end = numberView.getSelectionEnd();
                        // Copies only a non-empty selection; the popup closes either way, and
                        // clipboard failures are only logged.
                        if(end != start)
                        {
                            copiedText = numberView.getText().toString().substring(start,end);
                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text",copiedText);
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        popupWindow.dismiss();
                    }
                });

                //Get and Set OnClick listener of the Button on PopupWindow.
                pasteButton = (Button) view.findViewById(R.id.paste_button);
                pasteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pastedText = "";
                        try {
                            ClipData primaryClip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                            // An empty clipboard closes the popup without any change. If reading
                            // the clip throws, the paste goes on with an empty string.
                            if (primaryClip == null) {
                                popupWindow.dismiss();
                                return;
                            }
                            pastedText = primaryClip.getItemAt(0).getText().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int start = numberView.getSelectionStart();
                        int end = numberView.getSelectionEnd();
                        int length = numberView.getText().length();

                        // When the selection spans the whole text, which includes an empty field,
                        // the clip replaces it. Otherwise it replaces the selection or is inserted
                        // at the cursor; for example, "12345" with 1 to 3 selected and "99" pasted
                        // gives "19945" with the cursor at 3.
                        if(end-start == length) {
                            numberView.setText(pastedText);
                            numberView.setSelection(numberView.getText().length());
                        }
                        else {
                            Editable editable = numberView.getText();
                            CharSequence originalCharSequence = editable.subSequence(0, length);
                            StringBuilder stringBuilder = new StringBuilder();

                            stringBuilder.append(originalCharSequence, 0, start);
                            stringBuilder.append(pastedText);
                            stringBuilder.append(originalCharSequence, end, length);

                            numberView.setText(stringBuilder);
                            numberView.setSelection(start + pastedText.length());
                        }

                        popupWindow.dismiss();

                        Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
                    }
                });

                //Get and Set OnClick listener of the Button on PopupWindow.
                selectAllButton = (Button) view.findViewById(R.id.select_all_button);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves the popup open so copy can follow.
                        numberView.selectAll();
                    }
                });

                return true;
            }
        });

        // Each edit either clears rate and duration for an empty field or asks the host
        // RootActivity for the rate of the current text.
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (getNumberText().length() == 0) {
                    rateView.setText("");
                    durationView.setText("");
                } else {
                    ((RootActivity) getParent()).requestRateDuration(getNumberText());
                }
            }
        });

        websiteView = (DynamicTextView) findViewById(R.id.website);
        // Found before resetDisplay below, which clears these views and empties the field, and
        // that fires the text watcher that also writes to them.
        rateView = (TextView) findViewById(R.id.rate);
        durationView = (TextView) findViewById(R.id.duration);
        numberView.requestFocus();
        // Rebuilds balanceText and infoText from SIPProvider before they are pushed to the host
        // and the status line below.
        resetDisplay();
        setOperatorName(((RootActivity) getParent()).getOperatorName());
        updateOperatorWebsite();
        ((RootActivity) getParent()).setBalance(balanceText);
        Log.d("iTelMobileDialerGUI", "called updateBalanceTitle: " + balanceText);
        setStatusText(infoText);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Translates the hardware key into its dial-pad character with the device's key map, so
        // digits, star and hash get the same tone and insert path as the on-screen keys.
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(event.getDeviceId());
        char number = keyCharacterMap.getNumber(keyCode);
        if (number >= '0' && number <= '9') {
            playDtmf(number - '0');
            insertText(Character.toString(number));
            return true;
        } else if (number == '*') {
            playDtmf(10);
            insertText(Character.toString(number));
            return true;
        } else if (number == '#') {
            playDtmf(11);
            insertText(Character.toString(number));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            synchronized (this) {
                numberView.clear();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            handleDialRequest(1, getNumberText());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            // The end-call key sends rejectcall with an empty argument.
            sendBroadcastIntent("rejectcall", "");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(7);
            return true;
        }
        return false;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // On the first resume after the user returns from Wi-Fi settings, the host's workOffline
        // is called once under the activity lock.
        if (reconnectPending) {
            synchronized (this) {
                ((RootActivity) getParent()).workOffline();
            }
            reconnectPending = false;
        }
        ((RootActivity) getParent()).setRegistrationStatus(SIPProvider.registered);
        setStatusText(DialerService.registrationStatus);
    }

    final void playDtmf(int number) {
        dtmfGenerator.play(number);
    }

    final void clearIfAllSelected() {
        // Clears only when a non-empty text is fully selected; a cursor at 0 in an empty field has
        // start equal to end and is ignored.
        int length = numberView.getText().length();
        int start = numberView.getSelectionStart();
        int end = numberView.getSelectionEnd();
        if (start == 0 && end == length && start != end) {
            numberView.setText("");
        }
    }

    public final void setCallEnabled(boolean enabled) {
        callButton.setEnabled(enabled);
    }

    /**
     * Synchronized with the other field edits so a read does not see a half-finished change.
     */
    public final synchronized String getNumberText() {
        return numberView.getText().toString();
    }

    /**
     * The rate string is compared to the undefined label, ignoring case; any other value is parsed
     * together with SIPProvider.balance to estimate talk time.
     */
    public final void updateRateDuration(final String rate) {
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
        } else {
            float durationInMinute = 0.0f;
            float durationInSecond = 0.0f;
            try {
                float balance = Float.parseFloat(SIPProvider.balance);
                float floatRate = Float.parseFloat(rate);
                // Minutes of talk are balance divided by rate. For example, balance 9 and rate 4
                // give 2.25, shown as "2:15 min", and balance 1 with rate 8 gives 0.125, that is
                // 7.5 s, shown as "0:07 min".
                float duration = balance / floatRate;
                Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate + " Duration: " + duration);
                durationInMinute = (int) duration;
                durationInSecond = (duration - durationInMinute) * 60;
                Log.i("Rate", "Duration: " + duration + " Min: " + durationInMinute + " Sec: " + durationInSecond);
            } catch (NumberFormatException e) {
            }
            // Seconds below 10 get a leading zero.
            final String duration = (int) durationInMinute + ":" + (durationInSecond < 10 ? "0" : "") + (int) durationInSecond + " min";
            Log.i("Rate", "Duration: " + duration);
            // The field is checked now, not when the Runnable runs; the texts are applied on the
            // main thread through handler.
            if (numberView.getText().length() != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rateView.setText(getString(R.string.rate) + rate);
                        durationView.setText(getString(R.string.duration) + duration);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the static balance text from SIPProvider; for example, balance "5.20" and currency
     * "USD" give the balance label followed by "5.20 USD". It also sets infoText and empties rate,
     * duration and the number field. balanceText and infoText are only stored here, not shown.
     */
    public final void resetDisplay() {
        try {
            if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
                balanceText = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;

            } else {
                balanceText = "";
            }

            if (SIPProvider.registered) {
                infoText = getString(R.string.registered) ;
            } else {
                infoText = "";
            }
            rateView.setText("");
            durationView.setText("");
            numberView.setText("");
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Puts the cursor at the end of the new text.
     */
    public final synchronized void setNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(number.length());
    }

    public final void setStatusText(String text) {
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * The text is also kept in infoText, and the current balance text is pushed to the host along
     * with it.
     */
    public final void setInfoText(String text) {
        infoText = text;
        setStatusText(text);
        ((RootActivity) getParent()).setBalance(balanceText);
    }

    public final void setOperatorName(String name) {
        if (operatorView != null) {
            operatorView.setText(name);
        }
    }

    /**
     * An empty list changes nothing, a single website is set directly, and more than one starts
     * the rotation.
     */
    public final void updateOperatorWebsite() {
        StunInfo stunInfo = SIPProvider.getStunInfo();
        if (stunInfo.operatorWebsite.size() == 1) {
            if (websiteView != null) {
                websiteView.setText(stunInfo.operatorWebsite.get(0));
            }
        } else if (stunInfo.operatorWebsite.size() > 1) {
            // A rotation already running is replaced, not joined by a second one.
            handler.removeCallbacks(websiteRotator);
            handler.post(websiteRotator);
        }
    }

    /**
     * Shows the next website every 3 s, wrapping around, e.g. with three sites 0, 1, 2, 0. It
     * reads the StunInfo taken when this activity object was built, and stops once finishing is
     * set or the activity is destroyed.
     */
    Runnable websiteRotator = new Runnable() {
        StunInfo stunInfo = SIPProvider.getStunInfo();
        int websiteIndex = 0;

        @Override
        public void run() {
            if (finishing) return;
            int count = stunInfo.operatorWebsite.size();
            if (count == 0)
                return;
            // Resets the index if the list has shrunk since the last tick.
            if (count <= websiteIndex)
                websiteIndex = 0;
            if (websiteView != null) {
                websiteView.setText(stunInfo.operatorWebsite.get(websiteIndex));
            }
            // Advances with wraparound and schedules the next tick; an empty list also ends the
            // chain.
            websiteIndex = (websiteIndex + 1) % count;
            handler.postDelayed(websiteRotator, 3000);
        }
    };


    /**
     * Dialogs by id: 7 confirms exit, 3 asks for the operator code, 13 reports empty credentials,
     * 12 reports no network and 14 picks the call routing; any other id returns null. The activity
     * builds each managed dialog once and reuses it on later showDialog calls, so the routing
     * buttons read the number at click time instead of capturing it.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        AlertDialog.Builder alertDialogBuilder = null;
        switch (id) {
            case 7:
                alertDialogBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitApp(ITelMobileDialerGUI.this);
                            }
                        })
                        .setNegativeButton(R.string.no_button, null);
                break;
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
                // Digits only. The OK button and cancel are handled by DialerOpCodeDialogListener
                // and DialerCancelListener, which get this activity and the input field.
                final EditText opCodeInput = new EditText(ITelMobileDialerGUI.this);
                opCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                opCodeInput.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new DialerOpCodeDialogListener(this, opCodeInput));
                builder.setOnCancelListener(new DialerCancelListener(this));
                AlertDialog dialog = builder.create();
                // Adds 10 px of spacing on each side of the input field.
                dialog.setView(opCodeInput, 10, 10, 10, 10);
                return dialog;

            case 4:
                throw null;

            case 13:
                alertDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title)
                        .setIcon(R.drawable.icon).setMessage(R.string.empty_credential_alert).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result returns to onActivityResult as request 1, which shows
                                // this dialog again if the credentials are still empty after a
                                // cancel.
                                startActivityForResult(new Intent(ITelMobileDialerGUI.this, Options.class), 1);
                            }
                        }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Declining closes this activity.
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                break;
            case 12:
                alertDialogBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.no_network_alert)
                        .setTitle(R.string.no_network_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                                // onResume checks this flag when the user comes back.
                                reconnectPending = true;
                            }
                        })
                        .setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitApp(ITelMobileDialerGUI.this);
                            }
                        });
                break;
            case 14:
                alertDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.call_routing_title)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.call_routing_message)
                        .setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the field at click time; dialWithType then clears it.
                                dialWithType(ITelMobileDialerGUI.this, getNumberText(), 13);
                            }
                        })
                        .setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialWithType(ITelMobileDialerGUI.this, getNumberText(), 14);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling also dismisses the dialog through the managed-dialog
                                // API.
                                dismissDialog(14);
                            }
                        });
                break;
            default:
                return null;
        }
        // Reached only by the ids that set alertDialogBuilder; id 3 returns its own dialog above.
        return alertDialogBuilder.create();
    }

    /**
     * Sends the same restart request as RootActivity after a new operator code.
     */
    static void restartSipProvider(ITelMobileDialerGUI mobileDialerGUI) {
        // The command is the extra's key with an empty value, the same shape as the other outgoing
        // commands.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(mobileDialerGUI).sendBroadcast(intent);
    }

    /**
     * Holds the same activity monitor as the number-field edits while calling the host's
     * workOffline.
     */
    static void goOffline(ITelMobileDialerGUI mobileDialerGUI) {
        synchronized (mobileDialerGUI) {
            ((RootActivity) mobileDialerGUI.getParent()).workOffline();
        }
    }

    /**
     * finishing is set first so the website rotation stops; the host exits the app before this
     * activity finishes.
     */
    static void exitApp(ITelMobileDialerGUI mobileDialerGUI) {
        mobileDialerGUI.finishing = true;
        ((RootActivity) mobileDialerGUI.getParent()).exitApp();
        mobileDialerGUI.finish();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Stops any pending rotation tick and the message receiver so that neither reaches a
        // destroyed activity.
        handler.removeCallbacks(websiteRotator);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    @Override
    public final boolean onLongClick(View v) {
        setNumber("");
        return true;
    }
}
