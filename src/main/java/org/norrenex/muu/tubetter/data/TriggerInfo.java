/*
 * Holds one trigger's settings and works out when its weekly schedule next comes due. The
 * condition, a number, a delete flag and two lists are plain fields. The seven weekday flags and
 * the scheduled hour and minute are instead keys of a JSON object kept only as text in extraData.
 * Each schedule getter reparses that text, and each setter parses it, changes one key and writes
 * the whole object back. isScheduleDayOfToday, timeIsOverToday and getNextSchedule read the
 * schedule through isSchedule, getScheduleTime and getScheduleMin, all in the default time zone.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.constants.TargetType;
import org.json.JSONObject;

public class TriggerInfo extends Entity implements Serializable {
    private static final long serialVersionUID = 3896577488181902515L;

    //Extra data key
    private static final String EXTRA_DATA_KEY_SCHEDULE_MONDAY = "SCHEDULE_MONDAY";
    private static final String EXTRA_DATA_KEY_SCHEDULE_TUESDAY = "SCHEDULE_TUESDAY";
    private static final String EXTRA_DATA_KEY_SCHEDULE_WEDNESDAY = "SCHEDULE_WEDNESDAY";
    private static final String EXTRA_DATA_KEY_SCHEDULE_THURSDAY = "SCHEDULE_THURSDAY";
    private static final String EXTRA_DATA_KEY_SCHEDULE_FRIDAY = "SCHEDULE_FRIDAY";
    private static final String EXTRA_DATA_KEY_SCHEDULE_SATURDAY = "SCHEDULE_SATURDAY";
    private static final String EXTRA_DATA_KEY_SCHEDULE_SUNDAY ="SCHEDULE_SUNDAY";
    /**
     * Holds an hour of the day, since it is compared with Calendar.HOUR_OF_DAY; the MIN key holds
     * the minute.
     */
    private static final String EXTRA_DATA_KEY_SCHEDULE_TIME = "SCHEDULE_TIME";
    private static final String EXTRA_DATA_KEY_SCHEDULE_MIN = "SCHEDULE_MIN";

    private Condition condition = Condition.NONE;
    private long specifiedNumber;
    private boolean deleteIfMatch = false;
    /**
     * Null until a setter runs. getExtraData turns that, like the empty string stored by
     * setExtraData(null), into an empty object.
     */
    private String extraData;

    /**
     * Both lists start empty. The setters keep the caller's list itself and the getters return it,
     * so changes through either reference are shared.
     */
    private List<TargetContent> contentList = new ArrayList<>();
    private List<PostDestination> destinationList = new ArrayList<>();

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Null and NONE skip the lookup; other conditions are looked up in ConditionMap by their
     * value.
     */
    public TargetType getTargetType() {
        if(condition == null || condition == Condition.NONE) {
            return TargetType.NONE;
        }
        return ConditionMap.CONDITION_TARGET_TYPE.get(condition.getValue());
    }

    public long getSpecifiedNumber() {
        return specifiedNumber;
    }

    public void setSpecifiedNumber(long specifiedNumber) {
        this.specifiedNumber = specifiedNumber;
    }

    public boolean isDeleteIfMatch() {
        return deleteIfMatch;
    }

    public void setDeleteIfMatch(boolean deleteIfMatch) {
        this.deleteIfMatch = deleteIfMatch;
    }

    /**
     * Parses on each call and returns a new object, so edits only stick once passed to
     * setExtraData. Any exception while parsing, as for null or malformed text, gives a new empty
     * object.
     */
    public JSONObject getExtraData() {
        try {
            return new JSONObject(extraData);
        } catch (Exception e) {

        }
        return new JSONObject();
    }

    public void setExtraData(JSONObject extraData) {
        if (extraData == null) {
            this.extraData = "";
            return;
        }
        this.extraData = extraData.toString();
    }

    /**
     * A missing key gives false, and so does a value getBoolean can't convert, since the exception
     * is swallowed.
     */
    private boolean getExtraBoolean(String key) {
        try {
            JSONObject extraData = getExtraData();
            if (extraData.has(key)) {
                return extraData.getBoolean(key);
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Reparses first so other keys survive, then replaces the stored text. If that text was
     * unparsable, the result holds only this key.
     */
    private void putExtraBooleanValue(String key, boolean value) {
        try {
            JSONObject extraData = getExtraData();
            extraData.put(key, value);
            setExtraData(extraData);
        } catch (Exception e) {

        }
    }

    /**
     * A missing or unconvertible value gives 0, so an unset schedule reads as hour 0, minute 0.
     */
    private int getExtraInt(String key) {
        try {
            JSONObject extraData = getExtraData();
            if (extraData.has(key)) {
                return extraData.getInt(key);
            }
        } catch (Exception e) {

        }
        return 0;
    }

    private void putExtraIntValue(String key, int value) {
        try {
            JSONObject extraData = getExtraData();
            extraData.put(key, value);
            setExtraData(extraData);
        } catch (Exception e) {

        }
    }

    public boolean getScheduleMonday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_MONDAY);
    }

    public void setScheduleMonday(boolean scheduleMonday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_MONDAY, scheduleMonday);
    }

    public boolean getScheduleTuesday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_TUESDAY);
    }

    public void setScheduleTuesday(boolean scheduleTuesday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_TUESDAY, scheduleTuesday);
    }

    public boolean getScheduleWednesday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_WEDNESDAY);
    }

    public void setScheduleWednesday(boolean scheduleWednesday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_WEDNESDAY, scheduleWednesday);
    }

    public boolean getScheduleThursday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_THURSDAY);
    }

    public void setScheduleThursday(boolean scheduleThursday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_THURSDAY, scheduleThursday);
    }

    public boolean getScheduleFriday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_FRIDAY);
    }

    public void setScheduleFriday(boolean scheduleFriday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_FRIDAY, scheduleFriday);
    }

    public boolean getScheduleSaturday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_SATURDAY);
    }

    public void setScheduleSaturday(boolean scheduleSaturday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_SATURDAY, scheduleSaturday);
    }

    public boolean getScheduleSunday() {
        return getExtraBoolean(EXTRA_DATA_KEY_SCHEDULE_SUNDAY);
    }

    public void setScheduleSunday(boolean scheduleSunday) {
        putExtraBooleanValue(EXTRA_DATA_KEY_SCHEDULE_SUNDAY, scheduleSunday);
    }

    public long getNextSchedule(long current) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(current);

        return getNextSchedule(c).getTimeInMillis();
    }

    public boolean isScheduleDayOfToday(long current) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(current);
        return isSchedule(c.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Example with 9:30 set on today's weekday: 10:05 is over by the hour and 9:31 by the minute,
     * but 9:30:45 is not. This matches getNextSchedule, which still returns today within that
     * minute.
     */
    public boolean timeIsOverToday(long current) {
        if (!isScheduleDayOfToday(current)) {
            return false;
        }

        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(current);
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        if (currentHour > getScheduleTime()) {
            return true;
        }
        if (currentHour == getScheduleTime()) {
            return c.get(Calendar.MINUTE) > getScheduleMin();
        }

        return false;
    }

    public Calendar getNextSchedule(Calendar c) {
        int currentDay = c.get(Calendar.DAY_OF_WEEK);

        // Works on a clone, so the caller's calendar is left unchanged.
        Calendar cc = (Calendar) c.clone();

        // Today is used only if it is scheduled and the current hour and minute are at or before
        // the scheduled ones; otherwise later days are searched.
        if (isSchedule(currentDay)) {
            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            if (currentHour <= getScheduleTime()) {
                int currentMin = c.get(Calendar.MINUTE);
                if (currentHour < getScheduleTime()
                        || (currentHour == getScheduleTime() && currentMin <= getScheduleMin())) {
                    cc.set(Calendar.HOUR_OF_DAY, getScheduleTime());
                    cc.set(Calendar.MINUTE, getScheduleMin());
                    // Seconds are cleared unless c is in the scheduled minute itself, where the
                    // seconds of c carry over. Milliseconds always carry over.
                    if (currentHour < getScheduleTime() || currentMin < getScheduleMin()) {
                        cc.set(Calendar.SECOND, 0);
                    }
                    return cc;
                }
            }
        }
        // Later days get the scheduled time with seconds cleared, while the milliseconds of c are
        // kept.
        cc.set(Calendar.HOUR_OF_DAY, getScheduleTime());
        cc.set(Calendar.MINUTE, getScheduleMin());
        cc.set(Calendar.SECOND, 0);

        // Calendar numbers SUNDAY 1 to SATURDAY 7, so the day wraps after 7. Example: Wednesday
        // (4) with only Monday (2) set tries 5, 6, 7, 1, 2 and adds 5 days. An i of 7 is the same
        // weekday a week on, reached when only today is scheduled and its time has passed.
        for (int i = 1; i <= 7; i++) {
            int nextDay = currentDay + i;
            if (nextDay > 7) {
                nextDay = nextDay - 7;
            }

            if (isSchedule(nextDay)) {
                // add carries the date into later months and years as needed.
                cc.add(Calendar.DAY_OF_YEAR, i);
                break;
            }
        }
        // If no day is scheduled, the loop adds nothing, so today's date at the scheduled time is
        // returned even when it is already past.
        return cc;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isSchedule(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return getScheduleSunday();
            case Calendar.MONDAY:
                return getScheduleMonday();
            case Calendar.TUESDAY:
                return getScheduleTuesday();
            case Calendar.WEDNESDAY:
                return getScheduleWednesday();
            case Calendar.THURSDAY:
                return getScheduleThursday();
            case Calendar.FRIDAY:
                return getScheduleFriday();
            case Calendar.SATURDAY:
                return getScheduleSaturday();
            default:
                return false;
        }
    }

    public int getScheduleTime() {
        return getExtraInt(EXTRA_DATA_KEY_SCHEDULE_TIME);
    }

    public void setScheduleTime(int scheduleTime) {
        putExtraIntValue(EXTRA_DATA_KEY_SCHEDULE_TIME, scheduleTime);
    }

    public int getScheduleMin() {
        return getExtraInt(EXTRA_DATA_KEY_SCHEDULE_MIN);
    }

    public void setScheduleMin(int scheduleMin) {
        putExtraIntValue(EXTRA_DATA_KEY_SCHEDULE_MIN, scheduleMin);
    }

    public List<TargetContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<TargetContent> contentList) {
        this.contentList = contentList;
    }

    public List<PostDestination> getDestinationList() {
        return destinationList;
    }

    public void setDestinationList(List<PostDestination> destinationList) {
        this.destinationList = destinationList;
    }
}
