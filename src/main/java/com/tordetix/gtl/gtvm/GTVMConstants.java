package com.tordetix.gtl.gtvm;

/**
 * This interface contains the constants that deal with the little bytecodes that make 
 * up the game.
 */
public interface GTVMConstants {

	/*
	 * ===========================================
	 *  Stack Interactive 
	 * ===========================================
	 */

	// Action: pop top 2 items, add, push sum back
	static final byte ADD = 0x1;
	// Action: pop top 2 items, subtract, push result back
	static final byte SUB = 0x2;
	// Action: pop top 2 items, multliply, push product back
	static final byte MUL = 0x3;
	// Action: pop top 2 items, divide code, push quotienty back
	static final byte DIV = 0x4;
	// Action: pop top 2 items, modulo, push result back
	static final byte MOD = 0x5;
	// Action: pop top 2 items, and, push result back
	static final byte AND = 0x6;
	// Action: pop top 2 items, or, push check back
	static final byte OR = 0x7;
	// Action: pop top 2 items, binary and, push result back
	static final byte ANDB = 0x8;
	// Description: pop top 2 items, binary or, push result back
	static final byte ORB = 0x9;
	// Action: pop top 2 items, left shift, push result back
	static final byte LSHIFT = 0xa;
	// Action: pop top 2 items, right shift, push result back
	static final byte RSHIFT = 0xb;
	// Action: increment byte/int. no stack action
	static final byte INCV = 0xc;
	// Action: add byte to byte code, push sum back
	static final byte ADDV8 = 0xd;
	// Action: subtract byte from byte code, push difference back
	static final byte SUBV8 = 0xe;

	// Action: pop top 2 items, check equality, push result back
	static final byte EQ = 0x11;
	// Action: pop top 2 items, greater than, push result back
	static final byte GT = 0x12;
	// Action: pop top 2 items, less than, push result back
	static final byte LT = 0x13;
	// Action: pop top item, check equality to byte argument, push result back
	static final byte EQ8 = 0x14;
	// Action: pop top item, >, push result back
	static final byte GT8 = 0x15;
	// Action: pop top item, <, push result back
	static final byte LT8 = 0x16;
	// Action: pop top item, inequality to byte argument, push result back
	static final byte NE8 = 0x17;

	// Action: inc int var, inc top static 
	static final byte INCVS = 0x18;
	// Action: add byte to var, push sum, add to static
	static final byte ADDV8S = 0x19;
	// Action: subtract byte from byte var, push diff, sub from static
	static final byte SUBV8S = 0x1a;
	// Action: load static int value, push onto stack
	static final byte LOADVS = 0x1b;
	// Action: pop stack, save into static
	static final byte SAVEVS = 0x1c;
	// Action: load top of stack
	static final byte DUP = 0x1d;

	/*
	 * =========================
	 *  Program Flow 
	 * =========================
	 */
	// Action: jump to byte code
	static final byte JMP = 0x21;
	// Description: pop top item from stack, jump if it is true
	// Action: pop top, jump if true
	static final byte JEQ = 0x22;
	// Action: pop top, jump if false
	static final byte JNE = 0x23;
	// Action: call byte code, push return address
	static final byte CALL = 0x24;
	// Action: pop return address, return
	static final byte RET= 0x25;
	// Action: return to null
	static final byte VRET = 0x26;
	// Action: do idx 8 (a syscall)
	static final byte SYSCALL = 0x27;
	// Action: pop index from stack, load 8 from binary, index array, push on stack
	static final byte ALOAD8 = 0x28;
	// Action: pop value, and index, save val at a8 id
	static final byte ASAVE8 = 0x29;
	// Action: pop ID, get 8 from file, push
	static final byte STLOAD8 = 0x2a;
	// Action: pop val, pop ID, save val
	static final byte STSAVE8 = 0x2b;
	// Action: Table switch statement; call a function based on its content
	static final byte TSWITCH = 0x2c;
	// Action: Lookup switch statement; call a function based on its content
	static final byte LSWITCH = 0x2d;
	// Action: Call a function pointer
	static final byte CALLPTR = 0x2e;

	/*
	 * ================================
	 * Memory 
	 * ================================
	 */
	// Action: pop ID, read file, push ID
	static final byte LOAD = 0x31;
	// Action: pop index, pop variable, save index
	static final byte SAVE = 0x32;
	// Action: push 32bits from file
	static final byte LOAD32 = 0x33;
	// Action: push 16 bits from file
	static final byte LOAD16 = 0x34;
	// Action: push 8bits from file
	static final byte LOAD8 = 0x35;
	// Action: pop index, pop id, read value from array
	static final byte ALOAD = 0x36;
	// Action: pop varid, index, save value to array
	static final byte ASAVE = 0x37;
	// Action: allocate an array
	static final byte ALLOC = 0x38;
	// Action: free an array
	static final byte FREE = 0x39;
	// Action: static alloc, allocate a static array.
	static final byte STALLOC = 0x3a;
	// Action: pop pice off stack, load as ID, push its value
	static final byte STLOAD = 0x3b;
	// Action: pop value and ID, save into static memory
	static final byte STSAVE = 0x3c;
	// Action: Load static variable, push on stack
	static final byte LOADV = 0x3d;
	// Action: Save top of stack into static variable
	static final byte SAVEV = 0x3e;
	// Action: Push byte code address onto stack
	static final byte LOADFUNC = 0x3f;


