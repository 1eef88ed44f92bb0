/*
 * Response model describing one file by item id, name, size, link and extension, kept directly
 * under item rather than under data.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;

public class FileLinkResponse extends BaseResponse {

    public FileLink item = new FileLink();

    public static class FileLink {
        public String item_id;
        public String name;
        public long size;
        public String link;
        public String extension;
    }
}
