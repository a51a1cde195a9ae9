/*
 * Static Swing helpers for the debugger UI: drawing embossed text, showing standard option
 * dialogs, building tool buttons, floating buttons and menu items, placing windows, toggling a
 * tool bar and loading icons from the classpath. The methods share no state, and each one builds
 * or changes only what it is given. In the overloads that take an Action, an explicitly passed
 * icon, text or tooltip replaces what the Action supplies.
 */
package com.tordetix.gtl.debugger.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class GUIUtils {
    /**
     * Draws s with its top at y, so the baseline is y + hFont. A one-pixel offset copy goes down
     * first: light gray shifted left and down when raised, white shifted right and down when
     * sunken. The text in c is then painted over it, so the order of the two drawString calls
     * matters. A null Graphics or string draws nothing.
     */
    public static void draw3dString(int x, int y, String s, Color c, int hFont, Graphics g, boolean raised) {
        if (g != null && s != null) {
            if (raised) { //上凸
                g.setColor(Color.lightGray);
                g.drawString(s, x-1, y+hFont+1);
                g.setColor(c);
                g.drawString(s, x, y+hFont);
            } else { //下凹
                g.setColor(Color.white);
                g.drawString(s, x+1, y+hFont+1);
                g.setColor(c);
                g.drawString(s, x, y+hFont);
            }
        }
    }

    public static void showErrorDialog(Component comp, String msg) {
        JOptionPane.showMessageDialog(comp, msg, "错误", JOptionPane.ERROR_MESSAGE);
    }
    
    public static void showMessageDialog(Component comp, String msg, String title) {
        JOptionPane.showMessageDialog(comp, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Returns true only for the Yes button; both No and closing the dialog give false.
     */
    public static boolean showYesNoDialog(Component comp, String msg, String title) {
    	int ret;
        ret = JOptionPane.showConfirmDialog(comp, msg, title, JOptionPane.YES_NO_OPTION);
        if (ret == JOptionPane.YES_OPTION) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Closing the dialog without choosing gives CLOSED_OPTION, which is folded into CANCEL_OPTION
     * here, so callers only test three values.
     */
    public static int showYesNoCancelDialog(Component comp, String msg, String title) {
    	int ret;
        ret = JOptionPane.showConfirmDialog(comp, msg, title, JOptionPane.YES_NO_CANCEL_OPTION);
        if (ret == JOptionPane.YES_OPTION || ret == JOptionPane.NO_OPTION) {
        	return ret;
        } else {
        	return JOptionPane.CANCEL_OPTION;
        }
    }
    
    public static JButton createToolButton(ImageIcon image, String toolTip, String cmd) {
        JButton btn = new JButton();
        btn.setIcon(image);
        btn.setToolTipText(toolTip);
        btn.setActionCommand(cmd);
        return btn;
    }

    /**
     * The Action supplies the listener, enablement and command; setting the icon afterwards
     * replaces any icon the Action provides.
     */
    public static JButton createToolButton(ImageIcon image, String toolTip, Action action) {
        JButton btn = new JButton(action);
        btn.setIcon(image);
        btn.setToolTipText(toolTip);
        return btn;
    }
    
    /**
     * Gives a flat button with FloatButtonUI and FloatButtonBorder, rollover on and no focus ring.
     * The next three overloads differ only in taking an Action instead of a command string, or in
     * passing custom insets to the border.
     */
    public static JButton createFloatingButton(ImageIcon icon, String cmd, String toolTip) {
        JButton btn = new JButton(icon);
        btn.setRolloverEnabled(true);
        btn.setFocusPainted(false);
        btn.setUI(FloatButtonUI.getUI());
        btn.setBorder(FloatButtonBorder.getBorder());
        btn.setActionCommand(cmd);
        btn.setToolTipText(toolTip);
        return btn;
    }
    
    public static JButton createFloatingButton(ImageIcon icon, Action action, String toolTip) {
        JButton btn = new JButton(action);
        btn.setIcon(icon);
        btn.setRolloverEnabled(true);
        btn.setFocusPainted(false);
        btn.setUI(FloatButtonUI.getUI());
        btn.setBorder(FloatButtonBorder.getBorder());
        btn.setToolTipText(toolTip);
        return btn;
    }

    public static JButton createFloatingButton(ImageIcon icon, String cmd, String toolTip, Insets insets) {
        JButton btn = new JButton(icon);
        btn.setRolloverEnabled(true);
        btn.setFocusPainted(false);
        btn.setUI(FloatButtonUI.getUI());
        btn.setBorder(FloatButtonBorder.getBorder(insets));
        btn.setActionCommand(cmd);
        btn.setToolTipText(toolTip);
        return btn;
    }
    
    public static JButton createFloatingButton(ImageIcon icon, Action action, String toolTip, Insets insets) {
        JButton btn = new JButton(action);
        btn.setIcon(icon);
        btn.setRolloverEnabled(true);
        btn.setFocusPainted(false);
        btn.setUI(FloatButtonUI.getUI());
        btn.setBorder(FloatButtonBorder.getBorder(insets));
        btn.setToolTipText(toolTip);
        return btn;
    }
    
    /**
     * A mnemonic of ' ' means no mnemonic, and a null image leaves the icon unset; the other
     * createMenuItem overloads follow the same rules.
     */
    public static JMenuItem createMenuItem(String name, char mnemonic, String cmd, ImageIcon image) {
        JMenuItem item = new JMenuItem(name);
        if (mnemonic != ' ') {
            item.setMnemonic(mnemonic);
        }
        if (image != null) {
            item.setIcon(image);
        }
        item.setActionCommand(cmd);
        return item;
    }

    /**
     * The name is set after construction, so it replaces the Action's own name; with a null image
     * the Action's icon, if any, stays.
     */
    public static JMenuItem createMenuItem(String name, char mnemonic, Action action, ImageIcon image) {
        JMenuItem item = new JMenuItem(action);
        item.setText(name);
        if (mnemonic != ' ') {
            item.setMnemonic(mnemonic);
        }
        if (image != null) {
            item.setIcon(image);
        }
        return item;
    }

    /**
     * Builds the plain item first and then adds an accelerator from the key code and modifier
     * mask, e.g. KeyEvent.VK_F5 with mask 0 for a bare F5.
     */
    public static JMenuItem createMenuItem(String name, char mnemonic, String cmd, int acclKey, int acclMask, ImageIcon image) {
        JMenuItem item = createMenuItem(name, mnemonic, cmd, image);
        item.setAccelerator(KeyStroke.getKeyStroke(acclKey, acclMask));
        return item;
    }

    public static JMenuItem createMenuItem(String name, char mnemonic, Action action, int acclKey, int acclMask, ImageIcon image) {
        JMenuItem item = createMenuItem(name, mnemonic, action, image);
        item.setAccelerator(KeyStroke.getKeyStroke(acclKey, acclMask));
        return item;
    }

    public static JMenuItem createMenuItem(String name, char mnemonic, String cmd, boolean selected, ImageIcon image) {
        JMenuItem item = new JCheckBoxMenuItem(name, selected);
        if (mnemonic != ' ') {
            item.setMnemonic(mnemonic);
        }
        if (image != null) {
            item.setIcon(image);
        }
        item.setActionCommand(cmd);
        return item;
    }

    public static JMenuItem createMenuItem(String name, char mnemonic, Action action, boolean selected, ImageIcon image) {
        // Selection is set after construction so the given state wins over whatever the
        // Action-based constructor applied.
        JMenuItem item = new JCheckBoxMenuItem(action);
        item.setSelected(selected);
        item.setText(name);
        if (mnemonic != ' ') {
            item.setMnemonic(mnemonic);
        }
        if (image != null) {
            item.setIcon(image);
        }
        return item;
    }

    /**
     * Centres w on the whole screen using its current size, so the window should already be sized.
     * A window larger than the screen gets a negative origin.
     */
    public static void centerWindow(Window w) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension d = toolkit.getScreenSize();
        Dimension size = w.getSize();
        int x, y;
        x = (d.width - size.width) / 2;
        y = (d.height - size.height) / 2;
        w.setLocation(x, y);
    }
    
    /**
     * Centres w over comp and then keeps it on the screen. comp must be showing, because
     * getLocationOnScreen throws otherwise. Example: comp at x 100 with width 200 and a window 400
     * wide gives x = (200 - 400) / 2 + 100 = 0.
     */
    public static void centerWindow(Window w, Component comp) {
        if (comp == null) {
            centerWindow(w);
            return;
        }
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension scrSize = toolkit.getScreenSize();
        Dimension d = comp.getSize();
        Dimension size = w.getSize();
        Point p = comp.getLocationOnScreen();
        int x, y;
        x = (d.width - size.width)/2 + p.x;
        y = (d.height - size.height)/2 + p.y;
        // A negative x is moved to 0, and a window running past the right edge is pulled back so
        // its right side meets the screen edge; y is treated the same way below.
        if (x < 0) {
            x = 0;
        } else if ((x + size.width) > scrSize.width) {
            x = scrSize.width - size.width;
        }
        if (y < 0) {
            y = 0;
        } else if ((y + size.height) > scrSize.height) {
            y = scrSize.height - size.height;
        }
        w.setLocation(x, y);
    }
    
    /**
     * A tool bar floating under MetalToolBarUIEx sits inside a JDialog, so that dialog is shown or
     * hidden; otherwise the tool bar itself is toggled. Validating the parent afterwards lets the
     * surrounding layout take back or give up the space.
     */
    public static void showHideToolBar(JToolBar toolBar) {
        Component comp = null;
        if (toolBar.getUI() instanceof MetalToolBarUIEx
            && ((MetalToolBarUIEx)toolBar.getUI()).isFloating()) {
            comp = SwingUtilities.getAncestorOfClass(JDialog.class, toolBar);
        }
        if (comp == null) {
            comp = toolBar;
        }
        comp.setVisible(!comp.isVisible());
        if (comp.getParent() != null) {
            comp.getParent().validate();
        }
    }
    
    /**
     * Loads the resource through GUIUtils.class, so a name without a leading slash resolves
     * relative to this class's package. Returns null for a null name, a missing resource, an
     * IOException or empty data, so callers must handle a missing icon.
     */
    public static ImageIcon getImageIcon(String image) {
        if (image == null) {
            return null;
        }
        byte[][] buffer = new byte[1][];
        try {
            InputStream resource = GUIUtils.class.getResourceAsStream(image);
            if (resource == null) {
                return null;
            }
            BufferedInputStream in = new BufferedInputStream(resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            buffer[0] = new byte[1024];
            int n;
            // Copies the stream in chunks of up to 1024 bytes until read reports the end of the
            // stream.
            while ((n = in.read(buffer[0])) > 0) {
                out.write(buffer[0], 0, n);
            }
            in.close();
            out.flush();
            buffer[0] = out.toByteArray();
        } catch (IOException ioe) {
            return null;
        }
        if (buffer[0] == null) {
            return null;
        } else if (buffer[0].length == 0) {
            return null;
        }
        return new ImageIcon(buffer[0]);
    }
}
