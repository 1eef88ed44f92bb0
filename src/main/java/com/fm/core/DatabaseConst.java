/*
 * Holder of constants only; the private constructor prevents instances.
 */
package com.fm.core;

/** Database names: OLD_DATABASE_NAME is the file name of earlier versions, still used when present. */
public final class DatabaseConst {

    public static final String OLD_DATABASE_NAME = "fm_player.db";

    private DatabaseConst() {
    }
}
