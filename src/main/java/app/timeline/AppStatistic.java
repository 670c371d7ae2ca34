package app.timeline;

/**
 * One Timeline_statistics row, with the id and detail of the package's latest event.
 */
public final class AppStatistic {
    public String packageName;
    public String appLabel;
    public int count;
    public long lastOccurredDate;
    public String eventId;
    public String eventDetail;
    public int listingOrder;
}
