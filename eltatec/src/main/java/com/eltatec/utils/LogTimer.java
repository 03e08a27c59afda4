/*
 * Reports milliseconds of wall-clock time since construction or the latest reset, using Date
 * timestamps.
 */
package com.eltatec.utils;

import java.util.Date;

public class LogTimer {

    private Date time = new Date();

    public long getTimeElapsed(){
        Date now = new Date();
        return now.getTime() - time.getTime();
    }

    public void reset(){
        time = new Date();
    }
}
