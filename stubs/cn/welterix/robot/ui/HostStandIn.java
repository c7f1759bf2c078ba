// Stand-in for the controller's touch-screen UI, which can't be had: a window with a navbar that
// shows the plug-ins' entries, and nothing more.
package cn.welterix.robot.ui;

import cn.welterix.robot.plugin.contribution.navbar.NavbarContribution;
import cn.welterix.robot.plugin.contribution.navbar.NavbarService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ServiceLoader;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Starts the host: {@code args[0]} is the log folder that its system settings give.
 */
public class HostStandIn {

    public static void main(String[] args) {
        File logFolder = new File(args[0]);
        SwingUtilities.invokeLater(() -> show(logFolder));
    }

    private static void show(File logFolder) {
        JFrame frame = new JFrame("Robot controller (stand-in)");
        JPanel navbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel content = new JPanel(new GridLayout(1, 0));
        for (NavbarService service : ServiceLoader.load(NavbarService.class)) {
            HostNavbarContext context = new HostNavbarContext(logFolder);
            service.configure(context);
            JToggleButton button = new JToggleButton(context.getNavbarName(), context.getNavbarIcon());
            JPanel panel = new JPanel();
            NavbarContribution[] contribution = new NavbarContribution[1];
            button.addActionListener(e -> {
                if (button.isSelected()) {
                    // The first press builds the view.
                    if (contribution[0] == null) {
                        contribution[0] = service.createContribution();
                        contribution[0].buildUI(panel);
                    }
                    content.add(panel);
                    contribution[0].openView();
                } else {
                    content.remove(panel);
                    contribution[0].closeView();
                }
                content.revalidate();
                content.repaint();
            });
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    if (button.isSelected()) {
                        contribution[0].closeView();
                    }
                }
            });
            navbar.add(button);
        }
        frame.add(navbar, BorderLayout.NORTH);
        frame.add(content, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // About the controller's screen: the user history list loads more rows on scroll only while
        // it shows at most about 600 px.
        frame.setSize(1280, 700);
        frame.setVisible(true);
    }
}
