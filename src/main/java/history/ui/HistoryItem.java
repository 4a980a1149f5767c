package history.ui;

/**
 * One row of the history list (ActHistoryLog / HistoryAdapter).
 * An entry with no appointment start time (appointmentId &lt;= 0) is a done to-do task.
 */
public class HistoryItem {

    public long entryId;
    /** Start time of the appointment of the entry (ms), -1 for a task entry. */
    public long appointmentId;
    public long completedTs;
    /** Title shown as the first line of a task row. */
    public String groupName;
    /** Description shown as the second line of a task row. */
    public String itemName;
    public String comment;
    public boolean selected = false;

    public HistoryItem(long id, Long rsvFromTs, Long completeTs, String title, String description, String comment) {
        this.entryId = id;
        this.appointmentId = rsvFromTs == null ? -1 : rsvFromTs;
        this.completedTs = completeTs == null ? -1 : completeTs;
        this.groupName = title == null ? "" : title;
        this.itemName = description == null ? "" : description;
        this.comment = comment == null ? "" : comment;
    }
}
