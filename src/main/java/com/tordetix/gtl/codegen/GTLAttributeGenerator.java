/*
 * Converts the node's number constant with translateNumberConstant and stores it, narrowed to a
 * short, as the task attribute of the shared ETF object. No code is emitted.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLAttribute;

public class GTLAttributeGenerator
{
    private GTLProgGenerator env;
    private GTLAttribute node;
    public GTLAttributeGenerator(GTLProgGenerator env, GTLAttribute node)
    {
        this.env = env;
        this.node = node;
    }

    public void generate()
    {
        int value = GTLProgGenerator.translateNumberConstant(node.value);
        env.getETF().taskAttr = (short) value;
    }
}
