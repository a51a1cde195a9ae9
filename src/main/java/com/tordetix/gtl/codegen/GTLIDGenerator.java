/*
 * Reads the program's numeric ID constant and stores it as the ETF file's task ID, truncated to 16
 * bits.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLID;

public class GTLIDGenerator {
	private GTLProgGenerator env;
	private GTLID node;
	
	public GTLIDGenerator(GTLProgGenerator env, GTLID node) {
		this.env = env;
		this.node = node;
	}
	
	public void generate() {
		int value = GTLProgGenerator.translateNumberConstant(node.value);
		env.getETF().taskID = (short) value;
	}
}
