/*
 * Holds one process-wide IDataGrid and forwards every IDataGrid call to it. The grid is found at
 * class load by reading a provider class name from the datagrid resource bundle and taking that
 * class's public static gridInstance field. The non-transactional calls go to that grid, while the
 * _txn calls ask the supplied TransactionContext directly for the named map, set or queue. Because
 * the instance is built in a static initializer, the bundle and provider class must be loadable
 * before this class is first used.
 */
package com.talrolin.framework.datagrid;

import com.hazelcast.core.ITopic;
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.core.TransactionalQueue;
import com.hazelcast.core.TransactionalSet;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.exception.DataGridException;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;

/**
 * The data grid proxy. Use this instead of the real data grid. The proxy
 * forwards the calls to the real data grid, which is looked up at runtime
 * from the provider class configured in the "datagrid" resource bundle.
 * 
 */

public class DataGridProxy implements IDataGrid
{
	public IDataGrid dataGrid;

	/**
	 * Must stay declared above gridInstance: static fields initialise in textual order, so the
	 * bundle already exists when the constructor reads it.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("datagrid");

	private DataGridProxy()
	{
		try
		{
			// Class.forName also initialises the provider class, so its static gridInstance is set
			// up before it is read below.
			Class<?> providerClass = Class.forName(bundle.getString("datagrid.provider.class"));
			// read the provider's static grid instance
			Field field = providerClass.getField("gridInstance");
			// get(null) works only because the field is static. The cast means the provider's
			// instance must implement IDataGrid.
			dataGrid = (IDataGrid) field.get(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The single shared instance, created once when this class initialises; getInstance returns
	 * it.
	 */
	public static final DataGridProxy gridInstance = new DataGridProxy();

	public static DataGridProxy getInstance()
	{
		return gridInstance;
	}

	public IDataGrid getDataGrid()
	{
		return dataGrid;
	}

	@Override
	public <K, V> Map<K, V> getMap(String mapName)
			throws DataGridException
	{
		return getDataGrid().getMap(mapName);
	}

	@Override
	public <E> Set<E> getSet(String setName)
			throws DataGridException
	{
		return getDataGrid().getSet(setName);
	}

	@Override
	public Lock getLock(Object obj)
			throws DataGridException
	{
		return getDataGrid().getLock(obj);
	}

	@Override
	public <E> BlockingQueue<E> getQueue(String queueName)
			throws DataGridException
	{

		return getDataGrid().getQueue(queueName);
	}

	@Override
	public long getClusterTime()
			throws DataGridException
	{

		return getDataGrid().getClusterTime();
	}

	@Override
	public InetSocketAddress getLocalInetSocketAddress()
			throws DataGridException
	{

		return getDataGrid().getLocalInetSocketAddress();
	}

	@Override
	public List<InetSocketAddress> getMemberList()
	{
		return dataGrid.getMemberList();
	}

	@Override
	public TransactionContext getTransaction()
	{
		return getDataGrid().getTransaction();
	}

	/**
	 * The grid is not consulted: the map comes straight from txn, so reads and writes on it take
	 * part in that transaction.
	 */
	@Override
	public <K, V> TransactionalMap<K, V> getMap_txn(String mapName, TransactionContext txn)
			throws DataGridException
	{

		return txn.getMap(mapName);
	}

	@Override
	public <E> TransactionalSet<E> getSet_txn(String setName, TransactionContext txn)
			throws DataGridException
	{

		return txn.getSet(setName);
	}

	@Override
	public <E> TransactionalQueue<E> getQueue_txn(String queueName, TransactionContext txn)
			throws DataGridException
	{

		return txn.getQueue(queueName);
	}

	@Override
	public ITopic getTopic(String topic)
			throws DataGridException
	{

		return dataGrid.getTopic(topic);
	}

}
