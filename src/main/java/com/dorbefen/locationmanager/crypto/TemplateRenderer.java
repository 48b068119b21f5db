/*
 * Renders a text template by copying it character by character to a StringWriter, replacing each
 * `<%=key%>` span with the model's value for that key; readPlaceholderKey consumes the key text up
 * to `%>`. Error messages, and a substring stripped from keys, come from passing a literal through
 * decryptStringAlt and then decryptString. Each of those two methods builds an AES-style S-box,
 * round tables and key schedule on first use, keeps them in its own static array, and XORs the
 * characters with a keystream seeded from the hash of a stack frame's class and method name. The
 * frame index is found once, at the end of table initialisation, and stored in slot 7 of that same
 * array.
 */
package com.dorbefen.locationmanager.crypto;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Simple Template renderer
 *
 * Replaces each `<%=key%>` placeholder in the template with the value stored under that key.
 */
public class TemplateRenderer {

    /**
     * Read afresh through a new StringReader on each render call, so one renderer can render the
     * same text with several models.
     */
    private String template;

    public TemplateRenderer(String template) {
        this.template = template;
    }

    /**
     * Holds the state for decryptString: slot 0 is the byte S-box, slots 1 to 4 the four rotated
     * round tables, slot 5 the 44-word expanded key, slot 6 four seed words and slot 7 the boxed
     * stack-frame index. It stays null until initCipherTablesA assigns it.
     */
    private static Object[] cipherTablesA;

    /**
     * Same eight-slot layout as cipherTablesA, filled by initCipherTablesB and read by
     * decryptStringAlt.
     */
    private static Object[] cipherTablesB;

