package com.tordetix.gtl.decompiler;

import com.tordetix.gtl.codegen.GTLProgGenerator;
import com.tordetix.gtl.compiler.LongUTFDataInputStream;
import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.etf.ETFFunction;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class GTLDeCompiler implements GTVMConstants {
  private ETFDebugInfo debugInfo;
  private PrintWriter out;

  /**
   * Lines printed so far. When an instruction is printed, this equals the zero-based index of its
   * line.
   */
  private int lineNum;
  private short lastAddr;

  /**
   * Indexed by type code: 0–11 are scalar and object types and 16–27 are their array forms (code +
   * 16). Codes 12–15 and 28–31 are blank.
   */
  public static final String[] TYPE_NAMES = { "boolean", "byte", "short",
      "int", "Object", "Sprite", "ImageSet", "Stream", "UWAPSegment", "Vector",
      "Hashtable", "String", "", "", "", "", "boolean[]", "byte[]", "short[]",
      "int[]", "Object[]", "Sprite[]", "ImageSet[]", "Stream[]",
      "UWAPSegment[]", "Vector[]", "Hashtable[]", "String[]", "", "", "", "" };

  public ETFDebugInfo decompile(File etfFile) throws DecompileException,
      IOException {
    InputStream fis = null;
    ETFFile etf;
    try {
      // For gzip input, fis is reassigned to the GZIP wrapper, so the finally closes the wrapper
      // and, through it, the file stream. If the gzip header is bad, the constructor throws while
      // fis still holds the raw stream, which then gets closed.
      if (etfFile.getName().endsWith(".gz")) // unzip the file
        etf = ETFFile.load(fis = new GZIPInputStream(fis = new FileInputStream(etfFile)));
      else
        etf = ETFFile.load(fis = new FileInputStream(etfFile));
    } catch (IOException e) {
      throw e;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
        }
      }
    }
    // Cleared so the finally below only closes a stream opened for the .etd file.
    fis = null;
    debugInfo = new ETFDebugInfo(etf);
    StringWriter sw = new StringWriter(3000);
    out = new PrintWriter(sw, true);
    // Counting restarts at zero before the header is printed, so recorded line numbers index into
    // this listing.
    lineNum = 0;
    decompile();
    out.close();
    debugInfo.asmContent = sw.toString();

    // Example: /x/task.etf and /x/Task.ETF.gz map to /x/task.etd and /x/Task.etd, because the
    // suffix test ignores case.
    String etd = etfFile.getAbsolutePath();
    if (etd.toLowerCase().endsWith(".etf"))
      etd = etd.substring(0, etd.length() - 4) + ".etd";
    else if (etd.toLowerCase().endsWith(".etf.gz"))
      etd = etd.substring(0, etd.length() - 7) + ".etd";
    // Without a .etd file, line numbers come from the generated listing, the maps stay empty, and
    // mainFile, referFiles and lineMapping stay null.
    if (!new File(etd).exists())
      return debugInfo; // ETD file not existing is acceptable

    try {
      // The .etd fields are read strictly in sequence with no markers: listing text, line tables,
      // globals, functions, structs, file names, then the line mapping.
      fis = new FileInputStream(etd);
      LongUTFDataInputStream dis = new LongUTFDataInputStream(fis);
      debugInfo.asmContent = dis.readUTF();
      int count = dis.readInt();
      // The function count must equal the ETF's, and each per-function count must equal that
      // function's bytecode length, so every index into lineNums stays valid.
      if (count != debugInfo.lineNumTable.length)
        throw new DecompileException("ETD doesn't match ETF! " + etf.taskName);
      for (int i = 0; i < count; i++) {
        int[] lineNums = (int[]) debugInfo.lineNumTable[i];
        int lineCount = dis.readInt();
        if (lineCount != lineNums.length)
          throw new DecompileException("ETD doesn't match ETF! " + etf.taskName);
        for (int j = 0; j < lineCount; j++) {
          // Values range from 0 to 65535, so a stored 0xFFFF reads as 65535 rather than -1.
          lineNums[j] = dis.readShort() & 0xffff; // unsigned
        }
      }

      count = dis.readInt();
      // Replaces the constructor's empty map. Globals are keyed by address, so a later record with
      // the same address overwrites an earlier one.
      debugInfo.globalVariables = new HashMap<Integer, ETFDebugInfo.VariableDef>();
      for (int i = 0; i < count; i++) {
        // Each variable record holds int type, UTF name, UTF type name, int function ID and int
        // address; parameters, locals and struct members reuse this layout.
        ETFDebugInfo.VariableDef var = new ETFDebugInfo.VariableDef();
        var.type = dis.readInt();
        var.name = dis.readUTF();
        var.typeName = dis.readUTF();
        var.functionID = dis.readInt();
        var.address = dis.readInt();
        debugInfo.globalVariables.put(new Integer(var.address), var);
      }

      count = dis.readInt();
      debugInfo.userFunctions = new HashMap<Integer, ETFDebugInfo.FunctionDef>();
      for (int i = 0; i < count; i++) {
        ETFDebugInfo.FunctionDef func = new ETFDebugInfo.FunctionDef();
        func.id = dis.readInt();
        func.name = dis.readUTF();
        func.returnType = dis.readInt();
        // Parameters keep their file order in a list, while locals are keyed by address.
        func.params = new ArrayList<ETFDebugInfo.VariableDef>();
        int count2 = dis.readInt();
        for (int j = 0; j < count2; j++) {
          ETFDebugInfo.VariableDef param = new ETFDebugInfo.VariableDef();
          param.type = dis.readInt();
          param.name = dis.readUTF();
          param.typeName = dis.readUTF();
          param.functionID = dis.readInt();
          param.address = dis.readInt();
          func.params.add(param);
        }

        // read local variables
        func.localVariables = new HashMap<Integer, ETFDebugInfo.VariableDef>();
        count2 = dis.readInt();
        for (int j = 0; j < count2; j++) {
          ETFDebugInfo.VariableDef param = new ETFDebugInfo.VariableDef();
          param.type = dis.readInt();
          param.name = dis.readUTF();
          param.typeName = dis.readUTF();
          param.functionID = dis.readInt();
          param.address = dis.readInt();
          func.localVariables.put(new Integer(param.address), param);
        }

        // Functions are keyed by ID, so a duplicate ID replaces the earlier definition.
        debugInfo.userFunctions.put(new Integer(func.id), func);
      }

      // read struct definitions
      count = dis.readInt();
      debugInfo.structDefs = new HashMap<String, ETFDebugInfo.StructDef>();
      for (int i = 0; i < count; i++) {
        ETFDebugInfo.StructDef newst = new ETFDebugInfo.StructDef();
        // Struct records put the name and parent name before the int type ID, unlike variable
        // records.
        newst.name = dis.readUTF();
        newst.parentName = dis.readUTF();
        newst.typeID = dis.readInt();
        newst.members = new ArrayList<ETFDebugInfo.VariableDef>();
        int count2 = dis.readInt();
        for (int j = 0; j < count2; j++) {
          ETFDebugInfo.VariableDef param = new ETFDebugInfo.VariableDef();
          param.type = dis.readInt();
          param.name = dis.readUTF();
          param.typeName = dis.readUTF();
          param.functionID = dis.readInt();
          param.address = dis.readInt();
          newst.members.add(param);
        }

        debugInfo.structDefs.put(newst.name, newst);
      }

      // read file info
      debugInfo.mainFile = dis.readUTF();
      debugInfo.referFiles = new String[dis.readInt()];
      for (int i = 0; i < debugInfo.referFiles.length; i++) {
        debugInfo.referFiles[i] = dis.readUTF();
      }
      int lineCount = dis.readInt();
      debugInfo.lineMapping = new int[lineCount][2];
      for (int i = 0; i < lineCount; i++) {
        // Column 0 ranges from 0 to 255 and column 1 from 0 to 65535 because both are masked as
        // unsigned.
        debugInfo.lineMapping[i][0] = dis.readByte() & 0xff;
        debugInfo.lineMapping[i][1] = dis.readShort() & 0xffff;
      }
    } catch (IOException e) {
      throw e;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
        }
      }
    }

    return debugInfo;
  }

  public static String readDigest(File etdFile) {
    if (etdFile.exists() == false)
      return null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(etdFile);
      LongUTFDataInputStream dis = new LongUTFDataInputStream(fis);
      return dis.readUTF();
    } catch (IOException e) {
      return null;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  /**
   * Picks the prefix from the top bit and keeps only the low 12 bits; functionID is not consulted.
   * Example: 0x00000010 gives g16, 0x80000005 gives l5, and 0x00001010 also gives g16.
   */
  private String findSymbol(int addr, int functionID) {
    if ((addr & 0x80000000) == 0)
      return "g" + (addr & 0x00000FFF); // global stack
    else
      return "l" + (addr & 0x00000FFF); // local stack
  }

  /**
   * Steps through every function's bytecode with getNextEIP. For LOAD, SAVE, ALOAD and ASAVE it
   * reads the int starting four bytes before the opcode, then advances one byte.
   */
  private void findSymbols() {
    for (int i = 0; i < debugInfo.functions.length; i++) {
      byte[] code = debugInfo.functions[i].bytecode;
      int ptr = 0;
      while (ptr < code.length) {
        switch (code[ptr]) {
        case LOAD:
        case SAVE:
        case ALOAD:
        case ASAVE:
          int addr = GTLProgGenerator.getInt(code, ptr - 4);
          if ((addr & 0x80000000) == 0) { // global variable
            findSymbol(addr, -1);
          }
          ++ptr;
          break;
        default:
          ptr = GTLProgGenerator.getNextEIP(code, ptr);
        }
      }
    }
  }

  /**
   * Same walk over a single function, naming only addresses with the top bit set.
   */
  private void findSymbolsInFunc(int functionID) {
    byte[] code = debugInfo.functions[functionID].bytecode;
    int ptr = 0;
    while (ptr < code.length) {
      switch (code[ptr]) {
      case LOAD:
      case SAVE:
      case ALOAD:
      case ASAVE:
        int addr = GTLProgGenerator.getInt(code, ptr - 4);
        if ((addr & 0x80000000) != 0) { // local variable
          findSymbol(addr, functionID);
        }
        ++ptr;
        break;
      default:
        ptr = GTLProgGenerator.getNextEIP(code, ptr);
      }
    }
  }

  /**
   * Always yields four uppercase hex digits. A negative short is sign-extended to eight digits and
   * only the last four are kept. Example: 0x1A gives 0x001A, and (short) -1 gives FFFFFFFF,
   * trimmed to 0xFFFF.
   */
  private static String toHex(short value) {
    String s = Integer.toHexString(value).toUpperCase();
    if (s.length() <= 4) {
      while (s.length() < 4) {
        s = "0" + s;
      }
    } else
      s = s.substring(s.length() - 4);
    return "0x" + s;
  }

  /**
   * Escapes backslash, quote, tab, newline and carriage return so the text fits on one quoted
   * listing line. An embedded newline would otherwise add a line that lineNum does not count.
   * Example: a tab becomes a backslash followed by t.
   */
  public static String reverseConv(String msg) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < msg.length(); i++) {
      switch (msg.charAt(i)) {
      case '\\':
        buf.append("\\\\");
        break;
      case '"':
        buf.append("\\\"");
        break;
      case '\t':
        buf.append("\\t");
        break;
      case '\n':
        buf.append("\\n");
        break;
      case '\r':
        buf.append("\\r");
        break;
      default:
        buf.append(msg.charAt(i));
        break;
      }
    }
    return buf.toString();
  }

  /**
   * Codes outside 0–31 throw ArrayIndexOutOfBoundsException, and codes 12–15 and 28–31 give an
   * empty name.
   */
  public static String getTypeName(int type) {
    return TYPE_NAMES[type];
  }

  /**
   * Prints the header directives and an empty DATA block, then one FUNCTION block per function.
   * Functions are named funcN, with parameters paramN typed from paramTypes.
   */
  private void decompile() throws DecompileException {
    out.println("VERSION " + debugInfo.languageVersion + ";");
    ++lineNum;
    out.println("ID " + debugInfo.taskID + ";");
    ++lineNum;
    out.println("ATTRIBUTE " + debugInfo.taskAttr + ";");
    ++lineNum;
    out.println("NAME \"" + reverseConv(debugInfo.taskName) + "\";");
    ++lineNum;
    out.println("DESCRIPTION \"" + reverseConv(debugInfo.taskDesc) + "\";");
    ++lineNum;

    out.println();
    ++lineNum;

    out.println("DATA");
    ++lineNum;
    out.println("{");
    ++lineNum;

    findSymbols();

    // decompile variable definitions
    // Variable lines are neglected

    out.println("}");
    ++lineNum;

    // decompile each function
    for (int i = 0; i < debugInfo.functions.length; i++) {
      out.println();
      ++lineNum;
      ETFFunction funcDef = debugInfo.functions[i];
      out.print("FUNCTION func" + i + "(");
      for (int j = 0; j < funcDef.paramTypes.length; j++) {
        if (j > 0)
          out.print(", ");
        out.print(getTypeName(funcDef.paramTypes[j]));
        out.print(" param" + j);
      }
      out.println(")");
      ++lineNum;
      out.println("{");
      ++lineNum;
      findSymbolsInFunc(i);

      // output the bytecode
      byte[] code = funcDef.bytecode;
      int[] lineNumT = (int[]) debugInfo.lineNumTable[i];
      int ptr = 0;
      while (ptr < code.length) {
        // The offset prints without the 0x prefix, so offset 26 prints as "001A: ". Offsets above
        // 0xFFFF keep only their low four digits.
        out.print(toHex((short) ptr).substring(2) + ": ");
        byte instruction = code[ptr];
        int instlen = GTLProgGenerator.getNextEIP(code, ptr) - ptr;
        // output corresponded line number for all bytes of the instruction
        for (int j = ptr; j < ptr + instlen; j++) {
          // Example: the first instruction of the first function maps to 12, after nine header
          // lines plus a blank line, the FUNCTION line and "{".
          lineNumT[j] = lineNum;
        }
        byte[] param = new byte[instlen - 1];
        System.arraycopy(code, ptr + 1, param, 0, instlen - 1);
        ptr += instlen;
        decompileInstruction(instruction, param, i);
      }

      // Prints the end offset with nothing after it, e.g. "0040: " for a 64-byte function.
      out.println(toHex((short) ptr).substring(2) + ": ");
      ++lineNum;

      out.println("}");
      ++lineNum;
    } // end for i function
  }

  /**
   * Prints one mnemonic line, decoding operands from param at fixed offsets. Addresses go through
   * findSymbol, jump targets through toHex, and single bytes print as signed numbers.
   */
  private void decompileInstruction(byte code, byte[] param, int functionID) {
    switch (code) {
    case ADD:
      out.println("ADD");
      break;
    case SUB:
      out.println("SUB");
      break;
    case MUL:
      out.println("MUL");
      break;
    case DIV:
      out.println("DIV");
      break;
    case MOD:
      out.println("MOD");
      break;
    case AND:
      out.println("AND");
      break;
    case OR:
      out.println("OR");
      break;
    case ANDB:
      out.println("ANDB");
      break;
    case ORB:
      out.println("ORB");
      break;
    case LSHIFT:
      out.println("LSHIFT");
      break;
    case RSHIFT:
      out.println("RSHIFT");
      break;
    case INCV:
      out.println("INCV " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case ADDV8:
      // The address is at offset 0 and the byte at offset 4; a byte of 0xFF prints as -1.
      out.println("ADDV8 " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", " + param[4]);
      break;
    case SUBV8:
      out.println("SUBV8 " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", " + param[4]);
      break;
    case EQ:
      out.println("EQ");
      break;
    case GT:
      out.println("GT");
      break;
    case LT:
      out.println("LT");
      break;
    case EQ8:
      out.println("EQ8 " + param[0]);
      break;
    case GT8:
      out.println("GT8 " + param[0]);
      break;
    case LT8:
      out.println("LT8 " + param[0]);
      break;
    case NE8:
      out.println("NE8 " + param[0]);
      break;
    case INCVS:
      out.println("INCVS " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case ADDV8S:
      out.println("ADDV8S " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", " + param[4]);
      break;
    case SUBV8S:
      out.println("SUBV8S " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", " + param[4]);
      break;
    case LOADVS:
      out.println("LOADVS " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case SAVEVS:
      out.println("SAVEVS " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case DUP:
      out.println("DUP " + param[0]);
      break;
    case JMP:
      // The 16-bit target prints in 0x-prefixed hex, matching the offsets shown at the start of
      // each listing line.
      out.println("JMP " + toHex(GTLProgGenerator.getShort(param, 0)));
      break;
    case JEQ:
      out.println("JEQ " + toHex(GTLProgGenerator.getShort(param, 0)));
      break;
    case JNE:
      out.println("JNE " + toHex(GTLProgGenerator.getShort(param, 0)));
      break;
    case CALL:
      // The function number is the short at offset 1, so operand byte 0 is not printed.
      out.println("CALL func" + GTLProgGenerator.getShort(param, 1));
      break;
    case RET:
      out.println("RET");
      break;
    case VRET:
      out.println("VRET");
      break;
    case SYSCALL:
      out.println("SYSCALL " + GTLProgGenerator.getShort(param, 0));
      break;
    case ALOAD8:
      out.println("ALOAD8 " + param[0]);
      break;
    case ASAVE8:
      out.println("ASAVE8 " + param[0]);
      break;
    case STLOAD8:
      out.println("STLOAD8 " + param[0]);
      break;
    case STSAVE8:
      out.println("STSAVE8 " + param[0]);
      break;
    case TSWITCH:
      out.println("TSWITCH");
      break;
    case LSWITCH:
      out.println("LSWITCH");
      break;
    case CALLPTR:
      out.println("CALLPTR");
      break;
    case LOAD:
      out.println("LOAD " + findSymbol(lastAddr, functionID));
      break;
    case SAVE:
      out.println("SAVE " + findSymbol(lastAddr, functionID));
      break;
    case LOAD32:
      out.println("LOAD32 " + GTLProgGenerator.getInt(param, 0));
      break;
    case LOAD16:
      out.println("LOAD16 " + GTLProgGenerator.getShort(param, 0));
      break;
    case LOAD8:
      out.println("LOAD8 " + param[0]);
      break;
    case ALOAD:
      out.println("ALOAD");
      break;
    case ASAVE:
      out.println("ASAVE");
      break;
    case ALLOC:
      out.println("ALLOC " + param[0]);
      break;
    case FREE:
      out.println("FREE");
      break;
    case STALLOC:
      out.println("STALLOC");
      break;
    case STLOAD:
      out.println("STLOAD");
      break;
    case STSAVE:
      out.println("STSAVE");
      break;
    case LOADV:
      out.println("LOADV " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case SAVEV:
      out.println("SAVEV " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case LOADFUNC:
      out.println("LOADFUNC " + GTLProgGenerator.getShort(param, 0));
      break;
    case LOADVS3:
      out.println("LOADVS3 " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", "
          + findSymbol(GTLProgGenerator.getInt(param, 4), functionID) + ", "
          + findSymbol(GTLProgGenerator.getInt(param, 8), functionID));
      break;
    case LOADVS2:
      out.println("LOADVS2 " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", "
          + findSymbol(GTLProgGenerator.getInt(param, 4), functionID));
      break;
    case LOAD88:
      out.println("LOAD8 " + param[0] + ", " + param[1]);
      break;
    case LOAD8VS:
      // The byte operand is at offset 0 and the address starts at offset 1.
      out.println("LOAD8VS " + param[0] + ", " + findSymbol(GTLProgGenerator.getInt(param, 1), functionID));
      break;
    case LOADVS8:
      out.println("LOADVS8 " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", " + param[4]);
      break;
    case SYSCALLSAVEVS:
      // The syscall number is the short at offset 0, and the address is read from offset 4.
      out.println("SYSCALLSAVEVS " + GTLProgGenerator.getShort(param, 0) + ","
          + findSymbol(GTLProgGenerator.getInt(param, 4), functionID));
      break;
    case LOADVSSTLOAD8:
      out.println("LOADVSSTLOAD8 " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID) + ", " + param[4]);
      break;
    case LOAD8VSSTLOAD8:
      // The operands are a byte at 0, an address at 1, and a byte at 5.
      out.println("LOAD8VSSTLOAD8 " + param[0] + ", " + findSymbol(GTLProgGenerator.getInt(param, 1), functionID)
          + ", " + param[5]);
      break;
    case LOADVSADDALOAD:
      out.println("LOADVSADDALOAD " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    case LOADVSALOAD:
      out.println("LOADVSALOAD " + findSymbol(GTLProgGenerator.getInt(param, 0), functionID));
      break;
    }
    // One increment per call, matching each case's single println.
    ++lineNum;
  }

  public static void main(String[] args) {
    try {
      File input = new File(args[0]);
      ETFDebugInfo info = new GTLDeCompiler().decompile(input);
      System.out.println(info.asmContent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
