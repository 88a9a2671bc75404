/*
 * Pairs a text colour with a background colour, with two shared presets for day and night reading.
 */
package com.xiaomi.reader;

import android.graphics.Color;

public class Scenario {
	public final int textColor;
	public final int textBackground;
	public static Scenario dayTime = new Scenario(
	Color.parseColor("#222222"), Color.parseColor("#d8d6d3"));
	public static Scenario night = new Scenario(
	Color.parseColor("#8b8a8a"), Color.parseColor("#141414"));

	public Scenario(int textColor, int textBackground) {
		this.textColor = textColor;
		this.textBackground = textBackground;
	}
}
