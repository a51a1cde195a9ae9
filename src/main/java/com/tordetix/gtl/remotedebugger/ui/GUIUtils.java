/*
 * Static helpers for the debugger's Swing UI: message and confirm dialogs, toolbar and rollover
 * buttons, menu items, window centering, toolbar toggling, embossed text and loading icons from
 * the classpath. The floating-button factories give each button the shared FloatButtonUI delegate
 * and a FloatButtonBorder, so the border appears only while the pointer is over the button.
 * Overloads that take an Action build the component from it, then override its text or icon with
 * the given arguments.
 */
package com.tordetix.gtl.remotedebugger.ui;

import com.tordetix.gtl.debugger.ui.MetalToolBarUIEx;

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

public class GUIUtils
{
	/**
	 * Treats y as the top of the text and draws at baseline y + hFont. The offset shadow is drawn
	 * first so the text covers it: light gray 1 pixel left and down when raised, white 1 pixel
	 * right and down when sunken. Leaves g set to colour c.
	 */
	public static void draw3dString(int x, int y, String s, Color c, int hFont, Graphics g, boolean raised)
	{
		if((g == null) || (s == null))
			return;
		if(raised)
		{
			// 凸
			// 阴影
			g.setColor(Color.lightGray);
			g.drawString(s, x - 1, y + hFont + 1);
			// 文字
			g.setColor(c);
			g.drawString(s, x, y + hFont);
		}
		else
		{
			// 凹
			// 阴影
			g.setColor(Color.white);
			g.drawString(s, x + 1, y + hFont + 1);
			// 文字
			g.setColor(c);
			g.drawString(s, x, y + hFont);
		}
	}
	
