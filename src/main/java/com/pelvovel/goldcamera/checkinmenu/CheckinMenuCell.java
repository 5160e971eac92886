package com.pelvovel.goldcamera.checkinmenu;

import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

import java.util.Locale;

/**
 * A cell is either a placeholder, with null text and icon and false flags, or a row built from a
 * PointOfInterest.
 */
public class CheckinMenuCell {
	
	/**
	 * Placeholder constructor. 'Placeholder' is just a record used to represent loading animation.
	 * <p>
	 * Subsequent calls to `getTitle`, `getSubtitle` and `getIconUrl` will return null.
	 * Subsequent call to `isPlaceholder` will return true.
	 */
	public CheckinMenuCell() {
		placeholder = true;
	}
	
	/**
	 * Constructor for a cell initialized with a PointOfInterest.
	 *
	 * @param poi PointOfInterest used to initialize the CheckinMenuCell
	 */
	public CheckinMenuCell(PointOfInterest poi) {
		this.poi = poi;
		iconUrl = poi.getIconUrl();
		// With no icon URL, the partner drawable is used instead.
		showPartnerIcon = (iconUrl == null);
		selected = false;
		
		// The campaign name is shown when there is no retailer location but the id is positive.
		title = (poi.getRetailerLocationId() <= 0 && poi.getId() > 0) ? poi.getCampaignName() : poi.getName();
		
		// Distance is converted from meters to miles.
		if (poi.getVenueId() != null && !poi.getVenueId().equals("0") && iconUrl != null) {
			// For example, 1609.344 m × 0.000621371192 gives "1.00 miles". Locale.US keeps the
			// decimal point a dot.
			subtitle = String.format(Locale.US, "%.2f miles", poi.getDistance() * 0.000621371192d);
		} else {
			subtitle = null;
		}
	}
	
	/**
	 * Restores the flags to their constructor values.
	 */
	void resetState() {
		showPartnerIcon = (iconUrl == null);
		selected = false;
	}
	
	/**
	 * The partner icon is forced on for the selected cell even when an icon URL exists.
	 */
	void markSelectedWithPartnerIcon() {
		showPartnerIcon = true;
		selected = true;
	}
	
	@Nullable
	public PointOfInterest getPoi() {
		return poi;
	}
	
	@Nullable
	public String getIconUrl() {
		return iconUrl;
	}
	
	@Nullable
	public String getSubtitle() {
		return subtitle;
	}
	
	@Nullable
	public String getTitle() {
		return title;
	}
	
	public boolean isPlaceholder() {
		return placeholder;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isShowPartnerIcon() {
		return showPartnerIcon;
	}
	
	private String iconUrl;
	private String subtitle;
	private String title;
	private PointOfInterest poi;
	private boolean placeholder;
	private boolean selected;
	private boolean showPartnerIcon;
	
}
