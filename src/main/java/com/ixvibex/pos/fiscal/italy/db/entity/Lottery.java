package com.ixvibex.pos.fiscal.italy.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A tax agency reply to a lottery document, kept for the back office (synched once sent there);
 * createdAt is in seconds since the epoch.
 */
@Entity(tableName = "lottery")
public class Lottery {

	@PrimaryKey(autoGenerate = true)
	@ColumnInfo(name = "_id")
	public Integer id;

	@NonNull
	@ColumnInfo(name = "xml")
	public String xml = "";

	@ColumnInfo(name = "synched")
	public Boolean synched;

	@ColumnInfo(name = "created_at")
	public Long createdAt;
}
