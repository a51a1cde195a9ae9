/*
 * List model of the variables in view: globals, then the parameters and locals of the VM's current
 * function. getSize builds the symbol array lazily. update drops it and refetches the debug info
 * and VM from the debugger, so it must run whenever the VM or its current function changes.
 * getElementAt formats a row as scope tag, name and current value; getObjectAt returns the raw
 * value.
 */
package com.tordetix.gtl.debugger.ui;

import com.tordetix.gtl.debugger.DebugVM;
import com.tordetix.gtl.debugger.GTLDebugger;
import com.tordetix.gtl.decompiler.ETFDebugInfo;
import com.tordetix.gtl.decompiler.ETFDebugInfo.FunctionDef;
import com.tordetix.gtl.decompiler.ETFDebugInfo.VariableDef;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class VariableViewListModel implements ListModel {
    private GTLDebugger debugger;
    private ArrayList listeners = new ArrayList();
    /**
     * Cached rows; null means stale, and the next getSize call rebuilds it.
     */
    private VariableDef[] symbols;
    private ETFDebugInfo debugInfo;
    private DebugVM vm;
    
    public VariableViewListModel(GTLDebugger deb) {
        debugger = deb;
        debugInfo = debugger.getDebugInfo();
        vm = debugger.getVM();
    }
    
    public synchronized void update() {
    	//需要重新获得对应虚拟机的debugInfo。
    	this.debugInfo = this.debugger.getDebugInfo();
    	this.vm = this.debugger.getVM();
    	// Clearing the cache makes the next getSize rebuild it for the current function before
    	// listeners read any rows.
    	this.symbols = null;
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 1000);
        for (int i = 0; i < listeners.size(); i++) {
            ((ListDataListener) listeners.get(i)).contentsChanged(evt);
        }
    }

    public void addListDataListener(ListDataListener l) {
        listeners.add(l);
    }
    
    public synchronized Object getElementAt(int index) {
        // While symbols is null, that is after update and before getSize, every row reads as
        // empty.
        if (symbols == null || index < 0 || index >= symbols.length) {
            return "";
        }
        try {
            String s = "";
            VariableDef vardef = symbols[index];
            // The tag is [g] for a global, [p] for a parameter and [l] for a local of the current
            // function. A variable in none of these, or no current function found, turns the whole
            // row into "unknown".
            if (this.debugInfo.globalVariables.containsValue(vardef)) {
                s += "[g] ";
            } else {
                FunctionDef funcdef = this.debugInfo.userFunctions.get(new Integer(vm.currentFunc));
                if (funcdef == null) { //找不到当前函数时按未知处理
                    throw new Exception();
                } else if (funcdef.params.indexOf(vardef) >= 0) {
                    s += "[p] ";
                } else if (funcdef.localVariables.containsValue(vardef)) {
                    s += "[l] ";
                } else {
                    throw new Exception();
                }
            }
            s += vardef.name;
            s += " : ";
            int value = vm.memLoad(vardef.address);
            // When bit 0x40000000 of the address is set, the loaded word goes to followPointer and
            // an array shows as its type and length, e.g. "[l] buf : byte[16]". Otherwise the raw
            // int is printed, e.g. "[p] n : 5".
            if ((vardef.address & 0x40000000) != 0) {
                Object obj = vm.followPointer(value);
                if (obj == null) {
                    s += "null";
                } else if (obj instanceof boolean[]) {
                    s += "boolean[" + ((boolean[])obj).length + "]";
                } else if (obj instanceof byte[]) {
                    s += "byte[" + ((byte[])obj).length + "]";
                } else if (obj instanceof short[]) {
                    s += "short[" + ((short[])obj).length + "]";
                } else if (obj instanceof int[]) {
                    s += "int[" + ((int[])obj).length + "]";
                } else if (obj instanceof Object[]) {
                    s += "Object[" + ((Object[])obj).length + "]";
                } else {
                    s += obj.toString();
                }
            } else {
                s += value;
            }

            return s;
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    /**
     * Same lookup as getElementAt without formatting: the object reached through the address, or
     * the loaded int boxed. Returns null for an out-of-range row, an unbuilt list or any failure.
     */
    public synchronized Object getObjectAt(int index) {
        if (symbols == null || index < 0 || index >= symbols.length) {
            return null;
        }
        try {
            VariableDef vardef = symbols[index];
            int value = vm.memLoad(vardef.address);
            if ((vardef.address & 0x40000000) != 0) {
                return vm.followPointer(value);
            } else {
                return new Integer(value);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized int getSize() {
        if (symbols == null) {
            rebuildSymbolList();
        }
        return symbols == null ? 0 : symbols.length;
    }

    private void rebuildSymbolList() {
    	if (this.vm == null) {
    		// With no VM the array is empty but not null, so getSize returns 0 without rebuilding
    		// on every call.
    		this.symbols = new VariableDef[0];
    		return;
    	}
        ArrayList list = new ArrayList();
        list.addAll(this.debugInfo.globalVariables.values());
        
        int curFunc = this.debugger.getVM().currentFunc;
        FunctionDef funcDef = this.debugInfo.userFunctions.get(new Integer(curFunc));
        // Parameters are added in their list order and then locals; when the current function is
        // not found, only globals are listed.
        if (funcDef != null) {
            list.addAll(funcDef.params);
            list.addAll(funcDef.localVariables.values());
        }
        //局部变量只需要显示“活着的”，否则显示仍然没有意义。但是目前没有这一功能。
        this.symbols = new VariableDef[list.size()];
        list.toArray(this.symbols);
    }

    public void removeListDataListener(ListDataListener l) {
        listeners.remove(l);
    }
}
