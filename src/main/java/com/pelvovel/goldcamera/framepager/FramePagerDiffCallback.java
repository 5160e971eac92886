/*
 * Feeds DiffUtil from FramePagerAdapter.updatePages by matching old and new pages with equals.
 * Matched pages are moved or kept but never reported as changed.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class FramePagerDiffCallback extends DiffUtil.Callback {
    private List<FramePage> oldPages;
    private List<FramePage> newPages;

    public FramePagerDiffCallback(List<FramePage> oldPages, List<FramePage> newPages) {
        this.oldPages = oldPages;
        this.newPages = newPages;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Always true, so no change payload is sent for matched pages, and edits inside a page do
        // not rebind its holder through a diff.
        return true;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FramePage oldPage = oldPages.get(oldItemPosition);
        FramePage newPage = newPages.get(newItemPosition);
        return oldPage.equals(newPage);
    }

    @Override
    public int getNewListSize() {
        return newPages.size();
    }

    @Override
    public int getOldListSize() {
        return oldPages.size();
    }

}
