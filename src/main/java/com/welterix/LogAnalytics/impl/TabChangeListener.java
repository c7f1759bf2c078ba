package com.welterix.LogAnalytics.impl;

import cn.welterix.robot.commons.lang.thread.ThreadPoolUtils;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reloads the data behind a tab when that tab becomes selected.
 */
public class TabChangeListener implements ChangeListener{
    private LogNavbarContributionImpl logNavbar;
    private ParameterLogPanel parameterLogPanel;
    public TabChangeListener(LogNavbarContributionImpl logNavbar, ParameterLogPanel parameterLogPanel) {
        this.logNavbar = logNavbar;
        this.parameterLogPanel = parameterLogPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
        int selectedIndex = tabbedPane.getSelectedIndex();
        // Tab positions are fixed: 1 is the Welterix log list and 2 the parameter panel, so
        // reordering the pane means changing these numbers. Other indices do nothing.
        if (selectedIndex == 1) {
            // WelterixLog面板的逻辑
            // 更新Welterix日志列表
            logNavbar.updateWelterixLogList();
        } else if (selectedIndex == 2) {
            // 读取参数日志，读完后更新参数列表
            ThreadPoolUtils.newCachedThreadPool("readFile").execute(()->parameterLogPanel.readParameterLog());
        }
    }
}
