/*
 * Draws a gray one-pixel frame with the image from setBuffer inside it at (1,1), or a black fill
 * while no image is set. A mouse press gives the canvas focus, so its key presses and releases
 * then reach the debugger's environment.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.GTLDebugger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** 模拟器屏幕：在1像素边框内显示虚拟机绘制的缓冲区，并把按键交给调试器环境 */
public class SimulateCanvas extends JComponent {
	private GTLDebugger debugger;
	private Image buffer;

	public SimulateCanvas(GTLDebugger deb) {
		this.debugger = deb;
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				debugger.getEnv().keyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
				debugger.getEnv().keyReleased(e);
			}
		});
	}

	public void setBuffer(Image img) {
		buffer = img;
	}

	public void paint(Graphics g) {
		g.setColor(Color.gray);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		if (buffer != null) {
			// The image is drawn unscaled, so the component must be 2 pixels wider and taller than
			// it to show all of it.
			g.drawImage(buffer, 1, 1, null);
		}
		else {
			g.setColor(Color.black);
			g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
		}
	}
}
