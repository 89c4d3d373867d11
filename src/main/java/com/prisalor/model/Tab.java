/*
 * Holds a tab's id, label and view-controller name; only the three-argument constructor sets them,
 * and the no-argument constructor leaves all three null.
 */
package com.prisalor.model;

public class Tab {
    private String mTabId;
    private String mLabel;
    private String mViewController;

    public Tab() {
    }

    public Tab(String tabId, String label, String viewController) {
        mTabId = tabId;
        mLabel = label;
        mViewController = viewController;
    }

    public String getTabId() {
        return mTabId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getViewController() {
        return mViewController;
    }
}
