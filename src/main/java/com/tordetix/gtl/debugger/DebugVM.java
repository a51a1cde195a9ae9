/*
 * Runs GTL bytecode from an ETFFile inside the debugger, using int words for every value. init
 * sizes the static heap and the operand/frame stack and builds a free list over a growable dynamic
 * heap of Java objects, and execute then interprets one function and any functions it calls until
 * the entry function returns or runs off its end. Values that refer to objects are tagged ints
 * that memLoad, memSave, arrLoad, arrSave and followPointer decode. System calls go through
 * syscall to env for drawing, keys and screen data, and to the listener as DebugEvents. init must
 * run before execute, and destroy releases the arrays so that a later execute needs a new init.
 */
package com.tordetix.gtl.debugger;

import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.etf.ETFFunction;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.awt.Color;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import pip.ImageSet;
import pip.io.UWAPSegment;

public class DebugVM implements GTVMConstants{
	
	/**
	 * AND, OR and the comparisons write only these two values, but AND, OR and the conditional
	 * jumps treat any nonzero word as true.
	 */
	public static final int TRUE=1;
	public static final int FALSE=0;

	
	/**
	 * These are the values 0 to 3, the same range of function IDs for which RET and VRET leave
	 * execute instead of returning to a caller.
	 */
	public static final int INIT=0;
	public static final int CYCLE=1;
	public static final int PAINT=2;
	public static final int DESTROY=3;
	
	/** 静态堆 */
	public int [] staticHeap;
	/** 临时变量栈 */
	public int [] stack;
	/** 临时变量栈指针（指向栈顶元素）*/
	public int esp;
	/** 当前函数在临时变量栈中的基址 */
	public int stackBase;
	/** 程序指针 */
	public int eip;
	/** 当前执行的函数ID */
	public int currentFunc;
	
	/** 动态堆 */
	public Object [] dynamicHeap;
	/** 空闲空间索引 */
	public short [] freeSpaceList;
	/** 空闲空间头索引 */
	public int freeHead;
	/** 下一个可用的临时变量位置 */
	public int nextTemp;
	
	/** 字符串表 */
	public String [] stringTable;
	/** 函数表 */
	public ETFFunction [] functions;
	/** 语言版本 */
	public byte languageVersion;
	
	/**
	 * The constructor sets this by casting the listener, so both fields refer to the same object.
	 */
	public GTLDebugger debugger;
	public DebugVMListener listener;
	
	/**
	 * Taken from the debugger once at construction and used for graphics, key state, screen size,
	 * printing and the last answer and input.
	 */
	public DebugEnv env;
	
	/**
	 * A listener that is not a GTLDebugger fails the cast with ClassCastException, and a null
	 * listener fails on getEnv.
	 */
	public DebugVM(DebugVMListener listener){
		this.listener=listener;
		this.debugger=((GTLDebugger)listener);
		this.env=debugger.getEnv();
	}
	
	/**
	 * A null etf gives one-word heap and stack and empty tables, and languageVersion keeps its old
	 * value in that case; every run starts with the dynamic heap reset to 128 empty slots.
	 */
	public void init(ETFFile etf){
		if(etf==null){
			this.staticHeap=new int[1];
			this.stack=new int[1];
			this.esp=-1;
			this.stackBase=-1;
			this.eip=0;
			this.currentFunc=-1;
			this.stringTable=new String[0];
			this.functions=new ETFFunction[0];
		}else{
			// The 0xffff mask reads both sizes as unsigned 16-bit counts, so each array holds
			// between 0 and 65535 words.
			this.staticHeap=new int[etf.heapSize&0xffff];
			this.stack=new int[etf.taskAttr&0xffff];
			this.esp=-1;
			this.stackBase=-1;
			this.eip=0;
			this.currentFunc=-1;
			this.stringTable=etf.stringTable;
			this.functions=etf.functions;
			this.languageVersion=etf.languageVersion;
		}

		this.dynamicHeap=new Object[128];
		this.freeSpaceList=new short[128];
		//初始化空闲链表（0..2 保留给临时对象）
		for(int i=2;i<127;i++){
			this.freeSpaceList[i]=(short)(i+1);
		}
		// Closing the ring at slot 2 makes slot 2 the list head: freeSpaceList[2] names the first
		// free slot, and the list is empty once it points back to 2, so slots 0 and 1 are never
		// handed out.
		this.freeSpaceList[127]=2;
		this.freeHead=2;
	}
	
	public void destroy(){
		this.staticHeap=null;
		this.stack=null;
		this.dynamicHeap=null;
		this.freeSpaceList=null;
		this.stringTable=null;
		this.functions=null;
	}

	/**
	 * Returns a free slot index from the ring whose head sits at freeHead. When the head points to
	 * itself the ring is empty, so both arrays grow by half: 128 slots become 192, slots 128..190
	 * link forward, 191 links to what the head held (the head itself), and the head then points to
	 * 128, which is handed out next.
	 */
	private int heapAlloc(){
		//空闲链表已用尽，扩容一半
		if(freeSpaceList[freeHead]==freeHead){
			int expandSize=dynamicHeap.length/2;
			Object [] newHeap=new Object[dynamicHeap.length+expandSize];
			short [] newFreeSpaceList=new short[dynamicHeap.length+expandSize];
			System.arraycopy(dynamicHeap,0,newHeap,0,dynamicHeap.length);
			System.arraycopy(freeSpaceList,0,newFreeSpaceList,0,dynamicHeap.length);
			
			for(int i=dynamicHeap.length;i<newFreeSpaceList.length;i++){
				newFreeSpaceList[i]=(short)(i+1);
			}
			//新空间的末尾接回链表头
			newFreeSpaceList[newFreeSpaceList.length-1]=freeSpaceList[freeHead];
			newFreeSpaceList[freeHead]=(short)dynamicHeap.length;
			dynamicHeap=newHeap;
			freeSpaceList=newFreeSpaceList;
		}

		// Unlinks the first free slot by pointing the head past it, so a slot must be freed before
		// it can be returned again.
		int next=freeSpaceList[freeHead]&0xffff;
		freeSpaceList[freeHead]=freeSpaceList[next];

		return next;		
	}
	
