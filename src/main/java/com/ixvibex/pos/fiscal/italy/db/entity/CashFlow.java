package com.ixvibex.pos.fiscal.italy.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A tax agency reply to a daily takings document, kept for the back office (synched once sent
 * there); createdAt is in seconds since the epoch.
 */
@Entity(tableName = "cash_flows", indices = {@Index("_id")})
public class CashFlow {

	@PrimaryKey(autoGenerate = true)
	@ColumnInfo(name = "_id")
	public int id;

	@NonNull
	@ColumnInfo(name = "xml")
	public String xml = "";

	@ColumnInfo(name = "synched")
	public boolean synched;

	@ColumnInfo(name = "created_at")
	public long createdAt;
}
