/*
 * Carries whether a network response held usable data. The flag is false until setHasCorrectData
 * is called.
 */
package com.prisalor.common.entities;

public class NetworkResultEntity {
    private boolean mHasCorrectData;

    public boolean hasCorrectData() {
        return mHasCorrectData;
    }

    public void setHasCorrectData(boolean hasCorrectData) {
        mHasCorrectData = hasCorrectData;
    }

    public void setBackground(String background) {
    }
}
