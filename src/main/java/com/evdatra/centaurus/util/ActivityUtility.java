/*
 * Keeps a lazily created, process-wide list of activities so they can all be closed together.
 * Callers register each activity with addActivity and drop it with removeActivity.
 * finishAllActivity calls finish on each registered activity that is not already finishing.
 */
package com.evdatra.centaurus.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity的集合类，用于结束全部的Activit
 */
public class ActivityUtility extends ArrayList<Activity> {
	private static final long serialVersionUID = -979677652892013925L;

	private static ActivityUtility list;

	private ActivityUtility() {
	}

	private static ActivityUtility getInstance() {
		if (list == null)
			list = new ActivityUtility();
		return list;
	}

	/**
	 * 结束全部的的Activity
	 */
	public static void finishAllActivity() {
		// The list stays null until the first addActivity call, so in that case there is nothing
		// to finish.
		if (list != null) {
			Iterator<Activity> itr = list.iterator();
			while (itr.hasNext()) {
				Activity act = itr.next();
				if (!act.isFinishing())
					act.finish();
			}
		}
	}

	/**
	 * 将Activity加入集合
	 * 
	 * @param act
	 *            当前要加入的Activity
	 */
	public static void addActivity(Activity act) {
		getInstance().add(act);
	}

	/**
	 * 将已销毁的Activity移出集合
	 * 
	 * @param act
	 *            已销毁的Activity
	 */
	public static void removeActivity(Activity act) {
		getInstance().remove(act);
	}

}
