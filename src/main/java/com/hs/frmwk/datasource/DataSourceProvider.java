/*
 * Lookup contract for data sources: one default, and one chosen by name.
 */
package com.hs.frmwk.datasource;

import javax.sql.DataSource;

public interface DataSourceProvider {

	public DataSource getDefaultDataSource();
	public DataSource getDataSource(String name);
}
