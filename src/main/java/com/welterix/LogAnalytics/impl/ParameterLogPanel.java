/*
 * Swing panel that reads histogram.properties from a log folder and lets the user browse its
 * entries, with keys listed on the left and the selected value on the right, plus a bar chart for
 * bracketed array values. readParameterLog runs off the event thread, started by the refresh
 * button or by TabChangeListener. It parses into fresh maps, swaps them into the volatile fields
 * and calls updateParameterList, which posts a new list model to the EDT. Selecting a key brings
 * displayParameterValue onto the EDT, where it reads the current maps and either draws the
 * histogram or clears it.
 */
package com.welterix.LogAnalytics.impl;

import cn.welterix.robot.commons.lang.thread.ThreadPoolUtils;

import com.welterix.LogAnalytics.impl.resource.ResourceSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class ParameterLogPanel extends JPanel {
    private final ResourceSupport resourceSupport;

    private String logPath;

    /**
     * Replaced by each read, so keys dropped from the file are no longer listed; a repeated key
     * keeps the last value read.
     */
    private volatile Map<String, ParameterDataInfo> arrayData = new HashMap<>();
    /**
     * Holds keys whose value is a plain number; volatile because the reading thread swaps in new
     * maps while the EDT reads them.
     */
    private volatile Map<String, Long> singleData = new HashMap<>();

    private JList<String> parameterNameList;
    private JTextArea parameterValueArea;
    private JTextField parameterLogTime;
    /**
     * Text of the last comment line of the latest read, shown in parameterLogTime; null when the
     * file had none.
     */
    private String parameterTime;

    private JPanel histogramPanel;

    /**
     * Only builds the widgets, so the list stays empty until readParameterLog runs.
     */
    public ParameterLogPanel(ResourceSupport resourceSupport, String logPath) {
        this.resourceSupport = resourceSupport;
        this.logPath = logPath;
        initializeUI();
    }

    // 读取参数日志并存储到Map，数组值读取到ParameterDataInfo，单值读取到singleData
    public void readParameterLog() {
        // The file is looked up directly under logPath.
        String parameterFile = logPath + "/histogram.properties";
        // Each read fills new maps, which replace the shown ones once the read has ended.
        Map<String, ParameterDataInfo> arrayData = new HashMap<>();
        // These locals shadow the fields so a read in progress never changes what the list and
        // display are showing.
        Map<String, Long> singleData = new HashMap<>();
        String parameterTime = null;
        // 读取文件
        try (BufferedReader reader = new BufferedReader(new FileReader(parameterFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 跳过空行和注释
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    // 如果是注释行，解析时间信息
                    if (line.startsWith("#") && line.length() > 1) {
                        parameterTime = line.substring(1).trim();
                    }
                    continue;
                }

                // A value that itself contains "=" gives more than two parts and is skipped, and
                // "key=" gives one part because split drops trailing empty strings. "=5" still
                // passes with an empty key.
                String[] parts = line.split("=");
                if (parts.length != 2) {
                    continue; // 跳过格式不正确的行
                }

                String key = parts[0].trim();
                String value = parts[1].trim();

                if (value.startsWith("[")) {
                    // 处理数组值
                    double start = 0;
                    double step = 0;
                    // Assumes the value ends with "]", since the first and last characters are cut
                    // off. "[]" leaves one empty string, which is dropped, so the array is empty.
                    String[] values = value.substring(1, value.length() - 1).split(",");
                    List<Long> dataList = Arrays.stream(values)
                            .map(String::trim)
                            .filter(text -> values.length > 1 || !text.isEmpty())
                            .map(Long::parseLong)
                            .collect(Collectors.toList());
                    // The key's prefix picks the start and step that drawHistogram uses to label
                    // the bars; startsWith is tested in this order and the first match wins, and a
                    // key matching none keeps start 0 and step 0.
                    if (key.startsWith("speed_")) {
                        start = 0;
                        step = 0.5;
                    } else if (key.startsWith("current_")) {
                        start = 0;
                        step = 2;
                    } else if (key.startsWith("position_")) {
                        start = 0;
                        step = 1.25;
                    } else if (key.startsWith("motorTemperature_")) {
                        start = -20;
                        step = 15;
                    } else if (key.startsWith("microTemperature_")) {
                        start = -1.3;
                        step = 1;
                    } else if (key.startsWith("toolMode")) {
                        start = 0;
                        step = 1;
                    } else if (key.startsWith("robotMode")) {
                        start = 0;
                        step = 1;
                    } else if (key.startsWith("toolVoltage")) {
                        start = 0;
                        step = 5;
                    } else if (key.startsWith("toolTemperature")) {
                        start = -1.3;
                        step = 1;
                    } else if (key.startsWith("toolOutput")) {
                        start = 0;
                        step = 5;
                    } else if (key.startsWith("toolCurrent")) {
                        start = 0;
                        step = 0.1;
                    } else if (key.startsWith("masterTemperature")) {
                        start = -1.3;
                        step = 1;
                    } else if (key.startsWith("robotVoltage")) {
                        start = 0;
                        step = 5;
                    } else if (key.startsWith("robotCurrent")) {
                        start = -8;
                        step = 4;
                    } else if (key.startsWith("masterIOCurrent")) {
                        start = 0;
                        step = 10;
                    }
                    // A key seen again overwrites the earlier entry, while the same key written
                    // once as an array and once as a number lands in both maps.
                    arrayData.put(key, new ParameterDataInfo(dataList, start, step));
                } else {
                    // A non-numeric value throws NumberFormatException, which the IOException
                    // catch does not take, so the read stops there while finally still runs.
                    long singleValue = Long.parseLong(value);
                    singleData.put(key, singleValue);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file prints the trace and leaves the list empty.
            e.printStackTrace();
        } finally {
            // Runs on every exit, so a read that stopped early still replaces the old data with
            // whatever keys were parsed before the failure.
            this.arrayData = arrayData;
            this.singleData = singleData;
            this.parameterTime = parameterTime;
            // Lists the keys once the read has ended, also when a bad number ended it early.
            updateParameterList();
        }
    }


    // 初始化界面
    private void initializeUI() {
        // BorderLayout with 10-pixel gaps, holding the time bar in NORTH, the key list in WEST and
        // the values in CENTER.
        setLayout(new BorderLayout(10, 10));

        Box parameterBox = Box.createHorizontalBox();
        parameterLogTime = new JTextField();
        parameterLogTime.setEditable(false);
        parameterBox.add(parameterLogTime);
        JButton parameterRefreshButton = new JButton(resourceSupport.getString("refresh"));
        parameterRefreshButton.setBackground(new Color(0, 191, 255));
        parameterBox.add(parameterRefreshButton);
        parameterBox.add(Box.createHorizontalStrut(5));
        parameterBox.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        add(parameterBox, BorderLayout.NORTH);
        // The button starts a fresh read on another thread rather than blocking the EDT.
        parameterRefreshButton.addActionListener(e -> refreshParameterList());

        // 左侧参数名列表面板
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setPreferredSize(new Dimension(300, 800));
        parameterNameList = new JList<>();
        parameterNameList.setCellRenderer(new ParameterLogListCellRenderer());
        JScrollPane nameScrollPane = new JScrollPane(parameterNameList);
        new FingerDragScrollListener(parameterNameList);
        leftPanel.add(nameScrollPane, BorderLayout.CENTER);

        // 右侧参数值面板
        JPanel rightPanel = new JPanel(new BorderLayout());
        histogramPanel = new JPanel(new BorderLayout());
        rightPanel.add(histogramPanel, BorderLayout.NORTH);
        parameterValueArea = new JTextArea();
        parameterValueArea.setSize(400, 400);
        parameterValueArea.setEditable(false);
        rightPanel.add(parameterValueArea, BorderLayout.CENTER);
        parameterValueArea.setFont(new Font("arial", Font.PLAIN, 18));

        // 将左右面板添加到主面板
        add(leftPanel, BorderLayout.WEST);
        add(rightPanel, BorderLayout.CENTER);

        // 添加监听器
        parameterNameList.addListSelectionListener(e -> {
            // Skips the interim events fired while the selection is still being dragged, so only
            // the final choice is shown.
            if (!e.getValueIsAdjusting()) {
                String selectedKey = parameterNameList.getSelectedValue();
                // Null when nothing is selected, e.g. after updateParameterList installs a new
                // model.
                if (selectedKey != null) {
                    // 使用线程池启动线程
                    ThreadPoolUtils.newCachedThreadPool("displayParameter")
                            .execute(() -> SwingUtilities.invokeLater(() -> displayParameterValue(selectedKey)));
                }
            }
        });
    }

    // 更新参数列表
    public void updateParameterList() {
        // Built on the calling thread, usually the reader, and only installed on the EDT; array
        // keys come first, each group in HashMap iteration order, and a key found in both maps is
        // listed twice.
        DefaultListModel<String> parameterNameListModel = new DefaultListModel<>();
        for (String key : arrayData.keySet()) {
            parameterNameListModel.addElement(key);
        }
        for (String key : singleData.keySet()) {
            parameterNameListModel.addElement(key);
        }
        SwingUtilities.invokeLater(() -> {
            // Setting a new model drops the current selection.
            parameterNameList.setModel(parameterNameListModel);
            parameterNameList.revalidate(); // 重新验证组件
            parameterNameList.repaint();    // 重绘组件
            // A null time leaves the field empty.
            parameterLogTime.setText(parameterTime);
        });
    }

    // 参数刷新按钮逻辑
    private void refreshParameterList() {
        // 读取参数日志
        ThreadPoolUtils.newCachedThreadPool("readFile").execute(this::readParameterLog);
        // Clears the shown value and chart; this may run before or after the background read
        // finishes, since the read posts its own update.
        SwingUtilities.invokeLater(() -> {
            parameterValueArea.setText(" ");
            clearHistogram();
        });
    }

    // 清空直方图
    private void clearHistogram() {
        // Posted to the EDT even when already on it, so the clearing runs in a later event rather
        // than immediately.
        SwingUtilities.invokeLater(() -> {
            histogramPanel.removeAll();
            // A blank label takes the chart's place so the panel has something to lay out.
            JLabel placeholder = new JLabel(" ", SwingConstants.CENTER);
            placeholder.setFont(new Font("Arial", Font.ITALIC, 14));
            placeholder.setForeground(Color.GRAY);
            histogramPanel.setLayout(new BorderLayout());
            histogramPanel.add(placeholder, BorderLayout.CENTER);
            histogramPanel.revalidate();
            histogramPanel.repaint();
        });
    }

    private void displayParameterValue(String key) {
        // 确保在 EDT 中执行
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> displayParameterValue(key));
            return;
        }

        // 检查传入的 key 是否有效
        if (key == null || key.isEmpty()) {
            clearHistogram(); // 清除直方图
            parameterValueArea.setText("Invalid Parameter");
            return;
        }

        // 检查 key 是否在 arrayData 中
        if (arrayData.containsKey(key)) {
            // 从 ParameterDataInfo 对象中获取值列表
            List<Long> values = arrayData.get(key).getDataList();
            // 显示直方图
            drawHistogram(key);
            // 在文本区域中显示值
            parameterValueArea.setText(key + " = " + values);
        } else if (singleData.containsKey(key)) {
            clearHistogram();
            long value = singleData.get(key);
            parameterValueArea.setText(key + " = " + value);
        } else {
            clearHistogram();
            parameterValueArea.setText("Prameter not found: " + key);
        }
    }

    /**
     * Called on the EDT from displayParameterValue, and reads the key again from arrayData, so it
     * relies on the caller having just checked that the key is present.
     */
    private void drawHistogram(String key) {
        ParameterDataInfo parameterDataInfo = arrayData.get(key);
        List<Long> dataList = parameterDataInfo.getDataList();
        double start = parameterDataInfo.getStart();
        double step = parameterDataInfo.getStep();

        // 创建数据集
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Each bar i is labelled start + step * i to one decimal, with "<=" on the first and ">="
        // on the last. motorTemperature_ with four values gives "<=-20.0", "-5.0", "10.0",
        // ">=25.0". One value gives only "<=", and an empty list gives an empty chart.
        for (int i = 0; i < dataList.size(); i++) {
            if (i == 0) {
                // String.format uses the default locale, so the decimal separator may be a comma.
                dataset.addValue(dataList.get(i), "Value", "<=" + String.format("%.1f",start + step * i));
            } else if (i == (dataList.size() - 1)) {
                dataset.addValue(dataList.get(i), "Value", ">=" + String.format("%.1f",start + step * i));
            } else {
                dataset.addValue(dataList.get(i), "Value", String.format("%.1f",start + step * i));
            }
        }

        // 创建直方图
        JFreeChart barChart = ChartFactory.createBarChart(
                " ",          // 图表标题
                " ",                  // X轴标签
                " ",                  // Y轴标签
                dataset,              // 数据集
                PlotOrientation.VERTICAL,
                false,                 // 不显示图例
                true,
                false
        );

        // 自定义绘图区域样式
        CategoryPlot plot = (CategoryPlot) barChart.getPlot();
        plot.setBackgroundPaint(new Color(240, 240, 240));  // 设置背景色
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);  // 设置Y轴网格线颜色

        // 自定义柱状图颜色
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        // Series 0 is the single "Value" row added above.
        renderer.setSeriesPaint(0, new Color(0, 191, 255));  // 设置柱状图颜色
        // Paints plain flat bars instead of the renderer's default look.
        renderer.setBarPainter(new StandardBarPainter());  // 使用标准柱状图绘制器
        ChartPanel chartPanel = new ChartPanel(barChart);
        chartPanel.setPreferredSize(new Dimension(600, 400));

        SwingUtilities.invokeLater(() -> {
            JPanel container = new JPanel(new BorderLayout());
            container.add(chartPanel, BorderLayout.CENTER);
            // Removing the old content first keeps a single chart in the panel after each
            // selection.
            histogramPanel.removeAll();
            histogramPanel.add(container, BorderLayout.CENTER);
            histogramPanel.revalidate();
            histogramPanel.repaint();
        });
    }
}
