/*
 * Checks PreferencesHelper under Robolectric: default values before anything is stored, values
 * after setters run, flags kept per key or id, and the error for a null context.
 */
package com.valdedex.audio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gettersGiveTheirDefaultsUntilSet() {
        // Each getter is read before any setter in this test, so it returns its default.
        assertEquals("admob", PreferencesHelper.getBannerAds(context));
        assertEquals("admob", PreferencesHelper.getInterstitialAds(context));
        assertEquals(30, PreferencesHelper.getYaAdsRefresh(context));
        assertEquals(-1, PreferencesHelper.getNotificationId(context));
        assertTrue(PreferencesHelper.getFirstShow(context));
        assertFalse(PreferencesHelper.getPhone(context, "a"));
        assertNull(PreferencesHelper.getSAFPath(context));
        // With external storage not mounted, the path falls back to the app's internal files
        // folder; once mounted, to its external files folder.
        assertEquals(context.getFilesDir().getAbsolutePath(), PreferencesHelper.getPath(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), PreferencesHelper.getPath(context));

        // A path set explicitly wins over both defaults.
        PreferencesHelper.setPath(context, "/storage/1234-ABCD/Download/BiRDCache");
        PreferencesHelper.setShowAds(context, true);
        PreferencesHelper.setPhone(context, "a", true);
        assertEquals("/storage/1234-ABCD/Download/BiRDCache", PreferencesHelper.getPath(context));
        assertNull(PreferencesHelper.getAds(context));
        // Phone flags are kept per key, so setting a leaves b false.
        assertFalse(PreferencesHelper.getPhone(context, "b"));
    }

    @Test
    public void eachOpenAdIdKeepsItsOwnFlag() {
        PreferencesHelper.setOpenAdId(context, 3, true);
        // Open-ad flags are stored per id, so 4 stays false after 3 is set.
        assertTrue(PreferencesHelper.getOpenAdId(context, 3));
        assertFalse(PreferencesHelper.getOpenAdId(context, 4));
    }

    @Test
    public void nullContextThrowsIllegalArgument() {
        // A null context is refused with IllegalArgumentException rather than a
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> PreferencesHelper.getPath(null));
    }
}
