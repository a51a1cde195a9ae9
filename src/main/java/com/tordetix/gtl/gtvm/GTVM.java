/*
 * Runs compiled ETF script bytecode on an int operand stack. Globals live in a separate int array,
 * and arrays, strings and host objects live in a slot table addressed by tagged 32-bit pointers.
 * init copies sizes, the string table and the function table from an ETFFile and must run before
 * execute, which interprets one entry function and the calls it makes until that entry returns.
 * Pointer values pack a heap slot, a type tag and flags; followPointer, memSave, arrLoad and free
 * decode them, and makeTempObject hands host results back through a three-slot ring that memSave
 * copies into owned slots. SYSCALL opcodes dispatch to protected hook methods whose default bodies
 * do little, so a subclass supplies the real device behaviour.
 */
package com.tordetix.gtl.gtvm;

import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.etf.ETFFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Bytecode interpreter for ETF scripts.
 */
public class GTVM implements GTVMConstants {
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    /**
     * Entry function ids: execute ends on a return from any function whose id is below 4, and main
     * runs these four in this order.
     */
    public static final int INIT = 0;
    public static final int CYCLE = 1;
    public static final int PAINT = 2;
    public static final int DESTROY = 3;
    private byte languageVersion;
    
    /**
     * Indexed by the low 30 bits of an address whose bit 31 is clear.
     */
    private int[] staticHeap; // global variables
    
    /**
     * Holds call frames laid out as arguments, zeroed locals, then saved base, caller id and
     * return address; its length caps the call depth.
     */
    private int[] stack; // local variables and intermediate results
    
    /**
     * -1 means empty; after each opcode that breaks out of the switch, its effect on this register
     * is added from STACK_EFFECT.
     */
    private int esp; // stack pointer, pointing at stack top
    /**
     * Frame-local addresses are offsets from this index, so argument 0 sits at stackBase.
     */
    private int stackBase; // stack frame base pointer
    /**
     * Byte offset into the current function's bytecode; jump targets are absolute offsets within
     * that function.
     */
    private int eip; // instruction pointer
    private int currentFunc; // index of the current function

    /**
     * Slots 0 to 2 form the temp ring used by makeTempObject; heapAlloc hands out slots from 3 up
     * and grows the table when none are free.
     */
    private Object[] dynamicHeap; // heap objects (arrays and other objects)
    
    /**
     * A circular singly linked list through slot numbers, parallel to dynamicHeap, where entry i
     * holds the slot that follows i.
     */
    private short[] freeSpaceList; // linked list of free heap slots
    /**
     * Slot 2 acts as the list head, and the list is empty when that entry links to itself.
     */
    private int freeHead; // the start point of free space list
    
    /**
     * Cycles 0, 1, 2, so a temp object is overwritten by the third makeTempObject call after it.
     */
    private int nextTemp; // next temporary slot

    private String[] stringTable; // string table
    private ETFFunction[] functions; // function table

    public void init(ETFFile etf) {
        languageVersion = etf.languageVersion;
        // Only the low 16 bits of each size are used, so a negative short still gives a size of up
        // to 65535.
        staticHeap = new int[etf.heapSize & 0xFFFF];
        stack = new int[etf.taskAttr & 0xFFFF];
        // execute sets its own frame values on every call, so these only matter before the first
        // run.
        esp = -1;
        stackBase = -1;
        eip = 0;
        currentFunc = 0;
        stringTable = etf.stringTable;
        functions = etf.functions;
        
        dynamicHeap = new Object[128];
        freeSpaceList = new short[128];
        // Builds the chain 2 -> 3 -> ... -> 127 -> 2 with slot 2 as head, so 125 slots (3..127)
        // can be allocated before the table grows.
        for (int i = 2; i < 127; i++) {
            freeSpaceList[i] = (short) (i + 1);
        }
        freeSpaceList[127] = 2;
        freeHead = 2;
    }

    /**
     * Drops all tables; init must run again before execute can be called.
     */
    public void destroy() {
        staticHeap = null;
        stack = null;
        dynamicHeap = null;
        freeSpaceList = null;
        stringTable = null;
        functions = null;
    }

    /**
     * Unlinks and returns the slot after the head. When the head links to itself, both tables
     * first grow to 1.5 times their length and the new slots are spliced in right after the head.
     * Example: at 128 slots the new length is 192, slots 128..191 chain to each other, 191 links
     * back to what the head held, the head points to 128, and the call returns 128.
     */
    private int heapAlloc() {
        if (freeSpaceList[freeHead] == freeHead) {
            int expandSize = dynamicHeap.length / 2;
            Object[] newarr = new Object[dynamicHeap.length + expandSize];
            short[] newarr2 = new short[dynamicHeap.length + expandSize];
            System.arraycopy(dynamicHeap, 0, newarr, 0, dynamicHeap.length);
            System.arraycopy(freeSpaceList, 0, newarr2, 0, dynamicHeap.length);
            for (int i = dynamicHeap.length; i < newarr2.length; i++) {
                newarr2[i] = (short) (i + 1);
            }
            newarr2[newarr2.length - 1] = freeSpaceList[freeHead];
            newarr2[freeHead] = (short) dynamicHeap.length;
            dynamicHeap = newarr;
            freeSpaceList = newarr2;
        }
        // The mask reads slot numbers up to 65535 from the signed short entries.
        int next = freeSpaceList[freeHead] & 0xFFFF;
        freeSpaceList[freeHead] = freeSpaceList[next];
        return next;
    }

    /**
     * Clears the slot so the object can be collected and links the slot right after the head, so
     * the next heapAlloc returns it first.
     */
    private void heapFree(int addr) {
        dynamicHeap[addr] = null;
        short tmp = freeSpaceList[freeHead];
        freeSpaceList[freeHead] = (short) addr;
        freeSpaceList[addr] = tmp;
    }

