/*
 * Stores the declared language version in the ETF cast to a byte, so only its low 8 bits survive,
 * and sets fileVersion to 1 for a library, else 0.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLVersion;

public class GTLVersionGenerator {
	private GTLProgGenerator	env;
	private GTLVersion			node;
	
	public GTLVersionGenerator(GTLProgGenerator env,
								GTLVersion node)
	{
		this.env			= env;
		this.node			= node;
	}
	
	public void generate() {
		int value = GTLProgGenerator.translateNumberConstant(node.value);
		env.getETF().languageVersion = (byte)value;
		if(env.isLibrary)
			env.getETF().fileVersion = 1;
		else
			env.getETF().fileVersion = 0;
	}
}
