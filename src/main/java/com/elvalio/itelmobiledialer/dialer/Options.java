/*
 * Settings screen where the user enters account credentials, call-through options and connection
 * preferences, all stored in the "MobileDialer" shared preferences. onCreate loads a serialized
 * StunInfo, whose flags decide which option groups appear, and fills the fields from stored
 * preferences; onResume refreshes them again. Radio button choices are saved as soon as they are
 * clicked, while text fields are saved only when onOk passes validation. onOk then asks the dialer
 * to unregister and re-register through local broadcasts and leaves the screen. The back, cancel
 * and OK paths each either finish the activity or switch the hosting RootActivity to its dialpad
 * tab.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import app.media.send.AppState;

import java.io.ObjectInputStream;
import java.util.ArrayList;

public class Options extends Activity {
    /**
     * Set only by onOk, and only when the saved operator code actually changes; nothing in this
     * class resets it to false.
     */
    public static boolean opCodeChanged = false;
    private SharedPreferences prefs;
    private EditText usernameField;
    private EditText passwordField;
    private EditText phoneField;
    private LinearLayout voipOptions;
    private LinearLayout callThroughOptions;
    private LinearLayout callThroughOptionalOptions;
    private LinearLayout passwordOptions;
    /**
     * Loaded once in onCreate and never written back. Its flags (IM, AUTO_PROVISION, VOIP,
     * CALLTHROUGH, DID_AUTHENTICATION_TYPE) drive which views are shown, which checks onOk makes,
     * and how back and cancel navigate.
     */
    private StunInfo stunInfo;
    private EditText pinField;
    private EditText callThroughPassField;
    private Spinner languageSpinner;
    private Spinner accessNumberSpinner;
    private EditText operatorCodeField;

    @Override
    public void onBackPressed() {
        // In IM mode or on first launch the default back behaviour runs; otherwise a hosting
        // RootActivity is switched to its dialpad tab, and with no parent the activity simply
        // finishes.
        if (stunInfo.IM == true || ITelMobileDialerGUI.firstLaunch == true) {
            super.onBackPressed();
        } else {
            RootActivity ra = (RootActivity) getParent();
            if (ra != null) {
                ra.showDialpadTab();
            } else {
                super.finish();
            }
        }
    }

    /**
     * Its condition is stricter than the one in onBackPressed: it requires no parent activity, and
     * first launch counts only without auto-provisioning. In that case RESULT_CANCELED is returned
     * to the caller; every other case navigates the same way back does.
     */
    public void onCancel(View view) {
        if (getParent() == null && (stunInfo.IM == true || (ITelMobileDialerGUI.firstLaunch == true && !stunInfo.AUTO_PROVISION))) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            RootActivity ra = (RootActivity) getParent();
            if (ra != null) {
                ra.showDialpadTab();
            } else {
                super.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // read stun info from file
        stunInfo = null;
        // Reads the StunInfo object that was serialized to the private file "STUN_INFO_". A
        // missing file, a class mismatch or any other failure is only logged, leaving stunInfo
        // null for the fallback below.
        try (ObjectInputStream objectInputStream = new ObjectInputStream(
                    openFileInput("STUN_INFO_"))) {
            stunInfo = (StunInfo) objectInputStream.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stunInfo == null) {
            stunInfo = new StunInfo();
        }
        
        // VOIP is forced on for this screen whatever value was stored, so the VoIP option groups
        // stay visible.
        stunInfo.VOIP = true;

        voipOptions = (LinearLayout) findViewById(R.id.voip_options);
        callThroughOptions = (LinearLayout) findViewById(R.id.callthrough_options);
        callThroughOptionalOptions = (LinearLayout) findViewById(R.id.callthrough_optional_options);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        phoneField = (EditText) findViewById(R.id.phone);
        operatorCodeField = (EditText) findViewById(R.id.operator_code);
        accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
        languageSpinner = (Spinner) findViewById(R.id.language);
        pinField = (EditText) findViewById(R.id.pin);
        callThroughPassField = (EditText) findViewById(R.id.callThrough_pass);
        usernameField.setText(prefs.getString("username", ""));
        passwordField.setText(prefs.getString("password", ""));
        phoneField.setText(prefs.getString("phone", ""));
        operatorCodeField.setText(prefs.getString("op_code", ""));

        boolean moreOptions = false;
        if(getResources().getString(R.string.opcode).length() == 0){
        	findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
        }else{
        	findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        }

        passwordOptions = (LinearLayout) findViewById(R.id.password_options);
        TextView changePassTxt = (TextView) findViewById(R.id.change_pass_text);
        // The text inside the password options opens the change-password screen.
        changePassTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Options.this, SettingsChangeActivity.class));
            }
        });
        findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        if (!stunInfo.AUTO_PROVISION) {
        	passwordOptions.setVisibility(View.GONE);
        }

        if (!stunInfo.VOIP) {
            callThroughOptionalOptions.setVisibility(View.GONE);
            voipOptions.setVisibility(View.GONE);
        }

        if (!stunInfo.CALLTHROUGH) {
            callThroughOptions.setVisibility(View.GONE);
            callThroughOptionalOptions.setVisibility(View.GONE);
        } else {

            // The adapter displays the country names, while the stored "access" value is looked up
            // by index in accessNumbers. The two lists are therefore treated as parallel: position
            // i of the spinner is access number i. If the stored value is not found, the first
            // entry is selected.
            if (stunInfo.country.size() > 1) {
                ArrayAdapter<String> accessNumberCountryAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item,
                        stunInfo.country);
                accessNumberCountryAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accessNumberSpinner.setAdapter(accessNumberCountryAdapter);
                accessNumberSpinner
                        .setSelection(findIndex(
                                prefs.getString("access",
                                        stunInfo.defaultAccessNumber.toString()),
                                stunInfo.accessNumbers));
                moreOptions = true;
            } else {
                findViewById(R.id.accessnobar).setVisibility(View.GONE);
            }

            // Same pattern as the access number spinner: languageSpinner shows language names, and
            // the saved value is matched against the parallel languageId list.
            if (stunInfo.language.size() > 1) {
                ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item,
                        stunInfo.language);
                languageAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                languageSpinner.setAdapter(languageAdapter);
                languageSpinner.setSelection(findIndex(
                        prefs.getString("language",
                                stunInfo.defaultLanguage.toString()),
                        stunInfo.languageId));
                moreOptions = true;
            } else {
                findViewById(R.id.languagebar).setVisibility(View.GONE);
            }

            // Any non-zero authentication type shows the PIN row. Type 2 also shows the password
            // row below, and onOk requires the matching fields for types 1 and 2.
            if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                pinField.setText(prefs.getString("PIN", ""));
                moreOptions = true;
            } else {
                findViewById(R.id.pinbar).setVisibility(View.GONE);
            }

            if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                callThroughPassField.setText(prefs.getString("pass", ""));
                moreOptions = true;
            } else {
                findViewById(R.id.passbar).setVisibility(View.GONE);
            }

            // The separator is hidden when none of the four optional rows (access, language, PIN,
            // pass) ended up visible.
            if (!moreOptions) {
                findViewById(R.id.callthroughseparator).setVisibility(
                        View.GONE);
            }

            ((RadioGroup) findViewById(R.id.always_ask)).check(prefs.getInt(
                    "alwaysask", R.id.always_ask_no));
            ((RadioGroup) findViewById(R.id.wifi_on)).check(prefs.getInt(
                    "wifion", R.id.wifi_on_voip));
            ((RadioGroup) findViewById(R.id.g_on)).check(prefs.getInt("gon",
                    R.id.g_on_voip));

            // "Always ask" and the per-network choices exclude each other: when always ask is yes,
            // the Wi-Fi and mobile-data rows are hidden. onRadioButtonClicked applies the same
            // rule when the choice changes.
            if (prefs.getInt("alwaysask", R.id.always_ask_no) != R.id.always_ask_yes) {
                ((ViewGroup) findViewById(R.id.wifionbar))
                        .setVisibility(View.VISIBLE);
                ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
            } else {
                ((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
                ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
            }
        }

        ((RadioGroup) findViewById(R.id.integrate_native)).check(prefs.getInt(
                "integratewithdialer", R.id.integrate_native_no));
        ((RadioGroup) findViewById(R.id.autostart)).check(prefs.getInt(
                "autostart", R.id.auto_start_no));
        
        ((TextView) findViewById(R.id.aboutAppVersion)).setText(getString(R.string.version_number, AppInfo.versionName));
        ((TextView) findViewById(R.id.privacyTV1)).setText(getString(R.string.privacy_text_2,getString(R.string.app_name)));

        // This reads the provider's StunInfo, not the locally loaded copy. An empty value or the
        // literal text "null" hides the privacy link entirely.
        if (SIPProvider.getStunInfo().billingUrl.isEmpty() || SIPProvider.getStunInfo().billingUrl.toString().equalsIgnoreCase("null")) {
            findViewById(R.id.privacyTV).setVisibility(View.GONE);
        } else {
            String opCode = prefs.getString("op_code", "");
            String url = SIPProvider.getStunInfo().billingUrl.toString().trim();
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            // For example, billingUrl "base" with op_code "12" becomes
            // "base/12/privacy-policy.html". The trailing slash is added only when it is missing,
            // so it is never doubled.
            url = url + opCode + "/privacy-policy.html";
            Log.i("privacy-test","privacy policy link "+url);
            SpannableString privacyStr = new SpannableString(getString(R.string.privacy_text));
            OptionsLinkSpan linkSpan = new OptionsLinkSpan(this,url);
            // The clickable span covers the fixed character range 72 to 86 of the privacy_text
            // string. That string, in every translation, must therefore be at least 86 characters
            // long, or setSpan throws.
            privacyStr.setSpan(linkSpan, 72, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView pTV = (TextView) findViewById(R.id.privacyTV);
            pTV.setText(privacyStr);
            // LinkMovementMethod is needed for the span's click to reach OptionsLinkSpan; the
            // transparent highlight avoids a coloured flash when it is tapped.
            pTV.setMovementMethod(LinkMovementMethod.getInstance());
            pTV.setHighlightColor(Color.TRANSPARENT);
        }

    }

    /**
     * Gathers the fields, validates them in a fixed order, and shows a toast for the first failure
     * only. Nothing is saved unless every check passes.
     */
    public void onOk(View view) {
        String access = "";
        String pin = "";
        String pass = "";
        String language = "";

        String username = ((EditText) findViewById(R.id.username)).getText()
                .toString();
        String password = ((EditText) findViewById(R.id.password)).getText()
                .toString();
        String operatorCode = ((EditText) findViewById(R.id.operator_code))
                .getText().toString();

        String phone = ((EditText) findViewById(R.id.phone)).getText()
                .toString();

        if (stunInfo.CALLTHROUGH) {
            // The lists decide the value: an empty list gives "", a single entry is used directly
            // (its spinner row was hidden), and with two or more the spinner position picks the
            // entry. For example, accessNumbers ["A","B"] with position 1 gives "B".
            access = stunInfo.accessNumbers.size() == 0 ? "" : stunInfo.accessNumbers
                    .size() == 1 ? stunInfo.accessNumbers.get(0) : stunInfo.accessNumbers
                    .get(accessNumberSpinner.getSelectedItemPosition());
            language = stunInfo.languageId.size() == 0 ? "" : stunInfo.languageId.size() == 1 ? stunInfo.languageId
                    .get(0) : stunInfo.languageId.get(languageSpinner
                    .getSelectedItemPosition());
        }

        pin = pinField.getText().toString();
        pass = callThroughPassField.getText().toString();

        // Checks run in this order: username and password, then operator code, then PIN for
        // authentication type 1, then PIN and pass together for type 2. The PIN and pass checks
        // apply only when call-through is enabled.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.blank_user_pass_alert,
                    Toast.LENGTH_SHORT).show();
        } else if (operatorCode.length() == 0) {
            Toast.makeText(this, R.string.blank_operator_code_alert,
                    Toast.LENGTH_SHORT).show();
        } else if (stunInfo.CALLTHROUGH
                && stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0) {
            Toast.makeText(this, R.string.blank_pin_alert, Toast.LENGTH_SHORT)
                    .show();
        } else if (stunInfo.CALLTHROUGH
                && stunInfo.DID_AUTHENTICATION_TYPE == 2
                && (pin.length() == 0 || pass.length() == 0)) {
            Toast.makeText(this, R.string.blank_pin_pass_alert,
                    Toast.LENGTH_SHORT).show();
        } else {

            // An empty phone number defaults to the username before it is stored.
            if (phone.length() == 0) {
                phone = username;
            }

            prefs.edit().putString("username", username)
                    .putString("password", password).putString("phone", phone)
                    .commit();

            if (stunInfo.CALLTHROUGH) {
                prefs.edit().putString("access", access).putString("PIN", pin)
                        .putString("pass", pass).putString("language", language)
                        .commit();
            }

            // The code is written, and the static flag raised, only when the value differs from
            // what is already stored, so resubmitting the same code leaves opCodeChanged
            // untouched.
            if (!(prefs.getString("op_code", "").equals(operatorCode))) {
                prefs.edit().putString("op_code", operatorCode).commit();
                opCodeChanged = true;
            }

            // An unregister request is broadcast first, then the registered flag is cleared, then
            // a new registration is requested. Both requests go to the same local dialer intent
            // action, so the new credentials take effect through a fresh registration.
            synchronized (this) {
                final Intent intent = new Intent(
                        "com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("send_unregister", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            
            SIPProvider.registered=false;

            synchronized (this) {
                final Intent intent = new Intent(
                        "com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("start_registration", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            setResult(Activity.RESULT_OK);

            // Navigation mirrors onCancel, but RESULT_OK is already set, so a caller that started
            // this screen for a result sees success.
            if (getParent() == null && ( stunInfo.IM || (ITelMobileDialerGUI.firstLaunch == true && !stunInfo.AUTO_PROVISION) )) {
                finish();
            } else {
                RootActivity ra = (RootActivity) getParent();
                if (ra != null) {
                    ra.showDialpadTab();
                } else {
                    super.finish();
                }
            }

            // After the first successful save, the first-launch state is cleared both in memory
            // and in preferences. This changes how later back and cancel presses behave.
            ITelMobileDialerGUI.firstLaunch = false;
            prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        // Hides any open soft keyboard using the username field's window token, then records in
        // the shared AppState that an activity is paused.
        AppState.activityPaused = true;
    }

    /**
     * Linear search returning the first index whose entry equals value, or 0 when there is none.
     * For example, "fr" in ["en","fr"] gives 1, and "de" gives 0, so the spinner falls back to its
     * first item.
     */
    private int findIndex(String value, ArrayList<String> list) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).equals(value)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each preference stores the resource ID of the checked button itself, and onCreate passes
     * that same int back to RadioGroup.check. Only the button that became checked writes anything.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.always_ask_yes:
                if (checked) {
                    prefs.edit()
                            .putInt("alwaysask", R.id.always_ask_yes)
                            .commit();
                    ((ViewGroup) findViewById(R.id.wifionbar))
                            .setVisibility(View.GONE);
                    ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
                }
                break;
            case R.id.always_ask_no:
                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_no)
                            .commit();
                    ((ViewGroup) findViewById(R.id.wifionbar))
                            .setVisibility(View.VISIBLE);
                    ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.wifi_on_voip:
                if (checked) {
                    prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                }
                break;
            case R.id.wifi_on_call_through:
                if (checked) {
                    prefs.edit().putInt("wifion", R.id.wifi_on_call_through)
                            .commit();
                }
                break;
            case R.id.g_on_voip:
                if (checked) {
                    prefs.edit().putInt("gon", R.id.g_on_voip).commit();
                }
                break;
            case R.id.g_on_call_through:
                if (checked) {
                    prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
                }
                break;
            case R.id.integrate_native_yes:
                if (checked) {
                    prefs.edit()
                            .putInt("integratewithdialer",
                                    R.id.integrate_native_yes).commit();
                }
                break;
            case R.id.integrate_native_no:
                if (checked) {
                    prefs.edit()
                            .putInt("integratewithdialer",
                                    R.id.integrate_native_no).commit();
                }
                break;
            case R.id.auto_start_yes:
                if (checked) {
                    prefs.edit().putInt("autostart", R.id.auto_start_yes)
                            .commit();
                }
                break;
            case R.id.auto_start_no:
                if (checked) {
                    prefs.edit().putInt("autostart", R.id.auto_start_no)
                            .commit();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Each time the screen becomes visible, every field is reloaded from preferences. This
        // picks up values changed elsewhere and discards text that was typed but not saved.
        usernameField.requestFocus();
        super.onResume();
        usernameField.setText(prefs.getString("username", ""));
        passwordField.setText(prefs.getString("password", ""));
        phoneField.setText(prefs.getString("phone", ""));
        operatorCodeField.setText(prefs.getString("op_code", ""));
        pinField.setText(prefs.getString("PIN", ""));
        callThroughPassField.setText(prefs.getString("pass", ""));
        // This runs even when the language spinner was never given an adapter; findIndex then
        // returns 0 for an empty or non-matching list.
        languageSpinner.setSelection(findIndex(
                prefs.getString("language", stunInfo.defaultLanguage.toString()),
                stunInfo.languageId));
    }

}
