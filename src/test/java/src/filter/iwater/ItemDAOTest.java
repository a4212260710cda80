/*
 * Checks ItemDAO against the real SQLite database that DBHandler opens. open builds an ItemDAO
 * before each test, and the tests then mix its instance get with the class's static calls.
 */
package src.filter.iwater;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The local store: ItemDAO against the real SQLite that DBHandler opens. */
@RunWith(RobolectricTestRunner.class)
public class ItemDAOTest {
    ItemDAO dao;

    @Before
    public void open() {
        dao = new ItemDAO(RuntimeEnvironment.getApplication());
    }

    @Test
    public void insertUpdateFindAndDelete() {
        Item item = ItemDAO.insert(new Item(0, "a@b.c", "pw", "AA:BB", "user", "0", "1"));
        // The first insert of the test gets row id 1.
        assertEquals(1, item.getId());
        item.setaccount("x@y.z");
        assertTrue(ItemDAO.updata(item));
        assertEquals("x@y.z", dao.get(1).getaccount());
        assertEquals("AA:BB", ItemDAO.findvaluebyname("x@y.z").getAddress());
        // After the update, the old account is no longer found.
        assertNull(ItemDAO.findvaluebyname("a@b.c"));
        ItemDAO.insert(new Item(0, "second", "pw", "", "", "", ""));
        List<Item> all = ItemDAO.getAll();
        assertEquals(2, all.size());
        assertTrue(ItemDAO.delete(1));
        // A second delete of the same id finds no row.
        assertFalse(ItemDAO.delete(1));
        assertNull(dao.get(1));
    }

    @Test
    public void itemWithNullFieldIsRefused() {
        // A null password is refused: the id becomes -1 and nothing is stored.
        assertEquals(-1, ItemDAO.insert(new Item(0, "a", null, "", "", "", "")).getId());
        assertTrue(ItemDAO.getAll().isEmpty());
    }

    @Test
    public void intisqlAddsARecordEachCall() {
        // intisql adds a row, with account email, on every call, not just the first.
        ItemDAO.intisql();
        ItemDAO.intisql();
        assertEquals(2, ItemDAO.getAll().size());
        assertEquals("email", dao.get(1).getaccount());
    }
}
