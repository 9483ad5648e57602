/*
 * Stand-in for the maker's utility library (com.melnelor.bdf), which no registry serves: only the
 * members Cook calls.
 */
package com.melnelor.bdf.util.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 空字符串返回null；与格式不符时抛出IllegalArgumentException
     */
    public static Date StringToDate(String text, String pattern) {
        if (StringUtil.isEmpty(text)) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        }catch (ParseException ex) {
            throw new IllegalArgumentException(String.format("日期[%s]不符合格式%s",text,pattern));
        }
    }

    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
