/*
 * Emits GTVM bytecode for one assignment: plain '=', compound forms such as '+=', and '++'/'--'.
 * GTLVarRefGenerator supplies the target and GTLExpressionGenerator the right side. For compound
 * forms the code loads the old value, pushes the right side (or the constant 1), writes the
 * operator instruction and stores the result back through generateL. Every byte of the result is
 * tagged with the line of the first target token.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLAssignment;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.GTLVarRef;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GTLAssignmentGenerator
{
    private GTLProgGenerator env;
    private GTLAssignment node;
    public GTLAssignmentGenerator(GTLProgGenerator env, GTLAssignment node)
    {
        this.env = env;
        this.node = node;
    }

    public CodeSegment generate() throws CodeGenException
    {
        // lvalue[0] supplies the line number below, so the node needs at least one GTLVarRef
        // child.
        Node[] lvalue = GTLProgGenerator.findChildren(node, GTLVarRef.class);
        Node rvalue = GTLProgGenerator.findChild(node, GTLExpression.class);

        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The same generator produces both the read (generateR) and the store (generateL), so
            // both refer to the same variable.
            GTLVarRefGenerator varGen = new GTLVarRefGenerator(env, lvalue);

            //复合赋值时，先生成读取变量值的代码。
            if(node.operator != GTLParserConstants.ASSIGN)
                varGen.generateR(dos);

            //自增运算时，如果变量是简单的全局或局部变量，直接生成对该变量进行自增的指令。
            if(node.operator == GTLParserConstants.INCR){
                // Only a 5-byte load starting with LOADV or LOADVS is rewritten into a single
                // in-place increment. Any other load shape takes the general path below.
                byte[] varCode = bos.toByteArray();
                if(varCode.length == 5 && (varCode[0] == GTVMConstants.LOADV || varCode[0] == GTVMConstants.LOADVS)){
                    //前面的校验，已经判断了这是一个全局变量，或是局部变量，所以直接使用相关的自增指令进行优化处理即可。
                    if(varCode[0] == GTVMConstants.LOADV)
                        varCode[0] = GTVMConstants.INCV;
                    else
                        varCode[0] = GTVMConstants.INCVS;
                    // The top two bits of the first operand byte are cleared. The other operand
                    // bytes are kept as they are, so LOADV b1 b2 b3 b4 becomes INCV (b1 & 0x3F) b2
                    // b3 b4.
                    varCode[1] &= 0x3F;
                    int[] lineNum = new int[varCode.length];
                    Arrays.fill(lineNum, ((GTLVarRef)lvalue[0]).variable.beginLine);
                    // The early return skips LOAD8 1, ADD and the store entirely.
                    return new CodeSegment(varCode, lineNum);
                }
            }

            //接着生成rvalue的代码。
            if(node.operator == GTLParserConstants.INCR || node.operator == GTLParserConstants.DECR){
                // '++' and '--' push the constant 1 and then reach the ADD or SUB case below.
                dos.writeByte(GTVMConstants.LOAD8);
                dos.writeByte(1);  //加1 或者 减1
            }else{
                // The right value is required only here, so ++ and -- never need one.
                if(rvalue == null){
                    throw new CodeGenException( ((GTLVarRef)lvalue[0]).variable, "Assignment must have a right value!");
                }
                GTLExpression expr = (GTLExpression) rvalue;
                // For compound forms, the code that loads the old value comes before this
                // right-side code.
                dos.write(new GTLExpressionGenerator( env, expr).generate());
            }

            //生成赋值运算符的代码。
            switch(node.operator){
                case GTLParserConstants.PLUSASSIGN:
                case GTLParserConstants.INCR:
                    dos.writeByte(GTVMConstants.ADD);
                    break;
                case GTLParserConstants.MINUSASSIGN:
                case GTLParserConstants.DECR:
                    dos.writeByte(GTVMConstants.SUB);
                    break;
                case GTLParserConstants.STARASSIGN:
                    dos.writeByte(GTVMConstants.MUL);
                    break;
                case GTLParserConstants.SLASHASSIGN:
                    dos.writeByte(GTVMConstants.DIV);
                    break;
                case GTLParserConstants.REMASSIGN:
                    dos.writeByte(GTVMConstants.MOD);
                    break;
                case GTLParserConstants.ANDASSIGN:
                    dos.writeByte(GTVMConstants.ANDB);
                    break;
                case GTLParserConstants.ORASSIGN:
                    dos.writeByte(GTVMConstants.ORB);
                    break;
                case GTLParserConstants.LSHIFTASSIGN:
                    dos.writeByte(GTVMConstants.LSHIFT);
                    break;
                case GTLParserConstants.RSHIFTASSIGN:
                    dos.writeByte(GTVMConstants.RSHIFT);
                    break;
            }

            //生成保存变量的代码。
            varGen.generateL(dos);

            byte[] code = bos.toByteArray();
            int[] lineNum = new int[code.length];
            Arrays.fill(lineNum, ((GTLVarRef)lvalue[0]).variable.beginLine);
            return new CodeSegment(code, lineNum);        }
        catch (IOException e) {
            // If a stream write fails, the method returns null instead of a segment.
            return null;
        }
    }
}
