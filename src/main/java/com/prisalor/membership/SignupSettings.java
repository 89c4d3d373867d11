/*
 * Holds one shared set of membership signup options: flags, a branding URL, per-screen content
 * objects and raw color strings. Colors are stored as given and are converted to color ints only
 * when read through their getters.
 */
package com.prisalor.membership;

import com.prisalor.utils.ColorUtils;
import com.prisalor.utils.StringUtils;

public class SignupSettings {
    public static SignupSettings instance;
    public boolean isMembershipEnabled;
    private String sectionBarTextColor;
    private String tabBgColor;
    public String tabBgUrl;
    public boolean hasCustomDesign;
    private String buttonBgColor;
    private String buttonTextColor;
    public String brandingUrl;
    public SignupContent signupContent;
    public SignupContent nameContent;
    public SignupContent dateOfBirthContent;
    public SignupRequiredTabContent reservationTabContent;
    public SignupRequiredTabContent loyaltyTabContent;
    public SignupContent memberRequestContent;
    public SignupContent memberRequestConfirmContent;
    public SignupContent memberLoginContent;
    public SignupContent passwordResetContent;
    public SignupContent passwordResetDoneContent;

    /**
     * Created lazily on the first call and reused afterwards, so every caller shares the same
     * fields; the private constructor leaves creation to this method.
     */
    public static SignupSettings getInstance() {
        if (instance == null) {
            instance = new SignupSettings();
        }
        return instance;
    }

    private SignupSettings() {
    }

    public void setSectionBarTextColor(String sectionBarTextColor) {
        this.sectionBarTextColor = sectionBarTextColor;
    }

    public int getSectionBarTextColor() {
        // An unset or empty color yields 0, which as an Android ARGB int is fully transparent; for
        // example, with no section bar color ever set, this returns 0 without calling ColorUtils.
        // The other three color getters follow the same rule.
        return StringUtils.isNotEmpty(sectionBarTextColor) ? ColorUtils.getColor(sectionBarTextColor) : 0;
    }

    public void setTabBgColor(String tabBgColor) {
        this.tabBgColor = tabBgColor;
    }

    public int getTabBgColor() {
        return StringUtils.isNotEmpty(tabBgColor) ? ColorUtils.getColor(tabBgColor) : 0;
    }

    public void setButtonBgColor(String buttonBgColor) {
        this.buttonBgColor = buttonBgColor;
    }

    public int getButtonBgColor() {
        return StringUtils.isNotEmpty(buttonBgColor) ? ColorUtils.getColor(buttonBgColor) : 0;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public int getButtonTextColor() {
        return StringUtils.isNotEmpty(buttonTextColor) ? ColorUtils.getColor(buttonTextColor) : 0;
    }
}
