// Stand-in for the sign-in SDK's LoginActivity: a plain screen that signs in a user name found in the accounts file; not the real SDK.
package com.baidu.sapi2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LoginActivity extends Activity {
    private EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = new EditText(this);
        name.setHint("User name");
        layout.addView(name);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(name.getText().toString().trim());
            }
        });
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn(String userName) {
        if (userName.length() == 0) {
            Toast.makeText(this, "Enter a user name", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the user name is checked here, against a local accounts file, and no password is
        // asked for, whereas the SDK's sign-in screen checks credentials with the account service.
        JSONObject account = findAccount(userName);
        if (account == null) {
            Toast.makeText(this, "No such account", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("username", userName);
        for (String key : new String[] { "uid", "bduss", "ptoken", "stoken" }) {
            data.putExtra(key, account.optString(key));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    // The accounts are the JSON array in stubs/accounts.json (or the file named by the system
    // property weipai.accounts), which the server stand-in reads too.
    private static JSONObject findAccount(String userName) {
        try {
            String path = System.getProperty("weipai.accounts", "stubs/accounts.json");
            JSONArray accounts = new JSONArray(new String(Files.readAllBytes(Paths.get(path)),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < accounts.length(); i++) {
                if (userName.equals(accounts.getJSONObject(i).getString("name"))) {
                    return accounts.getJSONObject(i);
                }
            }
            return null;
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
