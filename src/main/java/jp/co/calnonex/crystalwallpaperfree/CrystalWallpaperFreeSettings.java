package jp.co.calnonex.crystalwallpaperfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen (settingsActivity of xml/wallpaper): writes the preferences that
 * the engine reads from CrystalWallpaperFree.SHARED_PREFS_NAME.
 */
public class CrystalWallpaperFreeSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, so that the screen reads and writes the
		// engine's preference file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(CrystalWallpaperFree.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
