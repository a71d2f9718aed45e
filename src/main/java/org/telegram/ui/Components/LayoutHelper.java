/*
 * Creates FrameLayout layout parameters from a width and height; MATCH_PARENT holds the
 * framework's fill-parent value.
 */
package org.telegram.ui.Components;

import android.widget.FrameLayout;

public class LayoutHelper {

    public static final int MATCH_PARENT = -1;

    public static FrameLayout.LayoutParams createFrame(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }
}
