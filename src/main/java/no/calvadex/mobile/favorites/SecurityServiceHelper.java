package no.calvadex.mobile.favorites;

/**
 * Holds the logging tag and inherits the static helpers; it cannot be instantiated.
 */
public final class SecurityServiceHelper extends SecurityServiceManager
{

    public static final Companion Companion = new Companion();

    /**
     * Fully qualified class name, used as the log tag in RestoredBackupCheck.
     */
    private static final String TAG = SecurityServiceHelper.class.getName();

    private SecurityServiceHelper()
    {
        // no instances
    }

    public static final String getTag()
    {
        return TAG;
    }

    public static final class Companion
    {
        private Companion()
        {
        }
    }
}
