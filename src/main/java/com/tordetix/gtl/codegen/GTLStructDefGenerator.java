/*
 * Turns a struct declaration into a GTLProgGenerator.StructDef registered in env. The definition
 * holds a type ID and an ordered member list whose addresses are slot indexes. Both generate
 * methods copy the parent's members first and then append the declared ones, rejecting
 * initializers, unknown member types and duplicate names. They differ in their type ID rules and
 * in whether slot 0 holds a $$TYPEID$$ member. GTLNewStatGenerator later reads the member count
 * and typeID from these definitions. A parent must already be registered, so parents have to be
 * generated before their children.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLDataDef;
import com.tordetix.gtl.compiler.GTLDimensionDef;
import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.GTLStructDef;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.util.ArrayList;

public class GTLStructDefGenerator {
  private GTLProgGenerator        env;
  private GTLStructDef            node;

  public GTLStructDefGenerator(GTLProgGenerator env, GTLStructDef node) {
    this.env = env;
    this.node = node;
  }

  /*
   * Type ID masks:
   * 0xFFF00000: GTL reserved
   * 0x000FF000: library (task ID) part
   * 0x00000FFF: self defined part
   * Library struct IDs combine the task ID (shifted by 12) with the
   * generated ID, limited to 20 bits.
   */
  public static final int STRUCTID_LIB_MASK  = 0x000FF000;
  public static final int STRUCTID_GTL_MASK  = 0xFFF00000;
  public static final int STRUCTID_MASK      = 0x000FFFFF;
  public static final int STRUCTID_SELF_MASK = 0x00000FFF;
  /**
   * In this form every struct gets a generated type ID and an int $$TYPEID$$ member at address 0.
   */
  public void generate_v4() throws CodeGenException {
    GTLProgGenerator.StructDef newstruct = new GTLProgGenerator.StructDef();
    newstruct.name = node.name;

    // A name that is already registered is left as it is; later definitions of the same name
    // return without error.
    if (env.findStructDef(node.name) != null)
      return;
    
    int tempId = 0;
    // Library IDs put the task ID from bit 12 up and keep 20 bits; e.g. task ID 3 and generated ID
    // 5 give (3 << 12) + 5 = 0x3005. Other programs keep only the low 12 bits.
    if (env.isLibrary) {
      tempId = ((env.getETF().taskID << 12) + env.makeStructId()) &  STRUCTID_MASK;
    }
    else {
      tempId = env.makeStructId() & STRUCTID_SELF_MASK;
    }

    newstruct.typeID = tempId;
    // Masking can yield 0 from a nonzero generated ID, e.g. 0x1000 outside a library, and 0 is
    // refused.
    if (newstruct.typeID == 0) {
      throw new CodeGenException(node.startToken, "Type ID 0 is reserved for parent.");
    }
    GTLProgGenerator.StructDef st = env.findStructByTypeID(newstruct.parentName, newstruct.typeID);
    if (st != null) {
      throw new CodeGenException(node.startToken, "Type ID duplicate with struct " + st.name + ".");
    }
    newstruct.parentName = node.parentName;
    
    GTLProgGenerator.StructDef parentStruct = null;
    if (newstruct.parentName != null) {
      parentStruct = env.findStructDef(newstruct.parentName);
      if (parentStruct == null) {
        throw new CodeGenException(node.startToken, "Data type " + newstruct.parentName + " is undefined.");
      }
    }
    newstruct.members = new ArrayList<GTLProgGenerator.VariableDef>();
    
    GTLProgGenerator.VariableDef typeIDVar = new GTLProgGenerator.VariableDef();
    typeIDVar.type = GTLProgGenerator.translateDataType(GTLParserConstants.INT);
    typeIDVar.name = "$$TYPEID$$";
    typeIDVar.typeName = null;
    typeIDVar.address = 0;
    newstruct.members.add(0, typeIDVar); //new struct always have typeID member
    
    if (parentStruct != null) {
      //Make a deep copy
      for (int i = 1; i < parentStruct.members.size(); i++) { //first member is typeID, never copy it.
        GTLProgGenerator.VariableDef newmem = new GTLProgGenerator.VariableDef();
        GTLProgGenerator.VariableDef oldmem = parentStruct.members.get(i);
        newmem.type = oldmem.type;
        
        newmem.typeName = oldmem.typeName;
        newmem.name = oldmem.name;
        newmem.address = oldmem.address;
        newstruct.members.add(newmem);
      }
    }

    Node[] defs = GTLProgGenerator.findChildren(node, GTLDataDef.class);
    for (int i = 0; i < defs.length; i++) {
      GTLDataDef memDef = (GTLDataDef)defs[i];
      GTLDimensionDef dimension = (GTLDimensionDef)GTLProgGenerator.findChild(memDef, GTLDimensionDef.class);
      GTLExpression valueExpr = (GTLExpression)GTLProgGenerator.findChild(memDef, GTLExpression.class);

      if (valueExpr != null) {
        throw new CodeGenException(memDef.variable, "Member of a struct can't be initialized here.");
      }
      
      String typeName = memDef.dataTypeName;
      // A member may use the struct's own type, which is not yet registered while its members are
      // being built.
      if (typeName != null && !typeName.equals(newstruct.name) &&
          env.findStructDef(typeName) == null) {
        throw new CodeGenException(memDef.variable, "Data type " + typeName + " is undefined.");
      }
      
      int dataType;
      // When no primitive type is given (-1), a named type becomes VM_STRUCTDEF from version 4,
      // and VM_OBJECT otherwise.
      if (memDef.dataType != -1)
        dataType = GTLProgGenerator.translateDataType(memDef.dataType);
      else if (env.getETF().languageVersion >= 4 && typeName != null)
        dataType = GTVMConstants.VM_STRUCTDEF; //define a pointer var in struct
      else
        dataType = GTVMConstants.VM_OBJECT;
      
      if (dimension != null) 
        //an array
        dataType += GTVMConstants.VM_DIMENSION;
      
      GTLProgGenerator.VariableDef newmem = new GTLProgGenerator.VariableDef();
      newmem.type = dataType;
      newmem.typeName = typeName;
      newmem.name = memDef.variable.image;
      if (newstruct.findMember(newmem.name) != null) {
        throw new CodeGenException(memDef.variable, "Duplicated member: " + newmem.name + ".");
      }
      // Each new member's address is the list size before it is added. With a parent holding
      // $$TYPEID$$, a and b, the child's first own member gets address 3, or 0x40000003 if it is a
      // pointer.
      newmem.address = newstruct.members.size();
      if (newmem.isPointer()) //only array can have dimension
        newmem.address |= 0x40000000;
      
      newstruct.members.add(newmem);
    }
    env.addStructDef(newstruct);
  }

  /**
   * In this form there is no $$TYPEID$$ slot, and only structs that have a parent get a type ID,
   * limited to 8 bits.
   */
  public void generate() throws CodeGenException {
    GTLProgGenerator.StructDef newstruct = new GTLProgGenerator.StructDef();
    newstruct.name = node.name;

    if (env.findStructDef(node.name) != null)
      return;
    
    newstruct.parentName = node.parentName;
    
    GTLProgGenerator.StructDef parentStruct = null;
    if (newstruct.parentName != null) {
      parentStruct = env.findStructDef(newstruct.parentName);
      if (parentStruct == null) {
        throw new CodeGenException(node.startToken, "Data type " + newstruct.parentName + " is undefined.");
      }
      if (parentStruct.parentName == null) {
        //mark parent struct as ancestor.
        parentStruct.markAsAncestor();
      }
      if (node.typeID == null) {
        // Without an explicit ID, the low 8 bits of the name's hashCode are used. An explicit
        // "300" gives 300 & 0xFF = 44, and a non-number is reported as an invalid type ID.
        newstruct.typeID = (byte)(newstruct.name.hashCode() & 0xFF); //default is hashCode
      }
      else {
        try {
          newstruct.typeID = (byte)(Integer.parseInt(node.typeID) & 0xFF);
        }
        catch(Exception e) {
          throw new CodeGenException(node.startToken, "Type ID is invalid.");
        }
      }
      // An explicit "256" also masks to 0 and is refused.
      if (newstruct.typeID == 0) {
        throw new CodeGenException(node.startToken, "Type ID 0 is reserved for parent.");
      }
      GTLProgGenerator.StructDef st = env.findStructByTypeID(newstruct.parentName, newstruct.typeID);
      if (st != null) {
        throw new CodeGenException(node.startToken, "Type ID duplicate with struct " + st.name + ".");
      }
    }
    newstruct.members = new ArrayList<GTLProgGenerator.VariableDef>();
    
    if (parentStruct != null) {
      //Make a deep copy
      for (int i = 0; i < parentStruct.members.size(); i++) {
        GTLProgGenerator.VariableDef newmem = new GTLProgGenerator.VariableDef();
        GTLProgGenerator.VariableDef parmem = parentStruct.members.get(i);
        newmem.type = parmem.type;
        newmem.typeName = parmem.typeName;
        newmem.name = parmem.name;
        newmem.address = parmem.address;
        newstruct.members.add(newmem);
      }
    }

    Node[] defs = GTLProgGenerator.findChildren(node, GTLDataDef.class);
    for (int i = 0; i < defs.length; i++) {
      GTLDataDef memDef = (GTLDataDef)defs[i];
      GTLDimensionDef dimension = (GTLDimensionDef)GTLProgGenerator.findChild(memDef, GTLDimensionDef.class);
      GTLExpression valueExpr = (GTLExpression)GTLProgGenerator.findChild(memDef, GTLExpression.class);

      if (valueExpr != null) {
        throw new CodeGenException(memDef.variable, "Member of a struct can't be initialized here.");
      }
      
      String typeName = memDef.dataTypeName;
      if (typeName != null && !typeName.equals(newstruct.name) &&
          env.findStructDef(typeName) == null) {
        throw new CodeGenException(memDef.variable, "Data type " + typeName + " is undefined.");
      }
      
      int dataType;
      if (memDef.dataType != -1)
        dataType = GTLProgGenerator.translateDataType(memDef.dataType);
      else 
        dataType = GTVMConstants.VM_OBJECT;
      
      if (dimension != null) 
        //an array
        dataType += GTVMConstants.VM_DIMENSION;
      
      GTLProgGenerator.VariableDef newmem = new GTLProgGenerator.VariableDef();
      newmem.type = dataType;
      newmem.typeName = typeName;
      newmem.name = memDef.variable.image;
      if (newstruct.findMember(newmem.name) != null) {
        throw new CodeGenException(memDef.variable, "Duplicated member: " + newmem.name + ".");
      }
      // Addressing works as in generate_v4, but a struct with no parent starts its slots at 0.
      newmem.address = newstruct.members.size();
      if (newmem.isPointer()) //only array can have dimension
        newmem.address |= 0x40000000;
      
      newstruct.members.add(newmem);
    }
    env.addStructDef(newstruct);
  }
}
