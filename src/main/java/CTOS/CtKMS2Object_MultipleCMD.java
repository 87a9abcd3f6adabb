/*
 * Adds buffers for batching: a subclass fills the request bytes and expected output length, and
 * parses its slice of a combined response through parseMultipleCMDOutput.
 */
package CTOS;

abstract class CtKMS2Object_MultipleCMD extends CtKMS2Object {
	
	protected byte[] multipleCMD_Input = new byte[0];
	protected int multipleCMD_ExpectOutLen = 0;
	
	protected byte[] multipleCMD_Output = new byte[0];
	
	// Must OVERRIDE by CHILDREN
	protected abstract int parseMultipleCMDOutput(byte[] inBuf, int startIndex);
	
	CtKMS2Object_MultipleCMD() {
	}
	
	CtKMS2Object_MultipleCMD(int uid) {
		super(uid);
	}
	
	protected byte[] getMultipleCMD_Input() {
		return multipleCMD_Input;
	}
	
	protected int getExpectOutLen() {
		return multipleCMD_ExpectOutLen;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public final byte[] getMultipleCMDReturnBuff() {
		return multipleCMD_Output;
	}
}
