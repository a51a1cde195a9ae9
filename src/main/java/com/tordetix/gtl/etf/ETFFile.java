/*
 * Parses a binary task file from a stream into an ETFFile whose public fields hold the header,
 * string table, functions, callback map, library names and struct definitions. load reads a fixed
 * header, whose top three bytes must match a constant and whose low byte is the language version,
 * and then tagged sections in a fixed order. The language version decides which sections and which
 * per-function fields are present. Each section carries a count and a byte length that are checked
 * against what was actually consumed, and any mismatch throws IOException. readUTF16 decodes the
 * length-prefixed UTF-16 strings used in every section.
 */
package com.tordetix.gtl.etf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ETFFile
{
	/** 语言版本 */
	public byte languageVersion = 0;
	/** 文件版本号 */
	public short fileVersion;
	/** 任务ID */
	public short taskID;
	/** 任务修改时间 */
	public int modifyTime;
	/** 堆空间大小 */
	public short heapSize;
	/** 堆对象类型数组 */
	public byte [] heapDataType;
	/** 任务属性 */
	public short taskAttr;
	/** 任务名称 */
	public String taskName;
	/** 任务描述 */
	public String taskDesc = "";

	/** 字符串表 */
	public String [] stringTable;

	/** 函数 */
	public ETFFunction [] functions;
	
	/** 回调函数句柄 <字符串 | 编号> */
	public Hashtable callbacks;
	
	/** 待引入的库 */
	public String [] libraries;
	
	/** 结构定义 */
	public ETFStruct [] structs;
	
	/**
	 * Wraps the stream so that all multi-byte fields are read big-endian by DataInputStream.
	 */
	public static ETFFile load(InputStream in) throws IOException
	{
		return load(new DataInputStream(in));
	}

	public static ETFFile load(DataInputStream in) throws IOException
	{
		ETFFile etf = new ETFFile();
		// The header int packs a magic value in its top three bytes and the language version in
		// its low byte, which is split off below.
		int head = in.readInt();
		if((head & 0xffffff00) != (0x45474c00))
		{
			throw new IOException("Invalid ETF file!");
		}
		
		etf.languageVersion = (byte)(head & 0x000000ff);
		
		etf.fileVersion = in.readShort();
		etf.taskID = in.readShort();
		etf.modifyTime = in.readInt();
		etf.heapSize = in.readShort();

		// Heap type bytes exist only from version 4; a negative heapSize would make the array
		// allocation fail, so it is rejected first.
		if(etf.languageVersion >= 4)
		{
			if(etf.heapSize < 0)
			{
				throw new IOException("Invalid ETF file!");
			}
			etf.heapDataType = new byte[etf.heapSize];
			in.readFully(etf.heapDataType);
		}
		
		etf.taskAttr = in.readShort();
		etf.taskName = readUTF16(in);
		etf.taskDesc = readUTF16(in);
		
		// total length, not checked
		in.readInt();
		
		// The string table is optional: if this tag is not the string table tag, the same value is
		// tested as the code section tag below.
		short tag = in.readShort();
		
		if(tag == 0x5354)		//string table
		{
			short count = in.readShort();
			if(count <= 0)
			{
				throw new IOException("Invalid ETF file!");
			}
			etf.stringTable = new String[count];
			// slen is the table's byte length; each string's encoded size (1 prefix byte under 128
			// chars, else 2, plus 2 bytes per char) is subtracted until it runs out, so "ab" costs
			// 1 + 4 = 5.
			short slen = in.readShort();
			int idx = 0;
			while(slen > 0)
			{
				String str = readUTF16(in);
				if(str.length() < 128)
				{
					slen -= 1 + 2 * str.length();
				}
				else
				{
					slen -= 2 + 2 * str.length();
				}
				// Stops a table that holds more strings than its declared count before the array
				// index overflows.
				if(idx >= etf.stringTable.length)
				{
					throw new IOException("Invalid ETF file!");
				}
				etf.stringTable[idx++] = str;
			}
			
			// The byte budget must land exactly on zero and every declared slot must be filled; a
			// string crossing the end leaves slen negative and is rejected.
			if(slen != 0 || idx != etf.stringTable.length)
			{
				throw new IOException("Invalid ETF file!");
			}
			
			tag = in.readShort();	//next part tag
		}
		else
		{
			// An empty array rather than null, so later code can read stringTable.length without a
			// null check.
			etf.stringTable = new String[0];
		}
		
		if(tag == 0x4354)		//bytecode
		{
			short count = in.readShort();
			if(count <= 0)
			{
				throw new IOException("Invalid ETF file!");
			}
			etf.functions = new ETFFunction[count];
			
			// len is the byte length of all function entries together; every field read below is
			// subtracted from it and must reach exactly zero.
			int len = in.readInt();
			for(int i = 0;i < count;++i)
			{
				etf.functions[i] = new ETFFunction();
				if(etf.languageVersion >= 4)
				{
					etf.functions[i].returnType = in.readByte();
					--len;
				}
				// The parameter count is an unsigned byte, so 0 to 255 parameters.
				short paramCount = (short)(in.readByte() & 0x00ff);
				--len;
				etf.functions[i].paramTypes = new byte[paramCount];
				in.readFully(etf.functions[i].paramTypes);
				len -= paramCount;
				etf.functions[i].localVariables = in.readShort();
				len -= 2;
				if(etf.languageVersion >= 4)
				{
					if(etf.functions[i].localVariables < 0)
					{
						throw new IOException("Invalid ETF file!");
					}
					etf.functions[i].localVarTypes = new byte[etf.functions[i].localVariables];
					in.readFully(etf.functions[i].localVarTypes);
					len -= etf.functions[i].localVariables;
				}
				
				int funcLen = in.readInt();
				len -= 4;
				// The bytecode length is checked against the remaining section budget before
				// allocating, so a corrupt length cannot request more than the section holds.
				if(funcLen < 0 || funcLen > len)
				{
					throw new IOException("Invalid ETF file!");
				}
				etf.functions[i].bytecode = new byte[funcLen];
				in.readFully(etf.functions[i].bytecode);
				len -= funcLen;
			}
			
			if(len != 0)
			{
				throw new IOException("Invalid ETF file!");
			}
			
			// From version 1, a callback section must follow the code section directly.
			if(etf.languageVersion >= 1)
			{
				tag = in.readShort();
				
				if(tag != 0x4342)
				{
					throw new IOException("Invalid ETF file!");
				}
				
				short callbackCount = in.readShort();
				
				if(callbackCount < 0)
				{
					throw new IOException("Invalid ETF file!");
				}
				
				// Maps each callback name to its Short id; a repeated name replaces the earlier
				// entry, but its bytes are still subtracted from callbackLen.
				etf.callbacks = new Hashtable();
				short callbackLen = in.readShort();
				for(int i = 0;i < callbackCount;i++)
				{
					String name = readUTF16(in);
					if(name.length() < 128)
					{
						callbackLen -= (1 + 2 * name.length());
					}
					else
					{
						callbackLen -= (2 + 2 * name.length());
					}
					short tbid = in.readShort();
					callbackLen -= 2;
					etf.callbacks.put(name, new Short(tbid));
				}
				
				if(callbackLen != 0)
				{
					throw new IOException("Invalid ETF file!");
				}
				
				// The library section is optional; if this tag is not the library tag, it is kept
				// for the struct section test.
				tag = in.readShort();
				if(tag == 0x4C42)	//库
				{
					short libraryCount = in.readShort();
					if(libraryCount < 0)
					{
						throw new IOException("Invalid ETF file!");
					}
					
					etf.libraries = new String[libraryCount];
					short libraryLen = in.readShort();
					for(int i = 0;i < libraryCount;i++)
					{
						String name = readUTF16(in);
						if(name.length() < 128)
						{
							libraryLen -= (1 + 2 * name.length());
						}
						else
						{
							libraryLen -= (2 + 2 * name.length());
						}
						etf.libraries[i] = name;
					}
					if(libraryLen != 0)
					{
						throw new IOException("Invalid ETF file!");
					}
				}
			}
			
			// Version 4 requires a struct section, and any other tag here throws.
			if(etf.languageVersion >= 4)
			{
				// Without a library section, the tag read after the callbacks is already this one.
				if(etf.libraries != null)
				{
					tag = in.readShort();
				}
				if(tag == 0x5344)	//结构
				{
					short structCount = in.readShort();
					if(structCount < 0)
					{
						throw new IOException("Invalid ETF file!");
					}

					etf.structs = new ETFStruct[structCount];
					short structLen = in.readShort();
					for(int i = 0;i < structCount;i++)
					{
						etf.structs[i] = new ETFStruct();
						etf.structs[i].typeID = in.readInt();
						etf.structs[i].memberCount = in.readShort();
						if(etf.structs[i].memberCount < 0)
						{
							throw new IOException("Invalid ETF file!");
						}
						etf.structs[i].memberTypes = new byte[etf.structs[i].memberCount];
						in.readFully(etf.structs[i].memberTypes);
						// Each struct costs 4 bytes of id, 2 of member count and one byte per
						// member type.
						structLen -= (6 + etf.structs[i].memberCount);
					}

					if(structLen != 0)
					{
						throw new IOException("Invalid ETF file!");
					}
				}
				else
				{
					throw new IOException("Invalid ETF file!");
				}
			}
		}
		else
		{
			// The code section is mandatory; a file that has neither a string table nor code here
			// is rejected.
			throw new IOException("Invalid ETF file!");
		}

		return etf;
	}
	
	public static String readUTF16(DataInputStream in) throws IOException
	{
		// A length under 128 fits in one byte; otherwise the high bit flags a second byte, so 0x81
		// 0x2C gives ((0x81 & 0x7f) << 8) + 0x2C = 256 + 44 = 300 chars, each read as one
		// big-endian UTF-16 unit.
		int slen = in.readByte();
		if((slen & 0x80) != 0)
		{
			int slen2 = in.readByte();
			slen = ((slen & 0x7f) << 8) + (slen2 & 0xff);
		}
		
		char [] buf = new char[slen];
		for(int i = 0;i < slen;i++)
		{
			buf[i] = in.readChar();
		}
		
		return new String(buf);
	}
}
