/*
 * Pairs each notification kind with a fixed code string returned by getValue. main prints
 * ApplicationMsg and then its code "007".
 */
package com.evdatra.centaurus.util;

public enum NoticeType {
	Invite("001"),ExpertReply("002"),Attent("003"),Evaluate("004"),
	EvaluateToEvaluate("014"),EvaluateToClothesRoom("024"),
	EvaluateAll("A4"),
	Praise("005"),PraiseToEvaluate("015"),
	PraiseToClothesRoom("025"),PraiseAll("A5"),PrivateMsg("006"),ApplicationMsg("007");
	
	final String value;
	
	private NoticeType(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
	
	public static void main(String[] args){
		System.out.println(NoticeType.ApplicationMsg);
		System.out.println(NoticeType.ApplicationMsg.getValue());
	}
}
