/*
 * Turns an encoded string back into text by XORing its characters with a keystream made from
 * repeated AES-128 style block encryptions. The first call to decryptString runs initTables, which
 * builds the S-box, four round lookup tables and 44 expanded key words, then runs findCallerIndex
 * to store a stack depth; all of it sits in the static tables array and later calls reuse it. Each
 * call hashes the class and method name of the frame at that stored depth and mixes the hash into
 * four seed words. The same string therefore yields a different keystream when called from a
 * different method at that depth.
 */
package com.dorbefen.locationmanager.adapter;

public class StringDecoder {

    // S-box, four round tables, expanded key, seed words and the caller's stack depth
    private static Object[] tables;

    private static final int rotateRight (final int value, final int distance)
    {
        // Java keeps only the low five bits of a shift count, so value << -distance shifts left by
        // 32 - distance; with distance 8, 0x11223344 becomes 0x44112233.
        return value >>> distance | value << -distance;
    }

    private static final int substituteWord (final byte[] table, final int word)
    {
        final int fallback = table[14] << 16;
        try
        {
            // Every index is masked to 0..255, so the table needs 256 entries; the top byte is
            // left unmasked because shifting it left by 24 discards its sign-extended bits.
            return table[word & 255] & 255 | (table[word >> 8 & 255] & 255) << 8 | (table[word >> 16 & 255] & 255) << 16 | table[word >> 24 & 255] << 24;
        }
        catch (final Exception ex)
        {
            try
            {
                return table[word & 127] >> 8;
            }
            catch (final Exception ex2)
            {
                return fallback;
            }
        }
    }

