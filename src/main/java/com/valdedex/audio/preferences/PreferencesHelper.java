/*
 * Static helpers that keep small app settings in Android SharedPreferences. Each getter/setter
 * pair uses one preferences file and one key, and the getter returns a fixed default when nothing
 * has been stored. Several pairs share a file under different keys: "path", "show" and "type" are
 * shared this way. The run count and phone flag use a file named by the caller. Setters use
 * apply(), which updates the in-memory values at once and writes to disk in the background. Every
 * accessor except path checks the context for null first.
 */
package com.valdedex.audio.preferences;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PreferencesHelper {

    private static final String SETTINGS = "settings";

    /**
     * Called first by each accessor except path, so a null context fails here with
     * IllegalArgumentException rather than inside getSharedPreferences.
     */
    private static void ensureNotNull(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
    }

    /**
     * Reads "RUN" from the file the caller names and returns 0 if it was never set, so the same
     * name must be passed here and to setRun.
     */
    public static int getRun(Context context, String name) {
        ensureNotNull(context);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt("RUN", 0);
    }

    /**
     * Writes the boolean under "cache_phone" in the caller-named file; getPhone with the same name
     * reads it back and defaults to false.
     */
    public static void setPhone(Context context, String name, boolean bool) {
        ensureNotNull(context);
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("cache_phone", bool).apply();
    }

    public static boolean getPhone(Context context, String name) {
        ensureNotNull(context);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("cache_phone", false);
    }

    /**
     * run is unboxed for putInt, so passing a null Integer throws NullPointerException.
     */
    public static void setRun(Context context, String name, Integer run) {
        ensureNotNull(context);
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt("RUN", run).apply();
    }

    public static void setNotificationId(Context context, int notificationId) {
        ensureNotNull(context);
        context.getSharedPreferences("music_service", Context.MODE_PRIVATE).edit().putInt("notification_id", notificationId).apply();
    }

    /**
     * Returns -1 when no notification id has been stored in the "music_service" file.
     */
    public static int getNotificationId(Context context) {
        ensureNotNull(context);
        return context.getSharedPreferences("music_service", Context.MODE_PRIVATE).getInt("notification_id", -1);
    }

    public static void setPath(Context context, String path) {
        ensureNotNull(context);
        // The path string goes under "cache_phone" in the "path" file, a different file from the
        // boolean of the same key written by setPhone.
        context.getSharedPreferences("path", Context.MODE_PRIVATE).edit().putString("cache_phone", path).apply();
    }

    public static String getPath(Context context) {
        ensureNotNull(context);
        // The default path(context) is evaluated on every call, even when a value is stored, and
        // is never saved back.
        return context.getSharedPreferences("path", Context.MODE_PRIVATE).getString("cache_phone", path(context));
    }

    public static void setAds(Context context, String ads) {
        ensureNotNull(context);
        context.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putString("cache_ads", ads).apply();
    }

    public static String getAds(Context context) {
        ensureNotNull(context);
        // Returns null until setAds has run.
        return context.getSharedPreferences("ads", Context.MODE_PRIVATE).getString("cache_ads", null);
    }

    public static void setShowAds(Context context, boolean bool) {
        ensureNotNull(context);
        context.getSharedPreferences("show", Context.MODE_PRIVATE).edit().putBoolean("cache_ads", bool).apply();
    }

    public static boolean showAds(Context context) {
        ensureNotNull(context);
        // Reads the boolean "cache_ads" from the "show" file, which is separate from the "ads"
        // file where getAds keeps its string under the same key.
        return context.getSharedPreferences("show", Context.MODE_PRIVATE).getBoolean("cache_ads", false);
    }

    public static void setBannerAds(Context context, String ads) {
        ensureNotNull(context);
        context.getSharedPreferences("type", Context.MODE_PRIVATE).edit().putString("banner_ads", ads).apply();
    }

    public static String getBannerAds(Context context) {
        ensureNotNull(context);
        // Defaults to "admob". This key shares the "type" file with the refresh and interstitial
        // settings.
        return context.getSharedPreferences("type", Context.MODE_PRIVATE).getString("banner_ads", "admob");
    }

    public static void setYaAdsRefresh(Context context, int ads) {
        ensureNotNull(context);
        context.getSharedPreferences("type", Context.MODE_PRIVATE).edit().putInt("ya_ads_refresh", ads).apply();
    }

    public static int getYaAdsRefresh(Context context) {
        ensureNotNull(context);
        // Defaults to 30 when no refresh value has been stored.
        return context.getSharedPreferences("type", Context.MODE_PRIVATE).getInt("ya_ads_refresh", 30);
    }

    public static void setInterstitialAds(Context context, String ads) {
        ensureNotNull(context);
        context.getSharedPreferences("type", Context.MODE_PRIVATE).edit().putString("interstitial_ads", ads).apply();
    }

    public static String getInterstitialAds(Context context) {
        ensureNotNull(context);
        return context.getSharedPreferences("type", Context.MODE_PRIVATE).getString("interstitial_ads", "admob");
    }

    /**
     * Uses the app-specific external files directory when the storage state is MEDIA_MOUNTED.
     * getExternalFilesDir can still return null, and in that case the internal files directory is
     * used. There is no null guard here, so a null context raises NullPointerException.
     */
    public static String path(Context context) {
        String absolutePath;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File filePath = context.getExternalFilesDir(null);
            if (filePath == null) {
                filePath = context.getFilesDir();
            }
            absolutePath = filePath.getAbsolutePath();
        }else{
            absolutePath = context.getFilesDir().getAbsolutePath();
        }
        return absolutePath;
    }

    /**
     * The result is boxed, but it is never null because getBoolean falls back to false.
     */
    public static Boolean getEnableSAF (Context context) {
        ensureNotNull(context);
        return context.getSharedPreferences("path", Context.MODE_PRIVATE).getBoolean("enable_saf", false);
    }

    /**
     * enableSAF is unboxed, so a null argument throws NullPointerException.
     */
    public static void setEnableSAF(Context context, Boolean enableSAF) {
        ensureNotNull(context);
        context.getSharedPreferences("path", Context.MODE_PRIVATE).edit().putBoolean("enable_saf", enableSAF).apply();
    }

    public static void setSAFPath(Context context, String safPath) {
        ensureNotNull(context);
        // Kept under its own key, so it never overwrites the plain path stored by setPath in the
        // same file.
        context.getSharedPreferences("path", Context.MODE_PRIVATE).edit().putString("cache_phone_saf", safPath).apply();
    }

    public static String getSAFPath(Context context) {
        ensureNotNull(context);
        return context.getSharedPreferences("path", Context.MODE_PRIVATE).getString("cache_phone_saf", null);
    }

    public static void setOpenAdId(Context context, int id, boolean bool) {
        ensureNotNull(context);
        // Each id gets its own preferences file; for example, id 3 uses file "id3" with key
        // "open_ads".
        context.getSharedPreferences("id" + id, Context.MODE_PRIVATE).edit().putBoolean("open_ads", bool).apply();
    }

    public static Boolean getOpenAdId(Context context, int id) {
        ensureNotNull(context);
        return context.getSharedPreferences("id" + id, Context.MODE_PRIVATE).getBoolean("open_ads", false);
    }
    //date-------------------
    public static Integer getLastShow(Context context) {
        // Reads the int "open_ads" from the "date" file and returns 0 if it is unset; this file is
        // separate from the per-id files that use the same key.
        ensureNotNull(context);
        return context.getSharedPreferences("date", Context.MODE_PRIVATE).getInt("open_ads", 0);
    }

    public static void setLastShow(Context context, int lastShow) {
        ensureNotNull(context);
        context.getSharedPreferences("date", Context.MODE_PRIVATE).edit().putInt("open_ads", lastShow).apply();
    }

    public static void setFirstShow(Context context, boolean firstShow) {
        ensureNotNull(context);
        context.getSharedPreferences("show", Context.MODE_PRIVATE).edit().putBoolean("first", firstShow).apply();
    }

    public static Boolean getFirstShow(Context context) {
        ensureNotNull(context);
        // Returns true until setFirstShow(false) has been called.
        return context.getSharedPreferences("show", Context.MODE_PRIVATE).getBoolean("first", true);
    }

    public static void setLock(Context context, boolean bool) {
        ensureNotNull(context);
        context.getSharedPreferences("show", Context.MODE_PRIVATE).edit().putBoolean("block", bool).apply();
    }

    public static Boolean isLock(Context context) {
        ensureNotNull(context);
        // Reads the key "block" in the "show" file and returns false if it is unset.
        return context.getSharedPreferences("show", Context.MODE_PRIVATE).getBoolean("block", false);
    }
}
