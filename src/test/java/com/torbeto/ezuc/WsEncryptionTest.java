package com.torbeto.ezuc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class WsEncryptionTest {

	// Every websocket frame is the XOR of the UTF-8 JSON: the same call decodes what it encoded.
	@Test
	public void xorFramingRestoresTheMessage() {
		byte[] plain = "{\"cmd\":\"login.auth\",\"para\":{\"account\":\"王小明\"}}".getBytes(StandardCharsets.UTF_8);
		byte[] coded = WsEncryption._encryptString(plain);
		assertFalse(Arrays.equals(plain, coded));
		assertArrayEquals(plain, WsEncryption._encryptString(coded));
	}
}
