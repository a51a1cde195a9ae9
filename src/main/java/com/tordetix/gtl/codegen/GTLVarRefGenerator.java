/*
 * Emits VM code for a dotted access chain held as an array of GTLVarRef nodes, each of which may
 * carry an index expression. Both methods walk the chain left to right. The first element must be
 * a variable found through env; each later one must be a member of the struct type of the element
 * before it. An element whose type is not a struct cannot be followed by '.'. generateR reads
 * every step, while generateL reads every step but the last and stores into that last one.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLVarRef;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.DataOutputStream;
import java.io.IOException;

public class GTLVarRefGenerator {
	private GTLProgGenerator	env;
	private Node[]				node;
	
	public GTLVarRefGenerator(GTLProgGenerator env, Node[] node) {
		this.env = env;
		this.node = node;
	}
	
	/**
	 * Only the last element uses the second variant (ASAVE8, STSAVE8, ASAVE, STSAVE); every earlier
	 * element is emitted as in generateR.
	 */
	public void generateL(DataOutputStream dos) throws CodeGenException {
		try {
			// Holds the struct type of the previous element; null means either that this is the
			// first element or that '.' was applied to a non-struct.
			GTLProgGenerator.StructDef currentStruct = null;
			for(int i=0;i<node.length;i++) {
				GTLVarRef ref = (GTLVarRef)node[i];
				GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(ref, GTLExpression.class);
				GTLProgGenerator.VariableDef vardef;
				if(currentStruct==null) {
					if(i!=0)
						throw new CodeGenException(ref.variable, "'.' operator can only be applied to a struct.");
					vardef = env.findVariable(ref.variable.image);
					if(vardef==null)
						throw new CodeGenException(ref.variable, "Symbol not found: "+ref.variable);
					
					if(expr==null) {
						// the direct place for value.. get the reference...
						if(i==node.length-1)
							vardef.generateSaveCode(dos);
						else
							vardef.generateLoadCode(dos);
					}else{
						// generate array access code...
						vardef.generateLoadCode(dos);
						byte[] exprCode = new GTLExpressionGenerator(env, expr).generate();
						// A 2-byte index expression starting with LOAD8 is not emitted: its operand
						// byte goes straight into the indexed opcode.
						if(exprCode.length==2 && exprCode[0]==GTVMConstants.LOAD8) {
							dos.writeByte(i==node.length-1?GTVMConstants.ASAVE8:GTVMConstants.ALOAD8);
							dos.writeByte(exprCode[1]);
						}else{
							dos.write(exprCode);
							dos.writeByte(i==node.length-1?GTVMConstants.ASAVE:GTVMConstants.ALOAD);
						}
					}
				}else{
					vardef = currentStruct.findMember(ref.variable.image);
					if(vardef==null)
						throw new CodeGenException(ref.variable, "The data type "+currentStruct.name+" doesn't have a member "+ref.variable.image);
					
					if(expr==null) {
						// the direct place for value; a pointer member is saved with its full
						// address, so that the VM moves a temporary object into a slot of its own.
						if((vardef.address&0x3fffffff)<128 && !(i==node.length-1 && vardef.isPointer())) {
							dos.writeByte(i==node.length-1?GTVMConstants.STSAVE8:GTVMConstants.STLOAD8);
							dos.writeByte(vardef.address&0xFF);
						}else{
							dos.writeByte(GTVMConstants.LOAD32);
							dos.writeInt(i==node.length-1?vardef.address:vardef.address&0x3fffffff);
							dos.writeByte(i==node.length-1?GTVMConstants.STSAVE:GTVMConstants.STLOAD);
						}
					}else{
						// generate array load code...
						if((vardef.address&0x3fffffff)<128) {
							dos.writeByte(GTVMConstants.STLOAD8);
							dos.writeByte(vardef.address&0xFF);
						}else{
							dos.writeByte(GTVMConstants.LOAD32);
							dos.writeInt(vardef.address&0x3fffffff);
							dos.writeByte(GTVMConstants.STLOAD);
						}
						
						byte[] exprCode = new GTLExpressionGenerator(env, expr).generate();
						if(exprCode.length==2 && exprCode[0]==GTVMConstants.LOAD8) {
							dos.writeByte(i==node.length-1?GTVMConstants.ASAVE8:GTVMConstants.ALOAD8);
							dos.writeByte(exprCode[1]);
						}else{
							dos.write(exprCode);
							dos.writeByte(i==node.length-1?GTVMConstants.ASAVE:GTVMConstants.ALOAD);
						}
					}
				}
				
				// typeName decides whether a further '.' is allowed, and findStructDef gives the
				// struct in which the next element's name is looked up.
				if(vardef.typeName!=null)
					currentStruct = env.findStructDef(vardef.typeName);
				else
					currentStruct = null;
			}
		}catch(IOException e) {
		}
	}
	
	/**
	 * Same walk as generateL, but every element, the last included, is read; member addresses
	 * always lose their top two bits.
	 */
	public void generateR(DataOutputStream dos) throws CodeGenException {
		try {
			GTLProgGenerator.StructDef currentStruct = null;
			for(int i=0;i<node.length;i++) {
				GTLVarRef ref = (GTLVarRef)node[i];
				GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(ref, GTLExpression.class);
				GTLProgGenerator.VariableDef vardef;
				if(currentStruct==null) {
					if(i!=0)
						throw new CodeGenException(ref.variable, "'.' operator can only be applied to a struct.");
					vardef = env.findVariable(ref.variable.image);
					if(vardef==null)
						throw new CodeGenException(ref.variable, "Symbol not found: "+ref.variable);
					
					if(expr==null) {
						// load the direct place's value...
						vardef.generateLoadCode(dos);
					}else{
						// generate array load code...
						vardef.generateLoadCode(dos);
						byte[] exprCode = new GTLExpressionGenerator(env, expr).generate();
						// Example: an index compiled to LOAD8 x becomes ALOAD8 x, two bytes
						// instead of three.
						if(exprCode.length==2 && exprCode[0]==GTVMConstants.LOAD8) {
							dos.writeByte(GTVMConstants.ALOAD8);
							dos.writeByte(exprCode[1]);
						}else{
							dos.write(exprCode);
							dos.writeByte(GTVMConstants.ALOAD);
						}
					}
				}else{
					vardef = currentStruct.findMember(ref.variable.image);
					if(vardef==null)
						throw new CodeGenException(ref.variable, "The data type "+currentStruct.name+" doesn't have a member "+ref.variable.image);
					
					if(expr==null) {
						// the direct place for value
						if((vardef.address&0x3fffffff)<128) {
							dos.writeByte(GTVMConstants.STLOAD8);
							dos.writeByte(vardef.address&0xFF);
						}else{
							dos.writeByte(GTVMConstants.LOAD32);
							dos.writeInt(vardef.address&0x3fffffff);
							dos.writeByte(GTVMConstants.STLOAD);
						}
					}else{
						// generate array load code...
						if((vardef.address&0x3fffffff)<128) {
							dos.writeByte(GTVMConstants.STLOAD8);
							dos.writeByte(vardef.address&0xFF);
						}else{
							dos.writeByte(GTVMConstants.LOAD32);
							dos.writeInt(vardef.address&0x3fffffff);
							dos.writeByte(GTVMConstants.STLOAD);
						}
						byte[] exprCode = new GTLExpressionGenerator(env, expr).generate();
						if(exprCode.length==2 && exprCode[0]==GTVMConstants.LOAD8) {
							dos.writeByte(GTVMConstants.ALOAD8);
							dos.writeByte(exprCode[1]);
						}else{
							dos.write(exprCode);
							dos.writeByte(GTVMConstants.ALOAD);
						}
					}
				}
				
				if(vardef.typeName!=null)
					currentStruct = env.findStructDef(vardef.typeName);
				else
					currentStruct = null;
			}
		}catch(IOException e) {
		}
	}
}
