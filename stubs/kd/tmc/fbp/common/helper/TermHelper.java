/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: settlement dates. A day is not a working day when one of the given
 * work calendars lists it among its holidays (the calendar row, or the calendar it references
 * under fbasedataid, holds an entry "holidays" of rows with a "date"). The date is moved by the
 * AdjustMethodEnum rule: FOLLOWING to the next working day, PRECEDING to the previous one, the
 * MODIFIED forms the same unless that leaves the month, then the other way; NONE leaves it.
 */
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum adjustMethod) {
        if (date == null || adjustMethod == null) {
            return date;
        }
        Set<Date> holidays = new HashSet<>();
        for (DynamicObject row : workCalendars) {
            DynamicObject calendar = row.getDynamicObject("fbasedataid") != null ? row.getDynamicObject("fbasedataid") : row;
            for (DynamicObject holiday : calendar.getDynamicObjectCollection("holidays")) {
                holidays.add(DateUtils.truncateDate(holiday.getDate("date")));
            }
        }
        Date day = DateUtils.truncateDate(date);
        switch (adjustMethod) {
            case FOLLOWING:
                return move(day, 1, holidays);
            case PRECEDING:
                return move(day, -1, holidays);
            case MODIFIED_FOLLOWING:
                return sameMonth(day, move(day, 1, holidays)) ? move(day, 1, holidays) : move(day, -1, holidays);
            case MODIFIED_PRECEDING:
                return sameMonth(day, move(day, -1, holidays)) ? move(day, -1, holidays) : move(day, 1, holidays);
            default:
                return date;
        }
    }

    private static Date move(Date day, int step, Set<Date> holidays) {
        Date result = day;
        while (holidays.contains(result)) {
            result = DateUtils.getNextDay(result, step);
        }
        return result;
    }

    private static boolean sameMonth(Date a, Date b) {
        Calendar x = Calendar.getInstance();
        x.setTime(a);
        Calendar y = Calendar.getInstance();
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.MONTH) == y.get(Calendar.MONTH);
    }
}
