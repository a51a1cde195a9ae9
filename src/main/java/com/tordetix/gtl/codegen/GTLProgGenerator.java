/*
 * Builds the ETF image of one GTL program or library from its parse tree, and keeps the symbol
 * tables that the per-node generators share. generate drives the work in order: header generators,
 * struct definitions, the data segment, then two passes over the functions, and finally the ETF
 * tables. The function passes register every prototype first and generate the bodies second. The
 * node generators call back into this object to intern strings, add variables, functions and
 * structs, and record how calls use their results. addLocalVariable works on currentFunction,
 * which generate sets around each body. Libraries passed to the constructor are already generated,
 * and their functions are reached through library-qualified ids.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLAttribute;
import com.tordetix.gtl.compiler.GTLDataSeg;
import com.tordetix.gtl.compiler.GTLFunctionDef;
import com.tordetix.gtl.compiler.GTLID;
import com.tordetix.gtl.compiler.GTLLibrary;
import com.tordetix.gtl.compiler.GTLParserConstants;
import com.tordetix.gtl.compiler.GTLProg;
import com.tordetix.gtl.compiler.GTLStructDef;
import com.tordetix.gtl.compiler.GTLTaskDesc;
import com.tordetix.gtl.compiler.GTLTaskName;
import com.tordetix.gtl.compiler.GTLVersion;
import com.tordetix.gtl.compiler.Node;
import com.tordetix.gtl.compiler.Token;
import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.etf.ETFFunction;
import com.tordetix.gtl.etf.ETFStruct;
import com.tordetix.gtl.gtvm.GTVM;
import com.tordetix.gtl.gtvm.GTVMConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * 整个GTL程序的代码生成器。每个被编译的文件一个实例，持有正在生成的ETF文件和符号表。
 */
public class GTLProgGenerator
{
    /**
     * 入口函数，依次占用函数编号0-3。
     */
    private static final String[] ENTRY_FUNCTIONS = { "init", "cycle", "paint", "destroy" };

    /**
     * 版本1起，表达式中的&&和||使用短路求值。
     */
    public static boolean supportShortCircuit = true;

    /**
     * A global, parameter, local or struct member entry, whose address holds the bit layout that
     * the load and save code below encode.
     */
    public static class VariableDef
    {
        public int type;
        public String name;
        /**
         * May be null; the debug writer writes an empty string in its place.
         */
        public String typeName;
        /**
         * Bit 31 marks a parameter or local slot and bit 30 a pointer; the rest is the index.
         */
        public int address;

        /**
         * Every type code above VM_INT counts as a pointer, so the order of the VM type constants
         * decides this.
         */
        public boolean isPointer()
        {
            return type > GTVMConstants.VM_INT;
        }

        /**
         * Globals load with LOADV, and parameters and locals with LOADVS; both flag bits are
         * masked off, so 0xC0000003 emits LOADVS 3.
         */
        public void generateLoadCode(DataOutputStream dos) throws IOException
        {
            if((address & 0x80000000) == 0)
                dos.writeByte(GTVMConstants.LOADV);
            else
                dos.writeByte(GTVMConstants.LOADVS);
            dos.writeInt(address & 0x3FFFFFFF);
        }

        /**
         * A pointer is saved through LOAD32 with the full address and SAVE, so that the VM moves a
         * temporary object into a slot of its own.
         */
        public void generateSaveCode(DataOutputStream dos) throws IOException
        {
            if(isPointer()){
                dos.writeByte(GTVMConstants.LOAD32);
                dos.writeInt(address);
                dos.writeByte(GTVMConstants.SAVE);
            }else if((address & 0x80000000) == 0){
                // Non-pointer globals have neither flag bit set, so the address is already the
                // bare index.
                dos.writeByte(GTVMConstants.SAVEV);
                dos.writeInt(address);
            }else{
                dos.writeByte(GTVMConstants.SAVEVS);
                dos.writeInt(address & 0x3FFFFFFF);
            }
        }
    }

