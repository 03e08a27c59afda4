package com.eltatec.utils;

import java.util.Date;

/**
 * Wall-clock milliseconds since construction or the last reset. A system clock change can make the
 * result negative.
 */
public class LogTimer {

    private Date time = new Date();

    public long getTimeElapsed(){
        Date now = new Date();
        long ms = now.getTime() - time.getTime();
        return ms;
    }

    public void reset(){
        time = new Date();
    }
}
