/*
 * A Metal button delegate shared by the floating buttons: createUI returns one lazily made
 * instance for every component. The pressed fill is skipped for rollover-enabled buttons, so
 * FloatButtonBorder's sunken frame alone shows the press.
 */
package com.tordetix.gtl.remotedebugger.ui;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

public class FloatButtonUI extends MetalButtonUI
{
	private static Rectangle viewRect = new Rectangle();
	private static Rectangle textRect = new Rectangle();
	private static Rectangle iconRect = new Rectangle();
	protected static FloatButtonUI uiSingleton = null;

	public static ComponentUI createUI(JComponent comp)
	{
		return getUI();
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
		if(!b.isRolloverEnabled())
			super.paintButtonPressed(g, b);
	}

	public static FloatButtonUI getUI()
	{
		if(uiSingleton == null)
		{
			uiSingleton = new FloatButtonUI();
		}
		return uiSingleton;
	}
}
