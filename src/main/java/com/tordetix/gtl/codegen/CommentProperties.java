/*
 * Parses key=value lines into five tables keyed by property name: value, source file, line number,
 * the comment block just above the line, and the character offset of the line start. Both public
 * load overloads decode the input as GBK and hand a reader to the shared parser. The File overload
 * also records the file for each key. The getters then read these tables, and return null or 0 for
 * unknown keys.
 */
package com.tordetix.gtl.codegen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * 功能： 类似于java.util.Properties类，读取语言配置文件的属性，区别是它可以分析出每个配置项所在的行号和所属文件，
 * 以及它的注释行，以便在发生错误的时候给出详细一点的提示。
 */
public class CommentProperties
{
    protected Hashtable<String,String> keyValues = new Hashtable<String,String>();
    protected Hashtable<String, File> keyFiles = new Hashtable<String, File>();
    protected Hashtable<String, Integer> keyLines = new Hashtable<String, Integer>();
    protected Hashtable<String, String> keyComments = new Hashtable<String, String>();
    protected Hashtable<String, Integer> keyCharIndex = new Hashtable<String, Integer>();

    public CommentProperties()
    {
    }
    /**
     * Only values are copied, so the file, line, comment and offset getters return null or 0 for
     * these keys. Every key and value must be a String, or the cast fails.
     */
    public CommentProperties(Properties prop)
    {
        this();
        for(Map.Entry<Object,Object> entry:prop.entrySet())
            keyValues.put((String) entry.getKey(), (String) entry.getValue());
    }

    /**
     * 功能：返回解析的每个配置项的KEY。
     */
    public String[] getKeys()
    {
        // Keys come out in Hashtable iteration order, not in file order.
        String[] ret = new String[keyValues.size()];
        keyValues.keySet().toArray(ret);
        return ret;
    }

    /**
     * 功能：获取指定配置项的值。
     * @param key 要查询的属性。
     * @return 该属性的值。如果没有该属性，则返回null。
     */
    public String getValue(String key)
    {
        return keyValues.get(key);
    }

    /**
     * 功能：获取指定配置项属于的源文件.
     * @param key 要查询的属性。
     * @return 该属性所在的文件。如果没有该属性，则返回null。
     */
    public File getFile(String key)
    {
        return keyFiles.get(key);
    }

    /**
     * 功能：获取特定配置项所在的行数。
     * @param key 要查询的属性。
     * @return 该属性的值。如果没有该属性，则返回0。
     */
    public int getLineNum(String key)
    {
        Integer lineNum = keyLines.get(key);
        if(lineNum == null)
            return 0;
        return lineNum;
    }

    /**
     * 功能：获取特定配置项所在的行的首字符的偏移量。
     * @param key 要查询的属性。
     * @return 该属性的值。如果没有该属性，则返回0。
     */
    public int getCharIndex(String key)
    {
        Integer charIndex = keyCharIndex.get(key);
        if(charIndex == null)
            return 0;
        return charIndex;
    }

    /**
     * 功能：获取特定配置项所在的注释。
     * @param key 要查询的属性。
     * @return 该属性的值。如果没有该属性，则返回null。
     */
    public String getComments(String key)
    {
        return keyComments.get(key);
    }

    /**
     * 功能：从指定的文件中读取配置项。
     * @param f 配置文件。
     * @throws IOException 读取文件有错误。
     */
    public void load(File f) throws IOException
    {
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(f);
            load(new BufferedReader(new InputStreamReader(fis, "GBK")), f);
        }finally{
            // Closing the stream in finally releases the file even when parsing throws.
            if(fis != null)
                fis.close();
        }
    }

    /**
     * 功能：从一个输入流中读取配置项。
     * @param is 输入流。
     * @throws IOException 读取文件有错误。
     */
    public void load(InputStream is) throws IOException
    {
        // No file is recorded for keys read this way, and the stream is left open for the caller.
        load(new BufferedReader(new InputStreamReader(is, "GBK")), null);
    }

    protected void load( BufferedReader br, File f) throws IOException
    {
        String line;
        int lineNum = 0;
        int charIndex = 0;
        String comments = "";
        // Consecutive '#' lines build up, joined by newlines, and attach to the next key line. A
        // blank line or a line without '=' drops them.
        while((line = br.readLine())!=null){
            lineNum++;
            if(line.trim().isEmpty()){
                comments = "";
                // Each line adds its length plus 2 for a two-character line terminator. For
                // example, after lines of length 3 and 5 the next line starts at offset 12.
                // Lengths are counted in chars, not bytes.
                charIndex += line.length() + 2;
                continue;
            }
            if(line.trim().startsWith("#")){
                if(comments.length() >0)
                    comments += "\n";
                comments += line;
                charIndex += line.length() + 2;
                continue;
            }
            // The line is split at the first '=', so 'a=b=c' gives key 'a' and value 'b=c'.
            int pos = line.indexOf('=');
            if(pos == -1){
                comments = "";
                charIndex += line.length() + 2;
                continue;
            }
            String key = line.substring(0,pos).trim();
            String value = line.substring(pos+1).trim();
            // A key seen again, in this load or a later one, overwrites its earlier value, line,
            // comment and offset.
            keyValues.put(key,value);
            if(f!=null)
                keyFiles.put(key, f);
            keyLines.put(key, lineNum);
            keyComments.put(key, comments);
            // The offset is stored before this line's length is added, so it points at the line's
            // first character.
            keyCharIndex.put(key, charIndex);
            comments = "";
            charIndex += line.length() + 2;
        }
    }
}
