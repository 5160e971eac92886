package com.pelvovel.goldcamera.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter whose pages are view holders: a page leaving the pager is recycled and its holder
 * bound again to a page that comes in. After notifyDataSetChanged every page is bound afresh.
 */
public abstract class RecyclePagerAdapter<VH extends RecyclePagerAdapter.ViewHolder> extends PagerAdapter {

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private final SparseArray<VH> boundHolders = new SparseArray<>();
    private final List<VH> recycledHolders = new ArrayList<>();

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * Called when the holder's page has left the pager, before the holder is reused.
     */
    public abstract void onRecycleViewHolder(@NonNull VH holder);

    /**
     * The holder showing the page at that position, or null while that page is not in the pager.
     */
    public VH getViewHolder(int position) {
        return boundHolders.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        VH holder = recycledHolders.isEmpty()
                ? onCreateViewHolder(container)
                : recycledHolders.remove(recycledHolders.size() - 1);
        boundHolders.put(position, holder);
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        if (boundHolders.get(position) == holder) {
            boundHolders.remove(position);
        }
        onRecycleViewHolder(holder);
        recycledHolders.add(holder);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
