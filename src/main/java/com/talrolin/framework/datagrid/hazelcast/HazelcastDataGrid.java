package com.talrolin.framework.datagrid.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.core.TransactionalQueue;
import com.hazelcast.core.TransactionalSet;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionOptions;
import com.talrolin.framework.datagrid.IDataGridConstants;
import com.talrolin.framework.datagrid.exception.DataGridException;
import com.talrolin.framework.exception.SystemRtException;
import com.wagerworks.framework.log.LogFacade;
import com.wagerworks.framework.util.ResourceLocatorUtil;
import com.wagerworks.framework.util.StringUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * The class is singleton and will be instantiated by the VM when class is loaded.
 */	
public class HazelcastDataGrid implements IHazelcastDataGrid, IDataGridConstants {
	
	/** The singleton instance of this class. */
	public static final HazelcastDataGrid gridInstance = new HazelcastDataGrid(); 
	
	/**
	 * The HazelcastInstance backing all data grid operations.
	 * Created once in the static block.
	 */
	private static final HazelcastInstance HAZELCAST_INSTANCE;
	
	/** The resource bundle. */
	private static ResourceBundle bundle = ResourceBundle.getBundle("datagrid");
	
	static {
		
		// The bundle field is declared above this block, so static initializers running in textual
		// order have already loaded it here.
		Config config = null;
		String configFile =null;
		try {
			configFile = ResourceLocatorUtil.getResourcePath(bundle.getString("datagrid.hazelcast.config.file"));
			if (StringUtils.isNullOrEmpty(configFile)) {
				// This exception does not leave the static block: the surrounding catch receives
				// it and logs it.
				throw new DataGridException("Hazelcast xml not present on the classpath.",new Throwable("Probable cause: Missing hazelcast.xml or hazelcast.xml not present on the classpath."));
			}
			
			config =  new XmlConfigBuilder(configFile).build();
			
			if (null == config) {
				throw new DataGridException("Hazelcast configuration is null.",new Throwable("Probable cause: Missing hazelcast.xml or hazelcast.xml not present on the classpath."));
			}
			
			// Time to live for AUTHENTICATION_MAP comes from the bundle and replaces any value set
			// in the XML. A missing key or non-numeric value is caught below.
			config.getMapConfig(AUTH_MAP).
						setTimeToLiveSeconds(Integer.parseInt(bundle.getString("datagrid.hazelcast.auth.map.time.to.live.seconds")));
		}
		catch(Exception e) {
			//TODO: handle exception in a graceful fashion.
			LogFacade.logError(HazelcastDataGrid.class, "Error: ", new Object[]{e});
		}
		//Use the configured instance name. This may be useful for clustering in the same box.
		if (null != config) {
			config.setInstanceName(bundle.getString("datagrid.hazelcast.config.instance"));
		}
		// HAZELCAST_INSTANCE is final, so this is its only assignment. The member starts and joins
		// the cluster when the class loads. Without a config it stays null, and every grid call
		// says so.
		HAZELCAST_INSTANCE  =  (null == config) ? null : Hazelcast.newHazelcastInstance(config);
	}
	
	
	
