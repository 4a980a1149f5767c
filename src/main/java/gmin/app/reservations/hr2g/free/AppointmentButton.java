package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

/**
 * An appointment in the calendar grid or in the cache strip: the button knows the appointment's
 * row id, its servant (group) id, and its duration in minutes.
 */
public class AppointmentButton extends Button {
    private final long appointmentId;
    private final long groupId;
    private int hour = -1;
    private int minute = -1;
    private int duration = 0;
    private float scale = 1;

    public AppointmentButton(Context context, long appointmentId, long groupId) {
        super(context);
        this.appointmentId = appointmentId;
        this.groupId = groupId;
    }

    public AppointmentButton(Activity activity, long appointmentId, int hour, int minute, int duration, long groupId, float scale) {
        this(activity, appointmentId, groupId);
        this.hour = hour;
        this.minute = minute;
        this.duration = duration;
        this.scale = scale;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
