/*
 * Mutable pair of list index and offset. The view model edits one instance in place and reposts
 * it.
 */
package com.pelvovel.goldcamera.checkinmenu;

public class ListViewScrollPosition {
    private int index;
    private int offset;

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
