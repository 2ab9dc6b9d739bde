/*
 * Unit test of isVersionBelow, which compares dot-separated versions as numbers part by part,
 * counts missing or non-numeric parts as 0 and treats an empty minimum as none.
 */
package com.example.shell

import com.example.presentation.navigation.isVersionBelow
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionRuleTest {
    @Test
    fun versionsCompareNumericallyPartByPart() {
        // 1.14.0 is below 1.15 because the second parts compare as 14 < 15.
        assertTrue(isVersionBelow("1.14.0", "1.15"))
        assertTrue(isVersionBelow("1.14.0", "2"))
        assertFalse(isVersionBelow("1.14.0", "1.9.9")) // 14 > 9 as numbers, not as text
        assertFalse(isVersionBelow("1.14.0", "1.14")) // missing parts count as 0
        assertFalse(isVersionBelow("1.14.0", "1.14.x")) // so do non-numeric ones
        assertFalse(isVersionBelow("1.14.0", "")) // no minimum set
    }
}