    /**
     * Signature and scope of one function; for this file's functions, id indexes etf.functions and
     * lineNumTables.
     */
    public static class FunctionDef
    {
        public int id;
        public String name;
        public int returnType;
        public String returnTypeName;
        public boolean isCallback;
        public ArrayList<VariableDef> params;
        /**
         * Locals by name; their slot index continues after the parameters, in the order
         * addLocalVariable added them.
         */
        public HashMap<String, VariableDef> localVariables;
    }

    /**
     * A struct type; markAsAncestor keeps each member's address index equal to its position in
     * members.
     */
    public static class StructDef
    {
        public String name;
        public String parentName;
        public int typeID;
        public ArrayList<VariableDef> members;
        /**
         * Set once by markAsAncestor, so the type ID member is inserted only once.
         */
        private boolean isAncestor;

        /**
         * Linear search by name; the first match wins, and null means no such member.
         */
        public VariableDef findMember(String name)
        {
            for(int i = 0; i < members.size(); i++){
                if(members.get(i).name.equals(name))
                    return members.get(i);
            }
            return null;
        }

        /**
         * 标记为被继承的根结构体：在最前面插入类型ID成员，其余成员地址后移一位。
         */
        public void markAsAncestor()
        {
            if(isAncestor)
                return;
            isAncestor = true;
            VariableDef typeIDVar = new VariableDef();
            typeIDVar.type = GTVMConstants.VM_INT;
            typeIDVar.name = "$$TYPEID$$";
            typeIDVar.address = 0;
            members.add(0, typeIDVar);
            for(int i = 1; i < members.size(); i++){
                VariableDef mem = members.get(i);
                // Bit 30 is kept and the index becomes the new list position: a at 0 and pointer b
                // at 0x40000001 become 1 and 0x40000002.
                mem.address = (mem.address & 0x40000000) | i;
            }
        }

        public boolean hasTypeID()
        {
            // A struct carries the type ID slot if it is a marked root, names a parent, or has a
            // nonzero type ID; makeStructId starts at 1, so 0 means none.
            return isAncestor || parentName != null || typeID != 0;
        }
    }

    /**
     * Set by generate when the tree has a library node; a library reserves no entry ids.
     */
    public boolean isLibrary = false;

    private ETFFile etf = new ETFFile();
    /**
     * String table in first-use order; findString returns indexes into it, and generate copies it
     * to etf.stringTable.
     */
    private ArrayList<String> strings = new ArrayList<String>();
    /**
     * Globals in declaration order; a global's position is its heap slot, so etf.heapSize and
     * heapDataType follow this list.
     */
    private ArrayList<VariableDef> globals = new ArrayList<VariableDef>();
    private ArrayList<FunctionDef> userFunctions = new ArrayList<FunctionDef>();
    private HashMap<String, FunctionDef> userFunctionMap = new HashMap<String, FunctionDef>();
    private HashMap<String, FunctionDef> libFunctions = new HashMap<String, FunctionDef>();
    /**
     * Maps each imported function to the library generator that defines it, so its return value is
     * checked against that library's records.
     */
    private HashMap<String, GTLProgGenerator> libFunctionOwners = new HashMap<String, GTLProgGenerator>();
    private ArrayList<StructDef> structDefs = new ArrayList<StructDef>();
    /**
     * Function whose body is being generated, null outside generate's body pass; addLocalVariable
     * needs it set.
     */
    private FunctionDef currentFunction;
    /**
     * Starts at 1 so that a type ID of 0 can mean none.
     */
    private int nextStructId = 1;
    /**
     * Next id for non-entry functions; generate sets it before the prototype pass, and its final
     * value sizes etf.functions.
     */
    private int nextFunctionId;
    /**
     * Indexed by function id and filled during the body pass.
     */
    private int[][] lineNumTables;
    private GTLProgGenerator[] libraries;

    private HashSet<String> keepFuncs = new HashSet<String>();
    /**
     * Names of functions recorded as returning a value, looked up on the owning generator.
     */
    private HashSet<String> returnValueFuncs = new HashSet<String>();
    private HashSet<String> voidValueFuncs = new HashSet<String>();
    /**
     * First call token for each function whose result is dropped; indirectCalledFuncs does the
     * same for calls whose result is used.
     */
    private HashMap<String, Token> directCalledFuncs = new HashMap<String, Token>();
    private HashMap<String, Token> indirectCalledFuncs = new HashMap<String, Token>();

