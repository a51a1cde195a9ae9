/*
 * Draws one line of source in the code list: a gray gutter with the right-aligned 1-based line
 * number, a separator, then the text on a background set by the line's state.
 * getListCellRendererComponent asks the debugger for the row's state, stores it in fields and
 * returns this one shared component, which Swing then measures with getPreferredSize and draws
 * with paint. Later checks override earlier backgrounds, so the current line wins over a search
 * hit, which wins over a breakpoint, while the breakpoint icon still shows.
 */
package com.tordetix.gtl.remotedebugger.ui;

import com.tordetix.gtl.decompiler.ETFDebugInfo;
import com.tordetix.gtl.remotedebugger.DebugVMServerStub;
import com.tordetix.gtl.remotedebugger.GTLRemoteDebugger;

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

public class CodeViewRenderer extends JComponent implements ListCellRenderer
{
	protected GTLRemoteDebugger debugger;
	protected String text;
	protected Color foreground;
	protected Color background;
	protected int lineNum;
	protected int maxLineNum;
	protected boolean showBreakPointIcon;
	protected boolean showPointIcon;
	
	/**
	 * Loaded on the first construction and shared by every instance.
	 */
	protected static ImageIcon iconBreakPoint;
	protected static ImageIcon iconPoint;
	
	public CodeViewRenderer(GTLRemoteDebugger deb)
	{
		super();
		debugger = deb;
		setFont(UIManager.getFont("Label.font"));
		if(iconBreakPoint == null)
		{
			try
			{
				iconBreakPoint = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/breakpoint.gif");
				iconPoint = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/point.gif");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/* （非 Javadoc）
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		setText(list, value, index);
		setLineNum(index);
		// The gutter width comes from this value, so every row aligns: 99 lines give 100, a
		// three-digit gutter. JCodeView uses the same size-plus-one formula to detect gutter
		// clicks.
		maxLineNum = list.getModel().getSize() + 1;
		foreground = new Color(0);
		background = new Color(0x00ffffff);
		showBreakPointIcon = false;
		if(isBreakpoint(list, index))
		{
			background = new Color(0x00ffc7c7);
			showBreakPointIcon = true;
		}
		if(isSearchResult(list, index))
		{
			background = new Color(0x00ffff00);	// yellow
		}
		showPointIcon = false;
		if(isCurrentLine(list, index))
		{
			background = new Color(0x9999cc);	// purple
			showPointIcon = true;
		}
		
		return this;
	}

	protected void setText(JList list, Object value, int index)
	{
		text = value.toString();
	}
	
	protected void setLineNum(int index)
	{
		lineNum = index + 1;
	}
	
	protected boolean isBreakpoint(JList list, int index)
	{
		return debugger.isBreakPoint(index);
	}
	
	protected boolean isSearchResult(JList list, int index)
	{
		return debugger.isSearchResult(index);
	}
	
	protected boolean isCurrentLine(JList list, int index)
	{
		// 仅在虚拟机状态为2时才有当前行
		if(debugger.getVMStatus() != GTLRemoteDebugger.DEBUG_BREAKED)
			return false;
		int thisNum;
		DebugVMServerStub vm = debugger.getVM();
		ETFDebugInfo debugInfo = debugger.getDebugInfo();
		// Maps the VM position to a row: the current function's table gives one line per eip, and
		// an eip past the table's end means one line after its last entry, so the table {3,4,4,7}
		// with eip 5 gives 8.
		int[] lineNums = (int[])debugInfo.lineNumTable[vm.currentFunc];
		if(vm.eip >= lineNums.length)
			thisNum = lineNums[lineNums.length - 1] + 1;
		else
			thisNum = lineNums[vm.eip];
		if(thisNum == index)	// 这里的index已不是实际用户数，所以不用转换
			return true;
		else
			return false;
	}

	/* （非 Javadoc）
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
		FontMetrics fm = getFontMetrics(getFont());
		// The baseline sits 2 pixels below the top, which is half of the 4-pixel padding in
		// getPreferredSize.
		int y = 2 + fm.getAscent();
		
		String s = String.valueOf(maxLineNum);
		int numAreaWid = fm.stringWidth(s) + 4;
		s = String.valueOf(lineNum);
		int numWid = fm.stringWidth(s);
		Font oldf = g.getFont();
		Color oldc = g.getColor();
		
		// 画左侧行号区背景
		g.setColor(new Color(0x00f4f4f4));
		g.fillRect(0, 0, numAreaWid, getHeight());
		// 画行号
		g.setColor(new Color(0x9999cc));
		g.setFont(getFont());
		// The number is right-aligned so that it ends 2 pixels before the separator at x =
		// numAreaWid.
		g.drawString(s, numAreaWid - 2 - numWid, y);
		// 画分隔线
		g.drawLine(numAreaWid, 0, numAreaWid, getHeight());
		// 画背景
		g.setColor(background);
		g.fillRect(numAreaWid + 1, 0, getWidth() - numAreaWid - 1, getHeight());
		// 画代码
		g.setColor(foreground);
		g.drawString(text, numAreaWid + 1 + 2, y);
		// 恢复
		g.setColor(oldc);
		g.setFont(oldf);
		// 画图标
		int iconx = (numAreaWid - iconBreakPoint.getIconWidth()) / 2;
		int icony = (getHeight() - iconBreakPoint.getIconHeight()) / 2;
		if(showBreakPointIcon)
			iconBreakPoint.paintIcon(this, g, iconx, icony - 2);
		if(showPointIcon)
			iconPoint.paintIcon(this, g, iconx + 2, icony + 2);
	}

	public Dimension getPreferredSize()
	{
		String s = String.valueOf(maxLineNum);
		FontMetrics fm = getFontMetrics(getFont());
		int h = fm.getHeight() + 4;
		// For example, a 99-row list (maxLineNum 100) with 7-pixel digits and a 300-pixel line
		// gives 21+4+1+300+4 = 330.
		int w = fm.stringWidth(s) + 4	// 左侧行数区宽度
		+ 1								// 分割线宽度
		+ fm.stringWidth(text)			// 文本宽度
		+ 4								// 右侧空白
		;	
		return new Dimension(w, h);
	}
}
