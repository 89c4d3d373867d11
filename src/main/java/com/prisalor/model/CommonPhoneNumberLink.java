package com.prisalor.model;

import android.text.TextUtils;

import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.entities.CommonLinkType;
import com.prisalor.utils.ViewUtils;

/**
 * Link which calls a phone number.
 *
 */
public class CommonPhoneNumberLink extends CommonLink {
    /**
     * Kept fixed so that serialized links stay readable.
     */
    private static final long serialVersionUID = 1L;

    private String mPhoneNumber;

    public CommonPhoneNumberLink() {
        super(CommonLinkType.LinkPhoneNumber);
    }

    public CommonPhoneNumberLink(String href) {
        super(CommonLinkType.LinkPhoneNumber, href);
    }

    /**
     * Method for parsing link string representation and creating an object.
     *
     * @param link link string representation
     * @return always false
     */
    @Override
    protected boolean parse(final String link) {
        // A null link leaves the current number unchanged. The method returns false either way.
        if (link != null) {
            setPhoneNumber(link);
        }

        return false;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * Method for performing action
     *
     * @param activity current activity
     * @return true if action executed successfully, false overwise
     */
    @Override
    public boolean doAction(final CommonFragmentActivity activity, final String tabLabel) {
        boolean answer = false;

        // A call is placed only for a non-empty number, and only then is true returned.
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            answer = true;
            ViewUtils.call(activity, mPhoneNumber);
        }

        return answer;
    }
}
