/*
 * Holds the app's theme colours as packed ARGB ints with built-in defaults, plus an optional
 * background URL and a blur flag. Setters exist only for the background, section bar, button
 * colours, background URL and blur flag; every other colour keeps its default. Each transparent
 * getter goes through transparent, which keeps a colour's RGB and swaps its alpha for the fixed
 * TRANSPARENT_ALPHA.
 */
package com.prisalor.model;

import com.prisalor.utils.ColorUtils;

public class UiSettings {
    /**
     * The alpha fraction used by every transparent getter: Math.round(0.6 * 255) = 153, so the
     * alpha byte becomes 0x99.
     */
    private static final float TRANSPARENT_ALPHA = 0.6f;

    /**
     * Colours are ARGB ints with alpha in the top byte, so a leading 0xFF means fully opaque.
     */
    private int mBgColor = 0xFFFFFFFF;
    /**
     * Null until setBgUrl is called.
     */
    private String mBgUrl;
    private int mSectionBarColor = 0xFF2E5C8A;
    private int mSectionTextColor = 0xFFFFFFFF;
    private int mNavigationTextColor = 0xFFFFFFFF;
    private int mButtonBgColor = 0xFFFF8800;
    private int mButtonTextColor = 0xFFFFFFFF;
    private int mTextColor = 0xFF212121;
    private int mFeatureTextColor = 0xFF555555;
    private int mOddRowColor = 0xFFFFFFFF;
    private int mEvenRowColor = 0xFFF2F2F2;
    private int mOddRowTextColor = 0xFF212121;
    private int mEvenRowTextColor = 0xFF212121;
    private boolean mUseBlurEffect;

    public int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        mBgUrl = bgUrl;
    }

    public int getSectionBarColor() {
        return mSectionBarColor;
    }

    public void setSectionBarColor(int sectionBarColor) {
        mSectionBarColor = sectionBarColor;
    }

    /**
     * With the default bar colour 0xFF2E5C8A, this returns 0x992E5C8A.
     */
    public int getTransparentSectionBarColor() {
        return transparent(mSectionBarColor);
    }

    public int getSectionTextColor() {
        return mSectionTextColor;
    }

    public int getTransparentSectionTextColor() {
        return transparent(mSectionTextColor);
    }

    /**
     * Picks the 60% alpha bar colour when hasBackground is true, and the opaque one otherwise.
     */
    public int getSectionBGColor(boolean hasBackground) {
        return hasBackground ? getTransparentSectionBarColor() : mSectionBarColor;
    }

    public int getNavigationTextColor() {
        return mNavigationTextColor;
    }

    public int getButtonBgColor() {
        return mButtonBgColor;
    }

    public void setButtonBgColor(int buttonBgColor) {
        mButtonBgColor = buttonBgColor;
    }

    public int getTransparentButtonBgColor() {
        return transparent(mButtonBgColor);
    }

    public int getButtonTextColor() {
        return mButtonTextColor;
    }

    public void setButtonTextColor(int buttonTextColor) {
        mButtonTextColor = buttonTextColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getFeatureTextColor() {
        return mFeatureTextColor;
    }

    public int getOddRowColor() {
        return mOddRowColor;
    }

    public int getOddRowColorTransparent() {
        return transparent(mOddRowColor);
    }

    public int getEvenRowColor() {
        return mEvenRowColor;
    }

    public int getEvenRowColorTransparent() {
        return transparent(mEvenRowColor);
    }

    public int getOddRowTextColor() {
        return mOddRowTextColor;
    }

    public int getEvenRowTextColor() {
        return mEvenRowTextColor;
    }

    public boolean isUseBlurEffect() {
        return mUseBlurEffect;
    }

    public void setUseBlurEffect(boolean useBlurEffect) {
        mUseBlurEffect = useBlurEffect;
    }

    /**
     * Replaces only the alpha byte, so any input alpha is discarded: 0xFFFF8800 becomes
     * 0x99FF8800.
     */
    private static int transparent(int color) {
        return ColorUtils.getTransparentColor(color, TRANSPARENT_ALPHA);
    }
}
