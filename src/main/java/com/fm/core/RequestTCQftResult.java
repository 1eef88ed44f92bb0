/*
 * Pairs a stored quality-change request with a flag telling whether an update honoured it, and
 * offers static helpers over lists of such pairs. createByRequestsToChangeQuality wraps requests
 * as not honoured, setRequestResultForRequestByContentType marks those of given categories, and
 * convertToRequestsToChangeContentQualityList unwraps the requests again. Both fields are final,
 * so marking builds new objects instead of changing existing ones.
 */
package com.fm.core;

import com.fm.core.enums.QualityContentType;

import java.util.ArrayList;
import java.util.List;

/** A quality-change request ("request to change quality") with whether an update honoured it. */
public class RequestTCQftResult {

    private final RequestsToChangeContentQuality request;
    private final boolean requestResult;

    public RequestTCQftResult(RequestsToChangeContentQuality request, boolean requestResult) {
        this.request = request;
        this.requestResult = requestResult;
    }

    /** One result per request, all not yet honoured. */
    public static List<RequestTCQftResult> createByRequestsToChangeQuality(List<RequestsToChangeContentQuality> requests) {
        // A null input gives an empty list, never null.
        List<RequestTCQftResult> result = new ArrayList<>();
        if (requests != null) {
            for (RequestsToChangeContentQuality request : requests) {
                result.add(new RequestTCQftResult(request, false));
            }
        }
        return result;
    }

    /**
     * Unwraps every request whatever its flag; null results and results without a request are
     * dropped, so the output can be shorter than the input.
     */
    public static List<RequestsToChangeContentQuality> convertToRequestsToChangeContentQualityList(List<RequestTCQftResult> results) {
        List<RequestsToChangeContentQuality> requests = new ArrayList<>();
        if (results != null) {
            for (RequestTCQftResult result : results) {
                if (result != null && result.request != null) {
                    requests.add(result.request);
                }
            }
        }
        return requests;
    }

    /**
     * A new list where the results of requests whose category is one of the given ones are set to
     * requestResult; the others are copied unchanged.
     */
    public static List<RequestTCQftResult> setRequestResultForRequestByContentType(List<RequestTCQftResult> results,
                                                                                   List<QualityContentType> types,
                                                                                   boolean requestResult) {
        List<RequestTCQftResult> newResults = new ArrayList<>();
        if (results != null) {
            for (RequestTCQftResult result : results) {
                // A null types list matches nothing, so every result is copied as it is. Null
                // results are kept in place, which keeps positions aligned with the input list.
                if (result != null && result.request != null && types != null
                        && types.contains(result.request.getQualityContentType())) {
                    // A new object is needed because the fields are final; the input list and its
                    // elements stay untouched.
                    newResults.add(new RequestTCQftResult(result.request, requestResult));
                } else {
                    newResults.add(result);
                }
            }
        }
        return newResults;
    }

    public RequestsToChangeContentQuality getRequest() { return request; }

    public boolean isRequestResult() { return requestResult; }
}
