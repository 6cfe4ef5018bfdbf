/*
 * Joins the local node to the cluster's ring of members at startup. Under the shared startup lock
 * and in one transaction, it reads the current keys of the system link map, appends the local
 * address, and has DefaultMembershipListener rebuild the ring from that list. It then registers
 * the listener for membership events and commits. Both setters must be called before startup.
 */
package com.talrolin.framework.datagrid;

import com.hazelcast.core.TransactionalMap;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.exception.DataGridException;
import com.talrolin.framework.datagrid.hazelcast.DefaultMembershipListener;
import com.talrolin.framework.exception.SystemRtException;
import com.wagerworks.framework.log.LogFacade;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class SystemManager
{
	private DataGridManager dataGridManager;

	private DefaultMembershipListener membershipListener;

	public void startup()
	{
		LogFacade.logTrace(getClass(), "System Starting:");
		Lock lock = null;
		TransactionContext txn = null;
		try
		{
			// Holding the startup lock keeps other nodes from rewriting the link map between this
			// node's read of it and its write.
			lock = dataGridManager.getDataGridLock();
			lock.lock();
			txn = dataGridManager.getTransaction();
			txn.beginTransaction();
			// Example: with link map A→B, B→A and local node C, the list becomes [A, B, C] in the
			// order the map returns its keys, and the ring is rewritten to A→B, B→C, C→A.
			addNodeToDataGrid_txn(dataGridManager.getLocalInetSocketAddress(), txn);
			dataGridManager.addMembershipListener(membershipListener);
			txn.commitTransaction();
		}
		catch (DataGridException | RuntimeException e)
		{
			// txn stays null if the lock or the transaction could not be obtained; then there is
			// nothing to roll back.
			if (txn != null)
			{
				txn.rollbackTransaction();
			}
			// Unchecked failures, such as the SystemRtException of DataGridManager, pass on as they are.
			throw e instanceof RuntimeException ? (RuntimeException) e : new SystemRtException(e);
		}
		finally
		{
			// Released on every path, including after a rollback, so a failed startup does not
			// leave other nodes waiting on the lock.
			if (lock != null)
			{
				lock.unlock();
			}
		}
	}

	/**
	 * Add node information to the shared data structure...
	 */
	private void addNodeToDataGrid(InetSocketAddress inetSocketAddress)
			throws DataGridException
	{
		Map<InetSocketAddress, InetSocketAddress> systemLinkMap = dataGridManager
				.getSystemLinkMap();

		List<InetSocketAddress> memberList = new ArrayList<InetSocketAddress>(
				systemLinkMap.keySet());

		memberList.add(inetSocketAddress);

		membershipListener.updateSystemLinkMap(memberList);
	}

	private void addNodeToDataGrid_txn(InetSocketAddress inetSocketAddress, TransactionContext txn)
			throws DataGridException
	{
		TransactionalMap<InetSocketAddress, InetSocketAddress> systemLinkMap = dataGridManager
				.getSystemLinkMap_txn(txn);

		List<InetSocketAddress> memberList = new ArrayList<InetSocketAddress>(
				systemLinkMap.keySet());

		memberList.add(inetSocketAddress);

		membershipListener.updateSystemLinkMap_txn(memberList, txn);
	}

	public void setMembershipListener(DefaultMembershipListener membershipListener)
	{
		this.membershipListener = membershipListener;
	}

	public void setDataGridManager(DataGridManager dataGridManager)
	{
		this.dataGridManager = dataGridManager;		
	}

}
