package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpr0;
import com.tordetix.gtl.compiler.GTLExpr1;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;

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

    /**
     * Comparisons apply left to right to the running result and the next operand. There must be
     * exactly one more operand than operators.
     */
    public byte[] generate() throws CodeGenException
    {
        Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr1.class);
        if(node.operators.size()+1 != operands.length)
            throw new CodeGenException(null, "Impossible error！");

        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(new GTLExpr1Generator(env, (GTLExpr1)operands[0]).generate());

            for(int i=1;i < operands.length;i++){
                byte[] rightCode = new GTLExpr1Generator(env, (GTLExpr1)operands[i]).generate();
                //右操作数是单字节常量时，使用带常量参数的比较指令。
                boolean isSimpleConstant = false;
                byte simpleConstant = 0;
                // A 2-byte segment starting with 53 is a one-byte constant push. Its byte is
                // folded into the comparison instruction instead of being pushed.
                if(rightCode.length == 2 && rightCode[0] == 53){
                    isSimpleConstant = true;
                    simpleConstant = rightCode[1];
                }else
                    bos.write(rightCode);
                Token operator = (Token) node.operators.get(i-1);
                switch(operator.kind){
                    case 60:
                        if(isSimpleConstant){
                            bos.write(21);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(18);
                        }
                        break;
                    case 61:
                        if(isSimpleConstant){
                            bos.write(22);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(19);
                        }
                        break;
                    case 62:
                        if(isSimpleConstant){
                            bos.write(20);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(17);
                        }
                        break;
                    // 63 and 64 reuse the instructions of 60 and 61, followed by 20 0, which is
                    // the case-62 form against the constant 0.
                    case 63:
                        if(isSimpleConstant){
                            bos.write(21);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(18);
                        }
                        //结果取反
                        bos.write(20);
                        bos.write(0);
                        break;
                    case 64:
                        if(isSimpleConstant){
                            bos.write(22);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(19);
                        }
                        //结果取反
                        bos.write(20);
                        bos.write(0);
                        break;
                    // 65 has its own constant form, 23. Otherwise it falls back to 17 plus the
                    // same 20 0.
                    case 65:
                        if(isSimpleConstant){
                            bos.write(23);
                            bos.write(simpleConstant);
                        }else{
                            bos.write(17);
                            bos.write(20);
                            bos.write(0);
                        }
                        // An unlisted operator kind emits no instruction for its operand.
                        break;
                }

            }
            return bos.toByteArray();
        }catch (IOException e)
        {
            return null;
        }
    }
}
