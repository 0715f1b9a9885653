// Stand-in for xUtils 2's ViewUtils: sets the @ContentView layout, fills @ViewInject fields and
// wires @OnClick methods, by reflection over the handler's class and its superclasses.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); isOwnClass(c); c = c.getSuperclass()) {
			ContentView contentView = c.getAnnotation(ContentView.class);
			if (contentView != null) {
				activity.setContentView(contentView.value());
				break;
			}
		}
		injectInto(activity, activity, null);
	}

	public static void inject(Object handler, View root) {
		injectInto(handler, null, root);
	}

	private static void injectInto(Object handler, Activity activity, View root) {
		for (Class<?> c = handler.getClass(); isOwnClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = find(activity, root, viewInject.value());
				if (view != null) {
					field.setAccessible(true);
					try {
						field.set(handler, view);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : onClick.value()) {
					View view = find(activity, root, id);
					if (view != null) {
						view.setOnClickListener(new MethodListener(handler, method));
					}
				}
			}
		}
	}

	private static View find(Activity activity, View root, int id) {
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	/** The framework's own classes carry no annotations to look for. */
	private static boolean isOwnClass(Class<?> c) {
		if (c == null) {
			return false;
		}
		String name = c.getName();
		return !(name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax."));
	}

	private static class MethodListener implements View.OnClickListener {
		private final Object handler;
		private final Method method;

		MethodListener(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(handler, v);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			}
		}
	}
}
