/*
 * Stand-in for the LeanCloud SMS code service in this project: told on the main thread whether a
 * code was right for the phone (e is null) or not.
 */
package com.avos.avoscloud;

public interface AVMobilePhoneVerifyCallback {
	void done(AVException e);
}
