package jp.evvetro.android.logger.config;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class PPLoggerDeviceConfig {	
	
	/** Kバイト単位 */
	private static final int PP_KILO_BYTE = 1024;
	private static final int PP_ANDROID_JELLY_BEAN = 410;

	/**
	 * 
	 * @return 空きストレージ容量
	 */
	public static long getFreeStorageCapacity() throws Exception {
		// Free space on the data partition in KB. For example, 1000 available blocks of 4096 bytes
		// give 4,096,000 bytes, returned as 4000.
		StatFs statFs = getStatFs();
		// ブロック数
		long blocks = statFs.getAvailableBlocks();
		// ブロックサイズ
		long block_size = statFs.getBlockSize();
		// 空きブロックストレージ容量 : ブロック数×ブロックサイズ
		long buff = blocks * block_size;
		// Kバイト単位に変換
		return buff / PP_KILO_BYTE;
	}
	
	/**
	 * @return Android OSのバージョン(int)
	 * @throws Exception
	 */
	public static int getOsVersionInteger() throws Exception {
		// OSバージョン取得：ドットで区切って個別に配列にする
		final String versionStr = Build.VERSION.RELEASE;
		// The parts are joined as digits: "15" becomes 1500, "4.4" becomes 440 and "4.4.2" becomes
		// 442. Any other part count leaves "0", so the result is 0.
		final String[] versionSplit = versionStr.split("\\.");
		int result = 0;
		if (versionSplit.length != 0) {
			String valueInfo = "0";
			if (1 == versionSplit.length) {
				valueInfo = versionSplit[0] + "00";
			} else if (2 == versionSplit.length) {
				// メジャー・マイナーのみの場合は末尾に0を付けて3桁にする
				valueInfo = versionSplit[0] + versionSplit[1] + "0";
			} else if (3 == versionSplit.length) {
				// メジャー・マイナー・補助バージョンをそのまま連結する
				valueInfo = versionSplit[0] + versionSplit[1] + versionSplit[2];
			}
			result = Integer.valueOf(valueInfo);
		}
		return result;
	}

	/**
	 * ストレージ情報を取得する
	 * @return StatFs情報
	 */
	private static StatFs getStatFs() throws Exception {
		// ルートディレクトリ取得 : /data 固定
		String path = Environment.getDataDirectory().getAbsolutePath();
		// 指定したディレクトリの情報を取得
		return new StatFs(path);
	}

	/**
	 * 
	 * @return 総ストレージ容量
	 */
	public static long getTotalStorageCapacity() throws Exception {
		// Same KB conversion as getFreeStorageCapacity, but over all blocks.
		StatFs statFs = getStatFs();
		// ブロックサイズ
		long block_size = statFs.getBlockSize();
		// ブロック数
		long blocks = statFs.getBlockCount();
		// ストレージ総容量 : ブロック数×ブロックサイズ
		long buff = block_size * blocks;
		// Kバイト単位に変換
		return buff / PP_KILO_BYTE;
	}
	
	/**
	 * バージョンJELLYBEANかどうか
	 * @return バージョンJELLYBEANかどうか
	 */
	public static boolean isJellyBeanOrHigher() throws Exception {
		// Compares against the concatenated value from getOsVersionInteger, not an API level.
		final int currentVersion = getOsVersionInteger();
		return (currentVersion >= PP_ANDROID_JELLY_BEAN);
	}
}
