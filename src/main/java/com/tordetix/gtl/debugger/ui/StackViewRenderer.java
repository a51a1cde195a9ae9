/*
 * Renders stack rows top-down, so row 0 shows the highest slot. The slot equal to esp is
 * highlighted as the current line, and no row is ever a breakpoint.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.DebugVM;
import com.tordetix.gtl.debugger.GTLDebugger;

import java.awt.Color;

import javax.swing.JList;

public class StackViewRenderer extends CodeViewRenderer {
    
    public StackViewRenderer(GTLDebugger deb) {
        super(deb);
    }
    
    protected void setText(JList list, Object value, int index) {
        DebugVM vm = debugger.getVM();
        if (vm != null) {
            // Maps rows to slots in reverse: with a stack length of 8, row 0 shows stack[7] and
            // row 7 shows stack[0]. Nothing is set when there is no VM.
            int pos = vm.stack.length - 1 - index;
            text = String.valueOf(vm.stack[pos]);
            if (vm.esp == pos) {
                setBackground(new Color(0x9999cc));
            } else {
                setBackground(new Color(0xffffff));
            }
        }
    }
    
    protected void setLineNum(int index) {
        if (debugger.getVM() != null) {
            // The label is the slot index plus one, so row 0 of an 8-slot stack is labelled 8.
            lineNum = debugger.getVM().stack.length - index;
        }
    }
    
    protected boolean isBreakpoint(JList list, int index) {
        return false;
    }
    
    protected boolean isCurrentLine(JList list, int index) {
        DebugVM vm = debugger.getVM();
        if (vm != null) {
            if (vm.esp == debugger.getVM().stack.length - 1 - index) {
                return true;
            }
        }
        return false;
    }
}
