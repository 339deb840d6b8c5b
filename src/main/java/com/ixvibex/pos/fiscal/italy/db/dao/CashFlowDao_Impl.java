/*
 * Implements CashFlowDao on a RoomDatabase. An insertion adapter binds each CashFlow to the four
 * columns of its statement, and insertAll runs that adapter over the whole batch inside one
 * transaction. If any row fails, the transaction ends without being marked successful and the
 * batch is rolled back.
 */
package com.ixvibex.pos.fiscal.italy.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixvibex.pos.fiscal.italy.db.entity.CashFlow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CashFlowDao_Impl implements CashFlowDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CashFlow> __insertionAdapterOfCashFlow;

  public CashFlowDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCashFlow = new EntityInsertionAdapter<CashFlow>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes null, so the database assigns the next one.
        return "INSERT OR ABORT INTO `cash_flows` (`_id`,`xml`,`synched`,`created_at`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CashFlow value) {
        // A primitive int is never null, so an unset id goes in as 0 and the query's nullif turns
        // it into NULL.
        stmt.bindLong(1, value.id);
        if (value.xml == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.xml);
        }
        final int _tmp;
        // Stored as 1 for true and 0 for false.
        _tmp = value.synched ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.createdAt);
      }
    };
  }

  @Override
  public void insertAll(final CashFlow... cashFlows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCashFlow.insert(cashFlows);
      // Reached only when every insert returned; otherwise endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
