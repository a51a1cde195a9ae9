package com.tordetix.gtl.remotedebugger.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Border drawn only while an enabled button is under the mouse. It is raised normally and sunken
 * while pressed and armed.
 */
public class FloatButtonBorder extends AbstractBorder
	implements UIResource
{
	protected static Insets defaultBorderInsets = new Insets(3,3,3,3);
	protected static FloatButtonBorder borderSingleton = null;

	protected Insets borderInsets = null;
	protected static ArrayList instancePool = null;

	/**
	 * Constructor
	 */
	public FloatButtonBorder()
	{
		super();
	}

	/**
	 * Constructor
	 * @param insets 边框空白
	 */
	public FloatButtonBorder(Insets insets)
	{
		super();
		borderInsets = insets;
	}


	/**
	 * Paints the border when the button is rolled over.
	 * @param c the component for which this border is painted
	 */
	public void paintBorder(
		Component c, Graphics g, int x, int y, int w, int h)
	{
		// Only JButtons may use this border; any other component fails this cast.
		JButton button = (JButton)c;
		ButtonModel model = button.getModel();

		// Determine if there should be an additional border.
		if(model.isEnabled() && model.isRollover())
		{
			g.setColor(c.getBackground());
			if (model.isPressed() && model.isArmed())
				g.draw3DRect(x, y, w - 1, h - 1, false);
			else
				g.draw3DRect(x, y, w - 1, h - 1, true);
		}
	}

	/**
	 * Returns the insets of the border.
	 * @param c the component for which this border insets value applies
	 */
	public Insets getBorderInsets(Component c)
	{
		// Without explicit insets, the shared 3 px default is used.
		if(borderInsets == null)
			return defaultBorderInsets;
		else
			return borderInsets;
	}

	/**
	 * Shared default-inset border, created on first call.
	 */
	public static FloatButtonBorder getBorder()
	{
		if(borderSingleton == null)
		{
			borderSingleton = new FloatButtonBorder();
		}
		return borderSingleton;
	}

	/**
	 * Returns the pooled border whose insets equal the given ones, or creates and pools a new one.
	 * The Insets object is kept as passed, so changing it later changes the pooled border.
	 */
	public static FloatButtonBorder getBorder(Insets insets)
	{
		FloatButtonBorder ret;
		if(instancePool != null)
		{
			for(int i = 0; i < instancePool.size(); i++)
			{
				ret = (FloatButtonBorder)instancePool.get(i);
				if(insets.equals(ret.borderInsets))
					return ret;
			}
		}
		else
			instancePool = new ArrayList(1);
		ret = new FloatButtonBorder(insets);
		instancePool.add(ret);
		return ret;
	}
}
