package timeline.handlers;

import android.view.View;

import com.zalnovia.timeline.activity.ChangeTabOrderActivity;
import com.zalnovia.timeline.ui.DraggableLinearLayout;

import java.util.Collections;

/**
 * Drag listener that records each swap of two rows in the tab order activity's list.
 */
public final class ChangeTabOrderListener implements DraggableLinearLayout.DragListener {
    public final ChangeTabOrderActivity activity;

    public ChangeTabOrderListener(ChangeTabOrderActivity changeTabOrderActivity) {
        this.activity = changeTabOrderActivity;
    }

    @Override
    public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
        Collections.swap(activity.tabOrder, firstPosition, secondPosition);
    }
}
