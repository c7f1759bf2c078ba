/*
 * Loads an icon from a resource found relative to this class's package.
 */
package com.welterix.LogAnalytics.impl.resource;

import javax.swing.ImageIcon;

/**
 * 加载插件自带的图片
 */
public class ImageHelper {
    public static ImageIcon loadImage(String name) {
        return new ImageIcon(ImageHelper.class.getResource(name));
    }
}
