/*
 * Registers one variable definition and, when it has an initializer, emits code that evaluates the
 * initializer and stores it into the new variable. The variable is global when its parent is a
 * data segment, otherwise local. Its type code is the translated basic type or VM_STRUCTDEF, plus
 * VM_DIMENSION for arrays. Without an initializer the method returns null after registering.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLDataDef;
import com.tordetix.gtl.compiler.GTLDataSeg;
import com.tordetix.gtl.compiler.GTLDimensionDef;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GTLDataDefGenerator
{
    private GTLProgGenerator env;
    private GTLDataDef node;

    public GTLDataDefGenerator(GTLProgGenerator env, GTLDataDef node)
    {
        this.env = env;
        this.node = node;
    }

    public CodeSegment generate() throws CodeGenException
    {
        boolean isGlobal = node.jjtGetParent() instanceof GTLDataSeg;

        GTLDimensionDef dimension = (GTLDimensionDef)GTLProgGenerator.findChild(node,GTLDimensionDef.class);
        GTLExpression valueExpr =(GTLExpression)GTLProgGenerator.findChild(node,GTLExpression.class);
        int dataType;
        String typeName = node.dataTypeName;
        // A named struct type must already be defined when this runs, so a struct definition has
        // to come before any variable that uses it.
        if(typeName != null ){
            if(env.findStructDef(typeName) == null){
                throw new CodeGenException(node.variable, "Data type " + typeName + " is undefined.");
            }
        }
        //没有基本类型时为结构体类型
        if(node.dataType != -1)
            dataType = GTLProgGenerator.translateDataType(node.dataType);
        else
            dataType = GTVMConstants.VM_STRUCTDEF;

        //数组类型
        if(dimension != null)
            dataType += GTVMConstants.VM_DIMENSION;

        GTLProgGenerator.VariableDef varDef;
        if(isGlobal) //全局变量
            varDef = env.addGlobalVariable(node.variable, node.variable.image, dataType, typeName);
        else
            varDef = env.addLocalVariable(node.variable, node.variable.image, dataType, typeName);

        //处理初始化
        if(valueExpr!=null){
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.write(new GTLExpressionGenerator(env, valueExpr).generate());
                // The store goes through the VariableDef returned by registration, so it targets
                // the variable just added.
                varDef.generateSaveCode(dos);

                dos.flush();
                byte[] code = bos.toByteArray();
                int[] lineNums = new int[code.length];
                Arrays.fill(lineNums, node.variable.beginLine);
                return new CodeSegment(code, lineNums);

            }catch (IOException e) {
                // A write failure also returns null, which callers cannot tell apart from a
                // definition without an initializer.
                return null;
            }
        }
        return null;
    }
}
