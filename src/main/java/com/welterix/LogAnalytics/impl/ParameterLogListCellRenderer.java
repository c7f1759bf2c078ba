/*
 * Renders list cells with the default label look and replaces only the selected row's background
 * with a light blue.
 */
package com.welterix.LogAnalytics.impl;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * 参数名列表显示
 */
public class ParameterLogListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (isSelected) {
            // Foreground, font and unselected rows keep what the superclass set.
            label.setBackground(new Color(205, 239, 255));
        }
        return label;
    }
}
