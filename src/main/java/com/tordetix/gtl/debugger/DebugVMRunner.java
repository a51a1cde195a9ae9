package com.tordetix.gtl.debugger;

public class DebugVMRunner extends Thread {

	private GTLDebugger debugger;
	private boolean stopped = false;

	public DebugVMRunner(GTLDebugger deb) {
		this.debugger = deb;
	}

	public void stopRunning() {
		try {
			stopped = true;
			interrupt();
		}
		catch (Exception e) {
		}
	}

	public void run() {
		try {
			DebugVM vm = debugger.getVM();
			synchronized (this) {
				wait();
			}

			vm.execute(0);

			while (!stopped) {
				try {
					Thread.sleep(100);
				}
				catch (Exception e) {
				}

				if (!stopped && debugger.getVMStatus() != 3) {
					vm.execute(1);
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
