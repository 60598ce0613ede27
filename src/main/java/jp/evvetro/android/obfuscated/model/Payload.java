package jp.evvetro.android.obfuscated.model;

import java.util.ArrayList;

/**
 * サーバ結果
 */
public final class Payload {
	/** 処理結果 */
	public boolean success;
	/** ステータス */
	public int statusCode;
	/** メッセージ */
	public String message;
	/** URL */
	public String url;
	/** KEY */
	public String key;
	/** Value */
	public String value;
	/** 配信情報リスト */
	public ArrayList<String> items;
}
