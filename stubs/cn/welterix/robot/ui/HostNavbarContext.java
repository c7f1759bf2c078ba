// Stand-in for the controller's touch-screen UI, which can't be had: the context that it gives a
// navbar entry, whose system settings answer one log folder.
package cn.welterix.robot.ui;

import cn.welterix.robot.plugin.contribution.navbar.NavbarApiProvider;
import cn.welterix.robot.plugin.contribution.navbar.NavbarContext;

import java.io.File;

import javax.swing.ImageIcon;

public class HostNavbarContext implements NavbarContext {
    private final File logPath;
    private ImageIcon navbarIcon;
    private String navbarName;

    public HostNavbarContext(File logPath) {
        this.logPath = logPath;
    }

    @Override
    public void setNavbarIcon(ImageIcon icon) {
        this.navbarIcon = icon;
    }

    @Override
    public void setNavbarName(String name) {
        this.navbarName = name;
    }

    @Override
    public NavbarApiProvider getNavbarApiProvider() {
        return () -> () -> () -> logPath;
    }

    public ImageIcon getNavbarIcon() {
        return navbarIcon;
    }

    public String getNavbarName() {
        return navbarName;
    }
}
