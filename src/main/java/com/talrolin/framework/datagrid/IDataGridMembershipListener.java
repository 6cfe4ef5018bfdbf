/*
 * Callbacks for components reacting to members joining or leaving; DefaultMembershipListener
 * relays grid events to each one.
 */
package com.talrolin.framework.datagrid;

import com.hazelcast.transaction.TransactionContext;

import java.net.InetSocketAddress;

public interface IDataGridMembershipListener
{

	public void memberAdded(InetSocketAddress member);

	public void memberRemoved(InetSocketAddress member);
	
	public void memberRemoved_txn(InetSocketAddress member, TransactionContext txn);

}
