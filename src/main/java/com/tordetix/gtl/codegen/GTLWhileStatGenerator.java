/*
 * Compiles a while loop into condition code, a 3-byte exit jump, the body, and a 3-byte JMP back
 * to the condition. Jump offsets count from the jump instruction's own position. Break and
 * continue placeholders in the body are resolved before the parts are merged.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLStatement;
import com.tordetix.gtl.compiler.GTLWhileStat;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GTLWhileStatGenerator {
	private GTLProgGenerator	env;
	private GTLWhileStat		node;
	
	public GTLWhileStatGenerator(GTLProgGenerator env,
								GTLWhileStat node)
	{
		this.env			= env;
		this.node			= node;
	}
	
	public CodeSegment generate() throws CodeGenException {
		GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(node, GTLExpression.class);
		GTLStatement stat = (GTLStatement)GTLProgGenerator.findChild(node, GTLStatement.class);
		
		GTLExpressionGenerator exprGen = new GTLExpressionGenerator(env, expr);
		byte[] exprdata = exprGen.generate();
		CodeSegment retInfo = new GTLStatementGenerator(env, stat).generate();
		byte[] statdata = retInfo.code;
		int[] statLineNum = retInfo.lineNum;
		
		// adjust continue and break address before merge...
		adjustContinueAndBreakPos(statdata, -exprdata.length-3, statdata.length+3);
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.write(exprdata);
			if(exprGen.isReverseCheck()) {
				dos.writeByte(GTVMConstants.JEQ);
			}else{
				dos.writeByte(GTVMConstants.JNE);
			}
			// The jump skips itself, the body and the back JMP; in the example it sits at 5 and
			// lands at 5+16=21.
			dos.writeShort(3+statdata.length+3);
			dos.write(statdata);
			// jump back to the condition
			dos.writeByte(GTVMConstants.JMP);
			// Sitting at expr+3+body, this offset lands at 0, the first byte of the condition.
			dos.writeShort(-(exprdata.length+3+statdata.length));
			
			int[] lineNum = new int[3+exprdata.length+statdata.length+3];
			for(int i=0;i<3+exprdata.length;i++) {
				lineNum[i] = node.startToken.beginLine;
			}
			System.arraycopy(statLineNum, 0, lineNum, 3+exprdata.length, statdata.length);
			int i = 3+exprdata.length+statdata.length;
			// The back JMP takes the body's last line, or the loop's own line when the body
			// produced no code.
			int lastLine = statLineNum.length==0?lineNum[0]:statLineNum[statLineNum.length-1];
			lineNum[i] = lineNum[i+1] = lineNum[i+2] = lastLine;
			
			return new CodeSegment(bos.toByteArray(), lineNum);
		}catch(IOException e) {
			throw new CodeGenException(null, "IO error!");
		}
	}
	
	// Resolves the placeholder offsets of jumps: -2 marks a continue, -1 a break.
	private void adjustContinueAndBreakPos(byte[] data, int continuePos, int breakPos) {
		int ptr = 0;
		while(ptr<data.length) {
			if(data[ptr]==GTVMConstants.JMP) {
				short oldOff = GTLProgGenerator.getShort(data, ptr+1);
				if(oldOff==-2) {
					GTLProgGenerator.setShort(data, ptr+1, (short)(continuePos-ptr));
				}else if(oldOff==-1) {
					GTLProgGenerator.setShort(data, ptr+1, (short)(breakPos-ptr));
				}
				ptr += 3;
			}else{
				ptr = GTLProgGenerator.getNextEIP(data, ptr);
			}
		}
	}
}
