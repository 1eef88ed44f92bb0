/*
 * Response listing the available content qualities, each as an alias with an id, under
 * data.contentQualities.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;
import java.util.List;

public class QualityInfoResponse extends BaseResponse{
    public QualityInfoResponse() {
        super();
        success = 1;
        data = new DataSection();
    }

    /**
     * Non-static, so it needs an enclosing response. The field initializer and the constructor
     * each create one, and the constructor's instance is the one kept.
     */
    public class DataSection{
        public List<ContentQuality> contentQualities = new ArrayList<>();

    }

    public static class ContentQuality{
        public ContentQuality(String alias, String id) {
            this.alias = alias;
            this.id = id;
        }

        public String alias = "";
        public String id = "";

    }
    public DataSection data = new DataSection();
}
