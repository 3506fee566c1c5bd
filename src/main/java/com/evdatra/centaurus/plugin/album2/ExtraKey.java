package com.evdatra.centaurus.plugin.album2;

/**
 * 常量类
 * 
 * 
 */
public class ExtraKey {

	/**
	 * 进入处理逻辑时传入的本地相册名称
	 */
	public static final String LOCAL_FOLDER_NAME = "local_folder_name";

	/**
	 * 进入处理逻辑时传入的，获取最多选择图片数量
	 */
	public static final String MAX_SELECT_PHOTO_SIZE = "max_select_photo_size";
}
