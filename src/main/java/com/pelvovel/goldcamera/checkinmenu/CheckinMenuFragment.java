/*
 * Hosts the check-in menu. onCreateView inflates the layout and builds the controller, and
 * onActivityCreated, which runs after it, binds that controller to an activity-scoped
 * CheckinMenuViewModel. LiveData for the cells, the global name, the alert, orientation,
 * visibility and scroll position flow from the view model into the controller. Clicks, closing and
 * scrolling flow back into the view model, so the view model holds the state and the controller
 * only draws it.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

/**
 * 实现侧边筛选框
 */
public class CheckinMenuFragment extends Fragment {
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Scoped to the activity, so this view model instance is shared with anything else that
		// asks for it from the same activity.
		viewModel = ViewModelProviders.of(getActivity()).get(CheckinMenuViewModel.class);
		viewModel.getCells().observe(getViewLifecycleOwner(), checkinMenuController::updateMenu);
		viewModel.getAroundMeName().observe(getViewLifecycleOwner(), checkinMenuController::setAroundMeName);
		viewModel.getAlert().observe(getViewLifecycleOwner(), checkinMenuController::setAlertBox);
		viewModel.getScreenOrientation().observe(getViewLifecycleOwner(), orientation -> checkinMenuController.setOrientation(orientation, viewModel.getWidth(), viewModel.getHeight()));
		// A null value counts as hidden; the view model decides whether the change is animated.
		viewModel.isMenuVisible().observe(getViewLifecycleOwner(), visible -> {
			if (visible != null && visible) {
				checkinMenuController.showMenu(viewModel.isAnimated());
			} else {
				checkinMenuController.hideMenu(viewModel.isAnimated());
			}
		});
		viewModel.getScrollPosition().observe(getViewLifecycleOwner(), checkinMenuController::setScrollPosition);
		checkinMenuController.getExitButton().setOnClickListener(v -> getActivity().finish());
		checkinMenuController.getCloseButton().setOnClickListener(v -> viewModel.hideMenu(true));
		// Position 0 is the header (global entry); other positions drop one for the header to get
		// the cell index.
		checkinMenuController.setOnItemClickListener((parent, view, position, id) -> {
			if (position == 0) {
				viewModel.selectGlobal(true);
			} else {
				viewModel.selectCell(position - 1, true);
			}
		});
		checkinMenuController.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves only once scrolling settles: the first visible list position and the top
				// offset of the first child, the same pair setScrollPosition later restores.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					View firstRow = view.getChildAt(0);
					if (firstRow != null) {
						viewModel.setScrollPosition(view.getFirstVisiblePosition(), firstRow.getTop());
					}
				}
			}
		});
		
		// The launched app state selects the LiveStickers layout with the exit button; otherwise
		// the exit button is hidden.
		if (GoldCamera.getInstance().getAppState().isLaunched()) {
			checkinMenuController.showLiveStickersConfig();
		} else {
			checkinMenuController.hideLiveStickersConfig();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.checkin_menu, container, false);
		checkinMenuController = new CheckinMenuController(view);
		return view;
	}
	
	private CheckinMenuController checkinMenuController;
	private CheckinMenuViewModel viewModel;
}
