/*
 * Maps the integer message type codes from the server to four message kinds, each with its own
 * icon and localized label. Unknown codes fall back to the plain text kind.
 */
package com.prisalor.messages;

import android.content.Context;

import com.prisalor.layout.R;

import junit.framework.Assert;

public enum BZMessageType {
    BZMessageText(0),
    BZMessageWeb(1),
    BZMessageTab(2),
    BZMessageOffer(3);

    /**
     * The integer code compared against server data in compare and getValue(int).
     */
    private int value;

    private BZMessageType(int newValue) {
        value = newValue;
    }

    public int getValue() { 
        return value; 
    }

    public boolean compare(int value) {
        return (this.value == value);
    }

    /**
     * Linear search over all constants; an unknown code such as 7 returns BZMessageText rather
     * than null.
     */
    public static BZMessageType getValue(int value) {
        BZMessageType[] types = BZMessageType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].compare(value)) {
                return types[i];
            }
        }

        return BZMessageText;
    }

    public int getIconResId() {
        // -1 is returned only from the default branch, which the four constants never reach.
        int result = -1;
        switch (this) {
            case BZMessageText: {
                result = R.drawable.ic_message_text;
            } break;
            case BZMessageWeb: {
                result = R.drawable.ic_message_web;
            } break;
            case BZMessageTab: {
                result = R.drawable.ic_message_tab;
            } break;
            case BZMessageOffer: {
                result = R.drawable.ic_message_offer;
            } break;
            default: {
				Assert.assertTrue(false);
            } break;
        }
        
        return result;
    }

    /**
     * Resolves the label through the given context, so it follows the app's current language; null
     * would be returned only from the unreachable default branch.
     */
    public String toString(Context context) {
        String result = null;
        switch (this) {
            case BZMessageText: {
                result = context.getString(R.string.message_text_type);
            } break;
            case BZMessageWeb: {
                result = context.getString(R.string.message_web_type);
            } break;
            case BZMessageTab: {
                result = context.getString(R.string.message_tab_type);
            } break;
            case BZMessageOffer: {
                result = context.getString(R.string.message_offer_type);
            } break;
            default:
            	Assert.assertTrue(false);
        }
        return result;
    }
}