    /**
     * Builds the tables in local arrays and expands a 16-byte key into 44 round-key words. It then
     * publishes the array through cipherTablesA before calling locateCallerFrame, which writes
     * slot 7 of that array.
     */
    private static final void initCipherTablesA() {
        // Initialize S-Box and related tables
        int[] s = new int[256];
        byte[] se = new byte[256];
        int[] g = new int[256];
        int[] w = new int[256];
        int[] x = new int[256];
        int[] v = new int[256];
        int[] r = new int[30];
        int i, j, h, k;

        // Generate S-Box
        for (i = 0, h = 1; i < 256; ++i) {
            s[i] = h;
            h ^= h << 1 ^ (h >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly. For every other element s[i], s[255 -
        // i] is its inverse; j | j << 8 places a second copy above it so the right shifts act as
        // byte rotations, and the XORs form the affine step. Example: i = 0 gives j = 1 and k =
        // 0x101, and 0x101 ^ 0x10 ^ 0x8 ^ 0x4 ^ 0x2 ^ 0x63 = 0x17C, whose low byte 0x7C is stored
        // in se[1].
        se[0] = 99;
        for (i = 0; i < 255; ++i) {
            j = s[255 - i];
            k = j | j << 8;
            se[s[i]] = (byte) (k ^ (k >> 4 ^ k >> 5 ^ k >> 6 ^ k >> 7) ^ 0x63);
        }
        // k is 2·j in GF(2^8), so h packs the bytes 3·j, j, j and 2·j from high to low: one column
        // of the mix step applied to the substituted byte. w, x and v are h rotated left by 8, 16
        // and 24. A negative shift such as -8 works because Java uses only the low five bits of
        // the count, making h >>> -8 equal to h >>> 24.
        for (i = 0; i < 256; ++i) {
            j = se[i] & 0xff;
            k = j << 1 ^ (j >>> 7) * 283;
            h = (j ^ k) << 24 ^ j << 16 ^ j << 8 ^ k;
            g[i] = h;
            w[i] = h << 8 | h >>> -8;
            x[i] = h << 16 | h >>> -16;
            v[i] = h << 24 | h >>> -24;
        }
        // Round constants: h doubles in GF(2^8) at each step, giving 1, 2, 4 and so on up to 0x80,
        // then 0x1B. With a 16-byte key the expansion reads r[0] to r[9] only.
        for (i = 0, h = 1; i < 30; ++i) {
            r[i] = h;
            h = h << 1 ^ (h >>> 7) * 283;
        }

        // Key bytes (placeholder)
        byte[] a = new byte[16];

        // Initialize the key expansion
        int c = a.length / 4;
        // Four key words give R = 10 rounds and (10 + 1) * 4 = 44 schedule words, which is the
        // size decryptString indexes up to qe[43].
        int R = c + 6;
        int content = (R + 1) * 4;
        int[] q_arr = new int[content];

        // Packs the 16 key bytes into four little-endian words. Because + binds tighter than &,
        // the index reads (((j & -4) >> 2) * 4 + j) & 3, which for j from 0 to 3 is just j. The
        // top byte needs no & 255 because shifting it left by 24 drops any sign bits.
        for (h = j = 0; h < 16;) {
            q_arr[((j & -4) >> 2) * 4 + j & 3] = a[h++] & 255 | (a[h++] & 255) << 8
                    | (a[h++] & 255) << 16 | a[h++] << 24;
            ++j;
        }
        // Key expansion, where (i >> 2) * 4 + (i & 3) is simply i. Every fourth word takes the
        // previous word rotated right by 8, which on these little-endian words moves the lowest
        // byte to the top. It then substitutes each byte and XORs in the round constant, and every
        // word finally XORs the word four places back.
        for (i = c; i < content; ++i) {
            k = q_arr[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % c == 0) {
                k = substituteWord(se, rotateRight(k, 8)) ^ r[(i / c) - 1];
            } else if (c > 6 && i % c == 4) {
                k = substituteWord(se, k);
            }
            q_arr[(i >> 2) * 4 + (i & 3)] = q_arr[(i - c >> 2) * 4 + (i - c & 3)] ^ k;
        }

        // Build array of cipher tables (used for decryption)
        Object[] ciphers = new Object[8];
        ciphers[0] = se;
        ciphers[1] = g;
        ciphers[2] = w;
        ciphers[3] = x;
        ciphers[4] = v;
        ciphers[5] = q_arr;
        ciphers[6] = new int[] { -1256061892, -1962774020, -1371872358, 1010830318 };

        cipherTablesA = ciphers;

        // Location call frame info
        locateCallerFrame();
    }

    /**
     * Repeats initCipherTablesA step for step with four differences: slot 6 gets its own seed
     * words, the expansion uses substituteWordAlt and rotateWordRight, the result goes into
     * cipherTablesB, and it calls locateCallerFrameAlt. The two table sets are therefore
     * independent.
     */
    private static final void initCipherTablesB() {
        // Initialize S-Box and related tables
        int[] s = new int[256];
        byte[] se = new byte[256];
        int[] g = new int[256];
        int[] w = new int[256];
        int[] x = new int[256];
        int[] v = new int[256];
        int[] r = new int[30];
        int i, j, h, k;

        // Generate S-Box
        for (i = 0, h = 1; i < 256; ++i) {
            s[i] = h;
            h ^= h << 1 ^ (h >>> 7) * 283;
        }
        se[0] = 99;
        for (i = 0; i < 255; ++i) {
            j = s[255 - i];
            k = j | j << 8;
            se[s[i]] = (byte) (k ^ (k >> 4 ^ k >> 5 ^ k >> 6 ^ k >> 7) ^ 0x63);
        }
        for (i = 0; i < 256; ++i) {
            j = se[i] & 0xff;
            k = j << 1 ^ (j >>> 7) * 283;
            h = (j ^ k) << 24 ^ j << 16 ^ j << 8 ^ k;
            g[i] = h;
            w[i] = h << 8 | h >>> -8;
            x[i] = h << 16 | h >>> -16;
            v[i] = h << 24 | h >>> -24;
        }
        for (i = 0, h = 1; i < 30; ++i) {
            r[i] = h;
            h = h << 1 ^ (h >>> 7) * 283;
        }

        // Key bytes (placeholder)
        byte[] a = new byte[16];

        // Initialize the key expansion
        int c = a.length / 4;
        int R = c + 6;
        int content = (R + 1) * 4;
        int[] q_arr = new int[content];

        for (h = j = 0; h < 16;) {
            q_arr[((j & -4) >> 2) * 4 + j & 3] = a[h++] & 255 | (a[h++] & 255) << 8
                    | (a[h++] & 255) << 16 | a[h++] << 24;
            ++j;
        }
        for (i = c; i < content; ++i) {
            k = q_arr[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % c == 0) {
                k = substituteWordAlt(se, rotateWordRight(k, 8)) ^ r[(i / c) - 1];
            } else if (c > 6 && i % c == 4) {
                k = substituteWordAlt(se, k);
            }
            q_arr[(i >> 2) * 4 + (i & 3)] = q_arr[(i - c >> 2) * 4 + (i - c & 3)] ^ k;
        }

        // Build array of cipher tables (used for decryption)
        Object[] ciphers = new Object[8];
        ciphers[0] = se;
        ciphers[1] = g;
        ciphers[2] = w;
        ciphers[3] = x;
        ciphers[4] = v;
        ciphers[5] = q_arr;
        ciphers[6] = new int[] { 1851937155, -364264654, -870376292, 1671139719 };

        cipherTablesB = ciphers;

        // Location call frame info
        locateCallerFrameAlt();
    }

    // XORs the characters with an AES keystream (OFB) seeded from the hash of the recorded stack frame.
    static final String decryptString(String msg) {
        // The tables are built on the first call and reused on every later one.
        if (cipherTablesA == null) {
            initCipherTablesA();
        }

        // Picks the frame at the index recorded in slot 7 and hashes its class name joined to its
        // method name. Since that hash seeds the keystream, the same input yields different output
        // when a different method sits at that depth of the stack.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        int q = (frames[(Integer) cipherTablesA[7]].getClassName()
                + frames[(Integer) cipherTablesA[7]].getMethodName()).hashCode();

        // The 128-bit starting block is the frame hash XORed into each of the four seed words.
        int f1 = q ^ ((int[]) cipherTablesA[6])[0];
        int f2 = q ^ ((int[]) cipherTablesA[6])[1];
        int f3 = q ^ ((int[]) cipherTablesA[6])[2];
        int f4 = q ^ ((int[]) cipherTablesA[6])[3];

        int[] qe = (int[]) cipherTablesA[5];
        int[] g = (int[]) cipherTablesA[1];
        int[] w = (int[]) cipherTablesA[2];
        int[] x = (int[]) cipherTablesA[3];
        int[] v = (int[]) cipherTablesA[4];
        byte[] se = (byte[]) cipherTablesA[0];

        char[] restDecrypt = msg.toCharArray();

        // One AES block yields four words, which cover eight characters, so a new block is
        // computed at every multiple of 8. Each new block encrypts the previous output: characters
        // 8 to 15 use the encryption of the block used for characters 0 to 7.
        for (int j = 0, len = restDecrypt.length; j < len; ++j) {
            if (j % 8 == 0) {
                int h1 = f1 ^ qe[0];
                int h2 = f2 ^ qe[1];
                int h3 = f3 ^ qe[2];
                int h4 = f4 ^ qe[3];
                int k;
                // After round-key words 0 to 3 are XORed in, each pass does two table rounds, so
                // four passes cover eight rounds and leave k at 36.
                for (k = 4; k < 36; k += 8) {
                    int t1 = g[h1 & 255] ^ w[h2 >> 8 & 255] ^ x[h3 >> 16 & 255] ^ v[h4 >>> 24] ^ qe[k];
                    int t2 = g[h2 & 255] ^ w[h3 >> 8 & 255] ^ x[h4 >> 16 & 255] ^ v[h1 >>> 24] ^ qe[k + 1];
                    int t3 = g[h3 & 255] ^ w[h4 >> 8 & 255] ^ x[h1 >> 16 & 255] ^ v[h2 >>> 24] ^ qe[k + 2];
                    int t4 = g[h4 & 255] ^ w[h1 >> 8 & 255] ^ x[h2 >> 16 & 255] ^ v[h3 >>> 24] ^ qe[k + 3];
                    h1 = g[t1 & 255] ^ w[t2 >> 8 & 255] ^ x[t3 >> 16 & 255] ^ v[t4 >>> 24] ^ qe[k + 4];
                    h2 = g[t2 & 255] ^ w[t3 >> 8 & 255] ^ x[t4 >> 16 & 255] ^ v[t1 >>> 24] ^ qe[k + 5];
                    h3 = g[t3 & 255] ^ w[t4 >> 8 & 255] ^ x[t1 >> 16 & 255] ^ v[t2 >>> 24] ^ qe[k + 6];
                    h4 = g[t4 & 255] ^ w[t1 >> 8 & 255] ^ x[t2 >> 16 & 255] ^ v[t3 >>> 24] ^ qe[k + 7];
                }
                int t1 = g[h1 & 255] ^ w[h2 >> 8 & 255] ^ x[h3 >> 16 & 255] ^ v[h4 >>> 24] ^ qe[k];
                int t2 = g[h2 & 255] ^ w[h3 >> 8 & 255] ^ x[h4 >> 16 & 255] ^ v[h1 >>> 24] ^ qe[k + 1];
                int t3 = g[h3 & 255] ^ w[h4 >> 8 & 255] ^ x[h1 >> 16 & 255] ^ v[h2 >>> 24] ^ qe[k + 2];
                int t4 = g[h4 & 255] ^ w[h1 >> 8 & 255] ^ x[h2 >> 16 & 255] ^ v[h3 >>> 24] ^ qe[k + 3];
                // The ninth round used qe[36] to qe[39]. The last round uses only the S-box,
                // without the column tables, and round keys qe[40] to qe[43], for ten rounds in
                // all.
                k += 4;
                f1 = se[t1 & 255] & 255 ^ (se[t2 >> 8 & 255] & 255) << 8
                        ^ (se[t3 >> 16 & 255] & 255) << 16 ^ se[t4 >>> 24] << 24 ^ qe[k];
                f2 = se[t2 & 255] & 255 ^ (se[t3 >> 8 & 255] & 255) << 8
                        ^ (se[t4 >> 16 & 255] & 255) << 16 ^ se[t1 >>> 24] << 24 ^ qe[k + 1];
                f3 = se[t3 & 255] & 255 ^ (se[t4 >> 8 & 255] & 255) << 8
                        ^ (se[t1 >> 16 & 255] & 255) << 16 ^ se[t2 >>> 24] << 24 ^ qe[k + 2];
                f4 = se[t4 & 255] & 255 ^ (se[t1 >> 8 & 255] & 255) << 8
                        ^ (se[t2 >> 16 & 255] & 255) << 16 ^ se[t3 >>> 24] << 24 ^ qe[k + 3];
            }
            // Each word serves two characters, high 16 bits first; for example, j = 3 XORs with
            // the low half of f2. The shift f >> 16 fills with sign bits, but the cast to char
            // keeps only the low 16, so the result matches an unsigned shift. Applying the same
            // keystream a second time reverses the XOR.
            switch (j % 8) {
            case 0:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f1 >> 16);
                break;

            case 1:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f1);
                break;

            case 2:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f2 >> 16);
                break;

            case 3:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f2);
                break;

            case 4:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f3 >> 16);
                break;

