// Replacement of xUtils 2 for this project: fills @ViewInject fields with findViewById and binds @OnClick methods as click listeners.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ViewUtils {

	private ViewUtils() {
	}

	/** Injects an activity from its content view. */
	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Injects a holder (fragment, adapter, dialog, ...) from the view it inflated. */
	public static void inject(Object handler, View view) {
		// The handler's own class and its app superclasses; the framework's classes hold no annotations.
		for (Class<?> type = handler.getClass(); type != null && !isFrameworkClass(type); type = type.getSuperclass()) {
			injectFields(handler, type, view);
			injectClicks(handler, type, view);
		}
	}

	private static boolean isFrameworkClass(Class<?> type) {
		String name = type.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
	}

	private static void injectFields(Object handler, Class<?> type, View root) {
		for (Field field : type.getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null || Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			View view = root.findViewById(viewInject.value());
			if (view == null) {
				continue; // the layout does not hold this id
			}
			field.setAccessible(true);
			// A view that cannot be set into its field throws here and stops the injection, unlike
			// xUtils 2, which logs the failure and moves on to the next field.
			try {
				field.set(handler, view);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException("view " + view.getClass().getName() + " does not fit field " + type.getName() + "." + field.getName(), e);
			}
		}
	}

	private static void injectClicks(final Object handler, Class<?> type, View root) {
		for (final Method method : type.getDeclaredMethods()) {
			OnClick onClick = method.getAnnotation(OnClick.class);
			if (onClick == null) {
				continue;
			}
			method.setAccessible(true);
			for (int id : onClick.value()) {
				View view = root.findViewById(id);
				if (view == null) {
					continue; // the layout does not hold this id
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invoke(method, handler, v);
					}
				});
			}
		}
	}

	private static void invoke(Method method, Object handler, View v) {
		try {
			if (method.getParameterTypes().length == 0) {
				method.invoke(handler);
			} else {
				method.invoke(handler, v);
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
