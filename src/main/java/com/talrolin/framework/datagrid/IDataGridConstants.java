/*
 * Names of the shared grid structures, so that every node refers to the same map, set or lock.
 */
package com.talrolin.framework.datagrid;

public interface IDataGridConstants
{
	String AUTH_MAP = "AUTHENTICATION_MAP";

	String AUTH_CACHE_MAP = "AUTH_CACHE_MAP";

	String SYSTEM_STARTUP_LOCK = "SYSTEM_STARTUP_LOCK";

	String SYS_LINK_MAP = "SYS_LINK_MAP";

	String ACTIVE_SET = "ActiveOperConfigList";

	String HEARTBEAT_MAP = "HEARTBEAT_MAP";

	String TRY_TXN_COUNT_MAP = "TRY_TXN_COUNT_MAP";

	String GAMELIST_MAP = "GAMELIST_MAP";

}
