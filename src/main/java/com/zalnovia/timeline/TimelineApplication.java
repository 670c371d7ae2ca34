package com.zalnovia.timeline;

import android.app.Application;
import android.content.Context;

import app.timeline.TimelineStore;

/**
 * The manifest's application class. It owns the one TimelineStore over Timeline.db that the
 * screens and services share.
 */
public class TimelineApplication extends Application {
    private TimelineStore timelineStore;

    public static TimelineStore getInstance(Context context) {
        return getTimelineStore(context);
    }

    public static TimelineStore getTimelineStore(Context context) {
        TimelineApplication application = (TimelineApplication) context.getApplicationContext();
        synchronized (application) {
            if (application.timelineStore == null) {
                application.timelineStore = new TimelineStore(application);
                application.timelineStore.initDb(null);
            }
            return application.timelineStore;
        }
    }
}
