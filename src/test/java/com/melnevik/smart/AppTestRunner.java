package com.melnevik.smart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric, with each test ending as the app's process would: the native library's listener
 * lists, the app's singletons and the LAN address go with it, and the next test meets a new
 * stand-in server.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
			clear(loader.loadClass("weltaRia.pkg.clientJNI"), null);
			clear(loader.loadClass("com.melnevik.device.NotifyParser"), "m_notify");
			clear(loader.loadClass("com.melnevik.smart.messages.IMDataSender"), "instance");
			clear(loader.loadClass("com.melnevik.smart.activitys.Alarmservice"), "instance");
			clear(loader.loadClass("com.melnevik.smart.activitys.MyAppContext"), "lanIpaddr");
			loader.loadClass("standin.CloudServer").getMethod("reset").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.afterTest(method, bootstrappedMethod);
	}

	/** Empties the class's static collections, or sets the one static field named to null. */
	private static void clear(Class<?> c, String field) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()))
				continue;
			f.setAccessible(true);
			if (field == null && f.get(null) instanceof Collection)
				((Collection<?>) f.get(null)).clear();
			else if (f.getName().equals(field))
				f.set(null, null);
		}
	}
}
