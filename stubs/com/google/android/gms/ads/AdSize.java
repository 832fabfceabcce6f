// Stand-in for Google Mobile Ads' AdSize: the banner size an AdView is given, in dp.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int m_width;
    private final int m_height;

    private AdSize(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }
}
