package com.cyvirix.standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. Android's jar keeps a few legacy org.apache.http classes that
 * would stand in the way of the httpclient library the app ships with, so that package comes from
 * the app's own classpath.
 */
public class HostTestRunner extends RobolectricTestRunner {

	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
