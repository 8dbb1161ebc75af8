/*
 * Exposes the class's fully qualified name through a static getter, plus a companion instance
 * whose byte-taking constructor only forwards to the private one.
 */
package no.calvadex.mobile.favorites;

public final class Constants {
    public static final Companion companion = new Companion((byte)0);
    private static final String className = Constants.class.getName();

    public static final String getClassName() {
        return className;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
