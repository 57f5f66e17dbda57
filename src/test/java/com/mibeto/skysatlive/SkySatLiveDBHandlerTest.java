/*
 * Checks that SkySatLiveDBHandler keeps its settings in a single row. The database is empty before
 * the first addProps and holds one row after it, with getProps mapping each of the twelve keys to
 * the value in the matching position. After every setter has rewritten its column the table still
 * holds one row.
 */
package com.mibeto.skysatlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SkySatLiveDBHandlerTest {

    @Test
    public void keepsOneSettingsRow() {
        SkySatLiveDBHandler db = new SkySatLiveDBHandler(RuntimeEnvironment.getApplication());
        assertTrue(db.getProps().isEmpty());
        assertEquals(0, db.getRowCount());

        // addProps takes its twelve values in the same order as the keys array below, current
        // first and libtime last.
        db.addProps("VIS", "2", "3", "ir", "rain", "km", "cld", "vis", "vis15", "ir15", "li", "lib");
        assertEquals(1, db.getRowCount());
        HashMap<String, String> props = db.getProps();
        String[] keys = {"current", "speed", "zoom", "irtime", "raintime", "kmtime", "cldtime", "vistime", "vistime15", "irtime15", "litime", "libtime"};
        String[] values = {"VIS", "2", "3", "ir", "rain", "km", "cld", "vis", "vis15", "ir15", "li", "lib"};
        for (int i = 0; i < keys.length; i++) {
            // The key is used as the assertion message, so a failure names the column that came
            // back wrong.
            assertEquals(keys[i], values[i], props.get(keys[i]));
        }

        // setCurrentView answers OK on success; the other setters' results are not checked.
        assertEquals("OK", db.setCurrentView("LIB"));
        db.setSpeed("s");
        db.setZoom("z");
        db.setIrTime("t1");
        db.setRainTime("t2");
        db.setKmTime("t3");
        db.setCldTime("t4");
        db.setVisTime("t5");
        db.setVis15Time("t6");
        db.setIr15Time("t7");
        db.setLiTime("t8");
        db.setLibTime("t9");
        props = db.getProps();
        String[] updated = {"LIB", "s", "z", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], updated[i], props.get(keys[i]));
        }
        // Still one row: the setters update the existing row instead of inserting new ones.
        assertEquals(1, db.getRowCount());
    }
}
