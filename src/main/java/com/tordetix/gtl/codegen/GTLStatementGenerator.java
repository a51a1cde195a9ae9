/*
 * Dispatches one statement node to the generator for its kind, chosen by the node's first child,
 * and returns that generator's CodeSegment of bytecode plus per-byte source lines. Most kinds
 * delegate to their own generator class and pass the shared env along. Break and continue are
 * emitted here as 3-byte jumps with placeholder offsets. The enclosing loop or switch generator
 * must replace those offsets later.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLAssignment;
import com.tordetix.gtl.compiler.GTLBreak;
import com.tordetix.gtl.compiler.GTLCompStat;
import com.tordetix.gtl.compiler.GTLContinue;
import com.tordetix.gtl.compiler.GTLDataDef;
import com.tordetix.gtl.compiler.GTLForStat;
import com.tordetix.gtl.compiler.GTLFreeStat;
import com.tordetix.gtl.compiler.GTLFunctionStat;
import com.tordetix.gtl.compiler.GTLIfStat;
import com.tordetix.gtl.compiler.GTLReturnStat;
import com.tordetix.gtl.compiler.GTLStatement;
import com.tordetix.gtl.compiler.GTLSwitchStat;
import com.tordetix.gtl.compiler.GTLWhileStat;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;
import com.tordetix.gtl.gtvm.GTVMConstants;

public class GTLStatementGenerator {
  private GTLProgGenerator         env;
  private GTLStatement             node;
  
  public GTLStatementGenerator(GTLProgGenerator env, GTLStatement node) {
    this.env = env;
    this.node = node;
  }
  
  /**
   * Only the first child decides the kind; this method looks at no other children.
   */
  public CodeSegment generate() throws CodeGenException {
    Node firstNode = node.jjtGetChild(0);

    if (firstNode instanceof GTLAssignment) {
      return new GTLAssignmentGenerator(env, (GTLAssignment)firstNode).generate();
    }
    else if (firstNode instanceof GTLFunctionStat) {
      return new GTLFunctionStatGenerator(env, (GTLFunctionStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLContinue) {
      // The ancestor walk runs up to the root, so a continue inside a switch that sits inside a
      // loop is accepted: the walk passes the switch and reaches the loop.
      Node parent = node.jjtGetParent();
      while (parent != null && !(parent instanceof GTLWhileStat) && 
                               !(parent instanceof GTLForStat))
        parent = parent.jjtGetParent();
      if (parent == null)
        throw new CodeGenException(((GTLContinue)firstNode).startToken, "continue can only be used in while or for statement.");
      
      Token t = ((GTLContinue)firstNode).startToken;
      // Offset 0xFFFE marks a continue and 0xFFFF marks a break, so the later patching step can
      // tell the two apart; each of the 3 bytes maps to the keyword's line.
      return new CodeSegment(new byte[] {GTVMConstants.JMP, (byte)0xff, (byte)0xfe},
                             new int[] {t.beginLine, t.beginLine, t.beginLine}); //to be processed later
    }
    else if (firstNode instanceof GTLBreak) {
      // Unlike continue, break also accepts an enclosing switch as its target.
      Node parent = node.jjtGetParent();
      while (parent != null && !(parent instanceof GTLWhileStat) && 
                               !(parent instanceof GTLForStat)   && 
                               !(parent instanceof GTLSwitchStat))
        parent = parent.jjtGetParent();
      if (parent == null)
        throw new CodeGenException(((GTLBreak)firstNode).startToken, "break can only be used in while, for or switch statement.");

      Token t = ((GTLBreak)firstNode).startToken;
      return new CodeSegment(new byte[] {GTVMConstants.JMP, (byte)0xff, (byte)0xff},
                             new int[] {t.beginLine, t.beginLine, t.beginLine}); //to be processed later
    }
    else if (firstNode instanceof GTLWhileStat) {
      return new GTLWhileStatGenerator(env, (GTLWhileStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLIfStat) {
      return new GTLIfStatGenerator(env, (GTLIfStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLCompStat) {
      return new GTLCompStatGenerator(env, (GTLCompStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLReturnStat) {
      return new GTLReturnStatGenerator(env, (GTLReturnStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLDataDef) {
      //maybe null if a datadef without var name and value.
      CodeSegment tmp = new GTLDataDefGenerator(env, (GTLDataDef)firstNode).generate();
      if (tmp != null) {
        return tmp;
      }
      // A definition that produces no code yields an empty segment, so callers never get null for
      // it.
      return new CodeSegment();
    }
    else if (firstNode instanceof GTLFreeStat) {
      return new GTLFreeStatGenerator(env, (GTLFreeStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLForStat) {
      return new GTLForStatGenerator(env, (GTLForStat)firstNode).generate();
    }
    else if (firstNode instanceof GTLSwitchStat) {
      return new GTLSwitchStatGenerator(env, (GTLSwitchStat)firstNode).generate();
    }
    //never happen
    return null;
  }
}
