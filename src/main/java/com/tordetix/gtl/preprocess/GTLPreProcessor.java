package com.tordetix.gtl.preprocess;

import de.enough.polish.preprocess.Preprocessor;
import de.enough.polish.util.StringList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Just as the name tells: preprocessor for gtl files.
 * It recognizes '#include', '#define' and '#library' directives as in the C language. It has no
 * conditional directives like '#if'; instead each gtl file is included at most once.
 * You may need setFindDir to redirect linked paths to the right directory.
 */
public class GTLPreProcessor {

    protected Preprocessor polishPreprocessor;
    protected String[] contentWithComments;
    protected String[] contentWithoutComments;
    protected boolean libAsInclude;
    protected ArrayList<LineInfo> lineInfoList;
    protected File lastFile; //used by getFileOfLine
    protected ArrayList<Macro> macros;
    protected ArrayList<File> libraries;
    /**
     * Static, so setFindDir affects every instance. workDir is set only together with linkDir, by
     * setFindDir.
     */
    static private File workDir;
    static private File linkDir;

    static class Macro {
        String name;
        String[] parameters;
        String replacement;
        int lineNo;
    }

    /**
     * Used to translate the line number in single source file to it 's original file.
     */
    public static class LineInfo {
        public File file;
        public int lineNo; //line number in original file. zero based
        public int startPos; //start position of current line.

        public LineInfo(File f, int l) {
            file = f;
            lineNo = l;
        }
    }

    /**
     * Constructor.
     * @param pro Polish preproscessor.
     * @param libAsInclude When set to true, handles #library directive as #include.
     */
    public GTLPreProcessor(Preprocessor pro, boolean libAsInclude) {
        // pro may be null, in which case the polish step is skipped.
        polishPreprocessor = pro;
        this.libAsInclude = libAsInclude;
    }

    /**
     * Sets find control directory.
     * @param baseDir base directory.
     * @param linkDirectory alias to the ".." operator in a directory. Eg, if a link(symbol link) is
     * created in folder1 named "foo" that point to /home/bar, then link = [workspace]/foo and base
     * dir = [workspace]/foo/039.01/folder1.
     */
    public static void setFindDir(File baseDir, File linkDirectory) {
        workDir = new File(baseDir, "/gtl"); //gtl dir. eg. [workspace]/foo/039.01/folder1/gtl
        linkDir = linkDirectory; //eg. [workspace]/foo
    }

    /**
     * Returns line info list, call to getFileOfLine will only work after a call to process
     * when this function returns non-null.
     * @return line info data.
     */
    public ArrayList<LineInfo> getLineInfoList() {
        return lineInfoList;
    }

    /**
     * Returns referenced libraries in gtl files.
     * You should call this after a call to process()
     * @return referenced libraries, maybe empty.
     */
    public List<File> getLibraries() {
        return libraries;
    }

    /**
     * Returns defined macros.
     * You should call this after a call to process().
     * @param lineNos receives the line number of each macro by name.
     * @param replacements receives the replacement text of each macro by name.
     */
    public void getMacros(Map<String, Integer> lineNos, Map<String, String> replacements) {
        // Macros are put in definition order, so for a duplicated name the later definition's line
        // and text win.
        for (Macro m : macros) {
            lineNos.put(m.name, m.lineNo);
            replacements.put(m.name, m.replacement);
        }
    }

    /**
     * Gets the original file in which specified line number is located.
     * @param line start from 1
     * @return If the file has been processed, returns the original source file. If the line is
     * out of range, returns the last processed file.
     * @see #getLineOfLine
     * @see #process(java.io.File, java.lang.String[])
     */
    public File getFileOfLine(int line) {
        // lastFile is the top-level file given to the last process call, not the file of the last
        // line.
        int index = line -1;
        if (index >= 0 && index < lineInfoList.size()) {
            return lineInfoList.get(index).file;
        } else {
            return lastFile;
        }
    }
    
