/*
 * Room insert access for Lottery rows; insertAll adds every row given.
 */
package com.ixvibex.pos.fiscal.italy.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;

import com.ixvibex.pos.fiscal.italy.db.entity.Lottery;

@Dao
public interface LotteryDao {

	@Insert
	void insertAll(Lottery... lotteries);
}
