/*
 * Runs each test method under Robolectric with that method's default class-loader configuration,
 * changed only so that org.apache.http is not taken into the instrumenting sandbox.
 */
package ru.solnovik.easystarttext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

// Robolectric, with org.apache.http left to httpclient: android-all's legacy copy would clash with it.
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds from the method's default configuration, so every other setting for that method
        // is kept.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
