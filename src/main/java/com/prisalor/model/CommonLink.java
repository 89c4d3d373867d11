/*
 * Abstract base for serializable link objects: a subclass turns a link string into its own state
 * through parse, then carries out that link inside an activity, under a tab label, through
 * doAction.
 */
package com.prisalor.model;

import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.entities.CommonLinkType;

import java.io.Serializable;

public abstract class CommonLink implements Serializable {
    private static final long serialVersionUID = 1L;

    public CommonLink(CommonLinkType type) {
    }

    public CommonLink(CommonLinkType type, String link) {
        // Calls the subclass's parse while the base constructor is still running, so the override
        // runs before the subclass's own field initializers.
        parse(link);
    }

    protected abstract boolean parse(String link);

    public abstract boolean doAction(CommonFragmentActivity activity, String tabLabel);
}
