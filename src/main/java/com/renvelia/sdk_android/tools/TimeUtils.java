/*
 * Converts minutes, hours and days to int seconds by chaining down through each smaller unit, and
 * milliseconds to seconds.
 */
package com.renvelia.sdk_android.tools;

/**
 * Class to convert time units to seconds.
 */
public class TimeUtils
{

    public static int minutesToSeconds(int minutes){
        return minutes * 60;
    }

    public static int hoursToSeconds(int hours){
        return minutesToSeconds(hours * 60);
    }

    public static int daysToSeconds(int days){
        return hoursToSeconds(days * 24);
    }

    public static long miliSecondsToSeconds(long miliSeconds){
        // Integer division truncates, so 1999 gives 1.
        return miliSeconds / 1000;
    }

}
