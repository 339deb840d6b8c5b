/*
 * Implements LotteryDao on a RoomDatabase. The insertion adapter binds each Lottery, whose fields
 * are all boxed, to the four columns, with SQL NULL for each null field. insertAll inserts the
 * whole batch in one transaction that is rolled back if any row fails.
 */
package com.ixvibex.pos.fiscal.italy.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixvibex.pos.fiscal.italy.db.entity.Lottery;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LotteryDao_Impl implements LotteryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Lottery> __insertionAdapterOfLottery;

  public LotteryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLottery = new EntityInsertionAdapter<Lottery>(__db) {
      @Override
      public String createQuery() {
        // A null id lets the database assign the next one.
        return "INSERT OR ABORT INTO `lottery` (`_id`,`xml`,`synched`,`created_at`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lottery value) {
        // A null id is bound as NULL and the database assigns the key. A set id is used as given,
        // and an id already present aborts the batch.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.xml == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.xml);
        }
        final Integer _tmp;
        // Three states: null stays NULL, true becomes 1, false becomes 0.
        _tmp = value.synched == null ? null : (value.synched ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.createdAt == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.createdAt);
        }
      }
    };
  }

  @Override
  public void insertAll(final Lottery... lotteries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLottery.insert(lotteries);
      // Reached only after every row went in.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