    /**
     * @param libraries the compiled libraries the program uses, in the order of its #library
     * lines. Function j of library i gets the id ((1 + i) << 8) | j.
     */
    public GTLProgGenerator(GTLProgGenerator[] libraries)
    {
        this.libraries = libraries;
        for(int i = 0; i < libraries.length; i++){
            for(FunctionDef f : libraries[i].userFunctions){
                FunctionDef lf = new FunctionDef();
                // Function 5 of the second library (i = 1) gets (2 << 8) | 5 = 0x205 = 517.
                lf.id = ((1 + i) << 8) | f.id;
                lf.name = f.name;
                lf.returnType = f.returnType;
                lf.returnTypeName = f.returnTypeName;
                lf.isCallback = f.isCallback;
                lf.params = f.params;
                lf.localVariables = f.localVariables;
                // On a name clash between libraries, the earlier library's function wins; params
                // and localVariables are the library's own lists, shared, not copied.
                if(!libFunctions.containsKey(lf.name)){
                    libFunctions.put(lf.name, lf);
                    libFunctionOwners.put(lf.name, libraries[i]);
                }
            }
        }
    }

    public ETFFile getETF()
    {
        return etf;
    }

    /**
     * Return checking is on unconditionally; checkReturnValues still skips language version 4 and
     * later.
     */
    public boolean getReturnCheck()
    {
        return true;
    }

    /**
     * Line tables by function id: per bytecode byte, the 0-based source line.
     */
    public int[][] getLineNumTables()
    {
        return lineNumTables;
    }

    public ArrayList<VariableDef> getGlobalVariables()
    {
        return globals;
    }

    public ArrayList<FunctionDef> getUserFunctions()
    {
        return userFunctions;
    }

    public ArrayList<StructDef> getStructDefs()
    {
        return structDefs;
    }

