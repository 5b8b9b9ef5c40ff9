/*
 * Checks the hex encoders with 中 in UTF-8 and GBK, hex parsing with mixed case, refusal of bad
 * hex, and GBK decoding in bytesToText.
 */
package com.calvotro.networkhelp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calvotro.networkhelp.cache.AppDataCache;

import org.junit.Test;

public class DataUtilsTest {

    @Test
    public void encodesDecodesAndRefusesPartialHex() {
        assertEquals("E4B8AD", DataUtils.str2HexToUTF8("中"));
        assertEquals("D6D0", DataUtils.str2HexToGBK("中"));
        assertArrayEquals(new byte[]{(byte) 0xD6, (byte) 0xD0}, DataUtils.HexStringtoBytes("d6D0"));
        // "ABC" fails the odd-length check, while "4G" and "+1" each fail on a non-hex digit.
        for (String bad : new String[]{"ABC", "4G", "+1"}) {
            try {
                DataUtils.HexStringtoBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Writes to the shared singleton, which keeps the value for later tests in the same JVM.
        AppDataCache.getInstance().putString("data_format", "gbk");
        assertEquals("中", DataUtils.bytesToText(new byte[]{(byte) 0xD6, (byte) 0xD0}));
    }
}
