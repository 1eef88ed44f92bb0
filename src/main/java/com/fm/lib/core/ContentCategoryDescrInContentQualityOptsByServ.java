/*
 * Turns the two quality-name maps and the two default selector strings of one content category
 * into a QualityOptionsForOneCategory. convertToQualityOptionsForOneCategory calls
 * convertToQualitiesMapper for the map and convertDefaultValueToContentQualityEnum for the
 * default, and puts both into a new result object. All four fields are public and mutable and are
 * read only when a conversion runs, so they must be filled in before converting.
 */
package com.fm.lib.core;

import com.fm.core.QualityOptionsForOneCategory;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.QualityOnlyEnum;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.HashMap;

public class ContentCategoryDescrInContentQualityOptsByServ {
    /**
     * Only the keys equal to the LOW_QUALITY or HIGH_QUALITY names are read; any other key is
     * ignored during conversion. Values are copied across unchanged, so a present key with a null
     * value still yields an entry.
     */
    public HashMap<String, String> orig = new HashMap<>();
    public HashMap<String, String> norm = new HashMap<>();
    /**
     * Works together with set_default_qual: only "orig" or "norm" here, paired with a matching
     * quality name there, selects a default. The empty initial value leaves the result at
     * UNDEFINED.
     */
    public String set_default_type = "";
    public String set_default_qual = "";

    public QualityOptionsForOneCategory convertToQualityOptionsForOneCategory(){
        QualityOptionsForOneCategory result = new QualityOptionsForOneCategory();
        HashMap<ContentQualityEnum, String> qualitiesMapper = convertToQualitiesMapper();
        result.setQualitiesMapper(qualitiesMapper);

        ContentQualityEnum defaultValue = convertDefaultValueToContentQualityEnum();
        result.setDefaultValue(defaultValue);

        return result;
    }

    /**
     * Runs four independent lookups, so the result holds zero to four entries. Example: orig =
     * {low-name -> "a"} and norm empty gives {ORIG_LOW -> "a"}. Empty source maps give an empty
     * map, never null.
     */
    public HashMap<ContentQualityEnum, String> convertToQualitiesMapper(){
        HashMap<ContentQualityEnum, String> qualitiesMapper = new HashMap<ContentQualityEnum, String>();

        if( orig.containsKey(QualityOnlyEnum.LOW_QUALITY.getName()) ){
            String mappedVal = orig.get(QualityOnlyEnum.LOW_QUALITY.getName());
            qualitiesMapper.put(ContentQualityEnum.ORIG_LOW, mappedVal);
        }

        if( orig.containsKey(QualityOnlyEnum.HIGH_QUALITY.getName()) ){
            String mappedVal = orig.get(QualityOnlyEnum.HIGH_QUALITY.getName());
            qualitiesMapper.put(ContentQualityEnum.ORIG_HIGH, mappedVal);
        }

        if( norm.containsKey(QualityOnlyEnum.LOW_QUALITY.getName()) ){
            String mappedVal = norm.get(QualityOnlyEnum.LOW_QUALITY.getName());
            qualitiesMapper.put(ContentQualityEnum.NORM_LOW, mappedVal);
        }

        if( norm.containsKey(QualityOnlyEnum.HIGH_QUALITY.getName()) ){
            String mappedVal = norm.get(QualityOnlyEnum.HIGH_QUALITY.getName());
            qualitiesMapper.put(ContentQualityEnum.NORM_HIGH, mappedVal);
        }

        return qualitiesMapper;
    }

    /**
     * Starts from UNDEFINED, and each of the four checks can replace it only when both fields
     * match its literal pair. A type such as "other" or an unknown quality string leaves
     * UNDEFINED.
     */
    public ContentQualityEnum convertDefaultValueToContentQualityEnum(){
        ContentQualityEnum defaultValue = ContentQualityEnum.UNDEFINED;

        if( ObjectUtils.nullSafeEquals(set_default_type, "orig")  && ObjectUtils.nullSafeEquals(set_default_qual, QualityOnlyEnum.LOW_QUALITY.getName()) ) {
            defaultValue = ContentQualityEnum.ORIG_LOW;
        }

        if( ObjectUtils.nullSafeEquals(set_default_type, "orig")  && ObjectUtils.nullSafeEquals(set_default_qual, QualityOnlyEnum.HIGH_QUALITY.getName()) ) {
            defaultValue = ContentQualityEnum.ORIG_HIGH;
        }

        if( ObjectUtils.nullSafeEquals(set_default_type, "norm")  && ObjectUtils.nullSafeEquals(set_default_qual, QualityOnlyEnum.LOW_QUALITY.getName()) ) {
            defaultValue = ContentQualityEnum.NORM_LOW;
        }

        if( ObjectUtils.nullSafeEquals(set_default_type, "norm")  && ObjectUtils.nullSafeEquals(set_default_qual, QualityOnlyEnum.HIGH_QUALITY.getName()) ) {
            defaultValue = ContentQualityEnum.NORM_HIGH;
        }

        return defaultValue;
    }


}
