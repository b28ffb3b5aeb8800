/*
 * Stores the list of newspaper sources in an SQLite table and serves it both as a ContentProvider
 * and as a directly opened adapter. In provider mode onCreate builds the helper, and each of
 * query, insert, update and delete fetches a database before working. In adapter mode the Context
 * constructor and open() do the same, after which the listing, ordering, counter and favorite
 * methods run on the shared database field. The nested helper creates the table and seeds it from
 * a built-in list of sources. On a schema version change it rebuilds the app-supplied rows while
 * keeping their usage counts, positions, favorites and deletion flags. The newspaper_order column
 * holds a 1-based manual position that the move, drag, insert and remove paths shift to keep
 * contiguous, and every provider write notifies observers of the given URI.
 */
package com.fenvonex.argentinanewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError")
public class NewspapersDbAdapter extends ContentProvider {
	private static final UriMatcher URI_MATCHER;
	private DatabaseHelper dbHelper;
	/**
	 * Used by every non-provider method, and reassigned by each provider entry point and by
	 * open(), so whichever ran last decides which connection the helpers use.
	 */
	private SQLiteDatabase database;
	/**
	 * Set only by the one-argument constructor; open() needs it, while provider mode uses
	 * getContext() instead.
	 */
	private Context context;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.fenvonex.argentinanewspapers.NewspaperProvider", "newspapersdata.db", 1);
		URI_MATCHER.addURI("com.fenvonex.argentinanewspapers.NewspaperProvider", "newspapersdata.db", 2);
		URI_MATCHER.addURI("com.fenvonex.argentinanewspapers.NewspaperProvider", "newspapersdata.db", 3);
	}
	
	/**
	 * The platform uses this no-argument form to instantiate the provider; the context then comes
	 * from getContext().
	 */
	public NewspapersDbAdapter () {
	}
	
	public NewspapersDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public static final Uri BASE_URI = Uri
			.parse("content://com.fenvonex.argentinanewspapers.NewspaperProvider");
	/**
	 * Content URI passed to notifyChange and used by the resolver calls in importNewspapers, so
	 * observers of this URI see the provider writes those calls make.
	 */
	public static final Uri DATABASE_URI = Uri.withAppendedPath(BASE_URI,
			"newspapersdata.db");
	
	/**
	 * Reads the largest position in the whole table, flagged-deleted rows included, and narrows it
	 * with longToInt; moveNewspaper and updateOrders use it to recognise the last slot.
	 */
	private int getMaxOrder() {
		String sql = "SELECT max(newspaper_order) FROM newspapers";
		SQLiteStatement st = database.compileStatement(sql);
		long max = st.simpleQueryForLong();
		st.close();
		return longToInt(max);
	}
	
	/**
	 * Round-trips the value through int and compares: 2147483647 survives, while 2147483648
	 * becomes -2147483648 after the cast, differs from the input and raises
	 * IllegalArgumentException.
	 */
	public static int longToInt (long l) {
	    int i = (int) l;
	    if ((long) i != l) {
	        throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
	    }
	    return i;
	}
	
	/**
	 * ud 1 swaps the row with the one above it and ud 2 with the one below; any other ud, order 1
	 * with ud 1, or order equal to max with ud 2 changes nothing.
	 */
	public void moveNewspaper(String newspaper_key, int order, int ud) {
		String sql;
		int order2, max;
		max = getMaxOrder();
		newspaper_key = escapeQuotes(newspaper_key);
		//Move up
		if (ud == 1 && order > 1) { //The first one can not go up 
			// The neighbour moves first: for order 3 the row at 2 becomes 3, then the key's row is
			// set to 2. Reversing the two updates would leave both rows at 2 and push both to 3.
			order2 = order - 1;
			sql = "UPDATE newspapers SET newspaper_order="+order+" WHERE newspaper_order="+order2+" ";
			database.execSQL(sql);
			sql = "UPDATE newspapers SET newspaper_order="+order2+" WHERE " + KEY_NEWSPAPER_KEY + "=? ";
			database.execSQL(sql, new Object[] { newspaper_key });
		} else if (ud == 2) { //Move down
			if (order<max) { //The last one can not go down
				// Mirror of the upward case: for order 3 and max 5, the row at 4 becomes 3 before
				// the key's row takes 4.
				order2 = order + 1;
				sql = "UPDATE newspapers SET newspaper_order="+order+" WHERE newspaper_order="+order2+" ";
				database.execSQL(sql);
				sql = "UPDATE newspapers SET newspaper_order="+order2+" WHERE " + KEY_NEWSPAPER_KEY + "=? ";
				database.execSQL(sql, new Object[] { newspaper_key });
			}
		}
	}

	// Move the selected newspaper into the target position
	public boolean updateOrders(Context context, int targetPosition,
			int nextOfTarget) {

		// Each step is its own UPDATE, and the method returns false at the first one that matches
		// no row, leaving earlier steps applied; observers are notified only when every step
		// passes.
		String sql;
		int max = getMaxOrder();

		// Increment the orders of the items that will be dragged up
		if (targetPosition > nextOfTarget) {
			// Moving up: targetPosition is the dragged row's position and nextOfTarget is the slot
			// it should take. With positions 1 to 5 and row 4 dragged onto 2, the shift gives
			// 1,3,4,5,6 with the dragged row at 5. It is then set to 2, and the final decrement
			// turns 6 back into 5.
			sql = "UPDATE newspapers SET newspaper_order=(newspaper_order+1) WHERE newspaper_order>=" + nextOfTarget;
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}

			// Assign the orders of the items that were being dragged
			sql = "UPDATE newspapers SET newspaper_order=" + nextOfTarget + " WHERE newspaper_order=" + (targetPosition + 1) + " ";
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}
			
			// Decrement the subsequent orders
			sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + (targetPosition + 1);
			// When the dragged row was last, nothing lies at or above targetPosition + 1 once it
			// has moved, so zero changed rows is accepted only when targetPosition is not below
			// max.
			if (database.compileStatement(sql).executeUpdateDelete() < 1 && targetPosition < max) {
				return false;
			}
		}
		
		// Move the dragged item past the last position
		else if (max == nextOfTarget) {
			// Dropping after the last row: with 1 to 5 and row 2 dragged to the end, it first
			// takes 6, then every position from 2 up drops by one, so the dragged row ends at 5
			// and the gap it left closes.
			sql = "UPDATE newspapers SET newspaper_order=" + (nextOfTarget+1) + " WHERE newspaper_order=" + targetPosition ;
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}
			
			// Decrement the subsequent orders
			sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + targetPosition + " ";
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}
		} else {
			// Increment the orders of the next items that will be dragged down
			sql = "UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>" + nextOfTarget;
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}
			
			// Assign the orders of the items that were being dragged
			sql = "UPDATE newspapers SET newspaper_order=" + (nextOfTarget + 1) + " WHERE newspaper_order=" + targetPosition + " ";
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}

			// Decrement the subsequent orders
			sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + targetPosition;
			if (database.compileStatement(sql).executeUpdateDelete() < 1) {
				return false;
			}
		}

		// The context argument is optional; passing null skips the change notification.
		if (context != null) {
			context.getContentResolver().notifyChange(DATABASE_URI, null);
		}
		return true;
	}

	/**
	 * Sums usage counts over all rows, flagged-deleted ones included; the sum is cast straight to
	 * int without the range check in longToInt.
	 */
	public int getTotalCounter() {
		String sql = "select sum(counter) from newspapers";
		SQLiteStatement st = database.compileStatement(sql);
		return (int) st.simpleQueryForLong();
	}

	public void removeNewspaper(String newspaper_key) {
		newspaper_key = escapeQuotes(newspaper_key);
		// Compaction runs first because it looks up the row's position by key, and a deleted row
		// can no longer be found.
		compactOrderAfterRemoval(newspaper_key);
		// User-added rows are removed outright; built-in rows are only flagged and given position
		// 0, so onUpgrade can carry the flag across a rebuild of the built-in list.
		if (isUserAdded(newspaper_key)) {
			database.delete(NEWSPAPERS, KEY_NEWSPAPER_KEY + "=? ", new String[] { newspaper_key });
		} else {
			String sql = "UPDATE newspapers SET newspaper_is_deleted=1, newspaper_order=0 WHERE " + KEY_NEWSPAPER_KEY + "=? ";
			database.execSQL(sql, new Object[] { newspaper_key });
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The selection string itself is treated as the newspaper key rather than as a where
		// clause, selectionArgs is ignored, and the reply is always 1.
		database = dbHelper.getWritableDatabase();
		selection = escapeQuotes(selection);
		String newspaperKeyFilter = KEY_NEWSPAPER_KEY + "=?";
		// Positions above the row are closed up before the row is removed or flagged, since
		// decrementOrdersAfter reads the row's current position.
		dbHelper.decrementOrdersAfter(database, selection);
		// if user added only delete, if not just set is_deleted flag
		if (isUserAdded(selection)) {
			database.delete(NEWSPAPERS, newspaperKeyFilter, new String[] { selection });

		} else {
			String sql = "UPDATE newspapers SET newspaper_is_deleted=1, newspaper_order=0 WHERE " + newspaperKeyFilter;
			database.execSQL(sql, new Object[] { selection });

		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	

	/**
	 * The three favorites queries share one filter: favorite flag 1 and deletion flag not 1.
	 */
	public Cursor getFavoritesSortedByName() {
		return database.query(NEWSPAPERS, new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }, "newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, KEY_NAME +" COLLATE NOCASE" );
	}

	/**
	 * Most-used rows come first, and ties fall back to name order.
	 */
	public Cursor getFavoritesSortedByUsage() {
		return database.query(
				NEWSPAPERS, (new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }),
				"newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, KEY_COUNTER+" DESC, newspaper_name" );
	}

	public Cursor getFavoritesSortedByOrder() {
		return database.query(
				NEWSPAPERS, (new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }),
				"newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, KEY_ORDER + " COLLATE NOCASE");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Column names of the newspapers table; the listing queries all project the same nine, leaving
	 * out KEY_ADDEDBY and KEY_IS_DELETED.
	 */
	public static final String _ID = "_id";
	public static final String KEY_NEWSPAPER_KEY = "newspaper_key";
	public static final String KEY_NAME = "newspaper_name";
	public static final String KEY_URL = "newspaper_url";
	public static final String KEY_WEB_URL = "newspaper_web_url";
	public static final String KEY_TYPE = "newspaper_type";
	public static final String KEY_COUNTER = "counter";
	public static final String KEY_ADDEDBY = "newspaper_addedby";
	public static final String KEY_IS_FAVORITE = "newspaper_is_favorite";
	public static final String KEY_IS_DELETED = "newspaper_is_deleted";
	public static final String KEY_ORDER = "newspaper_order";

	/**
	 * Gates the debug log calls in getNewspapersByType and insertDefaultNewspapers.
	 */
	private static final boolean DEBUG = true;

	private static final String NEWSPAPERS = "newspapers";

	/**
	 * The all-rows queries exclude only rows flagged deleted.
	 */
	public Cursor getAllSortedByName() {
		return database.query(NEWSPAPERS, new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }, "newspaper_is_deleted!=?", new String[] { "1" }, null, null, KEY_NAME + " COLLATE NOCASE" );
	}

	public Cursor getAllSortedByUsage() {
		return database.query(
				NEWSPAPERS, (new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }),
				"newspaper_is_deleted!=?", new String[] { "1" }, null, null, KEY_COUNTER+" DESC, newspaper_name" );
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		database = dbHelper.getWritableDatabase();
		// Every positioned row moves down one slot first, so a row inserted at position 1, as
		// importNewspapers does, lands on top without sharing a position.
		dbHelper.incrementOrdersAfter(database, 0);
		long rowID = database.insert(NEWSPAPERS, null, values);
		// SQLiteDatabase.insert reports failure as -1, which falls through to the SQLException; on
		// success the request URI itself is returned, not a per-row URI.
		if (rowID > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	public Cursor getAllSortedByOrder() {
		return database.query(NEWSPAPERS, new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }, "newspaper_is_deleted!=?", new String[] { "1" }, null, null, KEY_ORDER + " COLLATE NOCASE" );
	}

	/**
	 * type selects the row set: all, favorites, or any other value matched against the type
	 * column. Newspaper.sortMode then picks az for name, usage for count, and anything else for
	 * manual position.
	 */
	public Cursor getNewspapersByType(String type) {
		if (DEBUG) {
			Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + type);
		}
		if (type.equals("all")) {
			if  (Newspaper.sortMode.equals("az")) {
				return getAllSortedByName();
			} else if (Newspaper.sortMode.equals("usage")) {
				return getAllSortedByUsage();	
			} else {
				return getAllSortedByOrder();
			}
		} else if (type.equals("favorites")) {
			if  (Newspaper.sortMode.equals("az")) {
				return getFavoritesSortedByName();
			} else if (Newspaper.sortMode.equals("usage")) {
				return getFavoritesSortedByUsage();	
			} else {
				return getFavoritesSortedByOrder();
			}
		}
		String sortExp;
		if (Newspaper.sortMode.equals("az")) {
			sortExp = KEY_NAME + " COLLATE NOCASE";
		} else if (Newspaper.sortMode.equals("usage")) {
			sortExp = KEY_COUNTER+" DESC, newspaper_name" + " COLLATE NOCASE";
		} else {
			// Rows that share a position are ordered by name.
			sortExp = KEY_ORDER + ", " + KEY_NAME + " COLLATE NOCASE";
		}
		return database.query(NEWSPAPERS, new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_NAME, KEY_URL, KEY_WEB_URL,KEY_TYPE, KEY_COUNTER, KEY_IS_FAVORITE, KEY_ORDER }, KEY_IS_DELETED + "!=? AND " + KEY_TYPE + "=?", new String[] { "1", type }, null, null, sortExp);
	}

	

	/**
	 * Feeds the usage sort modes.
	 */
	public final void incrementCounter(String newspaper_key) {
		newspaper_key = escapeQuotes(newspaper_key);
		database.execSQL("UPDATE newspapers SET counter=counter+1 WHERE newspaper_key=? ", new Object[] { newspaper_key });
	}

	

	/**
	 * Expects a row for the key, because the cursor is read without checking whether moveToFirst
	 * found one. Only the exact value user in the added-by column counts as user-added; the
	 * seeding and import paths write app.
	 */
	public boolean isUserAdded(String newspaper_key) {
		boolean ret = false;
		Cursor newspapers = database.query(NEWSPAPERS, new String[] {
				KEY_NEWSPAPER_KEY, KEY_ADDEDBY }, KEY_NEWSPAPER_KEY + "=?",
				new String[] { newspaper_key }, null, null, null);
		newspapers.moveToFirst();
		String addedby = newspapers.getString(newspapers
				.getColumnIndex(KEY_ADDEDBY));
		if (addedby.equals("user")) {
			ret = true;
		}
		newspapers.close();
		return ret;
	}

	/**
	 * Uses the same filter as the favorites listings, so it tells whether getNewspapersByType with
	 * favorites would return any rows.
	 */
	public boolean hasFavorites() {
		boolean ret;
		Cursor cur = database.query(NEWSPAPERS, new String[] {KEY_NEWSPAPER_KEY}, "newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, null);
		if (cur.getCount()>=1) ret = true;
		else ret = false;
		cur.close();
		return ret;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is created here; each provider call opens the database itself.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	// Returns true if newspaperKey exists in the newspapers database and is deleted
	public boolean isDeletedNewspaper(String newspaperKey) {
		// Unlike existsNewspaper, matches only rows whose deletion flag is exactly 1.
		boolean ret = false;
		String whereClause = KEY_NEWSPAPER_KEY + "=? AND " + KEY_IS_DELETED + "=?";
		Cursor cur = database.query(NEWSPAPERS, new String[] { KEY_NEWSPAPER_KEY,
				KEY_NAME }, whereClause, new String[] { newspaperKey, "1" },
				null, null, null);
		if (cur.getCount()>0) {
			ret=true;
		} else {
			ret=false;
		}
		cur.close();
		return ret;
	}

	/**
	 * Finds the key regardless of the deletion flag, so importNewspapers combines it with
	 * isDeletedNewspaper to tell its three cases apart.
	 */
	public boolean existsNewspaper(String newspaperKey) {
		boolean ret = false;
		String whereClause = KEY_NEWSPAPER_KEY + "=?";
		Cursor cur = database.query(NEWSPAPERS, new String[] { KEY_NEWSPAPER_KEY,
				KEY_NAME }, whereClause, new String[] { newspaperKey },
				null, null, null);
		if (cur.getCount()>0) {
			ret=true;
		} else {
			ret=false;
		}
		cur.close();
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Passes projection, selection and sort straight to the table; setNotificationUri lets the
		// returned cursor's observers hear when notifyChange fires for the same URI.
		database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query(NEWSPAPERS, projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	public NewspapersDbAdapter open() {

		// Adapter-mode entry: it needs the Context given to the constructor and must run before
		// any helper method that touches database.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	

	

	public String escapeQuotes(String str) {
		return str.replace("'", "'");
	}

	public final void setFavorite(String newspaper_key, boolean favorite) {
		newspaper_key = escapeQuotes(newspaper_key);
		// Stores the flag as 1 or 0, matching the favorites filters that compare against 1.
		database.execSQL("UPDATE newspapers SET newspaper_is_favorite=" + (favorite ? 1 : 0) + " WHERE " + KEY_NEWSPAPER_KEY + "=? ", new Object[] { newspaper_key });
	}

	// action 1/2 moves a newspaper up/down, 3 updates it, 4 updates it and shifts all orders by one
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The action entry must be present and an Integer, or the unboxing fails; values outside 1
		// to 4 change nothing but still notify and return 1.
		int action = (Integer) values.get("action");
		if (action == 1) {
			database = dbHelper.getWritableDatabase();
			// For moves, the _ID entry is passed on as the newspaper key and KEY_ORDER as its
			// current position.
			int order = (Integer) values.get(KEY_ORDER);
			moveNewspaper((String) values.get(_ID), order, 1);
		} else if (action == 2) {
			database = dbHelper.getWritableDatabase();
			int order = (Integer) values.get(KEY_ORDER);
			moveNewspaper((String) values.get(_ID), order, 2);
		} else if (action == 3) {
			database = dbHelper.getReadableDatabase();
			// action is stripped before the remaining entries are written as columns, because the
			// table has no such column.
			values.remove("action");
			database.update(NEWSPAPERS, values, selection, selectionArgs);
		} else if (action == 4) {
			database = dbHelper.getReadableDatabase();
			values.remove("action");
			// Shifting first lets values carrying position 1 put the row on top without sharing a
			// position. The restored row keeps its flagged position 0 during the shift, since only
			// positions above 0 move.
			dbHelper.incrementOrdersAfter(database, 0);
			database.update(NEWSPAPERS, values, selection, selectionArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	// Closes the gap in the orders left by the given newspaper
	public void compactOrderAfterRemoval(String newspaper_key) {
		// If the row holds the top position nothing moves; otherwise every higher position drops
		// by one. With positions 1 to 5 and the row at 3, rows 4 and 5 become 3 and 4.
		int max = getMaxOrder();
		String sql = "SELECT newspaper_order FROM newspapers WHERE " + KEY_NEWSPAPER_KEY + "=?";
		SQLiteStatement st = database.compileStatement(sql);
		st.bindString(1, newspaper_key);
		// simpleQueryForLong throws SQLiteDoneException when no row matches the key.
		long order = st.simpleQueryForLong();
		st.close();
		if (order < max) {
			database.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + order + " ");
		}
	}

	/**
	 * Owns the schema: creation seeds and numbers the built-in rows, upgrade rebuilds them while
	 * keeping per-row state, and the order helpers shift positions on whatever database they are
	 * given.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		

		private static final String DATABASE_TABLE = "newspapers";
		private static final String DATABASE_NAME = "newspapersdata.db";
		/**
		 * Raising this value makes the platform call onUpgrade on existing installs, which
		 * rebuilds the built-in rows from newspaperData.
		 */
		private static final int DATABASE_VERSION = 59;
		/**
		 * Every text column is not null, while the flags, position and counter columns accept
		 * null.
		 */
		private static final String DATABASE_CREATE = "create table "
				+ DATABASE_TABLE + " (_id integer primary key autoincrement, "
				+ KEY_NEWSPAPER_KEY + " text not null, " + KEY_NAME + " text not null, "
				+ KEY_URL + " text not null, " + KEY_WEB_URL + " text not null, "
				+ KEY_TYPE + " text not null, " + KEY_IS_FAVORITE + " integer, "
				+ KEY_IS_DELETED + " integer, " + KEY_ORDER + " integer, "
				+ KEY_ADDEDBY + " text not null, " + KEY_COUNTER + " INTEGER);";

		/**
		 * Each row holds key, display name, url, web url and type. The key links a row to the
		 * state kept across upgrades, so changing a key resets that entry's counter, position,
		 * favorite and deletion flag.
		 */
		public final String[][] newspaperData = {
				{ "0223", "0223", "https://www.0223.com.ar", "https://www.0223.com.ar", "news" },
				{ "airedesantafe", "Aire de Santa Fe", "https://www.airedesantafe.com.ar", "https://www.airedesantafe.com.ar", "news" },
				{ "ambito", "Ambito Financiero", "https://www.ambito.com", "https://www.ambito.com", "news" },
				{ "cadena3", "Cadena 3", "https://www.cadena3.com", "https://www.cadena3.com", "news" },
				{ "canchallena", "Canchallena", "https://www.lanacion.com.ar/deportes", "https://www.lanacion.com.ar/deportes", "sport" },
				{ "chequeado", "Chequeado", "https://chequeado.com", "https://chequeado.com", "news" },
				{ "ciudad", "Ciudad", "https://m.ciudad.com.ar", "https://www.ciudad.com.ar", "news" },
				{ "clarin", "Clarín", "https://www.clarin.com", "https://www.clarin.com", "news" },
				{ "cnet", "CNET", "https://www.cnet.com/es/", "https://www.cnet.com/es/", "tech" },
				{ "bae", "BAE Negocios", "https://www.baenegocios.com", "https://www.baenegocios.com", "news" },
				{ "26noticias", "Diario 26", "https://www.diario26.com", "https://www.diario26.com", "news" },
				{ "diariocronica", "Diario Cronica", "https://diariocronica.com.ar", "https://diariocronica.com.ar", "news" },
				{ "diariodecuyo", "Diario de Cuyo", "https://www.diariodecuyo.com.ar", "https://www.diariodecuyo.com.ar", "news" },
				{ "lacapitalmdp", "Diario La Capital", "https://www.lacapitalmdp.com", "https://www.lacapitalmdp.com", "news" },
				{ "lamananaonline", "Diario La Mañana", "http://lamañanaonline.com.ar/m/", "http://lamañanaonline.com.ar", "news" },
				{ "diarionecochea", "Diario Necochea", "https://www.diarionecochea.com", "https://www.diarionecochea.com", "news" },
				{ "diariopopular", "Diario Popular", "https://www.diariopopular.com.ar", "https://www.diariopopular.com.ar", "news" },
				{ "diarioregistrado", "Diario Registrado", "https://www.diarioregistrado.com", "https://www.diarioregistrado.com", "news" },
				{ "diariouno", "Diario Uno", "https://www.diariouno.com.ar", "https://www.diariouno.com.ar", "news" },
				{ "diarioveloz", "Diario Veloz", "http://m.diarioveloz.com", "http://www.diarioveloz.com", "news" },
				{ "cronista", "El Cronista", "https://www.cronista.com", "https://www.cronista.com", "news" },
				{ "eldestapeweb", "El Destape", "https://www.eldestapeweb.com", "https://www.eldestapeweb.com", "news" },
				{ "eldia", "El Día ", "https://www.eldia.com", "https://www.eldia.com", "news" },
				{ "eldiariodelarepublica", "El Diario de la Republica", "https://www.eldiariodelarepublica.com", "https://www.eldiariodelarepublica.com", "news" },
				{ "elgrafico", "El Gráfico", "https://www.elgrafico.com.ar", "https://www.elgrafico.com.ar", "sport" },
				{ "ellitoral", "El Litoral", "https://m.ellitoral.com", "https://www.ellitoral.com", "news" },
				{ "elonce", "El Once", "https://www.elonce.com", "https://www.elonce.com", "news" },
				{ "elpatagonico", "El Patagonico", "https://www.elpatagonico.com", "https://www.elpatagonico.com", "news" },
				{ "elpopular", "El Popular", "http://www.elpopular.com.ar", "http://www.elpopular.com.ar", "news" },
				{ "elsol", "El Sol", "https://www.elsol.com.ar", "https://www.elsol.com.ar", "news" },
				{ "eltribunojujuy", "El Tribuno Jujuy", "https://www.eltribuno.com/jujuy", "https://www.eltribuno.com/jujuy", "news" },
				{ "eltribunosalta", "El Tribuno Salta", "https://www.eltribuno.com/salta", "https://www.eltribuno.com/salta", "news" },
				{ "engadget", "Engadget", "https://www.engadget.com", "https://www.engadget.com", "tech" },
				{ "enorsai", "En Orsai", "http://www.enorsai.com.ar", "http://www.enorsai.com.ar", "news" },
				{ "espn", "ESPN", "https://www.espn.com.ar", "https://www.espn.com.ar", "sport" },
				{ "gizmodo", "Gizmodo", "https://es.gizmodo.com", "https://es.gizmodo.com", "tech" },
				{ "krone", "Google News", "https://news.google.com.ar", "https://news.google.com.ar", "news" },
				{ "infobae", "Infobae", "https://www.infobae.com/?noredirect", "https://www.infobae.com/?noredirect", "news" },
				{ "infonews", "Infonews", "http://m.infonews.com/infonews/", "http://www.infonews.com", "news" },
				{ "infotechnology", "Infotechnology", "https://www.infotechnology.com", "https://www.infotechnology.com", "tech" },
				{ "lacapital", "La Capital", "https://m.lacapital.com.ar", "https://www.lacapital.com.ar", "news" },
				{ "lagaceta", "La Gaceta", "http://www.lagaceta.com.ar", "http://www.lagaceta.com.ar", "news" },
				{ "lanacion", "La Nación", "https://www.lanacion.com.ar", "https://www.lanacion.com.ar", "news" },
				{ "lmneuquen", "LM Neuquén", "https://www.lmneuquen.com", "https://www.lmneuquen.com", "news" },
				{ "lanueva", "La Nueva Provincia", "https://www.lanueva.com", "https://www.lanueva.com", "news" },
				{ "lavoz", "La Voz", "https://m.lavoz.com.ar", "https://www.lavoz.com.ar", "news" },
				{ "loogic", "Loogic", "https://loogic.com", "https://loogic.com", "tech" },
				{ "losandes", "Los Andes", "https://www.losandes.com.ar", "https://www.losandes.com.ar", "news" },
				{ "mdzol", "MDZ", "https://www.mdzol.com", "https://www.mdzol.com", "news" },
				{ "minutouno", "Minutouno", "https://m.minutouno.com", "https://www.minutouno.com", "news" },
				{ "mundod", "MundoD", "https://mundod.lavoz.com.ar", "https://mundod.lavoz.com.ar", "sport" },
				{ "ole", "Ole", "https://www.ole.com.ar", "https://www.ole.com.ar", "sport" },
				{ "pagina", "Página12", "https://www.pagina12.com.ar", "https://www.pagina12.com.ar", "news" },
				{ "paginapolitica", "Página Política", "https://www.paginapolitica.com", "https://www.paginapolitica.com", "news" },
				{ "perfil", "Perfil", "https://www.perfil.com", "https://www.perfil.com", "news" },
				{ "primiciasya", "Primicias Ya", "https://www.primiciasya.com", "https://www.primiciasya.com", "news" },
				{ "rionegro", "Rio Negro", "https://www.rionegro.com.ar", "https://www.rionegro.com.ar", "news" },
				{ "rosario3", "Rosario3", "https://www.rosario3.com", "https://www.rosario3.com", "news" },
				{ "telefenoticias", "Telefe Noticias", "https://telefenoticias.com.ar", "https://telefenoticias.com.ar", "news" },
				{ "todojujuy", "Todo Jujuy", "https://www.todojujuy.com", "https://www.todojujuy.com", "news" },
				{ "tn", "Todo Noticias", "https://tn.com.ar", "https://tn.com.ar", "news" },
				{ "tycsports", "TyC Sports", "https://www.tycsports.com", "https://www.tycsports.com", "sport" },
				{ "unoentrerios", "Uno Entre Ríos", "https://www.unoentrerios.com.ar", "https://www.unoentrerios.com.ar", "news" },
				{ "unosantafe", "Uno Santafe", "https://www.unosantafe.com.ar", "https://www.unosantafe.com.ar", "news" },
				{ "urgente24", "Urgente24", "https://www.urgente24.com", "https://www.urgente24.com", "news" },
				{ "wwwhatsnew", "WWWhats new", "https://wwwhatsnew.com", "https://wwwhatsnew.com", "tech" } 
		};


		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Returns the new row id, or -1 when the insert fails.
		 */
		public static long insertNewspaper(SQLiteDatabase db, String key, String name, String url, String weburl, String type, String addedby, int counter, int order, int isFavorite, int isDeleted) {
			key = escapeQuotes(key);
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NEWSPAPER_KEY, key);
			initialValues.put(KEY_NAME, name);
			initialValues.put(KEY_URL, url);
			initialValues.put(KEY_WEB_URL, weburl);
			initialValues.put(KEY_TYPE, type);
			initialValues.put(KEY_ADDEDBY, addedby); //default = app
			initialValues.put(KEY_COUNTER, counter); //default = 0 
			initialValues.put(KEY_ORDER, order); //default = 9999
			initialValues.put(KEY_IS_FAVORITE, isFavorite); //default = 0
			initialValues.put(KEY_IS_DELETED, isDeleted); //default = 0
			return db.insert(NEWSPAPERS, null, initialValues);
		}

		/**
		 * Narrowed with longToInt; throws when the key has no row.
		 */
		private int getOrder(SQLiteDatabase db, String key) {
			String sql = "SELECT " + KEY_ORDER + " FROM " + NEWSPAPERS + " WHERE " + KEY_NEWSPAPER_KEY + " = ?";
			SQLiteStatement st = db.compileStatement(sql);
			st.bindString(1, key);
			long order = st.simpleQueryForLong();
			st.close();
			return longToInt(order);
		}

		public static String escapeQuotes(String str) {
			return str.replace("'", "'");
		}

		/**
		 * A null counters map means a fresh install, where every row gets counter 0, position
		 * 9999, not favorite and not deleted. Otherwise a key found in the counters map takes its
		 * saved values from all four maps, which onUpgrade fills together for the same keys.
		 */
		public void insertDefaultNewspapers(SQLiteDatabase db, Map<String, Integer> newspaperCounters, Map<String, Integer> newspaperOrders, Map<String, Integer> newspaperDeleted, Map<String, Integer> newspaperFavorites) {
			String[] row;
			int counter = 0;
			int order = 9999;
			int isFavorite = 0;
			int isDeleted = 0;
			// The try wraps the whole loop, so an exception stops seeding at that row and later
			// rows are not inserted; the exception is only printed.
			try {
				for (int i = 0; i < newspaperData.length; i++) {
					row = newspaperData[i];
					String key = row[0];
					String name = row[1];
					String url = row[2];
					String web_url = row[3];
					String type = row[4];
					if ((newspaperCounters != null) && (newspaperCounters.get(key) != null)) {
						counter = newspaperCounters.get(key);
						order = newspaperOrders.get(key);
						isFavorite = newspaperFavorites.get(key);
						isDeleted = newspaperDeleted.get(key);
					} else { //Do not import favorites/deleted/order if not updating
						counter = 0;
						order = 9999;
						isDeleted = 0;
						isFavorite = 0;
					}
					if (DEBUG) {
						Log.d("NewspapersDbAdapter", "bulkInsert: " + key + "|" + name+ "|" + url+ "|" + web_url + "|" + type + "|app|"+counter+"|"+isFavorite+"|"+isDeleted);
					}
					if (!(Build.VERSION.RELEASE.equals("4.2.1") && (key.equals("sondakika")))) {
						insertNewspaper(db, key, name, url, web_url, type, "app", counter, order, isFavorite, isDeleted);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Numbers every row from 1 by case-insensitive name, flagged ones included; onCreate runs
		 * it so the 9999 placeholders become 1 to n.
		 */
		public void renumberByName(SQLiteDatabase db) {
			int number;
			Cursor newspapers = db.query(NEWSPAPERS, new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_ORDER }, null, null, null, null, KEY_NAME +" COLLATE NOCASE" );
			if  (newspapers.moveToFirst()) {
				number=1;
				do {
					String sql = "UPDATE newspapers SET newspaper_order="+number+" WHERE " + KEY_NEWSPAPER_KEY + "=? ";
					db.execSQL(sql, new Object[] { newspapers.getString(1) });
					number++;
				} while (newspapers.moveToNext());
			}
			newspapers.close();
		}
		
		/**
		 * Keeps the existing relative order and squeezes it to 1 to n; rows still at 9999, which
		 * are new after an upgrade, follow in name order.
		 */
		public void renumberByOrder(SQLiteDatabase db) {
			int number;
			Cursor newspapers = db.query(NEWSPAPERS, new String[] { _ID, KEY_NEWSPAPER_KEY, KEY_ORDER }, null, null, null, null, KEY_ORDER + ", " + KEY_NAME +" COLLATE NOCASE" );
			if  (newspapers.moveToFirst()) {
				number=1;
				do {
					String sql = "UPDATE newspapers SET newspaper_order="+number+" WHERE " + KEY_NEWSPAPER_KEY + "=? ";
					db.execSQL(sql, new Object[] { newspapers.getString(1) });
					number++;
				} while (newspapers.moveToNext());
			}
			newspapers.close();
		}

		
		
		/**
		 * Shifts every position above the given one; callers pass 0, which moves all positioned
		 * rows and leaves flagged rows at 0.
		 */
		public void incrementOrdersAfter(SQLiteDatabase db, int newspaper_order) {
			String sql = "UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>" + newspaper_order;
			db.execSQL(sql);
		}
		
		
		/**
		 * Reads the key's position first, so it must run before the row is deleted.
		 */
		public void decrementOrdersAfter(SQLiteDatabase db, String newspaper_key) {
			String sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + getOrder(db, newspaper_key);
			db.execSQL(sql);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("NewspapersDbAdapter", "onCreate: " + DATABASE_CREATE + ", version:" + db.getVersion());
			db.execSQL(DATABASE_CREATE);
			insertDefaultNewspapers(db,null,null,null,null);
			renumberByName(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("NewspapersDbAdapter", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Each block applies to every older version, so a very old database passes through all
			// of them in order.
			if (oldVersion <= 7) {
				db.execSQL("ALTER TABLE newspapers ADD newspaper_is_favorite integer");
				db.execSQL("ALTER TABLE newspapers ADD newspaper_web_url text");
				db.execSQL("ALTER TABLE newspapers ADD newspaper_is_deleted integer");
				// Existing rows get their url copied as the web url, and user rows become visible
				// favorites.
				db.execSQL("UPDATE newspapers SET newspaper_web_url = newspaper_url");
				db.execSQL("UPDATE newspapers SET newspaper_is_favorite=1, newspaper_is_deleted=0 WHERE newspaper_addedby='user'");
			}
			if (oldVersion <= 8) {
				db.execSQL("ALTER TABLE newspapers ADD newspaper_order integer");
				
			}
			if (oldVersion <= 9) {
				db.execSQL("UPDATE newspapers SET newspaper_key = REPLACE(newspaper_key,\"'\",'`')");
				db.execSQL("UPDATE newspapers SET newspaper_name = REPLACE(newspaper_name,\"'\",'`')");		
			}
			// Per-row state of the built-in rows, keyed by newspaper key, captured before those
			// rows are deleted and reinserted.
			Map<String, Integer> newspaperCounters = new HashMap<String, Integer>();
			Map<String, Integer> newspaperOrders = new HashMap<String, Integer>();
			Map<String, Integer> newspaperFavorites = new HashMap<String, Integer>();
			Map<String, Integer> newspaperDeleted = new HashMap<String, Integer>();
			Cursor rssList = db.query("newspapers",
					new String[] { _ID, "newspaper_key", "newspaper_name", "newspaper_url",
							"newspaper_type", "newspaper_is_favorite",
							"newspaper_addedby", "counter", "newspaper_is_deleted", "newspaper_order"},
					"newspaper_addedby='app'", null, null, null, null);
			if (rssList.moveToFirst()) {
				do {
					String newspaper_key = rssList.getString(1);
					int counterValue = rssList.getInt(7);
					// Column indexes follow the projection: 1 is the key, 5 favorite, 7 counter, 8
					// deleted and 9 order.
					int orderValue = rssList.getInt(9);
					int deletedValue = rssList.getInt(8);
					int favoriteValue = rssList.getInt(5);
					
					// Databases from version 19 or earlier lose their built-in favorites.
					if (oldVersion <= 19) {
						favoriteValue = 0;
					}
					newspaperCounters.put(newspaper_key, counterValue);
					newspaperOrders.put(newspaper_key, orderValue);
					newspaperDeleted.put(newspaper_key, deletedValue);
					newspaperFavorites.put(newspaper_key, favoriteValue);
				} while (rssList.moveToNext());
			}
			rssList.close();

			// User-added rows survive; only built-in rows are replaced by the current
			// newspaperData.
			db.execSQL("DELETE FROM newspapers WHERE newspaper_addedby='app'");
			insertDefaultNewspapers(db, newspaperCounters, newspaperOrders, newspaperDeleted, newspaperFavorites);
			// Keys missing from the snapshot were inserted at 9999 and end up after all kept rows.
			renumberByOrder(db);
		}
	}
			
	/**
	 * Each list entry is a comma-separated run of field=value pairs naming table columns. A value
	 * cannot contain a comma, and a token without = throws. Returns the names of the rows inserted
	 * or restored, joined by commas.
	 */
	public final String importNewspapers(Activity activity, ArrayList<String> toBeImported) {
		String newly = "";
		String where = "";
		String[] whereArgs = null;
		//Get all data
		for (int i = 0; i < toBeImported.size(); i++) {
			ContentValues values = new ContentValues();
			String tockens = toBeImported.get(i);
			StringTokenizer st3 = new StringTokenizer(tockens, ",");
			String sql, fields, vals;
			sql = "UPDATE newspapers SET ";
			fields = "";
			vals = "";
			boolean exists = false;
			boolean disabled = false;
			while (st3.hasMoreTokens()) {
				String tocken2 = st3.nextToken();
				String[] tockens2 = tocken2.split("=",2);
				String field = tockens2[0];
				String val = tockens2[1];
				values.put(field, val);
				// exists and disabled hold only for pairs after the key pair; pairs read before it
				// are handled as if the newspaper were new.
				if (field.equals(KEY_NEWSPAPER_KEY)) { //Check is newspaper in db
					exists = existsNewspaper(val);
					disabled = isDeletedNewspaper(val);	
					where = field + "=?";
					whereArgs = new String[] { val };
				}
				if (!disabled & exists) {
					sql = sql + field + "='" + val + "',";
				} else {
					fields = fields + field + ",";
					vals = vals + "'" + val + "',";
					if (field.equals(KEY_NAME)) {
						// Names enter the returned list only on the branch for new or restored
						// rows.
						newly += val + ", ";
					}
				}	
			} //All fields are read, update or insert the newspaper
			
			// Active row: action 3 overwrites its columns with the imported values and clears the
			// deletion flag.
			if (!disabled & exists) { //Already in db, deleted is set to 0
				values.put(KEY_IS_DELETED, 0);
				values.put("action", 3);
				activity.getContentResolver().update(DATABASE_URI, values,
						where, whereArgs);
			} else if (exists & disabled) {
				values.put(KEY_IS_DELETED, 0);
				values.put("action", 4);
				values.put(KEY_ORDER, 1);
				activity.getContentResolver().update(DATABASE_URI, values,
						where, whereArgs);
			} else { // Doesn't exists in db
				fields = fields + "newspaper_addedby,newspaper_is_favorite,newspaper_is_deleted";
				vals = vals + "'app',1,0";
				sql = "INSERT INTO newspapers (" + fields + ") VALUES (" + vals
						+ ")";
				values.put(KEY_ADDEDBY, "app");
				values.put(KEY_COUNTER, 0);
				values.put(KEY_IS_FAVORITE, 1);
				values.put(KEY_IS_DELETED, 0);
				values.put(KEY_ORDER, 1);
				activity.getContentResolver().insert(DATABASE_URI, values);
			}
		}
		
		// With names A and B the text is "A, B, ", trim leaves "A, B," and the substring cuts the
		// final comma.
		newly = newly.trim();
		
		if (newly.length() > 0) { //If any newspaper is imported remove the trailing comma
			newly = newly.substring(0,newly.length()-1);
		}
		return newly;
		
	}

	
}
