/*
 * Decodes the task description's string constant and stores it as the ETF's taskDesc, replacing
 * any earlier value.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLTaskDesc;

public class GTLTaskDescGenerator {
	private GTLProgGenerator	env;
	private GTLTaskDesc			node;
	
	public GTLTaskDescGenerator(GTLProgGenerator env,
								GTLTaskDesc node)
	{
		this.env			= env;
		this.node			= node;
	}
	
	public void generate() {
		String value = GTLProgGenerator.translateStringConstant(node.value);
		env.getETF().taskDesc = value;
	}
}
