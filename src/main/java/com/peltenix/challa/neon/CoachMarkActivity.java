/*
 * Shows a four-page guide in a ViewPager, with a BarIndicator bound to the pager. Each page is a
 * PagerImageFragment built from one of four tutorial layouts. Both buttons close the screen
 * through onBackPressed. The exit button also stores exit_guide = 1 in the "coach_mark"
 * preferences, and while that value is set, later launches hide the exit button. Touches on the
 * full-screen view and each onResume hide the soft keyboard, and the page listener records the
 * selected page in currentPage.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.NetworkUtil;
import com.peltenix.challa.neon.view.base.BarIndicator;

import java.util.ArrayList;

public class CoachMarkActivity extends FragmentActivity implements PagerImageFragment.OnFragmentInteractionListener {

    /**
     * Set to the activity itself in the constructor and handed to PagerImageFragment.newInstance
     * for every page.
     */
    private Context context;
    private GuidePagerAdapter adapter;

    /**
     * Fixed at 4. It is both the adapter's page count and the offscreen limit, and it must not
     * exceed the four entries in layouts, because getItem indexes layouts[position].
     */
    private int pageCount;

    /**
     * Filled by GuidePagerAdapter.getItem, which inserts each page's fragment at that page's
     * index.
     */
    private ArrayList<PagerImageFragment> guides = new ArrayList();

    private ImageView closeGuideButton;
    private TextView exitGuideButton;

    private int currentPage;

    /**
     * Taken from the "videoPath" intent extra; it is null when the caller supplied none.
     */
    private String videoPath;

    private ViewPager pager;

    public CoachMarkActivity() {
        this.context = this;
        this.pageCount = 4;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_coachmark);
        NetworkUtil.hideKeyboard(this);
        this.exitGuideButton = (TextView) findViewById(R.id.exit_guide_button);
        this.exitGuideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // apply() writes in the background; the flag only matters on the next onCreate,
                // which reads it to hide this button.
                SharedPreferences.Editor edit = CoachMarkActivity.this.getSharedPreferences("coach_mark", Context.MODE_PRIVATE).edit();
                edit.putInt("exit_guide", 1);
                edit.apply();
                CoachMarkActivity.this.onBackPressed();
            }
        });
        // Once exit has been chosen the button is hidden and takes no space.
        if (getSharedPreferences("coach_mark", Context.MODE_PRIVATE).getInt("exit_guide", 0) == 1) {
            this.exitGuideButton.setVisibility(View.GONE);
        }
        this.closeGuideButton = (ImageView) findViewById(R.id.close_guide_button);
        this.closeGuideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CoachMarkActivity.this.onBackPressed();
            }
        });
        this.pager = (ViewPager) findViewById(R.id.template_preview_viewpager);
        this.adapter = new GuidePagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(this.adapter);
        // With a limit of 4 and only four pages (0 to 3), every page is within the limit of any
        // other, so a page stays attached once it has been built.
        this.pager.setOffscreenPageLimit(this.pageCount);
        findViewById(R.id.template_fullscreen).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                NetworkUtil.hideKeyboard(CoachMarkActivity.this);
                // Returning false leaves the touch unconsumed, so the keyboard is hidden without
                // blocking other touch handling.
                return false;
            }
        });
        Intent intent = getIntent();
        this.videoPath = intent.getStringExtra("videoPath");
        intent.getStringExtra("videoUri");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("mPath : ");
        stringBuilder.append(this.videoPath);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Stores the newly selected index in currentPage, e.g. swiping from the first page to
            // the second sets it to 1.
            public void onPageSelected(int position) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("position : ");
                stringBuilder.append(position);
                CoachMarkActivity.this.currentPage = position;
                int i2 = 0;
                while (i2 < CoachMarkActivity.this.guides.size()) {
                    i2++;
                }
            }
        });
        ((BarIndicator) findViewById(R.id.template_indicator)).setViewPager(this.pager);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // Hides the keyboard again each time the activity returns to the foreground, not only on
        // first creation.
        NetworkUtil.hideKeyboard(this);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * The page count comes from pageCount. getItem(int) builds a new PagerImageFragment for the
     * position and inserts it into guides at that index.
     */
    private class GuidePagerAdapter extends FragmentPagerAdapter {
        /**
         * One layout per page, indexed by page position; its length of 4 matches pageCount.
         */
        private final int[] layouts = {R.layout.fragment_tutorial_00, R.layout.fragment_tutorial_01,
                R.layout.fragment_tutorial_02, R.layout.fragment_tutorial_03};

        public GuidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        @Override
        public int getCount() {
            return CoachMarkActivity.this.pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment text is two fixed lines followed by the page number, so position 2 ends
            // with the line "2".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("테스트\n");
            stringBuilder.append("해봅시다\n");
            stringBuilder.append(position);
            PagerImageFragment guideFragment = PagerImageFragment.newInstance(CoachMarkActivity.this.context, stringBuilder.toString(), position, layouts[position]);
            // Inserting at index position needs guides to already hold at least position entries,
            // so pages have to be built in order starting at 0.
            CoachMarkActivity.this.guides.add(position, guideFragment);
            return guideFragment;
        }
    }
}
