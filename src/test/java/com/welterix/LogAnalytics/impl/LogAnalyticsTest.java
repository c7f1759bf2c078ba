/*
 * Runs the plug-in end to end without a screen: each test writes CSV, log or properties files into
 * a temporary folder, lets the host-style context report that folder, and loads the first
 * NavbarService through ServiceLoader. open builds and opens the view on the event thread; the
 * tests then find Swing components by depth-first search and drive them with button clicks,
 * selections, synthetic mouse events and scroll-bar values. Lists may fill after the triggering
 * call returns, so each check after a load polls the model and then drains the event queue. The
 * tabs are, in order, user history, system log and parameters.
 */
package com.welterix.LogAnalytics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.welterix.robot.plugin.contribution.navbar.NavbarContribution;
import cn.welterix.robot.plugin.contribution.navbar.NavbarService;
import cn.welterix.robot.ui.HostNavbarContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.Document;
import javax.swing.text.View;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in as the host does: found with ServiceLoader, configured with the host's
 * context on a temporary log folder, built, opened, then clicked through.
 */
class LogAnalyticsTest {
    /**
     * JUnit gives each test a new empty folder; it serves as the log folder, so files written here
     * are what the plug-in reads.
     */
    @TempDir
    Path folder;

    /**
     * Both are set by open, so every helper that uses them must run after it.
     */
    private HostNavbarContext context;
    private JTabbedPane tabs;

    /**
     * Six lines: t2's detail is a quoted field spanning two lines, t4's DEBUG level is unknown,
     * t5's content is "--" and the last line is short, so only t1 to t4 become rows.
     */
    private static final String ROWS = "t1,INFO,System,x,x,powered on,x,--\n"
            + "t2,WARN,Motion,x,x,near limit,x,\"line one\nline two\"\n"
            + "t3,ERROR,Safety,x,x,protective stop,x,--\n"
            + "t4,DEBUG,Script,x,x,program started,x,--\n"
            + "t5,INFO,Script,x,x,--,x,--\n"
            + "short,row\n";

    /**
     * 300 identical INFO rows, enough to page past the first 100 and the next 50.
     */
    private static final String MANY = String.join("", Collections.nCopies(300, "t,INFO,s,x,x,m,x,--\n"));

    /**
     * Replaces any earlier file, so a test can change a file and then press Refresh.
     */
    private void write(String name, String text) throws Exception {
        Files.write(folder.resolve(name), text.getBytes("UTF-8"));
    }

    /**
     * Follows the host's order: configure, createContribution, then buildUI and openView together
     * on the event thread; the tabbed pane must be the panel's first child and the history list
     * the first JList in tab 0.
     */
    private JList<?> open(String csv) throws Exception {
        write("log_history.csv", csv);
        context = new HostNavbarContext(folder.toFile());
        NavbarService service = ServiceLoader.load(NavbarService.class).iterator().next();
        service.configure(context);
        NavbarContribution contribution = service.createContribution();
        JPanel panel = new JPanel();
        SwingUtilities.invokeAndWait(() -> {
            contribution.buildUI(panel);
            contribution.openView();
        });
        tabs = (JTabbedPane) panel.getComponent(0);
        JList<?> list = find(tabs.getComponentAt(0), JList.class).get(0);
        // Rows may arrive after openView returns; polling for any row keeps the test from reading
        // an empty list.
        waitFor(() -> list.getModel().getSize() > 0);
        return list;
    }

    /**
     * Pre-order and depth-first with the root included, so get(0) is the first match in component
     * order.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add((T) root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /**
     * Polls every 10 ms for up to 5 s and fails with "timed out" after that.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
        // Two empty round trips on the event thread let updates queued before the condition came
        // true, and any they queue in turn, run before the caller reads the UI.
        onEdt(() -> { });
        onEdt(() -> { });
    }

    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Clicks every button in the tab whose text matches exactly, so each matching toggle flips
     * once; a text with no match does nothing.
     */
    private void click(String text, int tab) throws Exception {
        for (AbstractButton button : find(tabs.getComponentAt(tab), AbstractButton.class)) {
            if (button.getText().equals(text)) {
                onEdt(button::doClick);
            }
        }
        onEdt(() -> { });
    }

    /**
     * A button-1 event at x 10 and the given y with one click; dispatchEvent delivers it to the
     * list's listeners on the calling thread.
     */
    private static void mouse(JList<?> list, int id, int y) {
        list.dispatchEvent(new MouseEvent(list, id, 0, InputEvent.BUTTON1_DOWN_MASK, 10, y, 10, y, 1, false,
                MouseEvent.BUTTON1));
    }

