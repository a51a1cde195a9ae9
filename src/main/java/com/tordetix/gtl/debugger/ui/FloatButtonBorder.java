/*
 * Border for flat buttons that stays invisible until the mouse rolls over an enabled button. It
 * then draws a raised 3D rectangle, or a lowered one while the button is pressed and armed.
 * Instances are shared: getBorder() returns one lazily created default with 3-pixel insets, and
 * getBorder(Insets) reuses a pooled border with equal insets.
 */
package com.tordetix.gtl.debugger.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class FloatButtonBorder extends AbstractBorder implements UIResource {
    protected static Insets defaultBorderInsets = new Insets(3,3,3,3);
    protected static FloatButtonBorder borderSingleton = null;
    protected Insets borderInsets = null;
    protected static ArrayList instancePool = null;

	public FloatButtonBorder() { }
	public FloatButtonBorder(Insets insets) { borderInsets = insets; }

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{
		// The cast requires the bordered component to be a JButton.
		JButton button = (JButton)c;
        ButtonModel model = button.getModel();
		if(model.isEnabled())
			if(model.isRollover())
			{
                g.setColor(c.getBackground());
				if(model.isPressed() && model.isArmed())
					g.draw3DRect(x, y, w - 1, h - 1, false);
				else
					g.draw3DRect(x, y, w - 1, h - 1, true);
			}
	}

	public Insets getBorderInsets(Component c) {
		if (borderInsets == null)
			return defaultBorderInsets;
		else
			return borderInsets;
	}

	static public FloatButtonBorder getBorder() {
		if (borderSingleton == null)
			borderSingleton = new FloatButtonBorder();
		return borderSingleton;
	}

	static public FloatButtonBorder getBorder(Insets insets) {
		// Linear search by Insets.equals, so equal insets built separately share one border.
		if (instancePool != null) {
			for (int i=0;i<instancePool.size();i++) {
				FloatButtonBorder ret = (FloatButtonBorder)instancePool.get(i);
				if (insets.equals(ret.borderInsets))
					return ret;
			}
		}
		else instancePool = new ArrayList(1);
		FloatButtonBorder ret = new FloatButtonBorder(insets);
		instancePool.add(ret);
		return ret;
	}
}
