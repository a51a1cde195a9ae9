/*
 * Runs GTLDataDefGenerator on each GTLDataDef child of the data segment in order, which registers
 * the variables. Any initializer code it returns is discarded here.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLDataDef;
import com.tordetix.gtl.compiler.GTLDataSeg;
import com.tordetix.gtl.compiler.Node;

public class GTLDataSegGenerator
{
    private GTLProgGenerator env;
    private GTLDataSeg node;

    public GTLDataSegGenerator(GTLProgGenerator env, GTLDataSeg node)
    {
        this.env = env;
        this.node = node;
    }

    public void generate() throws CodeGenException
    {
        Node[] defs = GTLProgGenerator.findChildren(node, GTLDataDef.class);

        for(int i=0; i<defs.length; i++) {
            new GTLDataDefGenerator(env, (GTLDataDef) defs[i]).generate();
        }
    }
}
