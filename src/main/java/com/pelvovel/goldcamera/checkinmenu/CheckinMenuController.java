/*
 * Drives the check-in menu's views: a ListView with a header row for the global ("around me")
 * entry, an alert box, close and exit buttons, and a container that is sized, rotated and slid in
 * or out depending on orientation. The header takes list position 0, so list position is always
 * adapter index plus one, both in click handling and in updateMenu. Selection is kept as either
 * the header text being selected or one list row being checked. The orientation stored by
 * setOrientation also decides which slide animation and off-screen offset showMenu and hideMenu
 * use.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.root.R;

import java.util.List;

public class CheckinMenuController {
	
	public CheckinMenuController(View container) {
		menuContainer = container.findViewById(R.id.menuContainer);
		closeButton = container.findViewById(R.id.closeButton);
		this.exitButton = container.findViewById(R.id.imagebutton_checkinmenu_exit);

		// Inflated with no parent because the ListView takes ownership of it through addHeaderView
		// below.
		View listHeaderView = LayoutInflater.from(container.getContext()).inflate(R.layout.checkin_menu_header, null);
		this.orientation = ScreenOrientation.PORTRAIT;
		menuListView = container.findViewById(R.id.menuListView);
		globalPoiTextView = listHeaderView.findViewById(R.id.globalPoiTextView);
		alertBox = container.findViewById(R.id.alertBox);
		alertTitleTextView = container.findViewById(R.id.alertTitleTextView);
		alertDescriptionTextView = container.findViewById(R.id.alertDescriptionTextView);
		adapter = new CheckinMenuAdapter(container.getContext());

		menuListView.setAdapter(adapter);
		// Marked selectable, so header clicks reach the item click listener as position 0.
		menuListView.addHeaderView(listHeaderView, null, true);
		
		// The global entry starts as the chosen one until updateMenu or a click says otherwise.
		globalPoiTextView.setSelected(true);
		alertBox.setVisibility(View.GONE);
		
		// Position 1 maps to adapter index 0. Clicks on placeholder rows are ignored. A header
		// click clears any checked row, and a row click checks that row and deselects the header.
		// The client listener receives the raw list position, header included.
		menuListView.setOnItemClickListener((parent, view, position, id) -> {
			CheckinMenuCell cell = null;
			int index = position - 1;
			if (index >= 0 && index < adapter.getCount()) {
				cell = adapter.getItem(index);
			}
			if (position == 0 || (cell != null && !cell.isPlaceholder())) {
				if (position == 0) {
					globalPoiTextView.setSelected(true);
					if (menuListView.getCheckedItemPosition() != -1) {
						menuListView.setItemChecked(menuListView.getCheckedItemPosition(), false);
					}
				} else {
					menuListView.setItemChecked(position, true);
					globalPoiTextView.setSelected(false);
				}
				if (clientOnItemClickListener != null) {
					clientOnItemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});
	}
	
	/**
	 * Portrait width is five sixths of the screen width; for example, width 1080 gives 1080 * 2.5
	 * / 3.0 = 900.
	 */
	private void sizePortrait(int width) {
		//根据屏幕宽度设置容器大小
		int cellWidth = (int) (width * 2.5 / 3.0);
		//修改容器宽度
		menuContainer.getLayoutParams().width = cellWidth;
		//高度占满父容器
		menuContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		//偏移量
		menuContainer.setY(0);
	}
	
	/**
	 * Width and height are swapped because setOrientation then rotates the container. For example,
	 * width 1920 and height 1080 give layout width 1080, layout height 1920 and translationY 1080
	 * / 2.25 = 480.
	 */
	private void sizeLandscape(int width, int height) {
		menuContainer.getLayoutParams().width = height;
		menuContainer.getLayoutParams().height = width;
		menuContainer.setTranslationY(height / 2.25f);
	}
	
	@NonNull
	public ImageView getCloseButton() {
		return closeButton;
	}

	@NonNull
	public ImageButton getExitButton() {return exitButton;}

	@NonNull
	public ListView getMenuListView() {
		return menuListView;
	}

	/* 隐藏LiveStickers新增布局 */
	public void hideLiveStickersConfig() {
		this.exitButton.setVisibility(View.GONE);
		closeButton.setImageResource(R.drawable.cancel_button);
	}

	/**
	 * Does nothing unless the container is VISIBLE. When not animated, it moves the container off
	 * screen instead: left by its width in portrait, down by its layout width in landscape.
	 */
	public void hideMenu(boolean animated) {
		if (menuContainer.getVisibility() == View.VISIBLE) {
			menuContainer.setVisibility(View.INVISIBLE);
			
			if (animated) {
				Animation animation;

				if (orientation.isPortrait()) {
					animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.slide_out_left);
				} else {
					animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.bottom_down);
				}
				menuContainer.startAnimation(animation);
			} else {
				if (orientation.isPortrait()) {
					menuContainer.setTranslationX(-menuContainer.getWidth());
				} else {
					menuContainer.setTranslationY(menuContainer.getLayoutParams().width);
				}
			}
		}
	}
	
	public void invalidateViews() {
		menuListView.invalidateViews();
	}
	
	/**
	 * The icon is looked up by drawable name; getIdentifier returns 0 for an unknown name, which
	 * leaves no left drawable. A null alert hides the box.
	 */
	public void setAlertBox(@Nullable AlertBox alertBox) {
		if (alertBox != null) {
			alertTitleTextView.setText(alertBox.getTitle());
			alertTitleTextView.setTextColor(alertBox.getTitleColor());
			
			int titleIcon = alertTitleTextView.getContext()
																				.getResources()
																				.getIdentifier(alertBox.getIcon(), "drawable", alertTitleTextView.getContext()
																																																				 .getPackageName());
			
			alertTitleTextView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, 0, 0, 0);
			alertDescriptionTextView.setText(alertBox.getDescription());
			// Taps on the description are forwarded to the alert object currently shown.
			alertDescriptionTextView.setOnClickListener(view -> alertBox.onTapped());
			
			this.alertBox.setVisibility(View.VISIBLE);
		} else {
			this.alertBox.setVisibility(View.GONE);
		}
	}
	
	public void setAroundMeName(String name) {
		globalPoiTextView.setText(name);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.clientOnItemClickListener = onItemClickListener;
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		menuListView.setOnScrollListener(onScrollListener);
	}
	
	/**
	 * requestLayout is needed because the layout params were changed in place, and
	 * notifyDataSetChanged rebinds the rows. The close button is rotated only while the exit
	 * button is visible, that is, in the LiveStickers configuration.
	 */
	public void setOrientation(ScreenOrientation orientation, int width, int height) {
		this.orientation = orientation;

		if (orientation.isPortrait()) {
			sizePortrait(width);
		} else {
			sizeLandscape(width, height);
		}
		menuContainer.setRotation(orientation.getAngle());
		if (this.exitButton.getVisibility() == View.VISIBLE) {
			this.closeButton.setRotation(orientation == ScreenOrientation.LANDSCAPE ? ScreenOrientation.REVERSE_PORTRAIT.getAngle() : ScreenOrientation.PORTRAIT.getAngle());
		}
		menuContainer.requestLayout();
		adapter.notifyDataSetChanged();
	}
	
	public void setScrollPosition(ListViewScrollPosition scrollPosition) {
		// Posted so the scroll runs after pending layout, for example after an adapter update,
		// instead of being lost to it.
		menuListView.post(() -> menuListView.setSelectionFromTop(scrollPosition.getIndex(), scrollPosition.getOffset()));
	}

	/* 显示LiveStickers新增布局 */
	public void showLiveStickersConfig() {
		this.exitButton.setVisibility(View.VISIBLE);
		closeButton.setImageResource(R.drawable.ic_chevron_left_white_24dp);
	}

	/**
	 * Only acts when the container is INVISIBLE, the state hideMenu leaves it in. The landscape
	 * offset of layout width / 2.25 matches sizeLandscape, where the layout width equals the
	 * screen height.
	 */
	public void showMenu(boolean animated) {
		if (menuContainer.getVisibility() == View.INVISIBLE) {
			menuContainer.setVisibility(View.VISIBLE);
			
			if (animated) {
				Animation animation;

				if (orientation.isPortrait()) {
					menuContainer.setTranslationX(0);
					animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.slide_in_left);
				} else {
					menuContainer.setTranslationY(menuContainer.getLayoutParams().width / 2.25f);
					animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.bottom_up);
				}
				menuContainer.startAnimation(animation);
			} else {
				if (orientation.isPortrait()) {
					menuContainer.setTranslationX(0);
				} else {
					menuContainer.setTranslationY(menuContainer.getLayoutParams().width / 2.25f);
				}
			}
		}
	}
	
	/**
	 * The first selected cell is checked at i + 1 and the header is deselected. Rows before it are
	 * unchecked and rows after it are left unchanged. For example, with [a, b(selected), c],
	 * position 1 is unchecked, position 2 is checked and the loop returns. With no selected cell,
	 * the header is selected.
	 */
	public void updateMenu(List<CheckinMenuCell> cells) {
		adapter.update(cells);
		
		for (int i = 0; i < cells.size(); i++) {
			CheckinMenuCell cell = cells.get(i);
			
			if (cell.isSelected()) {
				globalPoiTextView.setSelected(false);
				menuListView.setItemChecked(i + 1, true);
				return;
			} else {
				menuListView.setItemChecked(i + 1, false);
			}
		}
		
		globalPoiTextView.setSelected(true);
	}
	
	private ListView menuListView;
	private TextView globalPoiTextView;
	private View alertBox;
	private TextView alertTitleTextView;
	private TextView alertDescriptionTextView;
	private View menuContainer;
	private ImageView closeButton;
	private AdapterView.OnItemClickListener clientOnItemClickListener;
	private CheckinMenuAdapter adapter;

	//当前方向
	private ScreenOrientation orientation;
	//自定义退出按钮
	private ImageButton exitButton;
}
