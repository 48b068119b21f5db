package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

	public Integer id = null;
	public Object json = null;
	public boolean destroyed = false;

	private LocationDAO dao = null;

	private String uuid;
	private String timestamp;

	public LocationModel(LocationDAO locationDAO, Integer rowId, String $uuid, String $timestamp, String data) {
		dao = locationDAO;
		id = rowId;
		uuid = $uuid;
		timestamp = $timestamp;
		try {
			switch (data.charAt(0)) {
				case '{':
					json = new JSONObject(data);
					break;
				case '[':
					json = new JSONArray(data);
					break;
				default:
					throw new JSONException(cipher(cipherAlt("")));
			}
		}
		catch (JSONException e) {
			TSLog.logger.error(TSLog.error(cipher(cipherAlt(""))+e.getMessage()));
			e.printStackTrace();
		}
	}

	public Boolean destroy() {
		destroyed = true;
		return dao.destroy(this);
	}

	public Integer getId() { return id; }
	public Object getJson() { return json; }
	public String getTimestamp() { return timestamp; }
	public String getUUID() { return uuid; }

	public Boolean unlock() {
		return dao.unlock(this);
	}

	// Tables for cipher(): sbox, four T-tables, round keys, nonce and the index of the stack frame used as seed.
	private static Object[] cipherStateB;
	private static final int rotateRight(int value, int distance) {
		int mixed = distance + value >> 24;
		return value >>> distance | value << -distance;
	}
	private static final int substituteWord(byte[] sbox, int word) {
		int fallbackPass = 0;
		int result = sbox[14] << 16;
		int firstPass = 0;
		while (firstPass == 0) {
			firstPass = 3;
			int lowByte = word & 0xff;
			try {
				int lowBytes = sbox[lowByte] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
				result = sbox[word >> 24 & 0xff] << 24 | lowBytes;
				return result;
			}
			catch (Exception e) {
			}
		}
		while (fallbackPass == 0) {
			fallbackPass = 2;
			int maskedByte = word & 0x7f;
			try {
				return sbox[maskedByte] >> 8;
			}
			catch (Exception e) {
			}
		}
		return result;
	}
	private static final void initCipherState() {
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] te0 = new int[256];
		int[] te1 = new int[256];
		int[] te2 = new int[256];
		int[] te3 = new int[256];
		int[] rcon = new int[30];
		int power = 1;
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		sbox[0] = 99;
		for (int attempt = 0; attempt == 0; attempt = 2) {
			try {
				for (int index = 0; index < 255; index++) {
					int inverse = powers[255 - index];
					int doubled = inverse | inverse << 8;
					sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				for (int index = 0; index < 256; index++) {
					int value = sbox[index] & 0xff;
					int twice = value << 1 ^ (value >>> 7) * 283;
					int column = (value << 8 ^ ((value ^ twice) << 24 ^ value << 16) ^ twice) & ~0;
					te0[index] = column;
					te1[index] = column << 8 | column >>> -8;
					te2[index] = column << 16 | column >>> -16;
					te3[index] = column >>> -24 | column << 24;
				}
				int roundConstant = 1;
				for (int index = 0; index < 30; index++) {
					rcon[index] = roundConstant;
					roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
				}
			}
			catch (Exception e) {
				continue;
			}
		}
		byte[] key = new byte[16];
		key[0] = -8;
		key[1] = 86;
		key[2] = -80;
		key[3] = 82;
		key[4] = 54;
		key[5] = 107;
		key[6] = 123;
		key[7] = 16;
		key[8] = 5;
		key[9] = -64;
		key[10] = -58;
		key[11] = 99;
		key[12] = -36;
		key[13] = 123;
		key[14] = -71;
		key[15] = -124;
		int[] roundKeys = new int[44];
		int word = 0;
		for (int offset = 0; offset < 16; offset += 4) {
			int slot = (word >> 2) * 4 + word & 3;
			roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
					| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
			word++;
		}
		for (int index = 4; index < 44; index++) {
			int previous = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
			if (index % 4 == 0) {
				previous = substituteWord(sbox, rotateRight(previous, 8)) ^ rcon[index / 4 - 1];
			}
			roundKeys[(index >> 2) * 4 + (index & 3)] = previous ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
		}
		int[] nonce = {};
		Object[] state = new Object[8];
		state[0] = sbox;
		state[1] = te0;
		state[2] = te1;
		state[3] = te2;
		state[4] = te3;
		state[5] = roundKeys;
		state[6] = nonce;
		cipherStateB = state;
		locateFrame();
	}
	// Stores the index of the stack frame whose class and method name hash to the expected value.
	private static final void locateFrame() {
		int failed = 0;
		while (true) {
			if (failed != 0) {
				cipherStateB[7] = 3;
				return;
			}
			try {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				int length = stackTrace.length;
				for (int index = 1; index < length; index++) {
					StringBuilder frameName = new StringBuilder();
					try {
						try {
							frameName.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
						}
						catch (Exception appendError) {
							cipherStateB[7] = 4;
						}
					}
					catch (Throwable error) {
						if (frameName.toString().hashCode() != -1561027988) {
							throw error;
						}
						cipherStateB[7] = index;
						return;
					}
					if (frameName.toString().hashCode() == -1561027988) {
						cipherStateB[7] = index;
						return;
					}
				}
			}
			catch (Exception e) {
				failed = 2;
				continue;
			}
			return;
		}
	}
	// XORs each char with an AES-128 keystream seeded by the located frame's name hash and the nonce.
	static final String cipher(String s) {
		if (cipherStateB == null) {
			initCipherState();
		}
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int frameHash = (stackTrace[((Integer) cipherStateB[7]).intValue()].getClassName()
				+ stackTrace[((Integer) cipherStateB[7]).intValue()].getMethodName()).hashCode();
		int[] nonce = (int[]) cipherStateB[6];
		int block0 = frameHash ^ nonce[0];
		int block1 = frameHash ^ nonce[1];
		int block2 = frameHash ^ nonce[2];
		int block3 = frameHash ^ nonce[3];
		int[] roundKeys = (int[]) cipherStateB[5];
		int[] te0 = (int[]) cipherStateB[1];
		int[] te1 = (int[]) cipherStateB[2];
		int[] te2 = (int[]) cipherStateB[3];
		int[] te3 = (int[]) cipherStateB[4];
		byte[] sbox = (byte[]) cipherStateB[0];
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			try {
				if (index % 8 == 0) {
					int s0 = block0 ^ roundKeys[0];
					int s1 = block1 ^ roundKeys[1];
					int s2 = block2 ^ roundKeys[2];
					int s3 = roundKeys[3] ^ block3;
					int round;
					for (round = 4; round < 36; round += 4) {
						int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ roundKeys[round];
						int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ roundKeys[round + 1];
						int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ roundKeys[round + 2];
						int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ roundKeys[round + 3];
						round += 4;
						s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ roundKeys[round];
						s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ roundKeys[round + 1];
						s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ roundKeys[round + 2];
						s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ roundKeys[round + 3];
					}
					int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ roundKeys[round];
					int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ roundKeys[round + 1];
					int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ roundKeys[round + 2];
					int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ roundKeys[round + 3];
					int lastRound = round + 4;
					block0 = roundKeys[lastRound] ^ (sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24);
					block1 = roundKeys[lastRound + 1] ^ (sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24);
					block2 = roundKeys[lastRound + 2] ^ (sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24);
					block3 = roundKeys[lastRound + 3] ^ (sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24);
				}
			}
			catch (Exception e) {
				break;
			}
			try {
				switch (index % 8) {
					case 0:
						chars[index] = (char) (block0 >> 16 ^ chars[index]);
						break;
					case 1:
						chars[index] ^= block0;
						break;
					case 2:
						chars[index] = (char) (block1 >> 16 ^ chars[index]);
						break;
					case 3:
						chars[index] ^= block1;
						break;
					case 4:
						chars[index] = (char) (block2 >> 16 ^ chars[index]);
						break;
					case 5:
						chars[index] ^= block2;
						break;
					case 6:
						chars[index] = (char) (block3 >> 16 ^ chars[index]);
						break;
					case 7:
						chars[index] ^= block3;
						break;
					default:
						break;
				}
			}
			catch (Exception e) {
			}
		}
		return new String(chars);
	}
	// Tables for cipherAlt(), laid out like cipherStateB.
	private static Object[] altKeyTables;
	private static final int rotateRightAlt(int value, int distance) {
		int mixed = distance + value >> 24;
		return value >>> distance | value << -distance;
	}
	private static final int substituteWordCopy(byte[] sbox, int word) {
		int fallbackPass = 0;
		int result = sbox[14] << 16;
		int firstPass = 0;
		while (firstPass == 0) {
			firstPass = 3;
			int lowByte = word & 0xff;
			try {
				int lowBytes = sbox[lowByte] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
				result = sbox[word >> 24 & 0xff] << 24 | lowBytes;
				return result;
			}
			catch (Exception e) {
			}
		}
		while (fallbackPass == 0) {
			fallbackPass = 2;
			int maskedByte = word & 0x7f;
			try {
				return sbox[maskedByte] >> 8;
			}
			catch (Exception e) {
			}
		}
		return result;
	}
	private static final void locateAltFrame() {
		int failed = 0;
		while (true) {
			if (failed != 0) {
				altKeyTables[7] = 3;
				return;
			}
			try {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				int length = stackTrace.length;
				for (int index = 1; index < length; index++) {
					StringBuilder frameName = new StringBuilder();
					try {
						try {
							frameName.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
						}
						catch (Exception appendError) {
							altKeyTables[7] = 4;
						}
					}
					catch (Throwable error) {
						if (frameName.toString().hashCode() != 1786546647) {
							throw error;
						}
						altKeyTables[7] = index;
						return;
					}
					if (frameName.toString().hashCode() == 1786546647) {
						altKeyTables[7] = index;
						return;
					}
				}
			}
			catch (Exception e) {
				failed = 2;
				continue;
			}
			return;
		}
	}
	static final String cipherAlt(String s) {
		if (altKeyTables == null) {
			initCipherKeys();
		}
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int frameHash = (stackTrace[((Integer) altKeyTables[7]).intValue()].getClassName()
				+ stackTrace[((Integer) altKeyTables[7]).intValue()].getMethodName()).hashCode();
		int[] nonce = (int[]) altKeyTables[6];
		int block0 = frameHash ^ nonce[0];
		int block1 = frameHash ^ nonce[1];
		int block2 = frameHash ^ nonce[2];
		int block3 = frameHash ^ nonce[3];
		int[] roundKeys = (int[]) altKeyTables[5];
		int[] te0 = (int[]) altKeyTables[1];
		int[] te1 = (int[]) altKeyTables[2];
		int[] te2 = (int[]) altKeyTables[3];
		int[] te3 = (int[]) altKeyTables[4];
		byte[] sbox = (byte[]) altKeyTables[0];
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			try {
				if (index % 8 == 0) {
					int s0 = block0 ^ roundKeys[0];
					int s1 = block1 ^ roundKeys[1];
					int s2 = block2 ^ roundKeys[2];
					int s3 = roundKeys[3] ^ block3;
					int round;
					for (round = 4; round < 36; round += 4) {
						int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ roundKeys[round];
						int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ roundKeys[round + 1];
						int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ roundKeys[round + 2];
						int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ roundKeys[round + 3];
						round += 4;
						s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ roundKeys[round];
						s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ roundKeys[round + 1];
						s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ roundKeys[round + 2];
						s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ roundKeys[round + 3];
					}
					int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ roundKeys[round];
					int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ roundKeys[round + 1];
					int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ roundKeys[round + 2];
					int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ roundKeys[round + 3];
					int lastRound = round + 4;
					block0 = roundKeys[lastRound] ^ (sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24);
					block1 = roundKeys[lastRound + 1] ^ (sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24);
					block2 = roundKeys[lastRound + 2] ^ (sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24);
					block3 = roundKeys[lastRound + 3] ^ (sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24);
				}
			}
			catch (Exception e) {
				break;
			}
			try {
				switch (index % 8) {
					case 0:
						chars[index] = (char) (block0 >> 16 ^ chars[index]);
						break;
					case 1:
						chars[index] ^= block0;
						break;
					case 2:
						chars[index] = (char) (block1 >> 16 ^ chars[index]);
						break;
					case 3:
						chars[index] ^= block1;
						break;
					case 4:
						chars[index] = (char) (block2 >> 16 ^ chars[index]);
						break;
					case 5:
						chars[index] ^= block2;
						break;
					case 6:
						chars[index] = (char) (block3 >> 16 ^ chars[index]);
						break;
					case 7:
						chars[index] ^= block3;
						break;
					default:
						break;
				}
			}
			catch (Exception e) {
			}
		}
		return new String(chars);
	}
	private static final void initCipherKeys() {
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] te0 = new int[256];
		int[] te1 = new int[256];
		int[] te2 = new int[256];
		int[] te3 = new int[256];
		int[] rcon = new int[30];
		int power = 1;
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		sbox[0] = 99;
		for (int attempt = 0; attempt == 0; attempt = 2) {
			try {
				for (int index = 0; index < 255; index++) {
					int inverse = powers[255 - index];
					int doubled = inverse | inverse << 8;
					sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				for (int index = 0; index < 256; index++) {
					int value = sbox[index] & 0xff;
					int twice = value << 1 ^ (value >>> 7) * 283;
					int column = (value << 8 ^ ((value ^ twice) << 24 ^ value << 16) ^ twice) & ~0;
					te0[index] = column;
					te1[index] = column << 8 | column >>> -8;
					te2[index] = column << 16 | column >>> -16;
					te3[index] = column >>> -24 | column << 24;
				}
				int roundConstant = 1;
				for (int index = 0; index < 30; index++) {
					rcon[index] = roundConstant;
					roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
				}
			}
			catch (Exception e) {
				continue;
			}
		}
		byte[] key = new byte[16];
		key[0] = 3;
		key[1] = -17;
		key[2] = -67;
		key[3] = 19;
		key[4] = 25;
		key[5] = -22;
		key[6] = -101;
		key[7] = 83;
		key[8] = 40;
		key[9] = 46;
		key[10] = -19;
		key[11] = 13;
		key[12] = -118;
		key[13] = -50;
		key[14] = 88;
		key[15] = -14;
		int[] roundKeys = new int[44];
		int word = 0;
		for (int offset = 0; offset < 16; offset += 4) {
			int slot = (word >> 2) * 4 + word & 3;
			roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
					| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
			word++;
		}
		for (int index = 4; index < 44; index++) {
			int previous = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
			if (index % 4 == 0) {
				previous = substituteWordCopy(sbox, rotateRightAlt(previous, 8)) ^ rcon[index / 4 - 1];
			}
			roundKeys[(index >> 2) * 4 + (index & 3)] = previous ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
		}
		int[] nonce = {};
		Object[] state = new Object[8];
		state[0] = sbox;
		state[1] = te0;
		state[2] = te1;
		state[3] = te2;
		state[4] = te3;
		state[5] = roundKeys;
		state[6] = nonce;
		altKeyTables = state;
		locateAltFrame();
	}
}