    public void generate(GTLProg node) throws CodeGenException
    {
        // isLibrary must be known before nextFunctionId is set and prototypes are numbered.
        isLibrary = findChild(node, GTLLibrary.class) != null;
        // The header generators run before anything that branches on etf.languageVersion.
        new GTLVersionGenerator(this, (GTLVersion)findChild(node, GTLVersion.class)).generate();
        new GTLIDGenerator(this, (GTLID)findChild(node, GTLID.class)).generate();
        new GTLAttributeGenerator(this, (GTLAttribute)findChild(node, GTLAttribute.class)).generate();
        new GTLTaskNameGenerator(this, (GTLTaskName)findChild(node, GTLTaskName.class)).generate();
        new GTLTaskDescGenerator(this, (GTLTaskDesc)findChild(node, GTLTaskDesc.class)).generate();

        Node[] structs = findChildren(node, GTLStructDef.class);
        for(int i = 0; i < structs.length; i++){
            // From version 4, structs go through generate_v4.
            if(etf.languageVersion >= 4)
                new GTLStructDefGenerator(this, (GTLStructDef)structs[i]).generate_v4();
            else
                new GTLStructDefGenerator(this, (GTLStructDef)structs[i]).generate();
        }

        GTLDataSeg dataSeg = (GTLDataSeg)findChild(node, GTLDataSeg.class);
        if(dataSeg != null)
            new GTLDataSegGenerator(this, dataSeg).generate();

        // 入口函数占用0-3，其余函数按源代码顺序编号。
        Node[] funcs = findChildren(node, GTLFunctionDef.class);
        // A program starts numbering at 4, after the four entry points; a library starts at 0.
        nextFunctionId = isLibrary ? 0 : ENTRY_FUNCTIONS.length;
        GTLFunctionDefGenerator[] funcGens = new GTLFunctionDefGenerator[funcs.length];
        for(int i = 0; i < funcs.length; i++){
            funcGens[i] = new GTLFunctionDefGenerator(this, (GTLFunctionDef)funcs[i]);
            // Every prototype is registered first, so all ids exist and nextFunctionId is final
            // before the arrays below are sized, and each name is in userFunctionMap before any
            // body is generated.
            funcGens[i].generatePrototype();
        }

        etf.functions = new ETFFunction[nextFunctionId];
        lineNumTables = new int[nextFunctionId][];
        for(int i = 0; i < funcs.length; i++){
            // currentFunction selects the parameter and local scope for findVariable and
            // addLocalVariable during this body.
            currentFunction = findUserFunction(((GTLFunctionDef)funcs[i]).name.image);
            funcGens[i].generate();
            // Stored under the function id, not the source position, since entry functions may
            // appear anywhere in the file.
            lineNumTables[currentFunction.id] = funcGens[i].getLineNumTable();
        }
        currentFunction = null;
        // 缺少的入口函数为只有一条RET的空函数。
        for(int i = 0; i < etf.functions.length; i++){
            if(etf.functions[i] == null){
                ETFFunction empty = new ETFFunction();
                // Below version 4 the return type is written as 0 and no local type list is kept.
                empty.returnType = etf.languageVersion >= 4 ? (byte)GTVMConstants.VM_VOID : (byte)0;
                empty.paramTypes = new byte[0];
                empty.localVarTypes = etf.languageVersion >= 4 ? new byte[0] : null;
                empty.bytecode = new byte[] { GTVMConstants.RET };
                etf.functions[i] = empty;
                lineNumTables[i] = new int[] { 0 };
            }
        }

        // Runs after every body, so the return and call records are complete.
        checkReturnValues();

        // The heap has one slot per global; the count is cast to short.
        etf.heapSize = (short)globals.size();
        if(etf.languageVersion >= 4){
            etf.heapDataType = new byte[globals.size()];
            for(int i = 0; i < globals.size(); i++)
                etf.heapDataType[i] = (byte)globals.get(i).type;
        }
        etf.stringTable = new String[strings.size()];
        strings.toArray(etf.stringTable);
        // callbacks and libraries exist only from version 1.
        if(etf.languageVersion >= 1){
            etf.callbacks = new Hashtable();
            for(FunctionDef f : userFunctions){
                if(f.isCallback)
                    etf.callbacks.put(f.name, new Short((short)f.id));
            }
            etf.libraries = new String[libraries.length];
            for(int i = 0; i < libraries.length; i++)
                etf.libraries[i] = libraries[i].getETF().taskName;
        }
        if(etf.languageVersion >= 4){
            // From version 4, each struct's type ID and member types are written in member order,
            // including any inserted type ID member.
            etf.structs = new ETFStruct[structDefs.size()];
            for(int i = 0; i < structDefs.size(); i++){
                StructDef st = structDefs.get(i);
                ETFStruct es = new ETFStruct();
                es.typeID = st.typeID;
                es.memberCount = (short)st.members.size();
                es.memberTypes = new byte[st.members.size()];
                for(int j = 0; j < st.members.size(); j++)
                    es.memberTypes[j] = (byte)st.members.get(j).type;
                etf.structs[i] = es;
            }
        }
        // Seconds since the Unix epoch, truncated to int.
        etf.modifyTime = (int)(System.currentTimeMillis() / 1000);
    }

    /**
     * Below version 4 a function declares no return type, so each call is checked against how the
     * function returns once every body is generated.
     */
    private void checkReturnValues() throws CodeGenException
    {
        if(!getReturnCheck() || etf.languageVersion >= 4)
            return;
        for(String name : indirectCalledFuncs.keySet()){
            // Own functions are checked against this generator's records and imported ones against
            // their library's; names with no owner are skipped.
            GTLProgGenerator owner = findFunctionOwner(name);
            // A call that uses the result fails if the callee never recorded a returned value.
            if(owner != null && !owner.returnValueFuncs.contains(name))
                throw new CodeGenException(indirectCalledFuncs.get(name), "Return value undefined: " + name + "!");
        }
        for(String name : directCalledFuncs.keySet()){
            GTLProgGenerator owner = findFunctionOwner(name);
            // A call that drops the result fails if the callee records a returned value.
            if(owner != null && owner.returnValueFuncs.contains(name))
                throw new CodeGenException(directCalledFuncs.get(name), "Return value isn't handled: " + name + "!");
        }
    }

