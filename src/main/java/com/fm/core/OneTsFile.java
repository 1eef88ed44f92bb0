/*
 * Holds one downloadable .ts segment as three mutable strings and is Serializable, so lists of
 * segments can be stored whole. Identity rests on the url alone: two records with the same url but
 * different file names or hashes count as one in sets and maps.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * One .ts chunk of an audio track: where to download it, its file name in the cache and its md5.
 */
public class OneTsFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url = "";
    private String shortFileName = "";
    /**
     * Starts null rather than empty, so a hash that was never set can be told apart from a set
     * value.
     */
    private String md5hash = null;

    public OneTsFile() {
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getShortFileName() { return shortFileName; }
    public void setShortFileName(String shortFileName) { this.shortFileName = shortFileName; }

    public String getMd5hash() { return md5hash; }
    public void setMd5hash(String md5hash) { this.md5hash = md5hash; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OneTsFile)) return false;
        OneTsFile that = (OneTsFile) o;
        // Only url is compared; a null url equals only another null url.
        return url == null ? that.url == null : url.equals(that.url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        return "OneTsFile{" + shortFileName + ", " + url + "}";
    }
}
