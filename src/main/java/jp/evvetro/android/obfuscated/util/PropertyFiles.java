/*
 * Reads and writes Properties as XML files under the app's private files directory. Both file
 * methods are static synchronized, so within one process a load never runs alongside a save. An
 * IOException is passed to EventTracker.reportError and, when loading, gives null.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;

public final class PropertyFiles {

	public static String getProperty(final Properties pProps, final String key) {
		// Returns null for a missing key; containsKey checks only this table, not any defaults of
		// pProps.
		if (pProps.containsKey(key)) {
			return pProps.getProperty(key);
		}
		return null;
	}

	public synchronized static Properties loadProperties(final String pFilename, final String pSubdir,
			final Context context) {
        Properties props = new Properties();
    	InputStream is = null;
        File saveFile = null;
    	try {
        	// pSubdir is appended as plain text, so it needs its own leading separator: "/conf"
        	// gives the files directory plus "/conf".
        	File dir = new File(context.getFilesDir() + pSubdir);
        	dir.mkdirs();
    		saveFile = new File(dir, pFilename);
    		boolean exists = saveFile.exists();
    		if (exists) {
    			is = new FileInputStream(saveFile);
    			props.loadFromXML(is);
    		} else {
    			// A missing file gives null, not an empty Properties, so callers must check for
    			// null.
    			props = null;
    		}
		} catch (IOException e) {
			EventTracker.reportError(context, ExceptionConverter.toException(e));
        	props = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					; // 無視
				}
			}
		}
		return props;
	}

	public synchronized static void saveProperties(final Properties propData, final String pFilename, final String pSubdir,
            final Context context) {
    	FileOutputStream fos = null;
        File file = null;
    	try {
    		File dir = new File(context.getFilesDir() + pSubdir);
    		dir.mkdirs();
    		file = new File(dir, pFilename);
    		// Opening the stream truncates any existing file, so each save replaces the whole
    		// content.
    		fos = new FileOutputStream(file);
    		// Save the property
    		propData.storeToXML(fos, null);
		} catch (IOException e) {
			EventTracker.reportError(context, ExceptionConverter.toException(e));

			Logger.d();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					; // 無視
				}
			}
    	}
    }
}
