/*
 * Describes one event reported to the server: a "do" command and an item id, optionally with user
 * fields. The format templates are filled in order: domain, command, id, then product or uid and
 * nickname.
 */
package com.xiaomi.xshare.common;

public class ServerNotifyInfo {
	public ServerNotifyInfo(){}
	public static final String NOTIFICATION = "%s?do=%s&m_id=%s";
	public static final String NOTIFICATION_WITH_PRODUCT = "%s?do=%s&m_id=%s&product=%s";
	public static final String NOTIFICATION_WITH_USERINFO = "%s?do=%s&m_id=%s&uid=%s&nickname=%s";
	
	public static final String NOTIFY_FAVORITE = "add_favorite";
	public static final String NOTIFY_UNFAVORITE = "delete_favorite";
	public static final String NOTIFY_DOWNLOAD = "add_download";
	public static final String NOTIFY_UNDOWNLOAD = "delete_download";
	
	public static final String NOTIFY_OPEN_FICTION = "nov.open";
	
	public String commond;
	public String fileId;
	public String uid;
	public String nickname;
	
	/**
	 * Numeric ids are stored as decimal strings so every template can use %s for them.
	 */
	public ServerNotifyInfo(String commond, long fileId) {
		this.commond = commond;
		this.fileId = String.valueOf(fileId);
		this.uid = null;
		this.nickname = null;
	}
	public ServerNotifyInfo(String commond, String fileId) {
		this.commond = commond;
		this.fileId = fileId;
		this.uid = null;
		this.nickname = null;
	}
	
	public ServerNotifyInfo(String commond, long fileId, String uid, String nickname) {
		this.commond = commond;
		this.fileId = String.valueOf(fileId);
		this.uid = uid;
		this.nickname = nickname;
	}
	public ServerNotifyInfo(String commond, String fileId, String uid, String nickname) {
		this.commond = commond;
		this.fileId = fileId;
		this.uid = uid;
		this.nickname = nickname;
	}
}