	/**
	 * Clears the object so it can be collected and pushes the slot right after the head, making it
	 * the next slot heapAlloc returns.
	 */
	private void heapFree(int addr){
		dynamicHeap[addr]=null;
		//头插法放回空闲链表
		short tmp=freeSpaceList[freeHead];
		freeSpaceList[freeHead]=(short)addr;
		freeSpaceList[addr]=tmp;
	}

	/**
	 * Big-endian decode of two bytes; the result is sign-extended, so callers mask with 0xffff
	 * where they need 0..65535.
	 */
	public static short getShort(byte [] data,int off){
		return (short)(((data[off]&0xff)<<8)|(data[off+1]&0xff));		
	}
	
	public static void setShort(byte [] data,int off,short value){
		data[off]=(byte)((value>>8)&0xff);
		data[off+1]=(byte)(value&0xff);
	}

	public static int getInt(byte [] data,int off){
		return ((data[off]&0xff)<<24)|((data[off+1]&0xff)<<16)|((data[off+2]&0xff)<<8)|(data[off+3]&0xff);
	}

	public static void setInt(byte [] data,int off,int value){
		data[off]=(byte)((value>>24)&0xff);
		data[off+1]=(byte)((value>>16)&0xff);
		data[off+2]=(byte)((value>>8)&0xff);
		data[off+3]=(byte)(value&0xff);
	}
	
	/**
	 * Bit 31 of addr selects the current frame (clear means the static heap), and bits 0..29 give
	 * the index. For example, 0x80000002 reads stack[stackBase+2] and 0x00000005 reads
	 * staticHeap[5]; bit 30 is ignored here.
	 */
	public int memLoad(int addr){
		if((addr&0x80000000)==0){
			return staticHeap[addr&0x3fffffff];
		}else{
			return stack[stackBase+(addr&0x3fffffff)];
		}
	}
	
	/**
	 * Bit 30 of addr marks the target as a pointer variable, which lets the private memSave move
	 * temporary objects into a lasting heap slot.
	 */
	public void memSave(int addr,int value){
		boolean isPointer=(addr&0x40000000)!=0;
		if((addr&0x80000000)==0){
			memSave(staticHeap,addr&0x3fffffff,isPointer,value);
		}else{
			memSave(stack,stackBase+(addr&0x3fffffff),isPointer,value);
		}
	}

	/**
	 * Stores value in mem[index]: a global, a frame local or a struct field.
	 */
	private void memSave(int[] mem,int index,boolean isPointer,int value){
		// A temp pointer is not NULL, has bit 31 clear (not a string-table reference) and a heap
		// slot below 3 in its low 12 bits.
		boolean isTemp=value!=0&&isPointer&&((value&0x80000000)==0)&&((value&0xfff)<3);
		if(isTemp){
			//临时对象需移入正式的堆位置
			Object obj=followPointer(value);
			dynamicHeap[value&0xfff]=null;
			int tmp=mem[index];
			// A target that already holds a whole heap pointer keeps its word, and only that
			// slot's object is replaced, so other copies of the old pointer see the new object.
			if(tmp!=0&&((tmp&0x82000000)==0)){
				dynamicHeap[tmp&0xfff]=obj;
			}else{
				// The target held NULL, a string reference or an array element pointer, so it
				// gets a new slot. For example, value 0x4C000001 with newaddr 130 stores
				// 0x4C000082: the type tag is kept and the slot is swapped.
				int newaddr=heapAlloc();
				dynamicHeap[newaddr]=obj;
				mem[index]=((value&(~0xf))|newaddr);
			}
		}else{
			mem[index]=value;
		}
	}
	
	/**
	 * Bits 26..29 of the pointer give the element type and bits 0..11 the heap slot. For object
	 * arrays no element is read; an element pointer is built instead, e.g. pointer 0x50000005 with
	 * offset 3 gives 0x52003005, which followPointer resolves to element 3.
	 */
	public int arrLoad(int addr,int offset){
		int pointer=addr;
		int dataType=(pointer>>26)&0xf;
		if(dataType>3){//对象数组：返回指向元素的指针
			return pointer|(offset<<12)|0x2000000;
		}
		Object obj=dynamicHeap[pointer&0xfff];
		switch(dataType){
			case VM_BOOLEAN:
				return ((boolean[])obj)[offset]?1:0;
			case VM_BYTE:
				return ((byte[])obj)[offset];
			case VM_SHORT:
				return ((short[])obj)[offset];
			case VM_INT:
				return ((int[])obj)[offset];
		}
		return 0;
	}
	
	/**
	 * Object array elements hold the Java object that value points to, not the int itself, so
	 * storing a temp pointer keeps its object even after the temp slot is reused.
	 */
	public void arrSave(int addr,int offset,int value){
		int pointer=addr;
		int dataType=(pointer>>26)&0xf;
		Object obj=dynamicHeap[pointer&0xfff];
		if(dataType>3){
			((Object [])obj)[offset]=followPointer(value);
			return;
		}
		switch(dataType){
			case VM_BOOLEAN:
				((boolean[])obj)[offset]=(value==0?false:true);
				break;
			case VM_BYTE:
				((byte[])obj)[offset]=(byte)value;
				break;
			case VM_SHORT:
				((short[])obj)[offset]=(short)value;
				break;
			case VM_INT:
				((int[])obj)[offset]=value;
				break;
		}		
	}
	
