/*
 * List model over the debugger VM's stack, with one row per stack slot; StackViewRenderer draws
 * the row text. The model does not follow the VM on its own: callers run update after the VM
 * changes so attached lists repaint.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.GTLDebugger;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * One row per VM stack slot; StackViewRenderer produces the text, so getElementAt returns "".
 */
public class StackViewListModel implements ListModel {
    private GTLDebugger debugger;
    private ArrayList listeners = new ArrayList();


    public StackViewListModel(GTLDebugger deb) {
        debugger = deb;
    }
    
    public void update() {
        // Reports a change over rows 0 to 1000 whatever the current size, to each listener in
        // registration order.
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 1000);
        for (int i = 0; i < listeners.size(); i++) {
            ((ListDataListener) listeners.get(i)).contentsChanged(evt);
        }
    }

    public void addListDataListener(ListDataListener l) {
        listeners.add(l);
    }
    
    public Object getElementAt(int index) {
        return "";
    }

    /**
     * Zero rows while the debugger has no VM.
     */
    public int getSize() {
        if (debugger.getVM() == null) {
            return 0;
        } else {
            return debugger.getVM().stack.length;
        }
    }

    public void removeListDataListener(ListDataListener l) {
        listeners.remove(l);
    }
    
}
