package com.hs.frmwk.adapters.appinteg;

import java.util.List;

/**
 * DefaultWatcherManager binds itself in JNDI under this interface's name.
 */
public interface WatcherManager {

	public void setWatchers(List watchers);
	public List getWatchers();	

}