	/**
	 *  NO explicit constructor provided so that default constructor exists
	 *  for sub classing.
	 *  Singleton instance: lazy initialization is avoided since there is not much to
	 *  be done in a constructor.
	 */
	
	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getMap(java.lang.String)
	 */
	public <K,V> Map<K,V> getMap(String mapName) throws DataGridException {
		//Fail safe to ensure that if the Hazelcast instance construction fails, we give some sense back to clients.
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		return HAZELCAST_INSTANCE.<K,V>getMap(mapName);
	}
	
	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getSet(java.lang.String)
	 */
	public <E> Set<E> getSet(String setName) throws DataGridException {
		//Fail safe to ensure that if the Hazelcast instance construction fails, we give some sense back to clients.
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		return HAZELCAST_INSTANCE.<E>getSet(setName);
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getQueue(java.lang.String)
	 */
	public <E> BlockingQueue<E> getQueue(String queueName) throws DataGridException {
		//Fail safe to ensure that if the Hazelcast instance construction fails, we give some sense back to clients.
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		return HAZELCAST_INSTANCE.<E>getQueue(queueName);
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getMap_txn(java.lang.String, com.hazelcast.transaction.TransactionContext)
	 */
	public <K,V> TransactionalMap<K,V> getMap_txn(String mapName, TransactionContext txn) throws DataGridException {
		//Fail safe to ensure that if the Hazelcast instance construction fails, we give some sense back to clients.
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		// Transactional structures come from txn, not from HAZELCAST_INSTANCE. txn must not be
		// null and its transaction must already have begun.
		return txn.<K,V>getMap(mapName);
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getSet_txn(java.lang.String, com.hazelcast.transaction.TransactionContext)
	 */
	public <E> TransactionalSet<E> getSet_txn(String setName, TransactionContext txn) throws DataGridException {
		//Fail safe to ensure that if the Hazelcast instance construction fails, we give some sense back to clients.
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		return txn.<E>getSet(setName);
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getQueue_txn(java.lang.String, com.hazelcast.transaction.TransactionContext)
	 */
	public <E> TransactionalQueue<E> getQueue_txn(String queueName, TransactionContext txn) throws DataGridException {
		//Fail safe to ensure that if the Hazelcast instance construction fails, we give some sense back to clients.
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		return txn.<E>getQueue(queueName);
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getClusterTime()
	 */
	public long getClusterTime() throws DataGridException{
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		// This is the cluster-wide time, which can differ from this machine's
		// System.currentTimeMillis().
		return HAZELCAST_INSTANCE.getCluster().getClusterTime();
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getLock(java.lang.Object)
	 */
	public ILock getLock(Object obj) throws DataGridException {
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		// obj must be a String or the cast throws ClassCastException. Locks are keyed by name, so
		// equal strings on any member share one lock.
		return HAZELCAST_INSTANCE.getLock((String) obj);
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getLocalInetSocketAddress()
	 */
	public InetSocketAddress getLocalInetSocketAddress() throws DataGridException{
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		// This is the address of this member only, not of the whole cluster.
		return HAZELCAST_INSTANCE.getCluster().getLocalMember().getInetSocketAddress();
	}

	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.hazelcast.IHazelcastDataGrid#addMembershipListener(com.hazelcast.core.MembershipListener)
	 */
	public void addMembershipListener(MembershipListener listner) throws DataGridException{
		if (null == HAZELCAST_INSTANCE) {
			throw new DataGridException("Hazelcast instance is null.",new Throwable("Probable cause: Check hazelcast configuration."));	
		}
		HAZELCAST_INSTANCE.getCluster().addMembershipListener(listner);
	}

	/**
	 * Creates a new two-phase transaction context.
	 */
	/* (non-Javadoc)
	 * @see com.talrolin.framework.datagrid.IDataGrid#getTransaction()
	 */
	public TransactionContext getTransaction() {
		if (null == HAZELCAST_INSTANCE) {
			// This method declares no checked exception, so the null guard throws the unchecked
			// SystemRtException instead of DataGridException.
			throw new SystemRtException("Hazelcast instance is null");	
		}
		
		// Each call returns a new context. The caller begins, commits or rolls back, and passes it
		// to the _txn getters.
		TransactionOptions options = new TransactionOptions()
			.setTransactionType(TransactionOptions.TransactionType.TWO_PHASE);
		
		return HAZELCAST_INSTANCE.newTransactionContext(options);
	}
	
	
	/**
	 * 
	 * @see com.talrolin.framework.datagrid.IDataGrid#getMemberList()
	 */
	public List<InetSocketAddress> getMemberList(){
		if (null == HAZELCAST_INSTANCE) {
			throw new SystemRtException("Hazelcast instance is null");	}
		// The list is a new copy in the member set's iteration order, so callers may change it
		// without affecting the cluster.
		Set<Member>  members = HAZELCAST_INSTANCE.getCluster().getMembers();
		List<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
		for(Member member:members){
			list.add(member.getInetSocketAddress());
		}
		return list;
	}
	
	
	/* (non-Javadoc)
	 * @see IDataGrid#getTopic(java.lang.String)
	 */
	public ITopic getTopic(String topic) throws DataGridException {
		if( null == HAZELCAST_INSTANCE ) {
			throw new DataGridException( "Hazelcast instance is null.", new Throwable(
					"Probable cause: Check hazelcast configuration." ) );
		}
		return HAZELCAST_INSTANCE.getTopic(topic);
	}
	
	
}
