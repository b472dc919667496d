/*
 * Bundles a surface with its window layout parameters and inset rectangle, all set through the
 * constructor and read as public fields.
 */
package io.lastcrash.sdk;

import android.graphics.Rect;
import android.view.Surface;
import android.view.WindowManager;

class CaptureSurfaceInfo {
    public Surface surface;
    public WindowManager.LayoutParams layoutParams;
    public Rect insets;

    public CaptureSurfaceInfo(Surface surface, WindowManager.LayoutParams layoutParams, Rect insets) {
        this.surface = surface;
        this.layoutParams = layoutParams;
        this.insets = insets;
    }
}
