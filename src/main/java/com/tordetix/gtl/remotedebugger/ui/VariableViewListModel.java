/*
 * List model for the variable view. update rebuilds a snapshot array from the debugger's debug
 * info and the VM's currentFunc: the global variables, then the current function's parameters and
 * locals. It then notifies the one registered listener. getElementAt labels each entry with its
 * kind, name and type. The methods are synchronized, so the array is replaced and read under one
 * lock.
 */
package com.tordetix.gtl.remotedebugger.ui;

import com.tordetix.gtl.decompiler.ETFDebugInfo;
import com.tordetix.gtl.decompiler.ETFDebugInfo.FunctionDef;
import com.tordetix.gtl.decompiler.ETFDebugInfo.VariableDef;
import com.tordetix.gtl.decompiler.GTLDeCompiler;
import com.tordetix.gtl.remotedebugger.DebugVMServerStub;
import com.tordetix.gtl.remotedebugger.GTLRemoteDebugger;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * 变量视图用的列表模型：全局变量，然后是当前函数的参数和局部变量。
 * 变量的值在手机上，双击时才查询，所以这里只显示名字和类型。
 */
public class VariableViewListModel implements ListModel
{
	private GTLRemoteDebugger debugger;
	private ListDataListener listener;
	private VariableDef[] symbols = new VariableDef[0];
	
	public VariableViewListModel(GTLRemoteDebugger deb)
	{
		debugger = deb;
	}
	
	/**
	 * 按调试信息和当前函数重建变量列表
	 */
	public synchronized void update()
	{
		// Stays empty when there is no debug info or no VM, so the view clears.
		ArrayList list = new ArrayList();
		ETFDebugInfo debugInfo = debugger.getDebugInfo();
		DebugVMServerStub vm = debugger.getVM();
		if(debugInfo != null && vm != null)
		{
			list.addAll(debugInfo.globalVariables.values());
			// When no function has this ID, only the globals are listed.
			FunctionDef funcDef = debugInfo.userFunctions.get(new Integer(vm.currentFunc));
			if(funcDef != null)
			{
				list.addAll(funcDef.params);
				list.addAll(funcDef.localVariables.values());
			}
		}
		symbols = new VariableDef[list.size()];
		list.toArray(symbols);
		if(listener != null)
			listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 1000));
	}

	public synchronized VariableDef getVariableAt(int index)
	{
		return symbols[index];
	}

	public synchronized int getVariableAddressAt(int index)
	{
		return symbols[index].address;
	}

	/**
	 * 前缀表示变量种类：[g] 全局，[p] 参数，[l] 局部
	 */
	public synchronized Object getElementAt(int index)
	{
		if(index < 0 || index >= symbols.length)
			return "";
		VariableDef vardef = symbols[index];
		String s;
		// A functionID of -1 marks a global. Otherwise the variable is a parameter when its
		// function's params list contains it, and a local if not.
		if(vardef.functionID == -1)
			s = "[g] ";
		else if(debugger.getDebugInfo().userFunctions.get(new Integer(vardef.functionID)).params.indexOf(vardef) >= 0)
			s = "[p] ";
		else
			s = "[l] ";
		String typeName = vardef.typeName;
		// When no declared type name is stored, the name comes from the numeric type code.
		if(typeName == null || typeName.length() == 0)
			typeName = GTLDeCompiler.getTypeName(vardef.type);
		return s + vardef.name + " : " + typeName;
	}

	public synchronized int getSize()
	{
		return symbols.length;
	}

	public void addListDataListener(ListDataListener l)
	{
		// Only one listener is held: adding another replaces it, and removing any listener clears
		// it.
		listener = l;
	}

	public void removeListDataListener(ListDataListener l)
	{
		listener = null;
	}
}
