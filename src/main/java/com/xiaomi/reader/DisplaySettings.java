/*
 * Holds the reader's display state: text size limits scaled for screen density, the current text
 * size and line spacing, brightness, day or night mode, page or scroll movement, and status bar
 * height. The size limits and status bar height are fixed when the object is built; everything
 * else can be changed through setters.
 */
package com.xiaomi.reader;

public class DisplaySettings {
    public static final int MOVE_MODE_PAGE = 0;

    public static final int MOVE_MODE_SCROLL = 1;

    public static final int MIN_WINDOWS_BRIGHTNESS = 2;

    public static int MIN_TEXT_SIZE = 18;
    public static int MAX_TEXT_SIZE = 45;

    public static int MODE_DAYTIME = 1;
    public static int MODE_NIGHT = 0;

    private float density = 1.0f;

    private float mSize = 0;
    private float screenBrightness = 0.5f;
    private int mode;
    private final float mScaledMaxSize;
    private final float mScaledMinSize;
    private final float statusBarHeight;

    private int mMoveMode = MOVE_MODE_PAGE;

    private boolean fullScreen = true;

    /**
     * The parameter f is the screen density. At density 2.0, the limits become 18*2/1.5 = 24 and
     * 45*2/1.5 = 60.
     */
    public DisplaySettings(final float f, final int mode) {
        density = f;
        this.mode = mode;
        mScaledMinSize = scale(MIN_TEXT_SIZE);
        mScaledMaxSize = scale(MAX_TEXT_SIZE);
        // At density 1.5 this is 37.5 pixels, which getStatusBarHeight reports only when not full
        // screen.
        statusBarHeight = 25 * density;
    }

    public float getMaxSize() {
        return mScaledMaxSize;
    }

    public float getMinSize() {
        return mScaledMinSize;
    }

    public float getSize() {
        return mSize;
    }

    public float getLineDis() {
        // Line spacing is 35% of the text size; a size of 30 gives 10.5.
        return (float) (mSize * 0.35);
    }

    public float scale(final float ft) {
        // Uses 1.5 as the reference density, so at density 1.5 a value passes through unchanged.
        return (float) (density * ft / 1.5);
    }

    public void setSize(final float size) {
        this.mSize = size;
    }

    public void setBrightness(float brightness) {
        screenBrightness = brightness;
    }

    public float getBrightness() {
        return screenBrightness;
    }

    public Scenario getScenario() {
        Scenario scenario;
        // Any mode other than MODE_DAYTIME, including unknown values, maps to the night scenario.
        if (mode == MODE_DAYTIME) {
            scenario = Scenario.dayTime;
        } else {
            scenario = Scenario.night;
        }
        return scenario;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public float getDensity() {
        return density;
    }

    public void setMoveMode(int moveMode) {
        this.mMoveMode = moveMode;
    }

    public int getMoveMode() {
        return mMoveMode;
    }

    public void setStatusBar(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public float getStatusBarHeight() {
        return fullScreen ? 0 : statusBarHeight;
    }
}
