/*
 * Colour helpers working on packed ARGB ints.
 */
package com.prisalor.utils;

import android.graphics.Color;

public class ColorUtils {

    public static int getColor(String color) {
        String value = color.trim();
        // Adds a missing "#", so "FF0000" becomes "#FF0000"; parseColor throws
        // IllegalArgumentException for text it cannot read.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }

    public static int getDarkerColor(int color, int percent) {
        // Percent 20 gives a factor of 0.8, turning a red of 200 into 160; any percent of 100 or
        // more gives 0, which is black with the same alpha.
        float factor = Math.max(0, 100 - percent) / 100f;
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    public static int getTransparentColor(int color, float alpha) {
        // For color 0xFF112233 and alpha 0.5, round(127.5) = 128 gives 0x80112233.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
