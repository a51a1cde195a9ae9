/*
 * Background thread that drives the debug VM. After go() it runs INIT once, then wakes every 100
 * ms until stopRunning. On each pass it executes a CYCLE and repaints, unless the debugger is in
 * DEBUG_EVENT status, and then processes pending events.
 */
package com.tordetix.gtl.debugger;

public class DebugVMRunner extends Thread {

	private GTLDebugger debugger;
	private volatile boolean stopped = false;
	private boolean started = false;

	public DebugVMRunner(GTLDebugger deb) {
		this.debugger = deb;
	}

	public void stopRunning() {
		try {
			// The volatile flag ends the loop, and interrupt cuts short a sleep or the initial
			// wait.
			stopped = true;
			interrupt();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Lets the runner leave its first wait, even if it has not reached it yet.
	 */
	public synchronized void go() {
		started = true;
		notify();
	}

	public void run() {
		try {
			DebugVM vm = debugger.getVM();
			synchronized (this) {
				while (!started)
					wait();
			}

			vm.execute(DebugVM.INIT);

			while (!stopped) {
				try {
					Thread.sleep(100);
				}
				catch (Exception e) {
				}

				if (!stopped && debugger.getVMStatus() != GTLDebugger.DEBUG_EVENT) {
					vm.execute(DebugVM.CYCLE);
					if (!stopped)
						debugger.repaintSimulator();
				}

				if (!stopped)
					debugger.processEvents();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