	/**
	 * Bits 26..30 of the pointer pick the case: 4..19 return the slot's object directly (temps of
	 * non-array objects read as 4, primitive arrays from alloc as 16..19), and 20 and above are
	 * object arrays, resolved to one element when bit 25 is set. Types 0..3 yield null.
	 */
	public Object followPointer(int pointer){
		if(pointer==0){//NULL
			return null;
		}
		if((pointer&0x80000000)!=0){//字符串表引用
			return stringTable[pointer&0x7fffffff];
		}
		int dataType=(pointer>>26)&0x1f;
		if(dataType>=4&&dataType<=19){
			return dynamicHeap[pointer&0xfff];
		}else if(dataType>=20){//对象数组或其元素
			Object [] arr=(Object [])dynamicHeap[pointer&0xfff];
			if((pointer&0x2000000)!=0){
				return arr[(pointer>>12)&0x1fff];
			}else{
				return arr;
			}
		}else {
			return null;
		}
	}

	/**
	 * The type goes to bits 26..29 with bit 30 set and the slot to the low bits: type 3 in slot 5
	 * gives (3+16)<<26 | 5 = 0x4C000005. Any type code other than the four primitive ones gets an
	 * Object array.
	 */
	public int alloc(byte dataType,int length){
		int ret=heapAlloc();
		switch(dataType){
			case VM_BOOLEAN:
				dynamicHeap[ret]=new boolean[length];
				break;
			case VM_BYTE:
				dynamicHeap[ret]=new byte[length];
				break;
			case VM_SHORT:
				dynamicHeap[ret]=new short[length];
				break;
			case VM_INT:
				dynamicHeap[ret]=new int[length];
				break;
			default:
				dynamicHeap[ret]=new Object[length];
		}
		return ret|((dataType+0x10)<<26);
	}
	
	/**
	 * String references (bit 31), element pointers (bit 25), NULL and the temp slots 0..2 are never
	 * freed. Only whole heap slots return to the free list.
	 */
	public void free(int addr){
		//字符串引用和数组元素指针不释放
		if((addr&0x82000000)==0&&(addr&0xfff)>2){
			heapFree(addr&0xfff);
		}
	}

	/**
	 * Temporaries rotate through slots 0, 1 and 2, so a temp pointer stays valid only until three
	 * more temps are made; storing it through a pointer variable in memSave moves its object into
	 * a lasting slot. A null object gives the NULL word 0 and takes no slot.
	 */
	public int makeTempObject(Object obj){
		if(obj==null){
			return 0;
		}
		dynamicHeap[nextTemp]=obj;
		int addr=nextTemp;
		//三个临时位置轮流使用
		nextTemp=(nextTemp+1)%3;
		// Arrays get the same tags alloc produces, Object arrays type 20. Anything else, such as
		// Strings, is tagged 0x10000000, which followPointer reads as type 4.
		if(obj instanceof boolean[]){
			return 0x40000000|addr;
		}else if(obj instanceof byte[]){
			return 0x44000000|addr;
		}else if(obj instanceof short[]){
			return 0x48000000|addr;
		}else if(obj instanceof int[]){
			return 0x4c000000|addr;
		}else if(obj instanceof Object[]){
			return 0x50000000|addr;
		}else{
			return 0x10000000|addr;
		}
	}
	
