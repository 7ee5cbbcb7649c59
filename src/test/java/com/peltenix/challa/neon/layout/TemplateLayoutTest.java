/*
 * Checks how TemplateParser and EditableTemplate turn template XML into views, as the editor does.
 * One test copies a shipped template out of the assets and loads it into a TemplateScalingFrame
 * inside an AnimatedDragLayout. The other two write XML by hand with a TemplateLayer root,
 * TemplateText children and android: or challa: attributes. parse turns each file into a DOM
 * Document, and inflate builds one layer ViewGroup of NeonTextView2 children from it. Each
 * assertion pins how one attribute lands on the views.
 */
package com.peltenix.challa.neon.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.view.TemplateScalingFrame;
import com.peltenix.challa.neon.view.base.AnimatedDragLayout;
import com.peltenix.challa.neon.view.base.NeonTextView;
import com.peltenix.challa.neon.view.base.NeonTextView2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Template XML inflated into neon text views, as the editor loads it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateLayoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shippedTemplateBecomesThreeNeonLayersWithItsTextAndColour() {
        // The editor copies a shipped template to its local file, then loads it into its frame.
        assertTrue(TemplateDownloader.copyFromAssets(app, AppUtils.getAppLanguage(app), "neon_hello"));
        AnimatedDragLayout dragLayout = new AnimatedDragLayout(app);
        TemplateScalingFrame frame = new TemplateScalingFrame(app);
        // The frame sits inside the drag layout, as in the editor; loadCurrentTemplate receives
        // both.
        dragLayout.addView(frame);
        EditableTemplate template = TemplateStore.newTemplateHolder("neon_hello");

        assertTrue(template.loadCurrentTemplate(app, frame, dragLayout));

        // Three layers: a shadow layer whose child is a NeonTextView, and two neon layers whose
        // children are NeonTextView2.
        assertEquals(3, frame.getChildCount());
        assertEquals(720, frame.getChildAt(0).getLayoutParams().width);
        NeonTextView shadow = (NeonTextView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        assertEquals("HELLO", shadow.getText().toString());
        // Both neon layers carry the same text, colour, size and colour index.
        for (int layer = 1; layer <= 2; layer++) {
            NeonTextView2 neon = (NeonTextView2) ((ViewGroup) frame.getChildAt(layer)).getChildAt(0);
            assertEquals("HELLO", neon.getText().toString());
            assertEquals(0xFF22E4FF, neon.getCurrentTextColor());
            assertEquals(120f, neon.getTextSize(), 0f);
            assertEquals(1, neon.getColorIndex());
        }
        // The Layer's colour list and colour-list type reach the template.
        assertEquals(0xFF22E4FF, template.getColors()[0]);
        assertEquals(1, template.getSymbolCount());
    }

    @Test
    public void gravityFontsEscapesAndUnknownElements() throws Exception {
        File file = folder.newFile("rules.xml");
        Files.write(file.toPath(), ("<com.peltenix.challa.neon.TemplateLayer"
                + " xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:challa=\"http://schemas.android.com/apk/res-auto\""
                + " android:layout_width=\"400px\" android:layout_height=\"200px\">"
                + "<com.peltenix.challa.neon.TemplateText android:id=\"@+id/t1\" android:text=\"A\\u2665\\nB\""
                + " android:textColor=\"#f0a\" android:layout_gravity=\"center_vertical|right\" android:gravity=\"textEnd\""
                + " android:fontFamily=\"@font/rixneonsign_line\"/>"
                + "<com.peltenix.challa.neon.TemplateText android:id=\"@+id/t2\" android:text=\"C\""
                + " android:gravity=\"bottom|textStart\" challa:fontFamily=\"@font/no_such_font\"/>"
                + "<com.peltenix.challa.neon.TemplateSpinner><com.peltenix.challa.neon.TemplateText android:text=\"D\"/>"
                + "</com.peltenix.challa.neon.TemplateSpinner>"
                + "</com.peltenix.challa.neon.TemplateLayer>").getBytes(StandardCharsets.UTF_8));
        // parse reads the file into a DOM Document; inflate then builds views from it.
        Document document = TemplateParser.parse(file.getAbsolutePath());
        TemplateScalingFrame frame = new TemplateScalingFrame(app);

        ViewGroup layer = (ViewGroup) TemplateParser.inflate(app, new EditableTemplate("rules"), document, frame, 1);

        // TemplateSpinner is not a known element, so neither it nor its TemplateText child becomes
        // a view.
        assertEquals("the unknown element and its child are skipped", 2, layer.getChildCount());
        NeonTextView2 first = (NeonTextView2) layer.getChildAt(0);
        NeonTextView2 second = (NeonTextView2) layer.getChildAt(1);
        assertEquals("A\u2665\nB", first.getText().toString());
        // Short colour "#f0a" expands by doubling each digit, f0a → ff00aa, with alpha ff, giving
        // 0xFFFF00AA.
        assertEquals(0xFFFF00AA, first.getCurrentTextColor());
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, ((FrameLayout.LayoutParams) first.getLayoutParams()).gravity);
        // textEnd resolves to RIGHT in the horizontal bits; only that mask is compared, because
        // the vertical part is left unchecked.
        assertEquals(Gravity.RIGHT, first.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // bottom|textStart resolves to BOTTOM | LEFT.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, second.getGravity());
        // The known font resolves to the same Typeface instance that ResourcesCompat returns. The
        // missing font leaves the second text with a different typeface.
        assertSame(ResourcesCompat.getFont(app, R.font.rixneonsign_line), first.getTypeface());
        assertNotSame(first.getTypeface(), second.getTypeface());
    }

    @Test
    public void charactersInRandomColoursFromOneColourGetAViewEach() throws Exception {
        File file = folder.newFile("chars.xml");
        Files.write(file.toPath(), ("<com.peltenix.challa.neon.TemplateLayer"
                + " xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:challa=\"http://schemas.android.com/apk/res-auto\""
                + " android:layout_width=\"400px\" android:layout_height=\"200px\">"
                + "<com.peltenix.challa.neon.TemplateText android:text=\"AB\" challa:animationTargetType=\"random_chars\""
                + " challa:animationColorType=\"random\" challa:animationColorList=\"#FF00AA\"/>"
                + "<com.peltenix.challa.neon.TemplateText android:text=\"CD\" challa:animationTargetType=\"chars\""
                + " challa:animationStep=\"2\" challa:animationColorType=\"random\"/>"
                + "</com.peltenix.challa.neon.TemplateLayer>").getBytes(StandardCharsets.UTF_8));
        Document document = TemplateParser.parse(file.getAbsolutePath());

        ViewGroup layer = (ViewGroup) TemplateParser.inflate(app, new EditableTemplate("chars"), document,
                new TemplateScalingFrame(app), 1);

        // Each character of "AB" and "CD" gets its own view, 2 + 2 = 4, both with a one-colour
        // list and with no colour list.
        assertEquals(4, layer.getChildCount());
    }
}
