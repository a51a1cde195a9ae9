/*
 * Compiles an if statement into one CodeSegment, building its code bytes and its per-byte source
 * lines side by side. GTLExpressionGenerator produces the condition and GTLStatementGenerator
 * produces each branch, and all of them share the same env. This class adds only the jump
 * instructions and works out their offsets from the branch byte lengths. It also stitches the line
 * tables so that lineNum[i] stays the source line of code byte i.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLIfStat;
import com.tordetix.gtl.compiler.GTLStatement;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Emits an if as the condition code, then a 3-byte conditional jump, then the body. The jump is
 * JEQ or JNE, chosen by isReverseCheck, followed by a 16-bit offset. When there is a second
 * statement, it is the else branch.
 */
public class GTLIfStatGenerator {
  private GTLProgGenerator         env;
  private GTLIfStat                node;

  public GTLIfStatGenerator(GTLProgGenerator env, GTLIfStat node) {
    this.env = env;
    this.node = node;
  }
  
  public CodeSegment generate() throws CodeGenException {
    GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(node, GTLExpression.class);
    Node[] stats = GTLProgGenerator.findChildren(node, GTLStatement.class);
    
    GTLExpressionGenerator exprGen = new GTLExpressionGenerator(env, expr);

    byte[] exprdata = exprGen.generate();
        
    // One statement child means there is no else branch; otherwise stats[0] is the then body and
    // stats[1] is the else body.
    if (stats.length == 1) {
      CodeSegment retInfo = new GTLStatementGenerator(env, (GTLStatement)stats[0]).generate();
      byte[] statdata = retInfo.code;
      int[] statLineNum = retInfo.lineNum;
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        dos.write(exprdata);
        if (exprGen.isReverseCheck()) {
          dos.writeByte(GTVMConstants.JEQ);
        }
        else {
          dos.writeByte(GTVMConstants.JNE);
        }
        // 3 + body length is the distance from the jump opcode to the first byte after the body;
        // e.g. a 5-byte body gives 8, which covers the 3 jump bytes plus the 5 body bytes.
        dos.writeShort(3 + statdata.length);
        dos.write(statdata);
        
        // The line table needs one entry per emitted byte: the condition bytes and the 3 jump
        // bytes take the if's line, and the body's own entries follow unchanged.
        int[] lineNum = new int[3 + exprdata.length + statLineNum.length];
        for (int i = 0; i < 3 + exprdata.length; i++) {
          lineNum[i] = node.startToken.beginLine;
        }
        System.arraycopy(statLineNum, 0, lineNum, 3 + exprdata.length, statLineNum.length);
        
        return new CodeSegment(bos.toByteArray(), lineNum);
      }
      catch(IOException e) {
        throw new CodeGenException(null, "IO error!");
      }
    }

    CodeSegment retInfo1 = new GTLStatementGenerator(env, (GTLStatement)stats[0]).generate();
    CodeSegment retInfo2 = new GTLStatementGenerator(env, (GTLStatement)stats[1]).generate();
    byte[] stat1data = retInfo1.code;
    int[] stat1Num = retInfo1.lineNum;
    byte[] stat2data = retInfo2.code;
    int[] stat2Num = retInfo2.lineNum;
    
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      dos.write(exprdata);
      if (exprGen.isReverseCheck()) {
        dos.writeByte(GTVMConstants.JEQ);
      }
      else {
        dos.writeByte(GTVMConstants.JNE);
      }
      // This offset skips the then body and the 3-byte JMP after it, landing on the first else
      // byte; with a 4-byte then body it is 10.
      dos.writeShort(3 + stat1data.length + 3);
      dos.write(stat1data);
      // The JMP ends the then branch by skipping the else body, so both branches rejoin after it.
      dos.writeByte(GTVMConstants.JMP);
      dos.writeShort(3 + stat2data.length);
      
      dos.write(stat2data);
      
      int[] lineNum = new int[exprdata.length + 3 +
                              stat1data.length + 3 + stat2data.length];
      Arrays.fill(lineNum, 0, exprdata.length + 3, node.startToken.beginLine);
      System.arraycopy(stat1Num, 0, lineNum, exprdata.length + 3, stat1data.length);
      // The JMP bytes take the then body's last line, or the if's own line when the then body
      // produced no entries.
      Arrays.fill(lineNum, exprdata.length + 3 + stat1data.length, 
                           exprdata.length + 3 + stat1data.length + 3,
                           (stat1Num.length == 0) ? 
                              lineNum[0] : stat1Num[stat1Num.length-1]);
      System.arraycopy(stat2Num, 0, lineNum, exprdata.length + 3 + stat1data.length +
                                             3, stat2data.length);
      
      return new CodeSegment(bos.toByteArray(), lineNum);
    }
    catch(IOException e) {
      throw new CodeGenException(null, "IO error!");
    }
  }
}
