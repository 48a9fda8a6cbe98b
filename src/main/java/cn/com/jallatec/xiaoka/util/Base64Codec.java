/*
 * Converts between byte arrays and Base64 text that uses the '+' and '/' alphabet with '='
 * padding, using two lookup tables filled once in the static initialiser. encode walks the input
 * in 3-byte groups, emitting four characters per group, then pads a 1- or 2-byte tail. decode
 * strips spaces, tabs and line breaks in place and checks the length. It decodes every block
 * except the last, then handles the last block's padding on its own. Malformed input returns null
 * rather than throwing.
 */
package cn.com.jallatec.xiaoka.util;

public final class Base64Codec {
    /**
     * Indexed by character code below 128. The value -1 marks characters outside the alphabet, and
     * isBase64Char relies on it.
     */
    private static final byte[] decodeTable = new byte[128];
    private static final char[] encodeTable = new char[64];

    static {
        // Every entry starts invalid, so only the alphabet characters assigned below decode.
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }

        // Upper-case letters get 0–25, lower-case 26–51, digits 52–61, '+' 62 and '/' 63, the same
        // order encodeTable uses.
        for (int i = 90; i >= 65; i--) {
            decodeTable[i] = (byte) (i - 65);
        }

        for (int i = 122; i >= 97; i--) {
            decodeTable[i] = (byte) (i - 97 + 26);
        }

        for (int i = 57; i >= 48; i--) {
            decodeTable[i] = (byte) (i - 48 + 52);
        }

        decodeTable[43] = (byte) 62;
        decodeTable[47] = (byte) 63;

