/*
 * Enum with two values, LOCAL and ONLINE, marking where music comes from.
 */
package cn.com.jallatec.xiaoka.music.utils;

public enum MusicTypeEnum {
	/**
	 * 本地音乐
	 */
	LOCAL,
	/**
	 * 在线音乐
	 */
	ONLINE

}
