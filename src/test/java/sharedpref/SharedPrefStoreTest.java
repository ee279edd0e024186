/*
 * Checks the static SharedPrefStore: typed values round-trip within one named file and are not
 * seen from another file. They read the same through PrefHelper. Null boxed defaults and null
 * values neither throw nor linger.
 */
package sharedpref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PrefHelper;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefStoreTest {

    @Test
    public void valuesRoundTripPerFile() {
        SharedPrefStore.setBoolean("b", true, "f1");
        SharedPrefStore.setString("s", "x", "f1");
        SharedPrefStore.setInt("i", 7, "f1");
        SharedPrefStore.setLong("l", 8L, "f1");
        SharedPrefStore.setFloat("fl", 1.5f, "f1");
        assertTrue(SharedPrefStore.getBoolean("b", false, "f1"));
        assertEquals("x", SharedPrefStore.getString("s", null, "f1"));
        assertEquals(7, SharedPrefStore.getInt("i", 0, "f1"));
        assertEquals(8L, SharedPrefStore.getLong("l", 0L, "f1"));
        // A delta of 0 needs exact equality, which holds because 1.5 is exact in binary floating
        // point.
        assertEquals(1.5f, SharedPrefStore.getFloat("fl", 0f, "f1"), 0f);
        // another file does not see them; PrefHelper reads the same store
        assertEquals(3, SharedPrefStore.getInt("i", 3, "f2"));
        assertEquals(7, PrefHelper.getInt("i", 0, "f1"));
    }

    @Test
    public void boxedNullsAreSafe() {
        // missing value with a null default (as ContentValues gives it)
        assertFalse(SharedPrefStore.getBoolean("none", (Boolean) null, "f3"));
        // Unboxing a null Integer would throw, so the expected 0 means the store maps a null
        // default to 0.
        assertEquals(0, SharedPrefStore.getInt("none", (Integer) null, "f3"));
        assertEquals(0L, SharedPrefStore.getLong("none", (Long) null, "f3"));
        // a null value removes the key
        SharedPrefStore.setInt("i", 5, "f3");
        SharedPrefStore.setInt("i", (Integer) null, "f3");
        // Falls back to 9, not the 5 written before, because the key is gone.
        assertEquals(9, SharedPrefStore.getInt("i", 9, "f3"));
        assertNull(SharedPrefStore.getString("none", null, "f3"));
    }
}
