package gmin.app.reservations.hr2g.free;

import java.util.ArrayList;

/**
 * Sub-column use of one time-slot row of a day (overlapping appointments sit side by side).
 */
public class SubColumnInfo {
    int count;
    int columnsUsed;
    int maxSpan;
    ArrayList<Integer> usedColumns;
}
