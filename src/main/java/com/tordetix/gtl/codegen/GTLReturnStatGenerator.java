package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLReturnStat;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.util.Arrays;

public class GTLReturnStatGenerator {
  private GTLProgGenerator         env;
  private GTLReturnStat            node;

  public GTLReturnStatGenerator(GTLProgGenerator env, GTLReturnStat node) {
    this.env = env;
    this.node = node;
  }
  
  /**
   * A bare return is the single byte RET. A return with a value is the expression code followed
   * by VRET. Every byte maps to the return's line.
   */
  public CodeSegment generate() throws CodeGenException {
    GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(node, GTLExpression.class);
    if (expr == null) {
      byte[] code = new byte[1];
      code[0] = GTVMConstants.RET;
      int[] lineNum = new int[1];
      lineNum[0] = node.startToken.beginLine;
      return new CodeSegment(code, lineNum);
    }

    byte[] code = new GTLExpressionGenerator(env, expr).generate();
    byte[] newcode = new byte[code.length + 1];
    
    System.arraycopy(code, 0, newcode, 0, code.length);
    newcode[code.length] = GTVMConstants.VRET;
    
    int[] lineNum = new int[newcode.length];
    Arrays.fill(lineNum, node.startToken.beginLine);
    return new CodeSegment(newcode, lineNum);
  }
}
