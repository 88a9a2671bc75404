/*
 * Tells whether a string is null or has no characters.
 */
package com.xiaomi.common;

public final class Strings {
	private Strings() {
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
