/*
 * Shows a hint label with a black border on a pale yellow background, as a lightweight popup
 * inside the invoker's window. The wanted position is kept in screen coordinates and converted to
 * parent coordinates whenever a parent exists, so it may be set before or after show. Hiding the
 * panel removes it from the layered pane, so it has a parent only while shown.
 */
package com.tordetix.gtl.debugger.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** 显示在窗口弹出层上的提示面板 */
public class JPanelPopup extends JPanel {
    private JLabel label = new JLabel();
    private String hint = null;
    /**
     * Kept in screen coordinates so the position survives the panel being removed and added again.
     */
    private Point screenLocation = new Point();

    public JPanelPopup() {
        super(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.black));
        setBackground(new Color(0xffffe1));
        add(label, BorderLayout.CENTER);
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String msg) {
        hint = msg;
        label.setText(msg);
    }

    /** 按首选尺寸设置大小 */
    public void pack() {
        // The layered pane does not lay out its children, so without this call the panel keeps its
        // old size.
        setSize(getPreferredSize());
    }

    /** 提示左上角在屏幕上的位置，已显示时立即移动 */
    public void setLocationOnScreen(int x, int y) {
        screenLocation.setLocation(x, y);
        if (getParent() != null) {
            Point p = new Point(screenLocation);
            SwingUtilities.convertPointFromScreen(p, getParent());
            setLocation(p);
        }
    }

    /** 加入invoker所在窗口的弹出层 */
    public void show(Component invoker) {
        JLayeredPane layer = SwingUtilities.getRootPane(invoker).getLayeredPane();
        layer.add(this, JLayeredPane.POPUP_LAYER);
        // Applies the stored position again now that a parent exists to convert against.
        setLocationOnScreen(screenLocation.x, screenLocation.y);
        setVisible(true);
    }

    /** 隐藏时从弹出层移除，所以getParent()为空即表示未显示 */
    public void setVisible(boolean b) {
        super.setVisible(b);
        Container parent = getParent();
        if (!b && parent != null) {
            parent.remove(this);
            // Repaints the area the panel left so the hint disappears from the screen.
            parent.repaint(getX(), getY(), getWidth(), getHeight());
        }
    }
}
