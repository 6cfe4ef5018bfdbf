/*
 * Declares what a data grid provider offers: named maps, sets, queues and topics, a lock keyed by
 * any object, cluster time, the local address and member list, and transactions. Each _txn
 * accessor returns the transactional form of the named structure, bound to the given
 * TransactionContext. DataGridProxy implements this by delegating to a provider-supplied instance.
 */
package com.talrolin.framework.datagrid;

import com.hazelcast.core.ITopic;
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.core.TransactionalQueue;
import com.hazelcast.core.TransactionalSet;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.exception.DataGridException;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;

/**
 * Data Grid interface... used to create accessors for data grid. This is the interface
 * for the client...
 */
public interface IDataGrid
{
	public <K, V> Map<K, V> getMap(String mapName)
			throws DataGridException;
	
	public <E> Set<E> getSet(String setName)
			throws DataGridException;

	public <E> BlockingQueue<E> getQueue(String queueName)
			throws DataGridException;

	public <K, V> TransactionalMap<K, V> getMap_txn(String mapName,
			TransactionContext txn)
			throws DataGridException;
	
	public <E> TransactionalSet<E> getSet_txn(String setName, TransactionContext txn) 
			throws DataGridException;
	
	public <E> TransactionalQueue<E> getQueue_txn(String queueName, TransactionContext txn)
			throws DataGridException;
	
	public long getClusterTime() 
			throws DataGridException;
	
	/**
	 * The key object names the lock; DataGridManager passes the SYSTEM_STARTUP_LOCK string, so
	 * every node gets the same lock.
	 */
	public Lock getLock(Object obj)
			throws DataGridException;
	
	public InetSocketAddress getLocalInetSocketAddress()
			throws DataGridException;
	
	/**
	 * DataGridManager checks addresses against this list to decide which members are down.
	 */
	public List<InetSocketAddress> getMemberList();
	
	public TransactionContext getTransaction();
	
	public ITopic getTopic(String topic) 
			throws DataGridException;

}
