/*
 * Adds a post operation to Api. PostObject carries the message, a footer, a target type and an
 * extra object.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import org.norrenex.muu.tubetter.constants.TargetType;

/**
 * 投稿用APIのインターフェイス
 */
public interface PostApi extends Api {
	
	/**
	 * Post用Object
	 */
	public static class PostObject {
		/**
		 * The argument order is msg, footer, type, extra, which differs from the field order.
		 */
		public PostObject(String msg, String footer, TargetType type, Object extra) {
			this.msg = msg;
			this.type = type;
			this.footer = footer;
			this.extra = extra;
		}
		public String msg, footer;
		public Object extra;
		public TargetType type;
	}
	
	/**
	 * 投稿します
	 * @param post 投稿内容
	 * @return 投稿したメッセージ
	 */
	public String post(PostObject post) throws Exception;
}
