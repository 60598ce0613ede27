package jp.evvetro.android;

/**
 * サービス起動の結果を通知するリスナーです。
 */
public interface PPSDKManagerListener {
	/**
	 * サービスの起動が成功した場合に呼ばれます。
	 */
	void onSuccessServiceStart();

	/**
	 * サービスの起動に失敗した場合に呼ばれます。
	 * @param errorcode エラーコード
	 */
	void onFailureServiceStart(int errorcode);
}
