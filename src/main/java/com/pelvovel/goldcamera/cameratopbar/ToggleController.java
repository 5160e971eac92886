/*
 * Collapses and expands a row of buttons from one toggle button. Each click flips expanded, turns
 * the toggle half a turn in 300 ms and runs a staggered animation on every item in the shared
 * list. It starts expanded, so the first click closes the row.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

import java.util.List;

public class ToggleController {

    private ImageButton button;
    private Context context;
    private boolean expanded;
    private List<ImageButton> items;

    public ToggleController(ImageButton button, List<ImageButton> items, Context context) {
        this.button = button;
        this.items = items;
        this.context = context.getApplicationContext();
        expanded = true;

        // add event listener
        button.setOnClickListener(view -> toggle());
    }

    private void toggle() {

        // toggle animation
        if (expanded) {
            expanded = false;

            // rotate toggle button
            button.animate().rotationBy(180f).setDuration(300).start();

            // close items
            for (int i = 0; i < items.size(); i++) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fab_close);
                // Closing starts item 0 first and each later item 25 ms after the one before; with
                // 8 items the last one begins at 175 ms.
                anim.setStartOffset(i * 25);
                items.get(i).startAnimation(anim);
                // Collapsed items stop taking clicks until the row is opened again.
                items.get(i).setClickable(false);
            }

        } else {
            expanded = true;

            // rotate toggle button
            button.animate().rotationBy(-180f).setDuration(300).start();

            // open items
            for (int i = 0; i < items.size(); i++) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fab_open);
                // Opening runs in reverse order: the last item starts at 0 ms and item 0 starts
                // last, at 175 ms with 8 items.
                anim.setStartOffset((items.size() - i - 1) * 25);
                items.get(i).startAnimation(anim);
                items.get(i).setClickable(true);
            }
        }
    }
}
