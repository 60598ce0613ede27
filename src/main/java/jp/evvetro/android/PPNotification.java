package jp.evvetro.android;

/**
 * Extra data中に設定したお知らせ内容が格納されるクラス
 */
public class PPNotification {

    /**
     * message, title and url are not set by the constructor and stay null until their setters run.
     */
    private String message;
    private String title;
    private String url;
    private String notificationId;
    private String extraData;
    /**
     * Dates are kept as the strings given. Nothing here parses them or checks that start precedes
     * end.
     */
    private String startDate;
    private String endDate;


    /**
     * PPNotificationのインスタンスを作成します
     *
     * @param notificationId 対象のお知らせID
     * @param extraData ExtraData
     * @param startDate 表示開始日時
     * @param endDate 表示終了日時
     */
    public PPNotification(String notificationId, String extraData, String startDate, String endDate) {
        // Every field can be replaced later through its setter, so an instance is not fixed after
        // construction.
        this.notificationId = notificationId;
        this.extraData = extraData;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * 表示終了日時を取得します
     *
     * @return 表示終了日時
     */
    public String getEndDate() { return this.endDate; }

    /**
     * ExtraData内容を取得する
     *
     * @return ExtraData
     */
    public String getExtraData() { return this.extraData; }

    /**
     * message を取得します
     *
     * @return message
     */
    public String getMessage() { return this.message; }

    /**
     * 対象のお知らせIDを取得します
     *
     * @return 対象のお知らせID
     */
    public String getNotificationId() { return this.notificationId; }

    /**
     * 表示開始日時を取得します
     *
     * @return 表示開始日時
     */
    public String getStartDate() { return this.startDate; }

    /**
     * titleを取得します
     *
     * @return title
     */
    public String getTitle() { return this.title; }

    /**
     * リンクURLを取得します
     *
     * @return リンクURL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * お知らせの表示終了日時をセットします
     *
     * @param endDate 表示終了日時
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * ExtraDataをセットします
     *
     * @param extraData ExtraData
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * メッセージをセットします
     *
     * @param message メッセージ
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 対象のお知らせIDをセットします
     *
     * @param notificationId 対象のお知らせID
     */
    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * お知らせの表示開始日時をセットします
     *
     * @param startDate 表示開始日時
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * お知らせのタイトルをセットします
     *
     * @param title お知らせのタイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * リンクURLをセットします
     *
     * @param url リンクURL
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
