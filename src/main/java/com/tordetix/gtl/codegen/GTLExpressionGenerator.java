/*
 * Generates bytecode for a chain of logical AND/OR operands, each compiled by GTLExpr0Generator.
 * From language version 1, when GTLProgGenerator.supportShortCircuit is set, it emits jumps that
 * skip the rest of a step once the left value decides it. Otherwise every operand is evaluated and
 * combined with AND or OR. generate checks the operand and operator counts before choosing either
 * path.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpr0;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 表达式的代码生成器
 *
 */
public class GTLExpressionGenerator
{
	private GTLProgGenerator env;
	private GTLExpression node;
	/**
	 * 是否需要反向检测表达式值的结果。默认为false
	 */
	private boolean reverseCheck = false;
	
	public GTLExpressionGenerator(GTLProgGenerator env,GTLExpression node){
		this.env = env;
		this.node = node;
	}
	
	public boolean isReverseCheck() {
		return reverseCheck;
	}
	
	public byte[] generate() throws CodeGenException {
		// 得到每个表达式0
		Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr0.class);
		if (node.operators.size() + 1 != operands.length) {
			throw new CodeGenException(null, "Impossible error！");
		}
		try {
			if (env.getETF().languageVersion >= 1 && GTLProgGenerator.supportShortCircuit) {
				/*
				 * 自版本1开始支持短路求值
				 */
				return generateShortCircuitCode();
			} else {
				return generateNormalCode();
			}
		} catch (IOException e) {
			// On an IOException the caller receives null instead of code.
			return null;
		}
	}

	private byte[] generateNormalCode() throws CodeGenException, IOException {
		Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr0.class);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// 产生第一个操作对象的代码
		bos.write(new GTLExpr0Generator(env, (GTLExpr0) operands[0]).generate());
		// 产生其他操作对象的代码和操作符的代码
		for (int i = 1; i < operands.length; i++) {
			bos.write(new GTLExpr0Generator(env, (GTLExpr0) operands[i]).generate());
			Token operator = (Token) node.operators.get(i - 1);
			// 根据操作符的种类生成运算代码
			switch (operator.kind) {
			// Operators apply left to right, so a && b || c runs as code(a) code(b) AND code(c)
			// OR, that is (a && b) || c.
			case GTLParserConstants.SC_AND:
				bos.write(GTVMConstants.AND);
				break;
			case GTLParserConstants.SC_OR:
				bos.write(GTVMConstants.OR);
				break;
			}
		}
		return bos.toByteArray();
	}

	private byte[] generateShortCircuitCode() throws CodeGenException, IOException {
		Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr0.class);
		// 生成每个表达式的代码
		byte[][] exprCodes = new byte[operands.length][];
		// All operand codes are built first so each jump offset can use the length of the operand
		// it skips.
		for (int i = 0; i < operands.length; i++) {
			exprCodes[i] = new GTLExpr0Generator(env, (GTLExpr0) operands[i]).generate();
		}
		// 开始合并所有代码
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// 写入第1个表达式的代码
		dos.write(exprCodes[0]);
		for (int i = 1; i < operands.length; i++) {
			/*
			 * 顺序写入每一个表达式以及它们之间的汇编代码
			 */
			// 得到运算符
			Token operator = (Token) node.operators.get(i - 1);
			// 产生复制栈顶数据的代码
			dos.writeByte(GTVMConstants.DUP);
			// 相对地址
			dos.writeByte(0);
			/*
			 * 产生短路跳转代码
			 */
			if (operator.kind == GTLParserConstants.SC_AND) {
				// && uses JNE and || uses JEQ; either one jumps over the next operand and its
				// operator.
				dos.writeByte(GTVMConstants.JNE);
			} else {
				dos.writeByte(GTVMConstants.JEQ);
			}
			/*
			 * 跳转偏移 = 跳转指令3字节 + 下一个表达式代码 + 运算符1字节
			 */
			dos.writeShort(3 + exprCodes[i].length + 1);
			/*
			 * 产生新的表达式代码
			 */
			dos.write(new GTLExpr0Generator(env, (GTLExpr0) operands[i]).generate());
			// 写入布尔运算指令
			if (operator.kind == GTLParserConstants.SC_AND) {
				dos.write(GTVMConstants.AND);
			} else {
				dos.write(GTVMConstants.OR);
			}
		}
		dos.flush();
		return bos.toByteArray();
	}
}
