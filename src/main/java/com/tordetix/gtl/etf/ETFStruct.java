/*
 * Describes one struct type by id, member count and one type byte per member; cloneImpl copies the
 * member array so the clone shares no array with the source.
 */
package com.tordetix.gtl.etf;

public class ETFStruct
{
	/** 类型编号 */
	public int typeID;
	/** 成员数目 */
	public short memberCount;
	/** 成员类型 */
	public byte [] memberTypes;
	
	public ETFStruct cloneImpl()
	{
		ETFStruct ret = new ETFStruct();
		ret.typeID = typeID;
		ret.memberCount = memberCount;
		ret.memberTypes = new byte[memberTypes.length];
		System.arraycopy(memberTypes, 0, ret.memberTypes, 0, memberTypes.length);
		return ret;
	}
}
