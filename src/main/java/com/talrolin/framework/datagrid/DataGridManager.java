/*
 * Wraps an IHazelcastDataGrid so callers get the shared system link map, the startup lock,
 * transactions and membership-listener registration, with each checked DataGridException turned
 * into an unchecked SystemRtException. The link map stores each member's successor, so repeated
 * get(member) calls walk a ring of socket addresses. getLinkedDownedMember and its _txn twin walk
 * that ring from a given member toward the local node, collecting addresses missing from the
 * grid's member list. setDataGrid must be called before any other method.
 */
package com.talrolin.framework.datagrid;

import com.hazelcast.core.TransactionalMap;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.exception.DataGridException;
import com.talrolin.framework.datagrid.hazelcast.DefaultMembershipListener;
import com.talrolin.framework.datagrid.hazelcast.IHazelcastDataGrid;
import com.talrolin.framework.exception.SystemRtException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class DataGridManager implements IDataGridConstants
{
	/**
	 * Injected by setDataGrid; every method reads through it.
	 */
	private IHazelcastDataGrid dataGrid;

	public Map<InetSocketAddress, InetSocketAddress> getSystemLinkMap()
	{
		try
		{
			return dataGrid.getMap(SYS_LINK_MAP);
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}
	}

	public TransactionalMap<InetSocketAddress, InetSocketAddress> getSystemLinkMap_txn(
			TransactionContext txn)
	{
		try
		{
			return dataGrid.getMap_txn(SYS_LINK_MAP, txn);
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}
	}

	public void setDataGrid(IHazelcastDataGrid dataGrid)
	{
		this.dataGrid = dataGrid;
	}

	/**
	 * Starting at member, follows the link map one step at a time until it reaches the local
	 * address, adding each visited address that is absent from the current member list. With ring
	 * A→B→C→A, local node C, and both A and B gone, it visits A then B and returns [A, B]. If
	 * member is the local address, it returns an empty list at once.
	 */
	public List<InetSocketAddress> getLinkedDownedMember(InetSocketAddress member)
	{
		try
		{
			List<InetSocketAddress> downedMembers = new ArrayList<InetSocketAddress>();
			InetSocketAddress child = member;
			while (!(dataGrid.getLocalInetSocketAddress().equals(child)))
			{
				if (!dataGrid.getMemberList().contains(child))
					downedMembers.add(child);
				child = getChild(child);
			}
			return downedMembers;
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}
	}

	private InetSocketAddress getChild(InetSocketAddress member)
	{
		return getSystemLinkMap().get(member);
	}

	/**
	 * Same walk as getLinkedDownedMember, but each successor is read through the transactional
	 * view of the link map bound to txn, so the walk sees the map as it stands inside that
	 * transaction.
	 */
	public List<InetSocketAddress> getLinkedDownedMember_txn(InetSocketAddress member,
			TransactionContext txn)
	{
		try
		{
			List<InetSocketAddress> downedMembers = new ArrayList<InetSocketAddress>();
			InetSocketAddress child = member;
			while (!(dataGrid.getLocalInetSocketAddress().equals(child)))
			{
				if (!dataGrid.getMemberList().contains(child))
					downedMembers.add(child);

				child = getChild_txn(child, txn);
			}
			return downedMembers;
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}
	}

	private InetSocketAddress getChild_txn(InetSocketAddress member, TransactionContext txn)
	{
		return getSystemLinkMap_txn(txn).get(member);
	}

	public InetSocketAddress getLocalInetSocketAddress()
	{
		try
		{
			return dataGrid.getLocalInetSocketAddress();
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}
	}

	/**
	 * Every node asks for the lock by the same name. SystemManager.startup and
	 * DefaultMembershipListener.memberRemoved both hold it while they rewrite the link map.
	 */
	public Lock getDataGridLock()
	{
		try
		{
			return dataGrid.getLock(SYSTEM_STARTUP_LOCK);
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}
	}

	/**
	 * No wrapping here, since the grid's getTransaction declares no checked exception.
	 */
	public TransactionContext getTransaction()
	{
		return dataGrid.getTransaction();
	}

	public void addMembershipListener(DefaultMembershipListener membershipListener)
	{
		try
		{
			dataGrid.addMembershipListener(membershipListener);
		}
		catch (DataGridException e)
		{
			throw new SystemRtException(e);
		}

	}

}
