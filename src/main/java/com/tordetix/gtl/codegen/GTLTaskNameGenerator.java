/*
 * Decodes the task name's string constant and stores it as the ETF's taskName, replacing any
 * earlier value.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLTaskName;

public class GTLTaskNameGenerator {
	private GTLProgGenerator	env;
	private GTLTaskName		node;
	
	public GTLTaskNameGenerator(GTLProgGenerator env,
								GTLTaskName node)
	{
		this.env			= env;
		this.node			= node;
	}
	
	public void generate() {
		String value = GTLProgGenerator.translateStringConstant(node.value);
		env.getETF().taskName = value;
	}
}
