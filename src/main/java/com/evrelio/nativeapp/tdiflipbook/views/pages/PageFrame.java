package com.evrelio.nativeapp.tdiflipbook.views.pages;

/**
 * Position and size of a page image inside its cell, with the scale and aspect it was fitted with.
 */
public class PageFrame {
    public float x;
    public float y;
    public float width;
    public float height;
    private final float scale;
    private final float aspect;

    public PageFrame(float x, float y, float width, float height, float scale, float aspect) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.aspect = aspect;
    }

    /**
     * True when every value matches. A null frame is never equal.
     */
    public boolean isEqualTo(PageFrame frame) {
        return frame != null && x == frame.x && y == frame.y && width == frame.width && height == frame.height
                && scale == frame.scale && aspect == frame.aspect;
    }
}
