package jp.evvetro.android.notification;

import java.util.List;

import jp.evvetro.android.obfuscated.segment.NoticeSegment;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.payload.GcmPayload;

/**
 * 通知データモデルクラス
 */
public final class NotificationData {

    /** 通知毎の表示タイプ */
    public enum DisplayType {

        /** 通知バーへの表示 */
        NOTIFICATION_BAR,

        /** App内データにのみ保持する */
        APPDATA_ONLY,
    }

    /** 通知識別キー文字列 */
    private String noticeId;

    /** ~通知種別 */
    private String category;

    /** ~広告/通知のタイトル文字列 */
    private String title;

    /** ~広告/通知のメッセージ文字列 */
    private String message;

    /** ~通知クリック時インテントで扱うURL */
    private String url;

    /** ~固有追加データ */
    private String extraData;

    /** ~通知表示開始日 */
    private String startDate;

    /** ~通知表示終了日 */
    private String endDate;

    /** ~表示スタイル  */
    private GcmPayload style;

    /** ~アクションリスト */
    private List<NoticeSegment> actions;

    /** ~サイレント配信有効/無効 */
    private boolean silent = false;

    /** ~通知毎の表示タイプ */
    private DisplayType displayType = DisplayType.NOTIFICATION_BAR;

    /** ~表示ハンドラ */
    private FrequencyConfig handler;

    /**
     * 通知識別キーを取得します。
     * 
     * @return 通知識別キーを返します。
     */
    public String getNoticeId() {
        // Kept as a string. NotificationDispatcher shows the notice only if isPhoneNumber accepts
        // it and Long.parseLong succeeds.
        return noticeId;
    }

    /**
     * 通知識別キーを設定します。
     *
     */
    public void setNoticeId(final String noticeId) {
        this.noticeId = noticeId;
    }

    /**
     * アクション情報リストを設定します。
     * 
     * @param actions アクション情報リスト。
     */
    public void setActions(final List<NoticeSegment> actions) {
        // Stores the caller's list reference, so later changes to that list show through
        // getActions.
        this.actions = actions;
    }

    /**
     * 通知毎の表示タイプを設定します。
     * 
     * @param displayType 表示タイプ設定値。
     */
    public void setDisplayType(final DisplayType displayType) {
        // Defaults to NOTIFICATION_BAR when never set. Passing null stores null.
        this.displayType = displayType;
    }

    /**
     * 通知毎の表示ハンドラを設定します。
     *
     * @param handler 表示ハンドラ。
     */
    public void setHandler(final FrequencyConfig handler) {
        this.handler = handler;
    }

    /**
     * 表示スタイルを指定します。
     *
     * @param style 表示スタイル。
     */
    public void setStyle(final GcmPayload style) {
        this.style = style;
    }

    /**
     * サイレント通知の設定を行います。
     *
     * @param isSilent サイレント通知の場合は true、通常通知の場合は false。
     */
    public void setSilent(final boolean isSilent) {
        // Defaults to false. In NotificationDispatcher this only switches the impression log to
        // sendImpressionChecked; the notification is built either way.
        this.silent = isSilent;
    }

    /**
     * 通知広告のタイトル文字列を取得します。
     * 
     * @return タイトル文字列を返します。
     */
    public String getTitle() {
        // Title and message must both be non-empty, or deliverNotification drops the whole notice.
        return title;
    }

    /**
     * 通知広告のタイトル文字列を設定します。
     * 
     * @param title タイトル文字列。
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * <pre>
     * 通知広告のメッセージ文字列を取得します。
     * </pre>
     * 
     * @return メッセージ文字列を返します。
     */
    public String getMessage() {
        return message;
    }

    /**
     * 通知広告のメッセージ文字列を設定します。
     * 
     * @param message メッセージ文字列。
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * 通知広告の追加URLを取得します。
     * 
     * @return 通知広告の追加URLを返します。
     */
    public String getUrl() {
        // May be null or empty. PPNotificationService then skips the view intent but still
        // broadcasts.
        return url;
    }

    /**
     * 通知広告の追加URLを設定します。
     * 
     * @param url 通知広告に追加されるURL。
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * 通知毎の表示ハンドラを取得します。
     *
     * @return 表示ハンドラ。
     */
    public FrequencyConfig getHandler() {
        return handler;
    }

    /**
     * 通知カテゴリを設定します。
     * 
     * @param category 通知カテゴリ。
     */
    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * アクション情報リストを取得します。
     * 
     * @return アクション情報リストを返します。
     */
    public List<NoticeSegment> getActions() {
        return actions;
    }

    /**
     * 追加データを設定します。
     * 
     * @param extraData 追加データ文字列。
     */
    public void setExtraData(final String extraData) {
        this.extraData = extraData;
    }

    /**
     * 表示スタイル情報を取得します。
     *
     * @return 通知表示スタイル情報。
     */
    public GcmPayload getStyle() {
        return style;
    }

    /**
     * 表示開始日を設定します。
     * 
     * @param startDate 表示開始日付。
     */
    public void setStartDate(final String startDate) {
        // Stored as a raw string, not parsed here. It is forwarded as a broadcast extra only when
        // non-null.
        this.startDate = startDate;
    }

    /**
     * 通知カテゴリを取得します。
     * 
     * @return 通知カテゴリを返します。
     */
    public String getCategory() {
        return category;
    }

    /**
     * 表示期間終了日時を設定します。<br />
     *
     * @param endDate 表示期間終了日時。
     */
    public void setEndDate(final String endDate) {
        this.endDate = endDate;
    }

    /**
     * サイレント通知の判定を行います。
     * 
     * @return サイレントメッセージの場合は true、通常メッセージの場合 false 。
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * 通知毎の表示タイプを取得します。
     *
     * @return 表示タイプを取得します。
     */
    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * 追加データを取得します。
     * 
     * @return 追加データが返ります。
     */
    public String getExtraData() {
        // Added to the PUSH broadcast only when non-null.
        return extraData;
    }

    /**
     * 表示開始日時を取得します。
     *
     * @return 表示開始日時。
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * 表示期間終了日時を取得します。<br />
     *
     * @return 表示期間終了日時。
     */
    public String getEndDate() {
        return endDate;
    }
}
