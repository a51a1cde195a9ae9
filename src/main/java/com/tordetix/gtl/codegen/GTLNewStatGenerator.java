/*
 * Compiles a new expression into raw VM bytes with no line table, in one of three forms: an array
 * sized by a length expression, an array filled from an initializer list, or a struct object. The
 * element or object type comes from a primitive type or from a struct definition looked up in env.
 * The emitted bytes also depend on env's language version.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLExpressionList;
import com.tordetix.gtl.compiler.GTLNewStat;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GTLNewStatGenerator {
  private GTLProgGenerator        env;
  private GTLNewStat              node;

  public GTLNewStatGenerator(GTLProgGenerator env, GTLNewStat node) {
    this.env = env;
    this.node = node;
  }

  /**
   * Exactly one form is used: a length expression, an initializer list, or, when both are absent,
   * the struct type name, which the first check guarantees is present.
   */
  public byte[] generate() throws CodeGenException {
    GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(node, GTLExpression.class);
    GTLExpressionList initList = (GTLExpressionList)GTLProgGenerator.findChild(node, GTLExpressionList.class);
    if (expr == null && initList == null && node.dataTypeName == null) {
      throw new CodeGenException(node.startToken, "'new' operator is used to alloc array or struct.");
    }
    if (expr != null && initList != null) {
      throw new CodeGenException(node.startToken, "can't specify both array length and initial value list.");
    }

    int dataType;
    GTLProgGenerator.StructDef structDef = null;
    
    // A named type always allocates as VM_OBJECT, so an array of structs given a length also uses
    // VM_OBJECT as its element type.
    if (node.dataTypeName == null) {
      dataType = GTLProgGenerator.translateDataType(node.dataType);
    }
    else {
      structDef = env.findStructDef(node.dataTypeName);
      if (structDef == null) {
        throw new CodeGenException(node.startToken, "Data type " + node.dataTypeName + " is undefined.");
      }
      dataType = GTVMConstants.VM_OBJECT;
    }
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    
    try {
      if (expr != null) {
        // allocate array only
        dos.write(new GTLExpressionGenerator(env, expr).generate());
        dos.writeByte(GTVMConstants.ALLOC); 
        dos.writeByte(dataType);
      }
      else if (initList != null) {
        if (env.getETF().languageVersion < 1) {
          throw new CodeGenException(node.startToken, "VERSION 0 can't use array initial value.");
        }
        
        Node[] values = GTLProgGenerator.findChildren(initList, GTLExpression.class);
        //allocate array
        dos.write(GTLExpr3Generator.getLoadConstantCode(values.length));
        dos.writeByte(GTVMConstants.ALLOC);
        dos.writeByte(dataType);
        //initial value
        for (int i = 0; i < values.length; i++) {
          byte[] exprCode = new GTLExpressionGenerator(env, (GTLExpression)values[i]).generate();
          //assign value to array if it's not 0
          //0 is default value
          if (exprCode.length == 2 && exprCode[0] == GTVMConstants.LOAD8 && exprCode[1] == 0) {
          }
          else {
            // Indexes below 128 fit the one-byte operand of ASAVE8. Larger ones load the index as a
            // constant and use ASAVE instead.
            if (i < 128) {
              // With {0, 5}, index 0 is skipped, and index 1 emits the value's code, DUP 1, then
              // ASAVE8 with operand 1.
              dos.write(exprCode);
              dos.writeByte(GTVMConstants.DUP); 
              dos.writeByte(1);
              dos.writeByte(GTVMConstants.ASAVE8);
              dos.writeByte(i);
            }
            else {
              dos.write(exprCode);
              dos.writeByte(GTVMConstants.DUP); 
              dos.writeByte(1);
              // From index 128 on, the index is pushed as a constant after the value, and ASAVE
              // takes no inline operand.
              dos.write(GTLExpr3Generator.getLoadConstantCode(i));
              dos.writeByte(GTVMConstants.ASAVE);
            }
          }
        }
      }
      else {
        // Reached only when neither a length nor a list is given, so dataTypeName is set and
        // structDef was found above; the 16-bit operand is the struct's member count.
        dos.writeByte(GTVMConstants.STALLOC); 
        dos.writeShort(structDef.members.size());
        if (env.getETF().languageVersion >= 4) {
          //write 32-bit type ID
          dos.writeByte(GTVMConstants.LOAD32);
          // From version 4 the full 32-bit type ID is stored into slot 0, the $$TYPEID$$ member
          // that GTLStructDefGenerator.generate_v4 places at address 0.
          dos.writeInt(structDef.typeID);
          dos.writeByte(GTVMConstants.DUP);
          dos.writeByte(1);
          dos.writeByte(GTVMConstants.STSAVE8);
          dos.writeByte(0);
        }
        else {
          // Versions 1 to 3 store only a nonzero type ID, and only its low 8 bits, because LOAD8
          // takes one byte; version 0 stores none.
          if (structDef.typeID != 0 && env.getETF().languageVersion >= 1) {
            dos.writeByte(GTVMConstants.LOAD8);
            dos.writeByte(structDef.typeID);
            dos.writeByte(GTVMConstants.DUP);
            dos.writeByte(1);
            dos.writeByte(GTVMConstants.STSAVE8);
            dos.writeByte(0);
          }
        }
      }
      dos.flush();
    }
    catch(IOException e) {}
    
    return bos.toByteArray();
  }
}