	/*
	 * ================================
	 * Compound 
	 * ================================
	 */

	// Load 8 from var board, store at var player
	static final byte LOADVS3=0x41;
	// Action: load static variable int at sarg, find the value in the board array at barg, store the result into the barg'th variable
	static final byte LOADVS2=0x42;
	// Description: alter array, given two values on the stack
	// Action: load val1 and val2, find val1 in array at dia, set *dia/val1 = val2 
	static final byte LOAD88=0x43;
	// Action: find in board store at kernl
	static final byte LOAD8VS=0x44;
	// Action: Load static variable, load 8 from board, push
	static final byte LOADVS8=0x45;
	// Action: // Push a static value onto the stack, push onto the stack then do a SYSCALL 
	static final byte SYSCALLSAVEVS=0x46;
	// Action:: Category: ANIM; interactive; Load aniData[A] = Val[B][C];
	static final byte LOADVSSTLOAD8=0x47;
	// Action:: Category: ANIM; interactive; Load aniData[A] = Val[B][C];
	static final byte LOAD8VSSTLOAD8=0x48;
	// Action: Load static
	static final byte LOADVSADDALOAD=0x49;
	/**
	 * This is the highest opcode and equals INSTRUCTION_MAX (0x4a = 74); any opcode added above it
	 * needs INSTRUCTION_MAX raised too.
	 */
	static final byte LOADVSALOAD = 0x4a;

	/*
	 * ========================================
	 *  Internal definitions 
	 * ========================================
	 */

	static final int INSTRUCTION_MAX = 74;
	// The size of various instructions
	static final byte[] INSTRUCTION_LENGTH = buildInstructionLength();


	/**
	 * Type tags for VM values, held as int rather than byte. Codes 0x0d and 0x0e are not assigned.
	 */
	public static final int VM_BOOLEAN = 0x00;
	public static final int VM_BYTE = 0x01;
	public static final int VM_SHORT = 0x02;
	public static final int VM_INT = 0x03;
	public static final int VM_OBJECT = 0x04;
	public static final int VM_SPRITE = 0x05;
	public static final int VM_IMAGESET = 0x06;
	public static final int VM_STREAM = 0x07;
	public static final int VM_UWAPSEGMENT = 0x08;
	public static final int VM_VECTOR = 0x09;
	public static final int VM_HASHTABLE = 0x0a;
	public static final int VM_STRING = 0x0b;
	public static final int VM_VOID = 0x0c;
	public static final int VM_STRUCTDEF = 0x0f;
	public static final int VM_DIMENSION = 0x10;
	/**
	 * Because this is an int it equals 255. A tag stored in a Java byte reads back as -1, so
	 * compare it after masking with 0xff.
	 */
	public static final int VM_UNKNOWN = 0xff; 

	/** Net stack effect of each instruction -- Pluses are pushes, minuses are pops. */
	static final byte[] STACK_EFFECT = buildStackEffect();

