package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

class Setting {
    public static final int BOOLEAN = 0;
    public static final int INTEGER = 1;
    public static final int FLOAT = 2;
    public static final int STRING = 3;
    public static final int OBJECT = 4;
    public static final int ARRAY = 5;
    public static final int LONG = 6;

    // Cipher state: S-box, four T-tables, round keys, initial block, caller frame index.
    private static Object[] cipherState;
    /**
     * Separate state for the Alt variant. Its initial block and frame hash differ, so a string
     * must go through the same variant it was produced for.
     */
    private static Object[] cipherStateAlt;

    public String name;
    public int type;
    public Object data;

    /**
     * Starts equal to data; setValue changes only value, so data keeps the value given at
     * construction.
     */
    public Object value;

    public String tag = null;
    public Boolean persist = false;

    public Object extra;

    public Setting(String name, int type, Object data) {
        initialize(name, type, data);
    }

    public Setting(String name, int type, Object data, @Nullable Object extra, @Nullable String tag, @Nullable Boolean persist) {
        initialize(name, type, data);
        // Assigned even when null, which is also its default.
        this.tag = tag;
        // A null persist keeps the default false instead of storing null.
        if (persist != null) {
            this.persist = persist;
        }
        // A null extra leaves the field null, as before this call.
        if (extra != null) {
            this.extra = extra;
        }
    }

