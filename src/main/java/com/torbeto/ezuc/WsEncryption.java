package com.torbeto.ezuc;

public class WsEncryption {

	static final String testString="XOR_KEY_PLACEHOLDER";

	// XORs each byte with the repeating key; applying it twice restores the input
	public static byte[] _encryptString(byte[] test1){

		short key1;
		byte[] TempArray;

		int testLength=testString.length();
		TempArray=new byte[test1.length];

		for(int i=0,j=0; i < test1.length; i++, j++)
		{
			if(j >= testLength) {
				j = 0;
			}

			key1 = (short)(test1[i]&0xFF);
			key1 = (short)(key1 ^ ((short)testString.charAt(j)) );
			TempArray[i] = (byte) key1;

		}

		return TempArray;

	}

}
