/*
 * Static entry points that hand out geo-area data access objects backed by the GeoAreaDatabase
 * singleton. Each opener first fetches the helper through openGeoAreaHelper and returns null when
 * it is unavailable. Otherwise it wraps a writable or readable SQLiteDatabase in GeoAreaDataDao,
 * GeoAreaTagDao or GeoAreaLocationDao. Callers must null-check the result; exceptions thrown while
 * opening the database itself are not caught here.
 */
package jp.evvetro.android.obfuscated.factory;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.obfuscated.dao.GeoAreaDataDao;
import jp.evvetro.android.obfuscated.dao.GeoAreaLocationDao;
import jp.evvetro.android.obfuscated.dao.GeoAreaTagDao;
import jp.evvetro.android.obfuscated.database2.GeoAreaDatabase;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.repository.BeaconEntryStore;
import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.repository.TagStore;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaFactory {

	public static BeaconRepository openGeoAreaWriter(Context context) {
		SQLiteOpenHelper helper = openGeoAreaHelper(context);

		if (helper == null) {
			return null;
		}

		// getWritableDatabase opens the file on first use, which runs GeoAreaDatabase.onCreate to
		// build the three tables if the file is new.
		return new GeoAreaDataDao(helper.getWritableDatabase());
	}

	public static BeaconRepository openGeoAreaReader(Context context) {
		SQLiteOpenHelper helper = openGeoAreaHelper(context);

		if (helper == null) {
			return null;
		}

		// getReadableDatabase normally returns the same database as the writable call.
		// SQLiteOpenHelper falls back to read-only only when the file cannot be opened for
		// writing.
		return new GeoAreaDataDao(helper.getReadableDatabase());
	}

	public static TagStore openGeoAreaTagWriter(Context context) {
		SQLiteOpenHelper helper = openGeoAreaHelper(context);

		if (helper == null) {
			return null;
		}

		return new GeoAreaTagDao(helper.getWritableDatabase());
	}

	public static TagStore openGeoAreaTagReader(Context context) {
		SQLiteOpenHelper helper = openGeoAreaHelper(context);

		if (helper == null) {
			return null;
		}

		return new GeoAreaTagDao(helper.getReadableDatabase());
	}

	public static BeaconEntryStore openGeoAreaLocationWriter(Context context) {
		SQLiteOpenHelper helper = openGeoAreaHelper(context);

		if (helper == null) {
			return null;
		}

		return new GeoAreaLocationDao(helper.getWritableDatabase());
	}

	public static BeaconEntryStore openGeoAreaLocationReader(Context context) {
		SQLiteOpenHelper helper = openGeoAreaHelper(context);

		if (helper == null) {
			return null;
		}

		return new GeoAreaLocationDao(helper.getReadableDatabase());
	}

	/**
	 * Turns both failure paths into null: an exception from getInstance is caught and reported,
	 * and getInstance itself returns null when the directory cannot be created.
	 */
	private static SQLiteOpenHelper openGeoAreaHelper(Context context) {
		GeoAreaDatabase geoAreaDatabase = null;
		try {
			geoAreaDatabase = GeoAreaDatabase.getInstance(context);
		} catch (Exception e) {
			Logger.d();
			// The caught exception passes through ExceptionConverter.toException before
			// EventTracker.reportError, and the method then returns the null it started with.
			EventTracker.reportError(context, ExceptionConverter.toException(e));
		}
		return geoAreaDatabase;
	}
}
