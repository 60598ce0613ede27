package jp.evvetro.android;

/**
 * タグ情報のインターフェイスです。
 */
public interface PPTagInf {

	/**
	 * タグ種別を取得します。
	 * @return タグ種別
	 */
	String getTargetTagDir();

	/**
	 * タグIDを取得します。
	 * @return タグID
	 */
	String getTagId();

	/**
	 * タグを所有する親要素を取得します。
	 * @return 親要素
	 */
	PPElementInf getElement();

}
