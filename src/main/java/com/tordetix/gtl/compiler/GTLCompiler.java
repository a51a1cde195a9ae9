package com.tordetix.gtl.compiler;

import com.tordetix.gtl.codegen.CodeGenException;
import com.tordetix.gtl.codegen.GTLProgGenerator;
import com.tordetix.gtl.etf.ETFUtil;
import com.tordetix.gtl.preprocess.GTLPreProcessor;
import com.tordetix.gtl.preprocess.PreProcessorException;
import de.enough.polish.preprocess.Preprocessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a GTL source file into an ETF file beside it, and with debug information also the ETD
 * file that GTLDeCompiler reads.
 */
public class GTLCompiler {
	private String deviceName;
	private String deviceIdentifier;
	private HashMap params;

	/**
	 * @param polishHome J2ME Polish install folder; the stand-in Preprocessor needs none.
	 * @param deviceName device whose variables the //#if directives test.
	 * @param deviceIdentifier vendor/device identifier of that device.
	 * @param params further device variables, eg. "ScreenSize".
	 */
	public GTLCompiler(String polishHome, String deviceName, String deviceIdentifier, HashMap params) {
		this.deviceName = deviceName;
		this.deviceIdentifier = deviceIdentifier;
		this.params = params;
	}

	/**
	 * Compiles gtl and, first, every file it names with #library.
	 * @param libsInProgress files being compiled now, to stop a cycle of libraries.
	 * @param compiledLibs library file to its generator, so each library is compiled once.
	 * @return the ETF file written.
	 */
	public File compile(File gtl, boolean debugInfo, HashSet libsInProgress, HashMap compiledLibs)
			throws IOException, CodeGenException, PreProcessorException {
		compileFile(gtl.getAbsoluteFile(), debugInfo, libsInProgress, compiledLibs);
		return getOutputFile(gtl.getAbsoluteFile(), ".etf");
	}

	private GTLProgGenerator compileFile(File gtl, boolean debugInfo, HashSet libsInProgress, HashMap compiledLibs)
			throws IOException, CodeGenException, PreProcessorException {
		GTLPreProcessor pre = new GTLPreProcessor(new Preprocessor(deviceName, deviceIdentifier, params), false);
		String text = pre.process(gtl);

		libsInProgress.add(gtl.getCanonicalFile());
		List<File> libFiles = pre.getLibraries();
		GTLProgGenerator[] libs = new GTLProgGenerator[libFiles.size()];
		for (int i = 0; i < libs.length; i++) {
			File lf = libFiles.get(i).getCanonicalFile();
			libs[i] = (GTLProgGenerator) compiledLibs.get(lf);
			if (libs[i] == null) {
				if (libsInProgress.contains(lf)) {
					throw error(pre, 0, "Library " + lf.getName() + " refers to itself.");
				}
				libs[i] = compileFile(lf, debugInfo, libsInProgress, compiledLibs);
				compiledLibs.put(lf, libs[i]);
			}
		}
		libsInProgress.remove(gtl.getCanonicalFile());

		GTLProgGenerator gen = new GTLProgGenerator(libs);
		try {
			GTLParser parser = new GTLParser(new StringReader(text));
			parser.Prog();
			gen.generate((GTLProg) parser.jjtree.rootNode());
		} catch (ParseException e) {
			Token t = e.currentToken;
			if (t != null && t.next != null) {
				t = t.next;
			}
			if (t == null) {
				throw error(pre, 0, "Syntax error.");
			}
			throw error(pre, t.beginLine, "Syntax error near \"" + t.image + "\".");
		} catch (TokenMgrError e) {
			Matcher mat = Pattern.compile("line (\\d+), column \\d+\\.\\s*(.*)", Pattern.DOTALL).matcher(e.getMessage());
			if (!mat.find()) {
				throw error(pre, 0, e.getMessage());
			}
			throw error(pre, Integer.parseInt(mat.group(1)), "Lexical error. " + mat.group(2));
		} catch (CodeGenException e) {
			if (e.getFile() != null) {
				throw e;
			}
			CodeGenException ce = error(pre, e.getLineNum(), e.getMessage());
			ce.initCause(e);
			throw ce;
		}

		OutputStream os = new BufferedOutputStream(new FileOutputStream(getOutputFile(gtl, ".etf")));
		try {
			ETFUtil.save(gen.getETF(), os);
		} finally {
			os.close();
		}
		File etd = getOutputFile(gtl, ".etd");
		if (debugInfo) {
			writeDebugInfo(etd, gtl, pre, gen);
		} else {
			// an old ETD would no longer match the new ETF
			etd.delete();
		}
		return gen;
	}

