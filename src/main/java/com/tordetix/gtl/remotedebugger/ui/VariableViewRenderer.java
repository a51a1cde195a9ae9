/*
 * Draws variable-view rows with CodeViewRenderer's text and line-number painting, always black on
 * white with no breakpoint icon. A selected row gets a blue-gray background and the pointer icon.
 */
package com.tordetix.gtl.remotedebugger.ui;

import com.tordetix.gtl.remotedebugger.GTLRemoteDebugger;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;

/**
 * 变量视图的绘制：与代码视图相同，只以选中行为高亮。
 */
public class VariableViewRenderer extends CodeViewRenderer
{
	public VariableViewRenderer(GTLRemoteDebugger deb)
	{
		super(deb);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		setText(list, value, index);
		setLineNum(index);
		// Depends on the row count, which is taken from the model on every call.
		maxLineNum = list.getModel().getSize() + 1;
		foreground = new Color(0);
		background = new Color(0x00ffffff);
		showBreakPointIcon = false;
		showPointIcon = false;
		if(isSelected)
		{
			background = new Color(0x9999cc);
			showPointIcon = true;
		}
		return this;
	}
}
