/*
 * Checks that ObjectUtils.valuesEqual compares through equals and accepts null on either side, and
 * that hashOf maps null to 0 and any other value to its own hashCode.
 */
package com.d.a.a.c.boxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectUtilsTest {

    @Test
    public void valuesEqualAndHashOfFollowEqualsWithNullsAllowed() {
        assertTrue(ObjectUtils.valuesEqual(null, null));
        assertFalse(ObjectUtils.valuesEqual(null, "a"));
        assertFalse(ObjectUtils.valuesEqual("a", null));
        // new String gives a separate instance, so this passes only through equals and not through
        // identity.
        assertTrue(ObjectUtils.valuesEqual(new String("a"), "a"));
        assertFalse(ObjectUtils.valuesEqual("a", "b"));
        assertEquals(0, ObjectUtils.hashOf(null));
        assertEquals("a".hashCode(), ObjectUtils.hashOf("a"));
    }
}
