/*
 * Holds content-quality options in a field that is created with the object.
 */
package com.fm.lib.core;

public class PrivateOptionsByServ {

    public ContentQualityOptsByServ content_quality = new ContentQualityOptsByServ();

}