	/**
	 * Starts at function funcID with an empty call chain, and because it is synchronized, a second
	 * run waits for the first to end.
	 */
	public synchronized void execute(int funcID){
		try{
			currentFunc=funcID;
			eip=0;
			// The entry function's locals take stack[0..localVariables-1] with stackBase 0; unlike
			// in CALL, these slots are not zeroed.
			esp=-1+functions[funcID].localVariables;
			stackBase=0;
			if(listener!=null){
				listener.int4();
				listener.int5();
			}
loop0:
			while(true){
				// code and eipmax are reloaded whenever the inner loop restarts through continue
				// loop0, so jumps, calls and returns resume in the right function.
				byte [] code=functions[currentFunc].bytecode;
				int eipmax=code.length;
				while(eip<eipmax){
					if(listener!=null){
						// Called before each instruction is decoded, so the listener sees eip at
						// the instruction about to run.
						listener.int3();
					}
					byte inst=code[eip];
		
					switch(inst){
					// Binary operators read the left operand at esp-1 and the right one at esp and
					// write the result to esp-1; esp itself moves only through STACK_EFFECT after
					// the switch.
					case ADD:
						stack[esp-1]=stack[esp-1]+stack[esp];
						break;
					case SUB:
						stack[esp-1]=stack[esp-1]-stack[esp];
						break;
					case MUL:
						stack[esp-1]=stack[esp-1]*stack[esp];
						break;
					case DIV:
						// A zero divisor throws ArithmeticException, which the catch at the end of
						// execute prints, and the run stops there.
						stack[esp-1]=stack[esp-1]/stack[esp];
						break;
					case MOD:
						stack[esp-1]=stack[esp-1]%stack[esp];
						break;
					case AND:
						stack[esp-1]=((stack[esp-1]!=FALSE)&&(stack[esp]!=FALSE))?TRUE:FALSE;
						break;
					case OR:
						stack[esp-1]=((stack[esp-1]==FALSE)&&(stack[esp]==FALSE))?FALSE:TRUE;
						break;
					case ANDB:
						stack[esp-1]=stack[esp-1]&stack[esp];
						break;
					case ORB:
						stack[esp-1]=stack[esp-1]|stack[esp];
						break;
					case LSHIFT:
						// Java uses only the low five bits of the shift count, so a count of 33
						// shifts by 1.
						stack[esp-1]=stack[esp-1]<<stack[esp];
						break;
					case RSHIFT:
						stack[esp-1]=stack[esp-1]>>stack[esp];
						break;
		
					// The 4-byte operand after the opcode is a static heap index, and the variable
					// is changed in place with nothing pushed.
					case INCV:
						staticHeap[getInt(code,eip+1)]+=1;
						break;
					case ADDV8:
						// Pushes the variable plus a signed immediate byte and leaves the variable
						// unchanged, e.g. a value of 10 with byte 0xFF pushes 9.
						stack[esp+1]=staticHeap[getInt(code,eip+1)]+code[eip+5];
						break;
					case SUBV8:
						stack[esp+1]=staticHeap[getInt(code,eip+1)]-code[eip+5];
						break;
		
					case EQ:
						stack[esp-1]=stack[esp-1]==stack[esp]?TRUE:FALSE;
						break;
					case GT:
						stack[esp-1]=stack[esp-1]>stack[esp]?TRUE:FALSE;
						break;
					case LT:
						stack[esp-1]=stack[esp-1]<stack[esp]?TRUE:FALSE;
						break;
					case EQ8:
						// The top of the stack is compared in place with a sign-extended immediate
						// byte and replaced by TRUE or FALSE.
						stack[esp]=stack[esp]==code[eip+1]?TRUE:FALSE;
						break;
					case GT8:
						stack[esp]=stack[esp]>code[eip+1]?TRUE:FALSE;
						break;
					case LT8:
						stack[esp]=stack[esp]<code[eip+1]?TRUE:FALSE;
						break;
					case NE8:
						stack[esp]=stack[esp]==code[eip+1]?FALSE:TRUE;
						break;
		
					case INCVS:
						// The S forms mirror the static ones but index from stackBase, so the
						// 4-byte operand is a local slot in the current frame.
						stack[stackBase+getInt(code,eip+1)]+=1;
						break;
					case ADDV8S:
						stack[esp+1]=stack[stackBase+getInt(code,eip+1)]+code[eip+5];
						break;
					case SUBV8S:
						stack[esp+1]=stack[stackBase+getInt(code,eip+1)]-code[eip+5];
						break;
		
					case LOADVS:
						stack[esp+1]=stack[stackBase+getInt(code,eip+1)];
						break;
					case SAVEVS:
						stack[stackBase+getInt(code,eip+1)]=stack[esp];
						break;
					case DUP:
						// The byte gives the depth below the top, so 0 duplicates the top word and
						// 1 the word beneath it.
						stack[esp+1]=stack[esp-code[eip+1]];
						break;
					//跳转指令自行设置eip，跳过末尾的esp/eip调整
					case JMP:
						// Jump targets are unsigned 16-bit offsets from the start of the current
						// function, and continue loop0 skips the STACK_EFFECT and length
						// adjustment at the bottom.
						eip=getShort(code,eip+1)&0xffff;
						continue loop0;
					case JEQ:
						// The condition is popped by hand only when the jump is taken; otherwise
						// break lets STACK_EFFECT remove it.
						if(stack[esp]!=FALSE){
							eip=getShort(code,eip+1)&0xffff;
							esp--;
							continue loop0;
						}
						break;
					case JNE:
						if(stack[esp]==FALSE){
							eip=getShort(code,eip+1)&0xffff;
							esp--;
							continue loop0;
						}
						break;
		
					//函数调用
					case CALLPTR:
					case CALL:{
							int parCount=code[eip+1]&0xff;
							// A call through a pointer pops the function ID pushed above the
							// arguments.
							int callFunc=inst==CALLPTR?stack[esp--]&0xffff:getShort(code,eip+2)&0xffff;
							// Arguments already pushed become the callee's first locals. For
							// example, with esp 9, two arguments and three locals the frame starts
							// at 8, slots 10..12 are zeroed, 13..15 get the saved base, function
							// and return eip, and esp ends at 15.
							int newStackBase=esp-parCount+1;
							int localParamCount=functions[callFunc].localVariables&0xffff;
							//为被调函数的局部变量清零
							for(int ii=esp+1;ii<=esp+localParamCount;ii++){
								stack[ii]=0;
							}
							esp+=localParamCount;
							//保存调用现场：栈基址、函数ID、返回地址
							stack[esp+1]=stackBase;
							stack[esp+2]=currentFunc;
							// The return address is eip+4, past the opcode, the count byte and the
							// 2-byte function ID (eip+2 for a call through a pointer). The saved
							// order (base, function, return eip) is what RET and VRET read back
							// from the top.
							stack[esp+3]=eip+INSTRUCTION_LENGTH[inst];
							esp+=3;
							stackBase=newStackBase;
							currentFunc=callFunc;
							eip=0;
							code=functions[currentFunc].bytecode;
							eipmax=code.length;
							if(listener!=null){
								listener.int5();
							}
						}
						continue loop0;
					//无返回值的函数返回
					case RET:{
							// A return from a function with ID below 4 leaves execute without the
							// final listener.int5 call, whatever is still on the stack.
							if(currentFunc<4){
								return;
							}
							// Continuing the CALL example, eip comes from 15, the function from 14
							// and the base from 13, and esp drops to 7 so the two arguments are
							// discarded as well.
							eip=stack[esp];
							currentFunc=stack[esp-1];
							int newStackBase=stackBase;
						
							stackBase=stack[esp-2];
							esp=newStackBase-1;
		
							code=functions[currentFunc].bytecode;
							eipmax=code.length;
		
							if(listener!=null){
								listener.int5();
							}
						}
						continue loop0;
					//带返回值的函数返回
					case VRET:{
							if(currentFunc<4){
								return;
							}
							// The return value sits above the saved frame, so the saved entries
							// are one slot lower than in RET.
							int retValue=stack[esp];
							// In the CALL example the value pushed at 16 is written to slot 8, the
							// old frame start, and esp becomes 8, so the caller sees only the
							// result in place of its arguments.
							eip=stack[esp-1];
							currentFunc=stack[esp-2];
							int newStackBase=stackBase;
						
							stackBase=stack[esp-3];
							esp=newStackBase;

							stack[esp]=retValue;
		
							code=functions[currentFunc].bytecode;
							eipmax=code.length;
		
							if(listener!=null){
								listener.int5();
							}
						}
						continue loop0;
					//系统调用
					case SYSCALL:{
							// Arguments are copied in push order, so params[0] is the deepest one.
							// They are popped before the call, and the result is pushed only when
							// the flag byte is 1, or from VERSION 4 on, when the return type byte is
							// not 12 (void).
							short callFunc=getShort(code,eip+1);
							int parCount=code[eip+3]&0xff;
							boolean hasRet=languageVersion>=4?code[eip+4]!=VM_VOID:code[eip+4]==1;
		
							int [] params=new int[parCount];
							System.arraycopy(stack,esp-parCount+1,params,0,parCount);
							esp-=parCount;
		
							// An exception thrown by a system call is caught at the end of execute
							// and ends the run, leaving the arguments already popped.
							int ret=syscall(callFunc,params);
		
							if(hasRet){
								stack[esp+1]=ret;
								esp++;
							}
						}
						break;
					case ALOAD8:
						// The immediate index byte is signed, so it can reach elements 0..127
						// only.
						stack[esp]=arrLoad(stack[esp],code[eip+1]);
						break;
					case ASAVE8:
						arrSave(stack[esp],code[eip+1],stack[esp-1]);
						break;
					case STLOAD8:
						// Structs are int[] objects, and the immediate byte selects the member
						// word.
						stack[esp]=((int [])followPointer(stack[esp]))[code[eip+1]];
						break;
					case STSAVE8:
						((int [])followPointer(stack[esp]))[code[eip+1]]=stack[esp-1];
						break;
					case TSWITCH:{
							// Offsets count from the end of the switch data, and 0xffff marks a
							// key in the range that takes the default.
							int first=getInt(code,eip+3);
							int last=getInt(code,eip+7);
							// Layout after the opcode: a 2-byte default offset, first and last
							// keys as ints, then one 2-byte offset per key. With first 1, last 3
							// and key 2 the offset at eip+13 is used, and the jump lands past the
							// 6-byte table plus that offset; the bottom of the loop still adds the
							// instruction length.
							int off=(stack[esp]<first||stack[esp]>last)?0xffff:getShort(code,eip+11+((stack[esp]-first)<<1))&0xffff;
							eip+=11+(last-first+1)*2+(off==0xffff?getShort(code,eip+1)&0xffff:off);
						}
						break;
					case LSWITCH:{
							int count=getShort(code,eip+3);
							int width=code[eip+5];
							int off=getShort(code,eip+1)&0xffff;
							for(int i=0;i<count;i++){
								int pos=eip+6+i*(width+2);
								// Each entry is a key of width bytes (1, 2, otherwise 4) followed
								// by a 2-byte offset, and the first match wins. With width 1 and
								// count 2, entries sit at eip+6 and eip+9, and the jump counts
								// from eip+12.
								if((width==1?code[pos]:width==2?getShort(code,pos):getInt(code,pos))==stack[esp]){
									off=getShort(code,pos+width)&0xffff;
									break;
								}
							}
							eip+=6+(width+2)*count+off;
						}
						break;
					case LOAD:
						// The address on top is replaced by the word it names, using the
						// frame/static rule of memLoad.
						stack[esp]=memLoad(stack[esp]);
						break;
					case SAVE:
						// The address is on top and the value below it, so both stay in place for
						// STACK_EFFECT to remove.
						memSave(stack[esp],stack[esp-1]);
						break;
					case LOAD32:
						stack[esp+1]=getInt(code,eip+1);
						break;
					case LOAD16:
						// The 16-bit immediate is sign-extended, unlike LOADFUNC, which pushes it
						// unsigned.
						stack[esp+1]=getShort(code,eip+1);
						break;
					case LOAD8:
						stack[esp+1]=code[eip+1];
						break;
					case ALOAD:
						stack[esp-1]=arrLoad(stack[esp-1],stack[esp]);
						break;
					case ASAVE:
						// Stack order is value, then array pointer, then index on top.
						arrSave(stack[esp-1],stack[esp],stack[esp-2]);
						break;
					case ALLOC:
						// The length on top is replaced by the new array's tagged pointer, and the
						// element type comes from the immediate byte.
						stack[esp]=alloc(code[eip+1],stack[esp]);
						break;
					case FREE:
						free(stack[esp]);
						break;
					case STALLOC:
						// The new struct lives in a temp slot, so it must be stored through a
						// pointer variable before three more temps are made.
						stack[esp+1]=makeTempObject(new int[getShort(code,eip+1)]);
						break;
					case STLOAD:{
							int [] arr=(int [])followPointer(stack[esp-1]);
							stack[esp-1]=arr[stack[esp]];
						}
						break;
					case STSAVE:{
							int [] arr=(int [])followPointer(stack[esp-1]);
							int memberAddr=stack[esp];
							int saveValue=stack[esp-2];
							// Bit 30 of the member address flags a pointer member.
							memSave(arr,memberAddr&0x3fffffff,(memberAddr&0x40000000)!=0,saveValue);
						}
						break;
					case LOADV:
						stack[esp+1]=staticHeap[getInt(code,eip+1)];
						break;
					case SAVEV:
						staticHeap[getInt(code,eip+1)]=stack[esp];
						break;
					case LOADFUNC:
						// Pushes a function ID as 0..65535, the form CALLPTR pops.
						stack[esp+1]=getShort(code,eip+1)&0xffff;
						break;
					}
					
					// Opcodes are masked to 0..255 because bytes are signed in Java, and each
					// opcode's stack change and length come from the two tables.
					esp+=STACK_EFFECT[inst&0xff];
					eip+=INSTRUCTION_LENGTH[inst&0xff];
				}
	
				// Running past the last byte of any function, even a called one, ends the whole
				// run rather than returning to a caller.
				currentFunc=-1;
				eip=0;
				break loop0;
			}
			if(listener!=null){
				listener.int5();
			}
		}catch(Exception e){
			// On any exception the VM keeps its current eip, esp and function, so the debugger can
			// still inspect where it stopped.
			e.printStackTrace();
		}
	}
	
