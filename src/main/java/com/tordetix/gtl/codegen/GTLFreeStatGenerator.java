/*
 * Compiles a free statement as its expression's code followed by one FREE instruction, and gives
 * every byte of the result the line of the statement's token.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLFreeStat;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GTLFreeStatGenerator
{
	private GTLProgGenerator env;
	private GTLFreeStat node;

	public GTLFreeStatGenerator(GTLProgGenerator env,GTLFreeStat node) {
		this.env = env;
		this.node = node;
	}
	
	/**
	 * 产生free代码。
	 * @return 生成的代码段
	 * @throws CodeGenException
	 */
	public CodeSegment generate() throws CodeGenException {
		GTLExpression expr = (GTLExpression) GTLProgGenerator.findChild(node, GTLExpression.class);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(new GTLExpressionGenerator(env, expr).generate());
			// 生成FREE指令
			dos.writeByte(GTVMConstants.FREE);
			dos.flush();
		} catch (IOException e) {
		}
		// An IOException above is ignored, so the segment holds whatever was written before it.
		byte[] newcode = bos.toByteArray();
		int[] lineNum = new int[newcode.length];
		Arrays.fill(lineNum, node.token.beginLine);
		return new CodeSegment(newcode, lineNum);
	}
}
