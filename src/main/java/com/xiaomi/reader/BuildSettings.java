/*
 * Compile-time channel constants; IsDefaultChannel comes from a substring check.
 */
package com.xiaomi.reader;

public class BuildSettings {
    public static final String ReleaseChannel = "15";

    public static final boolean IsDefaultChannel = ReleaseChannel.contains("2A2FE0D7");  
}
