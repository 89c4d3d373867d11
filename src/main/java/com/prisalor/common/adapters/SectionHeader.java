/*
 * Immutable holder of one section title, fixed at construction.
 */
package com.prisalor.common.adapters;

public class SectionHeader {

    private final String mTitle;

    public SectionHeader(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
