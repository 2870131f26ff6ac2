// Stand-in for the Amazon Mobile Ads SDK (ad service): the two banner sizes the project names.
package com.amazon.device.ads;

/** A banner size in dp. */
public final class AdSize {

    public static final AdSize SIZE_320x50 = new AdSize(320, 50);
    public static final AdSize SIZE_728x90 = new AdSize(728, 90);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
