package com.android.soundrecorder.bean;

/**
 * One mark: its time in ms and its display text.
 */
public class MarkTimeBean {
    /**
     * A plain holder; nothing keeps time and timeStr consistent.
     */
    private long time;
    private String timeStr;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }
}
