/*
 * Marked deprecated; holds a single UID string field.
 */
package com.fm.lib.api.model;

@Deprecated
public class UidModel {

    public String UID;

}