	/**
	 * params[0] is the deepest argument. Calls that have no result return 0, as do unknown IDs,
	 * and the caller pushes that 0 only when the instruction asks for a result.
	 */
	private int syscall(short funcID,int [] params) throws Exception{
		switch(funcID){
			case 0x001:
				return KeyPressed((byte)params[0])?1:0;
			case 0x002:
				return NoKeyPressed()?1:0;
			case 0x003:
				return Random();
			case 0x004:
				return GetTime();
			case 0x005:
				// A string that is not a decimal integer throws NumberFormatException, which ends
				// the run.
				return Integer.parseInt(((String) followPointer(params[0])));
			case 0x006:
				Message((String)followPointer(params[0]),(byte)params[1]);
				break;
			case 0x007:
				PlaySound((byte)params[0]);
				break;
			case 0x008:
				Vibra();
				break;
			case 0x009:
				Question((String)followPointer(params[0]),(byte)params[1]);
				break;
			case 0x00a:
				return GetLastAnswer();
			case 0x00b:
				Flash();
				break;
			case 0x00c:
				GetInput((String)followPointer(params[0]),(byte)params[1],(params[2])!=0);
				break;
			case 0x00d:
				return makeTempObject(GetLastInput());
			case 0x00e:
				// Returns 1 for the NULL word and also when the pointer resolves to no object,
				// such as an empty slot.
				return (followPointer(params[0])==null)?1:0;
			case 0x011:
				// Every drawing call uses the Graphics that env supplies at the time of the call.
				FillRect(env.getGraphics(),params[0],params[1],params[2],params[3]);
				break;
			case 0x012:
				DrawString(env.getGraphics(),(String)followPointer(params[0]),params[1],params[2],params[3]);
				break;
			case 0x013:
				SetColor(env.getGraphics(),params[0]);
				break;
			case 0x014:
				DrawBox(env.getGraphics(),params[0],params[1],params[2],params[3]);
				break;
			case 0x015:
				SetClip(env.getGraphics(),params[0],params[1],params[2],params[3]);
				break;
			case 0x016:
				return env.getScreenWidth();
			case 0x017:
				return env.getScreenHeight();
			case 0x021:
				// Strings made here and below live in temp slots and must be stored before three
				// more temps are made.
				return makeTempObject("");
			case 0x022:
				return makeTempObject(((String) followPointer(params[0])) + ((String) followPointer(params[1])));
			case 0x023:
				return ((String) followPointer(params[0])).length();
			case 0x024:
				// The arguments are start and length, not start and end: ("hello", 1, 3) gives
				// "ell".
				return makeTempObject(((String) followPointer(params[0])).substring(params[1], params[1] + params[2]));
			case 0x025:
				// The search starts at params[2] and yields -1 when the text is absent.
				return ((String) followPointer(params[0])).indexOf(((String) followPointer(params[1])), params[2]);
			case 0x026:
				return makeTempObject(((String) followPointer(params[0])) + params[1]);
			case 0x027:
				return makeTempObject(String.valueOf(params[0]));
			case 0x031:
				return makeTempObject(Sprite_Create((String)followPointer(params[0])));
			case 0x032:
				Sprite_Draw((Sprite)followPointer(params[0]));
				break;
			case 0x033:
				Sprite_Step((Sprite)followPointer(params[0]));
				break;
			case 0x034:
				return Sprite_GetX((Sprite)followPointer(params[0]));
			case 0x035:
				return Sprite_GetY((Sprite)followPointer(params[0]));
			case 0x036:
				Sprite_SetX((Sprite)followPointer(params[0]),params[1]);
				break;
			case 0x037:
				Sprite_SetY((Sprite)followPointer(params[0]),params[1]);
				break;
			case 0x038:
				return Sprite_GetFrame((Sprite)followPointer(params[0]));
			case 0x039:
				Sprite_SetFrame((Sprite)followPointer(params[0]),params[1]);
				break;
			case 0x03a:
				return Sprite_GetWidth((Sprite)followPointer(params[0]));
			case 0x03b:
				return Sprite_GetHeight((Sprite)followPointer(params[0]));
			case 0x041:
				// A name that fails to load gives null, which makeTempObject turns into the NULL
				// word 0.
				return makeTempObject(ImageSet_Create((String)followPointer(params[0])));
			case 0x042:
				ImageSet_DrawFrame((ImageSet)followPointer(params[0]),params[1],params[2],params[3]);
				break;
			case 0x043:
				return ((ImageSet)followPointer(params[0])).getWidth(params[1]);
			case 0x044:
				return ((ImageSet)followPointer(params[0])).getHeight(params[1]);
			case 0x051:
				// Reads consume the wrapped byte array in order, and reading past its end throws
				// EOFException.
				return makeTempObject(new DataInputStream(new ByteArrayInputStream((byte[])followPointer(params[0]))));
			case 0x052:
				return makeTempObject(new ByteArrayOutputStream());
			case 0x053:
				return ((DataInputStream)followPointer(params[0])).readInt();
			case 0x054:
				return ((DataInputStream)followPointer(params[0])).readShort();
			case 0x055:
				return ((DataInputStream)followPointer(params[0])).readByte();
			case 0x056:
				return ((DataInputStream)followPointer(params[0])).readBoolean()?1:0;
			case 0x057:
				return makeTempObject(((DataInputStream)followPointer(params[0])).readUTF());
			case 0x058:
				// A new DataOutputStream is made for each write, but it passes bytes straight
				// through, so all writes accumulate in the same ByteArrayOutputStream.
				new DataOutputStream((ByteArrayOutputStream)followPointer(params[0])).writeInt(params[1]);
				break;
			case 0x059:
				new DataOutputStream((ByteArrayOutputStream)followPointer(params[0])).writeShort((short) params[1]);
				break;
			case 0x05a:
				new DataOutputStream((ByteArrayOutputStream)followPointer(params[0])).writeUTF((String) followPointer(params[1]));
				break;
			case 0x05b:
				new DataOutputStream((ByteArrayOutputStream)followPointer(params[0])).writeByte((byte) params[1]);
				break;
			case 0x05c:
				new DataOutputStream((ByteArrayOutputStream)followPointer(params[0])).writeBoolean((params[1]!=0));
				break;
			case 0x05d:
				return ((ByteArrayOutputStream)followPointer(params[0])).size();
			case 0x05e:
				// toByteArray returns a copy, so later writes do not change the array already
				// returned.
				return makeTempObject(((ByteArrayOutputStream)followPointer(params[0])).toByteArray());
			case 0x071:
				return makeTempObject(UWAP_Create((byte)params[0]));
			case 0x072:
				return UWAP_GetType((UWAPSegment)followPointer(params[0]));
			case 0x073:
				UWAP_Reset((UWAPSegment)followPointer(params[0]));
				break;
			case 0x074:
				return UWAP_ReadInt((UWAPSegment)followPointer(params[0]));
			case 0x075:
				return UWAP_ReadShort((UWAPSegment)followPointer(params[0]));
			case 0x076:
				return UWAP_ReadByte((UWAPSegment)followPointer(params[0]));
			case 0x077:
				return UWAP_ReadBoolean((UWAPSegment)followPointer(params[0]))?1:0;
			case 0x078:
				return makeTempObject(UWAP_ReadString((UWAPSegment)followPointer(params[0])));
			case 0x079:
				UWAP_WriteInt((UWAPSegment)followPointer(params[0]),params[1]);
				break;
			case 0x07a:
				UWAP_WriteShort((UWAPSegment)followPointer(params[0]),(short)params[1]);
				break;
			case 0x07b:
				UWAP_WriteString((UWAPSegment)followPointer(params[0]),(String)followPointer(params[1]));
				break;
			case 0x07c:
				UWAP_WriteByte((UWAPSegment)followPointer(params[0]),(byte)params[1]);
				break;
			case 0x07d:
				UWAP_WriteBoolean((UWAPSegment)followPointer(params[0]),(params[1])!=0);
				break;
			case 0x07e:
				return makeTempObject(UWAP_ReadInts((UWAPSegment)followPointer(params[0])));
			case 0x07f:
				return makeTempObject(UWAP_ReadShorts((UWAPSegment)followPointer(params[0])));
			case 0x080:
				return makeTempObject(UWAP_ReadBytes((UWAPSegment)followPointer(params[0])));
			case 0x081:
				return makeTempObject(UWAP_ReadBooleans((UWAPSegment)followPointer(params[0])));
			case 0x082:
				return makeTempObject(UWAP_ReadStrings((UWAPSegment)followPointer(params[0])));
			case 0x083:
				UWAP_WriteInts((UWAPSegment) followPointer(params[0]),(int[]) followPointer(params[1]));
				break;
			case 0x084:
				UWAP_WriteShorts((UWAPSegment) followPointer(params[0]),(short[]) followPointer(params[1]));
				break;
			case 0x085:
				UWAP_WriteStrings((UWAPSegment) followPointer(params[0]),(String[]) followPointer(params[1]));
				break;
			case 0x086:
				UWAP_WriteBooleans((UWAPSegment) followPointer(params[0]),(boolean[]) followPointer(params[1]));
				break;
			case 0x087:
				UWAP_WriteBytes((UWAPSegment) followPointer(params[0]),(byte[]) followPointer(params[1]));
				break;
			case 0x091:
				// Vectors hold the Java objects behind pointers, not the pointers, and elementAt
				// returns a new temp pointer to the stored object.
				return makeTempObject(new Vector<Object>());
			case 0x092:
			{
					return ((Vector<Object>)followPointer(params[0])).size();
			}
			case 0x093:
				((Vector<Object>)followPointer(params[0])).addElement(followPointer(params[1]));
				break;
			case 0x094:
				((Vector<Object>)followPointer(params[0])).removeElementAt(params[1]);
				break;
			case 0x095:
				return makeTempObject(((Vector<Object>)followPointer(params[0])).elementAt(params[1]));
			case 0x097:
				((Vector<Object>)followPointer(params[0])).insertElementAt(followPointer(params[1]),params[2]);
				break;
			case 0x0a1:
				// Keys are matched with equals, so two different pointers to strings with the same
				// text find the same entry; a null key or value throws NullPointerException.
				return makeTempObject(new Hashtable<Object,Object>());
			case 0x0a2: {
				((Hashtable<Object,Object>) followPointer(params[0])).put(followPointer(params[1]), followPointer(params[2]));
				break;
			}
			case 0x0a3:
				return makeTempObject(((Hashtable<Object,Object>) followPointer(params[0])).get(followPointer(params[1])));
			case 0x0b1:
				env.println(params[0]);
				break;
			case 0x0b2:
				env.println(followPointer(params[0]).toString());
				break;
			case 0x0c2:
				// Gives the element count of the array behind the pointer.
				return Length(followPointer(params[0]));
		}
		return 0;
	}
	
