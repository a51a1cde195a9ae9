/*
 * Holds one function's return and parameter type bytes, its local variable count and types, and
 * its bytecode as filled in by ETFFile.load; cloneImpl gives a deep copy with fresh arrays.
 */
package com.tordetix.gtl.etf;

public class ETFFunction
{
	/** 返回值类型 */
	public byte returnType;
	/** 参数类型 */
	public byte [] paramTypes;
	/** 本方法使用的局部变量数目 */
	public short localVariables;
	/** 局部变量类型(版本4) */
	public byte [] localVarTypes;

	/** 字节码 */
	public byte [] bytecode;
	
	/**
	 * localVarTypes is null below version 4, so it is copied only when present; paramTypes and
	 * bytecode must be non-null or this throws NullPointerException.
	 */
	public ETFFunction cloneImpl()
	{
		ETFFunction ret = new ETFFunction();
		ret.returnType = returnType;
		ret.paramTypes = new byte[paramTypes.length];
		System.arraycopy(paramTypes, 0, ret.paramTypes, 0, paramTypes.length);
		ret.localVariables = localVariables;
		if(localVarTypes != null)
		{
			ret.localVarTypes = new byte[localVarTypes.length];
			System.arraycopy(localVarTypes, 0, ret.localVarTypes, 0, localVarTypes.length);
		}
		ret.bytecode = new byte[bytecode.length];
		System.arraycopy(bytecode, 0, ret.bytecode, 0, bytecode.length);
		return ret;
	}
}
