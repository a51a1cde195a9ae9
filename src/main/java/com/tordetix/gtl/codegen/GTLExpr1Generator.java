/*
 * Generates bytecode for a chain of GTLExpr2 operands joined by '+' or '-'. If any operand is
 * judged a string, the whole chain becomes concatenation through system calls. The first operand
 * goes through IntToStr when it is not a string, and each later operand is appended with
 * String_Append or String_AppendInt. Otherwise operands are emitted left to right, each followed
 * by ADD or SUB, and a simple variable plus a one-byte constant is fused into a single
 * instruction. The isString helpers resolve variables, struct member chains and system function
 * return types against the environment's tables.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpr1;
import com.tordetix.gtl.compiler.GTLExpr2;
import com.tordetix.gtl.compiler.GTLExpr3;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLFunctionCall;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.GTLVarRef;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GTLExpr1Generator
{
    private GTLProgGenerator env;
    private GTLExpr1 node;

    public GTLExpr1Generator(GTLProgGenerator env, GTLExpr1 node)
    {
        this.env = env;
        this.node = node;
    }

    public byte[] generate() throws CodeGenException
    {
        Node[] operands = GTLProgGenerator.findChildren(node, GTLExpr2.class);
        if(node.operators.size()+1 != operands.length)
            throw new CodeGenException(null, "Impossible error！");

        try{
            boolean isStringConcat = false;

            // One string operand anywhere is enough. For example, 1 + 2 + s emits 1, IntToStr, 2,
            // String_AppendInt, s, String_Append, so no integer ADD is ever written.
            for(int i=0; i<operands.length;i++){
                if(isString( (GTLExpr2)operands[i])){
                    isStringConcat = true;
                    break;
                }
            }

            if(isStringConcat){
                // Every operator in a string chain must be '+'. The first other operator found
                // raises the error at its own token.
                for(int i=0;i < node.operators.size();i++) {
                    Token operator = (Token) node.operators.get(i);
                    if (operator.kind != GTLParserConstants.PLUS) {
                        throw new CodeGenException(operator, "Only '+' operator can be applied to string.");
                    }
                }
                GTLFunctionCallGenerator.FunctionPrototype IntToStr =
                        GTLFunctionCallGenerator.systemFunctions.get("IntToStr");
                GTLFunctionCallGenerator.FunctionPrototype String_Append =
                        GTLFunctionCallGenerator.systemFunctions.get("String_Append");
                GTLFunctionCallGenerator.FunctionPrototype String_AppendInt =
                        GTLFunctionCallGenerator.systemFunctions.get("String_AppendInt");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(new GTLExpr2Generator(env, (GTLExpr2)operands[0]).generate());
                if(!isString( (GTLExpr2)operands[0]))
                    bos.write(GTLFunctionCallGenerator.generateSyscallCode(IntToStr,env.getETF().languageVersion));
                for(int i=1;i<operands.length;i++){
                    bos.write(new GTLExpr2Generator(env, (GTLExpr2)operands[i]).generate());
                    if(!isString( (GTLExpr2)operands[i])){
                        bos.write(GTLFunctionCallGenerator.generateSyscallCode(String_AppendInt,env.getETF().languageVersion));
                    }else{
                        bos.write(GTLFunctionCallGenerator.generateSyscallCode(String_Append,env.getETF().languageVersion));
                    }
                }
                return bos.toByteArray();
            }else{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(new GTLExpr2Generator(env, (GTLExpr2)operands[0]).generate());
                for(int i=1;i < operands.length;i++){
                    bos.write(new GTLExpr2Generator(env, (GTLExpr2)operands[i]).generate());
                    Token operator = (Token) node.operators.get(i-1);

                    //左操作数是简单的全局或局部变量，右操作数是单字节常量时，
                    //合并为一条对变量直接加减常量的指令。
                    if(bos.size() == 7){
                        byte[] tmpCode = bos.toByteArray();

                        if((tmpCode[0] == GTVMConstants.LOADV || tmpCode[0] == GTVMConstants.LOADVS) &&
                                tmpCode[5] == GTVMConstants.LOAD8 )
                        {
                            boolean isGlobal = tmpCode[0] == GTVMConstants.LOADV;
                            // The buffer is reset and rewritten as opcode, four operand bytes and
                            // the constant, six bytes in all. The continue skips the generic
                            // ADD/SUB below.
                            bos.reset();
                            switch(operator.kind){
                                case GTLParserConstants.PLUS:
                                    bos.write(isGlobal?GTVMConstants.ADDV8:GTVMConstants.ADDV8S);
                                    break;
                                case GTLParserConstants.MINUS:
                                    bos.write(isGlobal?GTVMConstants.SUBV8:GTVMConstants.SUBV8S);
                                    break;
                            }
                            // The top two bits of the first operand byte are cleared, as in the
                            // increment rewrite for assignments.
                            tmpCode[1] &= 0x3F;
                            bos.write(tmpCode, 1, 4);
                            bos.write(tmpCode[6]);
                            continue;
                        }
                    }
                    switch(operator.kind){
                        case GTLParserConstants.PLUS:
                            bos.write(GTVMConstants.ADD);
                            break;
                        case GTLParserConstants.MINUS:
                            bos.write(GTVMConstants.SUB);
                            break;
                    }
                }
                return bos.toByteArray();
            }
        }catch (IOException e) {
            return null;
        }
    }
    /**
     * An Expr2 counts as a string only when it has exactly one Expr3 operand. Any product of
     * several factors is treated as non-string.
     */
    private boolean isString(GTLExpr2 expr2) throws CodeGenException
    {
        Node[] operands = GTLProgGenerator.findChildren(expr2, GTLExpr3.class);
        if(operands.length != 1)
            return false;
        return isString( (GTLExpr3)operands[0]);
    }
    private boolean isString(GTLExpr3 expr3) throws CodeGenException
    {
        if(expr3.isConstant){
            // A constant is a string only when its token kind is STRING_LITERAL.
            if(expr3.token.kind == GTLParserConstants.STRING_LITERAL)
                return true;
        }else if(expr3.isIdentifier){
            Node[] refs = GTLProgGenerator.findChildren(expr3, GTLVarRef.class);
            if(refs.length == 1) {

                //变量和函数同名时，优先使用变量。
                String name = ((GTLVarRef)refs[0]).variable.image;
                GTLProgGenerator.VariableDef vardef = env.findVariable(name);
                // A name that is not a variable but names a user or library function is a function
                // pointer, so it counts as non-string.
                if (vardef == null) {
                    //判断是否是指向用户函数或库函数的函数指针。
                    GTLProgGenerator.FunctionDef userFuncDef = env.findUserFunction(name);
                    if (userFuncDef == null)
                        userFuncDef = env.findLibFunction(name);
                    if (userFuncDef != null) {
                        // Function pointers are rejected for language version 0.
                        if(env.getETF().languageVersion < 1)
                            throw new CodeGenException(((GTLVarRef)refs[0]).variable, "VERSION 0 doesn't support function pointer.");
                        //函数指针的类型不会是string类型。
                        return false;
                    }
                }
            }
            GTLProgGenerator.StructDef currentStruct = null;
            int currentType = 0;

            // Follows a.b.c one name at a time. The first name is looked up as a variable, and
            // each later name as a member of the struct type reached so far. For p.name, the type
            // is that of member 'name' in p's struct.
            for(int i =0; i<refs.length;i++){
                GTLVarRef ref = (GTLVarRef)refs[i];
                GTLExpression indexExpr = (GTLExpression)GTLProgGenerator.findChild(ref, GTLExpression.class);
                GTLProgGenerator.VariableDef vardef;

                if(currentStruct == null) {
                    if (i == 0) {
                        vardef = env.findVariable(ref.variable.image);
                        if (vardef == null)
                            throw new CodeGenException(ref.variable, "Symbol not found: " + ref.variable);
                    }else{
                        // A member access on a value of non-struct type is an error.
                        throw new CodeGenException(ref.variable, "'.' operator can only be applied to a struct.");
                    }
                }else{
                    vardef = currentStruct.findMember(ref.variable.image);
                    if(vardef == null){
                        throw new CodeGenException(ref.variable, "The data type " + currentStruct.name + " doesn't have a member " + ref.variable.image);
                    }
                }

                currentType = vardef.type;
                if(indexExpr!=null)            //有下标引用，取数组元素的类型
                    currentType &= 0x000F;

                // Only a member with a type name can lead on to further members.
                if(vardef.typeName != null)
                    currentStruct = env.findStructDef(vardef.typeName);
                else
                    currentStruct = null;

            }
            // Only the type of the last name in the chain decides the result.
            if(currentType == GTLProgGenerator.translateDataType(GTLParserConstants.STRING))
                return true;
            else
                return false;
        }else if(expr3.isFunctionCall){
            //只需判断是否为返回值为字符串的系统函数。
            GTLFunctionCall func = (GTLFunctionCall)GTLProgGenerator.findChild(expr3,GTLFunctionCall.class);
            String funcName = func.funcName.image;
            // Only system functions are checked, so a call to a user function counts as
            // non-string.
            GTLFunctionCallGenerator.FunctionPrototype sysFuncDef = GTLFunctionCallGenerator.systemFunctions.get(funcName);
            if(sysFuncDef != null && sysFuncDef.returnType ==  GTLFunctionCallGenerator.getDataType("String")){
                return true;
            }
            return false;
        }
        return false;
    }

}