    private GTLProgGenerator findFunctionOwner(String name)
    {
        // Own functions take precedence over library functions of the same name.
        if(userFunctionMap.containsKey(name))
            return this;
        return libFunctionOwners.get(name);
    }

    public void addKeepFunc(String name)
    {
        keepFuncs.add(name);
    }

    /**
     * Records a call whose result is dropped.
     */
    public void addDirectCalledFunc(String name, Token token)
    {
        // Only the first token per name is kept, so an error points at the first such call.
        if(!directCalledFuncs.containsKey(name))
            directCalledFuncs.put(name, token);
    }

    /**
     * Records a call whose result is used.
     */
    public void addIndirectCalledFunc(String name, Token token)
    {
        if(!indirectCalledFuncs.containsKey(name))
            indirectCalledFuncs.put(name, token);
    }

    public void addReturnValueFunc(String name)
    {
        returnValueFuncs.add(name);
    }

    public void addVoidValueFunc(String name)
    {
        voidValueFuncs.add(name);
    }

    public int findString(String str)
    {
        // Interns the string: adding "a", "b" and then "a" again returns 0, and the table keeps
        // two entries.
        int index = strings.indexOf(str);
        if(index < 0){
            strings.add(str);
            index = strings.size() - 1;
        }
        return index;
    }

    public VariableDef addGlobalVariable(Token token, String name, int type, String typeName) throws CodeGenException
    {
        // Names must be unique among globals; a duplicate throws with the declaring token.
        if(hasGlobalVarible(name))
            throw new CodeGenException(token, "Variable " + name + " already defined.");
        VariableDef var = new VariableDef();
        var.name = name;
        var.type = type;
        var.typeName = typeName;
        // The address is the heap slot, and a pointer type adds bit 30: a pointer as the third
        // global gets 0x40000002.
        var.address = globals.size();
        if(var.isPointer())
            var.address |= 0x40000000;
        globals.add(var);
        return var;
    }

    /**
     * 局部变量的地址排在当前函数的参数之后。
     */
    public VariableDef addLocalVariable(Token token, String name, int type, String typeName) throws CodeGenException
    {
        // Must run while a function body is being generated, since currentFunction is null
        // otherwise.
        FunctionDef func = currentFunction;
        // A name already used by a global, a parameter or another local of this function is
        // rejected.
        boolean defined = hasGlobalVarible(name) || func.localVariables.containsKey(name);
        for(int i = 0; i < func.params.size(); i++){
            if(func.params.get(i).name.equals(name))
                defined = true;
        }
        if(defined)
            throw new CodeGenException(token, "Variable " + name + " already defined.");
        VariableDef var = new VariableDef();
        var.name = name;
        var.type = type;
        var.typeName = typeName;
        // With two parameters and one local, the next local gets index 3, so 0x80000003, plus bit
        // 30 for a pointer.
        var.address = 0x80000000 | (func.params.size() + func.localVariables.size());
        if(var.isPointer())
            var.address |= 0x40000000;
        func.localVariables.put(name, var);
        return var;
    }

    public VariableDef findVariable(String name)
    {
        // Search order is parameters, then locals, then globals; null if nothing matches.
        if(currentFunction != null){
            for(int i = 0; i < currentFunction.params.size(); i++){
                if(currentFunction.params.get(i).name.equals(name))
                    return currentFunction.params.get(i);
            }
            VariableDef var = currentFunction.localVariables.get(name);
            if(var != null)
                return var;
        }
        for(int i = 0; i < globals.size(); i++){
            if(globals.get(i).name.equals(name))
                return globals.get(i);
        }
        return null;
    }

