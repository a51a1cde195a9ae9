/*
 * Carries a code-generation error message with a source line taken from a token, plus an optional
 * source file and a separate error line; toString prefixes the file name only when a file is set.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.Token;

import java.io.File;

public class CodeGenException extends Exception
{
    int lineNum;
    File srcFile;
    int errorLine;
    public String toString()
    {
        if(srcFile == null)
            return super.toString();
        return "Error file:" + getFile().getName() + "\n" + super.toString();
    }
    public CodeGenException(Token token, String msg)
    {
        super(msg);
        if(token!=null)
            lineNum = token.beginLine;
        else
            lineNum = 1;
    }
    public CodeGenException(Token token, String msg, File srcfile, int errorLine)
    {
        this(token,msg);
        this.srcFile = srcfile;
        this.errorLine = errorLine;
    }
    public int getLineNum(){
        return lineNum;
    }
    public File getFile(){
        return srcFile;
    }
    public int getErrorLine(){
        return errorLine;
    }
}