	/**
	 * Builds the byte length of each instruction, counting the opcode byte itself. For example,
	 * LOAD32 is 1 opcode byte plus a 4-byte value, giving 5. JMP is 1 plus a 2-byte target, giving
	 * 3.
	 */
	static byte[] buildInstructionLength()
	{
		// Sized INSTRUCTION_MAX + 1 so an opcode byte indexes the table directly. An opcode above
		// 74 set here throws ArrayIndexOutOfBoundsException during interface initialization, which
		// fails every later use of these constants. Entries not assigned below stay 0, including
		// the unused codes between groups.
		byte[] instructionLength = new byte[INSTRUCTION_MAX + 1];
		instructionLength[ADD] = 1;
		instructionLength[SUB] = 1;
		instructionLength[MUL] = 1;
		instructionLength[DIV] = 1;
		instructionLength[MOD] = 1;
		instructionLength[AND] = 1;
		instructionLength[OR] = 1;
		instructionLength[ANDB] = 1;
		instructionLength[ORB] = 1;
		instructionLength[LSHIFT] = 1;
		instructionLength[RSHIFT] = 1;
		instructionLength[INCV] = 5;
		instructionLength[ADDV8] = 6;
		instructionLength[SUBV8] = 6;
		instructionLength[EQ] = 1;
		instructionLength[GT] = 1;
		instructionLength[LT] = 1;
		instructionLength[EQ8] = 2;
		instructionLength[GT8] = 2;
		instructionLength[LT8] = 2;
		instructionLength[NE8] = 2;
		instructionLength[INCVS] = 5;
		instructionLength[ADDV8S] = 6;
		instructionLength[SUBV8S] = 6;
		instructionLength[LOADVS] = 5;
		instructionLength[SAVEVS] = 5;
		instructionLength[DUP] = 2;
		instructionLength[JMP] = 3;
		instructionLength[JEQ] = 3;
		instructionLength[JNE] = 3;
		instructionLength[CALL] = 4;
		instructionLength[RET] = 1;
		instructionLength[VRET] = 1;
		instructionLength[SYSCALL] = 5;
		instructionLength[ALOAD8] = 2;
		instructionLength[ASAVE8] = 2;
		instructionLength[STLOAD8] = 2;
		instructionLength[STSAVE8] = 2;
		instructionLength[CALLPTR] = 2;
		instructionLength[LOAD] = 1;
		instructionLength[SAVE] = 1;
		instructionLength[LOAD32] = 5;
		instructionLength[LOAD16] = 3;
		instructionLength[LOAD8] = 2;
		instructionLength[ALOAD] = 1;
		instructionLength[ASAVE] = 1;
		instructionLength[ALLOC] = 2;
		instructionLength[FREE] = 1;
		instructionLength[STALLOC] = 3;
		instructionLength[STLOAD] = 1;
		instructionLength[STSAVE] = 1;
		instructionLength[LOADV] = 5;
		instructionLength[SAVEV] = 5;
		instructionLength[LOADFUNC] = 3;
		// At 13 bytes this is the longest instruction. Lengths are stored as bytes, so each must
		// stay within 127.
		instructionLength[LOADVS3] = 13;
		instructionLength[LOADVS2] = 9;
		instructionLength[LOAD88] = 3;  
		instructionLength[LOAD8VS] = 6;
		instructionLength[LOADVS8] = 6; 
		instructionLength[SYSCALLSAVEVS] = 9;
		instructionLength[LOADVSSTLOAD8] = 6;
		instructionLength[LOAD8VSSTLOAD8] = 7;
		instructionLength[LOADVSADDALOAD] = 5;
		instructionLength[LOADVSALOAD] = 5;
		return instructionLength;
	}

	/**
	 * Builds the net stack change of each instruction: pushes minus pops. For example, ADD pops 2
	 * and pushes 1, giving -1. An instruction that pops and pushes the same number is left at the
	 * default 0. EQ8 pops one and pushes one result, so it has no entry. JMP and CALL are also
	 * left at 0.
	 */
	static byte[] buildStackEffect()
	{
		// Same indexing as the length table. Any opcode without an assignment below counts as
		// leaving the stack unchanged.
		byte[] stackEffect = new byte[INSTRUCTION_MAX + 1];
		// Stack Interactive 
		stackEffect[ADD] = -1;
		stackEffect[SUB] = -1;
		stackEffect[MUL] = -1;
		stackEffect[DIV] = -1;
		stackEffect[MOD] = -1;
		stackEffect[AND] = -1;
		stackEffect[OR] = -1;
		stackEffect[ANDB] = -1;
		stackEffect[ORB] = -1;
		stackEffect[LSHIFT] = -1;
		stackEffect[RSHIFT] = -1;
		stackEffect[ADDV8] = 1;
		stackEffect[SUBV8] = 1;
		stackEffect[EQ] = -1;
		stackEffect[GT] = -1;
		stackEffect[LT] = -1;
		stackEffect[ADDV8S] = 1;
		stackEffect[SUBV8S] = 1;
		stackEffect[LOADVS] = 1;
		stackEffect[SAVEVS] = -1;
		stackEffect[DUP] = 1;
		stackEffect[JEQ] = -1;
		stackEffect[JNE] = -1;
		// Two pops with no push, so the net effect is -2.
		stackEffect[ASAVE8] = -2;
		stackEffect[STSAVE8] = -2;
		stackEffect[TSWITCH] = -1;
		stackEffect[LSWITCH] = -1;
		// Memory 
		stackEffect[SAVE] = -2;
		stackEffect[LOAD32] = 1;
		stackEffect[LOAD16] = 1;
		stackEffect[LOAD8] = 1;
		stackEffect[ALOAD] = -1;
		// Pops three items (value, index and array id) and pushes nothing, giving -3.
		stackEffect[ASAVE] = -3;
		stackEffect[FREE] = -1;
		stackEffect[STALLOC] = 1;
		stackEffect[STLOAD] = -1;
		stackEffect[STSAVE] = -3;
		stackEffect[LOADV] = 1;
		stackEffect[SAVEV] = -1;
		stackEffect[LOADFUNC] = 1;
		// Compound 
		stackEffect[LOADVS3] = 3;
		stackEffect[LOADVS2] = 2;
		stackEffect[LOAD88] = 2;
		stackEffect[LOAD8VS] = 2;
		stackEffect[LOADVS8] = 2;
		stackEffect[LOADVSSTLOAD8] = 1;
		stackEffect[LOAD8VSSTLOAD8] = 2;
		// This is the only compound instruction with a net pop.
		stackEffect[LOADVSADDALOAD] = -1;
		return stackEffect;
	}
}
