/*
 * Callback contract of three argument-less hooks and a DebugEvent handler.
 */
package com.tordetix.gtl.debugger;

public interface DebugVMListener {

	public void int3() throws Exception;

	public void int4() throws Exception;

	public void int5() throws Exception;

	public void handleEvent(DebugEvent evt) throws Exception;
}