    /**
     * Reads a big-endian signed 16-bit value; bytes 0xFF 0xFE give -2, so callers mask with 0xFFFF
     * where the field is unsigned.
     */
    public static short getShort(byte[] data, int off) {
        return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
    }

    /**
     * Writes the low 16 bits, high byte first, the inverse of getShort.
     */
    public static void setShort(byte[] data, int off, short value) {
        data[off] = (byte) ((value >> 8) & 0xFF);
        data[off + 1] = (byte) (value & 0xFF);
    }

    /**
     * Reads a big-endian 32-bit value; for example the bytes 00 00 01 02 give 258.
     */
    public static int getInt(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8)
                | (data[off + 3] & 0xFF);
    }
    
    public static void setInt(byte[] data, int off, int value) {
        data[off] = (byte) ((value >> 24) & 0xFF);
        data[off + 1] = (byte) ((value >> 16) & 0xFF);
        data[off + 2] = (byte) ((value >> 8) & 0xFF);
        data[off + 3] = (byte) (value & 0xFF);
    }
    
    /**
     * Bit 31 of addr selects the frame, and the mask drops it together with bit 30, the pointer
     * flag. Example: 0x80000002 reads stack[stackBase + 2], while 0x40000005 reads staticHeap[5].
     */
    private int memLoad(int addr) {
        if ((addr & 0x80000000) == 0) { // global
            return staticHeap[addr & 0x3FFFFFFF];
        } else { // frame-local
            return stack[stackBase + (addr & 0x3FFFFFFF)];
        }
    }

    private void memSave(int addr, int value) {
        // Bit 30 of the address marks a target that holds an object pointer, which is what lets a
        // temp value be moved into an owned slot.
        boolean isPointer = (addr & 0x40000000) != 0;
        if ((addr & 0x80000000) == 0) { // global
            memSave(staticHeap, addr & 0x3FFFFFFF, isPointer, value);
        } else { // frame-local
            memSave(stack, stackBase + (addr & 0x3FFFFFFF), isPointer, value);
        }
    }

    /**
     * Stores value in mem[index]: a global, a frame local or a struct field.
     */
    private void memSave(int[] mem, int index, boolean isPointer, int value) {
        // A temp is a non-zero, non-string value whose slot is 0, 1 or 2, stored into a pointer
        // target; plain numbers and owned pointers are stored as they are.
        boolean isTemp = value != 0 && isPointer && ((value & 0x80000000) == 0) && ((value & 0x00000FFF) < 3);
        if (isTemp) {
            // The ring slot is cleared so the temp ring no longer refers to the object once it has
            // moved.
            Object obj = followPointer(value);
            dynamicHeap[value & 0x00000FFF] = null;
            int tmp = mem[index];
            // If the variable already holds a heap pointer, that slot is reused and the
            // variable's pointer word is left as it is. Otherwise, when it is 0, a
            // string-table reference or an element reference, a fresh slot is allocated.
            if (tmp != 0 && (tmp & 0x82000000) == 0) {
                dynamicHeap[tmp & 0x00000FFF] = obj;
            } else {
                int newaddr = heapAlloc();
                dynamicHeap[newaddr] = obj;
                // Keeps the temp pointer's type bits and replaces its slot number; a temp string
                // 0x10000001 stored into a fresh slot 7 becomes 0x10000007.
                mem[index] = (value & 0xFFFFFFF0) | newaddr;
            }
        } else {
            // Non-pointer targets and non-temp values, including 0, owned pointers and string
            // references, are copied as plain ints.
            mem[index] = value;
        }
    }
    
    /**
     * Reads element offset of the array at addr. Type tags up to 3 in bits 26..29 select a
     * primitive array by the VM_ constants and return the element widened to int, with booleans as
     * 1 or 0. Larger tags mean an object array, and the result is an element reference instead:
     * addr with the index in bits 12..24 and bit 25 set, which followPointer resolves later.
     * Example: 0x50000005 with offset 3 gives 0x52003005.
     */
    private int arrLoad(int addr, int offset) {
        int pointer = addr;
        int dataType = (pointer >> 26) & 0x0F;
        if (dataType > 3) {
            return pointer | (offset << 12) | 0x02000000;
        }
        Object obj = dynamicHeap[pointer & 0x00000FFF];
        switch (dataType) {
        case VM_BOOLEAN:
            return ((boolean[]) obj)[offset] ? 1 : 0;
        case VM_BYTE:
            return ((byte[]) obj)[offset];
        case VM_SHORT:
            return ((short[]) obj)[offset];
        case VM_INT:
            return ((int[]) obj)[offset];
        default:
            return 0;
        }
    }

    /**
     * For object arrays, the stored value is decoded with followPointer first, so the array holds
     * the object itself and a temp stays valid after its ring slot is reused. Primitive values are
     * narrowed by cast, so 300 stored into a byte array becomes 44.
     */
    private void arrSave(int addr, int offset, int value) {
        int pointer = addr;
        int dataType = (pointer >> 26) & 0x0F;
        Object obj = dynamicHeap[pointer & 0x00000FFF];
        if (dataType > 3) {
            ((Object[]) obj)[offset] = followPointer(value);
            return;
        }
        switch (dataType) {
        case VM_BOOLEAN:
            ((boolean[]) obj)[offset] = (value != 0);
            break;
        case VM_BYTE:
            ((byte[]) obj)[offset] = (byte) value;
            break;
        case VM_SHORT:
            ((short[]) obj)[offset] = (short) value;
            break;
        case VM_INT:
            ((int[]) obj)[offset] = value;
            break;
        default:
            break;
        }
    }

    /**
     * Turns a tagged pointer into its object. 0 gives null and bit 31 indexes the string table. A
     * type field of 4..19 returns the slot's object. A field of 20 or more returns the object
     * array, or, when bit 25 is set, the element whose index sits in bits 12..24. Fields 0..3 give
     * null. Example: 0x80000004 gives stringTable[4], and 0x52003005 gives element 3 of the array
     * in slot 5.
     */
    private Object followPointer(int pointer) {
        if (pointer == 0) {
            return null;
        }
        if ((pointer & 0x80000000) != 0) { // string table entry
            return stringTable[pointer & 0x7FFFFFFF];
        }
        int dataType = (pointer >> 26) & 0x1F;
        if (dataType >= 4 && dataType <= 19) {
            return dynamicHeap[pointer & 0x00000FFF];
        } else if (dataType >= 20) {
            Object[] arr = (Object[]) dynamicHeap[pointer & 0x00000FFF];
            if ((pointer & 0x02000000) != 0) {
                return arr[(pointer >> 12) & 0x00001FFF];
            } else {
                return arr;
            }
        } else {
            return null;
        }
    }

    /**
     * Puts a fresh array of the given length into an owned slot and tags the pointer with dataType
     * + 16 from bit 26 up, which sets bit 30 and keeps dataType in bits 26..29. Example: dataType
     * 2 in slot 9 gives (18 << 26) | 9 = 0x48000009. Any type other than the four primitive ones
     * gets an Object[].
     */
    private int alloc(byte dataType, int length) {
        int ret = heapAlloc();
        switch (dataType) {
        case VM_BOOLEAN:
            dynamicHeap[ret] = new boolean[length];
            break;
        case VM_BYTE:
            dynamicHeap[ret] = new byte[length];
            break;
        case VM_SHORT:
            dynamicHeap[ret] = new short[length];
            break;
        case VM_INT:
            dynamicHeap[ret] = new int[length];
            break;
        default:
            dynamicHeap[ret] = new Object[length];
            break;
        }
        return ret | ((dataType + 16) << 26);
    }

    private void free(int addr) {
        // Element references and string-table entries do not own a heap slot, so they are not
        // freed, and neither are null and the temp ring slots 0..2.
        if ((addr & 0x02000000) == 0 && (addr & 0x80000000) == 0 && (addr & 0x00000FFF) > 2) {
            heapFree(addr & 0x00000FFF);
        }
    }

    /**
     * Stores obj in the next ring slot and returns a pointer tagged by its runtime class, so
     * followPointer can decode it. Boolean, byte, short and int arrays get tags 16..19, other
     * object arrays 20, and anything else 4; a String in ring slot 1 gives 0x10000001. The caller
     * must store the value through memSave into a pointer target, or into an object array, before
     * three more temps are made.
     */
    public int makeTempObject(Object obj) {
        if (obj == null) {
            return 0;
        }
        dynamicHeap[nextTemp] = obj;
        int addr = nextTemp;
        nextTemp = (nextTemp + 1) % 3;
        if (obj instanceof boolean[]) {
            return 0x40000000 | addr;
        } else if (obj instanceof byte[]) {
            return 0x44000000 | addr;
        } else if (obj instanceof short[]) {
            return 0x48000000 | addr;
        } else if (obj instanceof int[]) {
            return 0x4C000000 | addr;
        } else if (obj instanceof Object[]) {
            return 0x50000000 | addr;
        } else {
            return 0x10000000 | addr;
        }
    }

    /**
     * Binary search over count entries starting at pos, each a big-endian signed key of byteLen
     * bytes followed by a 2-byte unsigned value, with keys sorted ascending as signed numbers.
     * Returns the value for the matching key, or -1 when none matches, which includes a count of
     * 0. Example: byteLen 2 puts entry mid at pos + mid * 4, so with 5 entries the first probe
     * reads the key at pos + 8.
     */
    private int searchTable(byte[] data, int pos, int count, int byteLen, int compare) {
        int start = 0;
        int end = count - 1;
        while (start <= end) {
            int mid = (start + end) >> 1;
            int pos2 = pos + mid * (byteLen + 2);
            int cmp;
            if (byteLen == 1) {
                cmp = data[pos2];
            } else if (byteLen == 2) {
                cmp = getShort(data, pos2);
            } else {
                cmp = getInt(data, pos2);
            }
            if (cmp == compare) {
                return getShort(data, pos2 + byteLen) & 0xFFFF;
            } else if (cmp < compare) {
                start = mid + 1;
            } else {
                end = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Runs function funcID as a task: builds its frame at stack index 0 with zeroed locals and
     * interprets until the task's own return. Any exception, such as a bad cast, an index out of
     * range or a division by zero, is printed and ends the run, leaving the registers as they
     * stood. Synchronized, so calls on one instance run one at a time over the shared stack and
     * registers.
     */
    public synchronized void execute(int funcID) {
    	try {
        currentFunc = funcID;
        eip = 0;
        // The first local lives at stack[0], so esp starts on the last zeroed local.
        esp = -1 + functions[funcID].localVariables;
        stackBase = 0;
        for (int i = 0; i < functions[funcID].localVariables; i++) {
            stack[i] = 0;
        }

        byte[] code = functions[funcID].bytecode;
        int eipmax = code.length;
        // Cases that break get the common esp and eip advance from the tables at the bottom, while
        // jumps, calls and returns set both registers themselves and continue.
        while (eip < eipmax) {
            byte inst = code[eip];
            switch (inst) {
            case ADD:
                // Binary operators write their result into the lower of the two top items; the
                // table adjustment then drops the top.
                stack[esp - 1] = stack[esp - 1] + stack[esp];
                break;
            case SUB:
                stack[esp - 1] = stack[esp - 1] - stack[esp];
                break;
            case MUL:
                stack[esp - 1] = stack[esp - 1] * stack[esp];
                break;
            case DIV:
                // A zero divisor throws ArithmeticException here and in MOD, which ends the run
                // through the catch below.
                stack[esp - 1] = stack[esp - 1] / stack[esp];
                break;
            case MOD:
                stack[esp - 1] = stack[esp - 1] % stack[esp];
                break;
            case AND: // logical and
                stack[esp - 1] = (stack[esp - 1] != 0 && stack[esp] != 0) ? 1 : 0;
                break;
            case OR: // logical or
                stack[esp - 1] = (stack[esp - 1] == 0 && stack[esp] == 0) ? 0 : 1;
                break;
            case ANDB: // bitwise and
                stack[esp - 1] = stack[esp - 1] & stack[esp];
                break;
            case ORB: // bitwise or
                stack[esp - 1] = stack[esp - 1] | stack[esp];
                break;
            case LSHIFT:
                // Java uses only the low 5 bits of the shift count, so a shift by 33 acts like a
                // shift by 1.
                stack[esp - 1] = stack[esp - 1] << stack[esp];
                break;
            case RSHIFT:
                stack[esp - 1] = stack[esp - 1] >> stack[esp];
                break;
            case INCV: // increment global
                // The operand is a 4-byte big-endian global index at eip + 1.
                staticHeap[getInt(code, eip + 1)]++;
                break;
            case ADDV8: // push global plus immediate
                // The byte at eip + 5 is a signed immediate in -128..127; the result goes one slot
                // above the top, and the table adjustment takes it in.
                stack[esp + 1] = staticHeap[getInt(code, eip + 1)] + code[eip + 5];
                break;
            case SUBV8: // push global minus immediate
                stack[esp + 1] = staticHeap[getInt(code, eip + 1)] - code[eip + 5];
                break;
            case EQ:
                stack[esp - 1] = (stack[esp - 1] == stack[esp]) ? 1 : 0;
                break;
            case GT:
                stack[esp - 1] = (stack[esp - 1] > stack[esp]) ? 1 : 0;
                break;
            case LT:
                stack[esp - 1] = (stack[esp - 1] < stack[esp]) ? 1 : 0;
                break;
            case EQ8: // equal to immediate
                // Immediates here are signed bytes, so an operand byte of 0xFF compares with -1.
                stack[esp] = (stack[esp] == code[eip + 1]) ? 1 : 0;
                break;
            case GT8: // greater than immediate
                stack[esp] = (stack[esp] > code[eip + 1]) ? 1 : 0;
                break;
            case LT8: // less than immediate
                stack[esp] = (stack[esp] < code[eip + 1]) ? 1 : 0;
                break;
            case NE8: // not equal to immediate
                stack[esp] = (stack[esp] == code[eip + 1]) ? 0 : 1;
                break;
            case INCVS: // increment local
                stack[stackBase + getInt(code, eip + 1)]++;
                break;
            case ADDV8S: // push local plus immediate
                stack[esp + 1] = stack[stackBase + getInt(code, eip + 1)] + code[eip + 5];
                break;
            case SUBV8S: // push local minus immediate
                stack[esp + 1] = stack[stackBase + getInt(code, eip + 1)] - code[eip + 5];
                break;
            case LOADVS: // load local
                stack[esp + 1] = stack[stackBase + getInt(code, eip + 1)];
                break;
            case SAVEVS: // store local
                stack[stackBase + getInt(code, eip + 1)] = stack[esp];
                break;
            case DUP: // push a copy of the item n below the top
                // With n = 0 the top itself is copied; n = 1 copies the item beneath it.
                stack[esp + 1] = stack[esp - code[eip + 1]];
                break;
            case JMP:
                // The target is read unsigned and is an absolute offset into the current
                // function's bytecode.
                eip = getShort(code, eip + 1) & 0xFFFF;
                continue;
            case JEQ: // jump if non-zero
                // Both conditional jumps pop the condition by hand when they jump; on fall-through
                // the common table adjustment applies instead.
                if (stack[esp] != 0) {
                    eip = getShort(code, eip + 1) & 0xFFFF;
                    esp--;
                    continue;
                }
                break;
            case JNE: // jump if zero
                if (stack[esp] == 0) {
                    eip = getShort(code, eip + 1) & 0xFFFF;
                    esp--;
                    continue;
                }
                break;
            case CALLPTR: // call the function whose id is popped
            case CALL: {
                int parCount = code[eip + 1] & 0xFF;
                // For CALLPTR the function id is popped first, so it must sit above the arguments;
                // for CALL it is the 2-byte operand at eip + 2.
                int callFunc = inst == CALLPTR ? stack[esp--] & 0xFFFF : getShort(code, eip + 2) & 0xFFFF;
                // The arguments already on the stack become the start of the callee's frame; esp 9
                // with 2 arguments gives a base of 8, so they become locals 0 and 1.
                int newStackBase = esp - parCount + 1;
                // Continuing the example, a callee with 3 locals gets slots 10..12 cleared, then
                // base, caller and return address go to 13, 14 and 15, leaving esp at 15.
                int localParamCount = functions[callFunc].localVariables & 0xFFFF;
                int ii;
                for (ii = esp + 1; ii <= esp + localParamCount; ii++) {
                    stack[ii] = 0;
                }
                esp += localParamCount;
                // save context
                stack[esp + 1] = stackBase; // last frame
                stack[esp + 2] = currentFunc; // caller function
                // A call instruction is 4 bytes: opcode, argument count, and a 2-byte function
                // index. A call through a pointer is 2 bytes: opcode and argument count.
                stack[esp + 3] = eip + INSTRUCTION_LENGTH[inst]; // return address
                esp += 3;
                // jump to function
                stackBase = newStackBase;
                currentFunc = callFunc;
                eip = 0;
                // continue skips the common advance, so execution starts at offset 0 of the
                // callee.
                code = functions[currentFunc].bytecode;
                eipmax = code.length;
                continue;
            }
            case RET: {
                // check if the task is over
                if (currentFunc < 4) {
                    return;
                }
                // Retrieve context
                eip = stack[esp];
                currentFunc = stack[esp - 1];
                int newStackBase = stackBase;
                stackBase = stack[esp - 2];
                // Setting esp just below the callee's base drops its arguments, locals and saved
                // context at once.
                esp = newStackBase - 1;
                // return to old function
                code = functions[currentFunc].bytecode;
                eipmax = code.length;
                continue;
            }
            case VRET: { // return with value
                // check if the task is over
                if (currentFunc < 4) {
                    return;
                }
                // The result sits one above the return address, so the saved fields are read one
                // slot lower than in RET.
                int retValue = stack[esp];
                // Retrieve context
                eip = stack[esp - 1];
                currentFunc = stack[esp - 2];
                int newStackBase = stackBase;
                stackBase = stack[esp - 3];
                // The result replaces the callee's first argument slot; a base of 8 leaves the
                // result in stack[8] with esp at 8.
                esp = newStackBase;
                // return to old function
                stack[esp] = retValue;
                code = functions[currentFunc].bytecode;
                eipmax = code.length;
                continue;
            }
            case SYSCALL: {
                // Operands: a 2-byte syscall id at eip + 1, the argument count at eip + 3, and the
                // return flag or type at eip + 4.
                short callFunc = getShort(code, eip + 1);
                int parCount = code[eip + 3] & 0xFF;
                boolean hasRet = languageVersion >= 4 ? code[eip + 4] != VM_VOID : code[eip + 4] == 1;
                int[] params = new int[parCount];
                // Arguments are popped in push order, so params[0] is the deepest one. A result is
                // pushed only when the flag byte is 1, or from VERSION 4 on, when the return type
                // byte is not 12 (void).
                System.arraycopy(stack, esp - parCount + 1, params, 0, parCount);
                esp -= parCount;
                // Object results come back as temp pointers from makeTempObject.
                int ret = syscall(callFunc, params);
                if (hasRet) {
                    stack[esp + 1] = ret;
                    esp++;
                }
                // The STACK_EFFECT adjustment at the loop end is still added on top of the changes
                // made in this case.
                break;
            }
            case ALOAD8: {
                // The array pointer on top is replaced by the element, or by an element reference
                // for object arrays; the index is the signed byte at eip + 1.
                stack[esp] = arrLoad(stack[esp], code[eip + 1]);
                break;
            }
            case ASAVE8: {
                // The value sits below the array pointer, and the index is the signed byte at eip
                // + 1.
                arrSave(stack[esp], code[eip + 1], stack[esp - 1]);
                break;
            }
            case STLOAD8: {
                // Structs are int[] objects, so a pointer to anything else fails this cast and
                // ends the run.
                int[] arr = (int[]) followPointer(stack[esp]);
                stack[esp] = arr[code[eip + 1]];
                break;
            }
            case STSAVE8: {
                int[] arr = (int[]) followPointer(stack[esp]);
                int memberAddr = code[eip + 1];
                int saveValue = stack[esp - 1];
                // Bit 30 of the field address flags a pointer field.
                memSave(arr, memberAddr & 0x3FFFFFFF, (memberAddr & 0x40000000) != 0, saveValue);
                break;
            }
            case TSWITCH: {
                // Layout: a 2-byte default offset at eip + 1, 4-byte first and last case values at
                // eip + 3 and eip + 7, then one 2-byte offset for each value from first to last.
                int first = getInt(code, eip + 3);
                int last = getInt(code, eip + 7);
                int cond = stack[esp];
                // Example: first 10 and last 12 give a table of 3 entries and an instLen of 17,
                // and cond 11 reads the entry at eip + 13.
                int instLen = 11 + (last - first + 1) * 2;
                if (cond < first || cond > last) {
                    eip += getShort(code, eip + 1) & 0xFFFF;
                } else {
                    int off = getShort(code, eip + 11 + ((cond - first) << 1)) & 0xFFFF;
                    // An entry of 0xFFFF marks a value with no case, which takes the default
                    // offset.
                    if (off == 0xFFFF) {
                        eip += getShort(code, eip + 1) & 0xFFFF;
                    } else {
                        eip += off;
                    }
                }
                // Offsets count from the end of the table, and the common advance at the loop end
                // is added on top.
                eip += instLen;
                break;
            }
            case LSWITCH: {
                // Layout: a 2-byte default offset at eip + 1, the entry count at eip + 3, the key
                // width at eip + 5, then the sorted table that searchTable scans.
                int switchCount = getShort(code, eip + 3);
                int condBytes = code[eip + 5]; // 1, 2 or 4
                int cond = stack[esp];
                // Example: 3 entries with 4-byte keys take 6 bytes each, so instLen is 6 + 18 =
                // 24.
                int instLen = 6 + (condBytes + 2) * switchCount;
                int addr = searchTable(code, eip + 6, switchCount, condBytes, cond);
                // Found offsets are read unsigned, so only a missing key gives a negative result.
                if (addr >= 0) {
                    eip += addr;
                } else {
                    eip += getShort(code, eip + 1) & 0xFFFF;
                }
                eip += instLen;
                break;
            }
            case LOAD: {
                // The address on top is replaced by the value it names, decoded as in memLoad.
                stack[esp] = memLoad(stack[esp]);
                break;
            }
            case SAVE: {
                // The address is on top and the value beneath it; bit 30 of the address decides
                // whether a temp is moved into an owned slot.
                memSave(stack[esp], stack[esp - 1]);
                break;
            }
            case LOAD32: { // push int immediate
                stack[esp + 1] = getInt(code, eip + 1);
                break;
            }
            case LOAD16: { // push short immediate
                // getShort sign-extends, so an operand of 0xFFFF pushes -1, unlike LOADFUNC, which
                // masks.
                stack[esp + 1] = getShort(code, eip + 1);
                break;
            }
            case LOAD8: { // push byte immediate
                stack[esp + 1] = code[eip + 1];
                break;
            }
            case ALOAD:
                // The array pointer sits below the index, and both are replaced by the one result.
                stack[esp - 1] = arrLoad(stack[esp - 1], stack[esp]);
                break;
            case ASAVE:
                // From the top down the stack holds the index, the array pointer and the value.
                arrSave(stack[esp - 1], stack[esp], stack[esp - 2]);
                break;
            case ALLOC:
                // The length on top is replaced by the new pointer, and the element type is the
                // byte at eip + 1.
                stack[esp] = alloc(code[eip + 1], stack[esp]);
                break;
            case FREE:
                // The pointer stays on the stack, and any variable still holding it now names a
                // slot that heapAlloc may hand out again.
                free(stack[esp]);
                break;
            case STALLOC:
                // The struct is a temp int[] sized by the 2-byte operand, so it must be stored
                // into a pointer variable before three more temps are made.
                stack[esp + 1] = makeTempObject(new int[getShort(code, eip + 1)]);
                break;
            case STLOAD: {
                // The struct pointer sits below the field address, and the field's pointer flag in
                // bit 30 is masked off.
                int[] arr = (int[]) followPointer(stack[esp - 1]);
                stack[esp - 1] = arr[stack[esp] & 0x3FFFFFFF];
                break;
            }
            case STSAVE: {
                int[] arr = (int[]) followPointer(stack[esp - 1]);
                // From the top down the stack holds the field address, the struct pointer and the
                // value.
                int memberAddr = stack[esp];
                int saveValue = stack[esp - 2];
                // Bit 30 of the field address flags a pointer field.
                memSave(arr, memberAddr & 0x3FFFFFFF, (memberAddr & 0x40000000) != 0, saveValue);
                break;
            }
            case LOADV: { // load global
                // Uses the same 4-byte global index operand as INCV.
                stack[esp + 1] = staticHeap[getInt(code, eip + 1)];
                break;
            }
            case SAVEV: { // store global
                staticHeap[getInt(code, eip + 1)] = stack[esp];
                break;
            }
            case LOADFUNC: // push function id
                // Pushes the id unsigned, ready for CALLPTR.
                stack[esp + 1] = getShort(code, eip + 1) & 0xFFFF;
                break;
            default:
                break;
            }
            // Opcodes are masked to 0..255, so negative byte values still index the tables
            // correctly.
            esp += STACK_EFFECT[inst & 0x00FF];
            eip += INSTRUCTION_LENGTH[inst & 0x00FF];
        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Maps a syscall id to a hook method or a library call, with params in push order. Object
     * arguments are decoded with followPointer, and object results are returned through
     * makeTempObject. Void calls and unknown ids return 0. A checked exception, such as reading
     * past the end of a DataInputStream, propagates to execute.
     */
    private int syscall(short funcID, int[] params) throws Exception {
        switch (funcID) {
        case 1:
            return KeyPressed((byte) params[0]) ? 1 : 0;
        case 2:
            return NoKeyPressed() ? 1 : 0;
        case 3:
            return Random();
        case 4:
            return GetTime();
        case 5:
            // A string that is not a decimal number throws NumberFormatException, which ends the
            // run in execute.
            return Integer.parseInt((String) followPointer(params[0]));
        case 6:
            Message((String) followPointer(params[0]), (byte) params[1]);
            break;
        case 7:
            PlaySound((byte) params[0]);
            break;
        case 8:
            Vibra();
            break;
        case 9:
            Question((String) followPointer(params[0]), (byte) params[1]);
            break;
        case 10:
            return GetLastAnswer();
        case 11:
            Flash();
            break;
        case 12:
            GetInput((String) followPointer(params[0]), (byte) params[1], params[2] != 0);
            break;
        case 13:
            return makeTempObject(GetLastInput());
        case 14: // null check
            // Any pointer that followPointer cannot resolve, including 0, counts as null.
            return (followPointer(params[0]) == null) ? 1 : 0;
        case 17:
            FillRect(params[0], params[1], params[2], params[3]);
            break;
        case 18:
            DrawString((String) followPointer(params[0]), params[1], params[2], params[3]);
            break;
        case 19:
            SetColor(params[0]);
            break;
        case 20:
            DrawBox(params[0], params[1], params[2], params[3]);
            break;
        case 21:
            SetClip(params[0], params[1], params[2], params[3]);
            break;
        case 22:
            return GetScreenWidth();
        case 23:
            return GetScreenHeight();
        case 33: // empty string
            // Each call makes a fresh temp and not a string-table entry.
            return makeTempObject("");
        case 34: // concatenate strings
            return makeTempObject(((String) followPointer(params[0])) + ((String) followPointer(params[1])));
        case 35:
            return ((String) followPointer(params[0])).length();
        case 36:
            // The params are the string, a start index and a length, so the end is start + length;
            // "hello" with 1 and 3 gives "ell".
            return makeTempObject(((String) followPointer(params[0])).substring(params[1], params[1] + params[2]));
        case 37:
            // The search for the second string starts at index params[2], and -1 means not found.
            return ((String) followPointer(params[0])).indexOf((String) followPointer(params[1]), params[2]);
        case 38: // append int to string
            // Concatenation formats the int in decimal, so "x" and 42 give "x42".
            return makeTempObject(((String) followPointer(params[0])) + params[1]);
        case 39: // int to string
            return makeTempObject(String.valueOf(params[0]));

        case 49:
            return makeTempObject(Sprite_Create((String) followPointer(params[0])));
        case 50:
            Sprite_Draw((Sprite) followPointer(params[0]));
            break;
        case 51:
            Sprite_Step((Sprite) followPointer(params[0]));
            break;
        case 52:
            return Sprite_GetX((Sprite) followPointer(params[0]));
        case 53:
            return Sprite_GetY((Sprite) followPointer(params[0]));
        case 54:
            Sprite_SetX((Sprite) followPointer(params[0]), params[1]);
            break;
        case 55:
            Sprite_SetY((Sprite) followPointer(params[0]), params[1]);
            break;
        case 56:
            return Sprite_GetFrame((Sprite) followPointer(params[0]));
        case 57:
            Sprite_SetFrame((Sprite) followPointer(params[0]), params[1]);
            break;
        case 58:
            return Sprite_GetWidth((Sprite) followPointer(params[0]));
        case 59:
            return Sprite_GetHeight((Sprite) followPointer(params[0]));

        case 65:
            return makeTempObject(ImageSet_Create((String) followPointer(params[0])));
        case 66:
            ImageSet_DrawFrame((ImageSet) followPointer(params[0]), params[1], params[2], params[3]);
            break;
        case 67:
            return ImageSet_GetWidth((ImageSet) followPointer(params[0]), params[1]);
        case 68:
            return ImageSet_GetHeight((ImageSet) followPointer(params[0]), params[1]);

        case 81:
            return makeTempObject(new DataInputStream(new ByteArrayInputStream((byte[]) followPointer(params[0]))));
        case 82:
            return makeTempObject(new ByteArrayOutputStream());
        case 83:
            return ((DataInputStream) followPointer(params[0])).readInt();
        case 84:
            return ((DataInputStream) followPointer(params[0])).readShort();
        case 85:
            return ((DataInputStream) followPointer(params[0])).readByte();
        case 86:
            return ((DataInputStream) followPointer(params[0])).readBoolean() ? 1 : 0;
        case 87:
            return makeTempObject(((DataInputStream) followPointer(params[0])).readUTF());
        case 88:
            // Each write wraps the same buffer in a new DataOutputStream, which writes straight
            // through, so values pile up in call order in the buffer.
            new DataOutputStream((ByteArrayOutputStream) followPointer(params[0])).writeInt(params[1]);
            break;
        case 89:
            new DataOutputStream((ByteArrayOutputStream) followPointer(params[0])).writeShort((short) params[1]);
            break;
        case 90:
            new DataOutputStream((ByteArrayOutputStream) followPointer(params[0])).writeUTF((String) followPointer(params[1]));
            break;
        case 91:
            new DataOutputStream((ByteArrayOutputStream) followPointer(params[0])).writeByte((byte) params[1]);
            break;
        case 92:
            new DataOutputStream((ByteArrayOutputStream) followPointer(params[0])).writeBoolean(params[1] != 0);
            break;
        case 93:
            return ((ByteArrayOutputStream) followPointer(params[0])).size();
        case 94:
            // The result is a byte[] and so gets the byte-array tag.
            return makeTempObject(((ByteArrayOutputStream) followPointer(params[0])).toByteArray());

        case 113:
            return makeTempObject(UWAP_Create((byte) params[0]));
        case 114:
            return UWAP_GetType((UWAPSegment) followPointer(params[0]));
        case 115:
            UWAP_Reset((UWAPSegment) followPointer(params[0]));
            break;
        case 116:
            return UWAP_ReadInt((UWAPSegment) followPointer(params[0]));
        case 117:
            return UWAP_ReadShort((UWAPSegment) followPointer(params[0]));
        case 118:
            return UWAP_ReadByte((UWAPSegment) followPointer(params[0]));
        case 119:
            return UWAP_ReadBoolean((UWAPSegment) followPointer(params[0])) ? 1 : 0;
        case 120:
            return makeTempObject(UWAP_ReadString((UWAPSegment) followPointer(params[0])));
        case 121:
            UWAP_WriteInt((UWAPSegment) followPointer(params[0]), params[1]);
            break;
        case 122:
            UWAP_WriteShort((UWAPSegment) followPointer(params[0]), (short) params[1]);
            break;
        case 123:
            UWAP_WriteString((UWAPSegment) followPointer(params[0]), (String) followPointer(params[1]));
            break;
        case 124:
            UWAP_WriteByte((UWAPSegment) followPointer(params[0]), (byte) params[1]);
            break;
        case 125:
            UWAP_WriteBoolean((UWAPSegment) followPointer(params[0]), params[1] != 0);
            break;
        case 126:
            return makeTempObject(UWAP_ReadInts((UWAPSegment) followPointer(params[0])));
        case 127:
            return makeTempObject(UWAP_ReadShorts((UWAPSegment) followPointer(params[0])));
        case 128:
            return makeTempObject(UWAP_ReadBytes((UWAPSegment) followPointer(params[0])));
        case 129:
            return makeTempObject(UWAP_ReadBooleans((UWAPSegment) followPointer(params[0])));
        case 130:
            return makeTempObject(UWAP_ReadStrings((UWAPSegment) followPointer(params[0])));
        case 131:
            UWAP_WriteInts((UWAPSegment) followPointer(params[0]), (int[]) followPointer(params[1]));
            break;
        case 132:
            UWAP_WriteShorts((UWAPSegment) followPointer(params[0]), (short[]) followPointer(params[1]));
            break;
        case 133:
            UWAP_WriteStrings((UWAPSegment) followPointer(params[0]), (String[]) followPointer(params[1]));
            break;
        case 134:
            UWAP_WriteBooleans((UWAPSegment) followPointer(params[0]), (boolean[]) followPointer(params[1]));
            break;
        case 135:
            UWAP_WriteBytes((UWAPSegment) followPointer(params[0]), (byte[]) followPointer(params[1]));
            break;
        case 145:
            return makeTempObject(new Vector<Object>());
        case 146:
            return ((Vector) followPointer(params[0])).size();
        case 147:
            ((Vector) followPointer(params[0])).addElement(followPointer(params[1]));
            break;
        case 148:
            ((Vector) followPointer(params[0])).removeElementAt(params[1]);
            break;
        case 149:
            // The element returns through the temp ring, tagged by its runtime class.
            return makeTempObject(((Vector) followPointer(params[0])).elementAt(params[1]));
        case 151:
            ((Vector) followPointer(params[0])).insertElementAt(followPointer(params[1]), params[2]);
            break;
        case 161:
            return makeTempObject(new Hashtable<Object,Object>());
        case 162:
            ((Hashtable) followPointer(params[0])).put(followPointer(params[1]), followPointer(params[2]));
            break;
        case 163:
            return makeTempObject(((Hashtable) followPointer(params[0])).get(followPointer(params[1])));
        case 177:
            System.out.println(params[0]);
            break;
        case 178:
            System.out.println(followPointer(params[0]).toString());
            break;
        case 194: { // array length; any other object counts as 1
            Object obj = followPointer(params[0]);
            return obj != null && obj.getClass().isArray() ? Array.getLength(obj) : 1;
        }
        default:
            break;
        }
        
        return 0;
    }

    /**
     * Accepts any key; a subclass overrides this and the other protected hooks to supply real
     * device behaviour.
     */
    protected boolean KeyPressed(byte keyCode) {
        return true;
    }

    protected boolean NoKeyPressed() {
        return true;
    }

    protected short Random() {
        // A new Random is made on each call; the value lies in 0..9999, so the short cast never
        // changes it.
        return (short) new Random().nextInt(10000);
    }

    protected int GetTime() {
        // Seconds since the Unix epoch, narrowed to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    protected void Message(String msg, byte timeout) {
    }

    protected void PlaySound(byte soundid) {

    }

    protected void Vibra() {
    }

    protected void Question(String msg, byte answerCount) {
    }

    protected int GetLastAnswer() {
        return -1;
    }

    protected void Flash() {
    }

    protected void GetInput(String msg, byte type, boolean allowEmpty) {
    }

    protected String GetLastInput() {
        return "";
    }

    protected void FillRect(int x, int y, int width, int height) {
    }

    protected void DrawString(String str, int x, int y, int anchor) {
    }

    protected void SetColor(int color) {
    }

    protected void DrawBox(int x, int y, int width, int height) {
    }

    protected void SetClip(int x, int y, int width, int height) {
    }

    protected int GetScreenWidth() {
        return 0;
    }

    protected int GetScreenHeight() {
        return 1;
    }

    /**
     * The default makes an empty Sprite, which makeTempObject tags as a plain object with tag 4.
     */
    protected Sprite Sprite_Create(String name) {
        return new Sprite();
    }

    protected void Sprite_Draw(Sprite s) {
    }

    protected void Sprite_Step(Sprite s) {
    }

    protected int Sprite_GetX(Sprite s) {
        return 0;
    }

    protected int Sprite_GetY(Sprite s) {
        return 0;
    }

    protected void Sprite_SetX(Sprite s, int x) {
    }

    protected void Sprite_SetY(Sprite s, int y) {
    }

    protected int Sprite_GetFrame(Sprite s) {
        return 0;
    }

    protected void Sprite_SetFrame(Sprite s, int frame) {
    }

    protected int Sprite_GetWidth(Sprite s) {
        return 0;
    }

    protected int Sprite_GetHeight(Sprite s) {
        return 0;
    }

    protected ImageSet ImageSet_Create(String name) {
        return new ImageSet();
    }

    protected void ImageSet_DrawFrame(ImageSet obj, int frame, int x, int y) {
    }

    protected int ImageSet_GetWidth(ImageSet obj, int frame) {
        return 0;
    }

    protected int ImageSet_GetHeight(ImageSet obj, int frame) {
        return 0;
    }

    /**
     * This default ignores the type argument.
     */
    protected UWAPSegment UWAP_Create(int type) {
        return new UWAPSegment();
    }

    protected int UWAP_GetType(UWAPSegment us) {
        return 0;
    }

    protected void UWAP_Reset(UWAPSegment us) {
    }

    protected int UWAP_ReadInt(UWAPSegment us) {
        return 0;
    }

    protected short UWAP_ReadShort(UWAPSegment us) {
        return 0;
    }

    protected byte UWAP_ReadByte(UWAPSegment us) {
        return 0;
    }

    protected boolean UWAP_ReadBoolean(UWAPSegment us) {
        return false;
    }

    /**
     * A null result becomes pointer 0 when syscall passes it through makeTempObject.
     */
    protected String UWAP_ReadString(UWAPSegment us) {
        return null;
    }

    protected void UWAP_WriteInt(UWAPSegment us, int i) {
    }

    protected void UWAP_WriteShort(UWAPSegment us, short s) {
    }

    protected void UWAP_WriteString(UWAPSegment us, String s) {
    }

    protected void UWAP_WriteByte(UWAPSegment us, byte b) {
    }

    protected void UWAP_WriteBoolean(UWAPSegment us, boolean b) {
    }

    protected int[] UWAP_ReadInts(UWAPSegment us) {
        return null;
    }

    protected short[] UWAP_ReadShorts(UWAPSegment us) {
        return null;
    }

    protected byte[] UWAP_ReadBytes(UWAPSegment us) {
        return null;
    }

    protected boolean[] UWAP_ReadBooleans(UWAPSegment us) {
        return null;
    }

    protected String[] UWAP_ReadStrings(UWAPSegment us) {
        return null;
    }

    protected void UWAP_WriteInts(UWAPSegment us, int[] ia) {
    }

    protected void UWAP_WriteShorts(UWAPSegment us, short[] sa) {
    }

    protected void UWAP_WriteStrings(UWAPSegment us, String[] sa) {
    }

    protected void UWAP_WriteBooleans(UWAPSegment us, boolean[] ba) {
    }

    protected void UWAP_WriteBytes(UWAPSegment us, byte[] ba) {
    }

    /**
     * An empty type for host objects; syscall casts decoded pointers to it and to the two types
     * below.
     */
    private static class Sprite {
    }

    private static class ImageSet {
    }

    private static class UWAPSegment {
    }

    /**
     * Loads the ETF file named by the first argument and runs the four entry functions once each,
     * in order; calling it with no argument throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        ETFFile etf = ETFFile.load(new FileInputStream(args[0]));
        GTVM vm = new GTVM();
        vm.init(etf);
        vm.execute(GTVM.INIT);
        vm.execute(GTVM.CYCLE);
        vm.execute(GTVM.PAINT);
        vm.execute(GTVM.DESTROY);
    }
}
