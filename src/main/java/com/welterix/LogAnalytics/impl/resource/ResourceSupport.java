/*
 * Looks up text by key in the messages bundle, loaded for the default locale when constructed.
 */
package com.welterix.LogAnalytics.impl.resource;

import java.util.ResourceBundle;

/**
 * 国际化文本
 */
public class ResourceSupport {
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.welterix.LogAnalytics.impl.resource.messages");

    public String getString(String key) {
        return bundle.getString(key);
    }
}
