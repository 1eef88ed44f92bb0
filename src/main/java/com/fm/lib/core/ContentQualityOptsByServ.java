/*
 * Holds the allowed type and quality string lists plus four per-category descriptors, and turns
 * the allowed lists into the ContentQualityEnum combinations they permit. Each combination is a
 * type string ("orig" or "norm") paired with a LOW_QUALITY or HIGH_QUALITY name.
 */
package com.fm.lib.core;

import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.QualityOnlyEnum;
import com.fm.libcore4all.utils.CollectionUtilsFm;

import java.util.ArrayList;
import java.util.List;

public class ContentQualityOptsByServ {
    public static final String ORIG_TYPE = "orig";
    public static final String NORM_TYPE = "norm";

    public List<String> allowed_types = new ArrayList<>();
    public List<String> allowed_qualities = new ArrayList<>();

    /**
     * All four descriptors start as non-null empty instances, so callers can read them even when
     * nothing was filled in.
     */
    public ContentCategoryDescrInContentQualityOptsByServ audio = new ContentCategoryDescrInContentQualityOptsByServ();
    public ContentCategoryDescrInContentQualityOptsByServ video = new ContentCategoryDescrInContentQualityOptsByServ();
    public ContentCategoryDescrInContentQualityOptsByServ announce_audio = new ContentCategoryDescrInContentQualityOptsByServ();
    public ContentCategoryDescrInContentQualityOptsByServ announce_video = new ContentCategoryDescrInContentQualityOptsByServ();

    /**
     * Checks each of the four type/quality pairs separately, so the output order is always
     * ORIG_LOW, ORIG_HIGH, NORM_LOW, NORM_HIGH, whatever the input order. Duplicate or unknown
     * input strings add nothing. Example: types ["norm","orig"] and qualities [high-name] give
     * [ORIG_HIGH, NORM_HIGH].
     */
    public List<ContentQualityEnum> convertAllowedTypesAndQualitiesToList() throws Throwable {
        List<ContentQualityEnum> result = new ArrayList<>();
        // A combination needs one entry from each list, so if either list is empty the result is
        // an empty list.
        if( CollectionUtilsFm.isEmpty(allowed_types) ){return result;}
        if( CollectionUtilsFm.isEmpty(allowed_qualities) ){return result;}

        if( allowed_types.contains(ORIG_TYPE) && allowed_qualities.contains(QualityOnlyEnum.LOW_QUALITY.getName()) ){
            result.add(ContentQualityEnum.ORIG_LOW);
        }

        if( allowed_types.contains(ORIG_TYPE) && allowed_qualities.contains(QualityOnlyEnum.HIGH_QUALITY.getName()) ){
            result.add(ContentQualityEnum.ORIG_HIGH);
        }

        if( allowed_types.contains(NORM_TYPE) && allowed_qualities.contains(QualityOnlyEnum.LOW_QUALITY.getName()) ){
            result.add(ContentQualityEnum.NORM_LOW);
        }

        if( allowed_types.contains(NORM_TYPE) && allowed_qualities.contains(QualityOnlyEnum.HIGH_QUALITY.getName()) ){
            result.add(ContentQualityEnum.NORM_HIGH);
        }

        return result;
    }
}
