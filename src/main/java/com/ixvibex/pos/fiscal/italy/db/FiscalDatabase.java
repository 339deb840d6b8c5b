/*
 * Declares the Room database over the CashFlow and Lottery entities at schema version 2 and hands
 * out one shared instance per process. That instance allows queries on the main thread and
 * upgrades version 1 files through MIGRATION_1_2.
 */
package com.ixvibex.pos.fiscal.italy.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ixvibex.pos.fiscal.italy.db.dao.CashFlowDao;
import com.ixvibex.pos.fiscal.italy.db.dao.LotteryDao;
import com.ixvibex.pos.fiscal.italy.db.entity.CashFlow;
import com.ixvibex.pos.fiscal.italy.db.entity.Lottery;

@Database(entities = {CashFlow.class, Lottery.class}, version = 2, exportSchema = true)
public abstract class FiscalDatabase extends RoomDatabase {

	public abstract CashFlowDao cashFlowDao();

	public abstract LotteryDao lotteryDao();

	private static volatile FiscalDatabase sInstance;

	// Double-checked locking on the volatile field builds the database at most once, even when
	// first calls arrive concurrently; later calls skip the lock.
	public static FiscalDatabase getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (FiscalDatabase.class) {
				if (sInstance == null) {
					// The application context keeps the singleton from holding on to the caller's
					// context.
					sInstance = Room.databaseBuilder(context.getApplicationContext(),
							FiscalDatabase.class, "fiscal_database.db")
							.allowMainThreadQueries()
							.addMigrations(MIGRATION_1_2)
							.build();
				}
			}
		}
		return sInstance;
	}

	// The upgrade from version 1 only adds the lottery table, and IF NOT EXISTS lets it run on a
	// file that already has one.
	private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
		@Override
		public void migrate(SupportSQLiteDatabase database) {
			database.execSQL("CREATE TABLE IF NOT EXISTS lottery ("
					+ "_id INTEGER, xml TEXT NOT NULL, "
					+ "synched INTEGER, created_at INTEGER, "
					+ " PRIMARY KEY(_id))");
		}
	};
}
