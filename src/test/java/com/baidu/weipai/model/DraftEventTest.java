/*
 * Inserts two drafts for one uid through the ORMLite DAO, reads them twice with the same
 * id-descending query and checks that equals and hashCode treat separately loaded objects with the
 * same id as one draft and those with different ids as different.
 */
package com.baidu.weipai.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Draft selection compares drafts read by different queries: they are equal by id. */
@RunWith(RobolectricTestRunner.class)
public class DraftEventTest {

    @Test
    public void draftsFromTwoQueriesAreEqualById() throws Exception {
        DBHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class);
        Dao<DraftEvent, Integer> dao = helper.getDao(DraftEvent.class);
        for (String des : new String[] { "first", "second" }) {
            DraftEvent d = new DraftEvent();
            d.setUid("1003");
            d.setDes(des);
            dao.create(d);
        }
        // Descending by id, and the assertion below checks that the later-created draft comes
        // first.
        List<DraftEvent> before = dao.queryBuilder().orderBy("id", false).where().eq("uid", "1003").query();
        List<DraftEvent> after = dao.queryBuilder().orderBy("id", false).where().eq("uid", "1003").query();

        assertEquals("second", before.get(0).getDes());
        assertEquals(before.get(0), after.get(0));
        assertNotEquals(before.get(0), after.get(1));
        // containsAll through a HashSet also needs equal drafts to have equal hash codes.
        assertTrue(new HashSet<DraftEvent>(before).containsAll(after));
        // remove matches by equals, so the object from the other query removes the draft with the
        // same id, leaving the second draft at index 0.
        assertTrue(after.remove(before.get(1)));
        assertEquals("second", after.get(0).getDes());
        dao.delete(before); // the helper, and so the database, outlives this test
    }
}
