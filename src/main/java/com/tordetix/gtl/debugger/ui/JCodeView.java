/*
 * A code list whose left-edge line-number strip toggles a breakpoint on a left click; all other
 * mouse handling stays with JList.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.GTLDebugger;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

@SuppressWarnings("serial")
public class JCodeView extends JList {
    private GTLDebugger debugger;
    
    public JCodeView(GTLDebugger deb, ListModel m) {
        super(m);
        debugger = deb;
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        if (e.getID() != MouseEvent.MOUSE_CLICKED) {
            return;
        }
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        CodeViewRenderer renderer = (CodeViewRenderer) getCellRenderer();
        Font f = renderer.getFont();
        FontMetrics fm = getFontMetrics(f);
        // The strip is as wide as the label for size + 1 plus 4 pixels; with 99 rows that label is
        // "100". A click must also fall inside a real cell, because locationToIndex returns the
        // nearest row even for clicks below the last one.
        String maxNum = String.valueOf(getModel().getSize() + 1);
        int numAreaWid = fm.stringWidth(maxNum) + 4;
        if (e.getX() < numAreaWid) { //如果发生在行号区域
            int selInd = locationToIndex(e.getPoint());
            if (selInd >= 0 && getCellBounds(selInd, selInd).contains(e.getPoint())) {
                debugger.toggleBreakPoint(selInd);
            }
        }
    }
}
