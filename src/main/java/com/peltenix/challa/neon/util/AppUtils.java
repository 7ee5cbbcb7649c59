/*
 * Collects stateless helpers for the UI: full-screen flags, network and JSON checks, a blurred
 * letterbox bitmap, dp conversion, word offsets, HSL colour edits and the app language. The
 * dipToPx overload without a Context reads it from AppContext, so AppContext.init must run before
 * it.
 */
package com.peltenix.challa.neon.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.peltenix.challa.challa_neon_iap.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the screens and views.
 */
public class AppUtils {

    /** The Remote Config "StockKey" form: {"xxxxxx":[...]} with a six-letter key. */
    private static final Pattern STOCK_FORMAT = Pattern.compile("\\{\"[A-Za-z]{6}\":\\[.*\\]\\}", Pattern.DOTALL);

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment (sticky immersive).
     */
    public static void setImmersiveMode(Activity activity) {
        // Callers may pass null; nothing happens then.
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; that counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the text parses as a JSON object or a JSON array.
     */
    public static boolean isValidJson(String text) {
        try {
            // The object form is tried first, and the array form only when that fails, so "[1]"
            // returns true from the second attempt.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    /**
     * True for the StockKey form whose 10 leading characters and last character StockFragment
     * cuts off to leave the array.
     */
    public static boolean isValidFormat(String text) {
        // matches needs the whole text to fit, so surrounding whitespace fails, and DOTALL lets
        // the array span lines. For {"abcdef":[1]}, cutting the 10 leading characters and the last
        // one leaves [1].
        return STOCK_FORMAT.matcher(text).matches();
    }

    /**
     * A width x height bitmap: the source fitted in the middle, over a blurred copy of the source
     * that fills the whole frame. The blur is a shrink to 1/16 and a filtered stretch back.
     */
    public static Bitmap blurBitmapResized(Context context, Bitmap source, int width, int height) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // The background starts at a quarter of each side: 1080x1920 gives 270x480.
        Bitmap background = Bitmap.createBitmap(Math.max(1, width / 4), Math.max(1, height / 4), Bitmap.Config.ARGB_8888);
        // max makes the source cover the small frame fully and crops the overflow, so no empty
        // edges show behind the foreground.
        float fill = Math.max(background.getWidth() / (float) sw, background.getHeight() / (float) sh);
        new Canvas(background).drawBitmap(source, null,
                centered(sw * fill, sh * fill, background.getWidth(), background.getHeight()), paint);
        // each halving averages 2x2 pixels
        for (int i = 0; i < 2; i++) {
            // Two filtered halvings take 270x480 to 135x240 and then to 67x120, about 1/16 of the
            // final side lengths.
            Bitmap half = Bitmap.createScaledBitmap(background,
                    Math.max(1, background.getWidth() / 2), Math.max(1, background.getHeight() / 2), true);
            // createScaledBitmap returns the same bitmap when the size does not change, as at 1x1;
            // recycling it then would destroy the bitmap still in use.
            if (half != background) {
                background.recycle();
            }
            background = half;
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Stretching the small bitmap back with FILTER_BITMAP_FLAG interpolates between its
        // pixels, which is what blurs it.
        canvas.drawBitmap(background, null, new RectF(0, 0, width, height), paint);
        background.recycle();
        // min fits the whole source: 1000x500 into 1080x1920 gives fit 1.08, drawn 1080x540 with
        // its top at 690.
        float fit = Math.min(width / (float) sw, height / (float) sh);
        canvas.drawBitmap(source, null, centered(sw * fit, sh * fit, width, height), paint);
        return result;
    }

    private static RectF centered(float w, float h, int frameWidth, int frameHeight) {
        // When w exceeds the frame, left goes negative and the overflow is split evenly, which
        // crops the centre.
        float left = (frameWidth - w) / 2f;
        float top = (frameHeight - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    public static float dipToPx(float dip) {
        // Before AppContext.init has run the context is null, and this throws
        // NullPointerException.
        return dipToPx(dip, AppContext.getContext());
    }

    public static float dipToPx(float dip, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Word start offsets: 0, then the index after each space. "Hello World" gives [0, 6].
     */
    public static ArrayList<Integer> getSpaceIndexes(String text) {
        ArrayList<Integer> indexes = new ArrayList<>();
        indexes.add(0);
        // Each space adds the index after it, so "a  b" gives [0, 2, 3], a trailing space adds
        // text.length(), and "" gives [0].
        for (int i = text.indexOf(' '); i >= 0; i = text.indexOf(' ', i + 1)) {
            indexes.add(i + 1);
        }
        return indexes;
    }

    /**
     * HSL lightness of the colour, 0..1.
     */
    public static float getLightness(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return hsl[2];
    }

    /**
     * The colour's hue and saturation with the given HSL lightness and alpha (both 0..1).
     */
    public static int withLightnessAndAlpha(int color, float lightness, float alpha) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // Both inputs are clamped first; alpha 0.5 becomes Math.round(127.5) = 128.
        hsl[2] = Math.max(0f, Math.min(1f, lightness));
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), a);
    }

    /**
     * The app's language code from the values-xx resources ("en", "ko", "ja" ...).
     */
    public static String getAppLanguage(Context context) {
        // The resource qualifiers of the current configuration choose which string is returned.
        return context.getResources().getString(R.string.locale);
    }

    /**
     * Drops the app's own memory caches.
     */
    public static void clearCaches() {
        BitmapPool.getInstance().clear();
    }
}
