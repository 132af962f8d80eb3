/*
 * Hosts the app's main tab screen and connects it to the background dialer service. onCreate
 * starts and binds the service, registers a local receiver for "splash_intent" broadcasts, and
 * shows either the splash layout or the tabs. The first "operator_name" broadcast seen while
 * showSplash is set replaces the splash with the tab layout built by setUpMainLayout. Commands
 * reach the service in two ways: as Message objects sent through serviceClient's handler, and as
 * local broadcasts on the "com.elvalio.itelmobiledialer.dialerguiintent" action. The static
 * helpers take the activity as an argument so that listener classes in the package can drive its
 * dialogs and the SIP restart.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceClient;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import database.TopUpDatabase;
import app.media.send.AppState;

/**
 * This is the root activity of the Mobile Dialer application. It hosts the main tabs
 * (extension of TabActivity).
 */
public class RootActivity extends TabActivity {

    /**
     * This flag is static, so it outlives the instance. Once the first operator name has cleared
     * it, a later onCreate in the same process goes straight to the tabs.
     */
    public static boolean showSplash = true;
    /**
     * Captured in setUpMainLayout. Its flags decide what the fourth tab is and which credentials
     * count as required.
     */
    static StunInfo stunInfo;
    /**
     * This is the handler of this activity. It will be used to post some events.
     */
    private Handler handler = new Handler();
    /**
     * Operator name received from the splash broadcast.
     */
    private String operatorName;
    /**
     * Intent used to start and stop the dialer service.
     */
    private Intent serviceIntent;
    /**
     * Holds DialerServiceClient reference. It is used to communicate with dialer service.
     */
    private DialerServiceClient serviceClient = null;
    /**
     * Shows the no network dialog.
     */
    private ShowNetworkDialogRunnable networkDialogRunnable = new ShowNetworkDialogRunnable();
    /**
     * Opened in onCreate on the "MobileDialer" file. It is also written by the update dialog's
     * checkbox.
     */
    SharedPreferences preferences;
    private ShowOperatorCodeDialogRunnable operatorCodeDialogRunnable;
    TextView notificationBadge;
    private TabHost tabHost;
    /**
     * Holds the tab that was current when the Contacts indicator was last touched. It starts at 2
     * to match the dialpad tab that setUpMainLayout selects first.
     */
    private int lastTabIndex = 2;
    private ImageView registrationStatusView;
    private TextView infoView;

    /**
     * Index 2 is the dialpad, the third tab added in setUpMainLayout. tabHost is only assigned
     * there, so this must run after the main layout exists.
     */
    public void showDialpadTab() {
        tabHost.setCurrentTab(2);
        // The opcode-changed alert comes back every time the dialpad is brought forward while
        // Options.opCodeChanged stays set.
        if(Options.opCodeChanged)
            showDialog(100012);
    }

