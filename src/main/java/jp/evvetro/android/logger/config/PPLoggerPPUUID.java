/*
 * Supplies a random per-install UUID that persists across runs. The first getPPUUID call loads the
 * encrypted value from preferences and decrypts it, or creates a new UUID. It then reconciles that
 * value with a plain-text copy on external storage, re-encrypts it and saves it. The result is
 * cached statically for later calls. A non-empty first line in the external file replaces the
 * current value; an absent or empty file is written only after the value passes validation.
 * getOldUUID separately returns a decrypted value from an older preferences store, without
 * caching.
 */
package jp.evvetro.android.logger.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import jp.evvetro.android.logger.util.PPLoggerEncryption;
import jp.evvetro.android.logger.util.PPLoggerFileUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;
import jp.evvetro.android.logger.util.preferences.PPLoggerUUIDPrefsPreferences;
import jp.evvetro.android.logger.validation.PPLoggerValidationOperator;
import jp.evvetro.android.logger.validation.factory.PPLoggerPPUUIDValidatorFactory;

public class PPLoggerPPUUID {

    private static final String PP_UUID_FILE_NAME = "_ppsdk.txt";
    private static final String PP_EXTERNAL_STRAGE_DIR_NAME = "/EvveTro/";
    /**
     * Decrypted UUID cached for the process; set only inside ppUUIDControl, where the external
     * file's value may replace it.
     */
    private static String sPPUUID = null;

