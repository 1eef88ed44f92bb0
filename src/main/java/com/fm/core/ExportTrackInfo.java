/*
 * Plain holder of three text fields. The no-argument form starts them empty; the other form stores
 * its arguments as given, nulls included.
 */
package com.fm.core;

/**
 * A track line of a playlist export file: ident, name, artist.
 */
public class ExportTrackInfo {

    public String ident = "";
    public String name = "";
    public String artist = "";

    public ExportTrackInfo() {
    }

    public ExportTrackInfo(String ident, String name, String artist) {
        this.ident = ident;
        this.name = name;
        this.artist = artist;
    }
}
