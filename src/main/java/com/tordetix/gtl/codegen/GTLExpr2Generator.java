/*
 * Compiles a chain of multiplicative, bitwise-and/or and shift operands into stack-machine
 * bytecode, strictly left to right. Each operand's code comes from GTLExpr3Generator, and after
 * every operand past the first the opcode for the operator before it is appended, so a * b / c
 * becomes code(a) code(b) MUL code(c) DIV.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpr2;
import com.tordetix.gtl.compiler.GTLExpr3;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GTLExpr2Generator
{
	private GTLProgGenerator env;
	private GTLExpr2 node;
	
	public GTLExpr2Generator(GTLProgGenerator env,GTLExpr2 node){
		this.env = env;
		this.node = node;
	}
	
	public byte[] generate() throws CodeGenException {
		Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr3.class);
		// The parser keeps one operator between each pair of operands, so n operands must come
		// with exactly n-1 operators; any other count means the tree is malformed.
		if (node.operators.size() + 1 != operands.length) {
			throw new CodeGenException(null, "Impossible error！");
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// 产生第一个操作对象的代码
			bos.write(new GTLExpr3Generator(env, (GTLExpr3) operands[0]).generate());
			// 产生其他操作对象的代码和操作符的代码
			for (int i = 1; i < operands.length; i++) {
				bos.write(new GTLExpr3Generator(env, (GTLExpr3) operands[i]).generate());
				Token operator = (Token) node.operators.get(i - 1);
				// 根据操作符的种类生成运算代码
				switch (operator.kind) {
				case GTLParserConstants.STAR:
					bos.write(GTVMConstants.MUL);
					break;
				case GTLParserConstants.SLASH:
					bos.write(GTVMConstants.DIV);
					break;
				case GTLParserConstants.REM:
					bos.write(GTVMConstants.MOD);
					break;
				case GTLParserConstants.BIT_AND:
					bos.write(GTVMConstants.ANDB);
					break;
				case GTLParserConstants.BIT_OR:
					bos.write(GTVMConstants.ORB);
					break;
				case GTLParserConstants.LSHIFT:
					bos.write(GTVMConstants.LSHIFT);
					break;
				case GTLParserConstants.RSHIFT:
					bos.write(GTVMConstants.RSHIFT);
					break;
				}
			}
			return bos.toByteArray();
		} catch (IOException e) {
			// On an IOException the caller receives null instead of code.
			return null;
		}
	}
}
