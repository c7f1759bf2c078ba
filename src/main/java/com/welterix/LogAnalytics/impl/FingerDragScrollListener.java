/*
 * Turns mouse drags on a component into scrolling of the viewport or scroll pane that holds it.
 * The constructor detaches the component's current mouse and motion listeners and registers itself
 * in their place. It then relays moves, enters, exits, clicks, presses and releases to the
 * detached listeners in the order they were captured, but handles drags itself without relaying
 * them. A press records the pointer's screen point. Each later drag scrolls by the distance from
 * that point and then stores the new point. On a text component, a drag also collapses the
 * selection.
 */
package com.welterix.LogAnalytics.impl;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

public class FingerDragScrollListener implements MouseMotionListener, MouseListener {

    private final Component  component;
    /**
     * Snapshot taken at construction. Listeners added to the component afterwards are not in this
     * array and get events straight from the component, not through this class.
     */
    private final MouseListener[] oldMouseListeners;
    private final MouseMotionListener[] oldMouseMotionListeners;
    /**
     * Screen coordinates are used because the component moves under the pointer as it scrolls, so
     * a component-relative point would shift between events.
     */
    private Point oldDragPoint = null;

    /**
     * @param component 需要手指拖动滚动的组件（一般是JList）
     */
    public FingerDragScrollListener(Component component) {
        this.component = component;
        // Read before removal so the original listeners can still be fed events through this
        // object.
        this.oldMouseListeners = component.getMouseListeners();
        this.oldMouseMotionListeners = component.getMouseMotionListeners();
        // 移除旧的鼠标事件监听器
        for (MouseListener oldMouseListener : this.oldMouseListeners) {
            component.removeMouseListener(oldMouseListener);
        }
        for (MouseMotionListener oldMouseMotionListener : this.oldMouseMotionListeners) {
            component.removeMouseMotionListener(oldMouseMotionListener);
        }
        // 添加新的鼠标事件监听器
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // 进行拖动滚动
        if (this.component.getParent() instanceof JViewport) {
            // Covers a drag that arrives with no prior press: the anchor becomes the current
            // point, so that first drag scrolls by zero.
            if (this.oldDragPoint == null) {
                this.oldDragPoint = e.getLocationOnScreen();
            }
            // Old minus new, so content follows the finger. Example: a press at y=500 followed by
            // a drag to y=480 gives deltaY=20, which raises the vertical scroll value by 20.
            int deltaX = this.oldDragPoint.x - e.getLocationOnScreen().x;
            int deltaY = this.oldDragPoint.y - e.getLocationOnScreen().y;
            JViewport jvp = (JViewport) this.component.getParent();
            if (this.component.getParent().getParent() instanceof JScrollPane) {
                JScrollPane jsp = (JScrollPane) this.component.getParent().getParent();
                if (jsp.getHorizontalScrollBar() != null) {
                    int value = jsp.getHorizontalScrollBar().getValue() + deltaX;
                    // The highest valid value is maximum minus extent, and the new value is
                    // clamped to the range [0, max]. Example: maximum 1000, extent 300 and value
                    // 690+20=710 gives max=700, so the value is set to 700.
                    int max = jsp.getHorizontalScrollBar().getModel().getMaximum() - jsp.getHorizontalScrollBar().getModel().getExtent();
                    jsp.getHorizontalScrollBar().setValue((value > max) ? max : Math.max(value, 0));
                }
                if (jsp.getVerticalScrollBar() != null) {
                    int value = jsp.getVerticalScrollBar().getValue() + deltaY;
                    int max = jsp.getVerticalScrollBar().getModel().getMaximum() - jsp.getVerticalScrollBar().getModel().getExtent();
                    jsp.getVerticalScrollBar().setValue((value > max) ? max : Math.max(value, 0));
                }
            } else {
                // Without a scroll pane the view position is moved by the raw delta, with no
                // clamping.
                int newX = deltaX + jvp.getViewPosition().x;
                int newY = deltaY + jvp.getViewPosition().y;
                jvp.setViewPosition(new Point(newX, newY));
            }
            jvp.repaint();
            // Moving the anchor after every drag makes each delta incremental rather than measured
            // from the press.
            this.oldDragPoint = e.getLocationOnScreen();
        }
        // 防止选取高亮
        if (this.component instanceof JTextComponent) {
            JTextComponent jtc = (JTextComponent) this.component;
            // Setting the start to the end leaves an empty selection, so dragging to scroll does
            // not select text.
            jtc.setSelectionStart(jtc.getSelectionEnd());
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        for (MouseMotionListener oldMouseMotionListener : this.oldMouseMotionListeners) {
            oldMouseMotionListener.mouseMoved(e);
        }
    }


    @Override
    public void mouseEntered(MouseEvent e) {
        for (MouseListener oldMouseListener : this.oldMouseListeners) {
            oldMouseListener.mouseEntered(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        for (MouseListener oldMouseListener : this.oldMouseListeners) {
            oldMouseListener.mouseExited(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        for (MouseListener oldMouseListener : this.oldMouseListeners) {
            oldMouseListener.mouseClicked(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Reset on every press so a new gesture does not jump from the last point of the previous
        // drag.
        this.oldDragPoint = e.getLocationOnScreen();
        for (MouseListener oldMouseListener : this.oldMouseListeners) {
            oldMouseListener.mousePressed(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        for (MouseListener oldMouseListener : this.oldMouseListeners) {
            oldMouseListener.mouseReleased(e);
        }
    }
}