    private static final void initTables ()
    {
        // A key of four 32-bit words gives 10 rounds and 11 round keys of four words each, 44
        // words in all.
        final int Nk = 4;
        final int Nr = Nk + 6;
        final int Nw = Nr + 1;
        final int[] exp = new int[256];
        final int[] Rcon = new int[30];
        final byte[] table0 = new byte[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] table4 = new int[256];
        int v = 1;
        // Fills exp with the powers of 3 in GF(2^8), reduced by 0x11b: v ^= 2v turns 1 into 3, 3
        // into 5 and 5 into 15.
        for (int i = 0; i < 256; ++i)
        {
            exp[i] = v;
            v ^= v << 1 ^ (v >>> 7) * 0x11b;
        }
        table0[0] = 0x63;
        // exp[255 - i] is the multiplicative inverse of exp[i] because 3^255 = 1; the doubled copy
        // lets the right shifts act as byte rotations. Entry 0 has no inverse and is set
        // beforehand. Trace for i = 0: inv = 1, v = 0x0101, the shifted terms XOR to 0x1e, and
        // 0x011f ^ 0x63 gives byte 0x7c.
        for (int i = 0; i < 255; ++i)
        {
            final int inv = exp[255 - i];
            v = inv | inv << 8;
            table0[exp[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; ++i)
        {
            // Each word packs 3·s, s, s and 2·s for S-box output s. For i = 0, s = 0x63 and 2·s =
            // 0xc6, so w = 0xa56363c6; table2 to table4 hold that word rotated left by 8, 16 and
            // 24 bits.
            final int s = table0[i] & 255;
            v = s << 1 ^ (s >>> 7) * 0x11b;
            final int w = ((s ^ v) << 24 ^ s << 16 ^ s << 8 ^ v) & 0xffffffff;
            table1[i] = w;
            table2[i] = w << 8 | w >>> -8;
            table3[i] = w << 16 | w >>> -16;
            table4[i] = w << 24 | w >>> -24;
        }
        v = 1;
        // Round constants are successive doublings: 1, 2, 4 up to 0x80, then 0x100 ^ 0x11b = 0x1b,
        // then 0x36.
        for (int i = 0; i < 30; ++i)
        {
            Rcon[i] = v;
            v = v << 1 ^ (v >>> 7) * 0x11b;
        }
        final byte[] key = new byte[Nk * 4];
        key[0] = (byte) 0x00;
        key[1] = (byte) 0x00;
        key[2] = (byte) 0x00;
        key[3] = (byte) 0x00;
        key[4] = (byte) 0x00;
        key[5] = (byte) 0x00;
        key[6] = (byte) 0x00;
        key[7] = (byte) 0x00;
        key[8] = (byte) 0x00;
        key[9] = (byte) 0x00;
        key[10] = (byte) 0x00;
        key[11] = (byte) 0x00;
        key[12] = (byte) 0x00;
        key[13] = (byte) 0x00;
        key[14] = (byte) 0x00;
        key[15] = (byte) 0x00;
        final int[] expKey = new int[Nw * 4];
        for (int i = 0, off = 0; i < Nk; ++i, off += 4)
        {
            // Packs each group of four key bytes little-endian; the top byte needs no & 0xff
            // because << 24 drops its sign bits.
            expKey[i] = key[off] & 0xff | (key[off + 1] & 0xff) << 8 | (key[off + 2] & 0xff) << 16 | key[off + 3] << 24;
        }
        // (i >> 2) * 4 + (i & 3) equals i, so each word is the word Nk places back XORed with t.
        // On i = 4, 8 up to 40 the previous word is rotated right by 8, which moves its low byte
        // to the top, then substituted and XORed with Rcon[i / 4 - 1], from Rcon[0] = 1 to Rcon[9]
        // = 0x36.
        for (int i = Nk; i < Nw * 4; ++i)
        {
            int t = expKey[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % Nk == 0)
            {
                t = rotateRight(t, 8);
                t = substituteWord(table0, t) ^ Rcon[i / Nk - 1];
            }
            else if (Nk > 6 && i % Nk == 4)
            {
                t = substituteWord(table0, t);
            }
            expKey[(i >> 2) * 4 + (i & 3)] = expKey[(i - Nk >> 2) * 4 + (i - Nk & 3)] ^ t;
        }
        final int key0 = 0x00000000;
        final int key1 = 0x00000000;
        final int key2 = 0x00000000;
        final int key3 = 0x00000000;
        // decryptString reads these slots by position and casts each one, so their order must not
        // change; slot 7 is filled by the call below.
        tables = new Object[]{table0, table1, table2, table3, table4, expKey, new int[]{key0, key1, key2, key3}, null};
        // Must run after tables is assigned, because it writes slot 7.
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to a fixed value
    private static final void findCallerIndex ()
    {
        try
        {
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            final int hash = -1500897386;
            // Scanning starts at frame 1 and stops at the first hash match, so the shallowest
            // matching frame supplies the depth.
            for (int i = 1, len = trace.length; i < len; i++)
            {
                final StringBuilder sb = new StringBuilder();
                try
                {
                    sb.append(trace[i].getClassName()).append(trace[i].getMethodName());
                }
                catch (final Exception ex)
                {
                    // A frame whose names cannot be read stores 4 but does not stop the scan, so a
                    // later match still overwrites it.
                    tables[7] = 4;
                }
                if (sb.toString().hashCode() == hash)
                {
                    tables[7] = i;
                    return;
                }
            }
        }
        catch (final Exception ex)
        {
            // Failing to obtain the stack trace at all stores depth 3.
            tables[7] = 3;
        }
    }

    // XORs the string with an AES keystream seeded from the calling frame's class and method name
    static final String decryptString (final String value) {
        // Only the first call builds the tables.
        if (tables == null) initTables();
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The frame at the stored depth is looked up again on every call, so all literals decoded
        // from one method share the same hash.
        final int hash0 = (trace[(int) tables[7]].getClassName() + trace[(int) tables[7]].getMethodName()).hashCode();
        final int Nr = 10;
        final int[] key = (int[]) tables[6];
        // The caller hash XORed with the four seed words forms the first 128-bit input block.
        int k0 = hash0 ^ key[0];
        int k1 = hash0 ^ key[1];
        int k2 = hash0 ^ key[2];
        int k3 = hash0 ^ key[3];
        final int[] expKey = (int[]) tables[5];
        final int[] table0 = (int[]) tables[1];
        final int[] table1 = (int[]) tables[2];
        final int[] table2 = (int[]) tables[3];
        final int[] table3 = (int[]) tables[4];
        final byte[] table4 = (byte[]) tables[0];
        // toCharArray gives a private copy, so decoding can overwrite it in place.
        final char[] chars = value.toCharArray();
        try {
            for (int i = 0, len = chars.length; i < len; ++i)
            {
                // A fresh block is made at index 0, 8, 16 and so on, because one block of four
                // words supplies eight 16-bit characters.
                if (i % 8 == 0)
                {
                    // AES
                    int t0, t1, t2, t3, a0, a1, a2, a3, off;
                    // First the round-0 key words are mixed in.
                    t0 = k0 ^ expKey[0];
                    t1 = k1 ^ expKey[1];
                    t2 = k2 ^ expKey[2];
                    t3 = k3 ^ expKey[3];
                    // r also advances inside the body, so passes run for r = 1, 3, 5 and 7, each
                    // doing two rounds; eight rounds use key words 4 to 35.
                    for (int r = 1, kOff = 4; r < Nr - 1; ++r)
                    {
                        a0 = table0[t0 & 255] ^ table1[t1 >> 8 & 255] ^ table2[t2 >> 16 & 255] ^ table3[t3 >>> 24] ^ expKey[kOff];
                        a1 = table0[t1 & 255] ^ table1[t2 >> 8 & 255] ^ table2[t3 >> 16 & 255] ^ table3[t0 >>> 24] ^ expKey[kOff + 1];
                        a2 = table0[t2 & 255] ^ table1[t3 >> 8 & 255] ^ table2[t0 >> 16 & 255] ^ table3[t1 >>> 24] ^ expKey[kOff + 2];
                        a3 = table0[t3 & 255] ^ table1[t0 >> 8 & 255] ^ table2[t1 >> 16 & 255] ^ table3[t2 >>> 24] ^ expKey[kOff + 3];
                        r++;
                        t0 = table0[a0 & 255] ^ table1[a1 >> 8 & 255] ^ table2[a2 >> 16 & 255] ^ table3[a3 >>> 24] ^ expKey[kOff + 4];
                        t1 = table0[a1 & 255] ^ table1[a2 >> 8 & 255] ^ table2[a3 >> 16 & 255] ^ table3[a0 >>> 24] ^ expKey[kOff + 5];
                        t2 = table0[a2 & 255] ^ table1[a3 >> 8 & 255] ^ table2[a0 >> 16 & 255] ^ table3[a1 >>> 24] ^ expKey[kOff + 6];
                        t3 = table0[a3 & 255] ^ table1[a0 >> 8 & 255] ^ table2[a1 >> 16 & 255] ^ table3[a2 >>> 24] ^ expKey[kOff + 7];
                        kOff += 8;
                    }
                    // The ninth full round uses key words 36 to 39.
                    int kOff = 36;
                    a0 = table0[t0 & 255] ^ table1[t1 >> 8 & 255] ^ table2[t2 >> 16 & 255] ^ table3[t3 >>> 24] ^ expKey[kOff];
                    a1 = table0[t1 & 255] ^ table1[t2 >> 8 & 255] ^ table2[t3 >> 16 & 255] ^ table3[t0 >>> 24] ^ expKey[kOff + 1];
                    a2 = table0[t2 & 255] ^ table1[t3 >> 8 & 255] ^ table2[t0 >> 16 & 255] ^ table3[t1 >>> 24] ^ expKey[kOff + 2];
                    a3 = table0[t3 & 255] ^ table1[t0 >> 8 & 255] ^ table2[t1 >> 16 & 255] ^ table3[t2 >>> 24] ^ expKey[kOff + 3];
                    // The last round uses the plain S-box, without the column mixing of the lookup
                    // tables, plus key words 40 to 43. Its output replaces k0 to k3, so the next
                    // block encrypts the previous keystream block.
                    k0 = (table4[a0 & 255] & 255 ^ (table4[a1 >> 8 & 255] & 255) << 8 ^ (table4[a2 >> 16 & 255] & 255) << 16 ^ table4[a3 >>> 24] << 24) ^ expKey[off = kOff + 4];
                    k1 = (table4[a1 & 255] & 255 ^ (table4[a2 >> 8 & 255] & 255) << 8 ^ (table4[a3 >> 16 & 255] & 255) << 16 ^ table4[a0 >>> 24] << 24) ^ expKey[off + 1];
                    k2 = (table4[a2 & 255] & 255 ^ (table4[a3 >> 8 & 255] & 255) << 8 ^ (table4[a0 >> 16 & 255] & 255) << 16 ^ table4[a1 >>> 24] << 24) ^ expKey[off + 2];
                    k3 = (table4[a3 & 255] & 255 ^ (table4[a0 >> 8 & 255] & 255) << 8 ^ (table4[a1 >> 16 & 255] & 255) << 16 ^ table4[a2 >>> 24] << 24) ^ expKey[off + 3];
                }
                // Even positions take the high half of a word and odd positions the low half, and
                // the char cast keeps 16 bits. For i = 13, 13 % 8 = 5 picks the low half of k2.
                // XOR is its own inverse, so the same caller and input encode and decode alike.
                switch (i % 8)
                {
                    case 0:
                        chars[i] = (char) (k0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (k0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (k1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (k1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (k2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (k2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (k3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (k3 ^ chars[i]);
                        break;
                }
            }
        } catch (final Exception ex) {
            // the characters decoded so far are returned
        }
        // A string built from the array, whose unreached characters keep their input values if the
        // loop stopped early.
        return new String(chars);
    }

}
