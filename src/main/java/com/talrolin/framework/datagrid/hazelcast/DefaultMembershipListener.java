package com.talrolin.framework.datagrid.hazelcast;

import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.DataGridManager;
import com.talrolin.framework.datagrid.IDataGridMembershipListener;
import com.talrolin.framework.datagrid.exception.DataGridException;
import com.talrolin.framework.exception.SystemRtException;
import com.wagerworks.framework.log.LogFacade;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Keeps SYS_LINK_MAP as a ring of members and passes membership changes on to the registered
 * IDataGridMembershipListener instances.
 */
public class DefaultMembershipListener implements MembershipListener
{
	private List<IDataGridMembershipListener> mListners;

	private DataGridManager dataGridManager;

	@Override
	public void memberAdded(MembershipEvent membershipEvent)
	{

		// Additions are only forwarded. The joining node puts itself into the ring in its own
		// startup.
		for (IDataGridMembershipListener listner : mListners)
		{
			listner.memberAdded(membershipEvent.getMember().getInetSocketAddress());
		}
	}

	@Override
	public void memberRemoved(MembershipEvent membershipEvent)
	{
		LogFacade.logTrace(getClass(), "Node down processing:" + membershipEvent.getMember().getInetSocketAddress());

		Lock lock = null;
		TransactionContext txn = null;
		try
		{
			// get system lock
			lock = dataGridManager.getDataGridLock();
			// Same lock as startup, so node-down handling never overlaps a join or another
			// node-down pass on any member.
			lock.lock();

			// is this node the neighbor?
			if (isChild(membershipEvent))
			{
				// get the txn!!
				txn = dataGridManager.getTransaction();
				// Only the member whose successor was the removed node does the cleanup. With ring
				// A->B->C->D->A and B and C both gone, A walks B, C, D and gets [B,C]. A's later
				// event for C is skipped because A now links to D.
				txn.beginTransaction();
			
				// walk the linked list from the removed member up to this node,
				// collecting every member that is no longer in the grid
				List<InetSocketAddress> downedMembers = dataGridManager
						.getLinkedDownedMember_txn(membershipEvent.getMember().getInetSocketAddress(), txn);
				
				// The ring is rebuilt before listeners run, so they see the new links through txn.
				removeNode_txn(downedMembers, txn);

				for (IDataGridMembershipListener listner : mListners)
				{
					for (InetSocketAddress downedMember : downedMembers)
					{
						listner.memberRemoved_txn(downedMember, txn);
					}
				}
				// The ring change and all listener work commit together.
				txn.commitTransaction();
			}
		}
		catch (DataGridException | RuntimeException e)
		{
			if (txn != null)
			{
				txn.rollbackTransaction();
			}

			// Unchecked failures, such as the SystemRtException of DataGridManager, pass on as they are.
			throw e instanceof RuntimeException ? (RuntimeException) e : new SystemRtException(e);
		}
		finally
		{
			if (lock != null)
			{
				lock.unlock();
			}
		}
	}

	private void removeNode(List<InetSocketAddress> downedMembers)
			throws DataGridException
	{
		Map<InetSocketAddress, InetSocketAddress> systemLinkMap = dataGridManager
				.getSystemLinkMap();

		List<InetSocketAddress> memberList = new ArrayList<InetSocketAddress>(
				systemLinkMap.keySet());

		memberList.removeAll(downedMembers);

		updateSystemLinkMap(memberList);
	}

	/**
	 * Relinks the surviving keys in the order the key set returns them, so neighbours may differ
	 * from the previous ring.
	 */
	private void removeNode_txn(List<InetSocketAddress> downedMembers, TransactionContext txn)
			throws DataGridException
	{
		TransactionalMap<InetSocketAddress, InetSocketAddress> systemLinkMap = dataGridManager
				.getSystemLinkMap_txn(txn);

		List<InetSocketAddress> memberList = new ArrayList<InetSocketAddress>(
				systemLinkMap.keySet());

		memberList.removeAll(downedMembers);

		updateSystemLinkMap_txn(memberList, txn);
	}

	/**
	 * Each member maps to the next and the last maps to the first: [A,B,C] gives A->B, B->C, C->A.
	 * One member maps to itself, and an empty list leaves the grid map empty. Returns the local
	 * map, not the grid map.
	 */
	public Map<InetSocketAddress, InetSocketAddress> updateSystemLinkMap(
			List<InetSocketAddress> memberList)
			throws DataGridException
	{
		int numOfMembers = memberList.size();
		Map<InetSocketAddress, InetSocketAddress> systemLinkMap = new HashMap<InetSocketAddress, InetSocketAddress>(
				numOfMembers);

		for (int i = 0; i < numOfMembers - 1; i++)
		{
			systemLinkMap.put(memberList.get(i), memberList.get(i + 1));
		}

		if (numOfMembers != 0)
			systemLinkMap.put(memberList.get(numOfMembers - 1), memberList.get(0));

		Map<InetSocketAddress, InetSocketAddress> dataGridSystemLinkMap = dataGridManager
				.getSystemLinkMap();

		dataGridSystemLinkMap.clear();

		dataGridSystemLinkMap.putAll(systemLinkMap);

		return systemLinkMap;
	}

	public Map<InetSocketAddress, InetSocketAddress> updateSystemLinkMap_txn(
			List<InetSocketAddress> memberList, TransactionContext txn)
			throws DataGridException
	{
		int numOfMembers = memberList.size();
		Map<InetSocketAddress, InetSocketAddress> systemLinkMap = new HashMap<InetSocketAddress, InetSocketAddress>(
				numOfMembers);

		for (int i = 0; i < numOfMembers - 1; i++)
		{
			systemLinkMap.put(memberList.get(i), memberList.get(i + 1));
		}

		if (numOfMembers != 0)
			systemLinkMap.put(memberList.get(numOfMembers - 1), memberList.get(0));

		TransactionalMap<InetSocketAddress, InetSocketAddress> dataGridSystemLinkMap = dataGridManager
				.getSystemLinkMap_txn(txn);


		
		// Every existing link is removed first, so entries for departed members do not survive the
		// rewrite.
		for (InetSocketAddress addr : dataGridSystemLinkMap.keySet())
		{
			dataGridSystemLinkMap.remove(addr);
		}
		
		for (InetSocketAddress addr : systemLinkMap.keySet())
		{
			dataGridSystemLinkMap.put(addr, systemLinkMap.get(addr));
		}

		return systemLinkMap;
	}

	@Override
	public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent)
	{

	}

	/**
	 * check to see if this Node is the next in the linked list. If it is the
	 * next in the linked list to one that went down, this node will need to
	 * pick up responsibility for the nodes from the downed node the downed node
	 * is the predecessor to this node. If this JVM is not a member of the
	 * system link map, this returns false.
	 * 
	 * @return true if the down node was the predecessor to this node.
	 * @throws DataGridException
	 */
	private boolean isChild(MembershipEvent membershipEvent)
			throws DataGridException
	{
		Map<InetSocketAddress, InetSocketAddress> systemLinkMap = dataGridManager
				.getSystemLinkMap();

		// Reads the committed map outside any transaction. If this node has no entry, child is
		// null and the result is false.
		InetSocketAddress child = systemLinkMap.get(dataGridManager
				.getLocalInetSocketAddress());

		return (membershipEvent.getMember().getInetSocketAddress().equals(child));
	}

	public void setDataGridManager(DataGridManager dataGridManager)
	{
		this.dataGridManager = dataGridManager;	
	}

	public void setListners(List<IDataGridMembershipListener> listners)
	{
		this.mListners = listners;		
	}

}
