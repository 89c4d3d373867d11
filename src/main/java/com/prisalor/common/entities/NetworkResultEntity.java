package com.prisalor.common.entities;

public class NetworkResultEntity {
    private boolean mHasCorrectData;
    private String mBackground;

    public boolean hasCorrectData() {
        return mHasCorrectData;
    }

    public void setHasCorrectData(boolean hasCorrectData) {
        mHasCorrectData = hasCorrectData;
    }

    public void setBackground(String background) {
        mBackground = background;
    }
}
