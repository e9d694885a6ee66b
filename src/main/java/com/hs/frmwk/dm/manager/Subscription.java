/*
 * Plain holder for one subscription name; Publication keeps instances as values of its
 * subscription map.
 */
package com.hs.frmwk.dm.manager;

import org.apache.log4j.Logger;

/* package */class Subscription
{
	static Logger logger = Logger.getLogger(Subscription.class);

	private String name = null;

	public Subscription()
	{}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}
}
