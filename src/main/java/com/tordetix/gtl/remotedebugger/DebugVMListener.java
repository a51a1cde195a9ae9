/*
 * Listener for debug VM events: int3 through int7 may throw, and the others report text and heap
 * arrays.
 */
package com.tordetix.gtl.remotedebugger;

public interface DebugVMListener
{
	void int3()throws Exception;
	void int4()throws Exception;
	void int5()throws Exception;
	void int6()throws Exception;
	void int7()throws Exception;
	void handleInformation(String descrip);
	void handleHeap(String[] info, boolean[] used);
}
