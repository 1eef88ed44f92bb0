/*
 * Two data-free structure kinds, compared by identity.
 */
package com.fm.core.enums;

/**
 * Structure of a playlist: a COMPLEX playlist is built of other playlists, SIMPLE holds tracks itself.
 */
public enum PlaylistTypeEnum {
    SIMPLE,
    COMPLEX
}
