package de.pelsavia.framework.module.datepicker;

import java.util.Calendar;

/**
 * Die Werte der Seite für den Datepicker, alle als Unix-Zeitstempel in Sekunden: erster und letzter
 * wählbarer Tag, der vorgewählte Tag ("0" = heute) und die Tage mit Ausgabe.
 */
public class DatePickerValues {

    private final long start;
    private final long end;
    private final long current;
    private final String[] timestamps;

    public DatePickerValues(String start, String end, String currentDate, String[] timestamps) {
        this.start = seconds(start);
        this.end = seconds(end);
        this.current = seconds(currentDate);
        this.timestamps = timestamps == null ? new String[0] : timestamps;
    }

    private static long seconds(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** in ms, 0 = keine Grenze */
    public long getStart() {
        return start * 1000;
    }

    /** in ms, 0 = keine Grenze */
    public long getEnd() {
        return end * 1000;
    }

    /** in ms */
    public long getCurrent() {
        return current > 0 ? current * 1000 : System.currentTimeMillis();
    }

    /**
     * @return der Zeitstempel der Ausgabe an diesem Tag (month ab 0), null wenn es keine gibt; ohne
     *         Liste der Beginn des Tages
     */
    public String getTimestampOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        if (timestamps.length == 0) {
            calendar.clear();
            calendar.set(year, month, day);
            return String.valueOf(calendar.getTimeInMillis() / 1000);
        }
        for (String timestamp : timestamps) {
            calendar.setTimeInMillis(seconds(timestamp) * 1000);
            if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month
                    && calendar.get(Calendar.DAY_OF_MONTH) == day) {
                return timestamp;
            }
        }
        return null;
    }
}
