/*
 * Exercises the newspaper content provider and its adapter under Robolectric, starting from the
 * default rows the host builds on first use. The helpers read columns back through the content
 * resolver by newspaper key, so every check goes through the provider's query path. Provider tests
 * drive insert, delete, and update, where the "action" value selects an edit, a restore or a move.
 * Adapter tests cover sorting, favorites, counters, reordering, removal and import. Upgrade tests
 * write an older database file before the adapter opens it, and Newspaper.sortMode is shared
 * static state that the sort test resets.
 */
package com.fenvonex.argentinanewspapers;

import static com.fenvonex.argentinanewspapers.NewspapersDbAdapter.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	// A column of a newspaper as the provider returns it, null when there is no such newspaper
	private String value(String key, String column) {
		// A null projection returns every column, so any column name can be read back.
		Cursor cursor = resolver.query(DATABASE_URI, null, KEY_NEWSPAPER_KEY + "=?", new String[] { key }, null);
		// An empty cursor gives null, and numeric columns come back as strings, which is why the
		// assertions compare against "1" rather than 1.
		String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
		cursor.close();
		return value;
	}

	private String order(String key) {
		return value(key, KEY_ORDER);
	}

	private NewspapersDbAdapter adapter() {
		// open() returns the adapter itself, so each test gets a ready adapter over the
		// application context.
		return new NewspapersDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * A complete user-added row: addedby "user" makes delete remove it outright, and order 1 asks
	 * for the top place.
	 */
	private static ContentValues userNewspaper(String key) {
		ContentValues values = new ContentValues();
		values.put(KEY_NEWSPAPER_KEY, key);
		values.put(KEY_NAME, "Mine");
		values.put(KEY_URL, "https://mine.example");
		values.put(KEY_WEB_URL, "https://mine.example");
		values.put(KEY_TYPE, "news");
		values.put(KEY_ADDEDBY, "user");
		values.put(KEY_COUNTER, 0);
		values.put(KEY_ORDER, 1);
		return values;
	}

	/**
	 * Expects at least one row; the cursor is closed before returning.
	 */
	private static String firstName(Cursor cursor) {
		cursor.moveToFirst();
		String name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
		cursor.close();
		return name;
	}

	// ---- the provider, as the host creates it from the manifest

	@Test
	public void firstQueryCreatesTheDefaultNewspapersNumberedByName() {
		// Sorted by name ignoring case, the orders must run 1, 2, 3 ... 66, e.g. position 0 holds
		// order 1, so the defaults are numbered alphabetically.
		Cursor cursor = resolver.query(DATABASE_URI, new String[] { KEY_ORDER }, null, null, KEY_NAME + " COLLATE NOCASE");
		assertEquals(66, cursor.getCount());
		while (cursor.moveToNext()) {
			assertEquals(cursor.getPosition() + 1, cursor.getInt(0));
		}
		cursor.close();
	}

	@Test
	public void insertPutsTheNewRowFirstAndRejectsARowWithoutARequiredColumn() {
		// Inserting at order 1 shifts every default down by one: 0223 goes from 1 to 2, and the
		// last one, wwwhatsnew, from 66 to 67.
		assertEquals(DATABASE_URI, resolver.insert(DATABASE_URI, userNewspaper("mine")));
		assertEquals("1", order("mine"));
		assertEquals("2", order("0223"));
		assertEquals("67", order("wwwhatsnew"));

		ContentValues noName = userNewspaper("noname");
		noName.remove(KEY_NAME);
		// A row without a name must be refused with an SQLException rather than stored.
		assertThrows(SQLException.class, () -> resolver.insert(DATABASE_URI, noName));
	}

	@Test
	public void updateEditsANewspaperAndRestoresADeletedOneFirst() {
		ContentValues values = new ContentValues();
		// Action 3 applies the given columns to the rows matched by the selection.
		values.put("action", 3);
		values.put(KEY_NAME, "Clarin Edited");
		resolver.update(DATABASE_URI, values, KEY_NEWSPAPER_KEY + "=?", new String[] { "clarin" });
		assertEquals("Clarin Edited", value("clarin", KEY_NAME));

		// Delete takes the newspaper key itself as its where argument, not an SQL clause.
		resolver.delete(DATABASE_URI, "ole", null);
		values = new ContentValues();
		// Action 4 with is_deleted 0 and order 1 brings ole back at the top, pushing 0223 to 2.
		values.put("action", 4);
		values.put(KEY_IS_DELETED, 0);
		values.put(KEY_ORDER, 1);
		resolver.update(DATABASE_URI, values, KEY_NEWSPAPER_KEY + "=?", new String[] { "ole" });
		assertEquals("0", value("ole", KEY_IS_DELETED));
		assertEquals("1", order("ole"));
		assertEquals("2", order("0223"));
	}

	/**
	 * The key travels in the _ID value with a null selection; order is the row's current place and
	 * action the direction.
	 */
	private void move(String key, int order, int action) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put(KEY_ORDER, order);
		values.put(_ID, key);
		resolver.update(DATABASE_URI, values, null, null);
	}

	@Test
	public void updateMovesANewspaperDownAndUpOnAFreshProvider() {
		// 0223 at order 1 with action 2 moves down and swaps with airedesantafe; action 1 from
		// order 2 moves it back up.
		move("0223", 1, 2);
		assertEquals("2", order("0223"));
		assertEquals("1", order("airedesantafe"));
		move("0223", 2, 1);
		assertEquals("1", order("0223"));
		assertEquals("2", order("airedesantafe"));
	}

	@Test
	public void deleteFlagsAnAppNewspaperOnAFreshProviderAndRemovesAUserAddedOne() {
		// An app newspaper stays in the table flagged deleted, and the rows below close the gap:
		// ambito goes from 3 to 2 and no longer shares an order with the flagged row.
		assertEquals(1, resolver.delete(DATABASE_URI, "airedesantafe", null));
		assertEquals("1", value("airedesantafe", KEY_IS_DELETED));
		assertEquals("2", order("ambito"));
		assertNotEquals(order("ambito"), order("airedesantafe"));

		resolver.insert(DATABASE_URI, userNewspaper("mine"));
		// A user-added row is gone entirely, so value() finds nothing, and 0223 returns to order
		// 1.
		resolver.delete(DATABASE_URI, "mine", null);
		assertNull(value("mine", KEY_NAME));
		assertEquals("1", order("0223"));
	}

	// ---- the adapter API

	@Test
	public void newspapersByTypeFollowTheSortMode() {
		NewspapersDbAdapter adapter = adapter();
		// Three favorites, one counter hit on ole and a drag of tycsports to the top give each
		// sort mode a different first row.
		for (String key : new String[] { "clarin", "ole", "tycsports" }) {
			adapter.setFavorite(key, true);
		}
		adapter.incrementCounter("ole");
		adapter.updateOrders(null, Integer.parseInt(order("tycsports")), 1);
		String[][] firstByMode = {
				{ "az", "0223", "Clarín", "Canchallena" },
				{ "usage", "Ole", "Ole", "Ole" },
				{ "order", "TyC Sports", "TyC Sports", "TyC Sports" } };
		for (String[] expected : firstByMode) {
			// The adapter is queried after each assignment, so every mode is tested on the same
			// data; the mode is also the failure message.
			Newspaper.sortMode = expected[0];
			assertEquals(expected[0], expected[1], firstName(adapter.getNewspapersByType("all")));
			assertEquals(expected[0], expected[2], firstName(adapter.getNewspapersByType("favorites")));
			assertEquals(expected[0], expected[3], firstName(adapter.getNewspapersByType("sport")));
		}
		// Restores the default so later tests are not affected by the static value.
		Newspaper.sortMode = "az";
	}

	@Test
	public void favoritesAndUsageCounters() {
		NewspapersDbAdapter adapter = adapter();
		assertFalse(adapter.hasFavorites());
		adapter.setFavorite("clarin", true);
		assertTrue(adapter.hasFavorites());
		adapter.setFavorite("clarin", false);
		assertFalse(adapter.hasFavorites());

		adapter.incrementCounter("clarin");
		adapter.incrementCounter("clarin");
		adapter.incrementCounter("ole");
		// The total sums every counter: 2 for clarin plus 1 for ole gives 3.
		assertEquals(3, adapter.getTotalCounter());
		assertEquals("2", value("clarin", KEY_COUNTER));
	}

	@Test
	public void moveNewspaperKeepsTheEndsInPlace() {
		NewspapersDbAdapter adapter = adapter();
		// Moving the first row up and the last row (order 66) down must leave both where they are.
		adapter.moveNewspaper("0223", 1, 1);
		assertEquals("1", order("0223"));
		adapter.moveNewspaper("wwwhatsnew", 66, 2);
		assertEquals("66", order("wwwhatsnew"));
	}

	@Test
	public void updateOrdersDragsDownUpAndToTheLastPlace() {
		NewspapersDbAdapter adapter = adapter();
		// Dragging from 1 to 3 puts 0223 third and lifts the two rows between it up by one; 3 to 1
		// undoes it; 1 to 66 makes 0223 last and lifts wwwhatsnew from 66 to 65.
		assertTrue(adapter.updateOrders(null, 1, 3));
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(order("airedesantafe"), order("ambito"), order("0223")));
		assertTrue(adapter.updateOrders(null, 3, 1));
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(order("0223"), order("airedesantafe"), order("ambito")));
		assertTrue(adapter.updateOrders(null, 1, 66));
		assertEquals(Arrays.asList("1", "65", "66"), Arrays.asList(order("airedesantafe"), order("wwwhatsnew"), order("0223")));
	}

	@Test
	public void draggingTheLastNewspaperToTheTopSucceedsAndNotifies() {
		NewspapersDbAdapter adapter = adapter();
		// With a context passed, the drag must also send a change notification for DATABASE_URI,
		// which the shadow resolver records.
		assertTrue(adapter.updateOrders(RuntimeEnvironment.getApplication(), 66, 1));
		assertEquals("1", order("wwwhatsnew"));
		assertEquals("2", order("0223"));
		assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(DATABASE_URI)));
	}

	@Test
	public void removeNewspaperFlagsAppNewspapersAndDeletesUserAddedOnes() {
		NewspapersDbAdapter adapter = adapter();
		adapter.removeNewspaper("airedesantafe");
		assertTrue(adapter.isDeletedNewspaper("airedesantafe"));
		// Removal through the adapter matches provider delete: the app row still exists but is
		// flagged, and the gap closes.
		assertTrue(adapter.existsNewspaper("airedesantafe"));
		assertEquals("2", order("ambito"));
		assertNotEquals(order("ambito"), order("airedesantafe"));

		resolver.insert(DATABASE_URI, userNewspaper("mine"));
		assertTrue(adapter.isUserAdded("mine"));
		assertFalse(adapter.isUserAdded("clarin"));
		adapter.removeNewspaper("mine");
		assertFalse(adapter.existsNewspaper("mine"));
		assertEquals("1", order("0223"));
	}

	@Test
	public void importInsertsUpdatesAndRestoresNewspapers() {
		NewspapersDbAdapter adapter = adapter();
		adapter.removeNewspaper("ole");
		// Import needs an Activity, built through the full Robolectric lifecycle.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each line is comma-separated column=value pairs; the result names only newly added or
		// restored newspapers, so clarin's edit is absent.
		String imported = adapter.importNewspapers(activity, new ArrayList<>(Arrays.asList(
				"newspaper_key=nuevo,newspaper_name=Nuevo,newspaper_url=https://nuevo.example,newspaper_web_url=https://nuevo.example,newspaper_type=news",
				"newspaper_key=clarin,newspaper_name=Clarin Nuevo",
				"newspaper_key=ole,newspaper_name=Ole")));
		assertEquals("Nuevo, Ole", imported);
		assertEquals("1", value("nuevo", KEY_IS_FAVORITE));
		// ole was restored after nuevo was added, ending at order 1 and pushing nuevo to 2.
		assertEquals("2", order("nuevo"));
		assertEquals("Clarin Nuevo", value("clarin", KEY_NAME));
		assertFalse(adapter.isDeletedNewspaper("ole"));
		assertEquals("1", order("ole"));
	}

	// ---- upgrades of an older database file

	private static SQLiteDatabase oldDatabase(int version, String columns) {
		// The upgrade checks depend on this being the file the adapter opens.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("newspapersdata.db");
		// The databases directory may not exist yet on a fresh application.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Only the oldest columns are fixed; the columns argument adds later ones and must start
		// with a comma.
		db.execSQL("CREATE TABLE newspapers (_id integer primary key autoincrement, newspaper_key text, newspaper_name text,"
				+ " newspaper_url text, newspaper_type text, newspaper_addedby text, counter integer" + columns + ")");
		// Stamping an older version makes the next adapter open run the upgrade over these rows.
		db.setVersion(version);
		return db;
	}

	/**
	 * more holds column, value pairs, stored through toString, e.g. KEY_ORDER, 3 stores "3".
	 */
	private static void oldRow(SQLiteDatabase db, String key, String addedby, int counter, Object... more) {
		ContentValues values = new ContentValues();
		values.put(KEY_NEWSPAPER_KEY, key);
		values.put(KEY_NAME, key);
		values.put(KEY_URL, "https://" + key + ".example");
		values.put(KEY_TYPE, "news");
		values.put(KEY_ADDEDBY, addedby);
		values.put(KEY_COUNTER, counter);
		for (int i = 0; i < more.length; i += 2) {
			values.put((String) more[i], more[i + 1].toString());
		}
		db.insert("newspapers", null, values);
	}

	@Test
	public void upgradeFromVersion58KeepsTheUsersDataAndDropsRemovedNewspapers() {
		SQLiteDatabase db = oldDatabase(58, ", newspaper_web_url text, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer");
		oldRow(db, "clarin", "app", 5, KEY_ORDER, 3, KEY_IS_FAVORITE, 1, KEY_IS_DELETED, 0, KEY_WEB_URL, "w");
		oldRow(db, "ole", "app", 0, KEY_ORDER, 1, KEY_IS_FAVORITE, 0, KEY_IS_DELETED, 1, KEY_WEB_URL, "w");
		oldRow(db, "gone", "app", 2, KEY_ORDER, 4, KEY_IS_FAVORITE, 0, KEY_IS_DELETED, 0, KEY_WEB_URL, "w");
		oldRow(db, "mine", "user", 7, KEY_ORDER, 2, KEY_IS_FAVORITE, 1, KEY_IS_DELETED, 0, KEY_WEB_URL, "w");
		db.close();

		NewspapersDbAdapter adapter = adapter();
		assertFalse(adapter.existsNewspaper("gone"));
		assertTrue(adapter.isDeletedNewspaper("ole"));
		assertTrue(adapter.isUserAdded("mine"));
		assertEquals("Clarín", value("clarin", KEY_NAME));
		assertEquals("5", value("clarin", KEY_COUNTER));
		assertEquals("1", value("clarin", KEY_IS_FAVORITE));
		// The kept rows keep their old orders 1 to 3, and the defaults that were missing follow
		// from 4, starting with 0223.
		assertEquals(Arrays.asList("1", "2", "3", "4"), Arrays.asList(order("ole"), order("mine"), order("clarin"), order("0223")));
		// Counters survive only on kept rows: 5 + 0 + 7 = 12, and gone's 2 is dropped with it.
		assertEquals(12, adapter.getTotalCounter());
	}

	@Test
	public void upgradeFromVersion7AddsTheNewColumns() {
		// Version 7 has none of the favorite, deleted, order or web URL columns.
		SQLiteDatabase db = oldDatabase(7, "");
		oldRow(db, "clarin", "app", 4);
		oldRow(db, "gone", "app", 2);
		oldRow(db, "mine", "user", 1);
		db.close();

		NewspapersDbAdapter adapter = adapter();
		assertFalse(adapter.existsNewspaper("gone"));
		assertEquals("4", value("clarin", KEY_COUNTER));
		assertEquals("0", value("clarin", KEY_IS_FAVORITE));
		// After the upgrade the user row is a favorite and its web URL equals its old URL, while
		// the app row is not a favorite.
		assertEquals("1", value("mine", KEY_IS_FAVORITE));
		assertEquals("https://mine.example", value("mine", KEY_WEB_URL));
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(order("mine"), order("clarin")));
	}
}
