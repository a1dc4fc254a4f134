/*
 * A plain holder for an album, or one of its tracks, with its id, path, title and track list; each
 * track is itself an Album, so the list nests one level per album.
 */
package com.ralrevex.flutter_online_radio;

import java.util.List;

/**
 * An album, or one of its tracks, as the Dart side sends it in JSON.
 */
public class Album {
    private int id;
    private String path;
    /**
     * The title is an object that wraps its text, so JSON like {"title":{"text":"Album"}} maps
     * onto it.
     */
    private Title title;
    private List<Album> tracks;

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Title getTitle() {
        return title;
    }

    public List<Album> getTracks() {
        return tracks;
    }

    public static class Title {
        private String text;

        public String getText() {
            return text;
        }
    }
}
