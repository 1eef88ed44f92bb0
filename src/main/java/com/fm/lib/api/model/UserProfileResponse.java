/*
 * Response model whose data is a user profile, preset to an empty UserProfile.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;
import com.fm.core.UserProfile;

public class UserProfileResponse extends BaseResponse {

    public UserProfile data = new UserProfile();

}
