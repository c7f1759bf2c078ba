// Stand-in for the controller UI's plug-in API, which can't be had: only the members that the
// plug-in calls.
package cn.welterix.robot.plugin.contribution.navbar;

import javax.swing.JPanel;

/**
 * The view behind a navbar entry.
 */
public interface NavbarContribution {
    void buildUI(JPanel panel);

    void openView();

    void closeView();
}
