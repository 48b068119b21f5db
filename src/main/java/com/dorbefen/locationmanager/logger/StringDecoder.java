/*
 * Keeps one lazily built set of AES-128 tables in the static tables array. initTables fills the
 * S-box, four lookup tables, 44 round-key words and four seed words, then checkCallerStack stores
 * a stack depth in slot 7. decodeString reads that slot on every call, hashes the class and method
 * name at that depth, and refreshes four keystream words every eight characters by encrypting the
 * previous block. The method encoded returns its argument unchanged and uses none of this state.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Decodes encoded string literals with an AES-style keystream whose input
 * depends on the calling class and method.
 */
public class StringDecoder {
    static private Object[] tables = null;

    // Rotates the word right by count bits
    static private final int rotateWord(int n, int count)
    {
        // The left shift by -count is a shift by 32 - count; count 8 turns 0x11223344 into
        // 0x44112233.
        return (n >>> count) | (n << -count);
    }

    static private final int substituteWord(byte [] s, int p)
    {
        int fallback = s[14] << 16;
        try
        {
            // Every index is masked to 0..255, so s must hold 256 entries; the top byte is
            // unmasked because << 24 drops its sign bits.
            return (s[p &255] & 0xff) | (s[(p >> 8) & 255  ] & 0xff) <<  8 | (s[(p >> 16) & 255  ] & 0xff) << 16 | (s[(p >> 24) & 255  ]) << 24;
        }
        catch (Exception e)
        {
            try
            {
                return s[p & 0x7f] >> 8;
            }
            catch (Exception e2)
            {
                return fallback;
            }
        }
    }




    static private final void initTables() {
        int i=0;
        int j=0;
        int[]powTbl=new int[256];
        byte[]logTbl=new byte[256];
        int[]mixco_0=new int[256];
        int[]mixco_1=new int[256];
        int[]mixco_2=new int[256];
        int[]mixco_3=new int[256];
        int[]rconTbl=new int[30];
        int w = 1;
        // Powers of 3 in GF(2^8), reduced by 0x11b: 1, 3, 5, 15 and so on.
        for(i=0;i<256;i++) {
            powTbl[i]=w;
            w^=w<<1 ^ (w>>>7)*0x11b;
        }
        logTbl[0]=(byte)0x63;
        // logTbl receives the S-box: powTbl[255 - i] inverts powTbl[i] since 3^255 = 1, then the
        // affine step applies. Entry 0 is set first. For i = 0 the inverse is 1, j = 0x011f, and
        // the byte stored is 0x7c.
        for(i=0;i<255;i++)
        {
            w=powTbl[255-i];
            w|=(w<<8);
            j=w^(w>>4)^(w>>5)^(w>>6)^(w>>7);
            logTbl[powTbl[i]]=(byte)(j^0x63);
        }
        // Each entry packs 3·j, j, j and 2·j for S-box byte j; for i = 0 that is 0xa56363c6, and
        // mixco_1 to mixco_3 rotate it left by 8, 16 and 24 bits.
        for(i=0;i<256;i++)
        {
            j=(logTbl[i]&255);
            int doubled=j<<1 ^ (j>>>7)*0x11b;

            mixco_0[i]=w=((j^doubled)<<24 ^ j<<16 ^ j<<8 ^ doubled)& (int)0xffffffff;
            mixco_1[i]=w<<8|(w>>>-8);
            mixco_2[i]=w<<16 |(w>>>-16);
            mixco_3[i]=w<<24 |(w>>>-24);
        }
        j=1;
        // Round constants 1, 2, 4 up to 0x80, then 0x1b and 0x36.
        for(i=0;i<30;i++)
        {
            rconTbl[i]=j;
            j=j<<1 ^ (j>>>7)*0x11b;
        }



        byte [] EncryptKey = new byte[] {
                //                  0  1  2  3  4  5  6  7  8  9  10 11 12 13 14 15
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00
        };

        // 128 bit key len = 4 words
        int nk   = EncryptKey.length / 4;

        // 10,12,14 rounds for 128, 192, 256
        int rounds = nk + 6;

        // number of words in the 4 block rows in Cipher state
        int Nb = 4;
        // Round key words:
        // 0, 1, 2, 3 are the initial key words
        // 4, 5, 6, 7 are the first round key words
        int[]W = new int[Nb* (rounds + 1)]; //11*4 int array


        int iters =0;
        int n=0;
        int t=0;

        while (n < EncryptKey.length) {
            W[(iters >> 2) * 4 + iters & 3] = (EncryptKey[n] & 0xff) | ( (EncryptKey[n+1] & 0xff) << 8 )| ( (EncryptKey[n+2] & 0xff) << 16 ) | ( EncryptKey[n+3] << 24 );
            n += 4;
            iters++;
        }

        // iters is reused as the total word count, (10 + 1) << 2 = 44.
        iters = (rounds+1) << 2;
        for (i = nk; i < iters; i++)
        {
            t = W[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % nk == 0)
            {
                // Every fourth word is rotated right by 8, substituted and XORed with rconTbl[i /
                // 4 - 1]: index 0 for i = 4 up to index 9 for i = 40.
                t = substituteWord(logTbl,rotateWord(t, 8)) ^ rconTbl[ (i / nk) - 1 ];
            }
            else if (nk > 6 && i % nk == 4)
            {
                t = substituteWord(logTbl,t);
            }

            W[(i >> 2) * 4 + (i & 3)] = W[(i - nk >> 2) * 4 + (i - nk & 3)] ^ t;
        }


        int key=0;
        int key2=0;
        int key3=0;
        int key4=0;

        // decodeString reads these slots by position and casts each one, so the order must stay
        // fixed; slot 7 is filled by checkCallerStack.
        tables=new Object[]{logTbl,mixco_0,mixco_1,mixco_2,mixco_3,W,new int[] {
                key,
                key2,
                key3,
                key4
        },null};
        // Must come after tables is assigned, because it writes slot 7.
        checkCallerStack();
    }

