/*
 * Generates the bytecode for a primary operand: an integer or string literal, a variable read or
 * function pointer, a function call, a parenthesised expression or a new statement, the last three
 * handed to their own generators. Integer literals get the narrowest load instruction, and string
 * literals are interned through env and loaded as tagged 32-bit IDs. A variable read goes through
 * GTLVarRefGenerator and, when the node carries a structure class name, is followed by code
 * comparing the value's type ID with that structure's ID.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpr3;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLFunctionCall;
import com.tordetix.gtl.compiler.GTLNewStat;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.GTLVarRef;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 表达式3的代码生成器
 *
 */
public class GTLExpr3Generator
{
	private GTLProgGenerator env;
	private GTLExpr3 node;
	
	public GTLExpr3Generator(GTLProgGenerator env,GTLExpr3 node){
		this.env = env;
		this.node = node;
	}
	
	/**
	 * Picks the shortest big-endian encoding: 2 bytes for -128..127, 3 bytes for the short range,
	 * otherwise 5 bytes. For example, 300 gives {LOAD16, 0x01, 0x2C}.
	 */
	public static byte[] getLoadConstantCode(int value)
	{
		// Bounds are inclusive, so -128 and 127 still use the 2-byte form while 128 moves to
		// LOAD16.
		if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			return new byte[] { GTVMConstants.LOAD8, (byte) value };
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			return new byte[] { GTVMConstants.LOAD16, (byte) (value >> 8), (byte) value };
		} else {
			// Both the byte cast and the 0xff mask keep only the low eight bits; e.g. 100000
			// (0x000186A0) gives LOAD32, 0x00, 0x01, 0x86, 0xA0.
			return new byte[] { GTVMConstants.LOAD32, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) (value & 0xff) };
		}
	}
	
	public byte[] generate() throws CodeGenException {
		/*
		 * 产生表达式3的代码
		 */
		if (node.isConstant) {
			/*
			 * 如果是常量，则产生加载常量的代码
			 */
			if (node.token.kind == GTLParserConstants.INTEGER_LITERAL) {
				int value = GTLProgGenerator.translateNumberConstant(node.token.image);
				// 根据数值范围选择1、2或4字节的常量加载指令
				// 产生常数值代码
				return getLoadConstantCode(value);
			} else if (node.token.kind == GTLParserConstants.STRING_LITERAL) {
				/*
				 * 如果是字符串常量，则产生加载字符串ID的代码
				 */
				// 转换字符串常量
				String value = GTLProgGenerator.translateStringConstant(node.token.image);
				// 将字符串放在字符串堆中，得到ID
				int id = env.findString(value);
				// 给ID加上最高位=1，表示字符串堆中的ID
				id |= 0x80000000;
				// 如果是动态库，则给ID加上16-30位的TASK ID
				if (env.isLibrary) {
					// The task ID is cut to 15 bits and shifted into bits 16-30, below the flag
					// bit set above; e.g. string ID 5 in task 3 becomes 0x80030005.
					id |= (env.getETF().taskID & 0x7fff) << 16;
				}
				// 产生加载字符串ID的代码
				return new byte[] { GTVMConstants.LOAD32, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) (id & 0xff) };
			}
			throw new CodeGenException(node.token, "Invalid expression!");
		} else if (node.isIdentifier) {
			Node[] rvalue = GTLProgGenerator.findChildren(node, GTLVarRef.class);
			// Only a single-part reference can name a function: a name with no variable that
			// matches a user function, tried before library functions, becomes a function pointer
			// instead of a read.
			if (rvalue.length == 1) {
				String name = ((GTLVarRef) rvalue[0]).variable.image;
				GTLProgGenerator.VariableDef vardef = env.findVariable(name);
				if (vardef == null) {
					/*
					 * 如果找不到变量，则试着找找有无用户自定义函数
					 */
					GTLProgGenerator.FunctionDef userFuncDef = env.findUserFunction(name);
					if (userFuncDef == null) {
						userFuncDef = env.findLibFunction(name);
					}
					if (userFuncDef != null) {
						// Function pointers need language version 1 or later; the ID is then
						// written as two big-endian bytes after LOADFUNC, so only its low 16 bits
						// are kept.
						if (env.getETF().languageVersion < 1) {
							throw new CodeGenException(((GTLVarRef) rvalue[0]).variable, "VERSION 0 doesn't support function pointer.");
						}
						/*
						 * 发现引用函数的函数指针，产生函数指针代码
						 */
						// 得到函数ID
						int value = userFuncDef.id;
						// 记录需要保留的函数
						env.addKeepFunc(userFuncDef.name);
						// 产生代码
						return new byte[] { GTVMConstants.LOADFUNC, (byte) (value >> 8), (byte) value };
					}
				}
			}
			// 产生取表达式值的代码
			GTLVarRefGenerator varGen = new GTLVarRefGenerator(env, rvalue);
			// Reached when no function pointer was produced, including multi-part references and
			// names that match a variable; the parts are passed to GTLVarRefGenerator unchanged.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream bosData = new DataOutputStream(bos);
			varGen.generateR(bosData);
			// 如果有结构体类型信息，则加入检查结构体ID的代码
			if (node.className != null) {
				// The structure must exist and carry a type ID before any check code is written.
				GTLProgGenerator.StructDef st = env.findStructDef(node.className);
				if (st == null) {
					throw new CodeGenException(node.token, "Structure not found: " + node.className);
				} else if (!st.hasTypeID()) {
					throw new CodeGenException(node.token, "Structure hasn't type ID: " + node.className);
				}
				try {
					// The check emits STLOAD8 with operand 0 and compares the loaded value with
					// the type ID. From version 4 the value is masked to its low 20 bits (1048575
					// is 0xFFFFF) and compared as a 32-bit value. Earlier versions use EQ8 with a
					// single byte, so only the low 8 bits of typeID are written there.
					bosData.writeByte(GTVMConstants.STLOAD8);
					bosData.writeByte(0);
					if (env.getETF().languageVersion >= 4) {
						bosData.writeByte(GTVMConstants.LOAD32);
						// 类型掩码
						bosData.writeInt(1048575);
						bosData.writeByte(GTVMConstants.ANDB);
						bosData.writeByte(GTVMConstants.LOAD32);
						bosData.writeInt(st.typeID);
						bosData.writeByte(GTVMConstants.EQ);
					} else {
						bosData.writeByte(GTVMConstants.EQ8);
						bosData.writeByte(st.typeID);
					}
				} catch (IOException e) {
					// The exception is only printed, and the method returns whatever bytes were
					// written up to that point.
					e.printStackTrace();
				}
			}
			return bos.toByteArray();
		} else if (node.isFunctionCall) {
			// 产生函数调用代码
			GTLFunctionCall func = (GTLFunctionCall) GTLProgGenerator.findChild(node, GTLFunctionCall.class);
			return new GTLFunctionCallGenerator(env, func).generate();
		} else if (node.isExpression) {
			// 产生(表达式)代码
			GTLExpression expr = (GTLExpression) GTLProgGenerator.findChild(node, GTLExpression.class);
			return new GTLExpressionGenerator(env, expr).generate();
		} else if (node.isNewStat) {
			// 产生NEW语句的代码
			GTLNewStat newstat = (GTLNewStat) GTLProgGenerator.findChild(node, GTLNewStat.class);
			return new GTLNewStatGenerator(env,newstat).generate();
		} else {
			// 非法表达式
			throw new CodeGenException(node.token, "Invalid expression!");
		}
	}
	
    private byte[] merge(byte[] buf1, byte[] buf2)
    {
    	// Concatenates buf1 then buf2 into a new array, leaving both inputs unchanged.
    	byte[] ret = new byte[buf1.length + buf2.length];
    	System.arraycopy(buf1, 0, ret, 0, buf1.length);
    	System.arraycopy(buf2, 0, ret, buf1.length, buf2.length);
    	return ret;
    }

}
