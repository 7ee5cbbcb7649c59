/*
 * Shows media sources in tabs and returns the user's pick to the calling activity as a result. The
 * tab adapter receives this activity, which implements both click listeners; an album pick and a
 * stock pick each set RESULT_OK with the path as data and as a "path" extra, then finish. onCreate
 * also applies remote-config settings and defaults but fetches nothing here.
 */
package com.peltenix.challa.neon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.adapter.TabsPagerAdapter;
import com.peltenix.challa.neon.album.AlbumAdapter;
import com.peltenix.challa.neon.album.StockAdapter;
import com.peltenix.challa.neon.util.AppUtils;

public class ImportMediaActivity extends AppCompatActivity implements AlbumAdapter.AlbumItemClickListener, StockAdapter.StockItemClickListener{

    private FirebaseRemoteConfig remoteConfig;
    private ViewPager viewPager;

    @Override
    public void onItemClick(String path) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(path));
        intent.putExtra("path", path);
        // stock 0 marks an album item; the stock handler below sends 1.
        intent.putExtra("stock", 0);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(String path, int free) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(path));
        intent.putExtra("path", path);
        intent.putExtra("stock", 1);
        // Non-negative free values map to 0 and negative ones to 1: free 3 sends 0, free -1 sends
        // 1.
        intent.putExtra("free", (free >= 0 ? 0 : 1));
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        AppUtils.setImmersiveMode(ImportMediaActivity.this);

        // Firebase remote config load
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Developer mode is off and defaults come from the bundled XML, so values read before any
        // fetch are those defaults.
        configSettings.setDeveloperModeEnabled(false);
        remoteConfig.setConfigSettings(configSettings.build());
        remoteConfig.setDefaults(R.xml.remote_default_configs);

        View backButton = findViewById(R.id.button_back);
        if (backButton != null) {
            // Back calls onBackPressed and then finish without setting a result, so the caller
            // receives no RESULT_OK.
            backButton.setOnClickListener(v -> {
                onBackPressed();
                finish();
            });
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabsPagerAdapter tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(tabsAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // setupWithViewPager builds the tabs from the pager's adapter; the added listener forwards
        // tab selections to the pager and keeps the default reselect behaviour.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is re-applied whenever the picker resumes.
        AppUtils.setImmersiveMode(ImportMediaActivity.this);
    }

}