    /**
     * Gets the original line number in original file for specified line in processed file.
     * @param line line number in processed file, starts from 1.
     * @return original line no for line in processed file, start from 1.
     * @see #getFileOfLine
     * @see #process(java.io.File, java.lang.String[])
     */
    public int getLineOfLine(int line) {
        int index = line -1;
        if (index >= 0 && index < lineInfoList.size()) {
            return lineInfoList.get(index).lineNo +1;
        } else {
            // Out-of-range lines are returned unchanged.
            return line;
        }
    }

    /**
     * Preprocess a single gtl file, it does not interfere with other files.
     * @param file The gtl file to be preprocessed.
     * @return the processed text.
     * @throws IOException
     * @throws PreProcessorException
     */
    public String process(String file)
            throws IOException, PreProcessorException {
        return process(new File(file));
    }
    
    /**
     * Preprocess a single gtl file, it does not interfere with other files.
     * @param file The gtl file.
     * @return the processed text;
     * @throws IOException
     * @throws PreProcessorException 
     */
    public String process(File file)
            throws IOException, PreProcessorException {
        lastFile = file;
        return process(file, read(file));
    }

    /**
     * Preprocess a single gtl file, it does not interfere with other files.
     * @param file The gtl file.
     * @param content the content of the gtl file.
     * @return the processed text;
     * @throws IOException
     * @throws PreProcessorException 
     */
    public String process(File file, String content)
            throws IOException, PreProcessorException {
        lastFile = file;
        return process(file, read(content));
    }

