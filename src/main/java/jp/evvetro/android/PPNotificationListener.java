package jp.evvetro.android;

import java.util.List;

/**
 * ExtraDataにお知らせが設定されている場合に、 そのお知らせを取得し上位レイヤーに通知するリスナ
 */
public interface PPNotificationListener {

    /**
     * お知らせ問い合わせが失敗した時にコールバックします。
     * @param errorCode エラーコード
     * @see #didReceiveExtraDataNotifications(List)
     */
    public abstract void onFailureNotice(int errorCode);

    /**
     * お知らせ情報を取得した時にコールバックします。<br>
     * @param notifications お知らせ情報のリスト
     * @see #onFailureNotice(int)
     */
    public abstract void didReceiveExtraDataNotifications(List<PPNotification> notifications);
}
