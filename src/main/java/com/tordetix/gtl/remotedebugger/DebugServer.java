/*
 * Runs a small window that listens on TCP port 32167 and opens a new GTLRemoteDebugger window for
 * each incoming connection. The constructor builds the window, binds the socket and starts a
 * background thread whose loop blocks in accept. Closing the window calls onExit, which closes the
 * socket, clears the field that the accept loop tests, and ends the process.
 */
package com.tordetix.gtl.remotedebugger;

import com.tordetix.gtl.debugger.ui.CommonMetalTheme;
import com.tordetix.gtl.remotedebugger.ui.GUIUtils;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class DebugServer extends JFrame implements Runnable
{
	private ServerSocket listenSocket;

	/**
	 * Throws if the port cannot be bound; main then reports the error and exits.
	 */
	public DebugServer() throws Exception
	{
		super();
		initComponents();
		listenSocket = new ServerSocket(32167);
		
		new Thread(this).start();

	}
	public void run()
	{
		while(listenSocket != null)
		{
			try
			{
				Socket newSock = listenSocket.accept();
				GTLRemoteDebugger debugger = new GTLRemoteDebugger(newSock);
				debugger.setVisible(true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	private void initComponents()
	{
		getContentPane().setLayout(new BorderLayout());
		JLabel lbl = new JLabel("监听端口：32167");
		getContentPane().add(lbl, BorderLayout.CENTER);
		// The size is set first because centerWindow places the window using its current size,
		// which replaces this location.
		setBounds(300, 300, 200, 80);
		GUIUtils.centerWindow(this);
		// Event handling and callback implementation
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(eventHandler);
		setTitle("GTL调试服务器");
	}
	private void onExit()
	{
		try
		{
			listenSocket.close();
			listenSocket = null;
			// Gives the accept thread a moment to see the cleared field before the process exits.
			Thread.sleep(50);
		}
		catch(Exception e)
		{
		}
		System.exit(0);
	}
	private GeneralEventHandler eventHandler = new GeneralEventHandler();

	private class GeneralEventHandler extends WindowAdapter 
	{
		public void windowClosing(WindowEvent e) 
		{
			try
			{
				onExit();			
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
				GUIUtils.showErrorDialog(DebugServer.this, e1.toString());
			}
		}
	}

	public static void main(String[] args)
	{
		MetalLookAndFeel.setCurrentTheme(new CommonMetalTheme());
		try
		{
			DebugServer debugger = new DebugServer();
			debugger.setVisible(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			GUIUtils.showErrorDialog(null, e.toString());
			System.exit(0);
		}
	}
}