    /**
     * Preprocess the gtl file.
     * @param file Use file==null if the source is memory only(from dropdown windows, etc).
     * Use the file string if the source is from file.
     * @param content The file content, must be not null if file == null;
     * @return the processed text;
     * @throws IOException
     * @throws PreProcessorException 
     */
    public String process(File file, String[] content)
            throws IOException, PreProcessorException {
        lastFile = file;
        String[] gtlContent = content;

        gtlContent = polishPreprocess(gtlContent); //polish preprocessing
        lineInfoList = new ArrayList<LineInfo>();
        libraries = new ArrayList<File>();
        HashSet<File> includedFiles = new HashSet<File>();
        gtlContent = handleInclude(gtlContent, file, lineInfoList, includedFiles, libraries);
        //now remove comments for the following operations
        contentWithComments = new String[gtlContent.length];
        // removeComments rewrites the array elements in place; this copy is what keeps the
        // commented text available through getSourceCode.
        System.arraycopy(gtlContent, 0, contentWithComments, 0, gtlContent.length);
        gtlContent = removeComments(gtlContent);
        contentWithoutComments = new String[gtlContent.length];
        // handleContinueLine also rewrites elements in place, so the comment-free snapshot has to
        // be taken before it runs.
        System.arraycopy(gtlContent, 0, contentWithoutComments, 0, gtlContent.length);
        // Joining must come after comment removal, so a backslash inside a line comment does not
        // join lines. It must come before macro search, so a #define or macro call split with
        // backslashes is matched as one line.
        gtlContent = handleContinueLine(gtlContent); //order is important
        //handles macros
        macros = new ArrayList<Macro>();
        gtlContent = findMacros(gtlContent, macros);
        gtlContent = handleMacros(gtlContent, macros);

        //combine the content and calculate start pos
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < gtlContent.length; i++) {
            buf.append(gtlContent[i]);
            buf.append("\n");
            // This relies on lineInfoList holding exactly one entry per content line; every step
            // after handleInclude keeps the line count.
            lineInfoList.get(i).startPos = pos;
            pos += gtlContent[i].length() + 1; //1 for newline
        }
        return buf.toString();
    }

    /**
     * Do preprocess without handling macros.
     * @param file
     * @return 
     * @throws java.io.IOException
     * @throws com.tordetix.gtl.preprocess.PreProcessorException
     */
    public String[] processWithoutMacro(File file)
            throws IOException, PreProcessorException {
        lastFile = file;
        String[] gtlContent;
        gtlContent = read(file);
        gtlContent = polishPreprocess(gtlContent); //polish preprocessing
        lineInfoList = new ArrayList<LineInfo>();
        libraries = new ArrayList<File>();
        HashSet<File> includedFiles = new HashSet<File>();
        gtlContent = handleInclude(gtlContent, file, lineInfoList, includedFiles, libraries);
        //remove comments
        contentWithComments = new String[gtlContent.length];
        System.arraycopy(gtlContent, 0, contentWithComments, 0, gtlContent.length);
        gtlContent = removeComments(gtlContent);
        contentWithoutComments = new String[gtlContent.length];
        System.arraycopy(gtlContent, 0, contentWithoutComments, 0, gtlContent.length);
        gtlContent = handleContinueLine(gtlContent); //order is important
        return gtlContent;
    }
    
    /**
     * Calculate and retrieve the macros.
     * @param gtlContent
     * @return
     * @throws java.io.IOException
     * @throws com.tordetix.gtl.preprocess.PreProcessorException
     */
    public String processMacro(String[] gtlContent)
            throws IOException, PreProcessorException {
        //handles macros
        macros = new ArrayList<Macro>();
        gtlContent = findMacros(gtlContent, macros);
        gtlContent = handleMacros(gtlContent, macros);

        //combine the content and calculate start pos
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < gtlContent.length; i++) {
            buf.append(gtlContent[i]);
            buf.append("\n");
            // lineInfoList comes from the previous processWithoutMacro call and must have as many
            // entries as gtlContent, or get(i) throws IndexOutOfBoundsException.
            lineInfoList.get(i).startPos = pos;
            pos += gtlContent[i].length() + 1; //1 for newline
        }
        return buf.toString();
    }
    
    /**
     * An in memory process where file inclusions are not resolved. This is helpful
     * for drop down windows when other gtl files doesn't exist yet.
     * @param gtlContent the gtl source code. It can be partial(one part of an framework)
     * @return the processed text;
     * @throws IOException
     * @throws PreProcessorException
     */
    public String processInMemory(String gtlContent)
            throws IOException, PreProcessorException {
        String[] list;
        list = read(gtlContent);
        list = polishPreprocess(list);
        list = removeComments(list);
        // Comments are removed before includes here, and no snapshots are taken, so getSourceCode
        // still returns whatever the last file-based call stored.
        lineInfoList = new ArrayList<LineInfo>();
        libraries = new ArrayList<File>();
        HashSet<File> includedFiles = new HashSet<File>();
        list = handleInclude(list, null, lineInfoList, includedFiles, libraries);
        //now handle macros
        list = handleContinueLine(list);
        macros = new ArrayList<Macro>();
        list = findMacros(list, macros);
        list = handleMacros(list, macros);
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < list.length; i++) {
            buf.append(list[i]);
            buf.append("\n");
            lineInfoList.get(i).startPos = pos;
            pos += list[i].length() + 1; //1 for newline
        }
        return buf.toString();
    }

    /**
     * Gets file content by line.
     * @param file
     * @return
     * @throws IOException
     */
    public static String[] read(File file)
            throws IOException {
        FileInputStream fis = null;
        ArrayList<String> list = new ArrayList<String>();
        try {
            fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, sourceEncoding));
            String line = null;
            while ((line = br.readLine()) != null) {
                list.add(line);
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
        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    private String[] read(String content)
            throws IOException {
        ArrayList<String> list = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new StringReader(content));
            String line = null;
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        } catch (IOException e) {
            throw e;
        }
        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * Removes all comments, multiple line comments are reservered, to avoid contents
     * shift back and forth.
     * @param content
     * @return
     */
    private String[] removeComments(String[] content) {
        final int STAT_TEXT = 0;
        final int STAT_COMMENT_M = 1; //comment type
        final int STAT_STRING = 2;
        final int STAT_STRING_BACKSLASH = 3; //\"
        int status = STAT_TEXT;
        int contentCount = content.length;
        for (int i = 0; i < contentCount; i++) {
            // The state carries over from one line to the next, so a block comment or string
            // spanning lines stays in that mode. A commented-out line becomes an empty string
            // rather than being removed, so the line count never changes.
            StringBuffer lineBuf = new StringBuffer();
            char[] lineChars = content[i].toCharArray();
            int lineCharCount = lineChars.length;
            for (int j = 0; j < lineCharCount; j++) {
                char ch = lineChars[j];
                if (status == STAT_TEXT) {
                    // A '/' that is the last character of a line cannot start a comment and falls
                    // through to be copied as text.
                    if (ch == '/' && (j < lineCharCount - 1)) {
                        ch = lineChars[j + 1];
                        if (ch == '*') {
                            status = STAT_COMMENT_M;
                            j++;
                        } else if (ch == '/') {
                            break; //line comment
                        } else {
                            // Only the '/' is emitted here; j is not advanced, so the following
                            // character is examined again on the next pass.
                            lineBuf.append('/');
                        }
                    } else if (ch == '\"') {
                        lineBuf.append(ch);
                        status = STAT_STRING;
                    } else {
                        lineBuf.append(ch);
                    }
                } else if (status == STAT_COMMENT_M) {
                    if (ch == '*' && (j < lineCharCount - 1)) {
                        if (lineChars[j + 1] == '/') {
                            status = STAT_TEXT;
                            j++;
                        }
                    }
                } else if (status == STAT_STRING) {
                    lineBuf.append(ch);
                    if (ch == '\\') {
                        status = STAT_STRING_BACKSLASH;
                    } else if (ch == '\"') {
                        status = STAT_TEXT;
                    }
                } else if (status == STAT_STRING_BACKSLASH) {
                    lineBuf.append(ch);
                    status = STAT_STRING;
                }
            }
            // The array is overwritten in place and returned, so callers that need the original
            // text must copy it first.
            content[i] = lineBuf.toString();
        }
        return content;
    }


    /**
     * Returns the real path of "path". 
     * "path" must be absolute or relative. URL is not supported.
     * If "path" is relative, then its ref parent directory must exists. The system
     * firstly try to make path to be an absolute path based on "ref" parent directory -
     * this presumes that all relative path referred in a file is relative to the current
     * file. If the resulting file doesn't exist, the path is resolved again, and a ".." step
     * that leads to the gtl dir of the workspace is redirected to the link directory set by
     * setFindDir.
     * @param ref May be a file or directory.
     * @param path the path to resolve, must not be empty.
     * @return the resolved file.
     * @throws IOException
     */
    public static File resolveFile(File ref, String path) throws IOException {
        File fileInLink = ref;
        
        //first, make path absolute or fail very fast.
        if (File.separatorChar == '/') {
            // On '/'-separator systems a leading slash means absolute. Elsewhere a drive letter
            // such as "C:" does. An empty path throws StringIndexOutOfBoundsException here.
            if (path.charAt(0) == '/') {
                return new File(path);
            }
        } else {
            if (path.length() > 1 && path.charAt(1) == ':') {
                return new File(path);
            }
        }
        
        ref = ref.getAbsoluteFile().getParentFile();
        
        //now search the ref directory
        String[] secs = path.split("/|\\\\");
        int secsCount = secs.length;
        for (int i = 0; i < secsCount; i++) {
            if (secs[i].equals(".")) {
            } else if (secs[i].equals("..")) {
                ref = ref.getParentFile();
            } else {
                ref = new File(ref, secs[i]);
            }
        }
        
        // If the plain resolution does not exist, the path is walked again with the link rule.
        // That second result is returned even if it is also missing, so the failure only shows
        // when the file is read.
        if (!ref.exists()) { //search the link folder
            ref = fileInLink.getAbsoluteFile().getParentFile();
            for (int i = 0; i < secsCount; i++) {
                if (secs[i].equals(".")) {
                } else if (secs[i].equals("..")) {
                    ref = ref.getParentFile();
                    // Example: with setFindDir(B, L), resolving "../c.gtl" against B/gtl/sub/a.gtl
                    // climbs from sub to B/gtl, which equals workDir, so the walk continues from L
                    // and gives L/c.gtl. When linkDir is null the check short-circuits before
                    // workDir is used.
                    if (linkDir != null && ref.getAbsolutePath().equals(workDir.getAbsolutePath())) {
                        ref = linkDir;
                    }
                } else {
                    ref = new File(ref, secs[i]);
                }
            }
            return ref;
        } else {
            return ref;
        }
    }

    /**
     * Processes inclusions.
     * @param content
     * @param file - if this is null, then #include and #library directives are dropped
     * without being resolved.
     * @return
     * @throws IOException
     */
    private String[] handleInclude(String[] content, File file, 
            ArrayList<LineInfo> lineInfoL, HashSet<File> includedFiles,
            List<File> libFiles)
            throws IOException, PreProcessorException {
        ArrayList<String> list = new ArrayList<String>();
        Pattern pat = Pattern.compile("^\\s*#include\\s+\"([^\"]+)\".*$");
        Pattern pat2 = Pattern.compile("^\\s*#library\\s+\"([^\"]+)\".*$");
        int contentSize = content.length;
        for (int i = 0; i < contentSize; i++) {
            String line = content[i];
            boolean isInclude = false;
            boolean isLibrary = false;
            String incFile = null;
            //check directives
            if (line.trim().startsWith("#")) {
                Matcher mat = pat.matcher(line);
                Matcher mat2 = pat2.matcher(line);
                if (mat.matches()) {
                    isInclude = true;
                    incFile = mat.group(1).trim();
                } else if (mat2.matches()) {
                    if (libAsInclude) {
                        isInclude = true; //treat as #include directive.
                    } else {
                        isLibrary = true;
                    }
                    incFile = mat2.group(1).trim();
                }
            }
            if (isInclude) {
                if (file == null) {
                } else {
                    // The quoted name is non-empty by the regex, but it can be whitespace only,
                    // which trims to empty.
                    if (incFile.length() == 0) {
                        throw new PreProcessorException("Invalid include directive!");
                    }
                    File incf = resolveFile(file, incFile);

                    // File.equals compares path text, so the same file reached by two different
                    // spellings counts as two files.
                    if (!includedFiles.contains(incf)) {
                        // The file is marked before recursing, so a cycle of includes stops when
                        // it comes back to a file already in the set.
                        includedFiles.add(incf); //do this before handling
                        String[] incContent = read(incf);
                        incContent = polishPreprocess(incContent);
                        ArrayList<LineInfo> incFileInfo = new ArrayList<LineInfo>();
                        // The included file gets its own LineInfo list so that each of its lines
                        // maps back to that file, not to the includer.
                        incContent = handleInclude(incContent, incf, incFileInfo, includedFiles, libFiles);
                        int incCount = incContent.length;
                        for (int j = 0; j < incCount; j++) {
                            list.add(incContent[j]);
                            // lineInfoL gets one entry per line added to list, keeping the two
                            // parallel.
                            lineInfoL.add(incFileInfo.get(j));
                        }
                    } else { // already included. skip it
                    }
                }
            } else if (isLibrary) { //library info is got in this function
                if (file == null) {
                } else {
                    if (incFile.length() == 0) {
                        throw new PreProcessorException("Invalid library directive!");
                    } else {
                        File libf = resolveFile(file, incFile);
                        // Duplicate library references are kept only once, in first-seen order.
                        if (!libFiles.contains(libf)) {
                            libFiles.add(libf);
                        }
                    }
                }
            } else { //other text data
                // Directive lines themselves are never added, so after this step the output can be
                // shorter than the input.
                list.add(line);
                // i is the zero-based index within this file's content after polish preprocessing.
                lineInfoL.add(new LineInfo(file, i));
            }
        }
        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * Handles '\' continue-line directive, the offset of lines combined are reservered.
     * @param content
     * @return
     */
    private String[] handleContinueLine(String[] content)
            throws IOException {
        int i,  nextLine;
        // Each line ending in a backslash gets the following lines appended, and those lines are
        // left empty. The line count is unchanged, and lineInfoList stays parallel to the content.
        // Example: {"a \", "b"} becomes {"a b", ""}.
        for (i = 0; i < content.length; i++) {
            nextLine = i + 1;
            // Joining continues while the joined text still ends in a backslash; a backslash on
            // the last line is kept.
            while (content[i].trim().endsWith("\\")
                    && (nextLine < content.length)) {
                content[i] = content[i].substring(0, content[i].lastIndexOf('\\'));
                content[i] += content[nextLine];
                content[nextLine++] = "";
            }
        }
        return content;
    }

    private String[] parseMacroParams(String params) {
        if (params.length() == 0) { //defined without parameters
            return null;
        } else {
            String[] paramArr;
            // group(2) is either empty or the text with its parentheses. Example: "(a, b)" gives
            // {"a", "b"}, and "()" an empty array. null marks a macro without parameters.
            if (params.substring(1, params.length() - 1).trim().length() == 0) {
                return new String[0];
            }
            paramArr = params.substring(1, params.length() - 1).split(",");
            for (int i = 0; i < paramArr.length; i++) {
                paramArr[i] = paramArr[i].trim();
            }
            return paramArr;
        }
    }

    /**
     * Finds all macros in the content and removes the #define directives.
     * @param content
     * @param macros - to collect all the found macros.
     * @return
     * @throws IOException
     */
    private String[] findMacros(String[] content, ArrayList macros)
            throws IOException {
        Pattern pat;
        // The parameter list must follow the name with no space. "#define F (x) y" is a simple
        // macro named F whose replacement is "(x) y". At least one whitespace must follow the name
        // or parameters, or the line is not a definition.
        pat = Pattern.compile("^\\s*#define\\s+([a-zA-Z0-9_]+)((?:\\([^\\)]*\\))?)\\s+(.*)");
        Matcher mat;
        int contentCount = content.length;
        for (int i = 0; i < contentCount; i++) {
            mat = pat.matcher(content[i]);
            if (mat.matches()) {
                Macro macro = new Macro();
                macro.name = mat.group(1);
                macro.parameters = parseMacroParams(mat.group(2));
                macro.replacement = mat.group(3).trim();
                // This number is a 1-based line in the combined, include-expanded content, not in
                // the original file; getFileOfLine and getLineOfLine map it back.
                macro.lineNo = i + 1;
                macros.add(macro);
                // The definition line is blanked instead of deleted so line numbers stay aligned.
                content[i] = ""; //macros are removed from contents
            }
        }
        return content;
    }

    private int replaces; //count of replacements

    private String[] handleMacros(String[] content, ArrayList macros)
            throws PreProcessorException {
        //first, use a key-words state machine to find out which lines doesn't contain
        //the macro -> improves the spead
        KeyWordsState searchState = new KeyWordsState();
        HashMap<String, Macro> macroMap = new HashMap<String, Macro>();
        int mcount = macros.size();
        for (int i = 0; i < mcount; i++) {
            Macro m = (Macro) macros.get(i);
            searchState.addString(m.name);
            // When a name is defined twice, the later definition replaces the earlier in the map.
            macroMap.put(m.name, m);
        }
        searchState.init(searchState);

        //do search and replace
        do {
            replaces = 0;
            int lineCount = content.length;
            for (int i = 0; i < lineCount; i++) {
                Macro[] foundMacros;
                HashMap foundMap = searchState.match(content[i]);
                if (foundMap.size() == 0) {
                    continue; //no macros in this line
                } else {
                    Integer[] poses;
                    poses = new Integer[foundMap.size()];
                    foundMap.keySet().toArray(poses);
                    foundMacros = new Macro[poses.length];
                    int foundMacrosCount = foundMacros.length;
                    for (int j = 0; j < foundMacrosCount; j++) {
                        int start = poses[j];
                        int len = (Integer) foundMap.get(poses[j]);
                        String mname = content[i].substring(start, start + len);
                        foundMacros[j] = macroMap.get(mname);
                    }
                }

                for (int j = 0; j < foundMacros.length; j++) {
                    content[i] = replaceMacro(content[i], foundMacros[j]);
                }
            }
        } while (replaces > 0);
        return content;
    }

    private String[] handleMacros_old(String[] content, ArrayList macros)
            throws PreProcessorException {
        //replace
        do {
            replaces = 0;
            for (int i = 0; i < macros.size(); i++) {
                Macro m = (Macro) macros.get(i);
                content = replaceMacro(content, m);
            }
        } while (replaces > 0);
        return content;
    }

    private String replaceMacro(String content, Macro macro)
            throws PreProcessorException {
        if (macro.parameters == null) {
            return replaceSimpleMacro(content, macro);
        } else {
            return replaceComplexMacro(content, macro);
        }
    }

    private String[] replaceMacro(String[] content, Macro macro)
            throws PreProcessorException {
        for (int i = 0; i < content.length; i++) {
            if (macro.parameters == null) {
                content[i] = replaceSimpleMacro(content[i], macro);
            } else {
                content[i] = replaceComplexMacro(content[i], macro);
            }
        }
        return content;
    }

    /**
     * Only ASCII letters, digits and '_' are word characters; every other char, including
     * non-ASCII, separates.
     */
    private boolean isSeparator(char ch) {
        if (ch >= 'a' && ch <= 'z') {
            return false;
        } else if (ch == '_') {
            return false;
        } else if (ch >= 'A' && ch <= 'Z') {
            return false;
        } else if (ch >= '0' && ch <= '9') {
            return false;
        } else {
            return true;
        }
    }

    private String replaceSimpleMacro(String content, Macro macro) {
        int lastpos = 0;
        int pos = content.indexOf(macro.name, lastpos);
        if (pos < 0) {
            return content; //quick return
        }
        StringBuffer buf = new StringBuffer();
        char[] data = content.toCharArray();
        int dataCount = data.length;
        while (lastpos < dataCount && (pos = content.indexOf(macro.name, lastpos)) >= 0) {
            if (pos > lastpos) {
                buf.append(data, lastpos, pos - lastpos);
                lastpos = pos;
            }

            // A match counts only as a whole word: the characters on both sides must be separators
            // or line ends. Otherwise a single character is copied and the search resumes one
            // position later. Example: for MAX in "MAXI MAX", only the second occurrence is
            // replaced. Text inside string literals is not skipped.
            if ((pos > 0 && !isSeparator(data[pos - 1]))
                    || (pos + macro.name.length() < dataCount
                    && !isSeparator(data[pos + macro.name.length()]))) {
                buf.append(data[pos]);
                lastpos = pos + 1;
                continue;
            } else {
                buf.append(macro.replacement);
                lastpos = pos + macro.name.length();
                replaces++;
            }
        }
        if (lastpos < dataCount) {
            buf.append(data, lastpos, dataCount - lastpos);
        }

        return buf.toString();
    }

    private String replaceComplexMacro(String content, Macro macro)
            throws PreProcessorException {
        int lastpos = 0;
        int pos = content.indexOf(macro.name, lastpos);
        if (pos < 0) {
            return content; //quick return
        }
        StringBuffer buf = new StringBuffer();
        char[] data = content.toCharArray();
        int dataCount = data.length;
        while (lastpos < dataCount && (pos = content.indexOf(macro.name, lastpos)) >= 0) {
            if (pos > lastpos) {
                buf.append(data, lastpos, pos - lastpos);
                lastpos = pos;
            }
            // A call is replaced only when the name starts a word and is followed directly by '(';
            // a name with a space before '(' is left as is.
            if (!((pos > 0 && !isSeparator(data[pos - 1]))
                    || (pos + macro.name.length() >= dataCount
                    || data[pos + macro.name.length()] != '('))) {

                //calculate the parameters (split with , but "," in string literal is not treated as splitter).
                int pstart = pos + macro.name.length() + 1;
                int pnow = pstart;
                // The call ends when the parenthesis depth returns to zero.
                int parenLevel = 1; //start with '('
                boolean inQuote = false; //in string literal;
                ArrayList paramList = new ArrayList();
                for (; pnow < dataCount; pnow++) {
                    char ch = data[pnow];
                    if (inQuote) {
                        if (ch == '\\') {
                            // Inside a string literal, the character after a backslash is skipped,
                            // so an escaped quote does not end the literal.
                            pnow++; //skips next char (eg: \",\n,\015)
                        } else if (ch == '\"') {
                            inQuote = false;
                        }
                    } else {
                        if (ch == '\"') {
                            inQuote = true;
                        } else if (ch == '(') {
                            parenLevel++;
                        } else if (ch == ')') {
                            parenLevel--;
                            if (parenLevel == 0) {
                                String param;
                                param = content.substring(pstart, pnow).trim();
                                if (param.length() > 0) { //an empty last parameter is not added
                                    paramList.add(param);
                                }
                                break;
                            }
                        } else if (ch == ',') {
                            String param = content.substring(pstart, pnow).trim();
                            if (param.length() == 0) {
                                throw new PreProcessorException("Syntax error in macro!");
                            } else {
                                paramList.add(param);
                                pstart = pnow + 1; //+1 for next start position;
                            }
                        }
                    }
                }
                // The closing parenthesis must be on the same line, after continuation joining, or
                // the call is rejected.
                if (pnow == dataCount) {
                    throw new PreProcessorException("Unmatched parenthesis!");
                }
                lastpos = pnow + 1;

                //now replace the parameters
                int paramListCount = paramList.size();
                // The argument count must equal the declared parameter count exactly.
                if (macro.parameters.length != paramListCount) {
                    throw new PreProcessorException("Parameter count mismatched!(macor = " + macro.name + ")");
                }
                // Parameters are substituted as whole words in one pass over the replacement, so
                // an argument is never substituted again. Example: "#define ADD(a,b) a+b" with
                // "ADD(b, 2)" gives "b+2".
                Matcher wordMat = Pattern.compile("[a-zA-Z0-9_]+").matcher(macro.replacement);
                StringBuffer replaceBuf = new StringBuffer();
                List<String> paramNames = Arrays.asList(macro.parameters);
                while (wordMat.find()) {
                    int index = paramNames.indexOf(wordMat.group());
                    String word = (index < 0) ? wordMat.group() : (String) paramList.get(index);
                    wordMat.appendReplacement(replaceBuf, Matcher.quoteReplacement(word));
                }
                wordMat.appendTail(replaceBuf);
                String replace = replaceBuf.toString();

                //now finish replacing
                buf.append(replace);
                replaces++;
            } else {
                buf.append(data[pos]);
                lastpos = pos + 1;
                continue;
            }

        }
        if (lastpos < dataCount) {
            buf.append(data, lastpos, dataCount - lastpos);
        }
        return buf.toString();
    }

    /**
     * Runs the J2ME Polish preprocessor on the source, if one is set.
     */
    protected String[] polishPreprocess(String[] src) {
        if (polishPreprocessor != null) {
            return polishPreprocessor.preprocess("noname", new StringList(src), false);
        } else {
            return src;
        }
    }

    /**
     * Gets the processed source code, the number of lines and the line order are the same with
     * 'original code'.
     * @param withComments whether to get the code with comments kept.
     * @return 
     */
    public String[] getSourceCode(boolean withComments) {
        if (withComments) {
            return contentWithComments;
        } else {
            return contentWithoutComments;
        }
    }
    /**
     * Charset name used by read(File) for every instance; it applies only to files read after it
     * is set.
     */
    public static String sourceEncoding="GBK";
}
