package com.dallavan.screenrecorder.data;

/**
 * One song from MediaStore; checked marks the row picked in the song list.
 */
public class MusicData {
    private final String id;
    private final String title;
    private final String path;
    private final long duration;
    public boolean checked = false;

    public MusicData(String id, String title, String path, long duration) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
