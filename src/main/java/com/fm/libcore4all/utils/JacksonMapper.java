/*
 * Builds a new ObjectMapper on each call; callers such as SerializationUtils keep their own
 * instance.
 */
package com.fm.libcore4all.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonMapper {

    private JacksonMapper() {
    }

    /**
     * An ObjectMapper for the backend's and the database's JSON: properties the model classes do
     * not know are ignored, so newer server answers still read.
     */
    public static ObjectMapper createJacksonMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Without this setting, any unknown field throws while reading.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
