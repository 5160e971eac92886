/*
 * Holds the check-in menu's UI state as LiveData: the cells built from a check-in's points of
 * interest, a separate global cell built from its around-me data, the selected cell, menu
 * visibility, scroll position, orientation and alerts. updateCheckin rebuilds the cells and keeps
 * the selection when a cell with the same title and subtitle comes back; otherwise it falls back
 * to the global cell. selectCell and selectGlobal mark the chosen cell, reset the others and
 * repost the same list so observers redraw. While placeholdersShown is set, six empty cells are
 * appended to the list after the real ones.
 */
package com.pelvovel.goldcamera.checkinmenu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.alertbox.AlertBox;

import java.util.ArrayList;
import java.util.List;

public class CheckinMenuViewModel extends ViewModel {
    /**
     * Always assigned together with a post to cells. showPlaceholders builds from this field
     * because a value handed to postValue only shows up in cells.getValue() once it has been
     * dispatched on the main thread.
     */
    private List<CheckinMenuCell> cellList;
    private MutableLiveData<List<CheckinMenuCell>> cells = new MutableLiveData<>();
    private MutableLiveData<CheckinMenuCell> selectedCell = new MutableLiveData<>();
    private MutableLiveData<String> aroundMeName = new MutableLiveData<>();
    private MutableLiveData<Boolean> menuVisible = new MutableLiveData<>();
    private boolean animated;
    private MutableLiveData<AlertBox> alert = new MutableLiveData<>();
    private MutableLiveData<ScreenOrientation> screenOrientation = new MutableLiveData<>();
    private MutableLiveData<ListViewScrollPosition> scrollPosition = new MutableLiveData<>();
    /**
     * Rebuilt on every non-null updateCheckin. It is null before the first update and after
     * clearCheckin, and selectGlobal does nothing while it is null.
     */
    private CheckinMenuCell globalCell;
    private int width;
    private int height;
    /**
     * True when the current selection came from a user action; an automatic fallback to the global
     * cell resets it to false.
     */
    private boolean userSelected;
    /**
     * Reset to false only by user-driven selections, so observers can mark a user's choice as
     * processed through setSelectionHandled.
     */
    private boolean selectionHandled;
    private boolean placeholdersShown;

    /**
     * The setValue calls require construction on the main thread; the scroll holder set here is
     * never replaced, so setScrollPosition can dereference it without a null check.
     */
    public CheckinMenuViewModel() {
        // initialize the scroll position of the menu
        scrollPosition.setValue(new ListViewScrollPosition());

        menuVisible.setValue(false);
    }

    /**
     * Clearing placeholdersShown lets the next showPlaceholders append placeholders again, and
     * nulling globalCell turns selectGlobal into a no-op until the next update.
     */
    public void clearCheckin() {
        placeholdersShown = false;
        cellList = new ArrayList<>();
        cells.postValue(new ArrayList<>());

        globalCell = null;

        // clear out the current selection
        selectedCell.postValue(null);
    }

    public LiveData<AlertBox> getAlert() {
        return alert;
    }

    public LiveData<String> getAroundMeName() {
        return aroundMeName;
    }

    public LiveData<List<CheckinMenuCell>> getCells() {
        return cells;
    }

    public int getHeight() {
        return height;
    }

    public LiveData<ScreenOrientation> getScreenOrientation() {
        return screenOrientation;
    }

    public LiveData<ListViewScrollPosition> getScrollPosition() {
        return scrollPosition;
    }

    public LiveData<CheckinMenuCell> getSelectedCell() {
        return selectedCell;
    }

    public int getWidth() {
        return width;
    }

    public boolean hasSelectionBeenHandled() {
        return selectionHandled;
    }

    public void hideMenu(boolean animated) {
        this.animated = animated;
        menuVisible.setValue(false);
    }

    public boolean isAnimated() {
        return animated;
    }

