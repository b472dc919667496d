package io.lastcrash.sdk;

import android.view.View;
import android.view.WindowManager;

/**
 * A root window's view with its layout params; left and top are the window's position on screen.
 */
class CaptureViewInfo {
    public View view;
    public WindowManager.LayoutParams layoutParams;
    public int left;
    public int top;

    public CaptureViewInfo(View view, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        this.left = location[0];
        this.top = location[1];
    }
}