	/**
	 * 显示错误报告对话框
	 * @param comp 所属窗口
	 * @param msg 错误细节
	 */
	public static void showErrorDialog(Component comp, String msg)
	{
		// A null comp centres the dialog on the screen.
		JOptionPane.showMessageDialog(comp, msg, "错误", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * 显示信息报告对话框
	 * @param comp 所属窗口
	 * @param msg 信息
	 * @param title 标题
	 */
	public static void showMessageDialog(Component comp, String msg, String title)
	{
		JOptionPane.showMessageDialog(comp, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * 询问是否
	 * @param comp 所属窗口
	 * @param msg 文本
	 * @param title 标题
	 * @return boolean
	 */
	public static boolean showYesNoDialog(Component comp, String msg, String title)
	{
		int ret = JOptionPane.showConfirmDialog(comp, msg, title, JOptionPane.YES_NO_OPTION);
		// No or closing the dialog gives false.
		if(ret == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}
	

	/**
	 * 询问是否
	 * @param comp 所属窗口
	 * @param msg 文本
	 * @param title 标题
	 * @return int 0-yes,1-no,2-cancel
	 */
	public static int showYesNoCancelDialog(Component comp, String msg, String title)
	{
		int ret = JOptionPane.showConfirmDialog(comp, msg, title, JOptionPane.YES_NO_CANCEL_OPTION);
		// Closing the dialog (CLOSED_OPTION) is folded into CANCEL_OPTION, so callers only ever
		// see 0, 1 or 2.
		if(ret == JOptionPane.YES_OPTION || ret == JOptionPane.NO_OPTION)
			return ret;
		else
			return JOptionPane.CANCEL_OPTION;
	}

	/**
	 * 创建工具按钮
	 * @param image 图标
	 * @param toolTip 提示文字
	 * @param cmd 命令
	 * @return 按钮组件
	 */
	public static JButton createToolButton(ImageIcon image, String toolTip, String cmd)
	{
		JButton btn = new JButton();
		btn.setIcon(image);
		btn.setToolTipText(toolTip);
		btn.setActionCommand(cmd);
		
		return btn;
	}
	
	public static JButton createToolButton(ImageIcon image, String toolTip, Action action)
	{
		// The Action supplies the button's properties; the icon and tooltip set afterwards replace
		// the Action's own.
		JButton btn = new JButton(action);
		btn.setIcon(image);
		btn.setToolTipText(toolTip);
		
		return btn;
	}
	
	/**
	 * 初始化一个活动小按钮的公共函数
	 * @param icon 图标
	 * @param cmd 命令
	 * @param toolTip 提示文字
	 * @return 按钮组件
	 */
	public static JButton createFloatingButton(ImageIcon icon, String cmd, String toolTip)
	{
		// Rollover must be enabled: FloatButtonBorder draws only while the model is in rollover,
		// and FloatButtonUI drops the pressed fill only for rollover buttons.
		JButton btn = new JButton(icon);
		btn.setRolloverEnabled(true);
		btn.setFocusPainted(false);
		btn.setUI(FloatButtonUI.getUI());
		btn.setBorder(FloatButtonBorder.getBorder());
		btn.setActionCommand(cmd);
		btn.setToolTipText(toolTip);
		
		return btn;
	}
	
	public static JButton createFloatingButton(ImageIcon icon, Action a, String toolTip)
	{
		JButton btn = new JButton(a);
		btn.setIcon(icon);
		btn.setRolloverEnabled(true);
		btn.setFocusPainted(false);
		btn.setUI(FloatButtonUI.getUI());
		btn.setBorder(FloatButtonBorder.getBorder());
		btn.setToolTipText(toolTip);
		
		return btn;
	}
	/**
	 * 初始化一个活动小按钮的公共函数
	 * @param icon 图标
	 * @param cmd 命令
	 * @param toolTip 提示文字
	 * @param insets 边框空白
	 * @return 按钮组件
	 */
	public static JButton createFloatingButton(ImageIcon icon, String cmd, String toolTip, Insets insets)
	{
		JButton btn = new JButton(icon);
		btn.setRolloverEnabled(true);
		btn.setFocusPainted(false);
		btn.setUI(FloatButtonUI.getUI());
		// Buttons with equal insets share one pooled border instance.
		btn.setBorder(FloatButtonBorder.getBorder(insets));
		btn.setActionCommand(cmd);
		btn.setToolTipText(toolTip);
		
		return btn;
	}

	public static JButton createFloatingButton(ImageIcon icon, Action a, String toolTip, Insets insets)
	{
		JButton btn = new JButton(a);
		btn.setIcon(icon);
		btn.setRolloverEnabled(true);
		btn.setFocusPainted(false);
		btn.setUI(FloatButtonUI.getUI());
		btn.setBorder(FloatButtonBorder.getBorder(insets));
		btn.setToolTipText(toolTip);
		
		return btn;
	}
	
	/**
	 * 创建无快捷键无选择菜单项目
	 * @param name 名字
	 * @param cmd 命令
	 * @param mnemonic 助记符
	 * @param image 图标
	 * @return 菜单项目
	 */
	public static JMenuItem createMenuItem(String name, char mnemonic, String cmd, ImageIcon image)
	{
		JMenuItem item = new JMenuItem(name);
		// A space means no mnemonic.
		if(mnemonic != ' ')
			item.setMnemonic(mnemonic);
		if (image != null)
			item.setIcon(image);
		item.setActionCommand(cmd);
		
		return item;
	}
	
	public static JMenuItem createMenuItem(String name, char mnemonic, Action action, ImageIcon image)
	{
		JMenuItem item = new JMenuItem(action);
		// Set after construction so the given name replaces the Action's name.
		item.setText(name);
		if (mnemonic != ' ')
			item.setMnemonic(mnemonic);
		if (image != null)
			item.setIcon(image);
		
		return item;
	}
	
	/**
	 * 创建带快捷键无选择菜单项目
	 * @param name 名字
	 * @param mnemonic 助记符
	 * @param cmd 命令
	 * @param acclKey 快捷键
	 * @param acclMask 快捷键组合
	 * @param image 图标
	 * @return 菜单项目
	 */
	public static JMenuItem createMenuItem(String name, char mnemonic, String cmd,
			int acclKey, int acclMask, ImageIcon image)
	{
		// Builds the plain item through the overload above, then adds the key stroke.
		JMenuItem item = GUIUtils.createMenuItem(name, mnemonic, cmd, image);
		item.setAccelerator(KeyStroke.getKeyStroke(acclKey, acclMask));
		
		return item;
	}

	public static JMenuItem createMenuItem(String name, char mnemonic, Action action,
			int acclKey, int acclMask, ImageIcon image)
	{
		JMenuItem item = GUIUtils.createMenuItem(name, mnemonic, action, image);
		item.setAccelerator(KeyStroke.getKeyStroke(acclKey, acclMask));
		
		return item;
	}
	
	/**
	 * 创建可选择菜单项目
	 * @param name 名字
	 * @param cmd 命令
	 * @param mnemonic 助记符
	 * @param selected 是否选中
	 * @param image 图标
	 * @return 菜单项目
	 */
	public static JMenuItem createMenuItem(String name, char mnemonic, String cmd,
			boolean selected, ImageIcon image)
	{
		JMenuItem item = new JCheckBoxMenuItem(name, selected);
		if(mnemonic != ' ')
			item.setMnemonic(mnemonic);
		if (image != null)
			item.setIcon(image);
		item.setActionCommand(cmd);
		
		return item;
	}
	
	public static JMenuItem createMenuItem(String name, char mnemonic, Action action,
			boolean selected, ImageIcon image)
	{
		JMenuItem item = new JCheckBoxMenuItem(action);
		// Set after construction so the given flag decides the initial check state.
		item.setSelected(selected);
		item.setText(name);
		if (mnemonic != ' ')
			item.setMnemonic(mnemonic);
		if (image != null)
			item.setIcon(image);
		
		return item;
	}
	
	/**
	 * 居中窗口
	 */
	public static void centerWindow(Window w)
	{
		// The window's size must already be set. For example, a 200x80 window on a 1280x1024
		// screen lands at (540, 472); a window larger than the screen gets a negative position.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension d = toolkit.getScreenSize();
		Dimension size = w.getSize();
		int x = (d.width - size.width) / 2;
		int y = (d.height - size.height) / 2;
		w.setLocation(x, y);
	}

	/**
	 * 居中某Component窗口
	 */
	public static void centerWindow(Window w, Component comp)
	{
		if(comp == null)
		{
			centerWindow(w);
			return;
		}
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension scrSize = toolkit.getScreenSize();
		Dimension d = comp.getSize();
		Dimension size = w.getSize();
		// comp must be showing on screen, because getLocationOnScreen throws otherwise.
		Point p = comp.getLocationOnScreen();
		int x = (d.width - size.width) / 2 + p.x;
		int y = (d.height - size.height) / 2 + p.y;
		
		// Clamps the window into the screen: a 200-wide window computed at x = 1200 on a 1280-wide
		// screen is moved to 1080.
		if(x < 0)
			x = 0;
		else if(x + size.width > scrSize.width)
			x = scrSize.width - size.width;
		
		if(y < 0)
			y = 0;
		else if(y + size.height > scrSize.height)
			y = scrSize.height - size.height;

		w.setLocation(x, y);
	}
	
	/**
	 * 显隐ToolBar
	 * @param toolBar ToolBar
	 */
	public static void showHideToolBar(JToolBar toolBar)
	{
		// When the toolbar's MetalToolBarUIEx reports it floating, the enclosing JDialog is
		// toggled instead. If no dialog is found, or the toolbar is docked, the toolbar itself is
		// toggled.
		Component comp = null;		

		// 浮动时显隐其所在的对话框
		if(toolBar.getUI() instanceof MetalToolBarUIEx
				&& ((MetalToolBarUIEx)toolBar.getUI()).isFloating())
			comp = SwingUtilities.getAncestorOfClass(JDialog.class, toolBar);
		if(comp == null)
			comp = toolBar;
		comp.setVisible(!comp.isVisible());
		// Revalidates the parent so its layout gives back or takes away the toolbar's space.
		if(comp.getParent() != null)
			comp.getParent().validate();
	}
	
	/**
	 * Reads a classpath resource fully into memory in 1024-byte chunks and builds the icon from
	 * the bytes; a leading slash means the path starts at the classpath root. Returns null for a
	 * null path, a missing resource, an IOException or empty data, so callers must check the
	 * result.
	 */
	public static ImageIcon getImageIcon(String image)
	{
		if(image == null)
			return null;
		
		byte[] buffer[] = new byte[1][];
		try
		{
			InputStream resource = GUIUtils.class.getResourceAsStream(image);
			if (resource == null)
				return null;
	
			BufferedInputStream in = new BufferedInputStream(resource);
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			buffer[0] = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer[0])) > 0) 
			{
				out.write(buffer[0], 0, n);
			}
			in.close();
			out.flush();
			buffer[0] = out.toByteArray();
		}
		catch (IOException ioe)
		{
			return null;
		}
		if (buffer[0] == null)
			return null;
	
		if (buffer[0].length == 0)
			return null;
		
		return new ImageIcon(buffer[0]);
	}
	
}
