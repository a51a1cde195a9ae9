/*
 * Checked exception with a message, raised when debug data does not match the loaded program.
 */
package com.tordetix.gtl.decompiler;

public class DecompileException extends Exception {
	public DecompileException(String msg) {
		super(msg);
	}
}
