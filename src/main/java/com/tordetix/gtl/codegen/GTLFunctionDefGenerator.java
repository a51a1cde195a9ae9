/*
 * Compiles one function definition in two passes driven by GTLProgGenerator. generatePrototype
 * builds the signature (the return type, and the parameters with their addresses) and registers
 * it. generate later looks that signature up by name, compiles the body, checks and completes its
 * return statements, and stores the result in the ETF file's function table at the signature's id,
 * so generatePrototype must run first for the same function. Language version 4 and later adds
 * typed returns and local variable types.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLCompStat;
import com.tordetix.gtl.compiler.GTLDimensionDef;
import com.tordetix.gtl.compiler.GTLFunctionDef;
import com.tordetix.gtl.compiler.GTLParamDef;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.etf.ETFFunction;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class GTLFunctionDefGenerator {
	private GTLProgGenerator env;
	private GTLFunctionDef node;
	/**
	 * One source line per bytecode byte, shifted down by one. It is filled by generate and is null
	 * before that runs.
	 */
	private int[] lineNumTable;
	
	public GTLFunctionDefGenerator(GTLProgGenerator env, GTLFunctionDef node) {
		this.env = env;
		this.node = node;
	}
	
	public int[] getLineNumTable() {
		return lineNumTable;
	}

	public void generatePrototype() throws CodeGenException {
		Node[] paramNodes = GTLProgGenerator.findChildren(node, GTLParamDef.class);
		GTLProgGenerator.FunctionDef newFunc = new GTLProgGenerator.FunctionDef();
		newFunc.isCallback = node.isCallback;
		newFunc.localVariables = new HashMap();
		newFunc.name = node.name.image;
		newFunc.params = new ArrayList();

		if (env.getETF().languageVersion >= 4) {
			// On version 4 and later, a return type of 0 is rejected, and a type given by name
			// must be a known struct. A return type of -1 becomes VM_OBJECT.
			if (node.returnType == 0) {
				throw new CodeGenException(node.name, "Function " + newFunc.name
						+ " return value undefined. (only for version4)");
			}
			String returnTypeName = node.returnTypeName;
			if (returnTypeName != null) {
				if (env.findStructDef(returnTypeName) == null) {
					throw new CodeGenException(node.name, "Data type "
							+ returnTypeName + " is undefined.");
				}
			}
			newFunc.returnTypeName = returnTypeName;
			if (node.returnType != -1) {
				newFunc.returnType = GTLProgGenerator
						.translateDataType(node.returnType);
				// VM_UNKNOWN is what translateDataType returns for a type it doesn't know.
				if (newFunc.returnType == GTVMConstants.VM_UNKNOWN) {
					throw new CodeGenException(node.name, "Data type "
							+ returnTypeName + " is unknown.");
				}
			} else {
				newFunc.returnType = GTVMConstants.VM_OBJECT;
			}
			if (GTLProgGenerator.findChild(node, GTLDimensionDef.class) != null) {
				newFunc.returnType += GTVMConstants.VM_DIMENSION; // it's an array.
			}
		}

		for (int i = 0; i < paramNodes.length; i++) {
			GTLParamDef pdef = (GTLParamDef) paramNodes[i];
			GTLProgGenerator.VariableDef newp = new GTLProgGenerator.VariableDef();
			// A parameter may not reuse a global variable's name.
			if (env.hasGlobalVarible(pdef.variable.image)) {
				throw new CodeGenException(pdef.variable, "Variable "
						+ pdef.variable.image + " already defined.");
			}

			String typeName = pdef.dataTypeName;
			if (typeName != null) {
				if (env.findStructDef(typeName) == null) {
					throw new CodeGenException(pdef.variable, "Data type "
							+ typeName + " is undefined.");
				}
			}
			newp.typeName = typeName;
			if (pdef.dataType != -1) {
				newp.type = GTLProgGenerator.translateDataType(pdef.dataType);
			} else {
				newp.type = GTVMConstants.VM_OBJECT;
			}
			if (GTLProgGenerator.findChild(pdef, GTLDimensionDef.class) != null) {
				newp.type += GTVMConstants.VM_DIMENSION; // it's an array.
			}
			newp.name = pdef.variable.image;
			// The address keeps the parameter index in the low bits with the top bit set, plus
			// 0x40000000 for a pointer. For example, the third parameter gives 0x80000002, or
			// 0xC0000002 if it is a pointer.
			newp.address = 0x80000000 | i;
			if (newp.isPointer()) {
				newp.address |= 0x40000000;
			}
			newFunc.params.add(newp);
		}

		env.addUserFunction(node.name, newFunc);
	}
	
	public void generate() throws CodeGenException {
		ETFFile etf = env.getETF();
		// The FunctionDef registered by generatePrototype supplies the return type, parameters,
		// locals and the id used as the table index.
		GTLProgGenerator.FunctionDef newFunc = env.findUserFunction(node.name.image);
		GTLCompStat stat = (GTLCompStat) GTLProgGenerator.findChild(node, GTLCompStat.class);
		CodeSegment retInfo = new GTLCompStatGenerator(env, stat).generate();
		byte[] code = retInfo.code;
		this.lineNumTable = retInfo.lineNum;
		// Every entry is shifted down by one, which matches the beginLine - 1 used for an empty
		// body.
		for (int i = 0; i < lineNumTable.length; i++) lineNumTable[i]--;
		// The body generator must give exactly one line entry per byte; the appends below keep
		// that pairing.
		if (code.length != lineNumTable.length) throw new CodeGenException(null, "Fatal program error!");
		if (code.length != 0) {
			byte lastCode = 0;
			boolean retFlag = false;
			boolean vretFlag = false;
			// Walks whole instructions. VRET is a return with a value and RET is a plain return.
			for (int i = 0; i < code.length; i = GTLProgGenerator.getNextEIP(code, i)) {
				lastCode = code[i];
				if (lastCode == GTVMConstants.VRET) {
					if (env.getETF().languageVersion >= 4 && newFunc.returnType == GTVMConstants.VM_VOID) {
						throw new CodeGenException(node.name, "Function: " + newFunc.name	+ " return type undefined. (for Version4 only)");
					}
					vretFlag = true;
					env.addReturnValueFunc(node.name.image); 
				}
				if (lastCode == GTVMConstants.RET) {
					if (env.getETF().languageVersion >= 4 && newFunc.returnType != GTVMConstants.VM_VOID) {
						throw new CodeGenException(node.name, "Function: " + newFunc.name	+ " return value is not asigned. (for Version4 only)");
					}
					retFlag = true;
					env.addVoidValueFunc(node.name.image);
				}
				// When return checking is on, a body may not mix value returns and plain returns.
				if (env.getReturnCheck() && vretFlag && retFlag) {
					throw new CodeGenException(node.name,
							"Function: " + newFunc.name + " return; and return value; in same function is forbiden.");
				}
			}
			// On version 4 and later, a non-void function needs at least one value return
			// somewhere in its body.
			if (env.getETF().languageVersion >= 4 && newFunc.returnType != GTVMConstants.VM_VOID && (!vretFlag)) {
				throw new CodeGenException(node.name, "Function: " + newFunc.name	+ " return statement is undefined. (for Version4 only)");
			}
			// A body that doesn't end in a return gets one. A non-void function on version 4 or
			// later gets LOAD8 0 VRET, and any other function gets a plain RET. The added bytes take
			// the last line number.
			if (lastCode != GTVMConstants.RET && lastCode != GTVMConstants.VRET) {
				if (env.getETF().languageVersion >= 4 && newFunc.returnType != GTVMConstants.VM_VOID) { 
					// Example: a 10-byte body becomes 13 bytes, and entries 10 to 12 copy the line
					// of entry 9.
					byte[] newcode = new byte[code.length + 3]; 
					int[] newlt = new int[lineNumTable.length + 3];
					System.arraycopy(code, 0, newcode, 0, code.length);
					newcode[code.length] = GTVMConstants.LOAD8; 
					newcode[code.length + 1] = 0; 
					newcode[code.length + 2] = GTVMConstants.VRET;
					System.arraycopy(lineNumTable, 0, newlt, 0, lineNumTable.length);
					newlt[lineNumTable.length] = lineNumTable[lineNumTable.length - 1];
					newlt[lineNumTable.length + 1] = lineNumTable[lineNumTable.length - 1]; 
					newlt[lineNumTable.length + 2] = lineNumTable[lineNumTable.length - 1]; 
					code = newcode; lineNumTable = newlt;
				} else { 
					byte[] newcode = new byte[code.length + 1];
					int[] newlt = new int[lineNumTable.length + 1];
					System.arraycopy(code, 0, newcode, 0, code.length);
					newcode[code.length] = GTVMConstants.RET;
					System.arraycopy(lineNumTable, 0, newlt, 0, lineNumTable.length);
					newlt[lineNumTable.length] = lineNumTable[lineNumTable.length - 1];
					code = newcode;	lineNumTable = newlt; 
					env.addVoidValueFunc(node.name.image); 
				}
			}
		} else {
			// An empty body becomes a single RET at the function's name line, which is allowed only
			// for void functions on version 4 or later.
			if (env.getETF().languageVersion >= 4 && newFunc.returnType != GTVMConstants.VM_VOID) {
				throw new CodeGenException(node.name, "Function: "
						+ newFunc.name + " return value is not asigned. (for Version4 only)");
			}
			code = new byte[] { GTVMConstants.RET };
			lineNumTable = new int[] { node.name.beginLine - 1 };
		}
        System.out.println("process function " + node.name.image);
        // This runs after any appended return, so the adjustment applies to the final code.
        GTLProgGenerator.adjustJump(code);
        // 创建新的函数对象
        ETFFunction newObj = new ETFFunction();
        etf.functions[newFunc.id] = newObj;
        if (env.getETF().languageVersion >= 4) {
            newObj.returnType = (byte) newFunc.returnType;
        }
        newObj.paramTypes = new byte[newFunc.params.size()];
        for (int i = 0; i < newFunc.params.size(); i++) {
            GTLProgGenerator.VariableDef pp = newFunc.params.get(i);
            newObj.paramTypes[i] = (byte) pp.type; // 参数顺序就是签名顺序
        }
        newObj.localVariables = (short) newFunc.localVariables.size();
        if (env.getETF().languageVersion >= 4) {
            newObj.localVarTypes = new byte[newObj.localVariables];
            for (GTLProgGenerator.VariableDef var : newFunc.localVariables.values()) {
                // Locals are numbered after the parameters, so the low 16 bits of the address
                // minus the parameter count gives the slot. For example, with 2 parameters, a
                // local at address 3 goes to slot 1.
                int index = (var.address & 0x0000ffff) - newObj.paramTypes.length;
                newObj.localVarTypes[index] = (byte) var.type;
            }
        }
        newObj.bytecode = code;
	}	
}