    /**
     * Receives the commands sent by the splash screen and the dialer service.
     */
    BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        // Only the first matching key, in the order checked, is handled. A broadcast that carries
        // several keys acts on just that one, and keys are matched exactly as spelled, including
        // "newtork_unavialble".
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("operator_name")) {
                    // Only the first operator_name broadcast builds the tabs. Later ones are
                    // ignored because showSplash is already false, so operatorName keeps its first
                    // value.
                    if (showSplash) {
                        showSplash = false;
                        operatorName = intent.getExtras().getString("operator_name");
                        setUpMainLayout();
                    }

                } else if (extras.containsKey("get_operator")) {
                    requestOperatorCode();
                } else if (extras.containsKey("newtork_unavialble")) {
                    postNetworkDialog(RootActivity.this);
                } else if (extras.containsKey("exit")) {
                    exitApp();
                } else if (extras.containsKey("show_tab_notification")) {
                    updateNotificationBadge();
                } else if (extras.containsKey("check_for_update")) {

                    // Mode 1 hides the "don't ask again" checkbox, whereas the automatic check in
                    // setUpMainLayout uses mode 0 and shows it.
                    showUpdateDialog(1);

                }
            }
        }

    };
    /**
     * Set just before leaving for the Wi-Fi settings and consumed by the next onResume.
     */
    boolean restartSipPending;
    /**
     * The field is kept so that a new request dismisses the previous dialog before replacing it,
     * which leaves at most one operator-code dialog open.
     */
    Dialog operatorCodeDialog;

    /**
     * Back from the Wi-Fi settings, onResume sends the pending restart.
     */
    void onWifiSettingsOpened() {
        restartSipPending = true;
    }

    /**
     * Builds a title-less dialog with a transparent background. The OK button goes to
     * RootOpCodeClickListener together with the code field, and cancelling goes to
     * RootCancelDismissListener. Touching outside does not cancel it, so only the back key or the
     * button closes it.
     */
    static void showOperatorCodeDialog(RootActivity activity) {
        if (activity.operatorCodeDialog != null) {
            activity.operatorCodeDialog.dismiss();
        }
        activity.operatorCodeDialog = new Dialog(activity, R.style.Dialog);
        activity.operatorCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.operatorCodeDialog.setContentView(R.layout.dialog_operatorcode);
        activity.operatorCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final EditText editText = (EditText) activity.operatorCodeDialog.findViewById(R.id.operator_code);
        View settingsButton = activity.operatorCodeDialog.findViewById(R.id.button_ok);
        settingsButton.setOnClickListener(new RootOpCodeClickListener(activity, editText));
        activity.operatorCodeDialog.setOnCancelListener(new RootCancelDismissListener(activity));
        activity.operatorCodeDialog.setCanceledOnTouchOutside(false);
        activity.operatorCodeDialog.show();
    }

    static void restartSipProvider(RootActivity activity) {
        // This locks the same monitor as the identical broadcast in onResume, so the two restart
        // requests never interleave.
        synchronized (activity) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("restart_sip_provider", "");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    static void postNetworkDialog(RootActivity activity) {
        // The runnable is queued on the activity's handler rather than called directly, so
        // showDialog(12) runs later from the handler's queue.
        activity.handler.post(activity.networkDialogRunnable);
    }

    /**
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100010 is the request code setUpMainLayout uses when it opens Options for missing
        // credentials.
        if (requestCode == 100010) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK with an unchanged operator code, message 11 goes to the service;
                // with a changed code the opcode-changed alert is shown instead. Cancelling shows
                // 100011, which offers to reopen Options or finish.
                if (!Options.opCodeChanged) {
                    Message message = serviceClient.getService()
                            .obtainHandlerMessage();
                    message.what = 11;
                    serviceClient.getService().sendHandlerMessage(message);
                } else {
                    showDialog(100012);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showDialog(100011);
            }
        }
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // This loads the static first-launch flag before the dialpad tab activity is created.
        ITelMobileDialerGUI.firstLaunch = preferences.getBoolean("first_launch", true);
        // The service is both started and bound here; onDestroy undoes the two in reverse order.
        serviceIntent = new Intent(this,
                DialerService.class);
        startService(serviceIntent);

        serviceClient = new DialerServiceClient(this);
        serviceClient.connect();

        // The receiver is registered before the splash-or-tabs choice, so an operator_name
        // broadcast that arrives while the splash is up is still caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("splash_intent"));

        // An empty stored operator code is seeded from R.string.opcode, and commit() writes it
        // synchronously.
        String opCode = preferences.getString("op_code", "");
        if (opCode.length() == 0) {
            preferences.edit().putString("op_code",
                    getString(R.string.opcode)).commit();
        }

        // The values are view ids, such as R.id.auto_start_no. Reading them with defaults and
        // writing them back stores explicit values on first run.
        int auto_start = preferences.getInt("autostart",
                R.id.auto_start_no);
        int integrate_with_dialer = preferences.getInt("integratewithdialer",
                R.id.integrate_native_no);
        preferences.edit()
                .putInt("autostart", auto_start)
                .putInt("integratewithdialer", integrate_with_dialer).commit();

        operatorCodeDialogRunnable = new ShowOperatorCodeDialogRunnable();
        // With the splash, the tabs appear only when commandReceiver receives operator_name;
        // otherwise they are built immediately.
        if (showSplash) {
            setContentView(R.layout.splash);
        } else {
            setUpMainLayout();
        }

        // Asks for the current registration status once, over the GUI broadcast channel.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * @see Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: Activity creates each one once per id and caches it for
        // showDialog. An id not listed here returns null.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
            // The Yes button opens Options through OpenOptionsClickListener, while No or
            // cancelling finishes the activity.
            case 100011:
                builder = new AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.empty_credential_title)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button,
                                new OpenOptionsClickListener(
                                        RootActivity.this))
                        .setNegativeButton(R.string.no_button, new FinishOnClickListener(this))
                        .setOnCancelListener(new FinishOnCancelListener(this))
                        .create();
                break;
            case 100012:
                builder = new AlertDialog.Builder(this);

                // The dialog cannot be cancelled, so the only way out is OK, which runs
                // ResetAppClickListener.
                dialog = builder
                        .setTitle(R.string.opcode_changed_title)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.opcode_changed_alert)
                        .setPositiveButton(R.string.ok_button,
                                new ResetAppClickListener(this))
                        .setCancelable(false).create();
                break;
            case 12:
                // The network dialog: Connect goes to RootWifiSettingsListener, "work offline" to
                // RootDialerServiceListener, and cancelling to RootCancelListener.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.network_dialog_content)
                        .setTitle(R.string.network_dialog_title)
                        .setPositiveButton(
                                R.string.network_dialog_connect,
                                new RootWifiSettingsListener(
                                        RootActivity.this))
                        .setNegativeButton(
                                R.string.network_dialog_work_offlie,
                                new RootDialerServiceListener(this))
                        .setOnCancelListener(new RootCancelListener(this)).create();

        }
        return dialog;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                Log.d("DATA", intent.getDataString());

                ContactUtils.ContactData data = null;
                Uri uri = intent.getData();

                // Reads the first row using the ContactsContract.Data column names. If the cursor
                // is empty, the fields stay null, data is set, and nothing starts. If the query or
                // a column read throws (getString with a missing column's index of -1 does), data
                // stays null.
                if (uri != null) {
                    try {
                        ContactUtils.ContactData queried = new ContactUtils.ContactData();
                        Cursor cursor = getContentResolver().query(uri, null,
                                null, null, null);
                        try {
                        if (cursor != null
                                && cursor.moveToFirst()) {
                            queried.mimeType = cursor.getString(cursor
                                    .getColumnIndex("mimetype"));

                            queried.number = cursor.getString(cursor
                                    .getColumnIndex("data1"));

                            queried.summary = cursor.getString(cursor
                                    .getColumnIndex("data2"));
                            queried.details = cursor.getString(cursor
                                    .getColumnIndex("data3"));
                            queried.name = cursor.getString(cursor
                                    .getColumnIndex(
                                            "display_name"));

                        }
                        } finally {
                            // The cursor is closed in the finally block, even when a column read
                            // throws.
                            if (cursor != null) cursor.close();
                        }
                        data = queried;
                    } catch (Exception e) {
                        // the contact could not be read, nothing is started
                    }
                }

                if (data != null) {
                    Log.d("DATA", "name: " + data.name + "number: "
                            + data.number + "mimetype: " + data.mimeType
                            + "summery: " + data.summary + "details: "
                            + data.details);
                    // Only the app's own call and IM mimetypes, compared case-insensitively, start
                    // anything. The number is broadcast under "startcall" or "startims", and any
                    // other mimetype is ignored.
                    if (data.mimeType != null) {

                        if (data.mimeType
                                .equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call")) {
                            sendGuiCommand(
                                    "startcall", data.number);
                        } else if (data.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im")) {
                            sendGuiCommand(
                                    "startims", data.number);
                        }
                    }
                }
            }
        }
        // This runs whatever the action is: "hi" selects tab 3 (IM or Settings), and "missed"
        // selects tab 0 (History).
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("hi")) {
                tabHost.setCurrentTab(3);
            } else if (extras.containsKey("missed")) {
                tabHost.setCurrentTab(0);
            }
        }

    }

    /**
     * @see Activity#onResume()
     */
    protected void onResume() {
        super.onResume();

        // The restart from the Wi-Fi settings detour is sent once. The flag is cleared afterwards
        // so later resumes do not repeat it.
        if (restartSipPending) {
            synchronized (this) {
                Intent intent = new Intent(
                        "com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("restart_sip_provider", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            restartSipPending = false;
        }
        if(Options.opCodeChanged){
            showDialog(100012);
        }
        // Reloads the status icon and balance from SIPProvider's static fields on every resume.
        // The balance is shown only if it is non-empty: for balance "5.00" and currency "USD" the
        // text is the balance_colon string followed by "5.00 USD".
        setRegistrationStatus(SIPProvider.registered);
        if(SIPProvider.balance!=null&&SIPProvider.balance.length()>0)
        setBalance(this.getString(R.string.balance_colon)+SIPProvider.balance+" "+SIPProvider.currency);

    }

    /**
     * @see Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Teardown reverses onCreate: unregister the receiver, disconnect the client, then stop
        // the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        serviceClient.disconnect();
        stopService(serviceIntent);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Records in the shared AppState that the user chose to leave.
        AppState.userLeftApp = true;
    }

    public void exitApp() {
        // Message 7 goes to the service before finish(). onDestroy then stops the service.
        Message message = serviceClient.getService().obtainHandlerMessage();
        message.what = 7;
        serviceClient.getService().sendHandlerMessage(message);
        finish();
    }


    private void setUpMainLayout() {
        // Tabs are added in a fixed order, giving indices 0 History, 1 Contacts, 2 Dialpad, 3 IM
        // or Settings (chosen by stunInfo.IM), and 4 More. showDialpadTab, onNewIntent,
        // openMoreTab and the touch listener below all rely on these indices.
        setContentView(R.layout.root);
        registrationStatusView = (ImageView) findViewById(R.id.registration_status);
        // With VoIP off the icon is hidden, but setRegistrationStatus still sets its background.
        if (!SIPProvider.getStunInfo().VOIP)
            registrationStatusView.setVisibility(View.INVISIBLE);
        infoView = (TextView) findViewById(R.id.info);

        stunInfo = SIPProvider.getStunInfo();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec callLogSpec = tabHost.newTabSpec("tide1");
        TabHost.TabSpec phoneBookSpec = tabHost.newTabSpec("tid2");
        TabHost.TabSpec dialpadSpec = tabHost.newTabSpec("tid3");
        TabHost.TabSpec settingsSpec = tabHost.newTabSpec("tid4");

        TabHost.TabSpec moreSpec = tabHost.newTabSpec("tid5");

        addTab(callLogSpec, "History", getResources().
                getDrawable(R.drawable.tab_icon_selector_history), new Intent(this, CallLogActivity.class));
        addTab(phoneBookSpec, "Contacts", getResources().
                getDrawable(R.drawable.tab_icon_selector_contacts), new Intent(this, PhoneBookContainerActivity.class));
        addTab(dialpadSpec, "Dialpad", getResources().
                getDrawable(R.drawable.tab_icon_selector_dialpad), new Intent(this, ITelMobileDialerGUI.class));
        // In IM mode the fourth tab is the IM tab (its badge is bound by the "im" title); Settings
        // then moves to the More grid.
        if (stunInfo.IM)
            addTab(settingsSpec, "im", getResources().
                    getDrawable(R.drawable.tab_icon_selector_im), new Intent(this, IMSFragmentActivity.class));
        else
        addTab(settingsSpec, "Settings", getResources().
                getDrawable(R.drawable.tab_icon_selector_settings), new Intent(this, Options.class));
        addTab(moreSpec, "More", getResources().
                getDrawable(R.drawable.tab_icon_selector_more), new Intent(this, MorePageActivity.class));

        showDialpadTab();

        String savedUsername = preferences.getString("username", "");
        String savedPassword = preferences.getString("password", "");
        String savedPIN = preferences.getString("PIN", "");
        String savedSecondPassword = preferences.getString("pass", "");
        boolean insufficientCredential = false;
        // Without auto-provisioning, both username and password are required. In call-through
        // mode, auth type 1 also needs a PIN, and type 2 needs a PIN and "pass". For example, with
        // AUTO_PROVISION and CALLTHROUGH on, type 2, PIN "1234" and pass empty, the credentials
        // are insufficient and Options opens.
        if (!stunInfo.AUTO_PROVISION) {
            insufficientCredential = (savedUsername.length() == 0 || savedPassword
                    .length() == 0);
        }

        if (stunInfo.CALLTHROUGH) {
            if (stunInfo.DID_AUTHENTICATION_TYPE == 1) {
                insufficientCredential = insufficientCredential || savedPIN.length() == 0;
            } else if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                insufficientCredential = insufficientCredential || savedPIN.length() == 0 || savedSecondPassword.length() == 0;
            }
        }

        if (insufficientCredential) {
            // The result comes back to onActivityResult under 100010.
            startActivityForResult(new Intent(this, Options.class), 100010);

        }
        // The badge is bound in addTab only for the "im" title. Without IM mode it stays null and
        // the update does nothing.
        updateNotificationBadge();
        // lastTabIndex is recorded on every touch event, before the widget switches tabs, since
        // returning false lets it handle the touch afterwards. So on finger-up it still shows
        // whether Contacts was already selected, and a repeat tap hides the phonebook's options
        // layout after the tab change.
        tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (lastTabIndex == 1) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (getCurrentActivity() instanceof PhoneBookContainerActivity) {
                                    ((PhoneBookContainerActivity) getCurrentActivity()).hideOptionsLayout();
                                }
                            }
                        });
                    }
                }
                lastTabIndex = tabHost.getCurrentTab();
                return false;
            }
        });

        // The automatic prompt appears only if an update exists and the preference, which defaults
        // to true, has not been cleared through the checkbox.
        if (DialerUtil.isUpdateAvailable() && preferences.getBoolean("check_update_automatically",true))
            showUpdateDialog(0);
    }


    /**
     * Builds the indicator view (title and icon) for the given spec and adds the spec
     * to the {@link TabHost}.
     */
    private void addTab(TabHost.TabSpec spec, String title, Drawable img, Intent intent) {


        // The parent is passed only for layout parameters and the view is not attached;
        // setIndicator hands it to the TabHost.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);


        TextView titleTV = (TextView) tabIndicator.findViewById(R.id.title);
        titleTV.setText(title);

        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageDrawable(img);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The title "im" marks the IM tab, and its notification view becomes the badge used by
        // updateNotificationBadge.
        if (title.equals("im")) {
            notificationBadge = (TextView) tabIndicator.findViewById(R.id.notification);
        }

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);


        tabHost.addTab(spec);
    }


    public void requestOperatorCode() {
        // Deferred through the handler; the runnable calls showOperatorCodeDialog, which replaces
        // any dialog already open.
        handler.post(operatorCodeDialogRunnable);
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * Sends a broadcast on the shared GUI action carrying one key-value extra, used here for
     * "startcall" and "startims".
     */
    private void sendGuiCommand(String guiKey,
                                String guiValue) {
        Intent intent = new Intent(
                "com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(guiKey, guiValue);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    public void requestRateDuration(String number) {
        // The service is asked only when SIPProvider reports that it is registered; otherwise
        // nothing happens.
        if (SIPProvider.registered)
            serviceClient.getService().requestRateDuration(number);
    }

    private final class ShowOperatorCodeDialogRunnable implements Runnable {

        @Override
        public void run() {

            showOperatorCodeDialog(RootActivity.this);

        }
    }

    private final class ShowNetworkDialogRunnable implements Runnable {

        @Override
        public void run() {

            showDialog(12);
        }
    }

    /**
     * Hands a routed dial (13 VoIP, 14 call-through) with its number to the service's handler.
     */
    void sendDialMessage(int what, String number) {
        Message message = serviceClient.getService().obtainHandlerMessage();
        message.what = what;
        message.obj = number;
        serviceClient.getService().sendHandlerMessage(message);
    }

    public void workOffline() {
        // Returns to the dialpad first, then hands message 12 to the service.
        showDialpadTab();
        Message message = serviceClient.getService()
                .obtainHandlerMessage();
        message.what = 12;
        serviceClient.getService().sendHandlerMessage(message);
    }

    public void setBalance(String balanceString) {

        Log.d("RootActivity", "called setBalance: " + balanceString + " Registartion status: " + SIPProvider.registered);
        // infoView stays null until the main layout is built, so earlier calls only log.
        if (infoView != null) {
            infoView.setText(balanceString);
        }
    }

    public void setRegistrationStatus(boolean registered) {
        // Uses the active or inactive drawable, and does nothing to the view before the layout
        // exists.
        int status = (registered) ? R.drawable.active : R.drawable.inactive;
        if (registrationStatusView != null)
            registrationStatusView.setBackgroundResource(status);
    }

    public void openMoreTab() {
        // Goes through showDialpadTab first, which may raise the opcode alert, then asks the
        // service for a top-up and switches to tab 4 (More).
        showDialpadTab();
        serviceClient.getService().sendTopUp();
        tabHost.setCurrentTab(4);
    }

    public void updateNotificationBadge() {
        // A count of 0 hides the badge, while a count of 3 shows the text "3". Without the IM tab
        // there is no badge, so nothing changes.
        int count = TopUpDatabase.getInstance(this).getNotificationCount();
        if (notificationBadge != null && count != 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(count + "");
        } else if (notificationBadge != null) {
            notificationBadge.setVisibility(View.GONE);
        }
    }

    private void showUpdateDialog(int checkMode) {
        // This dialog is not managed, so each call inflates and shows a new one. checkMode 1 hides
        // the checkbox, and 0 shows it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View alertDialogLayout = getLayoutInflater().inflate(R.layout.dialogue_update_dialer, null);
        alertDialogBuilder.setView(alertDialogLayout);

        Button updateButton = (Button) alertDialogLayout.findViewById(R.id.update_button);
        Button dontupdateButton = (Button) alertDialogLayout.findViewById(R.id.dont_update_button);
        CheckBox dontAskAgainCheckBox = (CheckBox)alertDialogLayout.findViewById(R.id.dont_ask_again_button);
        if(checkMode==1) dontAskAgainCheckBox.setVisibility(View.GONE);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {

                // Opens the STUN info's autoUpdateUrl with a VIEW intent, then dismisses the
                // dialog.
                Intent viewIntent =

                        new Intent("android.intent.action.VIEW",

                                Uri.parse(SIPProvider.getStunInfo().autoUpdateUrl.toString()));
                startActivity(viewIntent);

                alertDialog.dismiss();
            }
        });

        dontupdateButton.setOnClickListener(new DismissDialogClickListener(alertDialog));
        dontAskAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference stores the inverse of the checkbox: checking it turns automatic
                // checks off, and unchecking it sets the value back to true.
                preferences.edit().putBoolean("check_update_automatically",!isChecked).commit();
            }
        });

        alertDialog.show();

    }

}
