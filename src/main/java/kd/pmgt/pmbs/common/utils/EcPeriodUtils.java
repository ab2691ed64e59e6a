/*
 * Looks up the bd_period record whose date range contains today.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间工具
 */
public class EcPeriodUtils {

    public static DynamicObject getCurrentPeriod() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The time is cut to midnight so today compares as a whole day against begindate and
        // enddate, letting a period that begins or ends today match.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date today = calendar.getTime();
        // Only id, begindate and enddate are loaded.
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,begindate,enddate",
                new QFilter[]{new QFilter("begindate", "<=", today), new QFilter("enddate", ">=", today)});
    }
}
