/*
 * Stand-in for the LeanCloud SMS code service in this project: told on the main thread whether a
 * code was issued (e is null) or not.
 */
package com.avos.avoscloud;

public interface RequestMobileCodeCallback {
	void done(AVException e);
}
