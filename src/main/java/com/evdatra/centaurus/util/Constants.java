package com.evdatra.centaurus.util;

/**
 * 一些常量
 * 
 */
public class Constants {
	/**
	 * 用于调试
	 */
	public static String DEBUG_INFO = "DEBUG_INFO"; 
	/**
	 * 分页页面大小
	 */
	public static final int PAGE_SIZE = 5;
}
