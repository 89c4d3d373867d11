/*
 * Keeps one shared set of onboarding texts, image URLs and colours, created lazily on the first
 * getInstance call. Callers fill it through the public fields and setters. Colours are stored as
 * strings and turned into colour ints only when they are read.
 */
package com.prisalor.onboarding;

import com.prisalor.utils.ColorUtils;
import com.prisalor.utils.StringUtils;

/**
 * Appearance settings of Onboarding.
 *
 * All UI: Welcome, Push, Location and Sign Up screen-s have same design and
 * same background image.
 */

public class OnboardingSettings {

    public boolean hasCustomDesign;

    public OnboardingContent welcomeContent;
    public OnboardingContent pushContent;
    public OnboardingContent locationContent;
    public OnboardingContent signupContent;
    public String brandingUrl;
    public String brandingPushUrl;
    public String brandingLocationUrl;
    public String brandingSignupUrl;

    public String tabBgUrl;

    private String sectionBarTextColor;
    private String buttonTextColor;
    private String buttonBgColor;
    private String tabBgColor;

    /**
     * Created on the first getInstance call. The private constructor makes getInstance the only
     * way to obtain it.
     */
    public static OnboardingSettings instance;
    public static OnboardingSettings getInstance() {
        if (instance == null) {
            instance = new OnboardingSettings();
        }

        return instance;
    }

    private OnboardingSettings() { }


    /*
        Get-set section bar text color
     */

    public void setSectionBarTextColor(String color) {
        this.sectionBarTextColor = color;
    }

    public int getSectionBarTextColor() {
        // An empty or null string gives 0, which is fully transparent as an Android colour int,
        // instead of being parsed. Any other string goes to ColorUtils.getColor. The other colour
        // getters below follow the same rule.
        return StringUtils.isNotEmpty(sectionBarTextColor) ? ColorUtils.getColor(sectionBarTextColor) : 0;
    }

    /*
        Get-set tab background color
     */

    public void setTabBgColor(String color) {
        this.tabBgColor = color;
    }

    public int getTabBgColor() {
        return StringUtils.isNotEmpty(tabBgColor) ? ColorUtils.getColor(tabBgColor) : 0;
    }

    /*
        Get-set button background color
     */

    public void setButtonBgColor(String color) {
        this.buttonBgColor = color;
    }

    public int getButtonBgColor() {
        return StringUtils.isNotEmpty(buttonBgColor) ? ColorUtils.getColor(buttonBgColor) : 0;
    }

    /*
        Get-set button text color
     */

    public void setButtonTextColor(String color) {
        this.buttonTextColor = color;
    }

    public int getButtonTextColor() {
        return StringUtils.isNotEmpty(buttonTextColor) ? ColorUtils.getColor(buttonTextColor) : 0;
    }
}
