package com.welterix.LogAnalytics.impl;

import java.util.List;

/**
 * An array value of histogram.properties: bucket i counts dataList.get(i) and is labelled
 * start + step * i.
 */
public class ParameterDataInfo {
    private final List<Long> dataList;
    private final double start;
    private final double step;

    public ParameterDataInfo(List<Long> dataList, double start, double step) {
        this.dataList = dataList;
        this.start = start;
        this.step = step;
    }

    public List<Long> getDataList() {
        return dataList;
    }

    public double getStart() {
        return start;
    }

    public double getStep() {
        return step;
    }
}