    private static String createUUID() {
        // UUID作成
        final UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * 暗号化
     *
     * @return 暗号化文字列
     * @throws Exception
     */
    private static String encryption(final String originalStrings) throws Exception {
        return PPLoggerEncryption.encryptionStr(originalStrings);
    }
    
    /**
     * 暗号復号
     *
     * @return 暗号復号文字列
     * @throws Exception
     */
    private static String decryption(final String encryptionStrings) throws Exception {
        return PPLoggerEncryption.decryptionStr(encryptionStrings);
    }

    /**
     * 旧端末UUIDチェック
     * 【注意】暗号化をせず、生文字列を返却
     */
	public static String getOldUUID(Context context) throws Exception {
        return oldPPUUIDControl(context);
    }

    /**
     * 端末UUIDチェック
     */
	public static String getPPUUID(Context context) throws Exception {
        // Once cached, neither preferences nor storage are consulted again.
        if (sPPUUID != null) {
            return sPPUUID;
        }
        ppUUIDControl(context);
        return sPPUUID;
    }

    /**
     * UUID【外部ストレージ】チェック処理
     *
     * @param dirPath ディレクトリパス
     * @return UUID
     * @throws Exception
     */
    private static List<String> getPPUUIDFromFile(Context context, String dirPath) throws Exception {
        // The file name is the package name (with ".sandbox" when the sandbox flag is set) plus
        // "_ppsdk.txt", e.g. "com.example.app_ppsdk.txt".
        String fileName = PPLoggerAppConfig.getPackageName(context);
        fileName += PP_UUID_FILE_NAME;
        return PPLoggerFileUtil.loadAllDataInFile(dirPath, fileName);
    }

    /**
     * UUID【Preferences】取得処理
     * 保存しているUUID情報を取得する
     *
     * @param preferences SharedPreferences
     * @return UUID
     * @throws Exception
     */
    private static String getPPUUIDFromPreferences(PPLoggerTCCMPreferences preferences) throws Exception {
        return preferences.getPPUUID();
    }

    /**
     * 旧端末UUIDチェック
     * 【注意】暗号化をせず、生文字列を返却
     */
    private static String oldPPUUIDControl(Context context) throws Exception {
        PPLoggerUUIDPrefsPreferences preferences = new PPLoggerUUIDPrefsPreferences(context);
        String oldUuid;
        try {
            // A failure reading the old store counts as no old UUID; only a decryption error below
            // propagates.
            oldUuid = preferences.getOldPPUUID();
        } catch (Exception e) {
            return null;
        }
        return TextUtils.isEmpty(oldUuid) ? null : decryption(oldUuid);
    }

    /**
     * 端末UUIDチェック処理
     * UUIDがすでに登録されているか 又はfile
     *
     * @throws Exception
     */
    private static void ppUUIDControl(Context context) throws Exception {
        PPLoggerTCCMPreferences preferences = new PPLoggerTCCMPreferences(context);

        // Preferencesから取得
        final String registeredUUID = getPPUUIDFromPreferences(preferences);
        // No stored value means a first launch, so a fresh random UUID is made.
        if (registeredUUID == null) {
            // UUIDが登録されていない（アプリ初回起動）
            sPPUUID = createUUID();
        } else {
            sPPUUID = decryption(registeredUUID);
            // An empty decryption result is also replaced with a new UUID; an exception from
            // decryption propagates out of getPPUUID and leaves sPPUUID null, so the next call
            // retries.
            if (TextUtils.isEmpty(sPPUUID)) {
                // UUIDが復元できない場合（UUIDがおかしい場合）、新しいUUIDを生成する
                sPPUUID = createUUID();
            }
        }

        // 外部ファイルから保存する【ピンポイントで処理】
        savePPUUIDToExternalFile(context);

        // Encryption comes after the external-file step so that a UUID adopted from the file is
        // what gets written back to preferences.
        String uuid = encryption(sPPUUID);
        preferences.commitPutPPUUID(uuid);
    }

    /**
     * UUIDを外部ストレージに保存する
     */
    private static void savePPUUIDToExternalFile(Context context) throws Exception {
        // API17以上ではない場合は処理実行しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Skipped below API 17 (JELLY_BEAN_MR1).
            return;
        }

        // パーミッション2つ(WRITE_EXTERNAL_STORAGE&READ_EXTERNAL_STORAGE)が取得できない場合は処理実行しない
        if (!PPLoggerAppConfig.isPermissionEnable(context, "android.permission.WRITE_EXTERNAL_STORAGE") ||
                !PPLoggerAppConfig.isPermissionEnable(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            return;
        }
        String dirPath = PPLoggerFileUtil.getExternalStorageFileDir(PP_EXTERNAL_STRAGE_DIR_NAME);
        // 外部ストレージがない端末の場合は処理実行しない
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        List<String> fileUUIDList = getPPUUIDFromFile(context, dirPath);
        // Only the first line of the file is used; later lines are ignored.
        if (fileUUIDList != null && fileUUIDList.size() != 0 && !TextUtils.isEmpty(fileUUIDList.get(0))) {
            // The file's value wins over the preferences value, so the UUID is kept when
            // preferences are cleared but the file remains.
            if (!sPPUUID.equals(fileUUIDList.get(0))) {
                // 現在のUUIDと違う場合（ファイルに書き込むUUIDが正しい値）
                sPPUUID = fileUUIDList.get(0);
            }
            return;
        }


        // Reached only when the file holds no usable value; an invalid UUID is not written here,
        // but the caller still saves it to preferences.
        boolean validPPUUID = validatePPUUID(context);
        if (!validPPUUID) {
            // UUIDのバリデーションチェックに引っかかった場合は、ファイルに書き込まない
            return;
        }
        savePPUUIDToFile(context, dirPath);
    }

    /**
     * ファイルにUUID保存処理
     *
     * @param dirPath ディレクトリパス
     * @throws Exception
     */
    private static void savePPUUIDToFile(Context context, String dirPath) throws Exception {
        String fileName = PPLoggerAppConfig.getPackageName(context);
        fileName += PP_UUID_FILE_NAME;
        PPLoggerFileUtil.saveStringToFile(dirPath, fileName, sPPUUID);
    }

    /**
     * UUIDのバリデーションチェック
     *
     * @param context コンテキスト
     * @return true=バリデーションOK
     */
    private static boolean validatePPUUID(Context context) {
        PPLoggerValidationOperator validationOperator = new PPLoggerValidationOperator();
        PPLoggerPPUUIDValidatorFactory factory = new PPLoggerPPUUIDValidatorFactory();
        // Runs the factory's validators on the cached UUID; true means it passed.
        return validationOperator.execute(context, factory, sPPUUID);
    }
}
