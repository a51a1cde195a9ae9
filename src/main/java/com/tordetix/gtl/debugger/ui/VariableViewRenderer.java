/*
 * Renders variable rows through CodeViewRenderer's fields: text from the model and 1-based line
 * numbers. Only the selected row gets the highlight and pointer icon, because the breakpoint and
 * current-line checks here always return false.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.GTLDebugger;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;

public class VariableViewRenderer extends CodeViewRenderer {
    
    public VariableViewRenderer(GTLDebugger deb) {
        super(deb);
    }
    
    public Component getListCellRendererComponent(JList list,
        Object value, int index, boolean isSelected, boolean cellHasFocus) {
        
        setText(list, value, index);
        setLineNum(index);
        maxLineNum = list.getModel().getSize() + 1;
        
        // Colours are reset on every call because one renderer instance paints all rows, so a
        // previous row's highlight must not carry over.
        foreground = new Color(0x000000);
        background = new Color(0xffffff);
        showBreakPointIcon = false;
        if (isBreakpoint(list, index)) {
            background = new Color(0xffc7c7);
            showBreakPointIcon = true;
        }
        showPointIcon = false;
        // Checked last so the selection highlight overrides both the white default and any
        // breakpoint colour.
        if (isSelected || isCurrentLine(list, index)) {
            background = new Color(0x9999cc);
            showPointIcon = true;
        }

        return this;
    }

    protected void setLineNum(int index) {
        lineNum = index + 1;
    }
    
    protected boolean isBreakpoint(JList list, int index) {
        return false;
    }
    
    protected boolean isActiveLine(JList list, int index) {
        return false;
    }
    
    protected boolean isCurrentLine(JList list, int index) {
        return false;
    }
}