    private void initialize(String name, int type, Object data) {
        this.name = name;
        this.type = type;
        this.data = data;
        this.value = data;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    // Rotates x right by n bits.
    private static final int rotateRight(int x, int n) {
        return x >>> n | x << -n;
    }

    // Substitutes each byte of w through the S-box.
    private static final int subWord(byte[] sbox, int w) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[w & 0xff] & 0xff | (sbox[w >> 8 & 0xff] & 0xff) << 8 | (sbox[w >> 16 & 0xff] & 0xff) << 16
                    | sbox[w >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[w & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the S-box and T-tables, then expands the 16-byte key into the 44-word round key array.
    private static final void initCipherTables() {
        int[] sbox = new int[256];
        byte[] inv = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        // sbox[x] ends up holding 3 to the power x in GF(2^8): p ^= 2p is multiplication by 3, and
        // 0x11b reduces it back below 256.
        for (int x = 0, p = 1; x < 256; x++) { sbox[x] = p; p ^= p << 1 ^ (p >>> 7) * 0x11b; }
        inv[0] = 0x63;
        try {
            // Because 3^255 = 1, sbox[255 - i] is the inverse of sbox[i]; the shifts and 0x63 then
            // turn it into the substitution byte, so inv holds the forward table. Zero has no
            // inverse, which is why inv[0] is set first.
            for (int i = 0; i < 255; i++) { int v = sbox[255 - i]; v |= v << 8; inv[sbox[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63); }
            for (int x = 0; x < 256; x++) {
                int s = inv[x] & 0xff;
                // s2 is s doubled in GF(2^8), reduced by 0x11b when bit 7 overflows.
                int s2 = s << 1 ^ (s >>> 7) * 0x11b;
                // Packs the column (2s, s, s, 3s) with 2s in the low byte, matching the
                // little-endian key words.
                int t = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
                te0[x] = t;
                // t >>> -8 is t >>> 24, so te1 to te3 are te0 rotated left by 8, 16 and 24 bits.
                te1[x] = t << 8 | t >>> -8;
                te2[x] = t << 16 | t >>> -16;
                te3[x] = t << 24 | t >>> -24;
            }
            // Example: after 0x80 the next value is 0x1b, since 0x100 ^ 0x11b = 0x1b. Expansion
            // only reads rcon[0] to rcon[9].
            for (int i = 0, r = 1; i < 30; i++) { rcon[i] = r; r = r << 1 ^ (r >>> 7) * 0x11b; }
        } catch (Exception e) {
        }

        // AES-128 key bytes (placeholder).
        byte[] key = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // 44 words: one 4-word key for the input and one for each of the 10 rounds.
        int[] inflatedKey = new int[4 * (4 + 6 + 1)];
        try {
            for (int i = 0; i < 16; i += 4) {
                // The first byte becomes the low byte of each word. The top byte needs no mask
                // because the shift drops its sign bits.
                inflatedKey[i >> 2] = (key[i] & 0xff) | ((key[i+1] & 0xff) << 8) |
                       ((key[i+2] & 0xff) << 16) | (key[i+3] << 24);
            }
            for (int i = 4, lim = 4 * (10 + 1); i < lim; i++) {
                int t = inflatedKey[i - 1];
                if (i % 4 == 0) {
                    // Rotating right by 8 moves byte 1 into the low position, so bytes b0 b1 b2 b3
                    // become b1 b2 b3 b0 before substitution.
                    t = subWord(inv, rotateRight(t, 8)) ^ rcon[i / 4 - 1];
                } else if (4 > 6 && i % 4 == 4) {
                    t = subWord(inv, t);
                }
                inflatedKey[i] = inflatedKey[i - 4] ^ t;
            }
        } catch (Exception e) {
        }

        // These words are XORed with the caller hash in decrypt; changing any of them changes
        // every decoded string.
        int[] inflatedIv = { -313026845, 1574479493, -1572649112, -243164945 };

        cipherState = new Object[] { inv, te0, te1, te2, te3, inflatedKey, inflatedIv, null };
        // Slot 7 is filled only here, after the array is published, so decrypt reads it right
        // after this call returns.
        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to a fixed value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        cipherState[7] = 4;
                    }
                } finally {
                    // Checked in finally so a frame whose name lookup threw is still compared,
                    // using whatever the builder holds.
                    if (builder.toString().hashCode() == -1793899830) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Slot 7 is overwritten here even if an earlier frame's failure already set it to 4.
            cipherState[7] = 3;
        }
    }

    /**
     * XOR with a keystream, so the same call both encodes and decodes; a null argument throws at
     * toCharArray.
     */
    static final String decrypt(String encrypted) {
        // Tables and the frame index are built once, on first use, and reused by every later call.
        if (cipherState == null) { initCipherTables(); }
        // The initial block is mixed with the hash of the calling frame's class and method name.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[(Integer) cipherState[7]];
        int callerHash = (caller.getClassName() + caller.getMethodName()).hashCode();

        int[] pa = (int[]) cipherState[6];
        int s0 = callerHash ^ pa[0];
        int s1 = callerHash ^ pa[1];
        int s2 = callerHash ^ pa[2];
        int s3 = callerHash ^ pa[3];
        int[] rk = (int[]) cipherState[5];
        int[] te0 = (int[]) cipherState[1];
        int[] te1 = (int[]) cipherState[2];
        int[] te2 = (int[]) cipherState[3];
        int[] te3 = (int[]) cipherState[4];
        byte[] sboxArr = (byte[]) cipherState[0];
        char[] chars = encrypted.toCharArray();

        try {
            for (int i = 0, len = chars.length; i < len; i++) {
                // Every 8 chars: AES-encrypt the current block to get the next keystream block.
                if (i % 8 == 0) {
                    int x0 = s0 ^ rk[0];
                    int x1 = s1 ^ rk[1];
                    int x2 = s2 ^ rk[2];
                    int x3 = s3 ^ rk[3];
                    int t0, t1, t2, t3, round;
                    // Each pass does two rounds. The loop runs with round = 4, 12, 20, 28 and
                    // exits at 36, giving 8 rounds here.
                    for (round = 4; round < 36; round += 8) {
                        t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff]
                           ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ rk[round];
                        t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff]
                           ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ rk[round + 1];
                        t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff]
                           ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ rk[round + 2];
                        t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff]
                           ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ rk[round + 3];
                        x0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff]
                           ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[round + 4];
                        x1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff]
                           ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[round + 5];
                        x2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff]
                           ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[round + 6];
                        x3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff]
                           ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[round + 7];
                    }
                    // Ninth round, reading rk[36] to rk[39]; the last round below reads rk[40] to
                    // rk[43], the end of the 44-word array.
                    t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff]
                       ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ rk[round];
                    t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff]
                       ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ rk[round + 1];
                    t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff]
                       ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ rk[round + 2];
                    t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff]
                       ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ rk[round + 3];
                    // Final round: SubBytes + ShiftRows + AddRoundKey.
                    s0 = ((((int)sboxArr[t0 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t1 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t2 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t3 >>> 24]) << 24)) ^ rk[round + 4];
                    s1 = ((((int)sboxArr[t1 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t2 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t3 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t0 >>> 24]) << 24)) ^ rk[round + 5];
                    s2 = ((((int)sboxArr[t2 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t3 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t0 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t1 >>> 24]) << 24)) ^ rk[round + 6];
                    s3 = ((((int)sboxArr[t3 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t0 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t1 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t2 >>> 24]) << 24)) ^ rk[round + 7];
                }
                // XOR each char with 16 bits of the keystream block.
                switch (i % 8) {
                    // Only the low 16 bits survive the char cast, so shifting by 16 selects the
                    // upper half.
                    case 0: chars[i] = (char) (s0 >> 16 ^ chars[i]); break;
                    case 1: chars[i] = (char) (s0 ^ chars[i]); break;
                    case 2: chars[i] = (char) (s1 >> 16 ^ chars[i]); break;
                    case 3: chars[i] = (char) (s1 ^ chars[i]); break;
                    case 4: chars[i] = (char) (s2 >> 16 ^ chars[i]); break;
                    case 5: chars[i] = (char) (s2 ^ chars[i]); break;
                    case 6: chars[i] = (char) (s3 >> 16 ^ chars[i]); break;
                    case 7: chars[i] = (char) (s3 ^ chars[i]); break;
                    default: break;
                }
            }
        } catch (Exception e) {
        }
        // An empty string returns empty, though the stack lookup above still runs. If anything
        // throws inside the loop, the chars already processed stay XORed and the rest are returned
        // unchanged.
        return new String(chars);
    }

    // Rotates x right by n bits.
    private static final int rotateRightAlt(int x, int n) {
        return x >>> n | x << -n;
    }

    // Substitutes each byte of w through the S-box.
    private static final int subWordAlt(byte[] sbox, int w) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[w & 0xff] & 0xff | (sbox[w >> 8 & 0xff] & 0xff) << 8 | (sbox[w >> 16 & 0xff] & 0xff) << 16
                    | sbox[w >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[w & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the S-box and T-tables, then expands the 16-byte key into the 44-word round key array.
    private static final void initCipherTablesAlt() {
        int[] sbox = new int[256];
        byte[] inv = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        for (int x = 0, p = 1; x < 256; x++) { sbox[x] = p; p ^= p << 1 ^ (p >>> 7) * 0x11b; }
        inv[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) { int v = sbox[255 - i]; v |= v << 8; inv[sbox[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63); }
            for (int x = 0; x < 256; x++) {
                int s = inv[x] & 0xff;
                int s2 = s << 1 ^ (s >>> 7) * 0x11b;
                int t = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
                te0[x] = t;
                te1[x] = t << 8 | t >>> -8;
                te2[x] = t << 16 | t >>> -16;
                te3[x] = t << 24 | t >>> -24;
            }
            for (int i = 0, r = 1; i < 30; i++) { rcon[i] = r; r = r << 1 ^ (r >>> 7) * 0x11b; }
        } catch (Exception e) {
        }

        // AES-128 key bytes (placeholder).
        byte[] key = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        int[] inflatedKey = new int[4 * (4 + 6 + 1)];
        try {
            for (int i = 0; i < 16; i += 4) {
                inflatedKey[i >> 2] = (key[i] & 0xff) | ((key[i+1] & 0xff) << 8) |
                       ((key[i+2] & 0xff) << 16) | (key[i+3] << 24);
            }
            for (int i = 4, lim = 4 * (10 + 1); i < lim; i++) {
                int t = inflatedKey[i - 1];
                if (i % 4 == 0) {
                    t = subWordAlt(inv, rotateRightAlt(t, 8)) ^ rcon[i / 4 - 1];
                } else if (4 > 6 && i % 4 == 4) {
                    t = subWordAlt(inv, t);
                }
                inflatedKey[i] = inflatedKey[i - 4] ^ t;
            }
        } catch (Exception e) {
        }

        // Differs from the first variant's words, so the same input decodes differently here.
        int[] inflatedIv = { 366373832, -1687460174, -380693273, -42338908 };

        cipherStateAlt = new Object[] { inv, te0, te1, te2, te3, inflatedKey, inflatedIv, null };
        findCallerIndexAlt();
    }

    // Stores the index of the stack frame whose class and method name hash to a fixed value.
    private static final void findCallerIndexAlt() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        cipherStateAlt[7] = 4;
                    }
                } finally {
                    // Matches a different frame hash from findCallerIndex, so the two variants may
                    // pick different stack depths.
                    if (builder.toString().hashCode() == -1635856128) {
                        cipherStateAlt[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherStateAlt[7] = 3;
        }
    }

    static final String decryptAlt(String encrypted) {
        // Built once on first use, independently of the first variant's state.
        if (cipherStateAlt == null) { initCipherTablesAlt(); }
        // The initial block is mixed with the hash of the calling frame's class and method name.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[(Integer) cipherStateAlt[7]];
        int callerHash = (caller.getClassName() + caller.getMethodName()).hashCode();

        int[] pa = (int[]) cipherStateAlt[6];
        int s0 = callerHash ^ pa[0];
        int s1 = callerHash ^ pa[1];
        int s2 = callerHash ^ pa[2];
        int s3 = callerHash ^ pa[3];
        int[] rk = (int[]) cipherStateAlt[5];
        int[] te0 = (int[]) cipherStateAlt[1];
        int[] te1 = (int[]) cipherStateAlt[2];
        int[] te2 = (int[]) cipherStateAlt[3];
        int[] te3 = (int[]) cipherStateAlt[4];
        byte[] sboxArr = (byte[]) cipherStateAlt[0];
        char[] chars = encrypted.toCharArray();

        try {
            for (int i = 0, len = chars.length; i < len; i++) {
                // Every 8 chars: AES-encrypt the current block to get the next keystream block.
                if (i % 8 == 0) {
                    int x0 = s0 ^ rk[0];
                    int x1 = s1 ^ rk[1];
                    int x2 = s2 ^ rk[2];
                    int x3 = s3 ^ rk[3];
                    int t0, t1, t2, t3, round;
                    for (round = 4; round < 36; round += 8) {
                        t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff]
                           ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ rk[round];
                        t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff]
                           ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ rk[round + 1];
                        t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff]
                           ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ rk[round + 2];
                        t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff]
                           ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ rk[round + 3];
                        x0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff]
                           ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[round + 4];
                        x1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff]
                           ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[round + 5];
                        x2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff]
                           ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[round + 6];
                        x3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff]
                           ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[round + 7];
                    }
                    t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff]
                       ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ rk[round];
                    t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff]
                       ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ rk[round + 1];
                    t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff]
                       ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ rk[round + 2];
                    t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff]
                       ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ rk[round + 3];
                    // Final round: SubBytes + ShiftRows + AddRoundKey.
                    s0 = ((((int)sboxArr[t0 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t1 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t2 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t3 >>> 24]) << 24)) ^ rk[round + 4];
                    s1 = ((((int)sboxArr[t1 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t2 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t3 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t0 >>> 24]) << 24)) ^ rk[round + 5];
                    s2 = ((((int)sboxArr[t2 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t3 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t0 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t1 >>> 24]) << 24)) ^ rk[round + 6];
                    s3 = ((((int)sboxArr[t3 & 0xff]) & 0xff)
                        ^ ((((int)sboxArr[(t0 >> 8) & 0xff]) & 0xff) << 8)
                        ^ ((((int)sboxArr[(t1 >> 16) & 0xff]) & 0xff) << 16)
                        ^ (((int)sboxArr[t2 >>> 24]) << 24)) ^ rk[round + 7];
                }
                // XOR each char with 16 bits of the keystream block.
                switch (i % 8) {
                    case 0: chars[i] = (char) (s0 >> 16 ^ chars[i]); break;
                    case 1: chars[i] = (char) (s0 ^ chars[i]); break;
                    case 2: chars[i] = (char) (s1 >> 16 ^ chars[i]); break;
                    case 3: chars[i] = (char) (s1 ^ chars[i]); break;
                    case 4: chars[i] = (char) (s2 >> 16 ^ chars[i]); break;
                    case 5: chars[i] = (char) (s2 ^ chars[i]); break;
                    case 6: chars[i] = (char) (s3 >> 16 ^ chars[i]); break;
                    case 7: chars[i] = (char) (s3 ^ chars[i]); break;
                    default: break;
                }
            }
        } catch (Exception e) {
        }
        return new String(chars);
    }
}
