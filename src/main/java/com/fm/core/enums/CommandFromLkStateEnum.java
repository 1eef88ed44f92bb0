/*
 * Unlike AudioOrderCommandStateEnum, these states carry no server status or finished flag; they
 * are bare names in pairs.
 */
package com.fm.core.enums;

/**
 * State of a backend command kept in the local database until its result is delivered (each state X moves to X_DELIVERED once the backend got it). Stored in the database by name: do not rename.
 */
public enum CommandFromLkStateEnum {
    IN_WORK,
    IN_WORK_DELIVERED,
    NOT_DONE,
    NOT_DONE_DELIVERED,
    DONE,
    DONE_DELIVERED
}
