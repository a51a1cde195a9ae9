/*
 * Deep-copies ETFFile objects and writes them back in the layout ETFFile.load reads. save writes
 * the header, the task name and description, a total byte length and then each section with its
 * tag, count and byte length. The total comes first in the stream, so the private get*Size helpers
 * compute every section's size before any section is written. The helpers count the section header
 * too (6 bytes, or 8 for code, whose length is an int), and save subtracts that to get the length
 * field load checks.
 */
package com.tordetix.gtl.etf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ETFUtil
{
	/**
	 * String and Short values are immutable, so the arrays and map are copied while their elements
	 * are shared; stringTable and functions must be non-null.
	 */
	public static ETFFile clone(ETFFile etf)
	{
		ETFFile newetf = new ETFFile();
		newetf.languageVersion = etf.languageVersion;
		newetf.fileVersion = etf.fileVersion;
		newetf.taskID = etf.taskID;
		newetf.modifyTime = etf.modifyTime;
		newetf.heapSize = etf.heapSize;
		if(etf.heapDataType != null)
		{
			newetf.heapDataType = new byte[etf.heapDataType.length];
			System.arraycopy(etf.heapDataType, 0, newetf.heapDataType, 0, etf.heapDataType.length);
		}
		newetf.taskAttr = etf.taskAttr;
		newetf.taskName = etf.taskName;
		newetf.taskDesc = etf.taskDesc;
		newetf.stringTable = new String[etf.stringTable.length];
		System.arraycopy(etf.stringTable, 0, newetf.stringTable, 0, etf.stringTable.length);
		newetf.functions = new ETFFunction[etf.functions.length];
		for(int i = 0;i < newetf.functions.length;++i)
		{
			newetf.functions[i] = etf.functions[i].cloneImpl();
		}
		if(etf.callbacks != null)
		{
			newetf.callbacks = new Hashtable();
			Enumeration keys = etf.callbacks.keys();
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				newetf.callbacks.put(key, etf.callbacks.get(key));
			}
		}
		
		if(etf.libraries != null)
		{
			newetf.libraries = new String[etf.libraries.length];
			System.arraycopy(etf.libraries, 0, newetf.libraries, 0, etf.libraries.length);
		}
		
		if(etf.structs != null)
		{
			newetf.structs = new ETFStruct[etf.structs.length];
			for(int i = 0;i < newetf.structs.length;++i)
			{
				newetf.structs[i] = etf.structs[i].cloneImpl();
			}
		}
		
		return newetf;
	}

	private static int getStringTableSize(ETFFile etf)
	{
		// Returns 0 for an empty table because save then omits the section, which load accepts
		// since the string table is optional.
		if(etf.stringTable.length == 0)
		{
			return 0;
		}
		
		//计算字符串段大小
		int ret = 6;
		// The starting 6 covers the tag, count and length shorts; ["ab", "c"] gives 6 + 5 + 3 =
		// 14.
		for(int i = 0;i < etf.stringTable.length;i++)
		{
			if(etf.stringTable[i].length() < 128)
			{
				ret += (1 + 2 * etf.stringTable[i].length());
			}
			else
			{
				ret += (2 + 2 * etf.stringTable[i].length());
			}
		}
		
		return ret;
	}

	private static int getCodeSize(ETFFile etf)
	{
		// Header is tag short, count short and length int; each function adds 7 (count byte,
		// locals short, bytecode length int), and version 4 adds a return type byte plus the local
		// types.
		int ret = 8;
		for(int i = 0;i < etf.functions.length;i++)
		{
			ret += 7;
			ret += etf.functions[i].paramTypes.length;
			if(etf.languageVersion >= 4)
			{
				++ret;
				ret += etf.functions[i].localVarTypes.length;
			}
			ret += etf.functions[i].bytecode.length;
		}
		
		return ret;
	}

	private static int getCallbackSize(ETFFile etf)
	{
		// Beyond each name's prefix and chars, every callback adds 2 bytes for its short id.
		int ret = 6;
		Enumeration keys = etf.callbacks.keys();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			if(key.length() < 128)
			{
				ret += (1 + 2 * key.length());
			}
			else
			{
				ret += (2 + 2 * key.length());
			}
			ret += 2;
		}

		return ret;
	}
	
	private static int getLibrarySize(ETFFile etf)
	{
		int ret = 6;
		for(int i = 0;i < etf.libraries.length;i++)
		{
			String name = etf.libraries[i];
			if(name.length() < 128)
			{
				ret += (1 + 2 * name.length());
			}
			else
			{
				ret += (2 + 2 * name.length());
			}
		}
		
		return ret;
	}
	
	private static int getStructDefSize(ETFFile etf)
	{
		// Each struct adds a 4-byte id and a 2-byte member count plus memberCount type bytes.
		int ret = 6;
		for(int i = 0;i < etf.structs.length;i++)
		{
			ret += (6 + etf.structs[i].memberCount);
		}
		return ret;
	}

	public static void save(ETFFile etf, OutputStream out) throws IOException
	{
		save(etf, new DataOutputStream(out));
	}
	
	public static void save(ETFFile etf, DataOutputStream out) throws IOException
	{
		// The language version fills the low byte below the magic value, matching how load splits
		// the header.
		out.writeInt(0x45474c00 + etf.languageVersion);
		out.writeShort(etf.fileVersion);
		out.writeShort(etf.taskID);
		out.writeInt(etf.modifyTime);
		out.writeShort(etf.heapSize);
		
		// heapSize is written separately, so it must equal heapDataType.length for load to read
		// the bytes back in step.
		if(etf.languageVersion >= 4)
		{
			out.write(etf.heapDataType);
		}
		
		out.writeShort(etf.taskAttr);

		// Uses the same one- or two-byte length prefix as writeUTF16String.
		int nameLen = etf.taskName.length();
		if(nameLen < 128)
		{
			out.writeByte(nameLen);
		}
		else
		{
			out.writeByte(0x80 | ((nameLen >> 8) & 0xff));
			out.writeByte(nameLen & 0xff);
		}
		
		char [] nameData = etf.taskName.toCharArray();
		for(int j = 0;j < nameData.length;j++)
		{
			out.writeChar(nameData[j]);
		}

		nameLen = etf.taskDesc.length();
		if(nameLen < 128)
		{
			out.writeByte(nameLen);
		}
		else
		{
			out.writeByte(0x80 | ((nameLen >> 8) & 0xff));
			out.writeByte(nameLen & 0xff);
		}
		
		nameData = etf.taskDesc.toCharArray();
		for(int j = 0;j < nameData.length;j++)
		{
			out.writeChar(nameData[j]);
		}

		int stLen = getStringTableSize(etf);
		int codeLen = getCodeSize(etf);
		int callbackLen = 0;
		int libraryLen = 0;
		if(etf.languageVersion >= 1)
		{
			callbackLen = getCallbackSize(etf);
			libraryLen = getLibrarySize(etf);
		}
		
		int structDefLen = 0;
		if(etf.languageVersion >= 4)
		{
			structDefLen = getStructDefSize(etf);
		}
		
		// The total must be known before any section is written, which is why all sizes are
		// computed first.
		int totalLen = stLen + codeLen + callbackLen + libraryLen + structDefLen;
		out.writeInt(totalLen);
		
		// An empty table writes nothing, so load meets the code tag first.
		if(etf.stringTable.length > 0)
		{
			out.writeShort(0x5354);
			out.writeShort(etf.stringTable.length);
			// The length field excludes the 6-byte section header, matching the budget load
			// subtracts strings from.
			out.writeShort(stLen - 6);
			if(stLen - 6 >= 32768)
			{
				throw new IOException("字符串表过大！");
			}
			for(int i = 0;i < etf.stringTable.length;i++)
			{
				writeUTF16String(out, etf.stringTable[i]);
			}
		}
		
		out.writeShort(0x4354);
		out.writeShort(etf.functions.length);
		// codeLen - 8 is exactly the len budget that load must count down to zero.
		out.writeInt(codeLen - 8);
		for(int i = 0;i < etf.functions.length;i++)
		{
			if(etf.languageVersion >= 4)
			{
				out.writeByte(etf.functions[i].returnType);
			}
			out.writeByte(etf.functions[i].paramTypes.length);
			out.write(etf.functions[i].paramTypes);
			out.writeShort(etf.functions[i].localVariables);
			if(etf.languageVersion >= 4)
			{
				out.write(etf.functions[i].localVarTypes);
			}
			out.writeInt(etf.functions[i].bytecode.length);
			out.write(etf.functions[i].bytecode);
		}
		
		// Version 1 and above always writes both sections, so callbacks and libraries must be
		// non-null here.
		if(etf.languageVersion >= 1)
		{
			out.writeShort(0x4342);
			out.writeShort(etf.callbacks.size());
			out.writeShort(callbackLen - 6);
			
			// Hashtable enumeration order is unspecified, so callbacks may be written in a
			// different order than read; load rebuilds a map, so order carries no meaning.
			Enumeration keys = etf.callbacks.keys();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				writeUTF16String(out, key);
				out.writeShort(((Short)etf.callbacks.get(key)).shortValue());
			}
			
			out.writeShort(0x4C42);
			out.writeShort(etf.libraries.length);
			out.writeShort(libraryLen - 6);
			for(int i = 0;i < etf.libraries.length;i++)
			{
				writeUTF16String(out, etf.libraries[i]);
			}
		}

		// Load requires this section for version 4, so it is always written there, with structs
		// non-null.
		if(etf.languageVersion >= 4)
		{
			out.writeShort(0x5344);
			out.writeShort(etf.structs.length);
			out.writeShort(structDefLen - 6);
			
			for(int i = 0;i < etf.structs.length;++i)
			{
				out.writeInt(etf.structs[i].typeID);
				out.writeShort(etf.structs[i].memberCount);
				out.write(etf.structs[i].memberTypes);
			}
		}
		
		out.flush();
	}

	/**
	 * Inverse of ETFFile.readUTF16: lengths up to 0x7fff, so 300 chars are written as 0x81 0x2C
	 * followed by 600 bytes of char data.
	 */
	private static void writeUTF16String(DataOutputStream out, String str)
	throws IOException
	{
		int slen = str.length();
		if(slen < 128)
		{
			out.writeByte(slen);
		}
		else
		{
			out.writeByte(0x80 | ((slen >> 8) & 0xff));
			out.writeByte(slen & 0xff);
		}
		
		char [] data = str.toCharArray();
		for(int j = 0;j < data.length;j++)
		{
			out.writeChar(data[j]);
		}
	}
}
