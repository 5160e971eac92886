/*
 * Shows the gallery check-in menu along with the photo's place, time and time-travel switch,
 * binding each view to the activity-scoped GalleryCheckinViewModel. onCreateView inflates the
 * layout and wraps it in a CheckinMenuController. onActivityCreated runs after it, connecting
 * view-model LiveData to that controller and to the text views, and sending clicks, scrolls and
 * switch changes back into the view model. Observers use the fragment as lifecycle owner.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.userevent.TTToggleEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.root.R;

public class GalleryCheckinFragment extends Fragment {

  private GalleryCheckinViewModel viewModel;
  private CheckinMenuController checkinMenuController;

  private TextView locationTextView;
  private TextView dateTimeTextView;
  private Switch toggleSwitch;
  private TextView toggleTextView;
  private ImageView timeTravelFeatureDot;

  /**
   * Text is white only when the toggle is visible and time travel is on; otherwise it is dark
   * gray. Both flags get initial values in the view model's constructor, so neither getValue
   * returns null.
   */
  private void updateTextColors() {
    int color = viewModel.shouldHideToggle().getValue() || !viewModel.shouldUseTimeTravel().getValue() ? Color.DKGRAY : Color.WHITE;
    locationTextView.setTextColor(color);
    dateTimeTextView.setTextColor(color);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Scoped to the activity, so any caller asking the same activity's provider gets this
    // instance.
    viewModel = ViewModelProviders.of(getActivity()).get(GalleryCheckinViewModel.class);
    // These method references capture the checkinMenuController built in onCreateView, which must
    // run first.
    viewModel.getCells().observe(this, checkinMenuController::updateMenu);
    viewModel.getAroundMeName().observe(this, checkinMenuController::setAroundMeName);
    viewModel.getAlert().observe(this, checkinMenuController::setAlertBox);
    viewModel.getScreenOrientation().observe(this,
        screenOrientation -> checkinMenuController.setOrientation(screenOrientation, viewModel.getWidth(), viewModel.getHeight()));
    viewModel.isMenuVisible().observe(this, visible -> {
      // A null visibility value is treated as hidden.
      if (visible != null && visible) {
        checkinMenuController.showMenu(viewModel.isAnimated());
      } else {
        checkinMenuController.hideMenu(viewModel.isAnimated());
      }
    });
    viewModel.getScrollPosition().observe(this, checkinMenuController::setScrollPosition);

    checkinMenuController.getCloseButton().setOnClickListener(view -> viewModel.hideMenu(true));
    checkinMenuController.getExitButton().setOnClickListener(v -> {
      getActivity().finish();
    });
    checkinMenuController.setOnItemClickListener((parent, view, position, id) -> {
      // Row 0 is the global entry, so each list row is one ahead of its cell index: tapping row 3
      // selects cell 2.
      if (position == 0) {
        viewModel.selectGlobal(true);
      } else {
        viewModel.selectCell(position - 1, true);
      }
    });
    checkinMenuController.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The position is saved only when scrolling stops, as the first visible row plus its top
        // offset in pixels; an empty list has no child 0 and saves nothing.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          View v = view.getChildAt(0);
          if (v != null) {
            viewModel.setScrollPosition(view.getFirstVisiblePosition(), v.getTop());
          }
        }
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    });

    viewModel.getLocationText().observe(this, locationString -> locationTextView.setText(locationString));
    viewModel.getTimeText().observe(this, timeString -> dateTimeTextView.setText(timeString));

    viewModel.shouldUseTimeTravel().observe(this, use -> {
      toggleSwitch.setChecked(use);
      updateTextColors();
    });
    viewModel.shouldHideToggle().observe(this, hide -> {
      toggleSwitch.setVisibility(hide ? View.GONE : View.VISIBLE);
      toggleTextView.setVisibility(hide ? View.GONE : View.VISIBLE);
      updateTextColors();
    });

    // Every checked-state change, whether from the user or from setChecked in the observer above,
    // updates the view model and reports a toggle event.
    toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      viewModel.setUseTimeTravel(isChecked);
      GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new TTToggleEvent(isChecked));
    });

    viewModel.isTimeTravelFeatureDotVisible().observe(this, dotVisible -> {
      // The dot's LiveData has no initial value, so this runs only after
      // setTimeTravelFeatureDotVisible is called.
      timeTravelFeatureDot.setVisibility(dotVisible ? View.VISIBLE : View.GONE);
    });

    // The live-stickers configuration appears only when the app state reports it is launched.
    if (GoldCamera.getInstance().getAppState().isLaunched()) {
      checkinMenuController.showLiveStickersConfig();
    } else {
      checkinMenuController.hideLiveStickersConfig();
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    // Views are looked up here so they exist before onActivityCreated attaches observers to them.
    View view = inflater.inflate(R.layout.gallery_checkin_menu, container, false);

    checkinMenuController = new CheckinMenuController(view);
    locationTextView = view.findViewById(R.id.locationTextView);
    dateTimeTextView = view.findViewById(R.id.dateTimeTextView);
    toggleSwitch = view.findViewById(R.id.toggleSwitch);
    toggleTextView = view.findViewById(R.id.toggleTextView);
    timeTravelFeatureDot = view.findViewById(R.id.timeTravelFeatureDot);

    return view;
  }
}
