/*
 * Parses a schedule string into a list of day numbers plus start and end times of day, and can
 * move those times onto a chosen date. The constructor runs parseSchedule, which fills days and
 * both calendars; alignToDate later rewrites the calendars' date, and containsDay tests
 * membership. Every separator, format pattern and message text is produced at run time by
 * decryptString. On its first call, decryptString lazily builds cipher tables shared in
 * cipherState, then derives its key from the class and method name of a stack frame.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Schedule {
    /**
     * Shared by parseSchedule and toString; because this static initialiser calls decryptString,
     * cipherState is built while the class loads.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(decryptString(TSScheduleManager.decryptString("")));
    /**
     * Filled once by parseSchedule in input order; repeated numbers are kept as duplicates.
     */
    private List<Integer> days = new ArrayList<>();
    public Calendar startCalendar;
    public Calendar endCalendar;

    public Schedule(String parseString) {
        parseSchedule(parseString);
    }

    // Adjust this schedule to given date
    public void alignToDate(Calendar date) {
        // Only day-of-year and year are copied, so the parsed hour and minute survive.
        startCalendar.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        startCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        endCalendar.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        endCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));

        // A span crossing midnight ends the next day; for example, start 22:00 and end 06:00 would
        // put end before start, so end moves forward one day.
        if (endCalendar.before(startCalendar)) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void parseSchedule(String parseString) {
        // Element 0 is the day part and element 1 the time part; input without both throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        String dayStrings[] = parseString.split(decryptString(TSScheduleManager.decryptString("")));
        if (dayStrings[0].contains(decryptString(TSScheduleManager.decryptString("")))) {
            String startEnd[] = dayStrings[0].split(decryptString(TSScheduleManager.decryptString("")));
            Integer start = Integer.parseInt(startEnd[0]);
            Integer end = Integer.parseInt(startEnd[1]);
            // The range is inclusive, so a start of 2 and an end of 5 add 2, 3, 4 and 5; if start
            // is greater than end, nothing is added.
            for (int i=start; i<=end; i++) {
                 days.add(i);
            }
        } else {
            String dayArr[] = dayStrings[0].split(decryptString(TSScheduleManager.decryptString("")));
            for (int i=0;i<dayArr.length;i++) {
                // A non-numeric entry throws NumberFormatException out of the constructor.
                days.add(Integer.parseInt(dayArr[i]));
            }
        }
        String timeStrings[] = dayStrings[1].split(decryptString(TSScheduleManager.decryptString("")));
        // Only time-format errors are caught; they are logged together with the raw time part.
        try {
            startCalendar = Calendar.getInstance(Locale.US);
            startCalendar.setTime(dateFormat.parse(timeStrings[0]));
            endCalendar = Calendar.getInstance(Locale.US);
            endCalendar.setTime(dateFormat.parse(timeStrings[1]));
        } catch (ParseException e) {
            TSLog.logger.error(TSLog.error(decryptString(TSScheduleManager.decryptString("")) + dayStrings[1]), e);
        }
    }

    public Boolean containsDay(int day) {
        // The int is boxed to Integer, so List.contains compares by value.
        return days.contains(day);
    }

    @Override
    public String toString() {
        // Formats both calendars with the shared dateFormat, so both must be set.
        return decryptString(TSScheduleManager.decryptString("")) + dateFormat.format(startCalendar.getTime()) + decryptString(TSScheduleManager.decryptString("")) + dateFormat.format(endCalendar.getTime()) + decryptString(TSScheduleManager.decryptString("")) + days + decryptString(TSScheduleManager.decryptString(""));
    }

    /**
     * Holds sbox, te0 to te3, the expanded key, four initial block words and, at index 7, a
     * stack-frame index. It stays null until decryptString first runs.
     */
    private static Object[] cipherState;

    private static final int rotateRight(int value, int distance) {
        // Java masks shift counts to their low five bits, so a shift of -distance equals
        // 32-distance; with distance 8 this rotates right by 8 bits.
        return value<<-distance|value>>>distance;
    }

    private static final int subWord(byte[] sbox, int arg) {
        int fallback = sbox[14] << 16;
        try {
            // Substitutes each of the four bytes through sbox; with a 256-entry table, every index
            // here is in the range 0 to 255.
            return (sbox[arg&0xff]&0xff)
                    |(sbox[(arg>>8)&0xff]&0xff)<<8
                    |(sbox[(arg>>16)&0xff]&0xff)<<16
                    |sbox[arg>>>24]<<24;
        } catch (Exception e) {
            try {
                return (sbox[arg&0x7f])>>8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initCipherTables() {
        int tableSize = 256, rconSize = 30;
        int[] alog = new int[tableSize];
        byte[] sbox = new byte[tableSize];
        int[] te0 = new int[tableSize];
        int[] te1 = new int[tableSize];
        int[] te2 = new int[tableSize];
        int[] te3 = new int[tableSize];
        int[] rcon = new int[rconSize];

        int poly = 283;

        // Powers of the generator 3 in GF(2^8)
        for (int i = 0, x = 1; i < tableSize; i++, x ^= x<<1^(x>>>7)*poly) {
            // Each step multiplies x by 3 in the field: x ^ (x doubled, reduced by poly when bit 7
            // was set).
            alog[i] = x;
        }

        // Compute S-Box from the multiplicative inverse, affine transform and constant 0x63
        sbox[0] = 0x63;

        try {
            for (int i = 0; i < 0xff; i++) {
                int r = alog[0xff-i];
                // alog[255-i] is the inverse of alog[i], since their exponents sum to 255.
                // Doubling r into 16 bits with r<<8 makes the right shifts act as 8-bit rotations,
                // and the byte cast keeps the low 8 bits.
                sbox[alog[i]] = (byte)((r^=r<<8)^(r>>4 ^ r>>5 ^ r>>6 ^ r>>7) ^ 0x63);
            }

            /**
             * Compute Te0-Te3
             */
            for (int i = 0; i < tableSize; i++) {
                int x = sbox[i]&0xff;
                // If bit 7 of x was set, the XOR with poly clears bit 8 again, so x2 stays below
                // 256.
                int x2 = x<<1^(x>>>7)*poly;
                // Packs bytes 3x, x, x and 2x from the high byte to the low byte; te1 to te3 are
                // the same word rotated left by 8, 16 and 24 bits.
                int t = (x^x2)<<24 ^ x<<16 ^ x<<8 ^ x2;
                te0[i] = t;
                te1[i] = t<<8|t>>>-8;
                te2[i] = t<<16|t>>>-16;
                te3[i] = t<<24|t>>>-24;
            }

            /**
             * Round constants (powers of 2).
             */
            for (int i = 0, m = 1; i < rconSize; i++, m = m<<1^(m>>>7)*poly) {
                // Each round constant is the previous one doubled in the field.
                rcon[i] = m;
            }
        } catch (Exception e) {
            // ignore
        }

        /**
         * 128 bit key
         */
        int nk = 4;
        // A four-word key gives 10 rounds, so encKey holds (10+1)*4 = 44 words.
        int nr = nk+6;

        // Encryption key byte sequence
        byte[] key = new byte[16];
        try {
            key[0] = 0; key[1] = 0; key[2] = 0; key[3] = 0;
            key[4] = 0; key[5] = 0; key[6] = 0; key[7] = 0;
        } finally {
            key[8] = 0; key[9] = 0; key[10] = 0; key[11] = 0;
            key[12] = 0; key[13] = 0; key[14] = 0; key[15] = 0;
        }

        int[] encKey = new int[(nr+1)*4];

        // Reset initial (encryption) key
        for (int i = 0, j = 0; i < nk; i++, j+=4) {
            // The index expression reduces to i; key bytes are packed little-endian into each
            // word.
            encKey[(i>>2)*4+(i&3)] = (key[j] & 0xff)
                    | (key[j+1] & 0xff)<<8
                    | (key[j+2] & 0xff)<<16
                    | (key[j+3] << 24);
        }

        /**
         * Compute the remaining key schedule
         */
        for (int i = nk; i < nr+1<<2; i++) {
            int ix = encKey[(i-1>>2)*4+(i-1&3)];
            if ((i)%nk == 0) {
                // Every fourth word is rotated, substituted and XORed with rcon[i/4-1].
                ix = subWord(sbox, rotateRight(ix, 8))^rcon[i/nk-1];
            } else if (nk > 6 && (i)%nk == 4) {
                ix = subWord(sbox, ix);
            }
            encKey[(i>>2)*4+(i&3)] = (encKey[(i-nk>>2)*4+(i-nk&3)]^ix);
        }
        // decryptString reads indices 1 to 4 into locals named te1 to te4, so its te1 is this te0.
        cipherState = new Object[]{sbox, te0, te1, te2, te3, encKey, new int[]{384046218, 1674999251, -1033539730, -1522586277}, null};

        /**
         * Determine caller class to stack offset.
         */
        initCallerKey();
    }

    private static final void initCallerKey() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // The first frame at index 1 or above whose class name plus method name hashes to this
            // value sets cipherState[7].
            int callerHash = 1512142204;
            for (int i = 1, length = elements.length; i < length; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(elements[i].getClassName()).append(elements[i].getMethodName());
                } catch (Exception e) {
                    // The finally block still compares the partial name, so a later match can
                    // overwrite this 4.
                    cipherState[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == callerHash) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    /**
     * The key comes from the frame at the fixed depth cipherState[7]. Moving a call into another
     * method, or adding a wrapper, changes that frame and therefore the output.
     */
    static final String decryptString(String EncryptedCharArr2HexString) {
        if ((null) == (cipherState)) {
            initCipherTables();
        }

        StackTraceElement[] e = Thread.currentThread().getStackTrace();

        int key = (e[(int)(cipherState[7])].getClassName() + e[(int)(cipherState[7])].getMethodName()).hashCode();
        String str = EncryptedCharArr2HexString;
        int[] cs = (int[])(cipherState[6]);

        // The starting block is the key XORed into each of the four stored words.
        int s0 = key^cs[0];
        int s1 = key^cs[1];
        int s2 = key^cs[2];
        int s3 = key^cs[3];
        int r = 0;
        int[] rk, te1, te2, te3, te4;
        byte[] sbox;

        // Cipher state
        rk = (int[])(cipherState[5]);
        te1 = (int[])(cipherState[1]);
        te2 = (int[])(cipherState[2]);
        te3 = (int[])(cipherState[3]);
        te4 = (int[])(cipherState[4]);
        sbox = (byte[])(cipherState[0]);

        // Apply block cipher to each char.
        char[] chars = (str).toCharArray();

        try {
            for (int i = 0, len = chars.length; i < len; i++) {
                // Every eight chars a new block is encrypted
                if (i%8 == 0) {
                    // Encrypt block using AES
                    int t0 = s0^rk[0], t1 = s1^rk[1], t2 = s2^rk[2], t3 = s3^rk[3];
                    int a0, a1, a2, a3;

                    // r takes the values 4, 12, 20 and 28, giving 8 rounds; the round below uses
                    // words 36 to 39, and the S-box round uses words 40 to 43, for 10 in total.
                    for (r = 4; r < 9<<2; r += 8) {
                        a0 = te1[t0&0xff]^te2[t1>>8&0xff]^te3[t2>>16&0xff]^te4[t3>>>24]^rk[r];
                        a1 = te1[t1&0xff]^te2[t2>>8&0xff]^te3[t3>>16&0xff]^te4[t0>>>24]^rk[r+1];
                        a2 = te1[t2&0xff]^te2[t3>>8&0xff]^te3[t0>>16&0xff]^te4[t1>>>24]^rk[r+2];
                        a3 = te1[t3&0xff]^te2[t0>>8&0xff]^te3[t1>>16&0xff]^te4[t2>>>24]^rk[r+3];

                        t0 = te1[a0&0xff]^te2[a1>>8&0xff]^te3[a2>>16&0xff]^te4[a3>>>24]^rk[r+4];
                        t1 = te1[a1&0xff]^te2[a2>>8&0xff]^te3[a3>>16&0xff]^te4[a0>>>24]^rk[r+5];
                        t2 = te1[a2&0xff]^te2[a3>>8&0xff]^te3[a0>>16&0xff]^te4[a1>>>24]^rk[r+6];
                        t3 = te1[a3&0xff]^te2[a0>>8&0xff]^te3[a1>>16&0xff]^te4[a2>>>24]^rk[r+7];
                    }

                    a0 = te1[t0&0xff]^te2[t1>>8&0xff]^te3[t2>>16&0xff]^te4[t3>>>24]^rk[r];
                    a1 = te1[t1&0xff]^te2[t2>>8&0xff]^te3[t3>>16&0xff]^te4[t0>>>24]^rk[r+1];
                    a2 = te1[t2&0xff]^te2[t3>>8&0xff]^te3[t0>>16&0xff]^te4[t1>>>24]^rk[r+2];
                    a3 = te1[t3&0xff]^te2[t0>>8&0xff]^te3[t1>>16&0xff]^te4[t2>>>24]^rk[r+3];

                    // Final round uses the S-box
                    s0 = ((sbox[a0&0xff]&0xff) ^
                            (sbox[(a1>>8)&0xff]&0xff) << 8 ^
                            (sbox[(a2>>16)&0xff]&0xff) << 16 ^
                            sbox[a3 >>> 24] << 24) ^ rk[r+4];
                    s1 = ((sbox[a1&0xff]&0xff) ^
                            (sbox[(a2>>8)&0xff]&0xff) << 8 ^
                            (sbox[(a3>>16)&0xff]&0xff) << 16 ^
                            sbox[a0 >>> 24] << 24) ^ rk[r+5];
                    s2 = ((sbox[a2&0xff]&0xff) ^
                            (sbox[(a3>>8)&0xff]&0xff) << 8 ^
                            (sbox[(a0>>16)&0xff]&0xff) << 16 ^
                            sbox[a1 >>> 24] << 24) ^ rk[r+6];
                    s3 = ((sbox[a3&0xff]&0xff) ^
                            (sbox[(a0>>8)&0xff]&0xff) << 8 ^
                            (sbox[(a1>>16)&0xff]&0xff) << 16 ^
                            sbox[a2 >>> 24] << 24) ^ rk[r+7];
                }

                // Decrypt char, xor with cipher block
                while (true) {
                    // Position k in each 8-char group uses word k/2, taking its high 16 bits when
                    // k is even and its low 16 bits when k is odd. The block is re-encrypted every
                    // 8 chars, forming a keystream.
                    switch (i%8) {
                        case 0: {
                            chars[i] ^= (char)(s0>>16);
                        } break;

                        case 1: {
                            chars[i] ^= (char)(s0);
                        } break;

                        case 2: {
                            chars[i] ^= (char)(s1>>16);
                        } break;

                        case 3: {
                            chars[i] ^= (char)(s1);
                        } break;
                        case 4: {
                            chars[i] ^= (char)(s2>>16);
                        } break;
                        case 5: {
                            chars[i] ^= (char)(s2);
                        } break;
                        case 6: {
                            chars[i] ^= (char)(s3>>16);
                        } break;
                        case 7: {
                            chars[i] ^= (char)(s3);
                        } break;
                    }

                    break;
                }
            }
        } catch (Exception ex) {
            // Keep what has been decoded so far
        }

        // XOR is its own inverse, so the same key and input length reproduce the keystream; an
        // empty input returns immediately without any block being computed.
        return new String(chars);
    }

}
