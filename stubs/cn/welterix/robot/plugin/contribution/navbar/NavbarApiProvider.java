// Stand-in for the controller UI's plug-in API, which can't be had: only the members that the
// plug-in calls.
package cn.welterix.robot.plugin.contribution.navbar;

import cn.welterix.robot.plugin.system.SystemAppProvider;

public interface NavbarApiProvider {
    SystemAppProvider getSystemAppProvider();
}
