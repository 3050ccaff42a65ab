/*
 * Two buttons hand off to LoginActivity: one logs the passenger out, the other exits the app.
 */
package com.soltelix.mtpc.passenger.ui;

import android.os.Bundle;
import android.view.View;

import com.soltelix.mtpc.passenger.R;

/**
 * Settings: log out to the login screen, or exit the app.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed so that LoginActivity can act from it.
                LoginActivity.logout(SettingsActivity.this);
            }
        });
        findViewById(R.id.exitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.exit(SettingsActivity.this);
            }
        });
    }
}
