package com.dorbefen.locationmanager;

public class Constants {
    public static class Text {
       public static final String firstText = Constants.decryptPrimary(Constants.decryptFallback(""));
       public static final String secondText = Constants.decryptPrimary(Constants.decryptFallback(""));
       public static final String thirdText = Constants.decryptPrimary(Constants.decryptFallback(""));
       public static final String fourthText = Constants.decryptPrimary(Constants.decryptFallback(""));
    }

    private static Object[] fallbackSbox;
    private static Object[] primarySbox;

    private static final int subWordFallback(byte[] sbox, int word) {
        int retryFlag = 0;
        int result = sbox[14] << 16;
        int subWord = 0;
        while (subWord == 0) {
            subWord = 3;
            int low = word & 0xFF;
            try {
                int lower = sbox[low] & 0xFF
                        | (sbox[(word >> 8) & 0xFF] & 0xFF) << 8
                        | (sbox[(word >> 16) & 0xFF] & 0xFF) << 16;
                result = sbox[(word >> 24) & 0xFF] << 24 | lower;
                return result;
            } catch (Exception e) {
            }
        }
        while (retryFlag == 0) {
            retryFlag = 2;
            int low = word & 0x7F;
            try {
                return sbox[low] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    private static final int rotateRightFallback(int word, int n) {
        int mixed = n + word >> 24;
        return (word << (-n & 0x1F)) | (word >>> (n & 0x1F));
    }
        
    private static final void initFallbackSbox() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        sbox[0] = 0x63;

        int subWordOuter = 0;
        while (subWordOuter == 0) {
            subWordOuter = 2;
            try{
                for (int i = 0; i < 256 - 1; i++) {
                    int s = pow[255 - i];
                    s |= s << 8;
                    sbox[pow[i]] = (byte) ((s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63));
                }
    
                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xFF;
                    int m = (s << 1) ^ ((s >>> 7) * 0x11b);
                    te0[i] = ((s ^ m) << 24) ^ (s << 16) ^ (s << 8) ^ m;
                    te0[i] &= 0xFFFFFFFF;
                    te1[i] = (te0[i] << 8) | (te0[i] >>> 24);
                    te2[i] = (te0[i] << 16) | (te0[i] >>> 16);
                    te3[i] = (te0[i] >>> 8) | (te0[i] << 24);
                }
    
                int r = 1;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = r;
                    r = (r << 1) ^ ((r >>> 7) * 0x11b);
                }
            } catch (Exception e) {              
            }
        }

        byte[] keyBytes = new byte[16];
        int fillKeyBytesInner = 0;
        while (true) {
            if (fillKeyBytesInner == 0) {
                fillKeyBytesInner++;
                try{
                    keyBytes[0] = (byte) 0x00;
                    keyBytes[1] = (byte) 0x00;
                    keyBytes[2] = (byte) 0x00;
                    keyBytes[3] = (byte) 0x00;
                    keyBytes[4] = (byte) 0x00;
                    keyBytes[5] = (byte) 0x00;
                    keyBytes[6] = (byte) 0x00;
                    keyBytes[7] = (byte) 0x00;
                } catch (Exception e) {
                    continue;
                } finally {
                    keyBytes[8] = (byte) 0x00;
                    keyBytes[9] = (byte) 0x00;
                    keyBytes[10] = (byte) 0x00;
                    keyBytes[11] = (byte) 0x00;
                    keyBytes[12] = (byte) 0x00;
                    keyBytes[13] = (byte) 0x00;
                    keyBytes[14] = (byte) 0x00;
                    keyBytes[15] = (byte) 0x00;
                }
            } else {
                keyBytes[8] = (byte) 0x00;
                keyBytes[9] = (byte) 0x00;
                keyBytes[10] = (byte) 0x00;
                keyBytes[11] = (byte) 0x00;
                keyBytes[12] = (byte) 0x00;
                keyBytes[13] = (byte) 0x00;
                keyBytes[14] = (byte) 0x00;
                keyBytes[15] = (byte) 0x00;
            }
            break;
        }
        int[] w = new int[4 * (10 + 1)];
        int wordIndex = 0;
        byte[] block = keyBytes;

        int wordCount = 44;

        int i = 0;
        while (i == 0) {
            i += 3;
            for (int keyIndex = 0; keyIndex < 16; keyIndex += 4) {
                int wordPos = (wordIndex >> 2) * 4 + (wordIndex & 3);
                try{
                    w[wordPos] = (block[keyIndex] & 0xFF) 
                    | ((block[keyIndex + 1] & 0xFF) << 8) 
                    | ((block[keyIndex + 2] & 0xFF) << 16) 
                    | (block[keyIndex + 3] << 24);
                }catch(Exception e){
                }
                wordIndex++;
            }

            for (int j = 4; j < wordCount; j++) {
                int prevTemp = w[(j - 1 >> 2) * 4 + (j - 1 & 3)];
                int temp = prevTemp;
                if (j % 4 == 0) {
                    temp = subWordFallback(sbox, rotateRightFallback(temp, 8));
                    temp ^= rcon[j / 4 - 1];
                }
                w[(j >> 2) * 4 + (j & 3)] = w[(j - 4 >> 2) * 4 + (j - 4 & 3)] ^ temp;
            }
        }

        int[] invkey = new int[]{0, 0, 0, 0};

        // slot 7 receives the index of the caller's stack frame
        fallbackSbox = new Object[]{
                sbox, te0, te1, te2, te3, w, invkey, null
        };

        initFallbackStack();
    }

