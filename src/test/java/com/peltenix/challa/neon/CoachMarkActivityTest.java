/*
 * Drives the guide screen under Robolectric. Each test opens a fresh CoachMarkActivity through the
 * full create, start and resume cycle. The first test counts the pager's pages and the attached
 * image fragments, then waits for every image to load. The second test shows that the exit choice
 * is kept in shared preferences and changes every later opening, while close does not.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.peltenix.challa.challa_neon_iap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The guide screen: its pages and its close and exit buttons. */
@RunWith(RobolectricTestRunner.class)
public class CoachMarkActivityTest {

    /**
     * setup runs create, start and resume, so the layout and the pager's fragments exist before
     * the activity is returned.
     */
    private static CoachMarkActivity open() {
        return Robolectric.buildActivity(CoachMarkActivity.class).setup().get();
    }

    @Test
    public void showsFourGuidePagesWithTheirImages() {
        CoachMarkActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.template_preview_viewpager);

        // The adapter and the fragment manager must both report four pages. The second count shows
        // that all four page fragments are attached, not only the visible one.
        assertEquals(4, pager.getAdapter().getCount());
        List<Fragment> pages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PagerImageFragment) pages.add(fragment);
        }
        assertEquals(4, pages.size());
        for (Fragment page : pages) {
            ImageView image = page.getView().findViewById(R.id.imageView);
            // Glide decodes the step image off the main thread.
            Waits.until("the page's step image", 5000, () -> image.getDrawable() != null);
        }
    }

    @Test
    public void exitHidesTheExitButtonFromThenOnWhileCloseOnlyCloses() {
        // Close comes first because the exit flag, once written, would hide the exit button in
        // every later opening within this test.
        CoachMarkActivity closed = open();
        closed.findViewById(R.id.close_guide_button).performClick();
        assertTrue(closed.isFinishing());
        // A fresh screen after close still shows the exit button, so close writes nothing that
        // lasts.
        assertEquals(View.VISIBLE, open().findViewById(R.id.exit_guide_button).getVisibility());

        CoachMarkActivity exited = open();
        exited.findViewById(R.id.exit_guide_button).performClick();
        assertTrue(exited.isFinishing());
        // Exit stores exit_guide = 1 in the "coach_mark" preferences; 0 is the default when
        // nothing has been written.
        assertEquals(1, exited.getSharedPreferences("coach_mark", 0).getInt("exit_guide", 0));
        // The new screen reads that flag when it is built and hides the button with GONE, so it
        // also takes no layout space.
        assertEquals(View.GONE, open().findViewById(R.id.exit_guide_button).getVisibility());
    }
}
