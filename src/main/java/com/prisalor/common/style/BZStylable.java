/*
 * Lets a custom view take a styling value; the activity passed in may be null.
 */
package com.prisalor.common.style;

import com.prisalor.common.activities.CommonBackgroundFragmentActivity;

public interface BZStylable<T> {
    void apply(CommonBackgroundFragmentActivity activity, T value);
}
