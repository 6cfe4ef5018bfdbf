package com.talrolin.framework.datagrid.hazelcast;

import com.hazelcast.core.MembershipListener;
import com.talrolin.framework.datagrid.IDataGrid;
import com.talrolin.framework.datagrid.exception.DataGridException;

/**
 * Hazelcast-specific data grid that adds registration of cluster membership listeners.
 */
public interface IHazelcastDataGrid extends IDataGrid {

	/**
	 * Registers a listener for cluster membership changes.
	 *
	 * @param listner the membership listener to add
	 */
	public abstract void addMembershipListener(MembershipListener listner) throws DataGridException;

}
