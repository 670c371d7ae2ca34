package timeline.handlers;

import com.zalnovia.timeline.activity.ChangeTabOrderActivity;
import com.zalnovia.timeline.ui.DraggableLinearLayout;

/**
 * Drag listener that holds only the tab order activity it reports to.
 */
public final class ChangeTabOrderListener implements DraggableLinearLayout.DragListener {
    public final ChangeTabOrderActivity activity;

    public ChangeTabOrderListener(ChangeTabOrderActivity changeTabOrderActivity) {
        this.activity = changeTabOrderActivity;
    }
}
