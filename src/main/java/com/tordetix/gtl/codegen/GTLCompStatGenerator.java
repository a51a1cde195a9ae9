/*
 * Generates code for a list of statements: either the GTLStatement children of a
 * compound-statement node or an explicit array. It runs GTLStatementGenerator on each statement in
 * order and concatenates both the bytes and the line tables.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLCompStat;
import com.tordetix.gtl.compiler.GTLStatement;
import com.tordetix.gtl.compiler.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GTLCompStatGenerator
{
    private GTLProgGenerator env;
    private GTLCompStat node;
    private Node[] statments;

    public GTLCompStatGenerator(GTLProgGenerator env, GTLCompStat node)
    {
        this.env = env;
        this.node = node;
    }

    public GTLCompStatGenerator(GTLProgGenerator env, Node[] statments)
    {
        this.env = env;
        this.statments = statments;
    }

    public CodeSegment generate() throws CodeGenException{
        Node[] stats;
        // The array constructor leaves node null, so that path uses the array given. Each element
        // must be a GTLStatement for the cast below.
        if(node != null)
            stats = GTLProgGenerator.findChildren(node,GTLStatement.class);
        else
            stats = statments;

        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int[] lineNumTable = new int[0];
            for(int i=0;i<stats.length;i++){
                GTLStatement stat = (GTLStatement) stats[i];
                CodeSegment retInfo = new GTLStatementGenerator(env,stat).generate();
                byte[] statData = retInfo.code;
                int[] lineNum = retInfo.lineNum;
                bos.write(statData);
                // Growing the line table by copying keeps it aligned with the bytes. For example,
                // segments of 3 and 4 bytes give a 7-entry table.
                int[] newTable = new int[lineNumTable.length + lineNum.length];
                System.arraycopy(lineNumTable, 0, newTable, 0, lineNumTable.length);
                System.arraycopy(lineNum, 0, newTable, lineNumTable.length, lineNum.length);
                lineNumTable = newTable;
            }
            return new CodeSegment(bos.toByteArray(), lineNumTable);
        }catch(IOException e){
            // An I/O failure gives an empty segment, not null.
            return new CodeSegment(new byte[0], new int[0]);
        }
    }
}