	/**
	 * Maps a line of the preprocessed text to its original file and line.
	 */
	private CodeGenException error(GTLPreProcessor pre, int line, String msg) {
		Token t = new Token();
		t.beginLine = line;
		int orgLine = pre.getLineOfLine(line);
		return new CodeGenException(t, "Line " + orgLine + ": " + msg, pre.getFileOfLine(line), orgLine);
	}

	private static File getOutputFile(File gtl, String ext) {
		String name = gtl.getName();
		if (name.toLowerCase().endsWith(".gtl")) {
			name = name.substring(0, name.length() - 4);
		}
		return new File(gtl.getParentFile(), name + ext);
	}

	/**
	 * ETD layout: source text, line tables, globals, functions, structs, main file, referred files
	 * and the original file and line of each source line.
	 */
	private void writeDebugInfo(File etd, File gtl, GTLPreProcessor pre, GTLProgGenerator gen)
			throws IOException {
		LongUTFDataOutputStream dos = new LongUTFDataOutputStream(new BufferedOutputStream(new FileOutputStream(etd)));
		try {
			String[] src = pre.getSourceCode(true);
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < src.length; i++) {
				if (i > 0) {
					buf.append('\n');
				}
				buf.append(src[i]);
			}
			dos.writeUTF(buf.toString());

			int[][] lineNums = gen.getLineNumTables();
			dos.writeInt(lineNums.length);
			for (int i = 0; i < lineNums.length; i++) {
				dos.writeInt(lineNums[i].length);
				for (int j = 0; j < lineNums[i].length; j++) {
					dos.writeShort(lineNums[i][j]);
				}
			}

			writeVariables(dos, gen.getGlobalVariables(), -1);

			ArrayList<GTLProgGenerator.FunctionDef> funcs = gen.getUserFunctions();
			dos.writeInt(funcs.size());
			for (GTLProgGenerator.FunctionDef f : funcs) {
				dos.writeInt(f.id);
				dos.writeUTF(f.name);
				dos.writeInt(f.returnType);
				writeVariables(dos, f.params, f.id);
				writeVariables(dos, new ArrayList<GTLProgGenerator.VariableDef>(f.localVariables.values()), f.id);
			}

			ArrayList<GTLProgGenerator.StructDef> structs = gen.getStructDefs();
			dos.writeInt(structs.size());
			for (GTLProgGenerator.StructDef st : structs) {
				dos.writeUTF(st.name);
				dos.writeUTF(st.parentName == null ? "" : st.parentName);
				dos.writeInt(st.typeID);
				writeVariables(dos, st.members, -1);
			}

			dos.writeUTF(gtl.getAbsolutePath());
			ArrayList<GTLPreProcessor.LineInfo> lines = pre.getLineInfoList();
			ArrayList<File> referFiles = new ArrayList<File>();
			for (GTLPreProcessor.LineInfo li : lines) {
				if (!li.file.equals(gtl) && !referFiles.contains(li.file)) {
					referFiles.add(li.file);
				}
			}
			dos.writeInt(referFiles.size());
			for (File f : referFiles) {
				dos.writeUTF(f.getAbsolutePath());
			}
			dos.writeInt(lines.size());
			for (GTLPreProcessor.LineInfo li : lines) {
				dos.writeByte(li.file.equals(gtl) ? 0 : referFiles.indexOf(li.file) + 1);
				dos.writeShort(li.lineNo);
			}
		} finally {
			dos.close();
		}
	}

	private static void writeVariables(LongUTFDataOutputStream dos, ArrayList<GTLProgGenerator.VariableDef> vars,
			int functionID) throws IOException {
		dos.writeInt(vars.size());
		for (GTLProgGenerator.VariableDef v : vars) {
			dos.writeInt(v.type);
			dos.writeUTF(v.name);
			dos.writeUTF(v.typeName == null ? "" : v.typeName);
			dos.writeInt(functionID);
			dos.writeInt(v.address);
		}
	}
}
