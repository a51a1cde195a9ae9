package com.tordetix.gtl.remotedebugger.ui;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 *
 * 代码视图用的列表模型。一行一个String。
 */
public class CodeViewListModel implements ListModel
{
	private String[] lines;
	
	/**
	 * 构造函数
	 * @param s String
	 */
	public CodeViewListModel(String s)
	{
		super();
		// One list row per line, split on CRLF or LF. String.split drops trailing empty lines, and
		// an empty string gives one empty row.
		lines = s.split("\\r\\n|\\n");
	}

	/* （非 Javadoc）
	 * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
	 */
	public void addListDataListener(ListDataListener l)
	{
		// Listeners are ignored because the lines never change after construction, so there are no
		// change events to send.
		return;
	}

	/* （非 Javadoc）
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public Object getElementAt(int index)
	{
		return lines[index];
	}

	/* （非 Javadoc）
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize()
	{
		return lines.length;
	}

	/* （非 Javadoc）
	 * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
	 */
	public void removeListDataListener(ListDataListener l)
	{
		return;
	}

}
