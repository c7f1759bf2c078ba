/*
 * Builds a three-tab log viewer: a user-history tab filled from log_history.csv, a tab listing the
 * lines of welterix.log (both under the configured log path), and a parameter tab handled by
 * ParameterLogPanel. Files are read on pool threads. The parsed message list is swapped in whole
 * through a volatile field, and new list models are built off the Swing thread and installed with
 * invokeLater. The user list shows only messages whose type checkbox is on, capped at loadLimit
 * rows. That cap returns to 100 on any filter change or refresh and grows by 50 as the scroll
 * nears the bottom. buildUI must run before openView, because openView uses the checkboxes that
 * buildUI creates.
 */
package com.welterix.LogAnalytics.impl;

import cn.welterix.robot.commons.lang.thread.ThreadPoolUtils;
import cn.welterix.robot.plugin.contribution.navbar.NavbarContext;
import cn.welterix.robot.plugin.contribution.navbar.NavbarContribution;

import com.welterix.LogAnalytics.impl.resource.ImageHelper;
import com.welterix.LogAnalytics.impl.resource.ResourceSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * 日志分析 插件
 */
public class LogNavbarContributionImpl implements NavbarContribution {

    // 国际化配置
    private final ResourceSupport resourceSupport = new ResourceSupport();
    private JLabel detailedContent;              // 右侧详细内容标签
    private JList<Message> userLogList;          //日志历史列表
    private JList<String> welterixLogList;         //Welterix日志列表
    private JCheckBox infoBox;
    private JCheckBox warnBox;
    private JCheckBox errorBox;
    /**
     * Read by updateUserLogList when filtering; each one mirrors its checkbox and is written by
     * that checkbox's action listener or by openView.
     */
    private boolean infoIsSelected = true;       //默认全部展开
    private boolean warnIsSelected = true;
    private boolean errorIsSelected = true;
    private String logPath;
    private int loadedLogCount = 0;
    private ParameterLogPanel parameterLogPanel;
    /**
     * Cap on rows in the user list model; lowered to 100 by resetUserLogList and raised 50 at a
     * time by the scroll listener in userLogHistoryPanel.
     */
    private int loadLimit = 100;            // 初始加载数量
    /**
     * Written on a pool thread by readUserLogCSV and read from other threads. It is always
     * replaced by a new list, newest record first, and never changed in place.
     */
    private volatile List<Message> messageList = new ArrayList<>();     // 解析后的用户日志

    public LogNavbarContributionImpl(NavbarContext context) {
        // Resolved once at construction; both log files are opened relative to this absolute
        // directory.
        logPath = context.getNavbarApiProvider().getSystemAppProvider().getSystemSettings().getLogPath().getAbsolutePath();

    }