            case 5:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f3);
                break;

            case 6:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f4 >> 16);
                break;

            case 7:
                restDecrypt[j] = (char) (restDecrypt[j] ^ f4);
                break;
            }
        }

        return new String(restDecrypt);
    }

    // XORs the characters with an AES keystream (OFB) seeded from the hash of the recorded stack frame.
    static final String decryptStringAlt(String msg) {
        if (cipherTablesB == null) {
            initCipherTablesB();
        }

        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        int q = (frames[(Integer) cipherTablesB[7]].getClassName()
                + frames[(Integer) cipherTablesB[7]].getMethodName()).hashCode();

        int f1 = q ^ ((int[]) cipherTablesB[6])[0];
        int f2 = q ^ ((int[]) cipherTablesB[6])[1];
        int f3 = q ^ ((int[]) cipherTablesB[6])[2];
        int f4 = q ^ ((int[]) cipherTablesB[6])[3];

        int[] qe = (int[]) cipherTablesB[5];
        int[] g = (int[]) cipherTablesB[1];
        int[] w = (int[]) cipherTablesB[2];
        int[] x = (int[]) cipherTablesB[3];
        int[] v = (int[]) cipherTablesB[4];
        byte[] se = (byte[]) cipherTablesB[0];

        char[] restDecrypt = msg.toCharArray();

        for (int j = 0, len = restDecrypt.length; j < len; ++j) {
            if (j % 8 == 0) {
                int h1 = f1 ^ qe[0];
                int h2 = f2 ^ qe[1];
                int h3 = f3 ^ qe[2];
                int h4 = f4 ^ qe[3];
                int k;
                for (k = 4; k < 36; k += 8) {
                    int t1 = g[h1 & 255] ^ w[h2 >> 8 & 255] ^ x[h3 >> 16 & 255] ^ v[h4 >>> 24] ^ qe[k];
                    int t2 = g[h2 & 255] ^ w[h3 >> 8 & 255] ^ x[h4 >> 16 & 255] ^ v[h1 >>> 24] ^ qe[k + 1];
                    int t3 = g[h3 & 255] ^ w[h4 >> 8 & 255] ^ x[h1 >> 16 & 255] ^ v[h2 >>> 24] ^ qe[k + 2];
                    int t4 = g[h4 & 255] ^ w[h1 >> 8 & 255] ^ x[h2 >> 16 & 255] ^ v[h3 >>> 24] ^ qe[k + 3];
                    h1 = g[t1 & 255] ^ w[t2 >> 8 & 255] ^ x[t3 >> 16 & 255] ^ v[t4 >>> 24] ^ qe[k + 4];
                    h2 = g[t2 & 255] ^ w[t3 >> 8 & 255] ^ x[t4 >> 16 & 255] ^ v[t1 >>> 24] ^ qe[k + 5];
                    h3 = g[t3 & 255] ^ w[t4 >> 8 & 255] ^ x[t1 >> 16 & 255] ^ v[t2 >>> 24] ^ qe[k + 6];
                    h4 = g[t4 & 255] ^ w[t1 >> 8 & 255] ^ x[t2 >> 16 & 255] ^ v[t3 >>> 24] ^ qe[k + 7];
                }
                int t1 = g[h1 & 255] ^ w[h2 >> 8 & 255] ^ x[h3 >> 16 & 255] ^ v[h4 >>> 24] ^ qe[k];
                int t2 = g[h2 & 255] ^ w[h3 >> 8 & 255] ^ x[h4 >> 16 & 255] ^ v[h1 >>> 24] ^ qe[k + 1];
                int t3 = g[h3 & 255] ^ w[h4 >> 8 & 255] ^ x[h1 >> 16 & 255] ^ v[h2 >>> 24] ^ qe[k + 2];
                int t4 = g[h4 & 255] ^ w[h1 >> 8 & 255] ^ x[h2 >> 16 & 255] ^ v[h3 >>> 24] ^ qe[k + 3];
                k += 4;
                f1 = se[t1 & 255] & 255 ^ (se[t2 >> 8 & 255] & 255) << 8
                        ^ (se[t3 >> 16 & 255] & 255) << 16 ^ se[t4 >>> 24] << 24 ^ qe[k];
                f2 = se[t2 & 255] & 255 ^ (se[t3 >> 8 & 255] & 255) << 8
                        ^ (se[t4 >> 16 & 255] & 255) << 16 ^ se[t1 >>> 24] << 24 ^ qe[k + 1];
                f3 = se[t3 & 255] & 255 ^ (se[t4 >> 8 & 255] & 255) << 8
                        ^ (se[t1 >> 16 & 255] & 255) << 16 ^ se[t2 >>> 24] << 24 ^ qe[k + 2];
                f4 = se[t4 & 255] & 255 ^ (se[t1 >> 8 & 255] & 255) << 8
                        ^ (se[t2 >> 16 & 255] & 255) << 16 ^ se[t3 >>> 24] << 24 ^ qe[k + 3];
            }
            switch (j % 8) {
                case 0:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f1 >> 16);
                    break;

                case 1:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f1);
                    break;

                case 2:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f2 >> 16);
                    break;

                case 3:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f2);
                    break;

                case 4:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f3 >> 16);
                    break;

                case 5:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f3);
                    break;

                case 6:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f4 >> 16);
                    break;

                case 7:
                    restDecrypt[j] = (char) (restDecrypt[j] ^ f4);
                    break;
            }
        }

        return new String(restDecrypt);
    }

    /**
     * Java masks shift counts to five bits, so a << -numBits shifts left by 32 - numBits. For
     * numBits = 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int a, int numBits) {
        return (a >>> numBits) | (a << -numBits);
    }

    /**
     * Identical to rotateRight; used by the table B key expansion.
     */
    private static final int rotateWordRight(int a, int numBits) {
        return (a >>> numBits) | (a << -numBits);
    }

    /**
     * Passes each of the four bytes of w through the S-box r and reassembles them in place. The
     * top byte skips & 255 because shifting it left by 24 discards its sign bits. Every index in
     * the try block is masked to 0..255, which fits the 256-entry S-box built by the init methods.
     */
    private static final int substituteWordAlt(final byte[] r, final int w) {
        int i = r[14] << 16;

        try {
            i = (r[w & 255] & 255) | ((r[(w >> 8) & 255] & 255) << 8)
                    | ((r[(w >> 16) & 255] & 255) << 16) | (r[(w >> 24) & 255] << 24);
            return i;
        } catch (Exception e) {
            try {
                return r[w & 127] >> 8;
            } catch (Exception e2) {
                return i;
            }
        }
    }

    /**
     * Same byte-wise substitution as substituteWordAlt, used by the table A key expansion.
     */
    private static final int substituteWord(final byte[] r, final int w) {
        int i = r[14] << 16;

        try {
            i = (r[w & 255] & 255) | ((r[(w >> 8) & 255] & 255) << 8)
                    | ((r[(w >> 16) & 255] & 255) << 16) | (r[(w >> 24) & 255] << 24);
            return i;
        } catch (Exception e) {
            try {
                return r[w & 127] >> 8;
            } catch (Exception e2) {
                return i;
            }
        }
    }

    // Records the index of the stack frame whose class and method name hash to the expected value.
    private static final void locateCallerFrame() {
        // Scans frames from index 1 upward, joining class name and method name for each, and
        // stores the first index whose hash matches into slot 7 before returning. The check sits
        // in finally, so it runs even when reading a name throws; in that case slot 7 is first set
        // to 4 and the partial text is still tested.
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            for (int x = 1, len = st.length; x < len; x++) {
                StringBuilder sz = new StringBuilder();
                try {
                    sz = sz.append(st[x].getClassName()).append(st[x].getMethodName());
                } catch (Exception e) {
                    cipherTablesA[7] = 4;
                } finally {
                    if (sz.toString().hashCode() == -1869823255) {
                        cipherTablesA[7] = x;
                        return;
                    }
                }
            }
        } catch (Exception e2) {
            cipherTablesA[7] = 3;
        }
    }

    // Records the index of the stack frame whose class and method name hash to the expected value.
    private static final void locateCallerFrameAlt() {
        // Mirror of locateCallerFrame for cipherTablesB, with its own target hash.
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            for (int x = 1, len = st.length; x < len; x++) {
                StringBuilder sz = new StringBuilder();
                try {
                    sz = sz.append(st[x].getClassName()).append(st[x].getMethodName());
                } catch (Exception e) {
                    cipherTablesB[7] = 4;
                } finally {
                    if (sz.toString().hashCode() == -1869823254) {
                        cipherTablesB[7] = x;
                        return;
                    }
                }
            }
        } catch (Exception e2) {
            cipherTablesB[7] = 3;
        }
    }


	/**
	 * Returns the result of the same decryptStringAlt-then-decryptString chain that
	 * readPlaceholderKey and render use for their messages.
	 */
	private static String decryptDefault(String msg) {
        return decryptString(decryptStringAlt(""));
    }


    /**
     * Consumes the characters after `<%=` up to and including the closing `%>` and returns the
     * text before it, with every occurrence of a decrypted substring removed. A '%' not followed
     * by '>' is kept together with the next character: for `a%b%>` the loop appends a, then '%'
     * and b, then stops at `%>`, giving a%b before removal. The reader is left just after the '>'.
     */
    private static String readPlaceholderKey(Reader reader) throws IOException {
        StringBuilder keyBuilder = new StringBuilder();
        int i;
        while ((i = reader.read()) != -1) {
            if (i == '%') {
                int j = reader.read();
                // Input ending right after a '%' means the placeholder never closed; the same
                // holds when the loop below reaches end of input.
                if (j == -1) {
                    throw new IllegalStateException(decryptString(decryptStringAlt("")));
                }

                if (j == '>') {
                    String k = keyBuilder.toString();
                    k = k.replace(decryptString(decryptStringAlt("")), "");
                    return k;
                }

                keyBuilder.append((char) i);
                i = j;
            }
            keyBuilder.append((char) i);
        }
        throw new IllegalStateException(decryptString(decryptStringAlt("")));
    }

	/**
	 * Reads the template one character at a time, copying plain text and replacing placeholders. A
	 * placeholder opens only with the exact three characters `<%=`, and input that ends partway
	 * through those three is copied out as it was.
	 */
	public String render(HashMap<String, String> model) throws IOException {

		StringReader templateReader = new StringReader(template);

		StringWriter sw = new StringWriter();

		int i;
		while ((i = templateReader.read()) != -1) {
			if (i == '<') {
				int j = templateReader.read();
				// A trailing '<' is emitted as ordinary text.
				if (j == -1) {
					sw.write(i);
					break;
				}
				if (j == '%') {
					int k = templateReader.read();
					// A `<%` at the very end is written back unchanged.
					if (k == -1) {
						sw.write(i);
						sw.write(j);
						break;
					}
					if (k == '=') {
						// Read placeholder key.
						String key = readPlaceholderKey(templateReader);

						// A key absent from the model aborts rendering with an
						// IllegalArgumentException whose message ends with the key. Text already
						// written is lost with the local writer.
						if (!model.containsKey(key)) {
							throw new IllegalArgumentException(decryptString(decryptStringAlt("")) + key);
						}

						// A key mapped to null passes the containsKey test, and Writer.append
						// writes the four characters null for it.
						sw.append(model.get(key));
					} else {
						// Not a placeholder: write the characters back unchanged; a '<' is read again as it may open one.
						sw.write(i);
						sw.write(j);
						// StringReader.skip accepts a negative count and moves back, so the '<' is
						// read again on the next loop pass. For example, `<%<%=a%>` writes `<%`
						// and then replaces the placeholder.
						if (k == '<') {
							templateReader.skip(-1);
						} else {
							sw.write(k);
						}
					}
				} else {
					sw.write(i);
					// Same step back for `<<%=a%>`: the first '<' is written, and the second one
					// starts the placeholder check again.
					if (j == '<') {
						templateReader.skip(-1);
					} else {
						sw.write(j);
					}
				}
			} else {
				sw.write(i);
			}
		}

		return sw.toString();
	}

}
