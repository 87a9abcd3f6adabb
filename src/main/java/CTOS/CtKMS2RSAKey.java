/*
 * Models an RSA key held by the key-management service. It overrides the parent's hooks that
 * supply RSA-specific request bytes and parse responses, and caches the PEM public key, exponent,
 * modulus and CSR it reads back. Every parsed response part is a two-byte length followed by that
 * many bytes. Getters fetch key info first when isGetPublicKeyInfo is false, then copy the value
 * into outputData and return the cached array itself.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2RSAKey extends CtKMS2AsymmetricKey {
	
	private static final String TAG = "CtKMS2RSAKey";
	
	// Setting Value
	private int bits = 2048;
	
	// Value from dispatch
	private byte[] pemRSA = new byte[0];
	
	/**
	 * Sent in key-pair generation data until setExponent or a key info response replaces it.
	 */
	private byte[] exponent = {(byte)0x01, (byte)0x00, (byte)0x01};
	
	private byte[] modulus = new byte[0];
	
	private byte[] csr = new byte[0];
	
	// Additional Data
	@Override
	protected byte[] getAdditionalData_GetPublicKey() {
		// This always encodes the constant 2048, not the bits field.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.put(Sub_lib.int32toUshortByteArray(2048));
		return byteBuffer.array();
	}
	
	@Override
	protected byte[] getAdditionalData_GenKeyPair() {
		// Layout: one marker byte, two bytes of bits, two bytes of exponent length, then the
		// exponent; the default three-byte exponent gives 1+2+2+3 = 8 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(1+2+2+exponent.length);
		byteBuffer.put((byte)0x04);
		byteBuffer.put(Sub_lib.int32toUshortByteArray(bits));
		byteBuffer.put(Sub_lib.int32toUshortByteArray(exponent.length));
		byteBuffer.put(exponent);
		return byteBuffer.array();
	}
	
	@Override
	protected byte[] getAdditionalData_Crypto() {
		return new byte[0];
	}
	
	@Override
	protected byte[] parseDispatchOut_CipherData(byte[] baOutBuff) {
		byte[] returnData;
		// Data
		int dataLen = 0x00;
		int index = 0;
		// A length larger than the bytes left in baOutBuff makes arraycopy throw
		// IndexOutOfBoundsException.
		dataLen = Sub_lib.byteArraytoShort16(baOutBuff, index); index += 2;
		returnData = new byte[dataLen];
		System.arraycopy(baOutBuff, index, returnData, 0, dataLen); index += dataLen;
		
		return returnData;
	}
	
	@Override
	protected byte[] parseDispatchOut_GenKeyPairData(byte[] baOutBuff) {
		byte[] returnData;
		// Modulus
		int dataLen = 0x00;
		int index = 0;
		dataLen = Sub_lib.byteArraytoShort16(baOutBuff, index); index += 2;
		// Only the modulus is read, and it is also stored so getModulus returns it afterwards.
		modulus = new byte[dataLen];
		System.arraycopy(baOutBuff, index, modulus, 0, dataLen); index += dataLen;
		returnData = modulus;
		
		return returnData;
	}
	
	@Override
	protected void parseDispatchOut_GetAsymmetricKeyInfo(byte[] baOutBuff) {
		// PEM pemRSA
		int dataLen = 0x00;
		int index = 0;
		// Three length-prefixed parts follow each other: with a PEM length of 10 and an exponent
		// length of 3, the exponent length sits at offset 12, its bytes at 14 to 16, and the
		// modulus length at 17.
		dataLen = Sub_lib.byteArraytoShort16(baOutBuff, index); index += 2;
		pemRSA = new byte[dataLen];
		System.arraycopy(baOutBuff, index, pemRSA, 0, dataLen); index += dataLen;
		// Exponent
		dataLen = Sub_lib.byteArraytoShort16(baOutBuff, index); index += 2;
		exponent = new byte[dataLen];
		System.arraycopy(baOutBuff, index, exponent, 0, dataLen); index += dataLen;
		// Modulus
		dataLen = Sub_lib.byteArraytoShort16(baOutBuff, index); index += 2;
		modulus = new byte[dataLen];
		System.arraycopy(baOutBuff, index, modulus, 0, dataLen); index += dataLen;
	}
	
	public CtKMS2RSAKey() {
		super();
		classID = ID_RSA;
	}
	
	public CtKMS2RSAKey(int uid) {
		super(uid);
		classID = ID_RSA;
	}
	
	public CtKMS2RSAKey(int keySet, int keyIndex) throws CtKMS2Exception {
		super();
		classID = ID_RSA;
		// Runs after classID is set to ID_RSA.
		super.selectKey(keySet, keyIndex);
	}

	public CtKMS2RSAKey(int keySet, int keyIndex, int uid) throws CtKMS2Exception {
		super(uid);
		classID = ID_RSA;
		super.selectKey(keySet, keyIndex);
	}

	public final void setExponent(int exponent) {
		// Big-endian with leading zeros kept: 65537, which is 0x00010001, becomes 00 01 00 01.
		this.exponent = new byte[] { (byte)(exponent >> 24), (byte)(exponent >> 16), (byte)(exponent >> 8), (byte)(exponent) };
	}
	
	public final void setExponent(byte exponent[], int from, int inputLength) {
		// copyOfRange pads with zeros when from + inputLength passes the end of the source, and
		// throws when from is beyond it.
		this.exponent = Arrays.copyOfRange(exponent, from, from + inputLength);
	}
	
	public final void setBits(int bits) {
		this.bits = bits;
	}
	
	public final byte[] getExponent() throws CtKMS2Exception {
		// The info request is made only while isGetPublicKeyInfo is false; outputData gets a copy,
		// while the caller gets the cached array.
		if (!isGetPublicKeyInfo) super.getAsymmetricKeyInfo();
		outputData = Arrays.copyOfRange(exponent, 0, exponent.length);
		return exponent;
	}
	
	public final byte[] getModulus() throws CtKMS2Exception {
		if (!isGetPublicKeyInfo) super.getAsymmetricKeyInfo();
		outputData = Arrays.copyOfRange(modulus, 0, modulus.length);
		return modulus;
	}
	
	public final byte[] getPublicKey() throws CtKMS2Exception {
		if (!isGetPublicKeyInfo) super.getAsymmetricKeyInfo();
		outputData = Arrays.copyOfRange(pemRSA, 0, pemRSA.length);
		return pemRSA;
	}
		
	public final byte[] getCSR() throws CtKMS2Exception {
		int dataLen = 0x00;
		int index = 0;

		// The request is a 7-byte layout: two-byte command ID, one zero byte, two-byte keySet,
		// two-byte keyIndex.
		ByteBuffer byteBuffer = ByteBuffer.allocate(7);
		byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_RSAGetCSR));
		byteBuffer.put((byte)0x00);
		byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
		byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
		byte[] baInBuff = byteBuffer.array();
		
		byte[] baOutBuff = super.dispatch(baInBuff, MaxBufferLen);
		// OutData
		dataLen = Sub_lib.byteArraytoShort16(baOutBuff, index); index += 2;
		csr = new byte[dataLen];
		System.arraycopy(baOutBuff, index, csr, 0, dataLen); index += dataLen;
		outputData = Arrays.copyOfRange(csr, 0, csr.length);
		return csr;
	}
	
	public final byte[] generateKeyPair(int bits) throws CtKMS2Exception {
		// The new bit count stays in the field for later generateKeyPair calls.
		setBits(bits);
		return super.generateKeyPair();
	}
}
