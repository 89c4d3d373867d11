/*
 * Plain holder of settings-response flags and two URLs; the booleans default to false and the
 * strings to null.
 */
package com.prisalor.setting;

public class SettingResponseInfo {
    public boolean show_tos;
    public String tos_url;
    public String pp_url;
    public boolean email;
    public boolean show_social;
    public boolean facebook;
    public boolean twitter;
    public boolean google;
    public boolean hasUserInfo;
}
