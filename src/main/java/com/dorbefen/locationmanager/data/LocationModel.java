/*
 * Holds one stored location record: its id, uuid, timestamp and parsed JSON body, together with
 * the DAO it came from, to which unlock and destroy delegate. The constructor picks a JSON type
 * from the first character of the text and logs parse failures through TSLog; the text of those
 * messages comes from two private decoders. Each decoder lazily builds its own AES-128 tables,
 * round keys and seed words in a static array, stores a stack depth, and XORs its input with a
 * keystream seeded by the hash of the class and method name found at that depth. For each message
 * the literal goes through decodeWithAltKeys first and its result through decodeWithState.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    public Integer id       = null;
    /**
     * Holds a JSONObject or a JSONArray, and stays null when parsing fails in the constructor.
     */
    public Object json      = null;
    private String uuid;
    private String timestamp;
    /**
     * Set by destroy() before the DAO call is made.
     */
    public boolean destroyed = false;

    private LocationDAO dao = null;

    /**
     * Only JSONException is caught here: a null json throws NullPointerException and an empty one
     * StringIndexOutOfBoundsException from charAt(0), and both reach the caller.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String json) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        try {
            // Only the first character is tested, so text with leading whitespace such as " {}"
            // falls to the else branch and ends with json left null.
            char ch = json.charAt(0);
            if (ch == '{') {
                this.json = new JSONObject(json);
            } else if (ch == '[') {
                this.json = new JSONArray(json);
            } else {
                // Throwing here sends this case through the same logging path as a JSON syntax
                // error.
                throw new JSONException(decodeWithState(decodeWithAltKeys("")));
            }
        } catch (JSONException e){
            // The logged text is the decoded prefix followed by the exception's message;
            // afterwards the object is still built, with json null, so callers of getJson must
            // cope with null.
            TSLog.logger.error(TSLog.error(decodeWithState(decodeWithAltKeys("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean unlock() {
        // Returns whatever the DAO reports for this record.
        return dao.unlock(this);
    }

    public Boolean destroy() {
        // Setting the flag first means it stays true even when the DAO reports failure or throws.
        this.destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }
    public Object getJson() {
        return json;
    }
    public String getUUID() { return uuid; }
    public String getTimestamp() {
        return timestamp;
    }

    /*
     * String decoding state: S-box, four T-tables, round keys, key stream seed and the
     * index of the stack frame whose name seeds the key stream.
     */
    private static Object[] cipherStateB;

    private static final int rotateRight(int x, int n) {
        // The left shift by -n is a shift by 32 - n, since Java keeps only five bits of the count;
        // n = 8 turns 0x11223344 into 0x44112233.
        return (x >>> n) | (x << (-n));
    }

    // Substitutes each byte of the word through the S-box
    private static final int subWord(byte[] sBox, int a) {
        int fallback = sBox[14] << 16;
        try {
            // Indices are masked to 0..255, so the S-box must hold 256 entries; the top byte needs
            // no mask because << 24 drops its sign bits.
            return sBox[a & 0xFF] & 0xFF | (sBox[a >> 8 & 0xFF] & 0xFF) << 8 | (sBox[a >> 16 & 0xFF] & 0xFF) << 16
                    | sBox[a >> 24 & 0xFF] << 24;
        } catch (Exception e) {
            try {
                return sBox[a & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /*
     * Builds the S-box, the T-tables and the expanded round keys.
     * Keep this name: the decoded strings depend on the names of the stack frames of this class.
     */
    private static final void all22357() {
        // Powers of 3 in GF(2^8)
        int[] powerTable = new int[256];
        int tempInt = 1;
        for (int i = 0; i < 256; i++) {
            powerTable[i] = tempInt;
            // Multiplies by 3 each step, reducing by 283 (0x11b) when bit 8 appears: 1, 3, 5, 15
            // and so on.
            tempInt ^= tempInt << 1 ^ (tempInt >>> 7) * 283;
        }

        byte[] sBox = new byte[256];
        sBox[0] = (byte) 0x63;
        // powerTable[255 - i] is the inverse of powerTable[i] since 3^255 = 1, and the byte is
        // then transformed affinely; index 0, which has no inverse, is set first. For i = 0 the
        // inverse is 1 and the result is 0x7c.
        for (int i = 0; i < 255; i++) {
            int tempByte = powerTable[255 - i];
            tempByte |= tempByte << 8;
            sBox[powerTable[i]] = (byte) (tempByte ^ (tempByte >> 4 ^ tempByte >> 5 ^ tempByte >> 6 ^ tempByte >> 7) ^ 0x63);
        }

        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        // Each entry packs 3·s, s, s and 2·s for S-box byte s. For i = 0, s = 0x63 gives
        // 0xa56363c6; table1 to table3 are that word rotated left by 8, 16 and 24.
        for (int i = 0; i < 256; i++) {
            int xa = sBox[i] & 0xFF;
            int xb = xa << 1 ^ (xa >>> 7) * 283;
            int xc = (xa ^ xb) << 24 ^ xa << 16 ^ xa << 8 ^ xb;
            table0[i] = xc;
            table1[i] = xc << 8 | xc >>> 24;
            table2[i] = xc << 16 | xc >>> 16;
            table3[i] = xc << 24 | xc >>> 8;
        }

        int[] rcon = new int[30];
        int xCurrentXor = 1;
        // Successive doublings 1, 2, 4 up to 0x80, then 0x1b and 0x36; the expansion below reads
        // ten of them, at i = 4, 8 up to 40.
        for (int i = 0; i < rcon.length; i++) {
            rcon[i] = xCurrentXor;
            xCurrentXor = xCurrentXor << 1 ^ (xCurrentXor >>> 7) * 283;
        }

        byte[] cipherKey = new byte[16]; // placeholder key
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = cipherKey.length >> 2;
        int rounds = keyWords + 6;
        int[] theRoundKeys = new int[(rounds + 1) << 2];
        int i = 0, r, t, rcon_pointer = 0;
        while (i < keyWords) {
            // (i >> 2 << 2) + (i & 3) equals i, and the key bytes are packed little-endian.
            theRoundKeys[(i >> 2 << 2) + (i & 3)] = cipherKey[r = (i << 2)] & 0xFF | (cipherKey[r + 1] & 0xFF) << 8
                    | (cipherKey[r + 2] & 0xFF) << 16 | (cipherKey[r + 3] << 24);
            i++;
        }
        for (i = keyWords, r = (rounds + 1) << 2; i < r; i++) {
            t = theRoundKeys[(i - 1 >> 2 << 2) + (i - 1 & 3)];
            if ((i % keyWords) == 0) {
                // On every fourth word the previous word is rotated right by 8, moving its low
                // byte to the top, then substituted and XORed with the next round constant.
                t = subWord(sBox, rotateRight(t, 8)) ^ rcon[rcon_pointer++];
            } else if ((keyWords > 6) && ((i % keyWords) == 4)) {
                t = subWord(sBox, t);
            }
            theRoundKeys[(i >> 2 << 2) + (i & 3)] = theRoundKeys[(i - keyWords >> 2 << 2) + (i - keyWords & 3)] ^ t;
        }

        // These fixed words are XORed with the caller hash in decodeWithState to form the first
        // input block.
        int[] seed = new int[]{-836804644, -1259974891, 463607408, 1018252735};
        cipherStateB = new Object[]{sBox, table0, table1, table2, table3, theRoundKeys, seed, null};
        // Must come after cipherStateB is assigned, because checkStack writes slot 7.
        checkStack();
    }

    /*
     * Finds the depth of the stack frame with the expected class and method name hash and
     * stores it as the index of the frame that seeds the key stream.
     */
    private static final void checkStack() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int ce = stack.length;
            // The scan starts at frame 1 and the first match wins, so the shallowest matching
            // frame gives the depth.
            for (int i = 1; i < ce; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame = frame.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    // A frame whose names can't be read stores 4 but the scan goes on, so a later
                    // match overwrites it.
                    cipherStateB[7] = 4;
                }
                if (frame.toString().hashCode() == 225565526) {
                    cipherStateB[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Failing to get the stack trace stores depth 3.
            cipherStateB[7] = 3;
        }
    }

    /**
     * Decoding is a plain XOR with the keystream, so the routine gives back its input when run on
     * its own output from a caller at the same depth.
     */
    static final String decodeWithState(String encoded) {
        // Built on the first call only and shared by all later calls.
        if (cipherStateB == null) {
            all22357();
        }
        // The key stream is seeded with the name of the calling frame
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int frameIndex = ((Integer) cipherStateB[7]).intValue();
        // The frame at the stored depth is hashed again on every call, so literals from the same
        // method share one hash.
        int callerHash = (stack[frameIndex].getClassName() + stack[frameIndex].getMethodName()).hashCode();

        int[] seed = (int[]) cipherStateB[6];
        int w0 = callerHash ^ seed[0];
        int w1 = callerHash ^ seed[1];
        int w2 = callerHash ^ seed[2];
        int w3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) cipherStateB[5];
        int[] table0 = (int[]) cipherStateB[1];
        int[] table1 = (int[]) cipherStateB[2];
        int[] table2 = (int[]) cipherStateB[3];
        int[] table3 = (int[]) cipherStateB[4];
        byte[] theSBox = (byte[]) cipherStateB[0];

        // Works on a copy of the characters and overwrites it in place.
        char[] chars = encoded.toCharArray();
        try {
            for (int i = 0; i < chars.length; i++) {
                // One block yields four words, that is eight 16-bit characters, so a new block is
                // made at index 0, 8, 16 and so on.
                if (i % 8 == 0) {
                    // Encrypt the previous block to get the next eight key stream chars
                    int s0 = w0 ^ roundKeys[0];
                    int s1 = w1 ^ roundKeys[1];
                    int s2 = w2 ^ roundKeys[2];
                    int s3 = w3 ^ roundKeys[3];
                    // k = 4, 8 up to 36 gives nine full rounds with round-key words 4 to 39.
                    for (int k = 4; k < 40; k += 4) {
                        int n0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF]
                                ^ table3[s3 >>> 24] ^ roundKeys[k];
                        int n1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF]
                                ^ table3[s0 >>> 24] ^ roundKeys[k + 1];
                        int n2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF]
                                ^ table3[s1 >>> 24] ^ roundKeys[k + 2];
                        int n3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF]
                                ^ table3[s2 >>> 24] ^ roundKeys[k + 3];
                        s0 = n0;
                        s1 = n1;
                        s2 = n2;
                        s3 = n3;
                    }
                    // The final round uses the plain S-box and words 40 to 43; its output becomes
                    // the next input block, so each block encrypts the previous one.
                    w0 = theSBox[s0 & 0xFF] & 0xFF ^ (theSBox[s1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (theSBox[s2 >> 16 & 0xFF] & 0xFF) << 16 ^ theSBox[s3 >>> 24] << 24 ^ roundKeys[40];
                    w1 = theSBox[s1 & 0xFF] & 0xFF ^ (theSBox[s2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (theSBox[s3 >> 16 & 0xFF] & 0xFF) << 16 ^ theSBox[s0 >>> 24] << 24 ^ roundKeys[41];
                    w2 = theSBox[s2 & 0xFF] & 0xFF ^ (theSBox[s3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (theSBox[s0 >> 16 & 0xFF] & 0xFF) << 16 ^ theSBox[s1 >>> 24] << 24 ^ roundKeys[42];
                    w3 = theSBox[s3 & 0xFF] & 0xFF ^ (theSBox[s0 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (theSBox[s1 >> 16 & 0xFF] & 0xFF) << 16 ^ theSBox[s2 >>> 24] << 24 ^ roundKeys[43];
                }
                // Even positions use the high 16 bits of a word and odd positions the low 16, and
                // the char cast keeps 16 bits; for i = 10, 10 % 8 = 2 picks the high half of w1.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (w0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (w0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (w1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (w1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (w2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (w2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (w3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (w3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return what has been decoded so far
        }
        // If the loop stopped early, the characters it didn't reach keep their input values.
        return new String(chars);
    }

    /**
     * Same slot layout as cipherStateB, but with its own seed and stack depth.
     */
    private static Object[] altKeyTables;

    private static final int rotateRightAlt(int x, int n) {
        // Rotates right: n = 8 turns 0x11223344 into 0x44112233.
        return (x >>> n) | (x << (-n));
    }

    // Substitutes each byte of the word through the S-box
    private static final int subWordAlt(byte[] theSBox, int a) {
        int fallback = theSBox[14] << 16;
        try {
            // Masked indices need a 256-entry S-box; the unmasked top byte loses its sign bits in
            // << 24.
            return theSBox[a & 0xFF] & 0xFF | (theSBox[a >> 8 & 0xFF] & 0xFF) << 8
                    | (theSBox[a >> 16 & 0xFF] & 0xFF) << 16 | theSBox[a >> 24 & 0xFF] << 24;
        } catch (Exception e) {
            try {
                return theSBox[a & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /*
     * Builds the S-box, the T-tables and the expanded round keys for the second key.
     * Keep this name: the decoded strings depend on the names of the stack frames of this class.
     */
    private static final void kjCFbHyv7551() {
        // Powers of 3 in GF(2^8)
        int[] powerTab = new int[256];
        int l = 1;
        for (int i = 0; i < 256; i++) {
            powerTab[i] = l;
            // Built the same way as in all22357, so the tables and round keys come out equal; the
            // seed words and the frame hash in checkStackAlt are what give this key stream a
            // different result.
            l ^= (l << 1) ^ ((l >>> 7) * 283);
        }

        byte[] theSBox = new byte[256];
        theSBox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            int isquare = powerTab[255 - i];
            isquare |= isquare << 8;
            theSBox[powerTab[i]] = (byte) (isquare ^ ((isquare >> 4)
                    ^ (isquare >> 5) ^ (isquare >> 6) ^ (isquare >> 7)) ^ 0x63);
        }

        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        for (int i = 0; i < 256; i++) {
            int xg = theSBox[i] & 0xFF;
            int xi = (xg << 1) ^ ((xg >>> 7) * 283);
            int xj = ((xg ^ xi) << 24) ^ (xg << 16) ^ (xg << 8) ^ xi;
            table0[i] = xj;
            table1[i] = (xj << 8) | (xj >>> 24);
            table2[i] = (xj << 16) | (xj >>> 16);
            table3[i] = (xj << 24) | (xj >>> 8);
        }

        int[] rcon = new int[30];
        int xCurrentXor = 1;
        for (int ii = 0; ii < rcon.length; ii++) {
            rcon[ii] = xCurrentXor;
            xCurrentXor = (xCurrentXor << 1) ^ ((xCurrentXor >>> 7) * 283);
        }

        byte[] cipherKey = new byte[16]; // placeholder key
        int keyWords = cipherKey.length >> 2;
        int rounds = keyWords + 6;
        int[] theRoundKeys = new int[(rounds + 1) << 2];
        int a = 0, b, c, rcon_pointer = 0;
        while (a < keyWords) {
            theRoundKeys[(a >> 2 << 2) + (a & 3)] = (cipherKey[b = (a << 2)] & 0xFF)
                    | (((cipherKey[b + 1] & 0xFF)) << 8) | (((cipherKey[b + 2] & 0xFF)) << 16) | (cipherKey[b + 3] << 24);
            a++;
        }
        for (a = keyWords, b = (rounds + 1) << 2; a < b; a++) {
            c = theRoundKeys[((a - 1) >> 2 << 2) + ((a - 1) & 3)];
            if ((a % keyWords) == 0) {
                // Every fourth word is rotated, substituted and XORed with the next of ten round
                // constants.
                c = subWordAlt(theSBox, rotateRightAlt(c, 8)) ^ rcon[rcon_pointer++];
            } else if ((keyWords > 6) && ((a % keyWords) == 4)) {
                c = subWordAlt(theSBox, c);
            }
            theRoundKeys[(a >> 2 << 2) + (a & 3)] = theRoundKeys[((a - keyWords) >> 2 << 2) + ((a - keyWords) & 3)]
                    ^ c;
        }

        // XORed with the caller hash in decodeWithAltKeys to make the first input block.
        int[] seed = new int[]{-187392250, 162270455, -1032373521, 1848843034};
        altKeyTables = new Object[]{theSBox, table0, table1, table2, table3, theRoundKeys, seed, null};
        // Must come after altKeyTables is assigned, because checkStackAlt writes slot 7.
        checkStackAlt();
    }

    /*
     * Finds the depth of the stack frame with the expected class and method name hash and
     * stores it as the index of the frame that seeds the key stream.
     */
    private static final void checkStackAlt() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int ce = stack.length;
            for (int i = 1; i < ce; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame = frame.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    altKeyTables[7] = 4;
                }
                // The target hash differs from checkStack's, so this scan can settle on a
                // different depth.
                if (frame.toString().hashCode() == -516209215) {
                    altKeyTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            altKeyTables[7] = 3;
        }
    }

    /**
     * Same algorithm as decodeWithState with the second table set; in the constructor it runs
     * first and its output is passed to decodeWithState.
     */
    static final String decodeWithAltKeys(String str) {
        if (altKeyTables == null) {
            kjCFbHyv7551();
        }
        // The key stream is seeded with the name of the calling frame
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // Each call looks up the frame at the stored depth again and hashes its class and method
        // name.
        int frameIndex = ((Integer) altKeyTables[7]).intValue();
        int stackinttrace = (stacktrace[frameIndex].getClassName()
                + stacktrace[frameIndex].getMethodName()).hashCode();

        int[] seed = (int[]) altKeyTables[6];
        int wk0 = stackinttrace ^ seed[0];
        int wk1 = stackinttrace ^ seed[1];
        int wk2 = stackinttrace ^ seed[2];
        int wk3 = stackinttrace ^ seed[3];
        int[] roundKeys = (int[]) altKeyTables[5];
        int[] mtable0 = (int[]) altKeyTables[1];
        int[] mtable1 = (int[]) altKeyTables[2];
        int[] mtable2 = (int[]) altKeyTables[3];
        int[] mtable3 = (int[]) altKeyTables[4];
        byte[] m_sBox = (byte[]) altKeyTables[0];

        char[] toChars = str.toCharArray();
        try {
            for (int i = 0; i < toChars.length; i++) {
                // A new four-word block is made every eight characters.
                if (i % 8 == 0) {
                    // Encrypt the previous block to get the next eight key stream chars
                    int s0 = wk0 ^ roundKeys[0];
                    int s1 = wk1 ^ roundKeys[1];
                    int s2 = wk2 ^ roundKeys[2];
                    int s3 = wk3 ^ roundKeys[3];
                    // Nine full rounds with words 4 to 39, then a final S-box round with words 40
                    // to 43 whose output feeds the next block.
                    for (int k = 4; k < 40; k += 4) {
                        int n0 = mtable0[s0 & 0xFF] ^ mtable1[s1 >> 8 & 0xFF] ^ mtable2[s2 >> 16 & 0xFF]
                                ^ mtable3[s3 >>> 24] ^ roundKeys[k];
                        int n1 = mtable0[s1 & 0xFF] ^ mtable1[s2 >> 8 & 0xFF] ^ mtable2[s3 >> 16 & 0xFF]
                                ^ mtable3[s0 >>> 24] ^ roundKeys[k + 1];
                        int n2 = mtable0[s2 & 0xFF] ^ mtable1[s3 >> 8 & 0xFF] ^ mtable2[s0 >> 16 & 0xFF]
                                ^ mtable3[s1 >>> 24] ^ roundKeys[k + 2];
                        int n3 = mtable0[s3 & 0xFF] ^ mtable1[s0 >> 8 & 0xFF] ^ mtable2[s1 >> 16 & 0xFF]
                                ^ mtable3[s2 >>> 24] ^ roundKeys[k + 3];
                        s0 = n0;
                        s1 = n1;
                        s2 = n2;
                        s3 = n3;
                    }
                    wk0 = m_sBox[s0 & 0xFF] & 0xFF ^ (m_sBox[s1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (m_sBox[s2 >> 16 & 0xFF] & 0xFF) << 16 ^ m_sBox[s3 >>> 24] << 24 ^ roundKeys[40];
                    wk1 = m_sBox[s1 & 0xFF] & 0xFF ^ (m_sBox[s2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (m_sBox[s3 >> 16 & 0xFF] & 0xFF) << 16 ^ m_sBox[s0 >>> 24] << 24 ^ roundKeys[41];
                    wk2 = m_sBox[s2 & 0xFF] & 0xFF ^ (m_sBox[s3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (m_sBox[s0 >> 16 & 0xFF] & 0xFF) << 16 ^ m_sBox[s1 >>> 24] << 24 ^ roundKeys[42];
                    wk3 = m_sBox[s3 & 0xFF] & 0xFF ^ (m_sBox[s0 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (m_sBox[s1 >> 16 & 0xFF] & 0xFF) << 16 ^ m_sBox[s2 >>> 24] << 24 ^ roundKeys[43];
                }
                // Even positions XOR with the high half of a word and odd positions with the low
                // half; for i = 7 that is the low half of wk3.
                switch (i % 8) {
                    case 0:
                        toChars[i] = (char) (wk0 >> 16 ^ toChars[i]);
                        break;
                    case 1:
                        toChars[i] = (char) (wk0 ^ toChars[i]);
                        break;
                    case 2:
                        toChars[i] = (char) (wk1 >> 16 ^ toChars[i]);
                        break;
                    case 3:
                        toChars[i] = (char) (wk1 ^ toChars[i]);
                        break;
                    case 4:
                        toChars[i] = (char) (wk2 >> 16 ^ toChars[i]);
                        break;
                    case 5:
                        toChars[i] = (char) (wk2 ^ toChars[i]);
                        break;
                    case 6:
                        toChars[i] = (char) (wk3 >> 16 ^ toChars[i]);
                        break;
                    case 7:
                        toChars[i] = (char) (wk3 ^ toChars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return what has been decoded so far
        }
        return new String(toChars);
    }
}
