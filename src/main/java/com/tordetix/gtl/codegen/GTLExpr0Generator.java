/*
 * Generates bytecode for a chain of comparisons. It emits the first GTLExpr1 operand, then for
 * each further operand that operand's code and the comparison instruction for the matching
 * operator token. n operators must pair with n+1 operands. When the right operand compiles to a
 * single LOAD8 push, an 8-bit instruction form carries the constant inline. '<=', '>=' and '!='
 * are built from GT, LT and EQ followed by EQ8 0.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpr0;
import com.tordetix.gtl.compiler.GTLExpr1;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GTLExpr0Generator
{
    private GTLProgGenerator env;
    private GTLExpr0 node;

    public GTLExpr0Generator(GTLProgGenerator env, GTLExpr0 node)
    {
        this.env = env;
        this.node = node;
    }

    public byte[] generate() throws CodeGenException
    {
        Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr1.class);
        if(node.operators.size()+1 != operands.length)
            throw new CodeGenException(null, "Impossible error！");

        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(new GTLExpr1Generator(env, (GTLExpr1)operands[0]).generate());

            // Each comparison is appended after the code before it, so a < b < c emits a, b, LT,
            // c, LT.
            for(int i=1;i < operands.length;i++){
                byte[] rightCode = new GTLExpr1Generator(env, (GTLExpr1)operands[i]).generate();
                //右操作数是单字节常量时，使用带常量参数的比较指令。
                boolean isSimpleConstant = false;
                byte simpleConstant = 0;
                // A 2-byte segment starting with LOAD8 is a one-byte constant push. Its byte is
                // folded into the comparison instruction instead of being pushed.
                if(rightCode.length == 2 && rightCode[0] == GTVMConstants.LOAD8){
                    isSimpleConstant = true;
                    // The constant byte is copied as is into the instruction operand.
                    simpleConstant = rightCode[1];
                }else
                    bos.write(rightCode);
                Token operator = (Token) node.operators.get(i-1);
                // An operator kind outside these six writes no instruction.
                switch(operator.kind){
                    case GTLParserConstants.GT:
                        if(isSimpleConstant){
                            bos.write(GTVMConstants.GT8);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(GTVMConstants.GT);
                        }
                        break;
                    case GTLParserConstants.LT:
                        if(isSimpleConstant){
                            bos.write(GTVMConstants.LT8);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(GTVMConstants.LT);
                        }
                        break;
                    case GTLParserConstants.EQ:
                        if(isSimpleConstant){
                            bos.write(GTVMConstants.EQ8);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(GTVMConstants.EQ);
                        }
                        break;
                    // <= and >= reuse the instructions of > and <, followed by EQ8 0, which is
                    // the == form against the constant 0.
                    case GTLParserConstants.LE:
                        // For example, a <= 5 becomes a's code, then GT8 5, then EQ8 0.
                        if(isSimpleConstant){
                            bos.write(GTVMConstants.GT8);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(GTVMConstants.GT);
                        }
                        //结果取反
                        bos.write(GTVMConstants.EQ8);
                        bos.write(0);
                        break;
                    case GTLParserConstants.GE:
                        if(isSimpleConstant){
                            bos.write(GTVMConstants.LT8);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(GTVMConstants.LT);
                        }
                        //结果取反
                        bos.write(GTVMConstants.EQ8);
                        bos.write(0);
                        break;
                    // != has its own constant form, NE8. Otherwise it falls back to EQ plus the
                    // same EQ8 0.
                    case GTLParserConstants.NE:
                        // x != 7 emits NE8 7, while x != y emits x, y, EQ, EQ8 0.
                        if(isSimpleConstant){
                            bos.write(GTVMConstants.NE8);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(GTVMConstants.EQ);
                            bos.write(GTVMConstants.EQ8);
                            bos.write(0);
                        }
                        break;
                }

            }
            return bos.toByteArray();
        }catch (IOException e)
        {
            // If a write fails, the method returns null.
            return null;
        }
    }
}
