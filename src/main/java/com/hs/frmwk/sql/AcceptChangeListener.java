/*
 * Gets a before and an after callback for each row insert, update and delete, and one carrying the
 * SQLException when a row action fails.
 */
package com.hs.frmwk.sql;

import java.sql.SQLException;

public interface AcceptChangeListener {
	public void rowBeforeInsert(RowSetRow row);
	public void rowBeforeUpdate(RowSetRow row);
	public void rowBeforeDelete(RowSetRow row);
	public void rowInserted(RowSetRow row);
	public void rowUpdated(RowSetRow row);
	public void rowDeleted(RowSetRow row);
	
	public void rowActionFailed(RowSetRow row, SQLException sqe);
}
