/*
 * Declares superDraw, through which an implementing class draws onto a given canvas.
 */
package com.prisalor.common.components;

import android.graphics.Canvas;

public interface CommonCornerLayoutInterface {
    void superDraw(Canvas canvas);
}
