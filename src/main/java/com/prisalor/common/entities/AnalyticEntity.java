/*
 * Holds one analytics record as a data type, its value and an optional item id. toString renders
 * it as type=data, adding ", item=id" only when an id was set.
 */
package com.prisalor.common.entities;

public class AnalyticEntity {
    public String dataType;
    public String data;
    private String mItemId;

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    @Override
    public String toString() {
        return dataType + "=" + data + (mItemId != null ? ", item=" + mItemId : "");
    }
}
