/*
 * Lets the user change the password stored in the "MobileDialer" preferences. onCreate loads the
 * saved password and shows the stored username. The save branch of onClick validates the three
 * fields, and a valid entry opens the single confirmation dialog. Its Yes button writes the new
 * password, sets RESULT_OK and finishes, while No closes the dialog and leaves everything
 * unchanged.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import app.media.send.AppState;

public class SettingsChangeActivity extends Activity {
    private EditText currentPasswordField = null;
    private EditText newPasswordField = null;
    private EditText retypePasswordField = null;
    private SharedPreferences preferences;
    private String savedPassword;


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                finish();
                break;

            case R.id.save_button:

                // Checks run in order and the first failure wins: empty current, current differs
                // from saved, empty new, empty retype, retype differs. For example, a correct
                // current password with new "abc" and retype "abd" gives password_do_not_match.
                // Any failure shows a toast and clears all three fields.
                boolean passwordValidated = false;
                int errorMsg = 0;
                if (currentPasswordField.getText() == null || currentPasswordField.getText().toString().equals("")) {
                    errorMsg = R.string.current_password_can_not_be_empty;
                } else if (currentPasswordField.getText() == null || !currentPasswordField.getText().toString().equals(savedPassword)) {
                    errorMsg = R.string.current_password_does_not_match;
                } else if (newPasswordField.getText() == null || newPasswordField.getText().toString().equals("")) {
                    errorMsg = R.string.new_password_can_not_be_empty;
                } else if (retypePasswordField.getText() == null || retypePasswordField.getText().toString().equals("")) {
                    errorMsg = R.string.please_retype_new_password;
                } else if (!(retypePasswordField.getText().toString().equals(newPasswordField
                        .getText().toString()))) {
                    errorMsg = R.string.password_do_not_match;
                } else {
                    passwordValidated = true;
                }
                if (errorMsg != 0)
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();

                if (passwordValidated)
                    showDialog(0);
                else {
                    currentPasswordField.setText("");
                    newPasswordField.setText("");
                    retypePasswordField.setText("");
                }

                break;
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings_change_layout);
        currentPasswordField = ((EditText) findViewById(R.id.cur_pass));
        newPasswordField = ((EditText) findViewById(R.id.new_pass));
        retypePasswordField = ((EditText) findViewById(R.id.retype_pass));
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Read once when the activity is created, so a later change made elsewhere is not seen
        // until it is created again.
        savedPassword = preferences.getString("password", "");

        ((TextView) findViewById(R.id.registered_number)).setText(preferences.getString("username", ""));
        ((EditText) findViewById(R.id.cur_pass)).clearFocus();

    }

    protected Dialog onCreateDialog(int id) {
        // There is only one dialog, so the id is ignored.
        return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage("Do you really want to Change your current password?").setTitle("Continue?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The new password is saved exactly as typed, and commit() writes it
                        // before the result is set.
                        preferences.edit().putString("password", newPasswordField.getText().toString()).commit();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }).setNegativeButton("No", null).create();
    }


    protected void onResume() {
        super.onResume();

        // Hides the soft keyboard from each field's window every time the activity resumes.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPasswordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(retypePasswordField.getWindowToken(), 0);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Sets the same shared flag as RootActivity when the user chooses to leave.
        AppState.userLeftApp = true;
    }
}
