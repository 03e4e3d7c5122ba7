package com.evvirex.agentSimulator.simulator.services;

import com.evvirex.agentSimulator.simulator.util.ReportUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A service that controls the Time Based Behaviors
 *
 */
public class TimeBehaviourService {

    /**
     * DEFAULT START and END are as follow
     */
    private final static String START = "22:00";
    /**
     * Times are compared as strings, which orders correctly only for zero-padded 24-hour "HH:mm".
     */
    private final static String END = "06:00";

    /**
     * An enum of 3 different time frames for time based behaviors
     */
    public enum TimeFrame {
        NIGHTLY,//<=====22:00 to 06:00
        WEEKEND_US,//<===== Friday 22:00 to Monday 06:00
        WEEKEND_ISRAEL,//<=====Thursday 22:00 to Sunday 06:00
    }

    /**
     * One-shot override that the next isTimeBahvaiourOccur call consumes, whatever time frame it
     * asks for.
     */
    private static boolean forceNewBahvaiour = false;
    static   DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Returns true once if a new behavior was forced, otherwise whether now is in the requested TimeFrame
     *
     * @param requestedTime
     * @return
     * @throws Exception
     */
    public static boolean isTimeBahvaiourOccur(TimeFrame requestedTime) throws Exception {
        // The flag is cleared before returning, so only one call sees the forced result.
        if (forceNewBahvaiour) {
            forceNewBahvaiour = false;
            return true;
        }
        return isHourInTimeframeInterval(requestedTime);
    }

    /**
     * Generic function that Determines if now is in the interval described by the given start and end hours (used for Nightly behaviors)
     *
     * @param start <= hh:mm
     * @param end   <= hh:mm
     * @return
     */

    public static boolean isNowInInterval(String start, String end) {

        // Uses the current wall clock in the default time zone.
        return (isHourInNightInterval(getCurrentHour(), start, end));
    }

    /**
     * Determines whether now is inside the requested time frame:
     *
     * @param requestedTime <br>
     *                      1. NIGHTLY<br>
     *                      2. WEEKEND_US<br>
     *                      3. WEEKEND_ISRAEL<br>
     * @return
     */
    public static boolean isHourInTimeframeInterval(TimeFrame requestedTime) {

        // Pattern "u" yields 1 for Monday through 7 for Sunday, so "6" and "7" mean Saturday and
        // Sunday.
        String day = getCurrentDay();

        //===================================WEEKEND_US: Saturday or Sunday
        if (requestedTime.equals(TimeFrame.WEEKEND_US) && (day.equalsIgnoreCase("6") || day.equalsIgnoreCase("7"))) {
            Calendar cal = Calendar.getInstance();

            ReportUtil.debug("isHourInTimeframeInterval: WEEKEND_US.\n" + dateFormat.format(cal.getTime()),true);

            return true;
        }
        //===================================WEEKEND_ISRAEL: Friday or Saturday
        else if (requestedTime.equals(TimeFrame.WEEKEND_ISRAEL) && (day.equalsIgnoreCase("5") || day.equalsIgnoreCase("6"))) {
            Calendar cal = Calendar.getInstance();

            ReportUtil.debug("isHourInTimeframeInterval: WEEKEND_ISRAEL.\n" + dateFormat.format(cal.getTime()),true);

            return true;
        }
        //===================================WEEKEND_US: edges of the weekend
        else if (requestedTime.equals(TimeFrame.WEEKEND_US) && (
                (day.equalsIgnoreCase("1") && (isHourBefore(getCurrentHour(), END))) ||//<===Monday before 06:00
                        (day.equalsIgnoreCase("5") && isHourAfter(getCurrentHour(), START))//<===Friday after 22:00
        )
        ) {//<=Friday 22:00 to Monday 06:00
            Calendar cal = Calendar.getInstance();

            ReportUtil.debug("isHourInTimeframeInterval: WEEKEND_US.\n" + dateFormat.format(cal.getTime()),true);

            return true;
        }
        //===================================WEEKEND_ISRAEL: edges of the weekend
        else if (
                requestedTime.equals(TimeFrame.WEEKEND_ISRAEL) && (
                        (day.equalsIgnoreCase("4") && isHourAfter(getCurrentHour(), START)) || //<====Thursday after 22:00
                                (day.equalsIgnoreCase("7") && isHourBefore(getCurrentHour(), END))//<===Sunday before 06:00
                )
        ) {//<=Thursday 22:00 to Sunday 06:00
            Calendar cal = Calendar.getInstance();

            ReportUtil.debug("isHourInTimeframeInterval: WEEKEND_ISRAEL.\n" + dateFormat.format(cal.getTime()),true);

            return true;
        }
        //===================================NIGHTLY
        else if (requestedTime.equals(TimeFrame.NIGHTLY)) {
            return isNowInInterval(START, END);
        } else return false;
    }

    /**
     * Is the given first time value before or equal to the second hour value
     *
     * @param target to validate is before hour
     * @param hour   to compare
     */
    public static boolean isHourBefore(String target, String hour) {

        // Inclusive, so Monday at exactly 06:00 still counts as weekend.
        return (target.compareTo(hour) <= 0);
    }

    /**
     * Is the given first time value after or equal to the second hour value
     *
     * @param target to validate is after hour
     * @param hour   to compare
     */
    public static boolean isHourAfter(String target, String hour) {

        return (target.compareTo(hour) >= 0);
    }


    /**
     * Is the given first time value Inclusive in the interval of the 2 time values, the interval passing midnight: <br>
     * e.g. for start=22:00, end=06:00<br>
     * target=23:00 and target=05:00 are inside<br>
     * target=21:00 is outside<br>
     *
     * @param target hh:mm to compare if in interval[start,end]
     * @param start  hh:mm
     * @param end    hh:mm
     */
    public static boolean isHourInNightInterval(String target, String start, String end) {

        //in the night
        boolean inNight = ((target.compareTo(start) >= 0) && (target.compareTo("23:59") <= 0));
        //next day ( morning) 
        boolean inMorning = (target.compareTo(end) <= 0);


        return (inNight || inMorning);
    }

    /*
     * Return the current Hour of the clock
     * @return the Current Hour based on format HH:mm
     */
    public static String getCurrentHour() {
        Calendar cal = Calendar.getInstance();
        // A new formatter is made on each call, in the default time zone.
        SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm");
        String hour = sdfHour.format(cal.getTime());

        return hour;
    }

    /*
     * Return the current Day of the calendar
     * @return the Current day of the week
     */
    public static String getCurrentDay() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("u");
        String day = sdf.format(cal.getTime());

        return day;
    }

    public static void main(String[] args) {

        String now = getCurrentHour();
        now = "23:12";

        System.out.println("isHourInTimeframeInterval=" + isHourInTimeframeInterval(TimeFrame.NIGHTLY));

    }

}
