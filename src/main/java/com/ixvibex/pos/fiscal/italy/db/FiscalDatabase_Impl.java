/*
 * Implements FiscalDatabase on Room's open-helper machinery: on first open it creates the
 * cash_flows and lottery tables, on every open it checks their live layout against the expected
 * one, and it lazily builds one DAO of each kind. The open callback records the database handle
 * and starts change tracking before any registered callbacks run. clearAllTables empties both
 * tables and then compacts the file.
 */
package com.ixvibex.pos.fiscal.italy.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixvibex.pos.fiscal.italy.db.dao.CashFlowDao;
import com.ixvibex.pos.fiscal.italy.db.dao.CashFlowDao_Impl;
import com.ixvibex.pos.fiscal.italy.db.dao.LotteryDao;
import com.ixvibex.pos.fiscal.italy.db.dao.LotteryDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class FiscalDatabase_Impl extends FiscalDatabase {
  /**
   * Volatile so that the lock-free first check in cashFlowDao and lotteryDao sees a fully built
   * DAO published by another thread.
   */
  private volatile CashFlowDao _cashFlowDao;

  private volatile LotteryDao _lotteryDao;

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // In cash_flows every column is NOT NULL, and _id also gets an index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cash_flows` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xml` TEXT NOT NULL, `synched` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_cash_flows__id` ON `cash_flows` (`_id`)");
        // lottery leaves _id, synched and created_at nullable, matching the nullability that
        // MIGRATION_1_2 gives them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `lottery` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `xml` TEXT NOT NULL, `synched` INTEGER, `created_at` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash that later opens compare with the one passed to
        // RoomOpenHelper; a mismatch stops the open with an error.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a240d289abe29db0520f42a0fcf0ff4e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `cash_flows`");
        _db.execSQL("DROP TABLE IF EXISTS `lottery`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Registered RoomDatabase callbacks run in list order, once the tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle must be set and tracking started before the user onOpen callbacks, so any
        // query they run sees a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any full-text-search sync triggers before the migration SQL runs; neither table
        // here uses full-text search.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected cash_flows layout, with _id as primary key position 1 and all four
        // columns not null, and compares it with what SQLite reports. The first mismatch returns
        // failure with both layouts in the message, so lottery is checked only if cash_flows
        // matches.
        final HashMap<String, TableInfo.Column> _columnsCashFlows = new HashMap<String, TableInfo.Column>(4);
        _columnsCashFlows.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCashFlows.put("xml", new TableInfo.Column("xml", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCashFlows.put("synched", new TableInfo.Column("synched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCashFlows.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCashFlows = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCashFlows = new HashSet<TableInfo.Index>(1);
        _indicesCashFlows.add(new TableInfo.Index("index_cash_flows__id", false, Arrays.asList("_id")));
        final TableInfo _infoCashFlows = new TableInfo("cash_flows", _columnsCashFlows, _foreignKeysCashFlows, _indicesCashFlows);
        final TableInfo _existingCashFlows = TableInfo.read(_db, "cash_flows");
        if (!_infoCashFlows.equals(_existingCashFlows)) {
          return new RoomOpenHelper.ValidationResult(false, "cash_flows(com.ixvibex.pos.fiscal.italy.db.entity.CashFlow).\n"
                  + " Expected:\n" + _infoCashFlows + "\n"
                  + " Found:\n" + _existingCashFlows);
        }
        final HashMap<String, TableInfo.Column> _columnsLottery = new HashMap<String, TableInfo.Column>(4);
        // Here only xml is not null, mirroring the lottery DDL, and no index is expected.
        _columnsLottery.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLottery.put("xml", new TableInfo.Column("xml", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLottery.put("synched", new TableInfo.Column("synched", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLottery.put("created_at", new TableInfo.Column("created_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLottery = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLottery = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLottery = new TableInfo("lottery", _columnsLottery, _foreignKeysLottery, _indicesLottery);
        final TableInfo _existingLottery = TableInfo.read(_db, "lottery");
        if (!_infoLottery.equals(_existingLottery)) {
          return new RoomOpenHelper.ValidationResult(false, "lottery(com.ixvibex.pos.fiscal.italy.db.entity.Lottery).\n"
                  + " Expected:\n" + _infoLottery + "\n"
                  + " Found:\n" + _existingLottery);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a240d289abe29db0520f42a0fcf0ff4e", "da59f458384d2ec654ca3d6dcdf2190d");
    // Wraps the callback in a helper from the configured factory, named after the database file,
    // so that helper decides when create, upgrade and open fire.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both tables are watched for changes; there are no shadow or view tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cash_flows","lottery");
  }

  @Override
  public void clearAllTables() {
    // This is RoomDatabase's main-thread guard; it lets the call through when the database was
    // built with allowMainThreadQueries, as FiscalDatabase does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      _db.execSQL("DELETE FROM `cash_flows`");
      _db.execSQL("DELETE FROM `lottery`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and VACUUM shrink the file. VACUUM runs
      // only outside a transaction because SQLite rejects it inside one, which is the case when
      // this call is nested in an outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CashFlowDao cashFlowDao() {
    // Lock-free fast path; the synchronized block checks again, so two threads racing here still
    // share one CashFlowDao_Impl.
    if (_cashFlowDao != null) {
      return _cashFlowDao;
    } else {
      synchronized(this) {
        if(_cashFlowDao == null) {
          _cashFlowDao = new CashFlowDao_Impl(this);
        }
        return _cashFlowDao;
      }
    }
  }

  @Override
  public LotteryDao lotteryDao() {
    if (_lotteryDao != null) {
      return _lotteryDao;
    } else {
      // Same double-checked pattern as cashFlowDao, locking on this database.
      synchronized(this) {
        if(_lotteryDao == null) {
          _lotteryDao = new LotteryDao_Impl(this);
        }
        return _lotteryDao;
      }
    }
  }
}