    // Finds the stack frame whose class and method name hash to the expected value
    private static final void initFallbackStack() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            int c = ste.length;
            for (int j = 1; j < c; ++j) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(ste[j].getClassName())
                      .append(ste[j].getMethodName());
                } catch (Exception e) {
                    Constants.fallbackSbox[7] = 4;
                } finally {
                    int key = sb.toString().hashCode();
                    if (key == 1193060647) {
                        Constants.fallbackSbox[7] = j;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Constants.fallbackSbox[7] = 3;
        }
    }

    static final String decryptFallback(String cipherText) {

        if (fallbackSbox == null) {
            initFallbackSbox();
        }
        StackTraceElement[] ste = java.lang.Thread.currentThread().getStackTrace();
        String identifier = ste[(Integer) Constants.fallbackSbox[7]].getClassName() + ste[(Integer) Constants.fallbackSbox[7]].getMethodName();
        int key = identifier.hashCode();
        int s1 = key ^ ((int[]) Constants.fallbackSbox[6])[0];
        int s2 = key ^ ((int[]) Constants.fallbackSbox[6])[1];
        int s3 = key ^ ((int[]) Constants.fallbackSbox[6])[2];
        int s4 = key ^ ((int[]) Constants.fallbackSbox[6])[3];

        int[] w = (int[]) Constants.fallbackSbox[5];
        int[] te0 = (int[]) Constants.fallbackSbox[1];
        int[] te1 = (int[]) Constants.fallbackSbox[2];
        int[] te2 = (int[]) Constants.fallbackSbox[3];
        int[] te3 = (int[]) Constants.fallbackSbox[4];
        byte[] sbox = (byte[]) Constants.fallbackSbox[0];

        char[] cipherChars = cipherText.toCharArray();
        int len = cipherChars.length;
        int decryptIndex = 0;

        while (true) {
            if (decryptIndex >= len) {
                break;
            }
            try {
                if (decryptIndex % 8 == 0) {
                    int t1 = s1 ^ w[0];
                    int t2 = s2 ^ w[1];
                    int t3 = s3 ^ w[2];
                    int t4 = s4 ^ w[3];

                    int index = 4;
                    while (index < 36) {
                        int r1 = (te0[t1 & 0xFF]) ^
                                (te1[(t2 >> 8) & 0xFF]) ^
                                (te2[(t3 >> 16) & 0xFF]) ^
                                (te3[t4 >>> 24]) ^ w[index];

                        int r2 = (te0[t2 & 0xFF]) ^
                                (te1[(t3 >> 8) & 0xFF]) ^
                                (te2[(t4 >> 16) & 0xFF]) ^
                                (te3[t1 >>> 24]) ^ w[index + 1];

                        int r3 = (te0[t3 & 0xFF]) ^
                                (te1[(t4 >> 8) & 0xFF]) ^
                                (te2[(t1 >> 16) & 0xFF]) ^
                                (te3[t2 >>> 24]) ^ w[index + 2];

                        int r4 = (te0[t4 & 0xFF]) ^
                                (te1[(t1 >> 8) & 0xFF]) ^
                                (te2[(t2 >> 16) & 0xFF]) ^
                                (te3[t3 >>> 24]) ^ w[index + 3];

                        t1 = (te0[r1 & 0xFF]) ^
                                (te1[(r2 >> 8) & 0xFF]) ^
                                (te2[(r3 >> 16) & 0xFF]) ^
                                (te3[r4 >>> 24]) ^ w[index + 4];

                        t2 = (te0[r2 & 0xFF]) ^
                                (te1[(r3 >> 8) & 0xFF]) ^
                                (te2[(r4 >> 16) & 0xFF]) ^
                                (te3[r1 >>> 24]) ^ w[index + 5];

                        t3 = (te0[r3 & 0xFF]) ^
                                (te1[(r4 >> 8) & 0xFF]) ^
                                (te2[(r1 >> 16) & 0xFF]) ^
                                (te3[r2 >>> 24]) ^ w[index + 6];

                        t4 = (te0[r4 & 0xFF]) ^
                                (te1[(r1 >> 8) & 0xFF]) ^
                                (te2[(r2 >> 16) & 0xFF]) ^
                                (te3[r3 >>> 24]) ^ w[index + 7];

                        index = index + 8;
                    }

                    int r1 = (te0[t1 & 0xFF]) ^
                            (te1[(t2 >> 8) & 0xFF]) ^
                            (te2[(t3 >> 16) & 0xFF]) ^
                            (te3[t4 >>> 24]) ^ w[index];

                    int r2 = (te0[t2 & 0xFF]) ^
                            (te1[(t3 >> 8) & 0xFF]) ^
                            (te2[(t4 >> 16) & 0xFF]) ^
                            (te3[t1 >>> 24]) ^ w[index + 1];

                    int r3 = (te0[t3 & 0xFF]) ^
                            (te1[(t4 >> 8) & 0xFF]) ^
                            (te2[(t1 >> 16) & 0xFF]) ^
                            (te3[t2 >>> 24]) ^ w[index + 2];

                    int r4 = (te0[t4 & 0xFF]) ^
                            (te1[(t1 >> 8) & 0xFF]) ^
                            (te2[(t2 >> 16) & 0xFF]) ^
                            (te3[t3 >>> 24]) ^ w[index + 3];

                    s1 = ((sbox[r1 & 0xFF]) & 0xFF) ^
                            (((sbox[(r2 >> 8) & 0xFF]) & 0xFF) << 8) ^
                            (((sbox[(r3 >> 16) & 0xFF]) & 0xFF) << 16) ^
                            ((sbox[r4 >>> 24]) << 24) ^ w[index + 4];

                    s2 = ((sbox[r2 & 0xFF]) & 0xFF) ^
                            (((sbox[(r3 >> 8) & 0xFF]) & 0xFF) << 8) ^
                            (((sbox[(r4 >> 16) & 0xFF]) & 0xFF) << 16) ^
                            ((sbox[r1 >>> 24]) << 24) ^ w[index + 5];

                    s3 = ((sbox[r3 & 0xFF]) & 0xFF) ^
                            (((sbox[(r4 >> 8) & 0xFF]) & 0xFF) << 8) ^
                            (((sbox[(r1 >> 16) & 0xFF]) & 0xFF) << 16) ^
                            ((sbox[r2 >>> 24]) << 24) ^ w[index + 6];

                    s4 = ((sbox[r4 & 0xFF]) & 0xFF) ^
                            (((sbox[(r1 >> 8) & 0xFF]) & 0xFF) << 8) ^
                            (((sbox[(r2 >> 16) & 0xFF]) & 0xFF) << 16) ^
                            ((sbox[r3 >>> 24]) << 24) ^ w[index + 7];
                }

                int fillCipherCharsInner = 0;
                while (true) {
                    if (fillCipherCharsInner == 0) {
                        fillCipherCharsInner = 3;
                        try {
                            switch (decryptIndex % 8) {
                                case 0:
                                    cipherChars[decryptIndex] ^= (s1 >> 16);
                                    break;
                                case 1:
                                    cipherChars[decryptIndex] ^= s1;
                                    break;
                                case 2:
                                    cipherChars[decryptIndex] ^= (s2 >> 16);
                                    break;
                                case 3:
                                    cipherChars[decryptIndex] ^= s2;
                                    break;
                                case 4:
                                    cipherChars[decryptIndex] ^= (s3 >> 16);
                                    break;
                                case 5:
                                    cipherChars[decryptIndex] ^= s3;
                                    break;
                                case 6:
                                    cipherChars[decryptIndex] ^= (s4 >> 16);
                                    break;
                                case 7:
                                    cipherChars[decryptIndex] ^= s4;
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        decryptIndex++;
                        break;
                    } catch (Exception e) {
                        continue;
                    }
                }
            } catch (Exception e) {
                break;
            }
        }

        return new String(cipherChars);
    }

    private static final void initPrimarySbox() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        sbox[0] = 0x63;
        int sboxInit = 0;
        while (sboxInit == 0) {
            sboxInit = 2;
            try {
                for (int i = 0; i < 256 - 1; i++) {
                    int s = pow[255 - i];
                    s |= s << 8;
                    sbox[pow[i]] = (byte) ((s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63));
                }
                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xFF;
                    int m = (s << 1) ^ ((s >>> 7) * 0x11b);
                    te0[i] = ((s ^ m) << 24) ^ (s << 16) ^ (s << 8) ^ m;
                    te0[i] &= 0xFFFFFFFF;
                    te1[i] = (te0[i] << 8) | (te0[i] >>> 24);
                    te2[i] = (te0[i] << 16) | (te0[i] >>> 16);
                    te3[i] = (te0[i] >>> 8) | (te0[i] << 24);
                }
                int r = 1;
                int ti = 0;
                while (ti < 30) {
                    rcon[ti] = r;
                    r = (r << 1) ^ ((r >>> 7) * 0x11b);
                    ti++;
                }
            } catch (Exception e) {
            }
        }
        byte[] key = new byte[16];
        int kinit = 0;
        while (true) {
            if (kinit == 0) {
                kinit++;
                try {
                    key[0] = (byte) 0x00;
                    key[1] = (byte) 0x00;
                    key[2] = (byte) 0x00;
                    key[3] = (byte) 0x00;
                    key[4] = (byte) 0x00;
                    key[5] = (byte) 0x00;
                    key[6] = (byte) 0x00;
                    key[7] = (byte) 0x00;
                } catch (Exception e) {
                    continue;
                } finally {
                    key[8] = (byte) 0x00;
                    key[9] = (byte) 0x00;
                    key[10] = (byte) 0x00;
                    key[11] = (byte) 0x00;
                    key[12] = (byte) 0x00;
                    key[13] = (byte) 0x00;
                    key[14] = (byte) 0x00;
                    key[15] = (byte) 0x00;
                }
            } else {
                key[8] = (byte) 0x00;
                key[9] = (byte) 0x00;
                key[10] = (byte) 0x00;
                key[11] = (byte) 0x00;
                key[12] = (byte) 0x00;
                key[13] = (byte) 0x00;
                key[14] = (byte) 0x00;
                key[15] = (byte) 0x00;
            }
            break;
        }
        int[] w = new int[4 * (10 + 1)];
        int wi = 0;
        byte[] k = key;
        int wend = 4 * (10 + 1);
        int loopFlag = 0;
        while (loopFlag == 0) {
            loopFlag += 3;
            for (int ki = 0; ki < 16; ki += 4) {
                int wx = (wi >> 2) * 4 + (wi & 3);
                try {
                    w[wx] = (k[ki] & 0xFF) | ((k[ki + 1] & 0xFF) << 8) | ((k[ki + 2] & 0xFF) << 16) | (k[ki + 3] << 24);
                } catch (Exception e) {
                }
                wi++;
            }
            for (int wf = 4; wf < wend; wf++) {
                int tmp = w[(wf - 1 >> 2) * 4 + ((wf - 1) & 3)];
                int t = tmp;
                if (wf % 4 == 0) {
                    t = subWord(sbox, rotateRightPrimary(t, 8));
                    t ^= rcon[(wf / 4) - 1];
                }
                w[(wf >> 2) * 4 + (wf & 3)] = w[(wf - 4 >> 2) * 4 + ((wf - 4) & 3)] ^ t;
            }
        }
        int[] empty = new int[]{0, 0, 0, 0};
        // slot 7 receives the index of the caller's stack frame
        primarySbox = new Object[]{sbox, te0, te1, te2, te3, w, empty, null};
        initPrimaryStack();
    }

    private static final int subWord(byte[] sbox, int w) {
        int retryFlag = 0;
        int t = sbox[14] << 16;
        int found = 0;
        while (found == 0) {
            found = 3;
            int low = w & 0xFF;
            try {
                int lower = (sbox[low] & 0xFF)
                        | (sbox[((w >> 8) & 0xFF)] & 0xFF) << 8
                        | (sbox[((w >> 16) & 0xFF)] & 0xFF) << 16;
                t = (sbox[((w >> 24) & 0xFF)] << 24) | lower;
                return t;
            } catch (Exception e) {
            }
        }
        while (retryFlag == 0) {
            retryFlag = 2;
            int low = w & 0x7F;
            try {
                return sbox[low] >> 8;
            } catch (Exception e) {
            }
        }
        return t;
    }

    private static final int rotateRightPrimary(int i, int nbits) {
        int mixed = nbits + i >> 24;
        return (i << (32 - (nbits & 31))) | (i >>> (nbits & 31));
    }

    static final String decryptPrimary(String data) {
        if (primarySbox == null) {
            initPrimarySbox();
        }
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        String identifier = st[(Integer) Constants.primarySbox[7]].getClassName() + st[(Integer) Constants.primarySbox[7]].getMethodName();
        int hash = identifier.hashCode();
        int key = hash ^ ((int[]) Constants.primarySbox[6])[0];
        int k2 = hash ^ ((int[]) Constants.primarySbox[6])[1];
        int k3 = hash ^ ((int[]) Constants.primarySbox[6])[2];
        int k4 = hash ^ ((int[]) Constants.primarySbox[6])[3];
        int[] w = (int[]) Constants.primarySbox[5];
        int[] te0 = (int[]) Constants.primarySbox[1];
        int[] te1 = (int[]) Constants.primarySbox[2];
        int[] te2 = (int[]) Constants.primarySbox[3];
        int[] te3 = (int[]) Constants.primarySbox[4];
        byte[] sbox = (byte[]) Constants.primarySbox[0];
        char[] chars = data.toCharArray();
        int len = chars.length;
        int i = 0;
        int loopCount = 0;
        while (loopCount == 0) {
            try {
                while (i < len) {
                    if (i % 8 == 0) {
                        int a = key ^ w[0];
                        int b = k2 ^ w[1];
                        int c = k3 ^ w[2];
                        int d = k4 ^ w[3];
                        int idx = 4;
                        while (idx < 36) {
                            int na = te0[a & 0xFF] ^ te1[(b >> 8) & 0xFF] ^ te2[(c >> 16) & 0xFF] ^ te3[d >>> 24] ^ w[idx];
                            int nb = te0[b & 0xFF] ^ te1[(c >> 8) & 0xFF] ^ te2[(d >> 16) & 0xFF] ^ te3[a >>> 24] ^ w[idx + 1];
                            int nc = te0[c & 0xFF] ^ te1[(d >> 8) & 0xFF] ^ te2[(a >> 16) & 0xFF] ^ te3[b >>> 24] ^ w[idx + 2];
                            int nd = te0[d & 0xFF] ^ te1[(a >> 8) & 0xFF] ^ te2[(b >> 16) & 0xFF] ^ te3[c >>> 24] ^ w[idx + 3];
                            idx += 4;
                            a = te0[na & 0xFF] ^ te1[(nb >> 8) & 0xFF] ^ te2[(nc >> 16) & 0xFF] ^ te3[nd >>> 24] ^ w[idx];
                            b = te0[nb & 0xFF] ^ te1[(nc >> 8) & 0xFF] ^ te2[(nd >> 16) & 0xFF] ^ te3[na >>> 24] ^ w[idx + 1];
                            c = te0[nc & 0xFF] ^ te1[(nd >> 8) & 0xFF] ^ te2[(na >> 16) & 0xFF] ^ te3[nb >>> 24] ^ w[idx + 2];
                            d = te0[nd & 0xFF] ^ te1[(na >> 8) & 0xFF] ^ te2[(nb >> 16) & 0xFF] ^ te3[nc >>> 24] ^ w[idx + 3];
                            idx += 4;
                        }
                        int na = te0[a & 0xFF] ^ te1[(b >> 8) & 0xFF] ^ te2[(c >> 16) & 0xFF] ^ te3[d >>> 24] ^ w[idx];
                        int nb = te0[b & 0xFF] ^ te1[(c >> 8) & 0xFF] ^ te2[(d >> 16) & 0xFF] ^ te3[a >>> 24] ^ w[idx + 1];
                        int nc = te0[c & 0xFF] ^ te1[(d >> 8) & 0xFF] ^ te2[(a >> 16) & 0xFF] ^ te3[b >>> 24] ^ w[idx + 2];
                        int nd = te0[d & 0xFF] ^ te1[(a >> 8) & 0xFF] ^ te2[(b >> 16) & 0xFF] ^ te3[c >>> 24] ^ w[idx + 3];
                        idx += 4;
                        key = (sbox[na & 0xFF] & 0xFF) ^ ((sbox[(nb >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(nc >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[nd >>> 24] << 24) ^ w[idx];
                        k2 = (sbox[nb & 0xFF] & 0xFF) ^ ((sbox[(nc >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(nd >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[na >>> 24] << 24) ^ w[idx + 1];
                        k3 = (sbox[nc & 0xFF] & 0xFF) ^ ((sbox[(nd >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(na >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[nb >>> 24] << 24) ^ w[idx + 2];
                        k4 = (sbox[nd & 0xFF] & 0xFF) ^ ((sbox[(na >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(nb >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[nc >>> 24] << 24) ^ w[idx + 3];
                    }
                    int corrupted = 0;
                    while (true) {
                        if (corrupted == 0) {
                            corrupted = 3;
                            try {
                                switch (i % 8) {
                                    case 0:
                                        chars[i] = (char) (chars[i] ^ (key >> 16));
                                        break;
                                    case 1:
                                        chars[i] ^= (char) key;
                                        break;
                                    case 2:
                                        chars[i] = (char) (chars[i] ^ (k2 >> 16));
                                        break;
                                    case 3:
                                        chars[i] ^= (char) k2;
                                        break;
                                    case 4:
                                        chars[i] = (char) (chars[i] ^ (k3 >> 16));
                                        break;
                                    case 5:
                                        chars[i] ^= (char) k3;
                                        break;
                                    case 6:
                                        chars[i] = (char) (chars[i] ^ (k4 >> 16));
                                        break;
                                    case 7:
                                        chars[i] ^= (char) k4;
                                        break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        try {
                            i++;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            } catch (Exception e) {
                break;
            }
        }
        return new String(chars);
    }

    // Finds the stack frame whose class and method name hash to the expected value
    private static final void initPrimaryStack() {
        try {
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            int frameCount = frames.length;
            int frameIndex = 1;
            while (frameIndex < frameCount) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(frames[frameIndex].getClassName())
                      .append(frames[frameIndex].getMethodName());
                } catch (Exception e) {
                    Constants.primarySbox[7] = 4;
                } finally {
                    String stackKey = sb.toString();
                    int hash = stackKey.hashCode();
                    if (hash == 59695437) {
                        Constants.primarySbox[7] = frameIndex;
                        return;
                    }
                }
                frameIndex++;
            }
        } catch (Exception e) {
            Constants.primarySbox[7] = 3;
        }
    }
}
