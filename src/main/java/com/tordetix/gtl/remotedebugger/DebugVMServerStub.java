package com.tordetix.gtl.remotedebugger;

import com.tordetix.gtl.debugger.DebugEvent;
import com.tordetix.gtl.decompiler.ETFDebugInfo;
import com.tordetix.gtl.decompiler.GTLDeCompiler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 服务器端的调试虚拟机代理：与手机上的调试虚拟机交换DebugEvent，
 * 把手机发来的中断通知转给DebugVMListener。
 */
public class DebugVMServerStub implements Runnable
{
	/** 由手机发来的ETF/ETD得到的调试信息 */
	public ETFDebugInfo debugInfo;
	/** 手机当前的程序指针 */
	public int eip;
	/** 手机当前执行的函数ID */
	public int currentFunc = -1;

	private DebugVMListener listener;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private volatile boolean destroyed = false;

	public DebugVMServerStub(DebugVMListener l)
	{
		listener = l;
	}

	/**
	 * 读取手机发来的第一条消息（init），生成调试信息，然后启动接收线程
	 */
	public void init(Socket sock) throws Exception
	{
		socket = sock;
		in = sock.getInputStream();
		out = new BufferedOutputStream(sock.getOutputStream());
		DebugEvent evt = new DebugEvent(null);
		evt.readFromStream(in);
		if(!"init".equals(evt.type))
			throw new IOException("Unexpected message: " + evt.type);

		// 把ETF和ETD写入临时目录，再由反编译器读回
		File dir = File.createTempFile("gtlremote", "");
		dir.delete();
		dir.mkdir();
		File etf = new File(dir, "remote.etf");
		File etd = new File(dir, "remote.etd");
		try
		{
			writeFile(etf, (byte[])evt.param1);
			if(evt.param2 != null)
				writeFile(etd, (byte[])evt.param2);
			debugInfo = new GTLDeCompiler().decompile(etf);
		}
		finally
		{
			etf.delete();
			etd.delete();
			dir.delete();
		}
		// Started after debugInfo is assigned, so the receiver thread sees it.
		new Thread(this).start();
	}

	private static void writeFile(File f, byte[] data) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(f);
		try
		{
			fos.write(data);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * 接收线程：处理手机发来的消息，直到exit或连接断开
	 */
	public void run()
	{
		try
		{
			while(!destroyed)
			{
				final DebugEvent evt = new DebugEvent(null);
				evt.readFromStream(in);
				if("int3".equals(evt.type) || "int4".equals(evt.type)
					|| "int5".equals(evt.type) || "int7".equals(evt.type))
				{
					// For every interrupt type, param1 carries the function ID and param2 the
					// program pointer.
					currentFunc = ((Integer)evt.param1).intValue();
					eip = ((Integer)evt.param2).intValue();
					// 监听者可能一直等到用户继续，所以在另一线程中调用，
					// 以便此时仍能收到查询的应答
					new Thread()
					{
						public void run()
						{
							handleInterrupt(evt.type);
						}
					}.start();
				}
				else if("info".equals(evt.type))
				{
					listener.handleInformation((String)evt.param1);
				}
				else if("heap".equals(evt.type))
				{
					listener.handleHeap((String[])evt.param1, (boolean[])evt.param2);
				}
				else if("exit".equals(evt.type))
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
		}
		// When "exit" arrives from the phone or the connection drops, the loop ends without
		// destroy, so the listener is told through int6. After destroy it is not told.
		if(!destroyed)
		{
			try
			{
				listener.int6();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void handleInterrupt(String type)
	{
		try
		{
			if("int3".equals(type))
				listener.int3();
			else if("int4".equals(type))
				listener.int4();
			else if("int5".equals(type))
				listener.int5();
			else
				listener.int7();
			// Sent only after the listener call returns; if the listener throws, no resume is
			// sent.
			send(new DebugEvent("resume"));
		}
		catch(Exception e)
		{
		}
	}

	private void send(DebugEvent evt) throws IOException
	{
		// Locking on the socket keeps messages from interrupt threads and UI callers from
		// interleaving on out.
		synchronized(socket)
		{
			if(destroyed)
				return;
			evt.writeToStream(out);
			out.flush();
		}
	}

	public void changeDebugMode(int mode) throws Exception
	{
		send(new DebugEvent("mode", new Integer(mode)));
	}

	public void addBreakPoint(int func, int start, int end) throws Exception
	{
		send(new DebugEvent("addbp", new Integer(func), new Integer(start), new Integer(end)));
	}

	public void delBreakPoint(int func, int start, int end) throws Exception
	{
		send(new DebugEvent("delbp", new Integer(func), new Integer(start), new Integer(end)));
	}

	public void query(int addr) throws Exception
	{
		send(new DebugEvent("query", new Integer(addr)));
	}

	public void queryHeap() throws Exception
	{
		send(new DebugEvent("queryheap"));
	}

	public void queryAllocTrace(int index) throws Exception
	{
		send(new DebugEvent("alloctrace", new Integer(index)));
	}

	public void requestTrace() throws Exception
	{
		send(new DebugEvent("trace"));
	}

	/**
	 * 通知手机退出，关闭连接，并唤醒等待中的中断处理
	 */
	public void destroy()
	{
		try
		{
			send(new DebugEvent("exit"));
		}
		catch(Exception e)
		{
		}
		// Set after the exit message so send still writes it. Later sends then return without
		// writing, and run ends without calling int6.
		destroyed = true;
		try
		{
			socket.close();
		}
		catch(Exception e)
		{
		}
		synchronized(this)
		{
			notifyAll();
		}
	}
}
