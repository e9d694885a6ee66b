/*
 * Checks the data source providers configured under conf against the PERSON table of the example
 * H2 database. It also checks the thread rule of ManagedConnection and the rowset commands of the
 * system service. The counts rely on PERSON holding three rows. The first test shows that data
 * changed through one JNDI name is visible through another.
 */
package com.hs.frmwk.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.sql.XmlRowSet;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

/** The data source providers of conf/ on the example H2 database, and the rowset commands. */
public class DataSourceProvidersTest {

	private static int count(DataSource ds, String where) throws Exception {
		// Counts the PERSON rows that match an optional WHERE clause; an empty string counts them
		// all.
		try (Connection c = ds.getConnection();
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM PERSON " + where)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void providersFromConfGiveH2Connections() throws Exception {
		TestServer.start();
		InitialContext ctx = new InitialContext();
		DataSourceProvider provider = (DataSourceProvider) ctx.lookup(DataSourceProvider.class.getName());
		assertTrue(provider instanceof DbcpDataSourceProvider);
		assertEquals(3, count(provider.getDataSource("example"), ""));
		assertEquals(3, count(provider.getDefaultDataSource(), ""));
		// An unknown name gives null, not an exception.
		assertNull(provider.getDataSource("no-such-source"));
		assertEquals(3, count((DataSource) ctx.lookup("jdbc.tyrex"), ""));
		// an update lasts, though conf/example.sql runs on each new connection
		try (Connection c = ((DataSource) ctx.lookup("jdbc.example")).getConnection()) {
			c.createStatement().executeUpdate("UPDATE PERSON SET SALARY = 1 WHERE ID = 2");
		}
		// jdbc.example and jdbc.tyrex reach the same data, so the row updated through one is
		// counted through the other.
		assertEquals(1, count((DataSource) ctx.lookup("jdbc.tyrex"), "WHERE SALARY = 1"));

		// A BasicDataSourceProvider built by hand on the same in-memory URL sees the same three
		// rows, even for an arbitrary source name.
		BasicDataSourceProvider basic = new BasicDataSourceProvider();
		basic.setDriverClassName("org.h2.Driver");
		basic.setUrl("jdbc:h2:mem:example");
		basic.setUserName("sa");
		basic.setPassword("");
		assertEquals(3, count(basic.getDataSource("any"), ""));
	}

	@Test
	public void managedConnectionRollsBackAndClosesOnItsThreadOnly() throws Exception {
		TestServer.start();
		DataSource ds = (DataSource) new InitialContext().lookup("jdbc.example");
		Connection c = ds.getConnection();
		// With autocommit off the insert stays uncommitted, so a rollback on dispose removes it.
		c.setAutoCommit(false);
		c.createStatement().execute("INSERT INTO PERSON (ID, NAME) VALUES (99, 'temp')");
		final ManagedConnection other = new ManagedConnection(c);
		// Disposing from another thread leaves the connection open; only the dispose on the test
		// thread closes it.
		Thread t = new Thread(other::dispose);
		t.start();
		t.join();
		assertFalse(c.isClosed());
		new ManagedConnection(c).dispose();
		assertTrue(c.isClosed());
		// The uncommitted row with ID 99 was rolled back, so no such row remains.
		assertEquals(0, count(ds, "WHERE ID = 99"));
	}

	@Test
	public void rowsetCommandsUseTheConfiguredSources() throws Exception {
		SystemServiceStub stub = TestServer.stub(new SystemServiceStub());
		File file = File.createTempFile("rowset", ".xml");
		ReturnCode rc = new ReturnCode();
		// Parameters are passed as a list inside an ObjectHolder and bound to the placeholder;
		// with ID < 3 the result holds two rows.
		stub.getXmlRowSetFile("example", "SELECT NAME, SALARY, PHOTO FROM PERSON WHERE ID < ? ORDER BY ID",
				new ObjectHolder(new ArrayList(Arrays.asList(3))), rc, new HNetFile(file));
		assertTrue(rc.isSucceeded());
		XmlRowSet rows = new XmlRowSet();
		try (FileInputStream in = new FileInputStream(file)) {
			rows.readXml(in);
		}
		assertTrue(rows.next());
		assertEquals(new BigDecimal("3200.50"), rows.getBigDecimal("SALARY"));
		// The decimal scale and the binary column come back intact from the XML file.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, rows.getBytes("PHOTO"));
		assertTrue(rows.next());
		// Markup characters in a value are read back as plain text.
		assertEquals("Lee <lead>", rows.getString("NAME"));
		assertFalse(rows.next());

		// The misspelled SELECT makes the command fail, and the failure is reported in rc rather
		// than thrown.
		stub.getRowSet("example", "SELEC * FROM PERSON", new ObjectHolder(new ArrayList()), rc, new ObjectHolder());
		assertTrue(rc.isFailed());
	}
}
