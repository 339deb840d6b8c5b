/*
 * Room insert access for CashFlow rows; insertAll adds every row given.
 */
package com.ixvibex.pos.fiscal.italy.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;

import com.ixvibex.pos.fiscal.italy.db.entity.CashFlow;

@Dao
public interface CashFlowDao {

	@Insert
	void insertAll(CashFlow... cashFlows);
}