        // Inverse of decodeTable: maps each index 0–63 to its alphabet character.
        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (char) (65 + i);
        }

        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (char) (97 + j);
        }

        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (char) (48 + j);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    private static boolean isPadding(char c) {
        return c == '=';
    }

    /**
     * Guards the array index, since a char at or above 128 would overrun decodeTable.
     */
    private static boolean isBase64Char(char c) {
        if (c >= 128) {
            return false;
        }

        return decodeTable[c] != -1;
    }

    /**
     * Null returns null, and an empty array returns an empty string.
     */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        int bitCount = bytes.length * 8;

        if (bitCount == 0) {
            return "";
        }

        // Example: 5 bytes are 40 bits, so blockCount is 1 and remainder is 16, giving 8 output
        // chars with one '='.
        int remainder = bitCount % 24;
        int blockCount = bitCount / 24;

        char[] resultChars;

        if (remainder != 0) {
            resultChars = new char[(blockCount + 1) * 4];
        } else {
            resultChars = new char[blockCount * 4];
        }

        int byteIndex = 0;
        int charIndex = 0;
        for (int i = 0; i < blockCount; i++) {
            byte b1 = bytes[byteIndex++];
            byte b2 = bytes[byteIndex++];
            byte b3 = bytes[byteIndex++];

            byte b4 = (byte) (b2 & 0xf);
            byte b5 = (byte) (b1 & 3);
            // The shift on a negative byte drags the sign bit into the top bits, and the XOR
            // clears them so the index stays within 0–63. Example: (byte)0xFF shifts to -1, and
            // XOR 0xc0 leaves a low byte of 0x3F, which is 63.
            byte b6 = (b1 & 0xffffff80) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);
            byte b7 = (b2 & 0xffffff80) == 0 ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);
            byte b8 = (b3 & 0xffffff80) == 0 ? (byte) (b3 >> 6) : (byte) ((b3 >> 6) ^ 0xfc);

            // The four chars take b1's top 6 bits, then b1's low 2 bits joined with b2's high 4,
            // then b2's low 4 joined with b3's high 2, then b3's low 6.
            resultChars[charIndex++] = encodeTable[b6];
            resultChars[charIndex++] = encodeTable[b7 | (b5 << 4)];
            resultChars[charIndex++] = encodeTable[b8 | (b4 << 2)];
            resultChars[charIndex++] = encodeTable[b3 & 0x3f];
        }

        // One leftover byte yields two chars plus "==", and two leftover bytes yield three chars
        // plus "=".
        if (remainder == 8) {
            byte b1 = bytes[byteIndex];
            byte b2 = (byte) (b1 & 3);
            byte b3 = (b1 & 0xffffff80) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);

            resultChars[charIndex++] = encodeTable[b3];
            resultChars[charIndex++] = encodeTable[b2 << 4];
            resultChars[charIndex++] = '=';
            resultChars[charIndex++] = '=';
        } else if (remainder == 16) {
            byte b1 = bytes[byteIndex];
            byte b2 = bytes[byteIndex + 1];
            byte b3 = (byte) (b2 & 0xf);
            byte b4 = (byte) (b1 & 3);
            byte b5 = (b1 & 0xffffff80) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);
            byte b6 = (b2 & 0xffffff80) == 0 ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);

            resultChars[charIndex++] = encodeTable[b5];
            resultChars[charIndex++] = encodeTable[b6 | (b4 << 4)];
            resultChars[charIndex++] = encodeTable[b3 << 2];
            resultChars[charIndex++] = '=';
        }

        return new String(resultChars);
    }

    /**
     * Returns null for null input and for malformed input: a length not a multiple of four after
     * whitespace removal, a character outside the alphabet, misplaced padding, or nonzero padding
     * bits. Whitespace-only input returns an empty array.
     */
    public static byte[] decode(String s) {
        if (s == null) {
            return null;
        }

        int position = 0;
        char[] charsToDecode = s.toCharArray();

        // Compacts the array in place, so only the first actualDataLength chars are meaningful
        // afterwards.
        int actualDataLength = stripWhitespace(charsToDecode);

        if (actualDataLength % 4 != 0) {
            return null; /* this can't be a valid base 64 string */
        }

        int encodedBlockCount = actualDataLength / 4;

        if (encodedBlockCount == 0) {
            return new byte[0];
        }

        // Sized for full blocks; a padded last block returns a shorter copy instead.
        byte[] decodedBytes = new byte[encodedBlockCount * 3];
        int byteNumber = 0;

        // Decodes every block but the last here, since only the last block may carry '='.
        for (int i = 0; i < encodedBlockCount - 1; i++) {
            char c1 = charsToDecode[position++];
            if (!isBase64Char(c1)) {
                return null;
            }
            char c2 = charsToDecode[position++];
            if (!isBase64Char(c2)) {
                return null;
            }
            char c3 = charsToDecode[position++];
            if (!isBase64Char(c3)) {
                return null;
            }
            char c4 = charsToDecode[position++];
            if (!isBase64Char(c4)) {
                return null;
            }

            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            byte b4 = decodeTable[c4];

            // Table values are 0–63, so the shifts need no sign masking, and the byte casts drop
            // bits beyond eight.
            decodedBytes[byteNumber++] = (byte) ((b1 << 2) | (b2 >> 4));
            decodedBytes[byteNumber++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            decodedBytes[byteNumber++] = (byte) ((b3 << 6) | b4);
        }

        char c1 = charsToDecode[position++];
        if (!isBase64Char(c1)) {
            return null;
        }
        char c2 = charsToDecode[position++];
        if (!isBase64Char(c2)) {
            return null;
        }
        byte b1 = decodeTable[c1];
        byte b2 = decodeTable[c2];

        char c3 = charsToDecode[position++];
        char c4 = charsToDecode[position++];

        // A '=' in the third place requires '=' in the fourth and a zero in the second value's low
        // 4 bits, which carry no data. One final byte is then produced.
        if (!isBase64Char(c3)) {
            if (!isPadding(c3)) {
                return null;
            } else {
                if (!isPadding(c4)) {
                    return null;
                }

                if ((b2 & 0xf) != 0) {
                    return null;
                }

                byte[] trimmedBytes = new byte[byteNumber + 1];
                System.arraycopy(decodedBytes, 0, trimmedBytes, 0, byteNumber);
                trimmedBytes[byteNumber] = (byte) ((b1 << 2) | (b2 >> 4));
                return trimmedBytes;
            }
        }

        // A single '=' gives two final bytes and requires the third value's low 2 bits to be zero.
        if (!isBase64Char(c4)) {
            if (!isPadding(c4)) {
                return null;
            }

            byte b3 = decodeTable[c3];
            if ((b3 & 3) != 0) {
                return null;
            }

            byte[] trimmedBytes = new byte[byteNumber + 2];
            System.arraycopy(decodedBytes, 0, trimmedBytes, 0, byteNumber);
            trimmedBytes[byteNumber++] = (byte) ((b1 << 2) | (b2 >> 4));
            trimmedBytes[byteNumber] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            return trimmedBytes;
        }

        // Without padding, the last block fills the allocated array exactly.
        byte b3 = decodeTable[c3];
        byte b4 = decodeTable[c4];
        decodedBytes[byteNumber++] = (byte) ((b1 << 2) | (b2 >> 4));
        decodedBytes[byteNumber++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
        decodedBytes[byteNumber++] = (byte) ((b3 << 6) | b4);

        return decodedBytes;
    }

    /**
     * Moves non-whitespace chars to the front and returns their count, leaving the tail unchanged.
     */
    private static int stripWhitespace(char[] data) {
        if (data == null) {
            return 0;
        }

        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }
}
