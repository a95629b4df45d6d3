/*
 * Converts bytes to and from standard Base64 text, using the '+' and '/' alphabet and '=' padding,
 * with byte arrays for both input and output. encode packs each 3 input bytes into four 6-bit
 * table indices and pads a short tail. decode reverses this with decodeTable, which the static
 * block builds from the same alphabet as encodeTable. Both tables are filled once when the class
 * loads, before either method can run.
 */
package app.data;

public final class Base64 {
    /**
     * 64 ASCII symbols, indexed by a 6-bit value from 0 to 63.
     */
    private static final byte[] encodeTable;
    /**
     * Maps an ASCII code to its 6-bit value, or to -1 for any code outside the alphabet.
     */
    private static final byte[] decodeTable;

    public static byte[] encode(byte[] in) {
        int bits = in.length * 8;
        int tailBits = bits % 24;
        int groups = bits / 24;

        // Output has 4 characters for each started 3-byte group: 5 input bytes make one full group
        // plus a 16-bit tail, so 8 characters.
        byte[] out = new byte[tailBits != 0 ? (groups + 1) * 4 : groups * 4];

        int g;
        for (g = 0; g < groups; g++) {
            int ip = g * 3;
            int op = g * 4;
            // The 24 bits of three bytes split into four 6-bit indices: the top 6 bits of i0; the
            // low 2 of i0 with the top 4 of i1; the low 4 of i1 with the top 2 of i2; and the low
            // 6 of i2.
            int i0 = in[ip] & 0xff;
            int i1 = in[ip + 1] & 0xff;
            int i2 = in[ip + 2] & 0xff;
            out[op] = encodeTable[i0 >>> 2];
            out[op + 1] = encodeTable[((i0 & 3) << 4) | (i1 >>> 4)];
            out[op + 2] = encodeTable[((i1 & 0xf) << 2) | (i2 >>> 6)];
            out[op + 3] = encodeTable[i2 & 0x3f];
        }

        // remaining one or two bytes, padded with '='
        int ip = g * 3;
        int op = g * 4;
        // One leftover byte yields two symbols and "==". For 'M' (0x4D) the indices are 19 and 16,
        // giving "TQ==".
        if (tailBits == 8) {
            int i0 = in[ip] & 0xff;
            out[op] = encodeTable[i0 >>> 2];
            out[op + 1] = encodeTable[(i0 & 3) << 4];
            out[op + 2] = '=';
            out[op + 3] = '=';
        } else if (tailBits == 16) {
            int i0 = in[ip] & 0xff;
            int i1 = in[ip + 1] & 0xff;
            out[op] = encodeTable[i0 >>> 2];
            out[op + 1] = encodeTable[((i0 & 3) << 4) | (i1 >>> 4)];
            out[op + 2] = encodeTable[(i1 & 0xf) << 2];
            out[op + 3] = '=';
        }

        return out;
    }

    public static byte[] decode(byte[] in) {
        if (in.length == 0) return new byte[0];

        // Output size: input length without trailing padding, minus one per 4-char group
        int groups = in.length / 4;
        int dataLen = in.length;
        // Stops at the last non-padding character. "TWE=" stops at 3, giving 3 - 1 = 2 output
        // bytes, and "TWFu" gives 4 - 1 = 3.
        while (in[dataLen - 1] == '=') {
            if (--dataLen == 0) return new byte[0]; // no data other than padding
        }

        byte[] out = new byte[dataLen - groups];
        int op = 0;
        for (int g = 0; g < groups; g++) {
            int ip = g * 4;
            byte c2 = in[ip + 2];
            byte c3 = in[ip + 3];
            byte d0 = decodeTable[in[ip]];
            byte d1 = decodeTable[in[ip + 1]];
            if (c2 != '=' && c3 != '=') {
                byte d2 = decodeTable[c2];
                byte d3 = decodeTable[c3];
                out[op] = (byte) (d0 << 2 | d1 >> 4);
                // ">>" binds tighter than "&", so this is (d2 >> 2) & 0xf, the high 4 bits of d2.
                // The (byte) casts keep only the low 8 bits of each combined value.
                out[op + 1] = (byte) ((d1 & 0xf) << 4 | d2 >> 2 & 0xf);
                out[op + 2] = (byte) (d2 << 6 | d3);
            } else if (c2 == '=') {
                // A '=' in the third position means the group carried a single byte.
                out[op] = (byte) (d1 >> 4 | d0 << 2);
            } else if (c3 == '=') {
                byte d2 = decodeTable[c2];
                out[op] = (byte) (d0 << 2 | d1 >> 4);
                out[op + 1] = (byte) ((d1 & 0xf) << 4 | d2 >> 2 & 0xf);
            }
            // op advances by 3 even after a padded group; this is harmless only because padding
            // ends the input, so the short group is always the last one written.
            op += 3;
        }
        return out;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //////              character translation tables
    ////////////////////////////////////////////////////////////////////////////////////////

    static {
        // plain char to base64 char encoding table
        byte[] tab = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R',
                'S','T','U','V','W','X','Y','Z','a','b','c','d','e','f','g','h','i',
                'j','k','l','m','n','o','p','q','r','s','t','u','v','w',
                'x','y','z','0','1','2','3','4','5','6','7','8','9','+','/'};
        encodeTable = tab;

        // base64 char to plain char decoding table
        tab = new byte[255];

        int i;
        // Every code not assigned below stays -1.
        for(i=0; i<255; i++) tab[i] = -1;

        // decode "A" .. "Z" to 0 .. 25
        for(i='Z'; i>='A'; i--) tab[i] = (byte)(i-'A');

        // decode "a" .. "z" to 26 ..51
        for(i='z'; i>='a'; i--) tab[i] = (byte)(i-'a'+26);

        // decode "0" ..  "9" to 52 ..61
        for(i='9'; i>='0'; i--) tab[i] = (byte)(i-'0'+52);

        // decode "+" to 62
        tab['+'] = 62;

        // decode "/" to 63
        tab['/'] = 63;

        decodeTable = tab;
    }

}
