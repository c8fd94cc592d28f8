package com.tallanor.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Each test is one app process, as each start is on a phone: the app keeps per-process static
 * state (the privacy shield registers its callbacks once per process), so every test method gets a
 * sandbox, and so a class loader, of its own.
 */
public class TallanorAppProcessRunner extends RobolectricTestRunner {
    public TallanorAppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
