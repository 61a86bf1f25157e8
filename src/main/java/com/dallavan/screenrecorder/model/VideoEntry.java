/*
 * Holds one video's title, duration, path, resolution, size and added date, plus a selection flag.
 * Entries sort by date through Comparable.
 */
package com.dallavan.screenrecorder.model;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Date;

public class VideoEntry implements Comparable {
    private String title;
    private long duration;
    /**
     * The constructor does not set file, thumbnail, loaded or timestamp, and no method here does
     * either. So getFile and getThumbnail return null and isLoaded returns false.
     */
    private File file;
    private Bitmap thumbnail;
    private String resolution;
    private String filePath;
    private Date date;
    private long size;
    private boolean loaded = false;
    private String dateAdded;
    private long timestamp;
    /**
     * Public as well as reachable through the setter, so either way changes the same flag.
     */
    public boolean selected = false;

    /**
     * The argument order differs from VideoItem: duration comes second, and filePath comes before
     * resolution. The last argument is the date added in milliseconds, as a string, and gives the date.
     */
    public VideoEntry( String title, long duration, String filePath, String resolution, long size,String dateAdded) {
        this.title = title;
        this.duration = duration;
        this.filePath = filePath;
        this.resolution = resolution;
        this.size = size;
        this.dateAdded=dateAdded;
        // parseLong throws NumberFormatException when dateAdded is null or not a number. For
        // example, "1000" gives a Date one second after the epoch.
        this.date = new Date(Long.parseLong(dateAdded));
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public String getResolution() {
        return resolution;
    }

    public long getDuration() {
        return duration;
    }

    public File getFile() {
        return file;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Date getDate() {
        return date;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The raw Comparable takes an Object and casts it, so comparing with anything other than a
     * VideoEntry throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareDate((VideoEntry) o);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Ascending by date, so sorting puts the oldest entry first, and equal dates give 0.
     */
    public int compareDate(VideoEntry video) {
        return this.getDate().compareTo(video.getDate());
    }
}
