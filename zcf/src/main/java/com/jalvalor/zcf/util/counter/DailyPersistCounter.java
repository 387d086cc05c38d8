/*
 * Builds a time-bucketed PersistCounter. Each flush rebuilds the key from today's date and the
 * field from the current hour or minute. The key pattern and optional field pattern are handed to
 * StringUtils.format together with those padded date and time strings, so each day, hour or minute
 * gets its own counter slot.
 */
package com.jalvalor.zcf.util.counter;

import com.jalvalor.zcf.util.StringUtils;

import java.util.Calendar;

public class DailyPersistCounter extends PersistCounter{
    
    /**
     * Any persistType other than HOUR or MINUTE behaves like DAY in getCounterField.
     */
    public final static int DAY = 0,HOUR = 1,MINUTE = 2;
    
    public final static long DEFAULT_PERSIST_INTERVAL = 1000;
    
    private final int INTERVAL_TYPE;
    
    private String persistKey = "";
    private String persistField = "";
    
    public DailyPersistCounter(long persistInterval,String persistKeyPattern,String persistField,int persistType,ICounterPersistDao persistDao) {
        super(persistInterval,persistDao);
        this.persistKey = persistKeyPattern;
        this.persistField = persistField;
        INTERVAL_TYPE = persistType;
    }
    
    public DailyPersistCounter(long persistInterval,String persistKey,int persistType,ICounterPersistDao persistDao){
        this(persistInterval,persistKey,"",persistType,persistDao);
    }

    @Override
    public String getCounterKey() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. The date reaches StringUtils.format as
        // yyyyMMdd, so month index 2 on day 7 ends in "0307".
        return StringUtils.format(persistKey, cal.get(Calendar.YEAR) +format(cal.get(Calendar.MONTH)+1) +format(cal.get(Calendar.DAY_OF_MONTH)));
    }
    
    /**
     * Pads to two digits: 7 becomes "07", and 12 stays "12".
     */
    private String format(int i){
        String date = i + "";
        if(i < 10)
            date = "0" + date;
        return date;
    }

    @Override
    public String getCounterField() {
        Calendar cal = Calendar.getInstance();
        
        // A null field also takes this branch, because the second test catches it. HOUR gives
        // "HH", MINUTE gives "HHmm" (for example "0905" at 09:05), and DAY gives "total".
        if("".equals(persistField) || persistField == null) {
            switch (INTERVAL_TYPE) {
            case HOUR:
                return format(cal.get(Calendar.HOUR_OF_DAY)) + "";
            case MINUTE:
                return format(cal.get(Calendar.HOUR_OF_DAY)) + "" + format(cal.get(Calendar.MINUTE));
            default:
                return "total";
            }
        }
    
        switch (INTERVAL_TYPE) {
        case HOUR:
            return StringUtils.format(persistField, format(cal.get(Calendar.HOUR_OF_DAY)));
        case MINUTE:
            return StringUtils.format(persistField,  format(cal.get(Calendar.HOUR_OF_DAY)) + format(cal.get(Calendar.MINUTE)));
        default:
            return persistField;
        }
    }

}
