/*
 * Models a stored request to re-fetch one content category in a new quality, plus helpers to
 * choose among many such requests. createRequestForAllContent makes one request per
 * QualityContentType value with a shared timestamp. getRequestToChangeContentQualityByType and
 * getLastRequestsForAllQualities pick the latest request per category using isBefore.
 * getIdsByQualityContentType collects the ids of every request of a category, not only the latest.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.QualityContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored request to re-fetch content of one category in a new quality (made when the actual
 * quality changed). Rows are kept in the database until the update that honours them succeeded.
 * Of several requests of one category the last one counts: the one with the higher id or, when
 * ids are missing or equal, the later createTimeMs; on a full tie the later in the list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestsToChangeContentQuality {

    /**
     * Null until assigned through setId; while it is null, ordering falls back to createTimeMs.
     */
    private Long id;
    private QualityContentType qualityContentType;
    private ContentQualityEnum contentQualityEnumOld = ContentQualityEnum.UNDEFINED;
    private ContentQualityEnum contentQualityEnumNew = ContentQualityEnum.UNDEFINED;
    private long createTimeMs;

    public RequestsToChangeContentQuality() {
    }

    public RequestsToChangeContentQuality(QualityContentType qualityContentType, ContentQualityEnum contentQualityEnumOld,
                                          ContentQualityEnum contentQualityEnumNew, long createTimeMs) {
        this.qualityContentType = qualityContentType;
        this.contentQualityEnumOld = contentQualityEnumOld;
        this.contentQualityEnumNew = contentQualityEnumNew;
        this.createTimeMs = createTimeMs;
    }

    /** One request per content category, all from oldQuality to newQuality, stamped now. */
    public static List<RequestsToChangeContentQuality> createRequestForAllContent(ContentQualityEnum oldQuality, ContentQualityEnum newQuality) {
        List<RequestsToChangeContentQuality> result = new ArrayList<>();
        // One timestamp for the whole batch, so requests made together tie on createTimeMs and are
        // ordered by id once they have one.
        long now = System.currentTimeMillis();
        for (QualityContentType type : QualityContentType.values()) {
            result.add(new RequestsToChangeContentQuality(type, oldQuality, newQuality, now));
        }
        return result;
    }

    /** The last request of the given category, or null (also for a null list). */
    public static RequestsToChangeContentQuality getRequestToChangeContentQualityByType(QualityContentType type,
                                                                                       List<RequestsToChangeContentQuality> requests) {
        RequestsToChangeContentQuality result = null;
        if (requests != null) {
            for (RequestsToChangeContentQuality request : requests) {
                // Compares the enum by identity; a null type argument therefore matches requests
                // whose category is null.
                if (request != null && request.qualityContentType == type) {
                    // A request replaces the current pick unless it is strictly older, so on a
                    // full tie the later one in the list wins. Example: ids 5 then 3 keep 5; two
                    // requests without ids and with equal times keep the second.
                    if (result == null || !isBefore(request, result)) {
                        result = request;
                    }
                }
            }
        }
        return result;
    }

    /** The last request of each category that has one, in QualityContentType order. */
    public static List<RequestsToChangeContentQuality> getLastRequestsForAllQualities(List<RequestsToChangeContentQuality> requests) {
        List<RequestsToChangeContentQuality> result = new ArrayList<>();
        // Iterating the enum values fixes the output order regardless of input order; categories
        // without a request are left out, so null or empty input gives an empty list.
        for (QualityContentType type : QualityContentType.values()) {
            RequestsToChangeContentQuality last = getRequestToChangeContentQualityByType(type, requests);
            if (last != null) {
                result.add(last);
            }
        }
        return result;
    }

    /** Ids of all requests of the category (requests without id are skipped). */
    public static List<Long> getIdsByQualityContentType(List<RequestsToChangeContentQuality> requests, QualityContentType type) {
        List<Long> result = new ArrayList<>();
        if (requests != null) {
            for (RequestsToChangeContentQuality request : requests) {
                if (request != null && request.qualityContentType == type && request.id != null) {
                    result.add(request.id);
                }
            }
        }
        return result;
    }

    /** True when first is strictly older than second. */
    protected static boolean isBefore(RequestsToChangeContentQuality first, RequestsToChangeContentQuality second) {
        // Ids decide only when both exist and differ; otherwise creation time decides, and equal
        // times give false, which lets the later list element win on ties. Example: id 7 against
        // id 9 gives true whatever the times; a null id against id 9, with times 100 and 200,
        // gives true.
        if (first.id != null && second.id != null && !first.id.equals(second.id)) {
            return first.id < second.id;
        }
        return first.createTimeMs < second.createTimeMs;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public QualityContentType getQualityContentType() { return qualityContentType; }
    public void setQualityContentType(QualityContentType qualityContentType) { this.qualityContentType = qualityContentType; }

    public ContentQualityEnum getContentQualityEnumOld() { return contentQualityEnumOld; }
    public void setContentQualityEnumOld(ContentQualityEnum contentQualityEnumOld) { this.contentQualityEnumOld = contentQualityEnumOld; }

    public ContentQualityEnum getContentQualityEnumNew() { return contentQualityEnumNew; }
    public void setContentQualityEnumNew(ContentQualityEnum contentQualityEnumNew) { this.contentQualityEnumNew = contentQualityEnumNew; }

    public long getCreateTimeMs() { return createTimeMs; }
    public void setCreateTimeMs(long createTimeMs) { this.createTimeMs = createTimeMs; }
}
