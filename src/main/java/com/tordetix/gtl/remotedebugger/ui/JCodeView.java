package com.tordetix.gtl.remotedebugger.ui;

import com.tordetix.gtl.remotedebugger.GTLRemoteDebugger;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

public class JCodeView extends JList
{
	private GTLRemoteDebugger debugger;
	
	public JCodeView(GTLRemoteDebugger deb, ListModel m)
	{
		super(m);
		debugger = deb;
	}

	/* （非 Javadoc）
	 * @see javax.swing.JComponent#processMouseEvent(java.awt.event.MouseEvent)
	 */
	protected void processMouseEvent(MouseEvent e)
	{
		// JList handles selection first, then the click is checked for the gutter.
		super.processMouseEvent(e);
		// 左键单击行号区时切换断点
		if(e.getID() == MouseEvent.MOUSE_CLICKED
			&& e.getButton() == MouseEvent.BUTTON1)
		{
			CodeViewRenderer renderer = (CodeViewRenderer)getCellRenderer();
			Font f = renderer.getFont();
			FontMetrics fm = getFontMetrics(f);
			// Must match the gutter width computed in CodeViewRenderer.paint, which is size plus
			// one.
			int numAreaWid = fm.stringWidth(String.valueOf(getModel().getSize() + 1)) + 4;
			if(e.getX() < numAreaWid)
			{
				int selInd;
				// The 0-based row index is passed as is, matching the index the renderer gives
				// isBreakPoint. locationToIndex gives the nearest row, or -1 for an empty list, so
				// only a click inside that row's bounds counts.
				selInd = locationToIndex(e.getPoint());
				if(selInd >= 0 && getCellBounds(selInd, selInd).contains(e.getPoint()))
					debugger.toggleBreakPoint(selInd);
			}
		}
	}
}
