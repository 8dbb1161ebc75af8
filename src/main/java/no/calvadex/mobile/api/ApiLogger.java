/*
 * Holds this class's fully qualified name, exposed through getClassName for use as a log tag, plus
 * one shared ConstructorTag built in the static initializer.
 */
package no.calvadex.mobile.api;

public final class ApiLogger {

    private static final String className;

    public static final ApiLogger.ConstructorTag instance;

    public static final String getClassName() {
        return className;
    }

    private ApiLogger() {
    }

    static {
        instance = new ConstructorTag((byte) 0);
        className = ApiLogger.class.getName();
    }

    public static final class ConstructorTag {
        private ConstructorTag() {
        }

        public ConstructorTag(final byte marker) {
            this();
        }
    }
}
