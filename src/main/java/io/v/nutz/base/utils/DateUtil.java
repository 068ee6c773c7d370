package io.v.nutz.base.utils;

public class DateUtil {

    /**
     * The current time as yyyy-MM-dd HH:mm:ss, so that the text sorts as the time does.
     */
    public static String getDateTime() {
        return cn.hutool.core.date.DateUtil.now();
    }
}
