/*
 * Resolves a recipient's user id to the full User record through the identity information service.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;

public class RecipientDataExtractor {
	private IdentityInformationService identityInfoService;

	public void setIdentityInformationService(IdentityInformationService identityInfoService) {
		this.identityInfoService = identityInfoService;
	}

	public User extractUserDetails(NotificationRecipient recipient) {
		String userid = recipient.getUserid();
		return this.identityInfoService.getUser(userid);
	}
}
