/*
 * Represents one event passed between the debugged program and the debugger: a type string with up
 * to four optional parameters. writeToStream and readFromStream must be used in pairs, because
 * each writes or reads exactly the type followed by four objects. An Integer 9999 is written in
 * place of each null parameter and turned back into null on reading. process then acts on the type
 * in the debugger UI, showing dialogs and storing replies in the debugger's DebugEnv.
 */
package com.tordetix.gtl.debugger;

import com.tordetix.gtl.debugger.ui.GUIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

public class DebugEvent {

	public String type;
	public Object param1;
	public Object param2;
	public Object param3;
	public Object param4;

	/**
	 * Equality compares toString output, which skips null parameters, so ("a", null, "x") equals
	 * ("a", "x"). A null argument throws NullPointerException.
	 */
	public boolean equals(Object o) {
		return this.toString().equals(o.toString());
	}

	public DebugEvent(String type) {
		this(type, null, null, null, null);
	}

	public DebugEvent(String type, Object param1) {
		this(type, param1, null, null, null);
	}

	public DebugEvent(String type, Object param1, Object param2) {
		this(type, param1, param2, null, null);
	}

	public DebugEvent(String type, Object param1, Object param2, Object param3) {
		this(type, param1, param2, param3, null);
	}

	public DebugEvent(String type, Object param1, Object param2, Object param3, Object param4) {
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
	}

	/**
	 * Each call wraps the stream in a new ObjectInputStream, so it expects the stream header that
	 * the matching writeToStream call's new ObjectOutputStream wrote.
	 */
	public void readFromStream(InputStream inputStream) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(inputStream);
		type = (String)ois.readObject();

		param1 = ois.readObject();
		if (param1.equals(new Integer(9999))) param1 = null;

		param2 = ois.readObject();
		if (param2.equals(new Integer(9999))) param2 = null;

		param3 = ois.readObject();
		if (param3.equals(new Integer(9999))) param3 = null;

		param4 = ois.readObject();
		if (param4.equals(new Integer(9999))) param4 = null;
	}

	public void writeToStream(OutputStream outputStream) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(outputStream);
		oos.writeObject(type);

		if (param1 != null) oos.writeObject(param1);
		else oos.writeObject(new Integer(9999));

		if (param2 != null) oos.writeObject(param2);
		else oos.writeObject(new Integer(9999));

		if (param3 != null) oos.writeObject(param3);
		else oos.writeObject(new Integer(9999));

		if (param4 != null) oos.writeObject(param4);
		else oos.writeObject(new Integer(9999));
	}

	/**
	 * Joins the type and each non-null parameter with single spaces.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(type);
		if (param1 != null) {
			buf.append(" ");
			buf.append(param1.toString());
		}
		if (param2 != null) {
			buf.append(" ");
			buf.append(param2.toString());
		}
		if (param3 != null) {
			buf.append(" ");
			buf.append(param3.toString());
		}
		if (param4 != null) {
			buf.append(" ");
			buf.append(param4.toString());
		}
		return buf.toString();
	}

	public void process(GTLDebugger debugger) {
		if ("message".equals(type)) {
			GUIUtils.showMessageDialog(debugger, (String)param1, "\u6d88\u606f");
		}
		else if ("playsound".equals(type)) {
			Byte id = (Byte)param1;
			GUIUtils.showMessageDialog(debugger, "\u64ad\u653e\u58f0\u97f3\uff1a "+id, "\u6d88\u606f");
		}
		else if ("vibra".equals(type)) {
			GUIUtils.showMessageDialog(debugger, "\u632f\u52a8", "\u6d88\u606f");
		}
		else if ("flash".equals(type)) {
			GUIUtils.showMessageDialog(debugger, "\u5c4f\u5e55\u95ea\u70c1", "\u6d88\u606f");
		}
		else if ("question".equals(type)) {
			// Re-prompts until the reply parses to an integer from 1 to answerCount. A cancelled
			// dialog returns null, which fails parsing and also re-prompts.
			String msg = (String)param1;
			int answerCount = ((Integer)param2).intValue();
			String input = JOptionPane.showInputDialog(msg);
			while (true) {
				try {
					int ans = Integer.parseInt(input);
					if (ans >= 1 && ans <= answerCount) {
						// The answer is stored zero-based, so a reply of 2 sets lastAnswer to 1.
						debugger.getEnv().setLastAnswer(Integer.parseInt(input)-1);
						break;
					}
				}
				catch (Exception e) {
				}
				input = JOptionPane.showInputDialog(msg);
			}
		}
		else if ("input".equals(type)) {
			String msg = (String)param1;
			// Cancelling the dialog stores null as the last input.
			String input = JOptionPane.showInputDialog(msg);
			debugger.getEnv().setLastInput(input);
		}
	}
}
