package jp.evvetro.android;

/**
 * ユーザーアプリの通知クリック送信の結果を受け取るリスナーです。
 */
public interface PPSDKClickUserAppNotificationListener {
	/**
	 * クリックを送信できなかった場合に呼ばれます。
	 * @param errorCode エラーコード
	 */
	void onFailure(int errorCode);
}
