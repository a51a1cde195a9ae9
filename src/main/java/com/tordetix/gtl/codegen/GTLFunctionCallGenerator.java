/*
 * Turns a parsed function call into VM bytecode, and keeps the static table of system function
 * prototypes that the call lookup depends on. The table is built when the class loads: type names
 * are mapped to numeric codes, then a properties source of "id = prototype" entries is parsed into
 * FunctionPrototype records keyed by function name. generate chooses one of three paths: a call
 * through a variable when the name starts with "@", a system call when the name is in the table,
 * and otherwise a user or library function found through the GTLProgGenerator. Each path emits the
 * argument code in order and then a call instruction.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLExpression;
import com.tordetix.gtl.compiler.GTLFunctionCall;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GTLFunctionCallGenerator {

    /**
     * One system function as parsed from a prototype such as "int foo(int a, String b)".
     * returnType and paramTypes hold codes from getDataType, with -1 for a type name the map
     * lacks, and the source fields record where the entry came from.
     */
    public static class FunctionPrototype {
        public int id;
        public String name;
        public int returnType;
        public int[] paramTypes;
        public String[] paramNames;
        public String prototypeString;
        public String comments;
        public File srcFile;
        public int lineNumber;
        public int charIndex;
    }

    /**
     * Preferred config file, but a functions.properties in the working directory, the home
     * directory or c:/ replaces it whenever one of those exists.
     */
    public static File systemFunctionConfigFile = null;
    /**
     * Optional second file, loaded into the same CommentProperties after the main source.
     */
    public static File linkSystemFunctionConfigFile = null;
    /**
     * Maps a function name to its prototype. Each parse replaces the whole map rather than editing
     * it in place.
     */
    public static HashMap<String, FunctionPrototype> systemFunctions = new HashMap<String, FunctionPrototype>();

    /**
     * The file and modification times used on the last load, so that an unchanged setup can skip
     * parsing again.
     */
    private static File lastConfigFile = null;
    private static long lastConfigModifyTime = 0;
    private static File lastLinkConfigFile = null;
    private static long lastLinkConfigModifyTime = 0;

    /**
     * Maps a type name to a numeric code. Each array type's code is its element type's code plus
     * 16, e.g. int is 3 and int[] is 19.
     */
    private static HashMap dataTypeMap = new HashMap();
    private GTLProgGenerator env;
    private GTLFunctionCall node;
    private boolean directCall;

    static {
        // This must run first because parsing prototypes calls getDataType; with the order
        // swapped, every type would come out as -1.
        initDataTypeMap();
        loadSystemFunctions();
    }

    /**
     * Copies the current keys into a String array, in HashMap order and not sorted.
     */
    public static String[] listSystemFunctions() {
        Object[] arr = systemFunctions.keySet().toArray();
        String[] ret = new String[arr.length];
        System.arraycopy(arr, 0, ret, 0, arr.length);
        return ret;
    }

    private static void initDataTypeMap() {
        dataTypeMap.put("boolean", new Integer(0));
        dataTypeMap.put("byte", new Integer(1));
        dataTypeMap.put("short", new Integer(2));
        dataTypeMap.put("int", new Integer(3));
        dataTypeMap.put("Object", new Integer(4));
        dataTypeMap.put("String", new Integer(11));
        dataTypeMap.put("Sprite", new Integer(5));
        dataTypeMap.put("ImageSet", new Integer(6));
        dataTypeMap.put("Stream", new Integer(7));
        dataTypeMap.put("UWAPSegment", new Integer(8));
        dataTypeMap.put("Vector", new Integer(9));
        dataTypeMap.put("Hashtable", new Integer(10));
        dataTypeMap.put("boolean[]", new Integer(16));
        dataTypeMap.put("byte[]", new Integer(17));
        dataTypeMap.put("short[]", new Integer(18));
        dataTypeMap.put("int[]", new Integer(19));
        dataTypeMap.put("Object[]", new Integer(20));
        dataTypeMap.put("String[]", new Integer(27));
        dataTypeMap.put("Sprite[]", new Integer(21));
        dataTypeMap.put("ImageSet[]", new Integer(22));
        dataTypeMap.put("Stream[]", new Integer(23));
        dataTypeMap.put("UWAPSegment[]", new Integer(24));
        dataTypeMap.put("Vector[]", new Integer(25));
        dataTypeMap.put("Hashtable[]", new Integer(26));
    }

    /**
     * Returns -1 for any name not in the map, such as "void" or a misspelled type. generate treats
     * a return type of -1 as no return value.
     */
    public static int getDataType(String typeStr) {
        Integer ret = (Integer) dataTypeMap.get(typeStr);
        if (ret == null) return -1;
        return ret;
    }

    /**
     * Picks the main source, returns early if nothing has changed since the last load, then loads
     * the main and link files into one CommentProperties and parses it. An exception is printed to
     * standard error, and systemFunctions is left as it was unless the parse already finished.
     */
    public static void loadSystemFunctions() {
        try {
            File configFile = null;
            String home = System.getProperty("user.home");
            if (systemFunctionConfigFile != null && systemFunctionConfigFile.exists()) {
                configFile = systemFunctionConfigFile;
            }

            // These checks run after the systemFunctionConfigFile check, so any of these three
            // files takes precedence over it, in this order.
            if (new File("functions.properties").exists()) {
                configFile = new File("functions.properties");
            } else if (new File(home, "functions.properties").exists()) {
                configFile = new File(home, "functions.properties");
            } else if (new File("c:/functions.properties").exists()) {
                configFile = new File("c:/functions.properties");
            }

            if (configFile != null) {
                // The early return needs the same main file and time, and also a non-null link
                // file with the same identity and time. With no link file set, the sources are
                // loaded again on every call.
                if (lastConfigFile != null && lastConfigFile.equals(configFile) && lastConfigModifyTime == configFile.lastModified() &&
                        lastLinkConfigFile != null && lastLinkConfigFile.equals(linkSystemFunctionConfigFile) &&
                        lastLinkConfigModifyTime == lastLinkConfigFile.lastModified()) {
                    return;
                }
                lastConfigFile = configFile;
                lastConfigModifyTime = configFile.lastModified();
                lastLinkConfigFile = linkSystemFunctionConfigFile;
                if (linkSystemFunctionConfigFile != null) {
                    lastLinkConfigModifyTime = linkSystemFunctionConfigFile.lastModified();
                }
            }

            CommentProperties prop = new CommentProperties();
            InputStream is = null;
            // With no file found, the copy packaged on the classpath is used. The cache check
            // above never applies to it, because it only runs when configFile is set.
            if (configFile == null) {
                String resName = "/com/tordetix/gtl/codegen/functions.properties";
                is = GTLFunctionCallGenerator.class.getResourceAsStream(resName);
                prop.load(is);
                is.close();
            } else {
                prop.load(configFile);
            }

            if (linkSystemFunctionConfigFile != null && linkSystemFunctionConfigFile.exists()) {
                prop.load(linkSystemFunctionConfigFile);
            }

            loadSystemFunctions(prop);

        } catch (Exception e) {
            System.err.println("载入系统函数定义文件错误：" + e);
        }
    }

    /**
     * Each key is a function id and each value is a prototype. An entry whose value doesn't match
     * the pattern is dropped without a message, and an entry whose parameters don't split into a
     * type and a name is reported and dropped. A later entry with the same function name replaces
     * an earlier one, in the order getKeys returns them.
     */
    public static void loadSystemFunctions(CommentProperties props) {
        String[] keys = props.getKeys();
        HashMap<String, FunctionPrototype> newFuncs = new HashMap<String, FunctionPrototype>();
        for (int i = 0; i < keys.length; i++) {
            String keyStr = keys[i];
            String valueStr = props.getValue(keyStr);

            FunctionPrototype newObj = new FunctionPrototype();
            // Keys are decimal, or hexadecimal with a 0x or 0X prefix, e.g. "0x1F" and "31" both
            // give id 31.
            if (!keyStr.startsWith("0x") && !keyStr.startsWith("0X")) {
                newObj.id = Integer.parseInt(keyStr);
            } else {
                newObj.id = Integer.parseInt(keyStr.substring(2), 16);
            }
            newObj.prototypeString = valueStr;
            newObj.comments = props.getComments(keyStr);
            newObj.srcFile = props.getFile(keyStr);
            newObj.lineNumber = props.getLineNum(keyStr);
            newObj.charIndex = props.getCharIndex(keyStr);

            // Group 1 is the first non-space run (the return type), group 2 is everything up to
            // the "(" (the name), and group 3 is the text inside the parentheses.
            String pattern = "(\\S+)\\s+([^\\(]+)\\(([^\\)]*)\\)";
            Pattern pat = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher mat = pat.matcher(valueStr);
            try {
                if (mat.find()) {
                    String retType = mat.group(1).trim();
                    String funcName = mat.group(2).trim();
                    String paramList = mat.group(3).trim();
                    newObj.returnType = getDataType(retType);
                    newObj.name = funcName;
                    String[] paramDefs = paramList.split(",");
                    // Splitting an empty string yields one empty element, which would be read as a
                    // parameter; this turns "()" into zero parameters.
                    if (paramList.length() == 0) {
                        paramDefs = new String[0];
                    }
                    newObj.paramTypes = new int[paramDefs.length];
                    newObj.paramNames = new String[paramDefs.length];
                    try {
                        for (int j = 0; j < paramDefs.length; j++) {
                            // Each parameter must be a type and a name separated by a single
                            // space, e.g. "int a" gives type 3 and name a. A lone type makes
                            // sec[1] throw, and the catch then skips the whole entry.
                            String[] sec = paramDefs[j].trim().split(" ");
                            newObj.paramTypes[j] = getDataType(sec[0].trim());
                            newObj.paramNames[j] = sec[1].trim();
                        }
                    } catch (Exception e) {
                        System.out.println("Invalid syscall format >" + Arrays.toString(paramDefs) + "<");
                        continue;
                    }
                    newFuncs.put(newObj.name, newObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The table is swapped in only after every key is processed, so a partly built table is
        // never visible through this field.
        systemFunctions = newFuncs;
    }


    /**
     * Default form: the call's value is used by an enclosing expression.
     */
    public GTLFunctionCallGenerator(GTLProgGenerator env, GTLFunctionCall node) {
        this.env = env;
        this.node = node;
        directCall = false;
    }

    /**
     * cantReturn set to true marks a call used as a statement, whose result is discarded. generate
     * then rejects system functions that return a value, and from version 4 it also rejects such
     * user functions.
     */
    public GTLFunctionCallGenerator(GTLProgGenerator env, GTLFunctionCall node, boolean cantReturn) {
        this.env = env;
        this.node = node;
        this.directCall = cantReturn;
    }


    /**
     * Generates code for the argument at index. The index must be below the number of argument
     * expressions, which checkParamCount ensures on the system and user paths.
     */
    private byte[] getVarParam(int index) throws CodeGenException {
        Node[] params = GTLProgGenerator.findChildren(node, GTLExpression.class);
        GTLExpression expr = (GTLExpression) params[index];
        return new GTLExpressionGenerator(env, expr).generate();
    }

    /**
     * Compares the number of argument expressions with the expected count and throws on too many
     * or too few.
     */
    private void checkParamCount(int count) throws CodeGenException {
        Node[] params = GTLProgGenerator.findChildren(node, GTLExpression.class);
        if (params.length > count) {
            throw new CodeGenException(node.funcName, "Too many parameters in function " + node.funcName.image + "!");
        } else if (params.length < count) {
            throw new CodeGenException(node.funcName, "Missing parameter in function " + node.funcName.image + "!");
        }
    }

    /**
     * Returns a new array holding buf1 followed by buf2. generate grows its output this way, one
     * piece at a time.
     */
    private byte[] merge(byte[] buf1, byte[] buf2) {
        byte[] ret = new byte[buf1.length + buf2.length];
        System.arraycopy(buf1, 0, ret, 0, buf1.length);
        System.arraycopy(buf2, 0, ret, buf1.length, buf2.length);
        return ret;
    }

    /**
     * System functions are checked before user and library functions, so a user function with a
     * system function's name is never reached.
     */
    public byte[] generate() throws CodeGenException {
        String name = node.funcName.image;
        byte[] retcode = new byte[0];
        // "@name" calls through the variable name. The arguments come first, then the variable's
        // value, then CALLPTR with the argument count.
        if (name.startsWith("@")) {
            // indirect call.
            if (env.getETF().languageVersion < 1) {
                throw new CodeGenException(node.funcName, "VERSION 0 doesn't support function pointer.");
            }
            // This path does not check the argument count. It emits code for every argument given
            // and passes that count to CALLPTR.
            Node[] params = GTLProgGenerator.findChildren(node, GTLExpression.class);
            for (int i = 0; i < params.length; i++) {
                retcode = merge(retcode, getVarParam(i));
            }
            GTLProgGenerator.VariableDef vardef = env.findVariable(name.substring(1));
            if (vardef == null) {
                throw new CodeGenException(node.funcName, "Symbol not found: " + name.substring(1));
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                vardef.generateLoadCode(dos);
                dos.flush();
                retcode = merge(retcode, bos.toByteArray());
            } catch (IOException e) {
            }

            byte[] callcode = new byte[2];
            callcode[0] = GTVMConstants.CALLPTR;
            callcode[1] = (byte) params.length;
            retcode = merge(retcode, callcode);
        } else {
            FunctionPrototype sysFuncDef = systemFunctions.get(name);
            if (sysFuncDef != null) {
                // system call.
                checkParamCount(sysFuncDef.paramTypes.length);
                // A statement call must not return a value, and an expression call must return
                // one. A returnType of -1 means the function returns nothing.
                if (directCall && sysFuncDef.returnType != -1) {
                    throw new CodeGenException(node.funcName, "Return value isn't handled: " + node.funcName.image + "!");
                }
                if (sysFuncDef.returnType == -1 && !directCall) {
                    throw new CodeGenException(node.funcName, "Return value undefined: " + node.funcName.image + "!");
                }
                for (int i = 0; i < sysFuncDef.paramTypes.length; i++) {
                    retcode = merge(retcode, getVarParam(i));
                }
                byte[] callcode = generateSyscallCode(sysFuncDef, env.getETF().languageVersion);
                retcode = merge(retcode, callcode);

            } else {
                // User functions are looked up before library functions, so a user function hides
                // a library function of the same name.
                GTLProgGenerator.FunctionDef userFuncDef = env.findUserFunction(name);
                if (userFuncDef == null) {
                    userFuncDef = env.findLibFunction(name);
                }
                if (userFuncDef != null) {
                    // From version 4, returnType VM_VOID marks a void function, and the same
                    // result-use rule as for system calls applies.
                    if (env.getETF().languageVersion >= 4) {
                        if (userFuncDef.returnType != GTVMConstants.VM_VOID && directCall) {
                            throw new CodeGenException(node.funcName, "Return value isn't handled: " + node.funcName.image + "!" + "(for Version4 only)");
                        }
                        if (userFuncDef.returnType == GTVMConstants.VM_VOID && !directCall) {
                            throw new CodeGenException(node.funcName, "Return value undefined: " + node.funcName.image + "!" + "(for Version4 only)");
                        }
                    }
                    // user function call.
                    checkParamCount(userFuncDef.params.size());
                    // Records the call under the function's name and token, split by whether it is
                    // a statement or an expression call.
                    if (directCall) {
                        env.addDirectCalledFunc(name, node.funcName);
                    } else {
                        env.addIndirectCalledFunc(name, node.funcName);
                    }
                    for (int i = 0; i < userFuncDef.params.size(); i++) {
                        retcode = merge(retcode, getVarParam(i));
                    }
                    // Layout is CALL, the argument count, then the 16-bit function id at offsets 2
                    // and 3.
                    byte[] callcode = new byte[4];
                    callcode[0] = GTVMConstants.CALL;
                    callcode[1] = (byte) userFuncDef.params.size();
                    GTLProgGenerator.setShort(callcode, 2, (short) userFuncDef.id);
                    retcode = merge(retcode, callcode);
                } else {
                    throw new CodeGenException(node.funcName, "Unknown function: " + name);
                }
            }
        }
        return retcode;
    }

    /**
     * Layout is SYSCALL, the 16-bit id at offsets 1 and 2, the argument count at 3, and the
     * return byte at 4. Before version 4, the return byte is only a 1 or 0 has-return flag.
     */
    public static byte[] generateSyscallCode(FunctionPrototype func, byte languageVersion) {
        byte[] callcode = new byte[5];
        callcode[0] = GTVMConstants.SYSCALL;
        GTLProgGenerator.setShort(callcode, 1, (short) func.id);
        // The argument count is cast to a byte, so it only fits up to 127 parameters as a signed
        // value.
        callcode[3] = (byte) func.paramTypes.length;
        if (languageVersion >= 4) {
            // From version 4 this byte carries the return type code, or VM_VOID when there is
            // none, e.g. a function returning int gives 3.
            callcode[4] = (func.returnType == -1) ? (byte) GTVMConstants.VM_VOID : (byte) func.returnType;
        } else {
            callcode[4] = (func.returnType == -1) ? (byte) 0 : (byte) 1;
        }
        return callcode;
    }


}
