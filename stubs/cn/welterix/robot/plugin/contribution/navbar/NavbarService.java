// Stand-in for the controller UI's plug-in API, which can't be had: only the members that the
// plug-in calls.
package cn.welterix.robot.plugin.contribution.navbar;

/**
 * A navbar entry. The host finds it with {@link java.util.ServiceLoader}.
 */
public interface NavbarService {
    void configure(NavbarContext context);

    NavbarContribution createContribution();
}
