/*
 * A bean that pairs a tag ID with its display name, as one selectable value of a body attribute.
 */
package com.evdatra.centaurus.model;

/**
 * 身体特征标签项(身高、体重、体型、肤色的可选值)
 */
public class UserBodyTagItem {

	private int tagID;
	private String tagName;

	public int getTagID() {
		return tagID;
	}

	public void setTagID(int tagID) {
		this.tagID = tagID;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
}
