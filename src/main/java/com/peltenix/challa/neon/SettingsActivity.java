/*
 * Fills the settings layout with a back button that finishes the activity and a version label. The
 * label is formatted from the package's version name.
 */
package com.peltenix.challa.neon;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.Logger;

/**
 * Settings screen: a title, a back button and the app's version name.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        // Stays empty if the package lookup fails, so the label is still shown, just without a
        // version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(" package info not found", e);
        }
        TextView versionText = findViewById(R.id.settings_version);
        versionText.setText(getString(R.string.settings_version, versionName));
    }
}
