// Stand-in for the controller UI's plug-in API, which can't be had: only the members that the
// plug-in calls.
package cn.welterix.robot.plugin.contribution.navbar;

import javax.swing.ImageIcon;

/**
 * What the host gives a navbar entry when it configures it.
 */
public interface NavbarContext {
    void setNavbarIcon(ImageIcon icon);

    void setNavbarName(String name);

    NavbarApiProvider getNavbarApiProvider();
}
