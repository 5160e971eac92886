/*
 * Drives the HDR button: each click moves OFF to ON, ON to AUTO and AUTO back to OFF, redraws the
 * icon and passes the new state to one listener. setState only redraws and does not notify, so a
 * value pushed back from outside causes no second notification.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class HdrController {

    private ImageButton button;
    private Context context;
    private OnChangeListener listener;
    private State state;

    public HdrController(ImageButton button, Context context) {
        this.button = button;
        this.context = context.getApplicationContext();
        // The icon is not set here; the button shows its layout drawable until the first setState
        // or click.
        state = State.OFF;

        // add event listener
        button.setOnClickListener(view -> {

            // change state
            cycleState();

            // notify changes
            if (listener != null)
                listener.onChange(state);
        });
    }

    private void cycleState() {

        // update state
        if (state == State.OFF)
            state = State.ON;
        else if (state == State.ON)
            state = State.AUTO;
        else
            state = State.OFF;

        // update icon
        updateIcon();
    }

    /**
     * Any state other than ON or AUTO shows the off icon.
     */
    private void updateIcon() {
        if (state == State.ON)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.hdr_on));
        else if (state == State.AUTO)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.hdr_auto));
        else
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.hdr_off));
    }

    public State getCurrentState() {
        return state;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void setState(State state) {
        this.state = state;
        updateIcon();
    }

    public interface OnChangeListener {
        void onChange(State state);
    }

    /**
     * The order of the constants is not the click order; cycling follows the branches in
     * cycleState, not the ordinal.
     */
    public enum State {
        OFF,
        ON,
        AUTO
    }
}
