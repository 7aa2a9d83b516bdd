package com.android.soundrecorder.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * All marks of one recording (audioId = its media-store id), as two "|"-ended, index-aligned
 * lists: the times in ms and their display texts.
 */
@DatabaseTable
public class MarkBean {
    /**
     * ORMLite fills in this key; it is null until the bean is first stored.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * The column name is fixed, so renaming the field keeps the stored column.
     */
    @DatabaseField(columnName = "audioId")
    private long audioId;
    @DatabaseField
    private long duration;
    /**
     * Each entry must line up with the one at the same index in markTimeStrList.
     */
    @DatabaseField
    private String markTimeList;
    @DatabaseField
    private String markTimeStrList;

    public void setAudioId(long audioId) {
        this.audioId = audioId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMarkTimeList() {
        return markTimeList;
    }

    public void setMarkTimeList(String markTimeList) {
        this.markTimeList = markTimeList;
    }

    public String getMarkTimeStrList() {
        return markTimeStrList;
    }

    public void setMarkTimeStrList(String markTimeStrList) {
        this.markTimeStrList = markTimeStrList;
    }
}
