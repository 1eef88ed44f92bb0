/*
 * Response model that carries a single license key string at the top level.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;

public class LicenseKeyResponse extends BaseResponse {

    public String key;

}
