/*
 * Read-only list model that exposes a text split into lines at CRLF or LF. Listeners are ignored
 * because the lines never change.
 */
package com.tordetix.gtl.debugger.ui;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class CodeViewListModel implements ListModel {

	private String[] lines;

	public CodeViewListModel(String s) {
		// split drops trailing empty strings, so "a\nb\n" yields two lines.
		lines = s.split("\\r\\n|\\n");
	}

	public void addListDataListener(ListDataListener l) {
	}

	public Object getElementAt(int index) {
		return lines[index];
	}

	public int getSize() {
		return lines.length;
	}

	public void removeListDataListener(ListDataListener l) {
	}
}
