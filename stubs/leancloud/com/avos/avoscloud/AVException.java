/*
 * Stand-in for the LeanCloud SMS code service in this project: the failure a callback gets; its
 * message is JSON with an "error" field, as LeanCloudSmsUtil reads it.
 */
package com.avos.avoscloud;

/**
 * Carries only a message, unlike LeanCloud's AVException, which also has an error code read by
 * getCode.
 */
public class AVException extends Exception {
	public AVException(String message) {
		super(message);
	}
}
