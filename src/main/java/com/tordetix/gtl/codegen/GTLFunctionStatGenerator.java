/*
 * Compiles a call written as a statement by running the call generator with directCall set, so a
 * returning function is rejected for system calls, and from version 4 for user functions too.
 * Every byte is tagged with the line of the function name.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLFunctionCall;
import com.tordetix.gtl.compiler.GTLFunctionStat;

import java.util.Arrays;

public class GTLFunctionStatGenerator {
	private GTLProgGenerator env;
	private GTLFunctionStat node;
	
	public GTLFunctionStatGenerator(GTLProgGenerator env, GTLFunctionStat node) {
		this.env = env;
		this.node = node;
	}
	
	public CodeSegment generate() throws CodeGenException {
		GTLFunctionCall funcCall = (GTLFunctionCall) GTLProgGenerator
				.findChild(node, GTLFunctionCall.class);
		byte[] funcdata = new GTLFunctionCallGenerator(env, funcCall, true).generate();
		int[] lineNum = new int[funcdata.length];
		Arrays.fill(lineNum, funcCall.funcName.beginLine);
		return new CodeSegment(funcdata, lineNum);
	}
}
