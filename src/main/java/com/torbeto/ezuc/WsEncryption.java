package com.torbeto.ezuc;

public class WsEncryption {

	static final String key="XOR_KEY_PLACEHOLDER";

	// XORs each byte with the repeating key; applying it twice restores the input
	public static byte[] _encryptString(byte[] input){

		short value;
		byte[] output;

		int keyLength=key.length();
		output=new byte[input.length];

		for(int i=0,j=0; i < input.length; i++, j++)
		{
			if(j >= keyLength) {
				j = 0;
			}

			value = (short)(input[i]&0xFF);
			value = (short)(value ^ ((short)key.charAt(j)) );
			output[i] = (byte) value;

		}

		return output;

	}

}
