// Stand-in for the controller UI's plug-in API, which can't be had: only the members that the
// plug-in calls.
package cn.welterix.robot.plugin.system;

import java.io.File;

public interface SystemSettings {
    /**
     * The folder that the controller writes its logs to.
     */
    File getLogPath();
}
