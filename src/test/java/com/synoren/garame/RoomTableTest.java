/*
 * Covers the room list and the table pager of a room. tables logs in, opens the first room (200
 * FCFA) and returns the table screen; page pages forward until the pager holds the page of a named
 * table. The tests then add rooms and tables, join public and private tables, and check that a
 * table filled from other sockets updates an open screen but not a destroyed one.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_sha1;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RoomTableTest extends AppTest {

    static TableActivity tables() throws Exception {
        loggedIn("alice", "alice123");
        RoomActivity rooms = start(RoomActivity.class);
        LinearLayout list = rooms.findViewById(R.id.liste_room);
        // Three rooms in the fixtures fill one row.
        waitFor(() -> list.getChildCount() == 1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).findViewById(R.id.go_to_room).performClick(); // the 200 FCFA room
        return next(rooms, TableActivity.class);
    }

    /** The pager's page of that table, paging on with Next until the pager holds it. */
    static View page(TableActivity t, String name) throws Exception {
        ViewPager pager = t.findViewById(R.id.viewPager);
        // A one-element array lets the lambda hand back the view it finds.
        View[] found = new View[1];
        waitFor(() -> {
            // The pager holds only the pages it has built, so a table further on may be missing
            // until Next is clicked.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View v = pager.getChildAt(i);
                if (text(v, R.id.tbl_name).equals(name)) found[0] = v;
            }
            // Each poll clicks Next at most once, and only while the table is not found and Next
            // is visible.
            if (found[0] == null && shows(t, R.id.Next)) click(t, R.id.Next);
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void roomsFillRowsOfFourAndAnAddedRoomJoinsTheList() throws Exception {
        loggedIn("alice", "alice123");
        RoomActivity rooms = start(RoomActivity.class);
        LinearLayout list = rooms.findViewById(R.id.liste_room);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(4, ((ViewGroup) list.getChildAt(0)).getChildCount());
        // Rows hold four cells, and the three fixture rooms leave the fourth one empty.
        assertEquals(0, ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(3)).getChildCount()); // an empty cell

        type(rooms, R.id.edt_money, "200");
        click(rooms, R.id.btn_add);
        // A second room with the 200 stake is refused.
        assertEquals("A room with this stake exists already", dialog());
        for (String stake : new String[] {"2000", "5000"}) {
            type(rooms, R.id.edt_money, stake);
            click(rooms, R.id.btn_add);
            assertEquals("Room added", dialog());
        }
        // Adding 2000 and 5000 makes five rooms: the second row holds 5000 and three empty cells.
        waitFor(() -> list.getChildCount() == 2);
        ViewGroup last = (ViewGroup) list.getChildAt(1);
        assertEquals(4, last.getChildCount());
        assertEquals("5000", text(last.getChildAt(0), R.id.room_prix));
        assertEquals(0, ((ViewGroup) last.getChildAt(1)).getChildCount());
    }

    @Test
    public void anAnswerOtherThan200ShowsThatTheServerCannotBeReached() throws Exception {
        loggedIn("alice", "alice123");
        for (String status : new String[] {"503", "201"}) {
            // The same dialog appears whether the server answers with an error (503) or with any
            // success code other than 200 (201).
            call("/stub/fail", "path", "/room.html", "status", status);
            start(RoomActivity.class);
            assertEquals("The server cannot be reached. Please try again later.", dialog());
        }
    }

    @Test
    public void aRoomOpensItsTablesInAPagerWithPrevAndNext() throws Exception {
        TableActivity t = tables();
        Class_session session = new Class_session(t);
        // Opening the room stores its id and stake in the session.
        assertEquals("1", session.getRoom());
        assertEquals("200", session.getRoomP());
        // The header ends in "Table " and waits for a table name.
        assertEquals("Room 200FCFA > Table ", text(t, R.id.en_tete));
        page(t, "Libreville");
        // On the first page, Prev is hidden.
        assertFalse(shows(t, R.id.Prev));
        assertTrue(shows(t, R.id.Next));
        click(t, R.id.Next);
        click(t, R.id.Next);
        // Two Next clicks reach item 2, the last page, where Next hides.
        assertEquals(2, ((ViewPager) t.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(shows(t, R.id.Prev));
        assertFalse(shows(t, R.id.Next));
    }

    @Test
    public void aPrivateTableIsAddedWithTheSha1OfItsCode() throws Exception {
        TableActivity t = tables();
        click(t, R.id.add_table);
        assertTrue(shows(t, R.id.Ladd_table));
        type(t, R.id.edt_tablename, "Lambarene");
        ((Spinner) t.findViewById(R.id.edt_access)).setSelection(1);
        waitFor(() -> t.edt_code.getVisibility() == View.VISIBLE); // the form's, not a page's
        t.edt_code.setText("4321");
        click(t, R.id.btn_add);
        assertEquals("Table added", dialog());
        // The table screen restarts itself, and the old one finishes.
        started(t, TableActivity.class);
        assertTrue(t.isFinishing());
        // The three fixture tables come first, so the new one is at index 3.
        JSONArray room = call("/table.html", "action", "get", "room", "1").getJSONArray("data");
        assertEquals("Lambarene", room.getJSONObject(3).getString("table_name"));
        assertEquals("private", room.getJSONObject(3).getString("access_type"));
        // The server stores the SHA-1 of the code, not the code itself.
        assertEquals(Class_sha1.SHA1("4321"), room.getJSONObject(3).getString("code_table"));
    }

    @Test
    public void aPublicTableOpensTheGameAndAPrivateOneOnlyWithItsCode() throws Exception {
        TableActivity t = tables();
        page(t, "Libreville").findViewById(R.id.tbl_join).performClick();
        // Joining a public table opens the game at once, with the header as the extra, and stores
        // the table id in the session.
        assertEquals("Room 200FCFA > Table Libreville", started(t, GameActivity.class).getStringExtra("table"));
        assertEquals("1", new Class_session(t).getTable());

        View oyem = page(t, "Oyem");
        oyem.findViewById(R.id.tbl_join).performClick();
        // A private table shows its code panel instead of opening the game.
        assertEquals(View.VISIBLE, oyem.findViewById(R.id.access_private).getVisibility());
        ((android.widget.TextView) oyem.findViewById(R.id.edt_code)).setText("9999");
        oyem.findViewById(R.id.tbl_access_join).performClick();
        // A wrong code is refused with a dialog.
        assertEquals("Code error", dialog());
        ((android.widget.TextView) oyem.findViewById(R.id.edt_code)).setText("1234");
        oyem.findViewById(R.id.tbl_access_join).performClick();
        started(t, GameActivity.class);
        // The right code opens the game, and table 3 is stored in the session.
        assertEquals("3", new Class_session(t).getTable());
    }

    @Test
    public void seatsTakenElsewhereReloadTheTablesAndAFullTableHidesItsJoin() throws Exception {
        // Adds a two-seat public table to room 1 directly on the server; it becomes table 4.
        call("/table.html", "action", "set", "id_room", "1", "table_name", "Duo", "nb_place", "2", "access_type", "all");
        TableActivity t = tables();
        assertEquals(View.VISIBLE, page(t, "Duo").findViewById(R.id.tbl_join).getVisibility());
        ActivityController<TableActivity> closed = Robolectric.buildActivity(TableActivity.class).setup();
        waitFor(() -> closed.get().viewPager != null);
        // The adapter of a screen already destroyed is kept, so it can be compared after the seats
        // change.
        PagerAdapter left = closed.pause().stop().destroy().get().viewPager.getAdapter();
        sit("alice", "4");
        // Two players seated from outside fill the Duo table.
        sit("bob", "4");
        // The open screen reloads its tables, and the full table hides its join button.
        waitFor(() -> page(t, "Duo").findViewById(R.id.tbl_join).getVisibility() == View.GONE);
        assertEquals("Free seats : 0", text(page(t, "Duo"), R.id.tbl_nbfreeplace));
        assertSame(left, closed.get().viewPager.getAdapter()); // a closed screen reloads no more
    }
}
