/*
 * Renders check-in menu rows from CheckinMenuCell items and reuses row views through a ViewHolder
 * kept in each row's tag. Placeholder cells, and any null item, show blank white blocks that pulse
 * with one animation loaded in the constructor. Real cells hide those blocks and show a title, an
 * optional subtitle, and either the partner drawable or an icon loaded from a URL with Glide.
 * update swaps in a whole new list and redraws.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinMenuAdapter extends ArrayAdapter<CheckinMenuCell> {
	
	@Override
	public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.checkin_menu_cell, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.titleView = convertView.findViewById(R.id.nameTextView);
			viewHolder.subtitleView = convertView.findViewById(R.id.distanceTextView);
			viewHolder.iconView = convertView.findViewById(R.id.iconImageView);
			viewHolder.titleContainer = convertView.findViewById(R.id.view_checkinmenu_name);
			viewHolder.distanceContainer = convertView.findViewById(R.id.view_checkinmenu_distance);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		CheckinMenuCell cell = getItem(position);
		// Cancel any pending Glide load on this recycled view first, so that a slow earlier
		// request cannot paint another item's icon over this row.
		Glide.with(context).clear(viewHolder.iconView);
		
		// getItem returning null is treated as a loading placeholder, so a missing item never
		// reaches cell.getTitle().
		if (cell == null || cell.isPlaceholder()) {
			viewHolder.titleView.setText("");
			viewHolder.subtitleView.setText("");
			viewHolder.iconView.setImageResource(0);
			viewHolder.titleContainer.setVisibility(View.VISIBLE);
			viewHolder.distanceContainer.setVisibility(View.VISIBLE);
			animatePlaceholder(viewHolder.iconView);
			animatePlaceholder(viewHolder.titleContainer);
			animatePlaceholder(viewHolder.distanceContainer);
		} else {
			// A recycled row may still carry the placeholder pulse and white background, so the
			// animation, alpha and background are reset before real content is shown.
			viewHolder.iconView.clearAnimation();
			viewHolder.iconView.setAlpha(1.0f);
			viewHolder.iconView.setBackgroundColor(0);
			viewHolder.titleContainer.clearAnimation();
			viewHolder.titleContainer.setVisibility(View.GONE);
			viewHolder.distanceContainer.clearAnimation();
			viewHolder.distanceContainer.setVisibility(View.GONE);
			viewHolder.titleView.setText(cell.getTitle());
			
			// Visibility is set in both branches because a reused row may have hidden or shown the
			// subtitle for a different item.
			if (cell.getSubtitle() != null) {
				viewHolder.subtitleView.setText(cell.getSubtitle());
				viewHolder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.subtitleView.setVisibility(View.GONE);
			}
			
			// Cells flagged for the partner icon use a local drawable with CENTER_INSIDE; all
			// others load the icon URL as a bitmap with CENTER_CROP.
			if (cell.isShowPartnerIcon()) {
				viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				viewHolder.iconView.setImageResource(R.drawable.selector_partner);
			} else {
				viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				Glide.with(context)
						 .asBitmap()
						 .load(cell.getIconUrl())
						 .into(viewHolder.iconView);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Replaces every item rather than merging, so an empty list leaves no rows.
	 */
	public void update(List<CheckinMenuCell> cells) {
		clear();
		addAll(cells);
		notifyDataSetChanged();
	}
	
	public CheckinMenuAdapter(@NonNull Context context) {
		// Resource id 0 works because getView inflates its own layout; the backing list is a new
		// mutable ArrayList so clear and addAll in update can change it.
		super(context, 0, new ArrayList<>());
		this.context = context;
		placeholderAnimation = AnimationUtils.loadAnimation(context, R.anim.placeholder_pulse);
	}
	
	private static class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;
		View titleContainer;
		View distanceContainer;
	}
	
	private Context context;
	
	/**
	 * One Animation instance is shared and started on every placeholder view.
	 */
	private Animation placeholderAnimation;
	/**
	 * Clearing first restarts the pulse on a view that was already animating, and the white
	 * background gives the block something visible to pulse.
	 */
	private void animatePlaceholder(View view) {
		view.clearAnimation();
		view.setBackgroundColor(Color.WHITE);
		view.startAnimation(placeholderAnimation);
	}
	
}
