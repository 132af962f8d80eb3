/*
 * Adapts a bottom sheet drag handle to an accessibility command: perform ignores its view and
 * arguments and returns whatever BottomSheetDragHandleView.h reports for the stored handle.
 */
package app.bottomsheet;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

public final class DragHandleAccessibilityDelegate implements AccessibilityViewCommand {
    public final BottomSheetDragHandleView dragHandle;

    public DragHandleAccessibilityDelegate(BottomSheetDragHandleView dragHandle) {
        this.dragHandle = dragHandle;
    }

    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments action) {
        return BottomSheetDragHandleView.h(this.dragHandle);
    }
}
