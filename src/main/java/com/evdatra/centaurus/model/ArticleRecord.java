/*
 * Holds one article's data in boxed fields with plain getters and setters, plus a Button that UI
 * code can attach to the record; nothing here derives one field from another.
 */
package com.evdatra.centaurus.model;

import android.widget.Button;

public class ArticleRecord {
	
	

	/**
	 * Each numeric field is a boxed Integer, so it stays null until set, and unboxing an unset
	 * value into an int throws NullPointerException.
	 */
	private Integer id;
	/**
	 * The date string and the separate day and month fields are set independently, and no code
	 * here keeps them consistent.
	 */
	private String publicDate;
	private String content;
	private Integer publicDay;
	private Integer publicMonth;
	private Integer fkType;
	private Integer state;
	
	/**
	 * Held only by reference; the record neither creates nor updates this Button.
	 */
	private Button stateBtn;
	
	
	
	
	public Button getStateBtn() {
		return stateBtn;
	}

	public void setStateBtn(Button stateBtn) {
		this.stateBtn = stateBtn;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getFkType() {
		return fkType;
	}

	public void setFkType(Integer fkType) {
		this.fkType = fkType;
	}

	public Integer getPublicMonth() {
		return publicMonth;
	}

	public void setPublicMonth(Integer publicMonth) {
		this.publicMonth = publicMonth;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getPublicDate() {
		return publicDate;
	}

	public void setPublicDate(String publicDate) {
		this.publicDate = publicDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getPublicDay() {
		return publicDay;
	}

	public void setPublicDay(Integer publicDay) {
		this.publicDay = publicDay;
	}
	
	

}
