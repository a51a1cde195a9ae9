/*
 * Compiles a switch statement into one code segment laid out as the selector expression, a switch
 * header, every case body in source order, then the default body (empty when absent). Case bodies
 * are generated first because their lengths fix the offsets stored in the header. The header then
 * chooses between a dense table form and a sorted lookup form by size. Finally each -1 jump
 * placeholder in the bodies is rewritten to land just past the whole segment, and per-byte line
 * numbers are assembled in the same order as the bytes.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLStatement;
import com.tordetix.gtl.compiler.GTLSwitchCase;
import com.tordetix.gtl.compiler.GTLSwitchDefault;
import com.tordetix.gtl.compiler.GTLSwitchStat;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GTLSwitchStatGenerator {
	private GTLProgGenerator	env;
	private GTLSwitchStat		node;
	
	public GTLSwitchStatGenerator(GTLProgGenerator env,
									GTLSwitchStat node)
	{
		this.env			= env;
		this.node			= node;
	}
	
	public CodeSegment generate() throws CodeGenException {
		GTLExpression expr = (GTLExpression)GTLProgGenerator.findChild(node, GTLExpression.class);
		Node cases[] = GTLProgGenerator.findChildren(node, GTLSwitchCase.class);
		GTLSwitchDefault dc = (GTLSwitchDefault)GTLProgGenerator.findChild(node, GTLSwitchDefault.class);
		
		// generate each part's code.
		byte[] exprCode = new GTLExpressionGenerator(env, expr).generate();
		CodeSegment[] caseCodes = new CodeSegment[cases.length];
		int[] caseConds = new int[cases.length];
		int[] caseAddrs = new int[cases.length];
		// Case offsets are measured from where the first body begins, just after the header; no
		// jumps are placed between bodies, so a body without break runs on into the next one.
		int currentAddr = 0;
		for(int i=0;i<cases.length;i++) {
			GTLSwitchCase c = (GTLSwitchCase)cases[i];
			caseConds[i] = GTLProgGenerator.translateNumberConstant(c.condition);
			Node stats[] = GTLProgGenerator.findChildren(c, GTLStatement.class);
			
			caseCodes[i] = new GTLCompStatGenerator(env, stats).generate();
			caseAddrs[i] = currentAddr;
			
			currentAddr += caseCodes[i].code.length;
		}
		
		// The default body follows the last case, so its offset is the summed length of all case
		// bodies, or 0 when there are no cases.
		int defaultAddr = currentAddr;
		CodeSegment defaultCode;
		if(dc!=null) {
			Node stats[] = GTLProgGenerator.findChildren(dc, GTLStatement.class);
			defaultCode = new GTLCompStatGenerator(env, stats).generate();
		}else{
			defaultCode = new CodeSegment();
		}
		
		// generate switch header...
		byte[] switchCode = generateSwitchCode(caseConds, caseAddrs, defaultAddr);
		
		// adjust the positions of break statements.
		currentAddr = exprCode.length+switchCode.length;
		// totalLen is the length of the merged segment and the target of every break. Example:
		// expression 4 bytes, header 20, cases 10 and 6, default 5 gives 45; case 0 starts at 24,
		// so breakPos is 21, and a JMP at its byte 7 gets offset 14, landing at 31+14=45.
		int totalLen = exprCode.length+switchCode.length+defaultAddr+defaultCode.code.length;
		for(int i=0;i<cases.length;i++) {
			adjustBreakPos(caseCodes[i].code, totalLen-currentAddr);
			currentAddr += caseCodes[i].code.length;
		}
		adjustBreakPos(defaultCode.code, totalLen-currentAddr);
		
		// merge all the code segments together...
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.write(exprCode);
			dos.write(switchCode);
			for(int i=0;i<cases.length;i++) {
				dos.write(caseCodes[i].code);
			}
			dos.write(defaultCode.code);
			
			// Expression and header bytes carry the switch's starting line; each body's lineNum
			// array is copied at its own length, so it must match that body's code length to keep
			// later entries aligned.
			int lineNum[] = new int[totalLen];
			for(int i=0;i<exprCode.length+switchCode.length;i++) {
				lineNum[i] = node.startToken.beginLine;
			}
			int pos = exprCode.length+switchCode.length;
			for(int i=0;i<cases.length;i++) {
				System.arraycopy(caseCodes[i].lineNum, 0, lineNum, pos, caseCodes[i].lineNum.length);
				pos += caseCodes[i].lineNum.length;
			}
			System.arraycopy(defaultCode.lineNum, 0, lineNum, pos, defaultCode.lineNum.length);

			return new CodeSegment(bos.toByteArray(), lineNum);
		}catch(IOException e) {
			throw new CodeGenException(null, "IO error!");
		}
	}
	
	/**
	 * Sorts conditions ascending, swapping addresses in lockstep, so the caller's arrays are
	 * reordered in place. Example: cases 1,2,3 give a 17-byte table against a 15-byte lookup, so
	 * the table wins; cases 0 and 500 give 1013 bytes against 14, so lookup wins.
	 */
	private byte[] generateSwitchCode(int[] conds, int[] addrs, int defaultAddr) {
		if(conds.length==0) {
			// With no cases this is a 6-byte lookup header with zero entries.
			return generateLookupSwitch(conds, addrs, defaultAddr, 1);
		}
		
		// sort the conditions
		int len = conds.length;
		for(int i=0;i<len;i++) {
			for(int j=i+1;j<len;j++) {
				if(conds[i]>conds[j]) {
					int temp = conds[i];conds[i] = conds[j];conds[j] = temp;
					temp = addrs[i];addrs[i] = addrs[j];addrs[j] = temp;
				}
			}
		}
		
		// try generate each type of code.
		byte[] tcode = generateTableSwitch(conds, addrs, defaultAddr);
		byte[] lcode;
		int minValue = conds[0];
		int maxValue = conds[conds.length-1];
		// The entry width is the smallest signed size holding both the first and the last value,
		// which bound all others because the array is sorted.
		if(minValue>=-128 && maxValue<=127) {
			lcode = generateLookupSwitch(conds, addrs, defaultAddr, 1);
		}else if(minValue>=-32768 && maxValue<=32767) {
			lcode = generateLookupSwitch(conds, addrs, defaultAddr, 2);
		}else {
			lcode = generateLookupSwitch(conds, addrs, defaultAddr, 4);
		}
		
		// determine which code is better...
		if(tcode==null)
			return lcode;
		// The table form is kept while it is at most 10 bytes longer than the lookup form.
		if(tcode.length<=lcode.length+10)
			return tcode;
		return lcode;
	}
	
	// generate a table switch code. High efficency but may consume huge space.
	private byte[] generateTableSwitch(int[] conds, int[] addrs, int defaultAddr) {
		if(conds.length==0)
			return null;
		
		// prepare the conds.
		int minValue = conds[0];
		int maxValue = conds[conds.length-1];
		// The span is computed as a long so max-min cannot overflow int; spans over 512 return
		// null, leaving the lookup form.
		long len = (long)maxValue-minValue+1;
		if(len>512)	// 1KB size is too large for a function...
			return null;
		// Values without a case get -1, and duplicate values keep only one address. The result is
		// 11 + 2*span bytes: opcode, default, min, max, then one short per value.
		short[] table = new short[(int)len];
		Arrays.fill(table, (short)-1);
		for(int i=0;i<conds.length;i++) {
			table[conds[i]-minValue] = (short)addrs[i];
		}
		
		// begin generateing the switch code
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// write header information...
			dos.writeByte(GTVMConstants.TSWITCH);
			dos.writeShort(defaultAddr);
			dos.writeInt(minValue);
			dos.writeInt(maxValue);
			// write lookup table...
			for(int i=0;i<len;i++) {
				dos.writeShort(table[i]);
			}
			dos.flush();
			return bos.toByteArray();
		}catch(Exception e) {
			return null;
		}
	}
	
	// generate a lookup switch code. Less efficency but use less space.
	private byte[] generateLookupSwitch(int[] conds, int[] addrs, int defaultAddr, int byteLen) {
		// The result is 6 + n*(byteLen+2) bytes; writeByte and writeShort keep only the low bits,
		// so byteLen must cover every value.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// write header information...
			dos.writeByte(GTVMConstants.LSWITCH);
			dos.writeShort(defaultAddr);
			dos.writeShort(conds.length);
			dos.writeByte(byteLen);
			// write lookup table...
			for(int i=0;i<conds.length;i++) {
				if(byteLen==1)	dos.writeByte(conds[i]);
				else if(byteLen==2)	dos.writeShort(conds[i]);
				else	dos.writeInt(conds[i]);
				dos.writeShort(addrs[i]);
			}
			dos.flush();
			return bos.toByteArray();
		}catch(Exception e) {
			return null;
		}
	}
	
	// Unlike adjustContinueAndBreakPos in GTLWhileStatGenerator, only the
	// break jumps are resolved here; continue jumps are left untouched.
	private void adjustBreakPos(byte[] data, int breakPos) {
		// A JMP holding -1 gets breakPos-ptr, an offset relative to the JMP itself. Any other JMP
		// is stepped over unchanged.
		int ptr = 0;
		while(ptr<data.length) {
			// JMP is 3 bytes long. Other instructions are stepped over whole, so operand bytes
			// equal to JMP are never read as jumps.
			if(data[ptr]==GTVMConstants.JMP) {
				short oldOff = GTLProgGenerator.getShort(data, ptr+1);
				if(oldOff==-1) {
					GTLProgGenerator.setShort(data, ptr+1, (short)(breakPos-ptr));
				}
				ptr += 3;
			}else{
				ptr = GTLProgGenerator.getNextEIP(data, ptr);
			}
		}
	}
}
