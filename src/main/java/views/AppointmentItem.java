package views;

/**
 * One appointment placed in a day column of the calendar grid (used by the HTML report):
 * its label, sub-column, first slot row, servant colour index and number of slot rows.
 */
public class AppointmentItem {
    private final long dayMillis;
    private final String label;
    private final int column;
    private final int row;
    private final int colorIndex;
    private final int slotCount;

    public AppointmentItem(long dayMillis, String label, int column, int row, int servantConstId, int slotCount) {
        this.dayMillis = dayMillis;
        this.label = label;
        this.column = column;
        this.row = row;
        this.colorIndex = servantConstId;
        this.slotCount = slotCount;
    }

    public String getLabel() {
        return label;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getSlotCount() {
        return slotCount;
    }
}
