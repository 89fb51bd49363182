/*
 * Pads the activity's root content view by the system bar and display cutout insets, on top of the
 * padding it had when apply was called, and asks for an inset pass so this takes effect at once.
 */
package com.pribevex.todrive;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class UiInsets {
    private UiInsets() {}

    public static void apply(@NonNull Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) return;
        View target = content.getChildAt(0);
        // The original padding is read once, outside the listener, so each inset pass adds to it
        // rather than to padding an earlier pass already enlarged.
        int leftPadding = target.getPaddingLeft();
        int topPadding = target.getPaddingTop();
        int rightPadding = target.getPaddingRight();
        int bottomPadding = target.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(target, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(
                    leftPadding + bars.left,
                    topPadding + bars.top,
                    rightPadding + bars.right,
                    bottomPadding + bars.bottom
            );
            return windowInsets;
        });
        // An inset pass is requested so the padding is set even if insets were dispatched before
        // the listener was attached.
        ViewCompat.requestApplyInsets(target);
    }
}
