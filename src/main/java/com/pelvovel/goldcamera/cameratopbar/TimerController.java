/*
 * Drives the self-timer button: each click steps through OFF, TWO, FIVE and TEN and then wraps to
 * OFF, redrawing the icon and passing the new state to one listener. Each state carries a duration
 * number, which callers read with getDuration. setState only redraws, so observer updates never
 * call the listener back.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class TimerController {

    private ImageButton button;
    private Context context;
    private OnChangeListener listener;
    private State state;

    public TimerController(ImageButton button, Context context) {
        this.button = button;
        this.context = context.getApplicationContext();
        // The icon is left as the layout's drawable until the first setState or click.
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

    /**
     * TEN is the only state that reaches the last branch, so it wraps to OFF.
     */
    private void cycleState() {

        // update state
        if (state == State.OFF)
            state = State.TWO;
        else if (state == State.TWO)
            state = State.FIVE;
        else if (state == State.FIVE)
            state = State.TEN;
        else
            state = State.OFF;

        // update icon
        updateIcon();
    }

    private void updateIcon() {
        if (state == State.OFF)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_off));
        else if (state == State.TWO)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_two_sec));
        else if (state == State.FIVE)
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_five_sec));
        else
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_ten_sec));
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

    public enum State {
        /**
         * Each duration matches the constant's name, and OFF carries 0, so a zero duration means
         * no timer.
         */
        OFF(0), TWO(2), FIVE(5), TEN(10);

        private int duration;

        State(int duration) {
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }
    }
}
