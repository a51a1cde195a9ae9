/*
 * Compiles a for loop into one code segment laid out as init, condition, exit jump, body, update
 * and a backward jump to the condition, plus a line table with one entry per byte. Children are
 * read by position: four children mean an init clause (an assignment or a data definition), three
 * mean none. Before writing, placeholder jumps that the body leaves for continue and break are
 * patched to point at the update code and at the loop end.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLAssignment;
import com.tordetix.gtl.compiler.GTLDataDef;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLForStat;
import com.tordetix.gtl.compiler.GTLStatement;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GTLForStatGenerator
{
	private GTLProgGenerator env;
	private GTLForStat node;

	public GTLForStatGenerator(GTLProgGenerator env,GTLForStat node) {
		this.env = env;
		this.node = node;
	}
	
	public CodeSegment generate() throws CodeGenException {
		GTLDataDef def = null;
		GTLAssignment assign = null;
		GTLExpression expr;
		GTLAssignment assign2;
		GTLStatement stat;
		// With four children the first is the init clause, and the rest shift one place along.
		if(node.jjtGetNumChildren() == 4) {
			if(node.jjtGetChild(0) instanceof GTLAssignment) {
				assign = (GTLAssignment)node.jjtGetChild(0);
			} else {
				def = (GTLDataDef)node.jjtGetChild(0);
			}
			expr = (GTLExpression)node.jjtGetChild(1);
			assign2 = (GTLAssignment)node.jjtGetChild(2);
			stat = (GTLStatement)node.jjtGetChild(3);
		} else {
			expr = (GTLExpression)node.jjtGetChild(0);
			assign2 = (GTLAssignment)node.jjtGetChild(1);
			stat = (GTLStatement)node.jjtGetChild(2);
		}
		
		// 生成循环前执行的代码
		CodeSegment preCode = null;
		if(def != null) {
			preCode = new GTLDataDefGenerator(env, def).generate();
		} 
		if(assign != null) {
			preCode = new GTLAssignmentGenerator(env, assign).generate();
		} 
		// An empty segment stands in when there is no init, so the length arithmetic below still
		// holds.
		if(preCode == null) {
			preCode = new CodeSegment();
		}
		// 生成循环条件表达式代码
		GTLExpressionGenerator exprGen = new GTLExpressionGenerator(env, expr);
		byte[] exprCode = exprGen.generate();
		// 生成循环内的赋值代码
		CodeSegment afterCode = new GTLAssignmentGenerator(env, assign2).generate();
		// 生成循环内的执行代码
		CodeSegment statCode = new GTLStatementGenerator(env, stat).generate();
		// 计算整个循环代码的总长度
		int totalLen = preCode.code.length + // 循环前代码
					exprCode.length + // 常规表达式代码
					3 + // JUMPFALSE/JUMPTRUE代码
					statCode.code.length + // 主体代码
					afterCode.code.length + // CONTINUE代码
					3; // GOTO代码
		// 修补CONTINUE和BREAK的位置
		adjustContinueAndBreakPos(statCode.code, statCode.code.length, statCode.code.length + afterCode.code.length + 3);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// 写入循环前代码
			dos.write(preCode.code);
			// 写入循环检测代码
			dos.write(exprCode);
			if (exprGen.isReverseCheck()) {
				// 反向检测：结果为真时跳出循环
				dos.writeByte(GTVMConstants.JEQ);
			} else {
				// 结果为假时跳出循环
				dos.writeByte(GTVMConstants.JNE);
			}
			// 跳转到循环外的地址
			dos.writeShort(totalLen - preCode.code.length - exprCode.length);
			// 写入主体代码
			dos.write(statCode.code);
			// 写入CONTINUE代码
			dos.write(afterCode.code);
			// 写入GOTO代码
			dos.writeByte(GTVMConstants.JMP);
			// 跳转到循环判断代码
			dos.writeShort(-(exprCode.length + 3 + statCode.code.length + afterCode.code.length));
			/*
			 * 顺序生成行号表
			 */
			int[] lineNum = new int[totalLen];
			// 循环前代码
			System.arraycopy(preCode.lineNum, 0, lineNum, 0, preCode.lineNum.length);
			int pos = preCode.lineNum.length;
			// 循环表达式代码
			for (int i = 0; i < 3 + exprCode.length; i++) {
				// The condition and its 3-byte exit jump get the line of the loop's first token.
				lineNum[pos + i] = node.startToken.beginLine;
			}
			pos += 3 + exprCode.length;
			// 主体代码
			System.arraycopy(statCode.lineNum, 0, lineNum, pos, statCode.lineNum.length);
			pos += statCode.lineNum.length;
			// CONTINUE代码
			System.arraycopy(afterCode.lineNum, 0, lineNum, pos, afterCode.lineNum.length);
			pos += afterCode.lineNum.length;
			// 产生GOTO代码的行号
			for (int i = 0; i < 3; i++) {
				lineNum[pos + i] = node.startToken.beginLine;
			}
			return new CodeSegment(bos.toByteArray(), lineNum);
		} catch (IOException e) {
			// Writing to an in-memory stream should not fail, so an IOException is reported as a
			// generation error.
			throw new CodeGenException(null, "IO error!");
		}
	}

	/**
	 * 修补所有的临时的CONTINUE和BREAK跳转的代码。
	 */
	private void adjustContinueAndBreakPos(byte[] data, int continuePos, int breakPos) {
		// The body is walked instruction by instruction with getNextEIP, so operand bytes are
		// never read as JMP. A JMP with offset -2 marks continue and -1 marks break, and both are
		// rewritten relative to that JMP's own position. Any other JMP is left as it is.
		int ptr = 0;
		while(ptr < data.length) {
			if(data[ptr] == GTVMConstants.JMP) {
				short oldOff = GTLProgGenerator.getShort(data, ptr + 1);
				if(oldOff == -2) {
					GTLProgGenerator.setShort(data, ptr + 1, (short)(continuePos - ptr));
				} else if(oldOff == -1) {
					GTLProgGenerator.setShort(data, ptr + 1, (short)(breakPos - ptr));
				}	
				// A JMP takes 3 bytes: the opcode and a 16-bit offset.
				ptr += 3;
			} else {
				ptr = GTLProgGenerator.getNextEIP(data, ptr);
			}
		}
	}
}
