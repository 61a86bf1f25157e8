/*
 * Holds one video's title, file, path, resolution, size and date, plus loaded and selected flags.
 * Items sort by date through Comparable.
 */
package com.dallavan.screenrecorder.model;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Date;

public class VideoItem implements Comparable {
    private String title;
    private File file;
    private Bitmap thumbnail;
    /**
     * No constructor or setter sets duration, so getDuration returns 0.
     */
    private long duration;
    private String resolution;
    private String filePath;
    private Date date;
    private long size;
    private boolean loaded = false;
    public boolean selected = false;

    /**
     * The only constructor that sets both file and date.
     */
    public VideoItem(String title, File file, String resolution, long size, String filePath, Date date) {
        this.title = title;
        this.file = file;
        this.date = date;
        this.resolution = resolution;
        this.size = size;
        this.filePath = filePath;
    }

    /**
     * date stays null here, so comparing this item with another throws NullPointerException.
     */
    public VideoItem(String title, String resolution, long size, String filePath) {
        this.title = title;
        this.resolution = resolution;
        this.size = size;
        this.filePath = filePath;
    }

    /**
     * Carries only loaded and date. Title, resolution and file stay null and size stays zero.
     */
    public VideoItem(boolean loaded, Date date) {
        this.loaded = loaded;
        this.date = date;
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

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so a non-VideoItem argument throws ClassCastException.
        return compareDate((VideoItem) o);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Ascending by date, so the oldest item comes first. It throws NullPointerException when
     * either date is null.
     */
    public int compareDate(VideoItem video) {
        return this.getDate().compareTo(video.getDate());
    }

    /**
     * Drops only the File reference. filePath, title and the other fields stay as they were.
     */
    public void clearFile() {
        file = null;
    }
}