    /**
     * Asks the list's own renderer for the row as an unselected, unfocused cell, giving the
     * colours and texts of a plain row.
     */
    private static Component cell(JList<?> list, int index) {
        @SuppressWarnings("unchecked")
        JList<Object> objects = (JList<Object>) list;
        return objects.getCellRenderer().getListCellRendererComponent(objects, objects.getModel().getElementAt(index),
                index, false, false);
    }

    /**
     * Joins the texts of every label in the cell, in find order, with "|"; "ERROR|Safety" thus
     * means the level label is directly followed by the source label.
     */
    private static String rendered(JList<?> list, int index) {
        return find(cell(list, index), JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining("|"));
    }

    /**
     * Each element is read as a Message, so the model must hold Message objects; a null level
     * shows as "null".
     */
    private static List<String> levels(JList<?> list) {
        List<String> levels = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            levels.add(String.valueOf(((Message) list.getModel().getElementAt(i)).getLogType()));
        }
        return levels;
    }

    @Test
    void navbarEntryIsConfiguredAndReadsTheSettingsLogFolder() throws Exception {
        JList<?> list = open(ROWS);
        assertEquals("Log Analytics", context.getNavbarName());
        assertNotNull(context.getNavbarIcon());
        assertEquals(3, tabs.getTabCount());
        assertEquals("User History Log", tabs.getTitleAt(0));
        // The short row and the row whose content is "--" are dropped, leaving four.
        assertEquals(4, list.getModel().getSize());
    }

    @Test
    void userHistoryRowsShowNewestFirstWithTheirColumns() throws Exception {
        JList<?> list = open(ROWS);
        String first = rendered(list, 0);
        // t4 is the last kept row yet is shown first, and its DEBUG level is rendered as INFO.
        assertTrue(first.contains("t4") && first.contains("INFO") && first.contains("Script")
                && first.contains("program started"), first);
        assertTrue(rendered(list, 1).contains("ERROR|Safety"));
        assertNotNull(find(cell(list, 0), JLabel.class).get(0).getIcon());
    }

    @Test
    void csvRulesSkipShortAndEmptyContentRowsAndTreatUnknownLevelsAsInfo() throws Exception {
        JList<?> list = open(ROWS);
        // Newest first: t4 (DEBUG read as INFO), t3, t2, t1; t2's two-line quoted detail stays one
        // row.
        assertEquals(Arrays.asList("INFO", "ERROR", "WARN", "INFO"), levels(list));
        assertEquals("t1", ((Message) list.getModel().getElementAt(3)).getTime());
    }

    @Test
    void levelFilterHidesAndShowsRowsAndRefreshRereads() throws Exception {
        JList<?> list = open(ROWS);
        // Level buttons toggle: pressing Warning hides the WARN row and keeps the other three in
        // order.
        click("Warning", 0);
        assertEquals(Arrays.asList("INFO", "ERROR", "INFO"), levels(list));
        click("Error", 0);
        click("Information", 0);
        assertEquals(0, list.getModel().getSize());
        // With Error and Information also off, pressing Warning again brings back only the WARN
        // row.
        click("Warning", 0);
        assertEquals(Arrays.asList("WARN"), levels(list));
        // Refresh must reread the file and keep the filter, giving t6 and t2.
        write("log_history.csv", ROWS + "t6,WARN,Motion,x,x,again,x,--\n");
        click("Refresh", 0);
        waitFor(() -> list.getModel().getSize() == 2);
    }

    /**
     * The detail text is the first label in tab 0 whose parent is a scroll pane's viewport.
     */
    private JLabel detail() {
        return find(tabs.getComponentAt(0), JLabel.class).stream()
                .filter(label -> label.getParent() instanceof JViewport).findFirst().get();
    }

    private static void clickRow(JList<?> list, int index) throws Exception {
        // The list's own press handler, which selects the row, needs a screen: the test selects it.
        onEdt(() -> {
            list.setSelectedIndex(index);
            // The click lands 5 px below the row's top edge, inside that row.
            mouse(list, MouseEvent.MOUSE_CLICKED, list.getCellBounds(index, index).y + 5);
        });
    }

    @Test
    void clickingARowShowsItsDetailAndDashesHideIt() throws Exception {
        JList<?> list = open(ROWS);
        // Label, viewport, scroll pane, then the panel that holds them: that third ancestor is
        // what shows and hides.
        Component detailPanel = detail().getParent().getParent().getParent();
        assertFalse(detailPanel.isVisible());
        // Row 2 is t2, the only row with a real detail.
        clickRow(list, 2);
        assertTrue(detailPanel.isVisible());
        assertEquals("<html><body>line one<br/>line two</body></html>", detail().getText());
        // Row 1 is t3, whose "--" detail hides the panel again.
        clickRow(list, 1);
        assertFalse(detailPanel.isVisible());
    }

    @Test
    void longDetailWithoutNewlinesIsWrapped() throws Exception {
        // 40 words of 9 letters joined by 39 spaces: 399 characters with no newline.
        String longText = String.join(" ", Collections.nCopies(40, "collision"));
        clickRow(open("t1,ERROR,Safety,x,x,stop,x," + longText + "\n"), 0);
        String text = detail().getText();
        assertTrue(text.startsWith("<html><body>") && text.endsWith("</body></html>"), text);
        // 12 and 14 are the lengths of "<html><body>" and "</body></html>"; what remains splits at
        // each <br/>.
        String[] lines = text.substring(12, text.length() - 14).split("<br/>");
        assertTrue(lines.length > 2);
        // Joined with nothing, the lines give back the text exactly, so wrapping only inserts
        // breaks and keeps every space.
        assertEquals(longText, String.join("", lines));
        for (String line : lines) {
            assertTrue(detail().getFontMetrics(detail().getFont()).stringWidth(line) <= 350, line);
        }
    }

    /**
     * Without a screen the scroll pane has no size; setting 400 x 600 and laying it out gives the
     * vertical bar a real range. The list's parent is the viewport, its grandparent the scroll
     * pane.
     */
    private static JScrollBar laidOut(JList<?> list) throws Exception {
        JScrollPane pane = (JScrollPane) list.getParent().getParent();
        onEdt(() -> {
            pane.setSize(400, 600);
            pane.doLayout();
        });
        return pane.getVerticalScrollBar();
    }

    @Test
    void listLoadsAHundredRowsThenFiftyMoreOnScrollAndResetsOnFilterChange() throws Exception {
        JList<?> list = open(MANY);
        // Only the first 100 of 300 rows are loaded at first.
        assertEquals(100, list.getModel().getSize());
        JScrollBar bar = laidOut(list);
        // Stopping 700 below the maximum leaves the view short of the end, so nothing more may
        // load.
        onEdt(() -> bar.setValue(bar.getMaximum() - 700));
        assertEquals(100, list.getModel().getSize());
        // The bar's model clamps the value to maximum minus the visible amount, the very end,
        // which must add 50 rows.
        onEdt(() -> bar.setValue(bar.getMaximum()));
        onEdt(() -> { });
        assertEquals(150, list.getModel().getSize());
        click("Warning", 0);
        // A filter change starts again at 100 rows; all rows are INFO, so all 300 still match.
        assertEquals(100, list.getModel().getSize());
    }

    @Test
    void systemLogTabReadsLinesAndColoursWarningsAndErrors() throws Exception {
        open(ROWS);
        // The last line holds < and &, which must survive rendering.
        write("welterix.log", "10:00 INFO started\n10:01 WARN near limit\n10:02 ERROR stop\nFoo.<init>&bar\n");
        JList<?> log = find(tabs.getComponentAt(1), JList.class).get(0);
        onEdt(() -> tabs.setSelectedIndex(1));
        waitFor(() -> log.getModel().getSize() == 4);
        // An INFO line keeps the list's own foreground; WARN and ERROR lines get a fixed yellow
        // and red.
        assertEquals(log.getForeground(), cell(log, 0).getForeground());
        assertEquals(new Color(255, 216, 0), cell(log, 1).getForeground());
        assertEquals(new Color(244, 7, 7), cell(log, 2).getForeground());
        // The cell renders as HTML, so the label's BasicHTML view is read back; its plain text
        // must contain the literal "<init>&bar", so those characters were escaped, not parsed as
        // markup.
        Document shown = ((View) ((JLabel) cell(log, 3)).getClientProperty(BasicHTML.propertyKey)).getDocument();
        assertTrue(shown.getText(0, shown.getLength()).contains("Foo.<init>&bar"));
        write("welterix.log", "10:03 INFO again\n");
        // Refresh on tab 1 rereads the file, leaving one line.
        click("Refresh", 1);
        waitFor(() -> log.getModel().getSize() == 1);
    }

    /**
     * Writes the properties file, selects the parameter tab and waits for its key list; open must
     * have run first.
     */
    private JList<?> parameters(String properties) throws Exception {
        write("histogram.properties", properties);
        JList<?> names = find(tabs.getComponentAt(2), JList.class).get(0);
        onEdt(() -> tabs.setSelectedIndex(2));
        waitFor(() -> names.getModel().getSize() > 0);
        return names;
    }

    /**
     * Selects key and waits for the text area to start with it; when a chart is present its
     * category column keys follow after a space, so a scalar yields just the text.
     */
    private String choose(JList<?> names, String key) throws Exception {
        JTextArea value = find(tabs.getComponentAt(2), JTextArea.class).get(0);
        @SuppressWarnings("unchecked")
        JList<String> keys = (JList<String>) names;
        onEdt(() -> keys.setSelectedValue(key, false));
        waitFor(() -> value.getText().startsWith(key));
        List<ChartPanel> charts = find(tabs.getComponentAt(2), ChartPanel.class);
        return value.getText() + (charts.isEmpty() ? ""
                : " " + charts.get(0).getChart().getCategoryPlot().getDataset().getColumnKeys());
    }

    @Test
    void parameterTabListsKeysAndChartsArrays() throws Exception {
        open(ROWS);
        JList<?> names = parameters("#2026-12-01 10:05\nspeed_joint1=[1, 2, 3, 4]\nrobotMode=3\n");
        // The comment line's text, without its "#", fills the text field.
        assertEquals("2026-12-01 10:05", find(tabs.getComponentAt(2), JTextField.class).get(0).getText());
        assertEquals(2, names.getModel().getSize());
        // Four buckets from start 0 and step 0.5: 0.0, 0.5, 1.0, 1.5, the first marked "<=" and
        // the last ">=".
        assertEquals("speed_joint1 = [1, 2, 3, 4] [<=0.0, 0.5, 1.0, >=1.5]", choose(names, "speed_joint1"));
        // A scalar value leaves no chart in the tab, so nothing is appended.
        assertEquals("robotMode = 3", choose(names, "robotMode"));
        write("histogram.properties", "#later\nrobotVoltage=[1, 2]\n");
        click("Refresh", 2);
        waitFor(() -> names.getModel().getSize() == 1);
        assertEquals("later", find(tabs.getComponentAt(2), JTextField.class).get(0).getText());
    }

    @Test
    void parameterRulesUseThePrefixStepAndSkipMalformedLines() throws Exception {
        open(ROWS);
        // "a=b=c" and "key=" are dropped, leaving two keys.
        JList<?> names = parameters("#t\nmotorTemperature_1=[5, 6, 7]\na=b=c\nkey=\ncurrent_2=[1, 2]\n");
        assertEquals(2, names.getModel().getSize());
        // Start -20 and step 15: -20 + 15 × 0, 1 and 2 give -20, -5 and 10.
        assertEquals("motorTemperature_1 = [5, 6, 7] [<=-20.0, -5.0, >=10.0]", choose(names, "motorTemperature_1"));
        // Start 0 and step 2 over two buckets: 0 and 2.
        assertEquals("current_2 = [1, 2] [<=0.0, >=2.0]", choose(names, "current_2"));
    }

    @Test
    void dragScrollsTheListWithinItsRangeAndPressesReachTheList() throws Exception {
        JList<?> list = open(MANY);
        JScrollBar bar = laidOut(list);
        onEdt(() -> {
            bar.setValue(300);
            mouse(list, MouseEvent.MOUSE_DRAGGED, 200);
            mouse(list, MouseEvent.MOUSE_DRAGGED, 180);
        });
        // Moving from y 200 to 180 pushes the content 20 px on, so 300 becomes 320.
        assertEquals(320, bar.getValue());
        // Moving the finger up by 5180 px overshoots, and the value stops at maximum minus visible
        // amount.
        onEdt(() -> mouse(list, MouseEvent.MOUSE_DRAGGED, -5000));
        int bottom = bar.getValue();
        assertEquals(bar.getMaximum() - bar.getVisibleAmount(), bottom);
        // A press starts the next drag from its own point and goes on to the list's own handler,
        // which selects the row and needs a screen.
        assertThrows(HeadlessException.class, () -> mouse(list, MouseEvent.MOUSE_PRESSED, 5000));
        // The press set the start at 5000, so dragging to 5100 scrolls back 100 px.
        onEdt(() -> mouse(list, MouseEvent.MOUSE_DRAGGED, 5100));
        assertEquals(bottom - 100, bar.getValue());
        // A huge downward move stops at 0.
        onEdt(() -> mouse(list, MouseEvent.MOUSE_DRAGGED, 50000));
        assertEquals(0, bar.getValue());
        // The first list of each of the three tabs carries the drag listener.
        for (int tab = 0; tab < 3; tab++) {
            JList<?> any = find(tabs.getComponentAt(tab), JList.class).get(0);
            assertTrue(Arrays.stream(any.getMouseMotionListeners()).anyMatch(l -> l instanceof FingerDragScrollListener));
        }
    }
}