    // Stores the stack depth at which the decoding caller is found
    static private final void checkCallerStack() {
        try
        {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Starts at frame 1 and returns at the first hash match, so the shallowest matching
            // frame gives the depth.
            for (int i = 1, l = elements.length; i < l; i++)
            {
                StringBuilder sb = new StringBuilder();
                try
                {
                    sb.append(elements[i].getClassName());
                    sb.append(elements[i].getMethodName());
                }
                catch (Exception e)
                {
                    // Names that can't be read store 4, but the scan continues and a later match
                    // overwrites it.
                    tables[7]=4;
                }
                if ((sb.toString().hashCode( )) == 1423647420)
                {
                    tables[7]=i;
                    return;
                }
            }
            return;
        }
        catch (Exception e)
        {
        }
        // Reached only through the catch, when the stack trace itself can't be scanned.
        tables[7]=3;
    }

    // Inner step of SqliteLogStore's hidden strings. No decoder of the project stands behind it,
    // so it hands its argument back unchanged.
    static String encoded(String value)
    {
        return value;
    }

    static final String decodeString(String key)
    {
        if (tables == null)
        {
            // Built on the first call only; later calls reuse the shared tables.
            initTables();
        }
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        sb.append(elements[(Integer) tables[7]].getClassName());
        sb.append(elements[(Integer) tables[7]].getMethodName());
        // The frame at the stored depth is looked up again on every call, so all literals decoded
        // from one method share this hash.
        int caller = sb.toString().hashCode();
        int[] W = (int[]) tables[6];
        int k0 = caller ^ W[0];
        int k1 = caller ^ W[1];
        int k2 = caller ^ W[2];
        int k3 = caller ^ W[3];
        // W is reused: first it held the seed words, now it holds the 44 round-key words.
        W = (int[]) tables[5];
        int[] mixco_1 = (int[]) tables[1];
        int[] mixco_2 = (int[]) tables[2];
        int[] mixco_3 = (int[]) tables[3];
        int[] mixco_4 = (int[]) tables[4];
        byte[] SBox = (byte[]) tables[0];
        char[] chars = key.toCharArray();
        try
        {
            for (int index = 0, l = chars.length; index < l; index++)
            {
                // Every 8 chars the state is encrypted again to give the next keystream block
                if (index % 8 == 0)
                {
                    int t0 = 0;
                    int t1 = 0;
                    int t2 = 0;
                    int t3 = 0;
                    int rowAddr = 0;
                    // rowAddr walks through W in order: 0 to 3 here, up to 44 after the final
                    // round.
                    t0 = k0 ^ W[rowAddr++];
                    t1 = k1 ^ W[rowAddr++];
                    t2 = k2 ^ W[rowAddr++];
                    t3 = k3 ^ W[rowAddr++];
                    int tp1, tp2, tp3, tp4;

                    // Each of the four passes does two rounds, so eight rounds use words 4 to 35.
                    for (int rnd = 1; rnd < 5; rnd++)
                    {
                        tp1 = mixco_1[t0 & 255] ^ mixco_2[(t1 >> 8) & 255  ] ^ mixco_3[(t2 >> 16)& 255  ] ^ mixco_4[(t3 >> 24) & 255  ] ^ W[rowAddr++];
                        tp2 = mixco_1[t1 & 255] ^ mixco_2[(t2 >> 8) & 255  ] ^ mixco_3[(t3 >> 16)& 255  ] ^ mixco_4[(t0 >> 24) & 255  ] ^ W[rowAddr++];
                        tp3 = mixco_1[t2 & 255] ^ mixco_2[(t3 >> 8) & 255  ] ^ mixco_3[(t0 >> 16)& 255  ] ^ mixco_4[(t1 >> 24) & 255  ] ^ W[rowAddr++];
                        tp4 = mixco_1[t3 & 255] ^ mixco_2[(t0 >> 8) & 255  ] ^ mixco_3[(t1 >> 16)& 255  ] ^ mixco_4[(t2 >> 24) & 255  ] ^ W[rowAddr++];

                        t0 = mixco_1[tp1 & 255] ^ mixco_2[(tp2 >> 8) & 255  ] ^ mixco_3[(tp3 >> 16)& 255  ] ^ mixco_4[(tp4 >> 24) & 255  ] ^ W[rowAddr++];
                        t1 = mixco_1[tp2 & 255] ^ mixco_2[(tp3 >> 8) & 255  ] ^ mixco_3[(tp4 >> 16)& 255  ] ^ mixco_4[(tp1 >> 24) & 255  ] ^ W[rowAddr++];
                        t2 = mixco_1[tp3 & 255] ^ mixco_2[(tp4 >> 8) & 255  ] ^ mixco_3[(tp1 >> 16)& 255  ] ^ mixco_4[(tp2 >> 24) & 255  ] ^ W[rowAddr++];
                        t3 = mixco_1[tp4 & 255] ^ mixco_2[(tp1 >> 8) & 255  ] ^ mixco_3[(tp2 >> 16)& 255  ] ^ mixco_4[(tp3 >> 24) & 255  ] ^ W[rowAddr++];
                    }

                    // The ninth full round uses words 36 to 39; (x >> 24) & 255 selects the same
                    // byte as x >>> 24.
                    tp1 = mixco_1[t0 & 255] ^ mixco_2[(t1 >> 8) & 255  ] ^ mixco_3[(t2 >> 16) & 255  ] ^ mixco_4[(t3 >> 24) & 255  ] ^ W[rowAddr++];
                    tp2 = mixco_1[t1 & 255] ^ mixco_2[(t2 >> 8) & 255  ] ^ mixco_3[(t3 >> 16) & 255  ] ^ mixco_4[(t0 >> 24) & 255  ] ^ W[rowAddr++];
                    tp3 = mixco_1[t2 & 255] ^ mixco_2[(t3 >> 8) & 255  ] ^ mixco_3[(t0 >> 16) & 255  ] ^ mixco_4[(t1 >> 24) & 255  ] ^ W[rowAddr++];
                    tp4 = mixco_1[t3 & 255] ^ mixco_2[(t0 >> 8) & 255  ] ^ mixco_3[(t1 >> 16) & 255  ] ^ mixco_4[(t2 >> 24) & 255  ] ^ W[rowAddr++];

                    // The final round uses the plain S-box and words 40 to 43, and its output
                    // becomes the next input block.
                    k0 = (((SBox[tp1 & 255] & 255))| ((SBox[(tp2 >> 8) & 255 ] & 255 ) << 8 ) | ((SBox[(tp3 >> 16) & 255 ] & 255 ) << 16 ) | ((SBox[(tp4 >> 24) & 255 ]) << 24 ))  ^ W[rowAddr++];
                    k1 = (((SBox[tp2 & 255] & 255))| ((SBox[(tp3 >> 8) & 255 ] & 255 ) << 8 ) | ((SBox[(tp4 >> 16) & 255 ] & 255 ) << 16 ) | ((SBox[(tp1 >> 24) & 255 ]) << 24 )) ^ W[rowAddr++];
                    k2 = (((SBox[tp3 & 255] & 255))| ((SBox[(tp4 >> 8) & 255 ] & 255 ) << 8 ) | ((SBox[(tp1 >> 16) & 255 ] & 255 ) << 16 ) | ((SBox[(tp2 >> 24) & 255 ]) << 24 )) ^ W[rowAddr++];
                    k3 = (((SBox[tp4 & 255] & 255))| ((SBox[(tp1 >> 8) & 255 ] & 255 ) << 8 ) | ((SBox[(tp2 >> 16) & 255 ] & 255 ) << 16 ) | ((SBox[(tp3 >> 24) & 255 ]) << 24 )) ^ W[rowAddr++];
                }
                // Even positions XOR with the high 16 bits of a word and odd positions with the
                // low 16; for index 12, 12 % 8 = 4 picks the high half of k2.
                switch (index % 8)
                {

                    case 0:
                        chars[index] = (char) (k0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (k0 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (k1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (k1 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (k2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (k2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (k3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (k3 ^ chars[index]);
                        break;

                    default:
                        break;

                }


            }
        }
        catch (Exception e)
        {
        }
        // The characters the loop didn't reach, if it stopped early, keep their input values.
        return new String(chars);
    }
}