	protected boolean KeyPressed(byte keyCode){
		return env.isKeyPressed(keyCode);
	}
	
	protected boolean NoKeyPressed(){
		return env.noKeyPressed();
	}

	/**
	 * Each call makes a new generator and returns a value in 0..9999.
	 */
	protected short Random(){
		return (short)(new Random().nextInt(10000));
	}
	
	private static class Sprite{}

	/**
	 * Whole seconds since the epoch, truncated to int.
	 */
	protected int GetTime(){
		return (int)(System.currentTimeMillis()/1000L);
	}
	
	/**
	 * The listener receives the text and the timeout as an event named "message" and handles it
	 * synchronously within the system call.
	 */
	protected void Message(String msg,byte timeout) throws Exception{
		DebugEvent evt=new DebugEvent("message",msg,new Integer(timeout));
		listener.handleEvent(evt);
	}

	protected void PlaySound(byte soundid) throws Exception{
		DebugEvent evt=new DebugEvent("playsound", new Byte(soundid));
		listener.handleEvent(evt);
	}
	
	protected void Vibra() throws Exception{
		DebugEvent evt=new DebugEvent("vibra");
		listener.handleEvent(evt);
	}

	protected void Question(String msg,byte answerCount) throws Exception{
		DebugEvent evt=new DebugEvent("question",msg,new Integer(answerCount));
		listener.handleEvent(evt);
	}

