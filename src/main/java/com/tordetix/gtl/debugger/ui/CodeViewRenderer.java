/*
 * Renders each source line of a JList as a line-number gutter plus the code text, reusing this one
 * component for every row. getListCellRendererComponent records the row's text, number and
 * colours, and the overridable hooks isBreakpoint and isCurrentLine choose the highlight. paint
 * and getPreferredSize then read those fields, so both assume a prior render call for the same
 * row.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.DebugVM;
import com.tordetix.gtl.debugger.GTLDebugger;
import com.tordetix.gtl.decompiler.ETFDebugInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class CodeViewRenderer extends JComponent implements ListCellRenderer {

	protected GTLDebugger debugger;
	protected String text;
	protected Color foreground;
	protected Color background;
	protected int lineNum;
	protected int maxLineNum;
	protected boolean showBreakPointIcon;
	protected boolean showPointIcon;
    /**
     * The icons are static and are loaded once, by the first renderer constructed.
     */
    protected static ImageIcon iconBreakPoint;
    protected static ImageIcon iconPoint;
    
	public CodeViewRenderer(GTLDebugger deb) {
		this.debugger = deb;
		setFont(UIManager.getFont("Label.font"));

        if (iconBreakPoint == null) {
	        try {
	    		iconBreakPoint = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/breakpoint.gif");
	    		iconPoint = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/point.gif");
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
	}

    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
    	setText(list, value, index);
    	setLineNum(index);
    	// Sizing the gutter from the largest number (row count + 1) gives every row the same
    	// gutter width.
    	maxLineNum = list.getModel().getSize() + 1;
    	foreground = new Color(0x0);
    	background = new Color(0xffffff);
    	showBreakPointIcon = false;

    	if (isBreakpoint(list, index)) {
        	background = new Color(0xffc7c7);
        	showBreakPointIcon = true;
    	}

    	showPointIcon = false;
    	// This check runs after the breakpoint check, so the current-line colour wins, while both
    	// icons can still show.
    	if (isCurrentLine(list, index)) {
    		background = new Color(0x9999cc);
        	showPointIcon = true;
    	}
    	return this;
    }
    
    protected void setText(JList list, Object value, int index) {
    	text = value.toString();
    }

    protected void setLineNum(int index) {
    	lineNum = index+1;
    }

    protected boolean isBreakpoint(JList list, int index) {
    	return debugger.isBreakPoint(index);
    }

    protected boolean isCurrentLine(JList list, int index) {
    	if (debugger.getVMStatus() != GTLDebugger.DEBUG_BREAKED) return false;

    	DebugVM vm = debugger.getVM();
    	ETFDebugInfo debugInfo = debugger.getDebugInfo();
    	int[] lineNums = (int[])debugInfo.lineNumTable[vm.currentFunc];
    	int thisNum;
    	if (vm.eip >= lineNums.length)
    		thisNum = lineNums[lineNums.length-1] + 1;
    	else
    		thisNum = lineNums[vm.eip];

    	if (thisNum == index) {
    		return true;
    	}
    	return false;
    }

    public void paint(Graphics g) {
    	FontMetrics fm = getFontMetrics(getFont());
    	// The baseline sits 2 pixels below the top plus the font ascent, matching the 4 pixels of
    	// vertical padding in getPreferredSize.
    	int y = 2+fm.getAscent();

    	String maxNum = String.valueOf(maxLineNum);
    	// The gutter is the width of the widest number plus 4, and each number is right-aligned 2
    	// pixels from the gutter's edge.
    	int numAreaWid = fm.stringWidth(maxNum) + 4;
    	String lineNumStr = String.valueOf(lineNum);
    	int numWid = fm.stringWidth(lineNumStr);

    	Font oldf = g.getFont();
    	Color oldc = g.getColor();

    	// line num
    	g.setColor(new Color(0xf4f4f4));
    	g.fillRect(0, 0, numAreaWid, getHeight());

    	g.setColor(new Color(0x9999cc));
    	g.setFont(getFont());
    	g.drawString(lineNumStr, numAreaWid-2-numWid, y);

    	g.drawLine(numAreaWid, 0, numAreaWid, getHeight());

    	// code
    	g.setColor(background);
    	// The code area starts one pixel right of the separator line drawn at x = numAreaWid.
    	g.fillRect(numAreaWid+1, 0, getWidth()-numAreaWid-1, getHeight());

    	g.setColor(foreground);
    	g.drawString(text, numAreaWid+1+2, y);

    	g.setColor(oldc);
    	g.setFont(oldf);

		// Both icons are centred in the gutter using the breakpoint icon's size. The point icon is
		// shifted 2 pixels right and down, and the breakpoint icon 2 pixels up.
		int iconx = (numAreaWid-iconBreakPoint.getIconWidth())/2;
		int icony = (getHeight()-iconBreakPoint.getIconHeight())/2;

		if (showBreakPointIcon) {
			iconBreakPoint.paintIcon(this, g, iconx, icony-2);
		}

		if (showPointIcon) {
    		iconPoint.paintIcon(this, g, iconx+2, icony+2);
		}
    }

    public Dimension getPreferredSize() {
    	String maxNum = String.valueOf(maxLineNum);
    	FontMetrics fm = getFontMetrics(getFont());
    	int h = fm.getHeight() + 4;
    	// Width adds the gutter, the separator, the text and 4 pixels of padding. The text and
    	// maxLineNum come from the last render call.
    	int w = fm.stringWidth(maxNum) + 4 + 1 + fm.stringWidth(text) + 4;
    	return new Dimension(w, h);
    }
}
