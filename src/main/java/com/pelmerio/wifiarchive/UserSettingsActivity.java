/*
 * Edits the file-sharing settings kept in default SharedPreferences: protocol (HTTP or FTP),
 * username, password, port and a Wi-Fi flag. onCreate copies the stored values into the form, and
 * onBTSaveClick writes them back and closes the screen. Choosing a protocol shows or hides the
 * username row and fills in that protocol's default port, so the order in which onCreate restores
 * the fields matters.
 */
package com.pelmerio.wifiarchive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

public class UserSettingsActivity extends Activity {
    /**
     * Used both as the default for protocol_type and as one of the two values that onCreate
     * recognises.
     */
    public final static String DEFAULT_PROTOCOL_TYPE = "HTTP";

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        RadioGroup protocolTypeRadioGroup = findViewById(R.id.RGProtocolType);
        // The listener is registered before the saved protocol is checked, so restoring the check
        // also sets the username row's visibility.
        protocolTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.HTTP) {
                    findViewById(R.id.LLUsername).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.ETPort)).setText(String.valueOf(8000));
                } else if (id == R.id.FTP) {
                    findViewById(R.id.LLUsername).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.ETPort)).setText(String.valueOf(2121));
                }
            }
        });
        String protocolType = preferences.getString("protocol_type", DEFAULT_PROTOCOL_TYPE);
        // A stored value other than "HTTP" or "FTP" leaves no button checked.
        if (protocolType.equals("HTTP")) {
            protocolTypeRadioGroup.check(R.id.HTTP);
        } else if (protocolType.equals("FTP")) {
            protocolTypeRadioGroup.check(R.id.FTP);
        }

        EditText editText = findViewById(R.id.ETPassword);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Password input types switch the field to a monospace font; this sets the default
        // typeface again.
        editText.setTypeface(Typeface.DEFAULT);
        editText.setText(preferences.getString("password", ""));

        editText = findViewById(R.id.ETUsername);
        editText.setText(preferences.getString("username", "android"));

        editText = findViewById(R.id.ETPort);
        // This must come after the protocol is checked, because the listener writes that
        // protocol's default port and would otherwise replace the stored port.
        editText.setText(String.valueOf(preferences.getInt("port", 8000)));

        CheckBox checkBox = findViewById(R.id.CBEnableWifi);
        checkBox.setChecked(preferences.getBoolean("enable_wifi", false));
    }

    public void onBTSaveClick(View view) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("username", ((EditText) findViewById(R.id.ETUsername)).getText().toString());

        editor.putString("password", ((EditText) findViewById(R.id.ETPassword)).getText().toString());

        editor.putBoolean("enable_wifi", ((CheckBox) findViewById(R.id.CBEnableWifi)).isChecked());

        // If no button is checked, protocol_type is not written and the stored value stays as it
        // was.
        int checkedProtocolId = ((RadioGroup) findViewById(R.id.RGProtocolType)).getCheckedRadioButtonId();
        if (checkedProtocolId == R.id.HTTP) {
            editor.putString("protocol_type", "HTTP");
        } else if (checkedProtocolId == R.id.FTP) {
            editor.putString("protocol_type", "FTP");
        }

        int port = 0;
        try {
            port = Integer.parseInt(((EditText) findViewById(R.id.ETPort)).getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A port that doesn't parse stays 0, so "abc" and "80" both end up as 8000, whatever
        // protocol is chosen; "2121" is kept.
        if (port < 1025 || port > 65535) {
            port = 8000;
        }
        editor.putInt("port", port);

        // apply commits in the background, so finish can run at once.
        editor.apply();
        finish();
    }

    public void onBTBackClick(View view) {
        finish();
    }
}
