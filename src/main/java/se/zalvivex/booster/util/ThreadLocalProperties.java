/*
 * Gives each thread its own Properties, created empty on first use. A thread started later gets
 * its parent's reference, so parent and child share one object.
 */
package se.zalvivex.booster.util;

import java.util.Properties;

/**
 * Per-thread properties, inherited by child threads.
 */

public final class ThreadLocalProperties {

    private static ThreadLocal<Properties> properties = new InheritableThreadLocal() {

        private static Properties newProperties() {

            return new Properties();

        }

        protected final Object initialValue() {

            return newProperties();

        }

    };

    private static String readProperty(final String key, final String defaultValue) {

        final Properties temp = properties.get();
        return temp.getProperty(key, defaultValue);

    }

    /**
     * Returns defaultValue when the calling thread's Properties has no entry for key.
     */
    public static String getProperty2(final String key, final String defaultValue) {

        return readProperty(key, defaultValue);

    }

}