    @Override
    public void buildUI(JPanel panel) {

        panel.setLayout(new BorderLayout(10, 10));
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel userLogTab = new JPanel(new BorderLayout());
        JPanel welterixLogTab = new JPanel(new BorderLayout());
        // 初始化 parameterLogPanel
        parameterLogPanel = new ParameterLogPanel(resourceSupport, logPath);

        userLogTab.add(userLogHistoryPanel(), BorderLayout.CENTER);
        welterixLogTab.add(welterixLogSystemPanel(), BorderLayout.CENTER);
        parameterLogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10)); // 增加边距

        tabbedPane.addTab(resourceSupport.getString("userHistoryLog"), userLogTab);
        tabbedPane.addTab(resourceSupport.getString("welterixLog"), welterixLogTab);
        tabbedPane.addTab(resourceSupport.getString("parameterLog"), parameterLogPanel);
        tabbedPane.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));

        panel.add(tabbedPane, BorderLayout.CENTER);

        // 添加选项卡切换事件监听器
        TabChangeListener tabChangeListener = new TabChangeListener(this, parameterLogPanel); // 传递 parameterLogPanel
        tabbedPane.addChangeListener(tabChangeListener);

    }


    /**
     * 用户日志
     */
    private JPanel userLogHistoryPanel() {
        //顶部筛选器
        JPanel userLogPanel = new JPanel(new BorderLayout());
        //筛选器按钮容器
        Box typeFilterBox = Box.createHorizontalBox();
        //多选框
        infoBox = new JCheckBox(resourceSupport.getString("Information"));
        warnBox = new JCheckBox(resourceSupport.getString("Warning"));
        errorBox = new JCheckBox(resourceSupport.getString("Error"));
        JButton refreshButton = new JButton(resourceSupport.getString("refresh"));
        refreshButton.setBackground(new Color(0, 191, 255));
        //组装
        typeFilterBox.add(infoBox);
        typeFilterBox.add(Box.createHorizontalStrut(5));
        typeFilterBox.add(warnBox);
        typeFilterBox.add(Box.createHorizontalStrut(5));
        typeFilterBox.add(errorBox);
        typeFilterBox.add(Box.createHorizontalStrut(5));
        typeFilterBox.add(refreshButton);
        typeFilterBox.add(Box.createHorizontalStrut(5));

        // The flag is written before resetUserLogList because updateUserLogList filters by the
        // flags, not by the checkboxes.
        infoBox.addActionListener(e -> {
            infoIsSelected = infoBox.isSelected();
            resetUserLogList(); // 更新列表
        });

        warnBox.addActionListener(e -> {
            warnIsSelected = warnBox.isSelected();
            resetUserLogList(); // 更新列表
        });

        errorBox.addActionListener(e -> {
            errorIsSelected = errorBox.isSelected();
            resetUserLogList(); // 更新列表
        });

        // The refresh button rereads the CSV; the checkboxes only refilter the messages already
        // loaded.
        refreshButton.addActionListener(e -> refreshUserLogList());


        //用户历史日志
        userLogList = new JList<>();
        //设置每个Item样式
        userLogList.setCellRenderer(new UserLogListCellRenderer());
        userLogList.setFixedCellWidth(320);
        // The object isn't kept; it stays active because its constructor registers it on the list.
        // The click listener added further down is registered after it, so that listener gets
        // events directly and not through its relay.
        new FingerDragScrollListener(userLogList);

        //滚动面板
        JScrollPane userLogScrollPane = new JScrollPane();
        userLogScrollPane.setViewportView(userLogList);
        userLogScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);


        //右侧：详细日志对应的内容
        JPanel userDetailPanel = new JPanel(new BorderLayout());
        userDetailPanel.setPreferredSize(new Dimension(400, 500));
        userDetailPanel.setMinimumSize(new Dimension(400, 500));
        //顶部
        JPanel titleContainer = new JPanel(new BorderLayout());
        titleContainer.setPreferredSize(new Dimension(400, 30));
        titleContainer.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        titleContainer.setBackground(new Color(55, 190, 240));
        JLabel detailedTitleName = new JLabel(resourceSupport.getString("detailedInformation"));
        detailedTitleName.setHorizontalAlignment(JLabel.CENTER);
        detailedTitleName.setFont(new Font("Arial", Font.BOLD, 16));
        titleContainer.add(detailedTitleName, BorderLayout.CENTER);

        // 标题
        userDetailPanel.add(titleContainer, BorderLayout.NORTH);

        // 右侧内容
        detailedContent = new JLabel();
        detailedContent.setBorder(new EmptyBorder(10, 10, 10, 10));
        detailedContent.setVerticalAlignment(JLabel.TOP);
        JScrollPane userDetailScrollPane = new JScrollPane(detailedContent);
        userDetailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        userDetailPanel.add(userDetailScrollPane, BorderLayout.CENTER);


        //组装
        typeFilterBox.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        userLogPanel.add(typeFilterBox, BorderLayout.NORTH);
        userLogPanel.add(userLogScrollPane, BorderLayout.CENTER);
        userLogPanel.add(userDetailPanel, BorderLayout.EAST);
        // Stays hidden until a clicked message has non-empty detail text; CSV detail "--" is
        // turned into "" and so keeps it hidden.
        userDetailPanel.setVisible(false);

        //事件响应
        userLogList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                Message message = userLogList.getSelectedValue();
                if (message != null) {
                    String detailedText = message.getDetailed();
                    // Visibility is recomputed on every click, so picking a message with no detail
                    // hides the panel again.
                    userDetailPanel.setVisible(!detailedText.isEmpty());
                    if (!detailedText.isEmpty()) {
                        detailedText = fillLabelText(detailedContent, detailedText);
                        detailedContent.setText(detailedText);
                    }
                }
            }
        });

        // 添加滚动监听器
        JScrollBar vertical = userLogScrollPane.getVerticalScrollBar();
        // The scroll bar's accessible value property changes whenever its value changes, so this
        // runs on every scroll step.
        vertical.getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (AccessibleContext.ACCESSIBLE_VALUE_PROPERTY.equals(evt.getPropertyName())) {
                    int scrollValue = (Integer) evt.getNewValue();
                    // Maximum minus value is the distance from the top of the view to the end, so
                    // this fires near the bottom and only while the cap is below the total message
                    // count. Example: maximum 5000 and value 4400 give 600 ≤ 608, so the cap rises
                    // by 50. The total includes messages that the checkboxes hide.
                    if (vertical.getMaximum() - scrollValue <= 608 && loadLimit < messageList.size()) {
                        loadLimit = loadLimit + 50;
                        updateUserLogList(); // 当滚动到底部时加载更多日志
                    }
                }
            }
        });
        return userLogPanel;
    }



    private JPanel welterixLogSystemPanel() {
        // Welterix日志视图
        JPanel welterixLogPanel = new JPanel(new BorderLayout());
        Box welterixTypeFilterBox = Box.createHorizontalBox();
        JButton welterixRefreshButton = new JButton(resourceSupport.getString("refresh"));
        welterixRefreshButton.setBackground(new Color(0, 191, 255));
        welterixTypeFilterBox.add(welterixRefreshButton);
        welterixTypeFilterBox.add(Box.createHorizontalStrut(5));

        // The list stays empty until updateWelterixLogList runs; this button is one caller.
        welterixRefreshButton.addActionListener(e -> updateWelterixLogList());

        // 日志刷新内容
        welterixLogList = new JList<>();
        // A fixed height lets the list skip measuring each row through the renderer, which matters
        // for long files.
        welterixLogList.setFixedCellHeight(25);
        welterixLogList.setCellRenderer(new WelterixLogListCellRenderer());
        new FingerDragScrollListener(welterixLogList);

        // 滚动面板
        JScrollPane welterixLogScrollPane = new JScrollPane();
        welterixLogScrollPane.setViewportView(welterixLogList);
        welterixLogScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // 组装
        welterixTypeFilterBox.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        welterixLogPanel.add(welterixTypeFilterBox, BorderLayout.NORTH);
        welterixLogPanel.add(welterixLogScrollPane, BorderLayout.CENTER);

        return welterixLogPanel;
    }


    /**
     * 美化标签：按宽度自动换行并包装为Html
     *
     * @param detailed 详细内容（纯文本或Html）
     */
    private String fillLabelText(JLabel label, String detailed) {
        //如果是Html格式，则返回
        if (detailed.startsWith("<html>")) return detailed;

        //拼接内容
        StringBuilder builder = new StringBuilder();

        //如果没有换行符，则需要手动添加换行符
        if (!detailed.contains("<br/>") && !detailed.contains("\n")) {
            char[] chars = detailed.toCharArray();
            FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
            // For each chunk, len grows until the chars from start would be wider than 350 px or
            // pass the end. Then len-1 chars are kept and start moves past them. Example: if 30
            // chars fit and the 31st overflows, len=31, 30 chars are appended, and start advances
            // by 30.
            for (int start = 0, len = 0; start + len < detailed.length(); start = start + len - 1, len = 0) {
                while (true) {
                    ++len;
                    if (start + len > detailed.length() || fontMetrics.charsWidth(chars, start, len) > 350) {
                        break;
                    }
                }
                builder.append(chars, start, len - 1).append("<br/>");
            }
        }


        // The builder is empty only when the text already had breaks; in that case the text is
        // kept as it was.
        if (builder.length() > 0) {
            detailed = builder.toString();
        }

        builder = new StringBuilder("<html><body>");
        detailed = detailed.replace("\n", "<br/>");
        builder.append(detailed);
        builder.append("</body></html>");

        return builder.toString();
    }

    /**
     * 从CSV文件读取历史日志
     */
    private void readUserLogCSV() {
        // Each read fills a new list, which replaces the shown one once the read has ended.
        List<Message> messageList = new ArrayList<>();
        String csvFile = logPath + "/log_history.csv";
        try (Reader reader = new FileReader(csvFile);
             CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT)) {

            List<CSVRecord> records = csvParser.getRecords();
            ListIterator<CSVRecord> iterator = records.listIterator(records.size());
            while (iterator.hasPrevious()) {
                CSVRecord record = iterator.previous();
                if (record == null || record.size() < 8) {
                    System.err.println("Record does not contain enough fields: " + record);
                    continue;
                }

                String time = record.get(0);
                String name = record.get(1);
                String source = record.get(2);
                String content = record.get(5);
                String detailed = record.get(7);

                // 跳过内容为 -- 的日志
                if (content.equals("--")) {
                    continue;
                }

                // 如果 detailed 为 --，则设置为空值
                if (detailed.equals("--")) {
                    detailed = "";
                }

                LogType logType;
                // Only exact "ERROR" and "WARN" are recognised; any other level text, including
                // lower case, becomes INFO.
                switch (name) {
                    case "ERROR":
                        logType = LogType.ERROR;
                        break;
                    case "WARN":
                        logType = LogType.WARN;
                        break;
                    default:
                        logType = LogType.INFO;
                        break;
                }

                // 创建 Message 对象并添加到列表
                Message message = new Message();
                message.setTime(time);
                message.setLogType(logType);
                message.setSource(source);
                message.setMessage(content);
                message.setDetailed(detailed);
                messageList.add(message);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also reached after an IOException. A missing or unreadable file therefore replaces the
        // shown messages with whatever was gathered before the failure.
        this.messageList = messageList;
        resetUserLogList(); // 更新用户日志列表
    }

    private List<String> readWelterixLogFile() {
        List<String> lines = new ArrayList<>();
        String welterixFile = logPath + "/welterix.log";

        try (BufferedReader reader = new BufferedReader(new FileReader(welterixFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Reads and builds the model on a pool thread and installs it on the Swing thread, so the list
     * never shows a half-filled model. Each call rereads the whole file.
     */
    public void updateWelterixLogList() {
        ThreadPoolUtils.newCachedThreadPool("readFile").execute(() -> {
            List<String> welterixList = readWelterixLogFile();
            DefaultListModel<String> welterixListModel = new DefaultListModel<>();
            for (String text : welterixList) {
                welterixListModel.addElement(text);
            }
            SwingUtilities.invokeLater(() -> welterixLogList.setModel(welterixListModel));
        });
    }

    public void resetUserLogList() {
        loadLimit = 100; // 重置加载数量
        updateUserLogList(); // 更新列表
    }

    /**
     * The read is asynchronous, so resetUserLogList here redraws the current messages at once.
     * readUserLogCSV resets again with the new messages when it finishes.
     */
    public void refreshUserLogList() {
        ThreadPoolUtils.newCachedThreadPool("readFile").execute(this::readUserLogCSV);
        resetUserLogList();
    }

    @Override
    public void openView() {
        System.out.println("正在打开历史日志");
        // setSelected fires no ActionEvent, so the checkbox listeners do not run here and the
        // flags below are set explicitly. The list is filled when the background read completes.
        ThreadPoolUtils.newCachedThreadPool("readFile").execute(this::readUserLogCSV);
        // 初始化时，复选框全部选中
        infoBox.setSelected(true);
        warnBox.setSelected(true);
        errorBox.setSelected(true);
        // 初始化时，所有日志全部展开
        infoIsSelected = true;
        warnIsSelected = true;
        errorIsSelected = true;
    }

    /**
     * Rebuilds the model from a copy of the current list. The selected row index is captured first
     * and restored after the swap. Because it is restored by position, after a reload the same row
     * number may hold a different message.
     */
    private void updateUserLogList() {
        DefaultListModel<Message> filteredLogListModel = new DefaultListModel<>();
        int index = userLogList.getSelectedIndex();
        int addedCount = 0;
        List<Message> messages = new ArrayList<>(this.messageList);
        for (Message message : messages) {
            if ((infoIsSelected && message.getLogType() == LogType.INFO) ||
                    (warnIsSelected && message.getLogType() == LogType.WARN) ||
                    (errorIsSelected && message.getLogType() == LogType.ERROR)) {
                filteredLogListModel.addElement(message);
                addedCount++;
                // Stops once loadLimit matching rows are added. Rows that don't match don't
                // count.
                if (addedCount >= loadLimit) {
                    break;
                }
            }
        }
        // The model is installed on the Swing thread because this method is also reached from the
        // pool thread in readUserLogCSV.
        SwingUtilities.invokeLater(() -> {
            userLogList.setModel(filteredLogListModel);
            userLogList.repaint();
            userLogList.setSelectedIndex(index);
        });
    }

    @Override
    public void closeView() {

        System.out.println("正在关闭历史日志");
    }


    /**
     * Welterix日志显示
     */
    private static class WelterixLogListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String text = value.toString();
            if (text.contains("WARN")) {
                label.setForeground(new Color(255, 216, 0));
            } else if (text.contains("ERROR")) {
                label.setForeground(new Color(244, 7, 7));
            } else {
                label.setForeground(list.getForeground());
            }
            // 转义HTML字符，替换空格与制表符
            text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            text = text.replaceAll(" ", "&emsp;");
            // Each tab becomes two em spaces, for example "a\tb" renders as "a&emsp;&emsp;b".
            text = text.replaceAll("\\t", "&emsp;&emsp;");
            label.setText("<html>" + text + "</html>");
            if (isSelected) {
                label.setBackground(new Color(205, 239, 255));
            }
            return label;
        }
    }


    /**
     * 用户日志显示
     */
    private static class UserLogListCellRenderer extends DefaultListCellRenderer {


        /**
         * Scaled once, to 25×25, when the renderer is created, not on every row.
         */
        private ImageIcon infoIcon = resizeImageIcon(ImageHelper.loadImage("information.png"),25,25);
        private ImageIcon warnIcon = resizeImageIcon(ImageHelper.loadImage("warning.png"), 25, 25);
        private ImageIcon errorIcon = resizeImageIcon(ImageHelper.loadImage("error.png"), 25, 25);


        // 调整原始图像大小
        private ImageIcon resizeImageIcon(ImageIcon icon, int width, int height) {
            Image img = icon.getImage();
            Image newImg = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            return new ImageIcon(newImg);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            //容器
            JPanel panel = new JPanel(new BorderLayout());
            //内容
            Box box = Box.createHorizontalBox();
            //图标
            JLabel iconLabel = new JLabel();
            Message message = (Message) value;
            switch (message.getLogType()) {
                case WARN:
                    iconLabel.setIcon(warnIcon);
                    break;
                case ERROR:
                    iconLabel.setIcon(errorIcon);
                    break;
                default:
                    iconLabel.setIcon(infoIcon);
                    break;
            }
            box.add(iconLabel);
            box.add(Box.createHorizontalStrut(10)); // 调整间距

            //描述信息
            JLabel timeLabel = new JLabel();
            timeLabel.setText(message.getTime());
            box.add(timeLabel);
            box.add(Box.createHorizontalStrut(10));

            //事件级别
            JLabel typeLabel = new JLabel();

            // 保持间距一致
            String type = "";
            // Any type other than WARN or ERROR takes the default branch and gets the six-space
            // padding used for INFO.
            switch (message.getLogType()) {
                case WARN:
                    type = "<html><body>" + message.getLogType() + "&nbsp;&nbsp;&nbsp;</body></html>";
                    break;
                case ERROR:
                    type = message.getLogType().toString();
                    break;
                default:
                    type = "<html><body>" + message.getLogType() + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</body></html>";
                    break;
            }
            typeLabel.setText(type);
            box.add(typeLabel);
            box.add(Box.createHorizontalStrut(10));

            //来源
            JLabel sourceLabel = new JLabel();
            sourceLabel.setText(message.getSource());
            box.add(sourceLabel);
            box.add(Box.createHorizontalStrut(10));

            //简要内容
            JLabel messageLabel = new JLabel();

            messageLabel.setText("<html><body width='310'>" + message.getMessage() + "</body></html>");
            box.add(messageLabel);


            panel.add(box, BorderLayout.WEST);
            if (isSelected) {
                panel.setBackground(new Color(205, 239, 255));
            } else {
                panel.setBackground(new Color(240, 240, 240));
            }
            panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));

            return panel;
        }

    }
}
