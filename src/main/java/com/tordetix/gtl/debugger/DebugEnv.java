/*
 * Holds the state a debugged program reads back while it runs: the last numeric answer, the last
 * text input, the Graphics to draw on, and the keyboard state. keyToGame maps AWT key events to
 * small ids. keyPressed and keyReleased then set or clear one bit per id in a static long, which
 * isKeyPressed and noKeyPressed query. Text output and screen size come from the debugger passed
 * to the constructor.
 */
package com.tordetix.gtl.debugger;

import java.awt.Graphics;
import java.awt.event.KeyEvent;

public class DebugEnv {

	private GTLDebugger debugger; 
	private int lastAnswer;
	private String lastInput;
	private Graphics graphics;

	public final static byte UP_PRESSED = 0x0;
	public final static byte DOWN_PRESSED = 0x1;
	public final static byte LEFT_PRESSED = 0x2;
	public final static byte RIGHT_PRESSED = 0x3;
	public final static byte FIRE_PRESSED =0x4;
	public final static byte GAME_A_PRESSED = 0x5;
	public final static byte GAME_B_PRESSED = 0x6;
	public final static byte GAME_C_PRESSED = 0x7;
	public final static byte GAME_D_PRESSED = 0x8;
	public final static byte SOFT_FIRST_PRESSED = 0x9;
	public final static byte SOFT_LAST_PRESSED = 0xa;
	public final static byte KEY_NUM0_PRESSED = 0xb;
	public final static byte KEY_NUM1_PRESSED = 0xc;
	public final static byte KEY_NUM2_PRESSED = 0xd;
	public final static byte KEY_NUM3_PRESSED = 0xe;
	public final static byte KEY_NUM4_PRESSED = 0xf;
	public final static byte KEY_NUM5_PRESSED = 0x10;
	public final static byte KEY_NUM6_PRESSED = 0x11;
	public final static byte KEY_NUM7_PRESSED = 0x12;
	public final static byte KEY_NUM8_PRESSED = 0x13;
	public final static byte KEY_NUM9_PRESSED = 0x14;
	public final static byte KEY_POUND_PRESSED = 0x15;
	public final static byte KEY_STAR_PRESSED = 0x16;

	/**
	 * Bit 2*id marks key id as held. For example, KEY_NUM5_PRESSED (0x10) uses bit 32, and the
	 * highest id, 0x16, reaches bit 44, which still fits in the long. The field is static, so
	 * every DebugEnv instance shares one key state.
	 */
	private static long keyFlag = 0;

	public DebugEnv(GTLDebugger deb) {
		this.debugger = deb;
	}

	public void setGraphics(Graphics g) {
		graphics = g;
	}

	public void setLastAnswer(int answer) {
		lastAnswer = answer;
	}

	public void setLastInput(String input) {
		lastInput = input;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public String getLastInput() {
		return lastInput;
	}

	public int getLastAnswer() {
		return lastAnswer;
	}

	public void println(Object msg) {
		debugger.println(msg.toString());
	}

	public void println(int param) {
		debugger.println(String.valueOf(param));
	}

	/**
	 * Reported sizes are two less than the simulator's own width and height.
	 */
	public int getScreenWidth() {
		return debugger.simulator.getWidth() - 2;
	}

	public int getScreenHeight() {
		return debugger.simulator.getHeight() - 2;
	}

	public void keyPressed(KeyEvent evt) {
		int id = keyToGame(evt);
		// Keys with no mapping (id -1) leave the key state unchanged.
		if (id >= 0)
			keyFlag |= (((long)1)<<(id<<1));
	}

	public void keyReleased(KeyEvent evt) {
		int id = keyToGame(evt);
		if (id >= 0)
			keyFlag &= ~(((long)1)<<(id<<1));
	}

	public boolean isKeyPressed(int key) {
		// Tests both bits of the key's two-bit slot, although keyPressed and keyReleased only set
		// or clear the lower one.
		long k = ((long)3)<<(key<<1);
		if ((keyFlag & k) != 0) return true;
		return false;
	}

	public boolean noKeyPressed() {
		if (keyFlag==0) return true;
		return false;
	}

	/**
	 * The '*' and '#' characters are checked before any key code, so they map by the typed
	 * character whichever key produced it. Unmapped keys give -1.
	 */
	public int keyToGame(KeyEvent evt) {
		if (evt.getKeyChar() == '*')
			return KEY_STAR_PRESSED;
		if (evt.getKeyChar() == '#')
			return KEY_POUND_PRESSED;

		switch (evt.getKeyCode()) {
			case KeyEvent.VK_UP:
				return UP_PRESSED;
			case KeyEvent.VK_DOWN:
				return DOWN_PRESSED;
			case KeyEvent.VK_LEFT:
				return LEFT_PRESSED;
			case KeyEvent.VK_RIGHT:
				return RIGHT_PRESSED;
			case KeyEvent.VK_F1:
				return SOFT_FIRST_PRESSED;
			case KeyEvent.VK_ENTER:
				return FIRE_PRESSED;
			case KeyEvent.VK_ESCAPE:
			case KeyEvent.VK_F2:
				return SOFT_LAST_PRESSED;
			default:
				// Digit key codes are contiguous, so VK_3 maps to 0xb + 3 = 0xe, which is
				// KEY_NUM3_PRESSED.
				if (evt.getKeyCode() >= KeyEvent.VK_0 && evt.getKeyCode() <= KeyEvent.VK_9)
					return KEY_NUM0_PRESSED + evt.getKeyCode() - KeyEvent.VK_0;
		}
		return -1;
	}
}
