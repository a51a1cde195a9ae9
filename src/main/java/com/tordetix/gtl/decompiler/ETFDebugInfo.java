package com.tordetix.gtl.decompiler;

import com.tordetix.gtl.etf.ETFFile;

import java.util.ArrayList;
import java.util.HashMap;

public class ETFDebugInfo extends ETFFile {
	/**
	 * Holds one int[] per function, so each entry needs a cast. It has one slot per bytecode byte.
	 */
	public Object[] lineNumTable;
	public HashMap<Integer, VariableDef> globalVariables; // <Integer key(address),
																										// VariableDef value>
	public HashMap<Integer, FunctionDef> userFunctions; // <Integer key(functionID),
																											// FunctionDef value>
	public HashMap<String, StructDef> structDefs; // <String key(structName),
																								// StructDef value>

	public String mainFile;
	public String[] referFiles;
	public String asmContent;

	/**
	 * Each row holds an unsigned byte and an unsigned short. It stays null when no debug file is
	 * read.
	 */
	public int[][] lineMapping;

	public ETFDebugInfo(ETFFile etf) {
		languageVersion = etf.languageVersion;
		fileVersion = etf.fileVersion;
		taskID = etf.taskID;
		modifyTime = etf.modifyTime;
		heapSize = etf.heapSize;
		heapDataType = etf.heapDataType;
		taskAttr = etf.taskAttr;
		taskName = etf.taskName;
		taskDesc = etf.taskDesc;

		stringTable = etf.stringTable;
		functions = etf.functions;
		callbacks = etf.callbacks;
		libraries = etf.libraries;
		structs = etf.structs;

		lineNumTable = new Object[etf.functions.length];
		for (int i = 0; i < lineNumTable.length; i++) {
			lineNumTable[i] = new int[etf.functions[i].bytecode.length];
		}
		globalVariables = new HashMap<Integer, VariableDef>();
		userFunctions = new HashMap<Integer, FunctionDef>();
		structDefs = new HashMap<String, StructDef>();
	}

	public static class VariableDef {
		public int type;
		public String name;
		public String typeName;
		public int functionID;
		public int address;

		public boolean isPointer() {
			if (type > 3)
				return true;
			return false;
		}

		public boolean isArray() {
			if (type > 15)
				return true;
			return false;
		}

		/**
		 * Example: 19 (int[]) gives false and 20 (Object[]) gives true.
		 */
		public boolean isObjectArray() {
			if (type > 19)
				return true;
			return false;
		}

		/**
		 * Only the name and the owning function ID decide equality; type and address are ignored.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || (o instanceof VariableDef) == false)
				return false;
			if (name.equals(((VariableDef) o).name)
					&& functionID == ((VariableDef) o).functionID)
				return true;
			return false;
		}
	}

	public static class FunctionDef {
		public int id;
		public String name;
		public int returnType;
		public ArrayList<VariableDef> params;
		public HashMap<Integer, VariableDef> localVariables; // <Integer
																															// key(address),
																															// VariableDef
																															// value>
	}

	public static class StructDef {
		public int typeID;
		public String name;
		public String parentName;
		public ArrayList<VariableDef> members;

		/**
		 * Linear scan in list order. It returns the first member with that name, or null if none
		 * matches.
		 */
		public VariableDef findMember(String name) {
			for (int i = 0; i < members.size(); i++) {
				VariableDef member = members.get(i);
				if (member.name.equals(name))
					return member;
			}
			return null;
		}
	}
}
