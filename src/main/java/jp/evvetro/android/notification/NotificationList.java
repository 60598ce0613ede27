package jp.evvetro.android.notification;

import java.util.ArrayList;

/**
 * 通知リストデータモデルクラス
 */
public final class NotificationList {

    /** アイテムリスト */
    private ArrayList<NotificationData> items;

    /** データ取得済み判定フラグ */
    private boolean loaded = false;

    /**
     * 通知データリストを取得します。
     * 
     * @return 通知データリストを返します。
     */
    public ArrayList<NotificationData> getItems() {
        // Null until setItems is called.
        return items;
    }

    /**
     * 通知データリストを設定します。
     * 
     * @param items 通知データリスト。
     */
    public void setItems(final ArrayList<NotificationData> items) {
        this.items = items;
    }

    /**
     * データ読み込み済みの判定を設定します。
     * 
     * @param isLoaded 読み込み済み
     */
    public void setLoaded(final boolean isLoaded) {
        loaded = isLoaded;
    }

    /**
     * データ読み込み済みの判定を取得します。
     * 
     * @return 読み込み済みの場合は true、未読み込みの場合は false。
     */
    public boolean isLoaded() {
        // Starts false and holds what setLoaded was last given.
        return loaded;
    }

}
