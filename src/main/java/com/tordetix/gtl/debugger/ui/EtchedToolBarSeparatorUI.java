/*
 * Separator look that paints an etched two-pixel line: a darker line, then a brighter one, both
 * derived from the component's background. In a horizontal toolbar the line runs vertically
 * through the middle of the width. Otherwise it runs horizontally through the middle of the
 * height.
 */
package com.tordetix.gtl.debugger.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

public class EtchedToolBarSeparatorUI extends BasicToolBarSeparatorUI {
    /**
     * Returns a new instance for each separator.
     */
    public static ComponentUI createUI(JComponent c)
    {
        return new EtchedToolBarSeparatorUI();
    }

	protected void installDefaults(JSeparator s) {
		super.installDefaults(s);
		// The shadow and highlight colours come from the Separator UIManager keys rather than the
		// toolbar ones.
		shadow = UIManager.getColor("Separator.shadow");
		highlight = UIManager.getColor("Separator.highlight");
	}

    public void paint(Graphics g, JComponent c)
    {
        Dimension s = c.getSize();
        if(c.getParent() != null && (c.getParent()) instanceof JToolBar &&
           ((JToolBar)c.getParent()).getOrientation() == JToolBar.HORIZONTAL) 
        {
			g.setColor(c.getBackground().darker());
			g.drawLine(s.width / 2, 0, s.width / 2, s.height);
			g.setColor(c.getBackground().brighter());
			g.drawLine(s.width / 2 + 1, 0, s.width / 2 + 1, s.height);
        } else
        {
			g.setColor(c.getBackground().darker());
			g.drawLine(0, s.height / 2, s.width, s.height / 2);
			g.setColor(c.getBackground().brighter());
			g.drawLine(0, s.height / 2 + 1, s.width, s.height / 2 + 1);
        }
    }

}
