/*
 * Holds a mutable box given by two corner coordinates, with an optional BrokenParagraph attached.
 */
package com.xiaomi.reader;

import com.xiaomi.reader.fileaccess.BrokenParagraph;

/**
 * Simple utility class representing rectangular box
 */
public class Rectangle {
    public float lx;
    public float ly;
    public float rx;
    public float ry;
    public BrokenParagraph paragraph;

    public Rectangle(float lx, float ly, float rx, float ry) {
        this.lx = lx;
        this.ly = ly;
        this.rx = rx;
        this.ry = ry;
    }

    /**
     * Equals rx - lx; it is negative if rx is less than lx.
     */
    public float getWidth() {
        return rx - lx;
    }

    public float getHeight() {
        return ry - ly;
    }

    /**
     * Shifts both corners by the same offsets, so width and height are unchanged.
     */
    public void move(float xOffset, float yOffset) {
        lx += xOffset;
        rx += xOffset;

        ly += yOffset;
        ry += yOffset;
    }

    /**
     * Stores a newly constructed BrokenParagraph, so the field never refers to the object the
     * caller passed.
     */
    public void setParagraph(BrokenParagraph paragraph) {
        this.paragraph = new BrokenParagraph(paragraph);
    }
}
