/*
 * Holds an HTTP status code with its response text, and carries a stand-alone string cipher built
 * from AES-128 lookup tables. decrypt and decryptFallback each build their own table set on their
 * first call, through a28863 or finish28057, and that builder then records a stack depth in slot
 * 7. On each call they hash the class and method name found at that depth of the current stack,
 * mix the hash into four stored words to form a 128-bit block, and encrypt that block over and
 * over, each result feeding the next. Each char is XORed with 16 bits of that output, so running
 * the same routine again from the same frame gives back the input.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse {

    /**
     * Never null once constructed, because the constructor turns a null text into an empty string.
     */
    public String responseText;
    /**
     * Stored exactly as passed in, with no range check, so isSuccess is the only place that reads
     * meaning into it.
     */
    public int    status;

    public HttpResponse(int code, String text) {
        status = code;
        // The empty default stays in place when text is null, so callers can read responseText
        // without checking for null.
        responseText = "";
        if (text != null) {
            responseText = text;
        }
    }
    
    /**
     * Every 2xx code counts as success.
     */
    public Boolean isSuccess() {
        // Both bounds matter: 200 and 299 give true, while 199 and 300 give false. The result is a
        // boxed Boolean.
        return status >= 200 && status < 300;
    }

    /**
     * Null until the first decrypt call fills it. Slot 0 holds the S-box, slots 1 to 4 the four
     * round tables, slot 5 the 44 expanded key words, slot 6 four seed words and slot 7 a boxed
     * stack depth.
     */
    private static Object[] tables;
    /**
     * Same eight-slot layout as tables, but filled by finish28057 and read only by
     * decryptFallback, so the two routines never share tables.
     */
    private static Object[] fallbackTables;

    // Builds the AES S-box, round tables and expanded key used by decrypt.
    private static final void a28863() {
        // alog[n] holds 3 to the power n in GF(2^8), so alog[255 - n] is the multiplicative
        // inverse of alog[n].
        int[] alog = new int[256];
        byte[] S = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int n = 0; n < 256; n++) {
            alog[n] = power;
            // Multiplies by 3 in GF(2^8): power ^ (power << 1) is the product, and XORing 283
            // (0x11b) when bit 7 was set clears bit 8 and reduces the result. Worked from 1 this
            // gives 3, then 5, then 15.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and never shows up in alog, so the loop below never writes S[0]. It
        // gets the affine constant 0x63 directly instead.
        S[0] = 99;
        int tablesState = 0;
        while (true) {
            if (tablesState == 0) {
                // Setting the state before the work means that if the catch below restarts the
                // outer loop, the tables are not rebuilt.
                tablesState = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        // 3^(255 - n) times 3^n is 3^255, which is 1, so this value is the inverse
                        // of alog[n].
                        int inverse = alog[255 - n];
                        // Copying the byte into bits 8 to 15 lets the right shifts below behave as
                        // 8-bit rotations. The final byte cast keeps only the low 8 bits.
                        int doubled = inverse | inverse << 8;
                        // The AES affine step: the inverse XORed with four of its rotations and
                        // with 0x63, stored at the index whose inverse was taken.
                        S[alog[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int n = 0; n < 256; n++) {
                        int s = S[n] & 0xff;
                        // s2 is 2·s in GF(2^8), reduced with 283 whenever bit 7 of s is set.
                        int s2 = s << 1 ^ (s >>> 7) * 283;
                        // Packs the column (2s, s, s, 3s) from the low byte to the high byte,
                        // which is one S-box output already passed through the column mixing. The
                        // & ~0 leaves the value unchanged.
                        int column = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
                        T0[n] = column;
                        // T1, T2 and T3 are T0 rotated left by 8, 16 and 24 bits. Java masks a
                        // shift count of -8 to 24, so column >>> -8 brings the top byte down to
                        // the bottom.
                        T1[n] = column << 8 | column >>> -8;
                        T2[n] = column << 16 | column >>> -16;
                        T3[n] = column >>> -24 | column << 24;
                    }
                    int round = 1;
                    // Each rcon value doubles the previous one in GF(2^8), giving 1, 2, 4 and so
                    // on. Key expansion reads only the first ten of the thirty.
                    for (int n = 0; n < 30; n++) {
                        rcon[n] = round;
                        round = (round >>> 7) * 283 ^ round << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16-byte AES key, filled in two halves below. The key state makes the first
            // branch run once, and every path sets bytes 8 to 15.
            byte[] key = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // Expand the 128-bit key into 44 round-key words
                int[] Kd = new int[44];
                int expandState = 0;
                // The expansion body runs once because expandState is set to 3 on entry. A failing
                // step jumps back here, and since expandState is no longer 0 the loop then ends.
                expand: while (expandState == 0) {
                    expandState += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (offset < 16) {
                                    // While only words 0 to 3 are loaded, this expression comes
                                    // out equal to word.
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Packs four key bytes little-endian, with key[offset] as
                                        // the lowest byte. The top byte needs no mask because <<
                                        // 24 pushes its sign bits out.
                                        Kd[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        // Leaves only the innermost loop. The load loop then
                                        // resets loadState and loads the next word, until offset
                                        // reaches 16 after four words.
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // Runs once the four raw words are in place and derives words 4 to 43
                            // from them.
                            int w = 4;
                            while (w < 44) {
                                // The index arithmetic works out to w - 1, the word just written.
                                int previous = (w - 1 >> 2) * 4 + (w - 1 & 3);
                                try {
                                    int temp = Kd[previous];
                                    // Every fourth word is rotated, substituted and XORed with a
                                    // round constant. For example w = 4 uses rcon[0] = 1, and w =
                                    // 40 uses rcon[9].
                                    if (w % 4 == 0) {
                                        temp = subWord(S, rotateRight(temp, 8)) ^ rcon[w / 4 - 1];
                                    }
                                    // Both index expressions reduce to w and w - 4, so this sets
                                    // Kd[w] = temp ^ Kd[w - 4].
                                    Kd[(w >> 2) * 4 + (w & 3)] = temp ^ Kd[(w - 4 >> 2) * 4 + (w - 4 & 3)];
                                    w++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            // Ends the load loop after expansion. The break that follows then
                            // leaves the expand loop, so the tables are assembled only once.
                            break load;
                        }
                    }
                    break;
                }
                // Four fixed words. decrypt XORs the caller hash into each one to form its
                // starting block.
                int[] xnor = {321587472, 2092286447, -1429811285, 1775387138};
                // Slot 7 stays empty here and is filled by locateInitializerFrame.
                Object[] built = new Object[8];
                built[0] = S;
                built[1] = T0;
                built[2] = T1;
                built[3] = T2;
                built[4] = T3;
                built[5] = Kd;
                built[6] = xnor;
                // Must be published before the next call, because locateInitializerFrame writes
                // slot 7 through this static field.
                tables = built;
                locateInitializerFrame();
                return;
            }
        }
    }

    // Stores in tables[7] the stack depth of the frame whose class and method name match the expected hash.
    private static final void locateInitializerFrame() {
        // Set when walking the stack throws. The next pass of the loop then stores 3 in slot 7 and
        // returns without scanning.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                // The depth found is an index into this trace. decrypt later uses the same index
                // into its own trace, so the frame it reaches there depends on how the two call
                // chains are laid out.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Only the first frame whose name hash matches, that of a28863, is kept.
                for (int depth = 1; depth < length; depth++) {
                    // A new builder for each frame, so each hash covers one frame's class name
                    // followed straight away by its method name, with no separator.
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder frameName;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // Reached only after an append failed. Slot 7 gets 4, and the
                                    // partial name built so far is still checked below.
                                    tables[7] = 4;
                                    break frame;
                                }
                                try {
                                    frameName = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A non-Exception Throwable is rethrown unless the part of the name
                            // built so far already hashes to the expected constant.
                            if (builder.toString().hashCode() != 822130795) {
                                throw e;
                            }
                            tables[7] = depth;
                            return;
                        }
                        // The first depth whose name hashes to the fixed constant is boxed into
                        // slot 7 and ends the scan, so frames further down are never checked.
                        if (frameName.toString().hashCode() == 822130795) {
                            tables[7] = depth;
                            return;
                        }
                        continue;
                    }
                    // A partial name that matches still replaces the 4 stored after an append
                    // failure.
                    if (builder.toString().hashCode() == 822130795) {
                        tables[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    // Builds the AES S-box, round tables and expanded key used by decryptFallback.
    private static final void finish28057() {
        // Same table arithmetic as a28863, but in new arrays, so decryptFallback never shares
        // state with decrypt.
        int[] alog = new int[256];
        byte[] S = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int n = 0; n < 256; n++) {
            alog[n] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        S[0] = 99;
        // As in a28863, the state flag keeps a restart of the outer loop from rebuilding the
        // tables.
        int tablesState = 0;
        while (true) {
            if (tablesState == 0) {
                tablesState = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        int inverse = alog[255 - n];
                        int doubled = inverse | inverse << 8;
                        // The same affine step as in a28863, so both S-boxes come out identical.
                        S[alog[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int n = 0; n < 256; n++) {
                        int s = S[n] & 0xff;
                        int s2 = s << 1 ^ (s >>> 7) * 283;
                        // The same packed column layout as in a28863, so the round tables match
                        // too.
                        int column = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
                        T0[n] = column;
                        T1[n] = column << 8 | column >>> -8;
                        T2[n] = column << 16 | column >>> -16;
                        T3[n] = column >>> -24 | column << 24;
                    }
                    int round = 1;
                    for (int n = 0; n < 30; n++) {
                        rcon[n] = round;
                        round = (round >>> 7) * 283 ^ round << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The same 16 key bytes as in a28863, so Kd matches and only the seed words set the
            // two routines apart.
            byte[] key = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // Expand the 128-bit key into 44 round-key words
                int[] Kd = new int[44];
                int expandState = 0;
                expand: while (expandState == 0) {
                    expandState += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Little-endian packing, with the same unmasked top byte
                                        // that << 24 makes harmless.
                                        Kd[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int w = 4;
                            while (w < 44) {
                                int previous = (w - 1 >> 2) * 4 + (w - 1 & 3);
                                try {
                                    int temp = Kd[previous];
                                    if (w % 4 == 0) {
                                        // Calls the fallback copies of the helpers, which give
                                        // results identical to subWord and rotateRight.
                                        temp = subWordFallback(S, rotateRightFallback(temp, 8)) ^ rcon[w / 4 - 1];
                                    }
                                    // The index expressions reduce to w and w - 4, as in a28863.
                                    Kd[(w >> 2) * 4 + (w & 3)] = temp ^ Kd[(w - 4 >> 2) * 4 + (w - 4 & 3)];
                                    w++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // These words differ from the ones in a28863, so this keystream differs from
                // decrypt's even for the same caller.
                int[] xnor = {492162137, 564073133, -1305502246, -1229525312};
                // Slot 7 is filled afterwards by locateFallbackInitializerFrame.
                Object[] built = new Object[8];
                built[0] = S;
                built[1] = T0;
                built[2] = T1;
                built[3] = T2;
                built[4] = T3;
                built[5] = Kd;
                built[6] = xnor;
                // Must be assigned before locateFallbackInitializerFrame runs, because that method
                // writes slot 7 of this array.
                fallbackTables = built;
                locateFallbackInitializerFrame();
                return;
            }
        }
    }

    // Stores in fallbackTables[7] the stack depth of the frame whose class and method name match the expected hash.
    private static final void locateFallbackInitializerFrame() {
        // As in locateInitializerFrame, a failed stack walk leads to storing 3 in slot 7.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                fallbackTables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Only the first frame whose name hash matches, that of finish28057, is kept.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder frameName;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    fallbackTables[7] = 4;
                                    break frame;
                                }
                                try {
                                    frameName = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A non-Exception Throwable propagates unless the partial name already
                            // hashes to this routine's own constant.
                            if (builder.toString().hashCode() != -1506255620) {
                                throw e;
                            }
                            fallbackTables[7] = depth;
                            return;
                        }
                        // The first matching depth wins and is boxed into slot 7 of
                        // fallbackTables.
                        if (frameName.toString().hashCode() == -1506255620) {
                            fallbackTables[7] = depth;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1506255620) {
                        fallbackTables[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    // XORs each char with an AES keystream seeded from the calling frame's class and method name.
    static final String decrypt(String str)
    {

        // Builds the tables on the first call only, and later calls reuse them.
        if (tables == null) {
            a28863();
        }

        // A new trace on every call, so the frame read at the stored depth reflects the current
        // caller.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        // Hashes the class name and method name joined with no separator. The same input string
        // decrypted from a different method therefore gives different output.
        int hash = (ste[((Integer) tables[7]).intValue()].getClassName()
                + ste[((Integer) tables[7]).intValue()].getMethodName()).hashCode();

        // Each seed word is XORed with the same hash, so the starting block depends on both the
        // caller and slot 6.
        int[] xnor = (int[]) tables[6];
        int b0 = hash ^ xnor[0];
        int b1 = hash ^ xnor[1];
        int b2 = hash ^ xnor[2];
        int b3 = hash ^ xnor[3];

        // The 44 round-key words in four-word groups: Kd[0..3] for the initial XOR and Kd[40..43]
        // for the final round.
        int[] Kd = ((int[]) tables[5]); // Key

        int[] T0 = ((int[]) tables[1]);
        int[] T1 = ((int[]) tables[2]);
        int[] T2 = ((int[]) tables[3]);
        int[] T3 = ((int[]) tables[4]);

        byte[] S = (byte[]) tables[0]; // Sbox

        // The loop works on this copy. A null str throws NullPointerException here, and an empty
        // one skips the loop and returns an empty string.
        char[] chars = str.toCharArray();
        // Runs at most once. Reaching the end of the chars breaks out of it with break decode.
        decode: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int i;
            Exception error;
            try {
                length = chars.length;
                i = 0;
            } catch (Exception e) {
                error = e;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (i >= length) {
                        break decode;
                    }
                    // One new block per eight chars, and each block's output is the next block's
                    // input. For a 10-char string, blocks are computed at i = 0 and i = 8, and
                    // chars 8 and 9 use the new b0.
                    if (i % 8 == 0) {
                        // Encrypt the block {b0, b1, b2, b3} to get the next 8 chars of keystream
                        int s0 = b0 ^ Kd[0];
                        int s1 = b1 ^ Kd[1];
                        int s2 = b2 ^ Kd[2];
                        int s3 = Kd[3] ^ b3;
                        int kIndex;
                        // Rounds two by two
                        for (kIndex = 4; kIndex < 36; kIndex += 4) {
                            // Each output word takes its low byte from its own column and its
                            // higher bytes from the following columns. This indexing carries out
                            // the row shift, and the T tables supply the substitution and mixing.
                            int t0 = T0[s0 & 0xff] ^ T1[s1 >> 8 & 0xff] ^ T2[s2 >> 16 & 0xff] ^ T3[s3 >>> 24]
                                    ^ Kd[kIndex];
                            int t1 = T0[s1 & 0xff] ^ T1[s2 >> 8 & 0xff] ^ T2[s3 >> 16 & 0xff] ^ T3[s0 >>> 24]
                                    ^ Kd[kIndex + 1];
                            int t2 = T0[s2 & 0xff] ^ T1[s3 >> 8 & 0xff] ^ T2[s0 >> 16 & 0xff] ^ T3[s1 >>> 24]
                                    ^ Kd[kIndex + 2];
                            int t3 = T0[s3 & 0xff] ^ T1[s0 >> 8 & 0xff] ^ T2[s1 >> 16 & 0xff] ^ T3[s2 >>> 24]
                                    ^ Kd[kIndex + 3];
                            // Moves on to the key words of the second round in this pass.
                            kIndex += 4;
                            s0 = T0[t0 & 0xff] ^ T1[t1 >> 8 & 0xff] ^ T2[t2 >> 16 & 0xff] ^ T3[t3 >>> 24]
                                    ^ Kd[kIndex];
                            int mixed = T0[t1 & 0xff] ^ T1[t2 >> 8 & 0xff] ^ T2[t3 >> 16 & 0xff] ^ T3[t0 >>> 24];
                            s1 = Kd[kIndex + 1] ^ mixed;
                            s2 = T0[t2 & 0xff] ^ T1[t3 >> 8 & 0xff] ^ T2[t0 >> 16 & 0xff] ^ T3[t1 >>> 24]
                                    ^ Kd[kIndex + 2];
                            s3 = T0[t3 & 0xff] ^ T1[t0 >> 8 & 0xff] ^ T2[t1 >> 16 & 0xff] ^ T3[t2 >>> 24]
                                    ^ Kd[kIndex + 3];
                        }
                        // The ninth round, using Kd[36..39].
                        int t0 = T0[s0 & 0xff] ^ T1[s1 >> 8 & 0xff] ^ T2[s2 >> 16 & 0xff] ^ T3[s3 >>> 24]
                                ^ Kd[kIndex];
                        int t1 = T0[s1 & 0xff] ^ T1[s2 >> 8 & 0xff] ^ T2[s3 >> 16 & 0xff] ^ T3[s0 >>> 24]
                                ^ Kd[kIndex + 1];
                        int t2 = T0[s2 & 0xff] ^ T1[s3 >> 8 & 0xff] ^ T2[s0 >> 16 & 0xff] ^ T3[s1 >>> 24]
                                ^ Kd[kIndex + 2];
                        int t3 = T0[s3 & 0xff] ^ T1[s0 >> 8 & 0xff] ^ T2[s1 >> 16 & 0xff] ^ T3[s2 >>> 24]
                                ^ Kd[kIndex + 3];
                        // Last round is special
                        int lastIndex = kIndex + 4;
                        // The final round uses only the S-box, with no mixing. The lower three
                        // bytes are masked to stop sign extension, while the top byte's shift by
                        // 24 drops it.
                        int f0 = S[t0 & 0xff] & 0xff ^ (S[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t2 >> 16 & 0xff] & 0xff) << 16 ^ S[t3 >>> 24] << 24;
                        // b0 to b3 become both the keystream for these eight chars and the input
                        // for the next block.
                        b0 = Kd[lastIndex + 0] ^ f0;
                        int f1 = S[t1 & 0xff] & 0xff ^ (S[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t3 >> 16 & 0xff] & 0xff) << 16 ^ S[t0 >>> 24] << 24;
                        b1 = Kd[lastIndex + 1] ^ f1;
                        int f2 = S[t2 & 0xff] & 0xff ^ (S[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t0 >> 16 & 0xff] & 0xff) << 16 ^ S[t1 >>> 24] << 24;
                        b2 = Kd[lastIndex + 2] ^ f2;
                        int f3 = S[t3 & 0xff] & 0xff ^ (S[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t1 >> 16 & 0xff] & 0xff) << 16 ^ S[t2 >>> 24] << 24;
                        b3 = Kd[lastIndex + 3] ^ f3;
                    }
                    // step = 0 makes the inner loop apply the XOR once for index i before moving
                    // on.
                    step = 0;
                } catch (Exception e) {
                    error = e;
                    break;
                }
                while (true) {
                    Exception stepError;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each keystream word covers two chars: even positions take its high
                            // 16 bits and odd positions its low 16 bits. For example i = 5 takes
                            // the low half of b2.
                            switch (i % 8) {
                                case 0:
                                    // The cast to char keeps bits 16 to 31 of the shifted word,
                                    // whatever the sign extension from >> fills in above them.
                                    chars[i] = (char) (b0 >> 16 ^ chars[i]);
                                    break;
                                case 1:
                                    // The compound XOR narrows back to char, so only the low 16
                                    // bits of b0 apply.
                                    chars[i] ^= b0;
                                    break;
                                case 2:
                                    chars[i] = (char) (b1 >> 16 ^ chars[i]);
                                    break;
                                case 3:
                                    chars[i] ^= b1;
                                    break;
                                case 4:
                                    chars[i] = (char) (b2 >> 16 ^ chars[i]);
                                    break;
                                case 5:
                                    chars[i] ^= b2;
                                    break;
                                case 6:
                                    chars[i] = (char) (b3 >> 16 ^ chars[i]);
                                    break;
                                case 7:
                                    chars[i] ^= b3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            stepError = e;
                            continue;
                        }
                    }
                    try {
                        // Moves to the next char. The outer loop then stops once i reaches length.
                        step = i + 1;
                        i = step;
                        break;
                    } catch (Exception e) {
                        stepError = e;
                    }
                }
            }
        }
        // Builds a new String from the XORed copy. Since XOR undoes itself, the same call from the
        // same frame also encrypts.
        return new String(chars);
    }

    // Same as decrypt, but with the tables built by finish28057.
    static final String decryptFallback(String str) {
        // Builds the fallback tables on the first call only.
        if (fallbackTables == null) {
            finish28057();
        }
        // The same caller-dependent hash as in decrypt, taken at the depth stored in
        // fallbackTables[7].
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int hash = (ste[((Integer) fallbackTables[7]).intValue()].getClassName()
                + ste[((Integer) fallbackTables[7]).intValue()].getMethodName()).hashCode();
        // Uses the fallback seed words, so even with the same hash this keystream differs from
        // decrypt's.
        int[] xnor = (int[]) fallbackTables[6];
        int b0 = hash ^ xnor[0];
        int b1 = hash ^ xnor[1];
        int b2 = hash ^ xnor[2];
        int b3 = hash ^ xnor[3];
        int[] Kd = (int[]) fallbackTables[5];
        int[] T0 = (int[]) fallbackTables[1];
        int[] T1 = (int[]) fallbackTables[2];
        int[] T2 = (int[]) fallbackTables[3];
        int[] T3 = (int[]) fallbackTables[4];
        byte[] S = (byte[]) fallbackTables[0];
        // As in decrypt, a null str throws NullPointerException and an empty one gives back an
        // empty string.
        char[] chars = str.toCharArray();
        decode: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int i;
            Exception error;
            try {
                length = chars.length;
                i = 0;
            } catch (Exception e) {
                error = e;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (i >= length) {
                        break decode;
                    }
                    // One block per 8 chars, each block encrypting the previous output, exactly as
                    // in decrypt.
                    if (i % 8 == 0) {
                        // Initial round-key XOR with Kd[0..3] of the fallback tables.
                        int s0 = b0 ^ Kd[0];
                        int s1 = b1 ^ Kd[1];
                        int s2 = b2 ^ Kd[2];
                        int s3 = Kd[3] ^ b3;
                        int kIndex;
                        // Two rounds per pass, for 10 rounds in all, as in decrypt.
                        for (kIndex = 4; kIndex < 36; kIndex += 4) {
                            int t0 = T0[s0 & 0xff] ^ T1[s1 >> 8 & 0xff] ^ T2[s2 >> 16 & 0xff] ^ T3[s3 >>> 24]
                                    ^ Kd[kIndex];
                            int t1 = T0[s1 & 0xff] ^ T1[s2 >> 8 & 0xff] ^ T2[s3 >> 16 & 0xff] ^ T3[s0 >>> 24]
                                    ^ Kd[kIndex + 1];
                            int t2 = T0[s2 & 0xff] ^ T1[s3 >> 8 & 0xff] ^ T2[s0 >> 16 & 0xff] ^ T3[s1 >>> 24]
                                    ^ Kd[kIndex + 2];
                            int t3 = T0[s3 & 0xff] ^ T1[s0 >> 8 & 0xff] ^ T2[s1 >> 16 & 0xff] ^ T3[s2 >>> 24]
                                    ^ Kd[kIndex + 3];
                            // Moves on to the second round's key words within this pass.
                            kIndex += 4;
                            s0 = T0[t0 & 0xff] ^ T1[t1 >> 8 & 0xff] ^ T2[t2 >> 16 & 0xff] ^ T3[t3 >>> 24]
                                    ^ Kd[kIndex];
                            int mixed = T0[t1 & 0xff] ^ T1[t2 >> 8 & 0xff] ^ T2[t3 >> 16 & 0xff] ^ T3[t0 >>> 24];
                            s1 = Kd[kIndex + 1] ^ mixed;
                            s2 = T0[t2 & 0xff] ^ T1[t3 >> 8 & 0xff] ^ T2[t0 >> 16 & 0xff] ^ T3[t1 >>> 24]
                                    ^ Kd[kIndex + 2];
                            s3 = T0[t3 & 0xff] ^ T1[t0 >> 8 & 0xff] ^ T2[t1 >> 16 & 0xff] ^ T3[t2 >>> 24]
                                    ^ Kd[kIndex + 3];
                        }
                        // The ninth round, using Kd[36..39].
                        int t0 = T0[s0 & 0xff] ^ T1[s1 >> 8 & 0xff] ^ T2[s2 >> 16 & 0xff] ^ T3[s3 >>> 24]
                                ^ Kd[kIndex];
                        int t1 = T0[s1 & 0xff] ^ T1[s2 >> 8 & 0xff] ^ T2[s3 >> 16 & 0xff] ^ T3[s0 >>> 24]
                                ^ Kd[kIndex + 1];
                        int t2 = T0[s2 & 0xff] ^ T1[s3 >> 8 & 0xff] ^ T2[s0 >> 16 & 0xff] ^ T3[s1 >>> 24]
                                ^ Kd[kIndex + 2];
                        int t3 = T0[s3 & 0xff] ^ T1[s0 >> 8 & 0xff] ^ T2[s1 >> 16 & 0xff] ^ T3[s2 >>> 24]
                                ^ Kd[kIndex + 3];
                        // lastIndex is 40, the last four round-key words.
                        int lastIndex = kIndex + 4;
                        int f0 = S[t0 & 0xff] & 0xff ^ (S[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t2 >> 16 & 0xff] & 0xff) << 16 ^ S[t3 >>> 24] << 24;
                        // The new b words feed both these eight chars and the next block.
                        b0 = Kd[lastIndex + 0] ^ f0;
                        int f1 = S[t1 & 0xff] & 0xff ^ (S[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t3 >> 16 & 0xff] & 0xff) << 16 ^ S[t0 >>> 24] << 24;
                        b1 = Kd[lastIndex + 1] ^ f1;
                        int f2 = S[t2 & 0xff] & 0xff ^ (S[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t0 >> 16 & 0xff] & 0xff) << 16 ^ S[t1 >>> 24] << 24;
                        b2 = Kd[lastIndex + 2] ^ f2;
                        int f3 = S[t3 & 0xff] & 0xff ^ (S[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (S[t1 >> 16 & 0xff] & 0xff) << 16 ^ S[t2 >>> 24] << 24;
                        b3 = Kd[lastIndex + 3] ^ f3;
                    }
                    step = 0;
                } catch (Exception e) {
                    error = e;
                    break;
                }
                while (true) {
                    Exception stepError;
                    if (step == 0) {
                        step = 3;
                        try {
                            switch (i % 8) {
                                case 0:
                                    // The high and low 16 bits of each block word cover two chars,
                                    // as in decrypt.
                                    chars[i] = (char) (b0 >> 16 ^ chars[i]);
                                    break;
                                case 1:
                                    // Narrowing keeps only the low 16 bits of b0.
                                    chars[i] ^= b0;
                                    break;
                                case 2:
                                    chars[i] = (char) (b1 >> 16 ^ chars[i]);
                                    break;
                                case 3:
                                    chars[i] ^= b1;
                                    break;
                                case 4:
                                    chars[i] = (char) (b2 >> 16 ^ chars[i]);
                                    break;
                                case 5:
                                    chars[i] ^= b2;
                                    break;
                                case 6:
                                    chars[i] = (char) (b3 >> 16 ^ chars[i]);
                                    break;
                                case 7:
                                    chars[i] ^= b3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            stepError = e;
                            continue;
                        }
                    }
                    try {
                        step = i + 1;
                        i = step;
                        break;
                    } catch (Exception e) {
                        stepError = e;
                    }
                }
            }
        }
        // XOR is symmetric here as well, so this also returns the input when applied twice from
        // the same frame.
        return new String(chars);
    }

    // Applies the S-box to each byte of a key word.
    private static final int subWord(byte[] S, int word) {
        int retry = 0;
        // A placeholder value that the normal path replaces before returning.
        int result = S[14] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            int low = word & 0xff;
            try {
                // Substitutes the three lower bytes in place, each masked to 8 bits so the sign of
                // S does not spread upward.
                int lower = S[low] & 0xff | (S[word >> 8 & 0xff] & 0xff) << 8 | (S[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte needs no mask, because << 24 pushes its sign bits out of the int.
                // For example, with S[0] = 0x63 a zero word becomes 0x63636363.
                result = S[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (retry == 0) {
            retry = 2;
            int masked = word & 0x7f;
            try {
                return S[masked] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Rotates a word right by the given number of bits.
    private static final int rotateRight(int value, int bits) {
        int high = bits + value >> 24;
        // Java masks shift counts to five bits, so << -bits means << (32 - bits). With bits = 8,
        // 0x11223344 becomes 0x44112233, which moves the key word's bytes by one position in the
        // little-endian layout.
        return value >>> bits | value << -bits;
    }

    // Applies the S-box to each byte of a key word.
    private static final int subWordFallback(byte[] S, int word) {
        int retry = 0;
        // A placeholder value that the normal path replaces before returning.
        int result = S[14] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            int low = word & 0xff;
            try {
                // The same per-byte substitution as in subWord. Only finish28057 calls this copy.
                int lower = S[low] & 0xff | (S[word >> 8 & 0xff] & 0xff) << 8 | (S[word >> 16 & 0xff] & 0xff) << 16;
                // The unmasked top byte is safe for the same reason as in subWord: << 24 discards
                // its sign bits.
                result = S[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (retry == 0) {
            retry = 2;
            int masked = word & 0x7f;
            try {
                return S[masked] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Rotates a word right by the given number of bits.
    private static final int rotateRightFallback(int value, int bits) {
        int high = bits + value >> 24;
        // The same masked-shift rotation as rotateRight, so rotating by 8 moves each byte down one
        // position.
        return value >>> bits | value << -bits;
    }
}
