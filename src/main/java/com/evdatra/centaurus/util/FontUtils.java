/*
 * Walks the view tree depth-first and gives every TextView the system sans-serif typeface.
 */
package com.evdatra.centaurus.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 统一字体: 给控件树中所有文字控件设置系统自带的无衬线字体,保留原有的粗体/斜体
 */
public class FontUtils {

	public static void setFont(View view) {
		// TextView is checked first, and it is not a ViewGroup. Subclasses such as Button and
		// EditText are covered by this branch.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface old = textView.getTypeface();
			// A TextView with no typeface set gets the NORMAL style.
			textView.setTypeface(Typeface.SANS_SERIF, old == null ? Typeface.NORMAL : old.getStyle());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(group.getChildAt(i));
			}
		}
	}
}
