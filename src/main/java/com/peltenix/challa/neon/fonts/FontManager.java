/*
 * Resolves font path strings to Typeface objects and coordinates downloading the remote ones. A
 * path of the form '@font/name' is an app font resource. A path with exactly one ':' takes its
 * source type from the part before it ('asset', 'https', 'http' or 'firebase'). Anything else is
 * logged as invalid. Source types and loaded typefaces are cached in static maps shared through
 * the singleton, with typefaces held by SoftReference so memory pressure can drop them and
 * getTypeface reloads them on demand. Remote fonts are saved by FontDownloader under the font
 * folder of the external files directory, and their expected byte sizes in sizeMap gate both
 * downloading and isFontValid.
 */
package com.peltenix.challa.neon.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppContext;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FontManager {
    /**
     * Volatile so that the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile FontManager instance;
    /**
     * Keyed by the full path string; a cleared SoftReference counts as a miss.
     */
    private static Map<String, SoftReference<Typeface>> typefaceCache = new HashMap<>();
    private static Map<String, SourceType> sourceTypeCache = new HashMap<>();
    /**
     * Expected byte size per remote path, filled in the constructor; a path absent here can be
     * neither downloaded nor validated.
     */
    private static Map<String, Long> sizeMap = new HashMap<>();
    /**
     * Paths handed to FontDownloader, added by downloadFont and removed only through
     * removeDownloading; while a path is present, isFontValid returns false for it.
     */
    private static HashSet<String> downloading = new HashSet<>();

    public enum SourceType {
        RESOURCE, ASSET, HTTPS, HTTP, FIREBASE
    }

    /**
     * Runs once through getInstance; fills sizeMap and loads each bundled font resource once
     * through ResourcesCompat without keeping the results.
     */
    private FontManager(){
        sizeMap.put("https://github.com/googlei18n/noto-cjk/blob/master/NotoSansSC-Thin.otf", 8023080L);
        sizeMap.put("https://github.com/googlei18n/noto-cjk/blob/master/NotoSansSC-Black.otf", 9188880L);
        sizeMap.put("https://github.com/google/fonts/blob/master/ofl/zcoolqingkehuangyou/ZCOOLQingKeHuangYou-Regular.ttf", 8328684L);
        sizeMap.put("https://github.com/googlei18n/noto-cjk/blob/master/NotoSansJP-Black.otf", 5045104L);
        sizeMap.put("https://github.com/google/fonts/blob/master/ofl/roundedmplus1c/RoundedMplus1c-Regular.ttf", 1758820L);
        sizeMap.put("https://github.com/google/fonts/blob/master/ofl/roundedmplus1c/RoundedMplus1c-Medium.ttf", 1759080L);
        sizeMap.put("https://github.com/google/fonts/blob/master/ofl/roundedmplus1c/RoundedMplus1c-Bold.ttf", 1766704L);

        int[] resourceArray = {
                R.font.challa_symbol,
                R.font.b_om_50,
                R.font.cheque_regular,
                R.font.hellodenverdisplayregular_v1_6,
                R.font.nickainley_normal,
                R.font.rixattractl,
                R.font.rixattractm,
                R.font.rixattractm_pro,
                R.font.rixgangnamdaero_black,
                R.font.rixjayuroblack,
                R.font.rixlovediary_light,
                R.font.rixlovediary_medium,
                R.font.rixminibusr,
                R.font.rixneonsign_line,
                R.font.rixneonsign_medium,
                R.font.rixposterr,
                R.font.rixroselurebasic_regular,
                R.font.rixstarlight_bold,
                R.font.rixstarlight_light,
                R.font.rixstarlight_medium,
                R.font.ronde_b_square,
                R.font.ztf_neonsign,
                R.font.ztf_original
        };

        Context context = AppContext.getContext();
        for(int i = 0; i < resourceArray.length; i++) {
            Typeface typeface = ResourcesCompat.getFont(context, resourceArray[i]);
            if(typeface == null) {
                String msg = "font resource not found = " + resourceArray[i];
            }
        }
    }

    // Returns -2 if the field does not exist, -1 if it cannot be read
    public static int getResourceId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // getInt ignores its argument for a static field such as an R.font id, so passing the
            // Field itself works.
            return idField.getInt(idField);
        } catch (NoSuchFieldException e) {
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    private Typeface loadTypeface(Context context, String path, SourceType sourceType) {
        SoftReference<Typeface> ref = typefaceCache.get(path);
        if(ref != null && ref.get() != null)
        {
            return ref.get();
        } else {
            String[] depth = TextUtils.split(path, ":");
            Typeface typeface =null;
            if(depth.length == 1) {
                // Takes the segment after the first '/', so '@font/rixposterr' gives 'rixposterr';
                // a missing field yields -2 and null is returned.
                String fontName = path.split("/")[1];
                int resourceId = getResourceId(fontName, R.font.class);
                if(resourceId >= 0) {
                    typeface = ResourcesCompat.getFont(context, resourceId);
                    typefaceCache.put(path, new SoftReference<>(typeface));
                }
            } else if(depth.length == 2) {
                if (sourceType == SourceType.ASSET) {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), depth[1]);
                    typefaceCache.put(path, new SoftReference<>(typeface));
                } else if(sourceType == SourceType.FIREBASE || sourceType == SourceType.HTTPS) {
                    String[] parsedPath = path.split("/");
                    String fileName = parsedPath[parsedPath.length - 1];
                    File cacheDir = context.getExternalFilesDir(null);
                    File fontDir = new File(cacheDir, "/font");
                    // mkdirs creates the folder if it is absent; the check after it only logs, and
                    // the lookup goes on either way.
                    fontDir.mkdirs();
                    if(!fontDir.exists()) {
                        String msg = "cache path not found = " + fontDir.getAbsolutePath();
                        Logger.log(msg);
                    }
                    File fontFile = new File(fontDir, fileName);
                    if (fontFile.exists()) {
                        try {
                            typeface = Typeface.createFromFile(fontFile);
                            typefaceCache.put(path, new SoftReference<>(typeface));
                        } catch (Exception e) {
                            String msg = "Downloaded font file is invalid.";
                            Logger.logException(msg, e);
                        }
                    } else {
                        String msg = "cache font not found = " + fontFile.getAbsolutePath();
                        Logger.log(msg);
                    }
                } else {
                    // Reached for HTTP and for an unlisted prefix left as RESOURCE, e.g.
                    // 'file:/data/a.ttf' loads '/data/a.ttf' from disk.
                    typeface = Typeface.createFromFile(depth[1]);
                    typefaceCache.put(path, new SoftReference<>(typeface));
                }
            }
            return typeface;
        }
    }

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the lock stops two threads from both constructing it.
     */
    public static FontManager getInstance(){
        if(instance == null){
            synchronized (FontManager.class){
                if(instance == null){
                    instance = new FontManager();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike getSourceType, it ignores the cache, overwrites the entry on every call and logs
     * nothing for valid paths.
     */
    private SourceType parseSourceType(String path) {
        SourceType sourceType = SourceType.RESOURCE;
        if(path.startsWith("@font/")) {
            sourceTypeCache.put(path, sourceType);
            return sourceType;
        }

        String[] depth = TextUtils.split(path, ":");
        // Two parts with an unlisted scheme keep RESOURCE and are cached as such.
        if(depth.length == 2) {
            switch (depth[0]) {
                case "asset" :
                    sourceType = SourceType.ASSET;
                    break;
                case "https" :
                    sourceType = SourceType.HTTPS;
                    break;
                case "http" :
                    sourceType = SourceType.HTTP;
                    break;
                case "firebase" :
                    sourceType = SourceType.FIREBASE;
                    break;
            }
            sourceTypeCache.put(path, sourceType);
        } else {
            String msg = "font name not valid:" + path;
            Logger.log(msg);
        }
        return sourceType;
    }

    public static boolean isDownloading(String path) {
        if (downloading.contains(path)) {
            return true;
        }
        return false;
    }

    public static void removeDownloading(String path) {
        downloading.remove(path);
    }

    public SourceType getSourceType(String path) {
        if(sourceTypeCache.containsKey(path)) {
            return sourceTypeCache.get(path);
        }

        SourceType sourceType = SourceType.RESOURCE;
        if(path.startsWith("@font/")) {
            sourceTypeCache.put(path, sourceType);
            return sourceType;
        }
        String[] depth = TextUtils.split(path, ":");


        if(depth.length == 2) {
            String msg = "add font :" + path;
            Logger.log(msg);
            switch (depth[0]) {
                case "asset" :
                    sourceType = SourceType.ASSET;
                    break;
                case "https" :
                    sourceType = SourceType.HTTPS;
                    break;
                case "http" :
                    sourceType = SourceType.HTTP;
                    break;
                case "firebase" :
                    sourceType = SourceType.FIREBASE;
                    break;
            }
            sourceTypeCache.put(path, sourceType);
        } else {
            String msg = "font name not valid:" + path;
            Logger.log(msg);
        }
        return sourceType;
    }

    /**
     * Starts a download only when the network is up, sizeMap holds a positive size and the path is
     * not already in downloading. FIREBASE goes to FontDownloader.downloadFont and HTTPS to
     * downloadFontWithListener. Other source types return silently, and every other refusal logs
     * its reason followed by the path.
     */
    public void downloadFont(Context context, String fontPath) {
        String msg;

        if(AppUtils.isNetworkConnected(context)) {
            long size = -1;
            if(sizeMap.containsKey(fontPath)) {
                size = sizeMap.get(fontPath);
            }

            if(size > 0) {
                SourceType sourceType = parseSourceType(fontPath);
                if (sourceType == SourceType.FIREBASE) {
                    if (!downloading.contains(fontPath)) {
                        if(sizeMap.containsKey(fontPath)) {
                            downloading.add(fontPath);
                            new FontDownloader().downloadFont(context, fontPath, size);
                            return;
                        }
                    }
                    // The size check has already passed, so this is reached when the path is
                    // already in downloading.
                    msg = "downlod font size info missing ";
                } else if (sourceType == SourceType.HTTPS) {
                    if (!downloading.contains(fontPath)) {
                        if(sizeMap.containsKey(fontPath)) {
                            downloading.add(fontPath);
                            new FontDownloader().downloadFontWithListener(context, fontPath, size);
                            return;
                        }
                    }
                    msg = "downlod font size info missing ";
                } else {
                    return;
                }
            } else {
                msg = "downlod font size not defined ";
            }

        } else {
            msg = "network is unavailable";
        }
        msg += fontPath;
        Logger.log(msg);
    }

    /**
     * Checks the soft cache first, then makes sure a source type is cached before loading. For a
     * path with no cacheable type, loadTypeface receives null as the source type. Returns null
     * when the font cannot be loaded, and nothing is cached then.
     */
    public Typeface getTypeface(Context context, String path){
        Typeface typeFace = null;
        SoftReference<Typeface> ref = typefaceCache.get(path);
        if (ref != null) {
                typeFace = ref.get();
        }
        if(typeFace == null) {
            if(sourceTypeCache.containsKey(path) == false) getSourceType(path);
            typeFace = loadTypeface(context, path, sourceTypeCache.get(path));
            if(typeFace != null) {
                ref = new SoftReference<>(typeFace);
                typefaceCache.put(path, ref);
            }
        }
        return typeFace;
    }

    /**
     * Returns true only for a FIREBASE or HTTPS path whose font folder cannot be made or whose
     * local copy is missing or shorter than its sizeMap entry. It returns false while the path is
     * downloading, for paths without a size, for other source types and for a complete file.
     */
    public boolean isFontValid(Context context, String path) {
        if(isDownloading(path)) return false;
        long size = 0;
        if(sizeMap.containsKey(path)) {
            size = sizeMap.get(path);
        } else {
            return false;
        }
        if(size <=0) return false;

        SourceType sourceType = parseSourceType(path);
        if(sourceType == SourceType.FIREBASE) {
            String[] parsedPath = path.split("/");
            String fileName = parsedPath[parsedPath.length - 1];
            File cacheDir = context.getExternalFilesDir(null);
            File fontDir = new File(cacheDir, "/font");
            fontDir.mkdirs();
            if(!fontDir.exists()) {
                String msg = "cache path not found = " + fontDir.getAbsolutePath();
                Logger.log(msg);
                return true;
            }
            File fontFile = new File(fontDir, fileName);
            if (fontFile.exists() == false) {
                String msg = "font is not valid " + path;
                Logger.log(msg);
                return true;
            }
            if(fontFile.length() < size) {
                String msg = "font size is invalid, local size=" + fontFile.length()
                        + ", server size=" + size
                        + ", path=" + path;
                Logger.log(msg);
                // The short copy is deleted so that FontDownloader.downloadFont, which skips any
                // existing file, fetches it again.
                fontFile.delete();
                return true;
            }
            Logger.log("font size is valid size=" + size + ", path=" + path);
            return false;
        } else if(sourceType == SourceType.HTTPS){
            String[] parsedPath = path.split("/");
            String fileName = parsedPath[parsedPath.length - 1];
            File cacheDir = context.getExternalFilesDir(null);
            File fontDir = new File(cacheDir, "/font");
            fontDir.mkdirs();
            if(!fontDir.exists()) {
                String msg = "cache path not found = " + fontDir.getAbsolutePath();
                Logger.log(msg);
                return true;
            }
            File fontFile = new File(fontDir, fileName);
            if (fontFile.exists() == false) {
                String msg = "font is not valid " + path;
                Logger.log(msg);
                return true;
            }
            // E.g. a 4,000,000-byte local NotoSansJP-Black.otf against 5,045,104 is deleted and
            // true is returned; an equal or longer file passes.
            if(fontFile.length() < size) {
                String msg = "font size is invalid, local size=" + fontFile.length()
                        + ", server size=" + size
                        + ", path=" + path;
                Logger.log(msg);
                fontFile.delete();
                return true;
            }
            Logger.log("font size is valid size=" + size + ", path=" + path);
            return false;
        }
        return false;
    }
}
