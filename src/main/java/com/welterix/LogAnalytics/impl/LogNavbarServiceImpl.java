/*
 * Adds a log entry to the navigation bar: configure sets the bar's icon and localized name and
 * keeps the context, which createContribution later hands to each new LogNavbarContributionImpl.
 */
package com.welterix.LogAnalytics.impl;

import cn.welterix.robot.plugin.contribution.navbar.NavbarContext;
import cn.welterix.robot.plugin.contribution.navbar.NavbarContribution;
import cn.welterix.robot.plugin.contribution.navbar.NavbarService;

import com.welterix.LogAnalytics.impl.resource.ImageHelper;
import com.welterix.LogAnalytics.impl.resource.ResourceSupport;

public class LogNavbarServiceImpl implements NavbarService {
    /**
     * Null until configure runs, so createContribution passes null if called first.
     */
    private NavbarContext context;

    @Override
    public void configure(NavbarContext context) {
        this.context = context;
        context.setNavbarIcon(ImageHelper.loadImage("log.png"));
        context.setNavbarName(new ResourceSupport().getString("LogAnalytics"));
    }

    @Override
    public NavbarContribution createContribution() {
        return new LogNavbarContributionImpl(context);
    }
}