	protected int GetLastAnswer(){
		return env.getLastAnswer();
	}
	
	protected void Flash() throws Exception{
		DebugEvent evt=new DebugEvent("flash");
		listener.handleEvent(evt);
	}

	/**
	 * Only the request is posted here, and syscalls 0x00a and 0x00d read env's last answer and
	 * last input separately.
	 */
	protected void GetInput(String msg,byte type,boolean allowEmpty) throws Exception{
		DebugEvent evt=new DebugEvent("input",msg,new Integer(type),new Boolean(allowEmpty));
		listener.handleEvent(evt);
	}	

	protected String GetLastInput(){
		return env.getLastInput();
	}

	protected void FillRect(Graphics g,int x,int y,int width,int height){
		g.fillRect(x,y,width,height);
	}
	
	protected void DrawString(Graphics g,String str,int x,int y,int anchor){
		g.drawString(str,x,y);
	}

	/**
	 * java.awt.Color(int) uses the low 24 bits as RGB and makes the colour fully opaque.
	 */
	protected void SetColor(Graphics g,int color){
		g.setColor(new Color(color));
	}

	protected void DrawBox(Graphics g,int x,int y,int width,int height){
		g.drawRect(x,y,width,height);
	}

	protected void SetClip(Graphics g,int x,int y,int width,int height){
		g.setClip(x,y,width,height);
	}

