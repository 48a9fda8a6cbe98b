package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvavo.pinyin.PinyinConverter;

import org.junit.Test;

/**
 * Address-book names are sorted by their Pinyin: the tables cover the whole CJK block.
 */
public class PinyinConverterTest {

    @Test
    public void chineseNamesBecomePinyinAcrossAllThreeTables() {
        assertEquals("ZHANGSAN", PinyinConverter.convert("张三"));
        // U+9F99 (龙) lies in the third table; ASCII passes through.
        assertEquals("LONG Li", PinyinConverter.convert("龙 Li"));
        assertEquals("LV", PinyinConverter.convert("吕"));
        assertFalse(PinyinConverter.isConvertible('A'));
    }
}
