/*
 * Stand-in for the phone (a device, not rebuilt here) that runs a GTL program under remote
 * debugging. It connects to DebugServer, sends the ETF with its ETD, waits for the first debug
 * mode, then walks the entry functions (init once, cycle and paint for FRAMES frames, destroy)
 * instruction by instruction without executing them: it stops with int3 where the mode is step or
 * a breakpoint range holds the position, sends int4 at the end of each function, waits for resume
 * after each, and answers query, queryheap, alloctrace and trace from its own state (zeroed heap
 * and stack; a dynamic heap slot taken by each NEW it walks past). Then it sends exit.
 * Usage: PhoneDebugVM etfFile [host [port]], default localhost 32167.
 */
package com.tordetix.gtl.remotedebugger.device;

import com.tordetix.gtl.codegen.GTLProgGenerator;
import com.tordetix.gtl.debugger.DebugEvent;
import com.tordetix.gtl.decompiler.GTLDeCompiler;
import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.gtvm.GTVM;
import com.tordetix.gtl.gtvm.GTVMConstants;
import com.tordetix.gtl.remotedebugger.GTLRemoteDebugger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class PhoneDebugVM implements Runnable {

	static final int FRAMES = 40;
	static final int FRAME_TIME = 50;

	private ETFFile etf;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	private volatile int mode = -1;
	private boolean waiting;
	private volatile boolean exited;
	private ArrayList<int[]> breakPoints = new ArrayList<int[]>();
	private volatile int func = -1;
	private volatile int eip;

	private int[] staticHeap;
	private int[] stack;
	private String[] dynamicHeap = new String[128];
	private String[] allocTrace = new String[128];
	private HashMap<Integer, Integer> allocSites = new HashMap<Integer, Integer>();
	private int nextSlot = 3;

	public PhoneDebugVM(File etfFile, String host, int port) throws IOException {
		byte[] etfBytes = Files.readAllBytes(etfFile.toPath());
		etf = ETFFile.load(new ByteArrayInputStream(etfBytes));
		staticHeap = new int[etf.heapSize & 0xffff];
		stack = new int[etf.taskAttr & 0xffff];
		String path = etfFile.getPath();
		File etd = new File(path.substring(0, path.length() - 4) + ".etd");
		byte[] etdBytes = etd.exists() ? Files.readAllBytes(etd.toPath()) : null;
		socket = new Socket(host, port);
		in = socket.getInputStream();
		out = new BufferedOutputStream(socket.getOutputStream());
		send(new DebugEvent("init", etfBytes, etdBytes));
	}

	/** Walks the entry functions, then says exit and closes. */
	public void walk() throws Exception {
		synchronized (this) {
			while (mode < 0 && !exited) {
				wait();
			}
		}
		runFunction(GTVM.INIT);
		for (int i = 0; i < FRAMES && !exited; i++) {
			runFunction(GTVM.CYCLE);
			runFunction(GTVM.PAINT);
			Thread.sleep(FRAME_TIME);
		}
		runFunction(GTVM.DESTROY);
		try {
			send(new DebugEvent("exit"));
		}
		catch (IOException e) {
		}
		socket.close();
	}

	private void runFunction(int id) throws Exception {
		if (id >= etf.functions.length) {
			return;
		}
		byte[] code = etf.functions[id].bytecode;
		func = id;
		for (eip = 0; eip < code.length && !exited; eip = GTLProgGenerator.getNextEIP(code, eip)) {
			if (mode == GTLRemoteDebugger.MODE_STEP || inBreakPoint()) {
				interrupt("int3");
			}
			if (code[eip] == GTVMConstants.ALLOC) {
				alloc(code[eip + 1]);
			}
		}
		interrupt("int4");
		func = -1;
		eip = 0;
	}

	private synchronized boolean inBreakPoint() {
		for (int i = 0; i < breakPoints.size(); i++) {
			int[] bp = breakPoints.get(i);
			if (bp[0] == func && eip >= bp[1] && eip < bp[2]) {
				return true;
			}
		}
		return false;
	}

	private synchronized void interrupt(String type) throws Exception {
		if (exited) {
			return;
		}
		waiting = true;
		send(new DebugEvent(type, new Integer(func), new Integer(eip)));
		while (waiting && !exited) {
			wait();
		}
	}

	/** One slot per NEW site: the same site walked again keeps its slot. */
	private synchronized void alloc(byte type) {
		Integer site = new Integer(func << 16 | eip);
		if (allocSites.containsKey(site) || nextSlot >= dynamicHeap.length) {
			return;
		}
		allocSites.put(site, new Integer(nextSlot));
		dynamicHeap[nextSlot] = GTLDeCompiler.getTypeName((type & 0x0f) | 0x10);
		allocTrace[nextSlot] = "函数 " + func + ", eip " + eip;
		nextSlot++;
	}

	private void send(DebugEvent evt) throws IOException {
		synchronized (out) {
			evt.writeToStream(out);
			out.flush();
		}
	}

	/** Reads the debugger's messages until exit or the connection ends. */
	public void run() {
		try {
			while (true) {
				DebugEvent evt = new DebugEvent(null);
				evt.readFromStream(in);
				if ("exit".equals(evt.type)) {
					break;
				}
				handle(evt);
			}
		}
		catch (Exception e) {
		}
		synchronized (this) {
			exited = true;
			notifyAll();
		}
	}

	synchronized void handle(DebugEvent evt) throws IOException {
		String type = evt.type;
		if ("mode".equals(type)) {
			mode = ((Integer) evt.param1).intValue();
			notifyAll();
		}
		else if ("resume".equals(type)) {
			waiting = false;
			notifyAll();
		}
		else if ("addbp".equals(type)) {
			breakPoints.add(new int[] { ((Integer) evt.param1).intValue(),
					((Integer) evt.param2).intValue(), ((Integer) evt.param3).intValue() });
		}
		else if ("delbp".equals(type)) {
			for (int i = 0; i < breakPoints.size(); i++) {
				int[] bp = breakPoints.get(i);
				if (bp[0] == ((Integer) evt.param1).intValue() && bp[1] == ((Integer) evt.param2).intValue()
						&& bp[2] == ((Integer) evt.param3).intValue()) {
					breakPoints.remove(i);
					break;
				}
			}
		}
		else if ("query".equals(type)) {
			send(new DebugEvent("info", query(((Integer) evt.param1).intValue())));
		}
		else if ("queryheap".equals(type)) {
			String[] slots = new String[dynamicHeap.length];
			boolean[] used = new boolean[dynamicHeap.length];
			for (int i = 0; i < slots.length; i++) {
				used[i] = dynamicHeap[i] != null;
				slots[i] = i + ": " + (used[i] ? dynamicHeap[i] : "null");
			}
			send(new DebugEvent("heap", slots, used));
		}
		else if ("alloctrace".equals(type)) {
			int index = ((Integer) evt.param1).intValue();
			if (index >= 0 && index < allocTrace.length && allocTrace[index] != null) {
				send(new DebugEvent("info", "堆 " + index + " 分配于 " + allocTrace[index]));
			}
			else {
				send(new DebugEvent("info", "堆 " + index + " 未分配"));
			}
		}
		else if ("trace".equals(type)) {
			if (func < 0) {
				send(new DebugEvent("info", "调用栈: 空"));
			}
			else {
				send(new DebugEvent("info", "调用栈: 函数 " + func + ", eip " + eip));
			}
		}
	}

	/** Globals are in the static heap, parameters and locals (bit 31) on the stack. */
	private String query(int addr) {
		int[] mem = (addr & 0x80000000) != 0 ? stack : staticHeap;
		int index = addr & 0x3fffffff;
		if (index >= mem.length) {
			return "地址 0x" + Integer.toHexString(addr) + " 越界";
		}
		return "地址 0x" + Integer.toHexString(addr) + " = " + mem[index];
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 1 ? args[1] : "localhost";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 32167;
		PhoneDebugVM vm = new PhoneDebugVM(new File(args[0]), host, port);
		new Thread(vm).start();
		vm.walk();
	}
}
