/*
 * A toolbar separator delegate that paints a two-pixel etched line from the separator's own
 * background: a darker line, then a brighter one beside it. createUI makes a new instance for each
 * separator.
 */
package com.tordetix.gtl.remotedebugger.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

/**
 * A Line showing UI delegate's role
 */
public class EtchedToolBarSeparatorUI extends BasicToolBarSeparatorUI
{

	public static ComponentUI createUI(JComponent c) 
	{
		return new EtchedToolBarSeparatorUI();
	}

	protected void installDefaults(JSeparator s) 
	{
		super.installDefaults(s);
		shadow = UIManager.getColor("Separator.shadow");
		highlight = UIManager.getColor("Separator.highlight");
	}

	public void paint(Graphics g, JComponent c) 
	{
		Dimension s = c.getSize();
		// Only a parent that is a horizontal JToolBar gets the vertical etch at the center column;
		// any other parent, or none, gets a horizontal etch at mid-height.
		if ( (c.getParent() != null) && (c.getParent() instanceof JToolBar) &&
			(((JToolBar) c.getParent()).getOrientation() == JToolBar.HORIZONTAL) ) 
		{
			g.setColor(c.getBackground().darker());
			g.drawLine(s.width / 2,0,s.width / 2,s.height);
			g.setColor(c.getBackground().brighter());
			g.drawLine((s.width / 2) + 1,0,(s.width / 2) + 1,s.height);
		}
		else 
		{
			g.setColor(c.getBackground().darker());
			g.drawLine(0,s.height / 2,s.width,s.height / 2);
			g.setColor(c.getBackground().brighter());
			g.drawLine(0,s.height / 2 + 1,s.width,s.height / 2 + 1);
		}
	}

}
