package com.elvavo.pinyin;

/**
 * A library for convert Chinese Character to Hanyu Pinyin
 */
public final class PinyinConverter {
    /**
     * Convert ch to Hanyu Pinyin
     *
     * @param text the Chinese Character need to be converted to Pinyin
     * @return the Pinyin of `CharSequence`
     */
    public static String convert(String text) {

        // A null input returns null, and characters that cannot be converted are copied unchanged.
        String result = null;
        if (text != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);

                if (isConvertible(ch)) {
                    // 0x3007 lies outside the table range, so it gets a fixed spelling.
                    if (ch == 0x3007) {
                        sb.append("LING");
                    } else {
                        sb.append(PinyinLookup.PINYINS[lookupCode(ch)]);
                    }
                } else {
                    sb.append(ch);
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * @param ch the Chinese Character need to check if it is able to be converted to Pinyin
     * @return {@code true} if `ch` can be converted to Pinyin or `ch` is '〇', otherwise {@code false}
     */
    public static boolean isConvertible(char ch) {
        return ((0x4e00 <= ch) && (ch <= 0x9fa5) && (lookupCode(ch) > 0x0))
                || (0x3007 == ch);
    }

    /**
     * Returns the table code for a character in 0x4e00..0x9fa5. A code of 0 means the character
     * has no Pinyin entry.
     */
    private static int lookupCode(char ch) {

        short readCoce;

        int offset = ch - 0x4e00;

        // Each table covers 7000 consecutive characters, so offset 7000 is index 0 of table two.
        // The range ends at offset 20901, which falls in table three.
        if (0 <= offset && offset < 7000) { // Check first
            readCoce = readCode(PinyinTableOne.BIT_DIGITS, PinyinTableOne.OFFSET_CODES, offset);
        } else if (7000 <= offset && offset < 14000) { // Check second
            offset -= 7000;
            readCoce = readCode(PinyinTableTwo.BIT_DIGITS, PinyinTableTwo.OFFSET_CODES, offset);
        } else { // Check third
            offset -= 14000;
            readCoce = readCode(PinyinTableThree.BIT_DIGITS, PinyinTableThree.OFFSET_CODES, offset);
        }
        return readCoce;
    }

    private static short readCode(byte[] bitDigit, byte[] offsetCode, int offset) {
        // A code has 9 bits. The low 8 bits come from offsetCode, and the 9th bit is packed eight
        // per byte in bitDigit. For example, offset 13 reads bit 5 of byte 1.
        int bitIndex = offset / 8;
        int bitPosition = offset % 8;

        short value = (short) (offsetCode[offset] & 0xff);
        if ((bitDigit[bitIndex] & PinyinLookup.BIT_MASKS[bitPosition]) != 0) {
            value = (short) (value | (0x100));
        }

        return value;
    }
}