    public boolean hasGlobalVarible(String name)
    {
        for(int i = 0; i < globals.size(); i++){
            if(globals.get(i).name.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Gives the function its id: the entry points of a program take 0-3, every other function the
     * next id in source order.
     */
    public void addUserFunction(Token token, FunctionDef def) throws CodeGenException
    {
        // -1 marks that no entry id has been given yet.
        def.id = -1;
        if(!isLibrary){
            // Entry names get fixed ids only in programs; in a library they are numbered like any
            // other function.
            for(int i = 0; i < ENTRY_FUNCTIONS.length; i++){
                if(ENTRY_FUNCTIONS[i].equals(def.name))
                    def.id = i;
            }
        }
        if(def.id < 0)
            def.id = nextFunctionId++;
        userFunctions.add(def);
        // generate's body pass finds the definition again through this map by name.
        userFunctionMap.put(def.name, def);
    }

    public FunctionDef findUserFunction(String name)
    {
        return userFunctionMap.get(name);
    }

    public FunctionDef findLibFunction(String name)
    {
        return libFunctions.get(name);
    }

    public void addStructDef(StructDef def)
    {
        structDefs.add(def);
    }

    /**
     * Linear search by name; null if not found.
     */
    public StructDef findStructDef(String name)
    {
        for(int i = 0; i < structDefs.size(); i++){
            if(structDefs.get(i).name.equals(name))
                return structDefs.get(i);
        }
        return null;
    }

    /**
     * Finds a struct with this type ID in the hierarchy that parentName belongs to; with no parent
     * name, among all structs.
     */
    public StructDef findStructByTypeID(String parentName, int id)
    {
        // findRootName gives null for a null name, so then a struct with any root matches.
        String root = findRootName(parentName);
        for(int i = 0; i < structDefs.size(); i++){
            StructDef st = structDefs.get(i);
            // With C extends B extends A, findStructByTypeID("C", 2) returns the struct with type
            // ID 2 whose root is also A.
            if(st.typeID == id && (root == null || root.equals(findRootName(st.name))))
                return st;
        }
        return null;
    }

    private String findRootName(String name)
    {
        StructDef st = name == null ? null : findStructDef(name);
        // Climbs while the parent is a known struct; an unknown parent stops the climb at the
        // current struct.
        while(st != null && st.parentName != null && findStructDef(st.parentName) != null)
            st = findStructDef(st.parentName);
        // A name that is no struct comes back as is, and no struct's root then equals it.
        return st == null ? name : st.name;
    }

    public int makeStructId()
    {
        // Returns 1, 2, 3 and so on, in call order.
        return nextStructId++;
    }

    public static Node findChild(Node node, Class cls)
    {
        // Only direct children are searched, and the first match is returned; null if none.
        for(int i = 0; i < node.jjtGetNumChildren(); i++){
            if(cls.isInstance(node.jjtGetChild(i)))
                return node.jjtGetChild(i);
        }
        return null;
    }

    public static Node[] findChildren(Node node, Class cls)
    {
        ArrayList<Node> list = new ArrayList<Node>();
        // Matches keep tree order, which gives structs and functions their source order.
        for(int i = 0; i < node.jjtGetNumChildren(); i++){
            if(cls.isInstance(node.jjtGetChild(i)))
                list.add(node.jjtGetChild(i));
        }
        Node[] ret = new Node[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * Decimal or 0x hex, with an optional leading minus: "-0x10" gives -16.
     */
    public static int translateNumberConstant(String str)
    {
        String s = str.trim();
        // Whitespace is allowed after the minus sign.
        boolean negative = s.startsWith("-");
        if(negative)
            s = s.substring(1).trim();
        long value;
        // Parsed as long and then cast, so "0xFFFFFFFF" gives -1; invalid digits throw
        // NumberFormatException.
        if(s.startsWith("0x") || s.startsWith("0X"))
            value = Long.parseLong(s.substring(2), 16);
        else
            value = Long.parseLong(s);
        return (int)(negative ? -value : value);
    }

    /**
     * Drops the quotes and undoes the escapes that GTLDeCompiler.reverseConv writes.
     */
    public static String translateStringConstant(String str)
    {
        String s = str;
        // The quotes are removed only when both are present.
        if(s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < s.length(); i++){
            char ch = s.charAt(i);
            // A backslash as the last character is copied as is.
            if(ch == '\\' && i + 1 < s.length()){
                char next = s.charAt(++i);
                switch(next){
                    case '\\':
                        buf.append('\\');
                        break;
                    case '"':
                        buf.append('"');
                        break;
                    case 't':
                        buf.append('\t');
                        break;
                    case 'n':
                        buf.append('\n');
                        break;
                    case 'r':
                        buf.append('\r');
                        break;
                    default:
                        // An unknown escape keeps both characters, so backslash x stays backslash
                        // x.
                        buf.append(ch).append(next);
                        break;
                }
            }else{
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Maps the type keyword token kinds 8..20 to the VM type codes; any other kind gives
     * VM_UNKNOWN.
     */
    public static int translateDataType(int kind)
    {
        switch(kind){
            case GTLParserConstants.BOOLEAN: return GTVMConstants.VM_BOOLEAN;
            case GTLParserConstants.BYTE: return GTVMConstants.VM_BYTE;
            case GTLParserConstants.SHORT: return GTVMConstants.VM_SHORT;
            case GTLParserConstants.INT: return GTVMConstants.VM_INT;
            case GTLParserConstants.OBJECT: return GTVMConstants.VM_OBJECT;
            case GTLParserConstants.STRING: return GTVMConstants.VM_STRING;
            case GTLParserConstants.SPRITE: return GTVMConstants.VM_SPRITE;
            case GTLParserConstants.IMAGESET: return GTVMConstants.VM_IMAGESET;
            case GTLParserConstants.STREAM: return GTVMConstants.VM_STREAM;
            case GTLParserConstants.UWAPSEGMENT: return GTVMConstants.VM_UWAPSEGMENT;
            case GTLParserConstants.VECTOR: return GTVMConstants.VM_VECTOR;
            case GTLParserConstants.HASHTABLE: return GTVMConstants.VM_HASHTABLE;
            case GTLParserConstants.VOID: return GTVMConstants.VM_VOID;
            default: return GTVMConstants.VM_UNKNOWN;
        }
    }

    public static short getShort(byte[] data, int off)
    {
        // Delegates to GTVM, so bytecode byte order matches what the VM reads.
        return GTVM.getShort(data, off);
    }

    public static void setShort(byte[] data, int off, short value)
    {
        GTVM.setShort(data, off, value);
    }

    public static int getInt(byte[] data, int off)
    {
        return GTVM.getInt(data, off);
    }

    /**
     * The position of the instruction after the one at eip. The switch instructions carry their
     * tables; an opcode of unknown length counts as one byte.
     */
    public static int getNextEIP(byte[] code, int eip)
    {
        // Masked to 0-255, so opcodes above 127 index correctly.
        int inst = code[eip] & 0xFF;
        int len = 0;
        if(inst == GTVMConstants.TSWITCH)
            len = 11 + (getInt(code, eip + 7) - getInt(code, eip + 3) + 1) * 2;
        else if(inst == GTVMConstants.LSWITCH)
            len = 6 + (code[eip + 5] + 2) * getShort(code, eip + 3);
        else if(inst < GTVMConstants.INSTRUCTION_LENGTH.length)
            len = GTVMConstants.INSTRUCTION_LENGTH[inst];
        // A minimum of one byte keeps the walk moving.
        if(len < 1)
            len = 1;
        return eip + len;
    }

    /**
     * Turns the offsets of JMP, JEQ and JNE, written relative to the jump's opcode, into the
     * absolute positions the VMs read.
     */
    public static void adjustJump(byte[] code)
    {
        // Stepping by getNextEIP keeps operand bytes from being read as opcodes.
        for(int i = 0; i < code.length; i = getNextEIP(code, i)){
            if(code[i] == GTVMConstants.JMP || code[i] == GTVMConstants.JEQ || code[i] == GTVMConstants.JNE)
                setShort(code, i + 1, (short)(getShort(code, i + 1) + i));
        }
    }
}