    public LiveData<Boolean> isMenuVisible() {
        return menuVisible;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    /**
     * Out-of-range or missing lists are ignored; for example, with three cells an index of 3
     * returns without touching any state. Cells are compared by identity, so exactly one list
     * entry is marked selected.
     */
    public void selectCell(int cell, boolean userAction) {
        if (cells.getValue() == null || cell < 0 || cell >= cells.getValue().size())
            return;

        userSelected = userAction;
        // Automatic selections leave selectionHandled as it was.
        if (userAction)
            selectionHandled = false;

        CheckinMenuCell selectedCell = cells.getValue().get(cell);
        for (CheckinMenuCell item : cells.getValue()) {
            if (item == selectedCell) {
                item.markSelectedWithPartnerIcon();
            } else {
                item.resetState();
            }
        }

        // The same list instance is reposted so observers see the changed cell states.
        cells.postValue(cells.getValue());

        this.selectedCell.postValue(cells.getValue().get(cell));
    }

    public void selectGlobal(boolean userAction) {
        if (globalCell == null)
            return;

        userSelected = userAction;
        if (userSelected)
            selectionHandled = false;

        // clear the menu state
        if (cells.getValue() != null) {
            for (CheckinMenuCell item : cells.getValue()) {
                item.resetState();
            }
        }
        // Posted even when the value is null, which re-delivers null to observers.
        cells.postValue(cells.getValue());

        this.selectedCell.postValue(globalCell);
    }

    public void setAlert(AlertBox value) {
        alert.setValue(value);
    }

    public void setScreenOrientation(ScreenOrientation value, int width, int height) {
        this.width = width;
        this.height = height;
        this.screenOrientation.setValue(value);
    }

    /**
     * Mutates the shared holder in place and reposts it only on a change; for example, moving from
     * index 2 offset 0 to the same index and offset posts nothing.
     */
    public void setScrollPosition(int index, int offset) {
        if (scrollPosition.getValue().getIndex() != index ||
                scrollPosition.getValue().getOffset() != offset) {
            scrollPosition.getValue().setIndex(index);
            scrollPosition.getValue().setOffset(offset);
            scrollPosition.postValue(scrollPosition.getValue());
        }
    }

    public void setSelectionHandled(boolean handled) {
        selectionHandled = handled;
    }

    public void showMenu(boolean animated) {
        this.animated = animated;
        menuVisible.setValue(true);
    }

    /**
     * Appends placeholders at most once until clearCheckin resets the flag. If cellList is still
     * null, only the flag is set, and the next updateCheckin appends the placeholders instead.
     */
    public void showPlaceholders() {
        if (!placeholdersShown) {
            placeholdersShown = true;
            if (cellList != null) {
                final int placeholderCount = 6;

                List<CheckinMenuCell> newList = new ArrayList<>(cellList);
                // add placeholders
                for (int i = 0; i < placeholderCount; i++) {
                    CheckinMenuCell placeholder = new CheckinMenuCell();
                    newList.add(placeholder);
                }
                cellList = newList;
                cells.postValue(newList);
            }
        }
    }

    /**
     * A null check-in is ignored. With GPS off, any point of interest that has a frame of type
     * "deep_ar" is left out of the menu.
     */
    public void updateCheckin(Checkin checkin, boolean gpsEnabled) {
        if (checkin != null) {
            // scan the checkin data for matches against the currently selected point of interest (poi)
            CheckinMenuCell selected = selectedCell.getValue();
            boolean selectedPoiReturned = false;

            List<CheckinMenuCell> newCellList = new ArrayList<>();
            for (PointOfInterest poi : checkin.getPois()) {
                CheckinMenuCell candidate = null;

                if (!gpsEnabled) {
                    // skip pois that have a deep_ar frame
                    boolean containsDefaultFilter = false;
                    for (FrameInfo frame : poi.getFrameInfoList()) {
                        if (frame.getFrameType().equals("deep_ar")) {
                            containsDefaultFilter = true;
                            break;
                        }
                    }

                    if (!containsDefaultFilter)
                        candidate = new CheckinMenuCell(poi);
                } else {
                    candidate = new CheckinMenuCell(poi);
                }

                if (candidate != null) {
                    newCellList.add(candidate);

                    // determine if the currently selected poi was returned in this checkin
                    if (selected != null) {
                        // Because selected is then replaced by the matching candidate, every later
                        // candidate with the same title and subtitle is also marked.
                        if (StringUtils.equals(selected.getTitle(), candidate.getTitle()) &&
                                StringUtils.equals(selected.getSubtitle(), candidate.getSubtitle())) {
                            candidate.markSelectedWithPartnerIcon();
                            selected = candidate;
                            selectedPoiReturned = true;
                        }
                    }
                }
            }

            // build the global cell from the around-me data
            PointOfInterest poi = new PointOfInterest();
            poi.setName(checkin.getAroundMeName());
            poi.setFrameInfoList(checkin.getGlobalFrameInfoList());
            globalCell = new CheckinMenuCell(poi);

            // if we added the placeholders, restore them
            if (placeholdersShown) {
                final int placeholderCount = 6;

                // add placeholders
                for (int i = 0; i < placeholderCount; i++) {
                    CheckinMenuCell placeholder = new CheckinMenuCell();
                    newCellList.add(placeholder);
                }
            }

            cellList = newCellList;

            aroundMeName.postValue(checkin.getAroundMeName());
            cells.postValue(newCellList);

            // When a match is found, selectedCell is not reposted and keeps its existing value.
            if (!selectedPoiReturned) {
                // revert to the global selection instead
                userSelected = false;
                selectedCell.postValue(globalCell);
            }
        }
    }

    /**
     * The flag is set before delegating so that the placeholder step follows the caller's value; a
     * null check-in leaves the flag unchanged.
     */
    public void updateCheckin(Checkin checkin, boolean gpsEnabled, boolean placeholdersShown) {
        if (checkin != null) {
            this.placeholdersShown = placeholdersShown;

            updateCheckin(checkin, gpsEnabled);
        }
    }
}
