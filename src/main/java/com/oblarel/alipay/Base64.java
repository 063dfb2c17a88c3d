/*
 * Builds two static Base64 lookup tables once, when the class loads: one from characters to 6-bit
 * values and one from values back to characters.
 */
package com.oblarel.alipay;

/**
 * Base64 编码表与解码表
 */
public final class Base64
{
	/** to determine which chars belongs to BASE64. */
	private static byte[] decodeTable = new byte[128]; 
	/** Binary data --> BASE64 */
	private static char[] encodeTable = new char[64]; 
	/** padding character. */
	private static char padding = '='; 

	static
	{
		int i;
		int j;
		for (i = 0; i < 128; i++)
		{
			// Every ASCII code starts at -1, meaning invalid, so only the 64 alphabet characters
			// set below get a value.
			decodeTable[i] = -1;
		}
		for (i = 'Z'; i >= 'A'; i--)
			decodeTable[i] = (byte) (i - 'A');
		for (i = 'z'; i >= 'a'; i--)
			decodeTable[i] = (byte) (i - 'a' + 26);
		for (i = '9'; i >= '0'; i--)
			decodeTable[i] = (byte) (i - '0' + 52);
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		for (i = 0; i <= 25; i++)
			encodeTable[i] = (char) ('A' + i);
		// j restarts at 0 so 'a' lands at index 26; for example, 'c' goes to 26 + 2 = 28.
		for (i = 0, j = 0; i <= 25; i++, j++)
			encodeTable[i + 26] = (char) ('a' + j);
		for (i = 0, j = 0; i <= 9; i++, j++)
			encodeTable[i + 52] = (char) ('0' + j);
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}
}
