/*
 * Registration details for the client's place, read from the cached user profile at construction.
 */
package com.fm.lib.web_server.model;

import com.fm.core.UserProfile;
import com.fm.lib.cache.RuntimeCache;

public class RegistrationSection {
	public String place_name = "";
	public String place_number = "";
	public String client = "";
	public String address = "";

	public RegistrationSection() {
		super();

        UserProfile userProfile = RuntimeCache.getInstance().getProfile();
		// The fields are filled only when a profile with a filial exists; otherwise all four stay
		// empty strings. place_number is the filial id written in decimal, so 42 becomes "42".
		if (userProfile != null && userProfile.getFilial() != null) {
			client = userProfile.getClientName();
            place_name = userProfile.getPlaceName();
            address = userProfile.getFullAddress();
            place_number = Integer.toString(userProfile.getFilialId());
		}
	}
}
