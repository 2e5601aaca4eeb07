package helpers;

import ru.talvovan.app_288000054413.utils.VersionChecker;

/**
 * State of the app's installation as the version check (VersionChecker) last saw it.
 */
public class SystemStateUtils
{
    /**
     * How far the server's version is ahead of this one (VersionChecker.getUpdateDiff), -1 when no
     * newer version is known.
     */
    public static int getAvailableUpdateVersion()
    {
        int diff = VersionChecker.getUpdateDiff();
        return diff > 0 ? diff : -1;
    }
}
