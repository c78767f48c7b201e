/*
 * Implements the Room database over seven tables at schema version 10. createOpenHelper builds the
 * SQLite helper, whose delegate creates, drops, opens and checks every table.
 * createInvalidationTracker watches the same tables, clearAllTables empties them in one
 * transaction, and bondDao hands out a single lazily built BondDAO_Impl. Room calls
 * createOpenHelper and createInvalidationTracker while the database is being set up. Later, onOpen
 * stores the opened connection in mDatabase and starts the tracker for it. The table list is
 * repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so a table change has to be made in all five places.
 */
package io.brivenia.bonddatabase.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BondDataBase_Impl extends BondDataBase {
  // Volatile so that the unlocked read in bondDao sees a fully built instance that another thread
  // assigned inside the synchronized block.
  private volatile BondDAO _bondDAO;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 10 passed to the delegate is the schema version; RoomOpenHelper compares it with the
    // file's stored version to decide whether to create, migrate or drop and recreate the tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The DEFAULT on home_id must match the default given to that column in onValidateSchema,
        // or a table created here fails its own validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BondDBEntity` (`bondID` TEXT NOT NULL, `json_bond_shadow` TEXT, `home_id` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`bondID`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TokenDBEntity` (`bondID` TEXT NOT NULL, `token` TEXT, PRIMARY KEY(`bondID`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `WidgetDBEntity` (`widgetID` INTEGER NOT NULL, `json_widget_configuration` TEXT, PRIMARY KEY(`widgetID`))");
        // The id column is a nullable INTEGER PRIMARY KEY AUTOINCREMENT, so inserting a row with a
        // null id lets SQLite pick the next rowid. That is why validation records it as not-null
        // false with primary-key position 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AppEventDBEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` TEXT, `date` INTEGER, `app_event_entry` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceAssetsProfileDBEntity` (`bond_id` TEXT NOT NULL, `json_assets_profile` TEXT, PRIMARY KEY(`bond_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `HomeDBEntity` (`homeId` TEXT NOT NULL, `json_home` TEXT NOT NULL, PRIMARY KEY(`homeId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `BusinessContactDBEntity` (`id` INTEGER NOT NULL, `json_contact` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table holds the identity hash that RoomOpenHelper reads back on every open.
        // INSERT OR REPLACE with the fixed id 42 keeps it to a single row even when
        // createAllTables runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'de352f30bad2b515dcb7bed54493625b')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // These drops run when RoomOpenHelper falls back to a destructive migration;
        // room_master_table is not dropped, and its row is rewritten by the INSERT OR REPLACE in
        // createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `BondDBEntity`");
        db.execSQL("DROP TABLE IF EXISTS `TokenDBEntity`");
        db.execSQL("DROP TABLE IF EXISTS `WidgetDBEntity`");
        db.execSQL("DROP TABLE IF EXISTS `AppEventDBEntity`");
        db.execSQL("DROP TABLE IF EXISTS `DeviceAssetsProfileDBEntity`");
        db.execSQL("DROP TABLE IF EXISTS `HomeDBEntity`");
        db.execSQL("DROP TABLE IF EXISTS `BusinessContactDBEntity`");
        // mCallbacks is null when no callback was registered; otherwise each callback is told, in
        // registration order, after all seven tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after the tables exist, so registered callbacks can seed or inspect them.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored and the invalidation tracker initialised before the callbacks
        // run, so a callback that uses this database through the class finds it ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS content-sync triggers in the file before migrations alter tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // For each table in turn, builds the expected TableInfo and reads the actual one with
      // TableInfo.read, then compares them. It returns at the first mismatch with an
      // Expected/Found message, and RoomOpenHelper refuses to open the database on a false result.
      // Validation runs after creation or migration, so a hand-written migration must produce
      // exactly these columns.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsBondDBEntity = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, SQL type, not-null flag, primary-key position (1 for the
        // first key column, 0 for none) and default value as SQL text; for example, bondID is
        // TEXT, NOT NULL and the sole key column.
        _columnsBondDBEntity.put("bondID", new TableInfo.Column("bondID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBondDBEntity.put("json_bond_shadow", new TableInfo.Column("json_bond_shadow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is stored as the SQL literal "''", quotes included, because it is compared
        // with the text SQLite reports for the column's default.
        _columnsBondDBEntity.put("home_id", new TableInfo.Column("home_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets mean that adding an index or foreign key to this table
        // in SQL alone makes the equality check below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBondDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBondDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBondDBEntity = new TableInfo("BondDBEntity", _columnsBondDBEntity, _foreignKeysBondDBEntity, _indicesBondDBEntity);
        final TableInfo _existingBondDBEntity = TableInfo.read(db, "BondDBEntity");
        // equals compares name, columns and foreign keys, plus indices when both sides have them.
        // A migrated table that lacks home_id, or that has it nullable, fails here.
        if (!_infoBondDBEntity.equals(_existingBondDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "BondDBEntity(io.brivenia.bonddatabase.room.BondDBEntity).\n"
                  + " Expected:\n" + _infoBondDBEntity + "\n"
                  + " Found:\n" + _existingBondDBEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsTokenDBEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsTokenDBEntity.put("bondID", new TableInfo.Column("bondID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTokenDBEntity.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTokenDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTokenDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTokenDBEntity = new TableInfo("TokenDBEntity", _columnsTokenDBEntity, _foreignKeysTokenDBEntity, _indicesTokenDBEntity);
        final TableInfo _existingTokenDBEntity = TableInfo.read(db, "TokenDBEntity");
        if (!_infoTokenDBEntity.equals(_existingTokenDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "TokenDBEntity(io.brivenia.bonddatabase.room.TokenDBEntity).\n"
                  + " Expected:\n" + _infoTokenDBEntity + "\n"
                  + " Found:\n" + _existingTokenDBEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsWidgetDBEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsWidgetDBEntity.put("widgetID", new TableInfo.Column("widgetID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetDBEntity.put("json_widget_configuration", new TableInfo.Column("json_widget_configuration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidgetDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidgetDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidgetDBEntity = new TableInfo("WidgetDBEntity", _columnsWidgetDBEntity, _foreignKeysWidgetDBEntity, _indicesWidgetDBEntity);
        final TableInfo _existingWidgetDBEntity = TableInfo.read(db, "WidgetDBEntity");
        if (!_infoWidgetDBEntity.equals(_existingWidgetDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "WidgetDBEntity(io.brivenia.bonddatabase.room.WidgetDBEntity).\n"
                  + " Expected:\n" + _infoWidgetDBEntity + "\n"
                  + " Found:\n" + _existingWidgetDBEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsAppEventDBEntity = new HashMap<String, TableInfo.Column>(4);
        // notNull is false because the CREATE statement gives id no NOT NULL, although it is the
        // primary key.
        _columnsAppEventDBEntity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppEventDBEntity.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppEventDBEntity.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppEventDBEntity.put("app_event_entry", new TableInfo.Column("app_event_entry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppEventDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppEventDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppEventDBEntity = new TableInfo("AppEventDBEntity", _columnsAppEventDBEntity, _foreignKeysAppEventDBEntity, _indicesAppEventDBEntity);
        final TableInfo _existingAppEventDBEntity = TableInfo.read(db, "AppEventDBEntity");
        if (!_infoAppEventDBEntity.equals(_existingAppEventDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AppEventDBEntity(io.brivenia.bonddatabase.room.AppEventDBEntity).\n"
                  + " Expected:\n" + _infoAppEventDBEntity + "\n"
                  + " Found:\n" + _existingAppEventDBEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsDeviceAssetsProfileDBEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsDeviceAssetsProfileDBEntity.put("bond_id", new TableInfo.Column("bond_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAssetsProfileDBEntity.put("json_assets_profile", new TableInfo.Column("json_assets_profile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceAssetsProfileDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceAssetsProfileDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceAssetsProfileDBEntity = new TableInfo("DeviceAssetsProfileDBEntity", _columnsDeviceAssetsProfileDBEntity, _foreignKeysDeviceAssetsProfileDBEntity, _indicesDeviceAssetsProfileDBEntity);
        final TableInfo _existingDeviceAssetsProfileDBEntity = TableInfo.read(db, "DeviceAssetsProfileDBEntity");
        if (!_infoDeviceAssetsProfileDBEntity.equals(_existingDeviceAssetsProfileDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "DeviceAssetsProfileDBEntity(io.brivenia.bonddatabase.room.DeviceAssetsProfileDBEntity).\n"
                  + " Expected:\n" + _infoDeviceAssetsProfileDBEntity + "\n"
                  + " Found:\n" + _existingDeviceAssetsProfileDBEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsHomeDBEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsHomeDBEntity.put("homeId", new TableInfo.Column("homeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeDBEntity.put("json_home", new TableInfo.Column("json_home", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHomeDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHomeDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHomeDBEntity = new TableInfo("HomeDBEntity", _columnsHomeDBEntity, _foreignKeysHomeDBEntity, _indicesHomeDBEntity);
        final TableInfo _existingHomeDBEntity = TableInfo.read(db, "HomeDBEntity");
        if (!_infoHomeDBEntity.equals(_existingHomeDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "HomeDBEntity(io.brivenia.bonddatabase.room.HomeDBEntity).\n"
                  + " Expected:\n" + _infoHomeDBEntity + "\n"
                  + " Found:\n" + _existingHomeDBEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsBusinessContactDBEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsBusinessContactDBEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusinessContactDBEntity.put("json_contact", new TableInfo.Column("json_contact", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBusinessContactDBEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBusinessContactDBEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBusinessContactDBEntity = new TableInfo("BusinessContactDBEntity", _columnsBusinessContactDBEntity, _foreignKeysBusinessContactDBEntity, _indicesBusinessContactDBEntity);
        final TableInfo _existingBusinessContactDBEntity = TableInfo.read(db, "BusinessContactDBEntity");
        if (!_infoBusinessContactDBEntity.equals(_existingBusinessContactDBEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "BusinessContactDBEntity(io.brivenia.bonddatabase.room.BusinessContactDBEntity).\n"
                  + " Expected:\n" + _infoBusinessContactDBEntity + "\n"
                  + " Found:\n" + _existingBusinessContactDBEntity);
        }
        // Reached only when all seven tables matched their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "de352f30bad2b515dcb7bed54493625b", "43a0915128bceff7e43ac1c94eaf75ce");
    // The helper takes its file name from the Room configuration and the RoomOpenHelper above as
    // its callback, so every create, upgrade and open event passes through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist in this schema, so both maps are empty and the
    // tracker observes the seven named tables directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BondDBEntity","TokenDBEntity","WidgetDBEntity","AppEventDBEntity","DeviceAssetsProfileDBEntity","HomeDBEntity","BusinessContactDBEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the configuration allows main-thread queries,
    // because the deletes and VACUUM below can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Inside one transaction, either all seven DELETEs commit or, if one throws before
      // setTransactionSuccessful, all are rolled back by endTransaction.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BondDBEntity`");
      _db.execSQL("DELETE FROM `TokenDBEntity`");
      _db.execSQL("DELETE FROM `WidgetDBEntity`");
      _db.execSQL("DELETE FROM `AppEventDBEntity`");
      _db.execSQL("DELETE FROM `DeviceAssetsProfileDBEntity`");
      _db.execSQL("DELETE FROM `HomeDBEntity`");
      _db.execSQL("DELETE FROM `BusinessContactDBEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The FULL checkpoint copies the write-ahead log back into the main file before VACUUM
      // rebuilds it. VACUUM cannot run inside a transaction, so it is skipped when an outer
      // transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Lists the type converter classes that BondDAO_Impl reports it needs, keyed by the DAO
    // interface, so Room can check they were supplied when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BondDAO.class, BondDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the returned set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations. Upgrading from an older version therefore depends on Migration
    // objects given to the database builder; without a path, RoomOpenHelper either drops and
    // recreates the tables or fails, depending on the configuration.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public BondDAO bondDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock stops two threads from each building an instance.
    if (_bondDAO != null) {
      return _bondDAO;
    } else {
      synchronized(this) {
        if(_bondDAO == null) {
          _bondDAO = new BondDAO_Impl(this);
        }
        return _bondDAO;
      }
    }
  }
}
