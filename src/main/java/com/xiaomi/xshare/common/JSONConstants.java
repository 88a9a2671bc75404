/*
 * String keys shared by the code that reads server JSON responses and builds request URLs. Keys
 * for one response kind are grouped together (apps, subjects, messages, books, sharing, user
 * info). Many names are aliases that hold the same string, such as "number", "data", "content",
 * "commend", "category" and "m_id". Because each alias is a separate constant, changing one value
 * does not change the others that name the same key.
 */
package com.xiaomi.xshare.common;

public class JSONConstants {
	/**
	 * The private constructor means the class only holds constants and is never instantiated.
	 */
	private JSONConstants() {}
	
	public static final String JSON_PACKAGE = "package";
	public static final String JSON_VERSION = "version";
	public static final String JSON_ICON = "icon";
	public static final String JSON_NAME = "name";
	public static final String JSON_DESC = "desc";
	public static final String JSON_URL = "url";
	public static final String JSON_FILENAME = "filename";
	public static final String JSON_DESCRIPTION = "description";
	public static final String JSON_FILE_SIZE = "filesize";
	/**
	 * Same key string as JSON_MORE_RECOMMEND below.
	 */
	public static final String JSON_COMMEND = "commend";
	public static final String JSON_CODE = "code";
	
	/**
	 * The only numeric value here; unlike the rest, it is a count rather than a key.
	 */
	public final static int APP_COUNT_PER_TIME = 40;
	public static final String JSON_APP_LIST = "AppList";
	public static final String JSON_UPDATE_LIST = "UpdateList";
	/**
	 * "number" is also used by JSON_NEW_SUBJECT_AMOUNT, JSON_TOTAL_NUM and
	 * JSON_SMS_CATEGORY_NUMBER.
	 */
	public static final String JSON_AMOUNT = "number";
	
	public static final String JSON_MIRROR_LIST = "MirrorList";
	/**
	 * "data" is also used by JSON_SMS_LIST and JSON_SMS_CATEGORY_LIST.
	 */
	public static final String JSON_DATA = "data";
	
	public static final String JSON_TYPE = "type";
	/**
	 * "category" is also used by JSON_SUB_CATEGORY_NAME and JSON_SMS_CATEGORY.
	 */
	public static final String JSON_CATEGORY = "category";
	public static final String JSON_MORE_RECOMMEND = "commend";
	public static final String JSON_SUBJECT_TITLE = "s_title";
	public static final String JSON_SUBJECT_ICON = "s_icon2";
	public static final String JSON_URL_SUBJECT = "subject";
	public static final String JSON_URL_SETTING_3 = "url3";
	public static final String JSON_URL_SETTING_4 = "url4";
	
	public static final String JSON_NEW_SUBJECT_AMOUNT = "number";
	public static final String JSON_TOTAL_NUM = "number";
	public static final String JSON_MAIN_INFO = "maininfo";
	
	public static final String JSON_SUB_CATEGORY_NAME = "category";
	public static final String JSON_RANK_LIST = "rankList";
	
	public static final String STR_CATEGORY_ARRAY = "category_arr";
	public static final String STR_ORDER_BY = "orderby";
	/**
	 * Same "content" string as JSON_CONTENT and JSON_SMS_CONTENT.
	 */
	public static final String JSON_CONTENT_URL = "content";
	public static final String JSON_MOD = "mod";
	public static final String JSON_CONTENT = "content";
	public static final String JSON_EXTRA = "extra";
	public static final String JSON_HOT = "hot";
	
	public static final String JSON_SMS_DOWNLOAD = "m_download";//下载次数
	public static final String JSON_SMS_FAVORITE = "m_favorite";//收藏次数
	/**
	 * Same key as JSON_ID, and "m_download" is shared with JSON_DOWNLOAD in the same way.
	 */
	public static final String JSON_SMS_ID = "m_id";//信息的id
	public static final String JSON_SMS_TYEP = "m_type";
	public static final String JSON_SMS_CATEGORY = "category";
	public static final String JSON_SMS_M_CATEGORY = "m_category";
	
	/**
	 * Same key as JSON_TITLE below.
	 */
	public static final String JSON_SMS_TITLE = "m_title";
	public static final String JSON_ID = "m_id";
	public static final String JSON_TITLE = "m_title";
	public static final String JSON_ADDTIME = "m_addtime";
	public static final String JSON_DOWNLOAD = "m_download";
	
	/**
	 * Same "mp3" value as JSON_CATEGORY_MUSIC.
	 */
	public static final String JSON_MUSIC_LIST = "mp3";
	public static final String JSON_MUSIC_MD5 = "m_hash";
	public static final String JSON_MUSIC_XML = "xml_str";
	public static final String JSON_CATEGORY_NUM = "category_num";
	public static final String JSON_CATEGORY_SMS = "sms";
	public static final String JSON_CATEGORY_RINGTONE = "ring";
	public static final String JSON_CATEGORY_WALLPAPER = "pic";
	public static final String JSON_CATEGORY_MUSIC = "mp3";
	public static final String JSON_CATEGORY_FICTION = "nov";
	
	public static final String JSON_SMS_ORDER = "m_order";
	public static final String JSON_SMS_LIST = "data";
	public static final String JSON_SMS_CONTENT = "content";
	public static final String JSON_SMS_CATEGORY_LIST = "data";
	public static final String JSON_SMS_CATEGORY_NUMBER = "number";
	public static final String JSON_SMS_CATEGORY_URL = "url";
	/**
	 * These two are query-string fragments with a leading '&', not JSON keys, so they can only be
	 * appended to a URL that already has a '?'.
	 */
	public static final String JSON_SMS_URL_BEGIN = "&begin=";
	public static final String JSON_SMS_URL_LENGTH = "&length=";
	//小说相关
	public static final String JSON_BOOK_LATEST_CHAPTER = "last_chapter_title";
	/**
	 * Same "m_category" key as JSON_SMS_M_CATEGORY.
	 */
	public static final String JSON_BOOK_CATEGORY = "m_category";
	public static final String JSON_BOOK_COVER = "cover";
	public static final String JSON_BOOK_CHAPTER_URL = "nov_chapter_menu";
	public static final String JSON_BOOK_FORMAT = "format";
	public static final String JSON_BOOK_CHAPTER_INDEX = "chapter_order";
	public static final String JSON_BOOK_CHAPTER_REMOTE_URL = "chapter_file";
	public static final String JSON_BOOK_CHAPTER_TITLE = "chapter_title";
	
	//图片预览
	public static final String JSON_URL_PREVIEW = "url2";
	//我的分享
	public static final String JSON_MYSHARING_NUMBER = "num";
	public static final String JSON_MYSHARING_DOWNLOAD_NUM = "download_num";
	public static final String JSON_MYSHARING_SHARE_NUM = "share_num";
	public static final String JSON_MYSHARING_UPLOAD_TYPE = "up_type";
	public static final String JSON_MYSHARING_FAVOURITE_NUM = "favorite_num";
	
	//用户信息
	public static final String JSON_UID = "uid";
	public static final String JSON_AVATAR = "avatar";
	public static final String JSON_SIGNATURE = "signature";
	public static final String JSON_AUTHOR = "author";
	
	public static final String JSON_NICKNAME = "nickname";
}
