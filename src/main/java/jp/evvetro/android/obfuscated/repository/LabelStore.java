package jp.evvetro.android.obfuscated.repository;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.SendLog;

/**
 * getLabel takes its selection condition as a string; save and delete both act on a whole list of
 * SendLog entries.
 */
public interface LabelStore {
    /**
     * ラベルを取得
     * @param context {@link Context}
     * @param sql 選択条件
     * @return ラベル
     */
    SendLog getLabel(Context context, String sql);

    /**
     * ラベルを保存
     * @param context {@link Context}
     * @param sends 送信ログ
     * @return 成否
     */
    boolean saveLabels(Context context, List<SendLog> sends);

    /**
     * ラベルを削除
     * @param context {@link Context}
     * @param sends 送信ログ
     * @return 成否
     */
    boolean deleteLabels(Context context, List<SendLog> sends);
}
