/*
 * Pairs generated bytecode with a parallel array that gives the source line of each byte.
 */
package com.tordetix.gtl.codegen;

public class CodeSegment
{
    public byte[] code;
    public int[] lineNum; //每个字节码对应的行号，大小与上面的成员相同。

    public CodeSegment()
    {
        code = new byte[0];
        lineNum = new int[0];
    }
    public CodeSegment(byte[] c, int[] l)
    {
        code = c;
        lineNum = l;
    }
}
