/*
 * Builds a plain Exception whose message is the enum constant's name, for example
 * "PlayerBlockedException".
 */
package com.fm.lib.utils;

public class Exceptions
{
    public enum EType {
        PlayerPauseException,
        PlayerBlockedException
    }

    public static Exception create(EType type)
    {
        return new Exception(type.toString());
    }

    //------------------------------------------------------------

} // end class
