/*
 * Renderer for the event list. Rows never show breakpoints, and the row whose index matches the
 * debugger's active event is highlighted only while the VM status is DEBUG_EVENT.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.GTLDebugger;

import javax.swing.JList;

public class EventViewRenderer extends CodeViewRenderer {

	public EventViewRenderer(GTLDebugger deb) {
		super(deb);
	}

	protected void setLineNum(int index) {
    	lineNum = index+1;
    }

    protected boolean isBreakpoint(JList list, int index) {
    	return false;
    }

	protected boolean isActiveLine(JList list, int index) {
    	return isCurrentLine(list, index);
	}

    protected boolean isCurrentLine(JList list, int index) {
    	if (debugger.getVMStatus() != GTLDebugger.DEBUG_EVENT) return false;

    	int ind = debugger.getActiveEvent();
    	if (ind == index) {
    		return true;
    	}
    	return false;
    }
}
