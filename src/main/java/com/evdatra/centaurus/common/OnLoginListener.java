/*
 * Callback for sign-in with a user id and data map, and for sign-up.
 */
package com.evdatra.centaurus.common;

import com.evdatra.centaurus.model.UserInfo;

import java.util.HashMap;

public interface OnLoginListener {
	public boolean onSignin(final String userId, final HashMap<String, Object> info);

	public boolean onSignUp(UserInfo info);
}