	protected Sprite Sprite_Create(String name){
		return new Sprite();
	}

	protected void Sprite_Draw(Sprite s){

	}

	protected void Sprite_Step(Sprite s){
	}

	protected int Sprite_GetX(Sprite s){
		return 0;
	}

	protected int Sprite_GetY(Sprite s){
		return 0;
	}

	protected void Sprite_SetX(Sprite s,int x){

	}

	protected void Sprite_SetY(Sprite s,int y){

	}

	protected int Sprite_GetFrame(Sprite s){
		return 0;
	}

	protected void Sprite_SetFrame(Sprite s, int frame){
	}

	protected int Sprite_GetWidth(Sprite s){
		return 0;
	}

	protected int Sprite_GetHeight(Sprite s){
		return 0;
	}

	/**
	 * Load failures become null, so scripts see NULL instead of an error.
	 */
	protected ImageSet ImageSet_Create(String name){
		try{
			return ImageSet.createImageSet(name);
		} catch(IOException e){
			return null;
		}
	}

	protected void ImageSet_DrawFrame(ImageSet obj,int frame,int x,int y){
		obj.drawFrame(env.getGraphics(),frame,x,y,0);
	}

	protected UWAPSegment UWAP_Create(int type){
		return new UWAPSegment((byte)type);
	}

	protected int UWAP_GetType(UWAPSegment us){
		return us.type;
	}

	protected void UWAP_Reset(UWAPSegment us){
		us.reset();
	}

	protected int UWAP_ReadInt(UWAPSegment us){
		return us.readInt();
	}

	protected short UWAP_ReadShort(UWAPSegment us){
		return us.readShort();
	}

	protected byte UWAP_ReadByte(UWAPSegment us){
		return us.readByte();
	}

	protected boolean UWAP_ReadBoolean(UWAPSegment us){
		return us.readBoolean();
	}

	protected String UWAP_ReadString(UWAPSegment us){
		return us.readString();
	}

	protected void UWAP_WriteInt(UWAPSegment us,int i) throws IOException{
		us.writeInt(i);
	}

	protected void UWAP_WriteShort(UWAPSegment us,short s) throws IOException{
		us.writeShort(s);
	}

	protected void UWAP_WriteString(UWAPSegment us,String s) throws IOException{
		us.writeString(s);
	}

	protected void UWAP_WriteByte(UWAPSegment us,byte b) throws IOException{
		us.writeByte(b);
	}

	protected void UWAP_WriteBoolean(UWAPSegment us,boolean b) throws IOException{
		us.writeBoolean(b);
	}

	protected int[] UWAP_ReadInts(UWAPSegment us){
		return us.readInts();
	}

	protected short[] UWAP_ReadShorts(UWAPSegment us){
		return us.readShorts();
	}

	protected byte[] UWAP_ReadBytes(UWAPSegment us){
		return us.readBytes();
	}

	protected boolean[] UWAP_ReadBooleans(UWAPSegment us){
		return us.readBooleans();
	}

	protected String[] UWAP_ReadStrings(UWAPSegment us){
		return us.readStrings();
	}

	protected void UWAP_WriteInts(UWAPSegment us,int[] ia) throws IOException{
		us.writeInts(ia);
	}

	protected void UWAP_WriteShorts(UWAPSegment us,short[] sa) throws IOException{
		us.writeShorts(sa);
	}

	protected void UWAP_WriteStrings(UWAPSegment us,String[] sa) throws IOException{
		us.writeStrings(sa);
	}

	protected void UWAP_WriteBooleans(UWAPSegment us,boolean[] ba) throws IOException{
		us.writeBooleans(ba);
	}

	protected void UWAP_WriteBytes(UWAPSegment us,byte[] ba) throws IOException{
		us.writeBytes(ba);
	}

	/**
	 * Any non-array value, including null, counts as length 1.
	 */
	protected int Length(Object o){
		if(o instanceof boolean[]){
			return ((boolean[])o).length;
		}else if(o instanceof byte[]){
			return ((byte[])o).length;
		}else if(o instanceof short[]){
			return ((short[])o).length;
		}else if(o instanceof int[]){
			return ((int[])o).length;
		}else{
			if(o instanceof Object[]){
				return ((Object[])o).length;
			}else{//非数组对象长度记为1
				return 1;
			}
		}
	}
}
