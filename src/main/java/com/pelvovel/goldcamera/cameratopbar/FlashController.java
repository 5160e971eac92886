/*
 * Drives the flash button: each click advances a three-state cycle, redraws the icon and reports
 * the new state to one listener. The allowed states depend on two mode flags passed to setModes:
 * AUTO exists only in photo mode without AR, and setState turns it into OFF anywhere else.
 * savedState keeps the choice made in plain photo mode so it can be restored when that mode comes
 * back. The listener hears only about clicks, a restored photo-mode state, or AUTO being turned
 * into OFF.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class FlashController {

    private boolean arMode;
    private ImageButton button;
    private Context context;
    private OnChangeListener listener;
    private boolean photoMode;
    private State state;
    /**
     * Photo-mode choice held while another mode is active; it starts as AUTO, so the first return
     * to plain photo mode restores AUTO.
     */
    private State savedState;

    public FlashController(ImageButton button, Context context) {
        this.button = button;
        // The application context outlives the activity, so the controller keeps no activity
        // reference for loading drawables.
        this.context = context.getApplicationContext();
        state = State.AUTO;
        savedState = State.AUTO;

        // add event listener
        button.setOnClickListener(view -> {

            // change state
            cycleState();

            // notify changes
            if (listener != null)
                listener.onChange(state);
        });
    }

    /**
     * In plain photo mode the order is AUTO, ON, OFF, AUTO. In any other mode OFF takes the first
     * branch, so the button alternates ON and OFF. Example: in video mode OFF yields ON, then ON
     * yields OFF.
     */
    private void cycleState() {

        // update state; AUTO is only reachable in photo mode without AR
        if (state == State.AUTO || state == State.OFF && !(photoMode && !arMode))
            state = State.ON;
        else if (state == State.ON)
            state = State.OFF;
        else
            state = State.AUTO;
        // Only plain-photo choices are remembered, so a change made in video or AR mode is not
        // restored on return.
        if (photoMode && !arMode) {
            savedState = state;
        }

        // update icon
        updateIcon();
    }

    private void updateIcon() {
        if (state == State.AUTO)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.flash_auto));
        else if (state == State.ON)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.flash_on));
        else
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.flash_off));
    }

    /**
     * Moves control to another button but keeps the current state: the new button's icon is
     * redrawn from the state and gets the same click handling.
     */
    public void changeFlashButton(ImageButton button) {
        this.button = button;
        updateIcon();
        button.setOnClickListener(view -> {
            // change state
            cycleState();

            // notify changes
            if (listener != null)
                listener.onChange(state);
        });
    }

    public State getCurrentState() {
        return state;
    }

    /**
     * Returns early when neither flag changed, so repeated mode updates send no notification.
     * wasPlainPhoto is read before the fields are overwritten.
     */
    public void setModes(boolean photoMode, boolean arMode) {
        if (this.photoMode == photoMode && this.arMode == arMode) {
            return;
        }
        boolean wasPlainPhoto = this.photoMode && !this.arMode;
        this.photoMode = photoMode;
        this.arMode = arMode;
        // In AR, ON and OFF stay as they are; only AUTO is forced to OFF. That setState call does
        // not notify, because OFF needs no coercion.
        if (arMode) {
            if (state != State.AUTO) {
                return;
            }
            setState(State.OFF);
        } else if (photoMode) {
            // Restores the remembered choice and notifies, because the shown state can change here
            // without a click.
            setState(savedState);
            if (listener != null)
                listener.onChange(state);
        } else {
            // When leaving plain photo mode, the state is saved before being forced to OFF, so
            // returning to photo mode restores AUTO.
            if (wasPlainPhoto)
                savedState = state;
            if (state != State.AUTO) {
                return;
            }
            setState(State.OFF);
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Example: AUTO arriving in video mode becomes OFF and the listener hears OFF. If the listener
     * feeds that value back through setState, OFF passes unchanged and nothing more is sent, so
     * the exchange ends.
     */
    public void setState(State state) {
        this.state = state;
        if (this.state == State.AUTO && (!photoMode || arMode)) {
            this.state = State.OFF;
            updateIcon();
            if (listener != null) {
                listener.onChange(this.state);
            }
        } else {
            updateIcon();
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout; clickable is cleared as well so the hidden
     * button takes no taps.
     */
    public void setVisibility(boolean visible) {
        if (visible) {
            button.setVisibility(View.VISIBLE);
            button.setClickable(true);
        } else {
            button.setVisibility(View.INVISIBLE);
            button.setClickable(false);
        }
    }

    public interface OnChangeListener {
        void onChange(State state);
    }

    public enum State {
        AUTO,
        ON,
        OFF
    }
}
