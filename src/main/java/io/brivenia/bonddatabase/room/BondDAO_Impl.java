/*
 * Stores and reads app data in a Room database through seven tables whose payloads are mostly JSON
 * strings keyed by bond, widget, home or contact ids. The constructor builds one reusable insert
 * adapter per entity and one shared delete statement per delete query, all tied to the same
 * RoomDatabase held in __db. Writes bind values into those statements and run inside a transaction
 * that commits only if the statement completes without throwing. Reads either run at once on the
 * calling thread and return a snapshot, or are wrapped in RxJava Flowable or Single sources that
 * run the query on subscription. Flowable reads also run it again whenever a listed table changes.
 * Cursor rows are copied into new entity objects, with SQL NULL becoming Java null and AppEvent
 * dates passing through DateConverters.
 */
package io.brivenia.bonddatabase.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.brivenia.bonddatabase.converters.DateConverters;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BondDAO_Impl implements BondDAO {
  // Single database handle shared by every adapter and statement below. Each public method also
  // uses it to open and close its own transaction or to run its query.
  private final RoomDatabase __db;

  // This adapter and the six after it each hold an INSERT OR REPLACE for one entity table. The
  // adapter keeps its compiled statement for reuse, so each insert method only binds values and
  // executes.
  private final EntityInsertionAdapter<BondDBEntity> __insertionAdapterOfBondDBEntity;

  private final EntityInsertionAdapter<TokenDBEntity> __insertionAdapterOfTokenDBEntity;

  private final EntityInsertionAdapter<WidgetDBEntity> __insertionAdapterOfWidgetDBEntity;

  private final EntityInsertionAdapter<AppEventDBEntity> __insertionAdapterOfAppEventDBEntity;

  private final EntityInsertionAdapter<DeviceAssetsProfileDBEntity> __insertionAdapterOfDeviceAssetsProfileDBEntity;

  private final EntityInsertionAdapter<HomeDBEntity> __insertionAdapterOfHomeDBEntity;

  private final EntityInsertionAdapter<BusinessContactDBEntity> __insertionAdapterOfBusinessContactDBEntity;

  // This statement and the seven after it are SharedSQLiteStatement instances. acquire() hands out
  // the cached compiled statement, and release() must follow every acquire so the next delete of
  // that kind can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBond;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllBonds;

  private final SharedSQLiteStatement __preparedStmtOfDeleteToken;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllTokens;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWidget;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAssetsProfiles;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllHomes;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBusinessContact;

  // Used only for AppEventDBEntity.date, in both directions: dateToTimestamp when inserting and
  // fromTimestamp when reading. It is created here in a field, which fits with
  // getRequiredConverters returning an empty list.
  private final DateConverters __dateConverters = new DateConverters();

  // Only builds the adapters and statements. Their SQL is compiled later, the first time a public
  // method acquires one, so constructing this class does no database I/O.
  public BondDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBondDBEntity = new EntityInsertionAdapter<BondDBEntity>(__db) {
      @Override
      protected String createQuery() {
        // If the new row conflicts with a unique or primary-key constraint, SQLite removes the
        // stored row and inserts this one. Inserting an existing bond therefore overwrites all
        // three columns instead of failing; the other six adapters behave the same way.
        return "INSERT OR REPLACE INTO `BondDBEntity` (`bondID`,`json_bond_shadow`,`home_id`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, BondDBEntity value) {
        // Placeholders are 1-based and follow the column list: 1 bondID, 2 json_bond_shadow, 3
        // home_id. A null getter value is bound as SQL NULL, and whether the table accepts it
        // depends on its column constraints.
        if (value.getBondID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBondID());
        }
        if (value.getJsonBondShadow() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJsonBondShadow());
        }
        if (value.getHomeID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHomeID());
        }
      }
    };
    // Token rows carry the bond's bondID text, which both deleteToken and getTokenSync filter on.
    this.__insertionAdapterOfTokenDBEntity = new EntityInsertionAdapter<TokenDBEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `TokenDBEntity` (`bondID`,`token`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TokenDBEntity value) {
        if (value.getBondID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBondID());
        }
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getToken());
        }
      }
    };
    this.__insertionAdapterOfWidgetDBEntity = new EntityInsertionAdapter<WidgetDBEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `WidgetDBEntity` (`widgetID`,`json_widget_configuration`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, WidgetDBEntity value) {
        // widgetID is bound with no null check, as a 64-bit integer. BusinessContactDBEntity.id
        // below is bound the same way.
        stmt.bindLong(1, value.getWidgetID());
        if (value.getWidgetConfigurationJson() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWidgetConfigurationJson());
        }
      }
    };
    // Four columns are written. The date is not stored as a Date but as the Long returned by
    // DateConverters.
    this.__insertionAdapterOfAppEventDBEntity = new EntityInsertionAdapter<AppEventDBEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `AppEventDBEntity` (`id`,`type`,`date`,`app_event_entry`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, AppEventDBEntity value) {
        // Unlike the widget and contact ids, this id is nullable. A null id is bound as SQL NULL,
        // and what the table stores then depends on its schema.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        final Long _tmp;
        // The converter runs before binding so that its result can be checked. A null result
        // becomes SQL NULL in column 3, and any other value is bound as a long.
        _tmp = __dateConverters.dateToTimestamp(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getAppEventEntry() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAppEventEntry());
        }
      }
    };
    // Assets profiles are written under the bond_id column, which fetchAssetsProfile filters on.
    // The spelling differs from BondDBEntity's bondID, so any new query must use the matching
    // column name.
    this.__insertionAdapterOfDeviceAssetsProfileDBEntity = new EntityInsertionAdapter<DeviceAssetsProfileDBEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `DeviceAssetsProfileDBEntity` (`bond_id`,`json_assets_profile`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceAssetsProfileDBEntity value) {
        if (value.getBondID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBondID());
        }
        if (value.getJsonAssetsProfile() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJsonAssetsProfile());
        }
      }
    };
    // Home rows pair homeId with a JSON string. In this class they are read back only by
    // fetchAllHomesSync and removed only by deleteAllHomes.
    this.__insertionAdapterOfHomeDBEntity = new EntityInsertionAdapter<HomeDBEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `HomeDBEntity` (`homeId`,`json_home`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, HomeDBEntity value) {
        if (value.getHomeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHomeId());
        }
        if (value.getJsonHome() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJsonHome());
        }
      }
    };
    // Contacts are replaced on conflict like the other tables. getBusinessContactSync reads one
    // back by this id.
    this.__insertionAdapterOfBusinessContactDBEntity = new EntityInsertionAdapter<BusinessContactDBEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `BusinessContactDBEntity` (`id`,`json_contact`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, BusinessContactDBEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getJsonContact() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJsonContact());
        }
      }
    };
    // Removes the rows whose bondID equals the single bound argument, which deleteBond supplies.
    this.__preparedStmtOfDeleteBond = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BondDBEntity WHERE bondID = ?";
        return _query;
      }
    };
    // There is no WHERE clause, so this empties BondDBEntity. Tokens, assets profiles and homes
    // for those bonds are left in their own tables.
    this.__preparedStmtOfDeleteAllBonds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BondDBEntity";
        return _query;
      }
    };
    // Removes only token rows for the bound bondID; the bond row itself stays.
    this.__preparedStmtOfDeleteToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TokenDBEntity WHERE bondID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllTokens = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TokenDBEntity";
        return _query;
      }
    };
    // The widget id is bound as an integer argument by deleteWidget.
    this.__preparedStmtOfDeleteWidget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WidgetDBEntity WHERE widgetID = ?";
        return _query;
      }
    };
    // Unfiltered: removes every assets profile for every bond.
    this.__preparedStmtOfDeleteAllAssetsProfiles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DeviceAssetsProfileDBEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllHomes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM HomeDBEntity";
        return _query;
      }
    };
    // This query has no WHERE clause and takes no argument, so deleteBusinessContact removes every
    // row of BusinessContactDBEntity, not one chosen contact.
    this.__preparedStmtOfDeleteBusinessContact = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BusinessContactDBEntity";
        return _query;
      }
    };
  }

  // Every insert method follows the same order: guard, begin, insert, mark successful, end. If
  // insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally block
  // rolls the write back.
  @Override
  public void insertBond(final BondDBEntity bondEntity) {
    // Throws if this thread is inside a suspending coroutine transaction, where blocking DAO calls
    // like this one are not allowed.
    __db.assertNotSuspendingTransaction();
    // Android SQLite transactions nest. If the caller already has one open, this insert joins it
    // and commits only when the outer transaction does.
    __db.beginTransaction();
    try {
      // The adapter acquires its cached statement, fills the placeholders through bind(), executes
      // the INSERT OR REPLACE and releases the statement again.
      __insertionAdapterOfBondDBEntity.insert(bondEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertToken(final TokenDBEntity tokenEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTokenDBEntity.insert(tokenEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertWidget(final WidgetDBEntity widgetDBEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWidgetDBEntity.insert(widgetDBEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The adapter calls dateToTimestamp during bind, inside this transaction, so an exception from
  // the converter rolls back like any other failed insert.
  @Override
  public void insertAppEventEntry(final AppEventDBEntity openDBEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppEventDBEntity.insert(openDBEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAssetsProfile(final DeviceAssetsProfileDBEntity deviceAssetsProfileDBEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceAssetsProfileDBEntity.insert(deviceAssetsProfileDBEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertHome(final HomeDBEntity homeEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHomeDBEntity.insert(homeEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBusinessContact(final BusinessContactDBEntity contactEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBusinessContactDBEntity.insert(contactEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows executeUpdateDelete reports, which is 0 when no bond has that id. A
  // null bondID is bound as NULL, and because bondID = NULL is never true in SQL, a null argument
  // deletes nothing and returns 0.
  @Override
  public int deleteBond(final String bondID) {
    __db.assertNotSuspendingTransaction();
    // acquire() hands back the shared compiled statement for this query. The outer finally below
    // returns it so the next deleteBond can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBond.acquire();
    int _argIndex = 1;
    if (bondID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, bondID);
    }
    // The two nested finally blocks fix the order on success and on failure: the transaction is
    // ended first, then the statement is released.
    try {
      __db.beginTransaction();
      try {
        // The count is captured before committing. If executeUpdateDelete throws, the transaction
        // rolls back and the exception propagates instead of a count.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBond.release(_stmt);
    }
  }

  // Example: with three bonds stored this returns 3 and leaves the table empty, and calling it
  // again returns 0. Rows in the other tables are untouched.
  @Override
  public int deleteAllBonds() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllBonds.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllBonds.release(_stmt);
    }
  }

  // Same structure as deleteBond, but against TokenDBEntity. It returns how many token rows
  // matched, with 0 for a null or unknown bondID.
  @Override
  public int deleteToken(final String bondID) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteToken.acquire();
    int _argIndex = 1;
    if (bondID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, bondID);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteToken.release(_stmt);
    }
  }

  @Override
  public int deleteAllTokens() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllTokens.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllTokens.release(_stmt);
    }
  }

  // widgetID is an int, so there is no null branch. For example, 42 is bound as 42L, and the
  // result is the number of widget rows that had that id, or 0 if none did.
  @Override
  public int deleteWidget(final int widgetID) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWidget.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, widgetID);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteWidget.release(_stmt);
    }
  }

  // Unfiltered delete; the return value is the number of profiles that were stored.
  @Override
  public int deleteAllAssetsProfiles() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAssetsProfiles.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllAssetsProfiles.release(_stmt);
    }
  }

  // Unfiltered delete of every home row. Bonds keep their home_id values, since BondDBEntity is
  // not touched here.
  @Override
  public int deleteAllHomes() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllHomes.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllHomes.release(_stmt);
    }
  }

  // Takes no argument and runs the unfiltered delete, so the result is the total number of
  // contacts that were stored; for example, 2 if two rows existed.
  @Override
  public int deleteBusinessContact() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBusinessContact.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBusinessContact.release(_stmt);
    }
  }

  // Returns a stream rather than a snapshot. The query runs on subscription and again each time
  // Room reports a change to BondDBEntity, emitting a fresh list every time, including an empty
  // list when the table is empty.
  @Override
  public Flowable<List<BondDBEntity>> fetchAllBonds() {
    final String _sql = "SELECT * FROM BondDBEntity";
    // Takes a pooled query object with no argument slots. It is kept for the life of the Flowable,
    // because the query may run many times, and is only released in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means each run is not wrapped in a transaction. The table array names the tables whose
    // changes trigger a new run.
    return RxRoom.createFlowable(__db, false, new String[]{"BondDBEntity"}, new Callable<List<BondDBEntity>>() {
      @Override
      public List<BondDBEntity> call() throws Exception {
        // Runs the query with no cancellation signal. The false flag leaves the cursor as returned
        // instead of copying it into memory first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run and reused for every row.
          // getColumnIndexOrThrow throws if the result has no such column, for example after that
          // column is renamed in the schema.
          final int _cursorIndexOfBondID = CursorUtil.getColumnIndexOrThrow(_cursor, "bondID");
          final int _cursorIndexOfJsonBondShadow = CursorUtil.getColumnIndexOrThrow(_cursor, "json_bond_shadow");
          final int _cursorIndexOfHomeID = CursorUtil.getColumnIndexOrThrow(_cursor, "home_id");
          // getCount pre-sizes the list. The result holds exactly one entity per cursor row, in
          // the order the cursor returns them.
          final List<BondDBEntity> _result = new ArrayList<BondDBEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BondDBEntity _item;
            final String _tmpBondID;
            // SQL NULL in any column becomes a null String in the entity, matching how nulls are
            // bound on insert.
            if (_cursor.isNull(_cursorIndexOfBondID)) {
              _tmpBondID = null;
            } else {
              _tmpBondID = _cursor.getString(_cursorIndexOfBondID);
            }
            final String _tmpJsonBondShadow;
            if (_cursor.isNull(_cursorIndexOfJsonBondShadow)) {
              _tmpJsonBondShadow = null;
            } else {
              _tmpJsonBondShadow = _cursor.getString(_cursorIndexOfJsonBondShadow);
            }
            final String _tmpHomeID;
            if (_cursor.isNull(_cursorIndexOfHomeID)) {
              _tmpHomeID = null;
            } else {
              _tmpHomeID = _cursor.getString(_cursorIndexOfHomeID);
            }
            // The argument order (id, JSON shadow, home id) must match BondDBEntity's constructor.
            // Swapping two of these String arguments would still compile but fill the wrong
            // fields.
            _item = new BondDBEntity(_tmpBondID,_tmpJsonBondShadow,_tmpHomeID);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, while the pooled _statement stays open for the
          // next run.
          _cursor.close();
        }
      }

      // Runs when the garbage collector reclaims this Callable and returns the pooled query to
      // Room. Until then that query object stays out of the pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits a list, not one bond: an empty list when no row has this bondID. It emits again after
  // any change to BondDBEntity, even a change to other bonds.
  @Override
  public Flowable<List<BondDBEntity>> fetchBond(final String bondID) {
    final String _sql = "SELECT * FROM BondDBEntity WHERE bondID = ?";
    // The argument is bound once, before the Flowable exists, so every later run queries the same
    // bondID.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null bondID the WHERE clause compares against NULL, which matches no row, so the
    // stream only emits empty lists.
    if (bondID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bondID);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"BondDBEntity"}, new Callable<List<BondDBEntity>>() {
      @Override
      public List<BondDBEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBondID = CursorUtil.getColumnIndexOrThrow(_cursor, "bondID");
          final int _cursorIndexOfJsonBondShadow = CursorUtil.getColumnIndexOrThrow(_cursor, "json_bond_shadow");
          final int _cursorIndexOfHomeID = CursorUtil.getColumnIndexOrThrow(_cursor, "home_id");
          final List<BondDBEntity> _result = new ArrayList<BondDBEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BondDBEntity _item;
            final String _tmpBondID;
            if (_cursor.isNull(_cursorIndexOfBondID)) {
              _tmpBondID = null;
            } else {
              _tmpBondID = _cursor.getString(_cursorIndexOfBondID);
            }
            final String _tmpJsonBondShadow;
            if (_cursor.isNull(_cursorIndexOfJsonBondShadow)) {
              _tmpJsonBondShadow = null;
            } else {
              _tmpJsonBondShadow = _cursor.getString(_cursorIndexOfJsonBondShadow);
            }
            final String _tmpHomeID;
            if (_cursor.isNull(_cursorIndexOfHomeID)) {
              _tmpHomeID = null;
            } else {
              _tmpHomeID = _cursor.getString(_cursorIndexOfHomeID);
            }
            _item = new BondDBEntity(_tmpBondID,_tmpJsonBondShadow,_tmpHomeID);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs immediately on the calling thread and returns a snapshot. Room rejects such calls on the
  // main thread unless the database allows main-thread queries. The result is an empty list when
  // the bond has no token.
  @Override
  public List<TokenDBEntity> getTokenSync(final String bondID) {
    final String _sql = "SELECT * FROM TokenDBEntity WHERE bondID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bondID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bondID);
    }
    // Checked after binding but before the query runs, so nothing is read inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBondID = CursorUtil.getColumnIndexOrThrow(_cursor, "bondID");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final List<TokenDBEntity> _result = new ArrayList<TokenDBEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TokenDBEntity _item;
        final String _tmpBondID;
        if (_cursor.isNull(_cursorIndexOfBondID)) {
          _tmpBondID = null;
        } else {
          _tmpBondID = _cursor.getString(_cursorIndexOfBondID);
        }
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        _item = new TokenDBEntity(_tmpBondID,_tmpToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both are released here because nothing outlives this method. The cursor is closed first,
      // then the pooled query is returned, and it may be handed to another caller right
      // afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  // Watches WidgetDBEntity and emits the matching rows after each change to that table, or an
  // empty list when no widget has this id.
  @Override
  public Flowable<List<WidgetDBEntity>> fetchWidget(final int widgetID) {
    final String _sql = "SELECT * FROM WidgetDBEntity WHERE widgetID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetID);
    return RxRoom.createFlowable(__db, false, new String[]{"WidgetDBEntity"}, new Callable<List<WidgetDBEntity>>() {
      @Override
      public List<WidgetDBEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWidgetID = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetID");
          final int _cursorIndexOfWidgetConfigurationJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json_widget_configuration");
          final List<WidgetDBEntity> _result = new ArrayList<WidgetDBEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final WidgetDBEntity _item;
            final int _tmpWidgetID;
            // Read with getInt and no NULL check, matching the way the id is bound on insert
            // without a null branch.
            _tmpWidgetID = _cursor.getInt(_cursorIndexOfWidgetID);
            final String _tmpWidgetConfigurationJson;
            if (_cursor.isNull(_cursorIndexOfWidgetConfigurationJson)) {
              _tmpWidgetConfigurationJson = null;
            } else {
              _tmpWidgetConfigurationJson = _cursor.getString(_cursorIndexOfWidgetConfigurationJson);
            }
            _item = new WidgetDBEntity(_tmpWidgetID,_tmpWidgetConfigurationJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Stream of every app event. Rows come in whatever order SQLite returns them, since the query
  // has no ORDER BY.
  @Override
  public Flowable<List<AppEventDBEntity>> fetchAllAppEventEntries() {
    final String _sql = "SELECT * FROM AppEventDBEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[]{"AppEventDBEntity"}, new Callable<List<AppEventDBEntity>>() {
      @Override
      public List<AppEventDBEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAppEventEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "app_event_entry");
          final List<AppEventDBEntity> _result = new ArrayList<AppEventDBEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppEventDBEntity _item;
            // The id is read into a nullable Integer, mirroring the null check on insert. The date
            // is read through a Long so that a NULL column reaches the converter as null.
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final Date _tmpDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            // Whatever fromTimestamp returns, including its result for a null input, is passed
            // into the entity unchanged.
            _tmpDate = __dateConverters.fromTimestamp(_tmp);
            final String _tmpAppEventEntry;
            if (_cursor.isNull(_cursorIndexOfAppEventEntry)) {
              _tmpAppEventEntry = null;
            } else {
              _tmpAppEventEntry = _cursor.getString(_cursorIndexOfAppEventEntry);
            }
            // Argument order is id, type, date, entry, the same as the column order written by the
            // insert adapter.
            _item = new AppEventDBEntity(_tmpId,_tmpType,_tmpDate,_tmpAppEventEntry);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same row mapping as the unfiltered overload, but only for rows whose type equals the argument.
  // A null type matches nothing, so the stream then emits empty lists.
  @Override
  public Flowable<List<AppEventDBEntity>> fetchAllAppEventEntries(final String type) {
    final String _sql = "SELECT * FROM AppEventDBEntity WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The bound type is fixed for the life of this Flowable. Filtering by another type needs
    // another call.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"AppEventDBEntity"}, new Callable<List<AppEventDBEntity>>() {
      @Override
      public List<AppEventDBEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAppEventEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "app_event_entry");
          final List<AppEventDBEntity> _result = new ArrayList<AppEventDBEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppEventDBEntity _item;
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final Date _tmpDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpDate = __dateConverters.fromTimestamp(_tmp);
            final String _tmpAppEventEntry;
            if (_cursor.isNull(_cursorIndexOfAppEventEntry)) {
              _tmpAppEventEntry = null;
            } else {
              _tmpAppEventEntry = _cursor.getString(_cursorIndexOfAppEventEntry);
            }
            _item = new AppEventDBEntity(_tmpId,_tmpType,_tmpDate,_tmpAppEventEntry);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Unlike the Flowable reads, this Single runs the query once per subscription and does not watch
  // the table for changes. It succeeds with an empty list when the bond has no profile.
  @Override
  public Single<List<DeviceAssetsProfileDBEntity>> fetchAssetsProfile(final String bondID) {
    final String _sql = "SELECT * FROM DeviceAssetsProfileDBEntity WHERE bond_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bondID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bondID);
    }
    // No database or table list is passed because a Single needs no change tracking. The pooled
    // statement is still released only when this Callable is finalized.
    return RxRoom.createSingle(new Callable<List<DeviceAssetsProfileDBEntity>>() {
      @Override
      public List<DeviceAssetsProfileDBEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBondID = CursorUtil.getColumnIndexOrThrow(_cursor, "bond_id");
          final int _cursorIndexOfJsonAssetsProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "json_assets_profile");
          final List<DeviceAssetsProfileDBEntity> _result = new ArrayList<DeviceAssetsProfileDBEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DeviceAssetsProfileDBEntity _item;
            final String _tmpBondID;
            if (_cursor.isNull(_cursorIndexOfBondID)) {
              _tmpBondID = null;
            } else {
              _tmpBondID = _cursor.getString(_cursorIndexOfBondID);
            }
            final String _tmpJsonAssetsProfile;
            if (_cursor.isNull(_cursorIndexOfJsonAssetsProfile)) {
              _tmpJsonAssetsProfile = null;
            } else {
              _tmpJsonAssetsProfile = _cursor.getString(_cursorIndexOfJsonAssetsProfile);
            }
            _item = new DeviceAssetsProfileDBEntity(_tmpBondID,_tmpJsonAssetsProfile);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Synchronous full read of HomeDBEntity. The caller gets a snapshot and must call again to see
  // later inserts.
  @Override
  public List<HomeDBEntity> fetchAllHomesSync() {
    final String _sql = "SELECT * FROM HomeDBEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHomeId = CursorUtil.getColumnIndexOrThrow(_cursor, "homeId");
      final int _cursorIndexOfJsonHome = CursorUtil.getColumnIndexOrThrow(_cursor, "json_home");
      final List<HomeDBEntity> _result = new ArrayList<HomeDBEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HomeDBEntity _item;
        final String _tmpHomeId;
        if (_cursor.isNull(_cursorIndexOfHomeId)) {
          _tmpHomeId = null;
        } else {
          _tmpHomeId = _cursor.getString(_cursorIndexOfHomeId);
        }
        final String _tmpJsonHome;
        if (_cursor.isNull(_cursorIndexOfJsonHome)) {
          _tmpJsonHome = null;
        } else {
          _tmpJsonHome = _cursor.getString(_cursorIndexOfJsonHome);
        }
        _item = new HomeDBEntity(_tmpHomeId,_tmpJsonHome);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns null in two cases the caller cannot tell apart: no bond has this id, or the bond
  // exists but its home_id is NULL.
  @Override
  public String getBondHomeIdSync(final String bondID) {
    // Only the home_id column is selected, so the value below is read at index 0 instead of by
    // name.
    final String _sql = "SELECT home_id FROM BondDBEntity WHERE bondID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bondID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bondID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first row is read. If several rows shared this bondID, the others would be
      // ignored.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the bonds assigned to homeID. A null homeID matches nothing, so bonds without a home are
  // never returned by this query.
  @Override
  public List<BondDBEntity> fetchBondsByHomeSync(final String homeID) {
    final String _sql = "SELECT * FROM BondDBEntity WHERE home_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (homeID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, homeID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBondID = CursorUtil.getColumnIndexOrThrow(_cursor, "bondID");
      final int _cursorIndexOfJsonBondShadow = CursorUtil.getColumnIndexOrThrow(_cursor, "json_bond_shadow");
      final int _cursorIndexOfHomeID = CursorUtil.getColumnIndexOrThrow(_cursor, "home_id");
      final List<BondDBEntity> _result = new ArrayList<BondDBEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BondDBEntity _item;
        final String _tmpBondID;
        if (_cursor.isNull(_cursorIndexOfBondID)) {
          _tmpBondID = null;
        } else {
          _tmpBondID = _cursor.getString(_cursorIndexOfBondID);
        }
        final String _tmpJsonBondShadow;
        if (_cursor.isNull(_cursorIndexOfJsonBondShadow)) {
          _tmpJsonBondShadow = null;
        } else {
          _tmpJsonBondShadow = _cursor.getString(_cursorIndexOfJsonBondShadow);
        }
        final String _tmpHomeID;
        if (_cursor.isNull(_cursorIndexOfHomeID)) {
          _tmpHomeID = null;
        } else {
          _tmpHomeID = _cursor.getString(_cursorIndexOfHomeID);
        }
        _item = new BondDBEntity(_tmpBondID,_tmpJsonBondShadow,_tmpHomeID);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one contact, or null when no row has this id.
  @Override
  public BusinessContactDBEntity getBusinessContactSync(final int id) {
    // LIMIT 1 keeps the result to at most one row, and the code below only moves to that first
    // row.
    final String _sql = "SELECT * FROM BusinessContactDBEntity WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJsonContact = CursorUtil.getColumnIndexOrThrow(_cursor, "json_contact");
      final BusinessContactDBEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        // Read as int with no NULL check, consistent with the insert side binding the id without a
        // null branch.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpJsonContact;
        if (_cursor.isNull(_cursorIndexOfJsonContact)) {
          _tmpJsonContact = null;
        } else {
          _tmpJsonContact = _cursor.getString(_cursorIndexOfJsonContact);
        }
        _result = new BusinessContactDBEntity(_tmpId,_tmpJsonContact);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty: DateConverters, the only converter this class uses, is created directly in a field
  // instead of being supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
