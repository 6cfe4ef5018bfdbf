/*
 * Exercises DataGridManager, DefaultMembershipListener, SystemManager and DataGridProxy against
 * one Hazelcast member started once for the whole class. The caller's listener feeds the added and
 * removed queues, which are emptied before each test, and throws whatever listenerFailure holds.
 * Tests that change SYS_LINK_MAP put it back to the lone member linked to itself, because every
 * test shares that grid and JUnit fixes no test order. Second members are started in the same JVM
 * from hazelcast.xml to raise membership events.
 */
package com.talrolin.framework.datagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.hazelcast.DefaultMembershipListener;
import com.talrolin.framework.datagrid.hazelcast.HazelcastDataGrid;
import com.talrolin.framework.exception.SystemRtException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Joins the library's classes as a caller does, on the grid member of datagrid.properties.
 */
public class DataGridTest
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("datagrid");

	/**
	 * Filled by the caller's listener on memberAdded; tests wait on it with a timed poll.
	 */
	private static final BlockingQueue<InetSocketAddress> added = new LinkedBlockingQueue<InetSocketAddress>();

	/**
	 * Filled on memberRemoved_txn, before any listenerFailure is thrown, so a removal is still
	 * recorded when the listener fails.
	 */
	private static final BlockingQueue<InetSocketAddress> removed = new LinkedBlockingQueue<InetSocketAddress>();

	private static DataGridManager dataGridManager;

	private static DefaultMembershipListener membershipListener;

	private static InetSocketAddress local;

	/**
	 * Taken straight after startup, before any test can relink the ring, so
	 * startupOnLoneMemberLinksItToItself does not depend on test order.
	 */
	private static Map<InetSocketAddress, InetSocketAddress> ringAfterStartup;

	/** When set, the caller's listener throws it from memberRemoved_txn. */
	private static volatile RuntimeException listenerFailure;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startRingMember()
	{
		dataGridManager = new DataGridManager();
		dataGridManager.setDataGrid(HazelcastDataGrid.gridInstance);
		membershipListener = new DefaultMembershipListener();
		membershipListener.setDataGridManager(dataGridManager);
		membershipListener.setListners(Collections.<IDataGridMembershipListener>singletonList(
				new IDataGridMembershipListener()
				{
					public void memberAdded(InetSocketAddress member)
					{
						added.add(member);
					}

					public void memberRemoved(InetSocketAddress member)
					{
					}

					// Adding to the queue comes first; throwing afterwards lets
					// failureRollsBackRingChange see the removal and still make the transaction
					// fail.
					public void memberRemoved_txn(InetSocketAddress member, TransactionContext txn)
					{
						removed.add(member);
						if (listenerFailure != null)
						{
							throw listenerFailure;
						}
					}
				}));
		SystemManager systemManager = new SystemManager();
		systemManager.setDataGridManager(dataGridManager);
		systemManager.setMembershipListener(membershipListener);
		systemManager.startup();
		local = dataGridManager.getLocalInetSocketAddress();
		// Copied rather than kept as the live grid map, which later tests change.
		ringAfterStartup = committedRing();
	}

	@Before
	public void forgetEvents()
	{
		// Events from a previous test's second member could otherwise satisfy this test's poll.
		added.clear();
		removed.clear();
	}

	@Test
	public void memberStartsFromSettings()
	{
		// Looks the member up by the instance name from datagrid.properties, showing startup used
		// that setting.
		HazelcastInstance member = Hazelcast.getHazelcastInstanceByName(BUNDLE
				.getString("datagrid.hazelcast.config.instance"));
		assertEquals(local, member.getCluster().getLocalMember().getInetSocketAddress());

		IMap<String, String> authMap = member.getMap(IDataGridConstants.AUTH_MAP);
		authMap.put("user", "token");
		long ttlSeconds = Long.parseLong(BUNDLE
				.getString("datagrid.hazelcast.auth.map.time.to.live.seconds"));
		// The setting is in seconds and the entry view reports milliseconds, so a value of 60
		// expects 60000.
		assertEquals(TimeUnit.SECONDS.toMillis(ttlSeconds), authMap.getEntryView("user").getTtl());
	}

	@Test
	public void missingConfigLeavesEveryGridCallFailing() throws Exception
	{
		// Holds only a datagrid.properties naming an XML file that is not on the class path.
		File settings = folder.newFolder();
		Files.write(new File(settings, "datagrid.properties").toPath(),
				"datagrid.hazelcast.config.file=missing.xml\n".getBytes("ISO-8859-1"));
		// a fresh copy of the library, which finds these settings first
		ClassLoader loader = new URLClassLoader(new URL[] { settings.toURI().toURL(),
				HazelcastDataGrid.class.getProtectionDomain().getCodeSource().getLocation(),
				Hazelcast.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		// The parent loader is null and the settings folder comes first, so HazelcastDataGrid and
		// Hazelcast are loaded and initialised afresh from these settings, leaving the class-wide
		// member untouched.
		Class<?> gridClass = Class.forName(HazelcastDataGrid.class.getName(), true, loader);
		try
		{
			// Reflective calls wrap what the method throws in InvocationTargetException, hence the
			// getCause() below.
			gridClass.getMethod("getMap", String.class).invoke(gridClass.getField("gridInstance").get(null), "MAP");
			fail();
		}
		catch (InvocationTargetException e)
		{
			assertEquals("Hazelcast instance is null.", e.getCause().getMessage());
		}
	}

	@Test
	public void proxyForwardsToProvider() throws Exception
	{
		DataGridProxy.getInstance().<String, String>getMap("PROXY_MAP").put("key", "value");
		assertEquals("value", HazelcastDataGrid.gridInstance.getMap("PROXY_MAP").get("key"));
		assertTrue(DataGridProxy.getInstance().getMemberList().contains(local));
	}

	@Test
	public void commitIsSeenAndRollbackIsNot() throws Exception
	{
		DataGridProxy grid = DataGridProxy.getInstance();
		Map<String, String> map = grid.getMap("TXN_MAP");

		// A TransactionContext is used by calling beginTransaction() first and then commit or
		// rollback.
		TransactionContext txn = grid.getTransaction();
		txn.beginTransaction();
		grid.<String, String>getMap_txn("TXN_MAP", txn).put("committed", "yes");
		// The plain map does not see a put made in a transaction that has not committed.
		assertNull(map.get("committed"));
		txn.commitTransaction();
		assertEquals("yes", map.get("committed"));

		txn = grid.getTransaction();
		txn.beginTransaction();
		grid.<String, String>getMap_txn("TXN_MAP", txn).put("rolledBack", "yes");
		txn.rollbackTransaction();
		assertFalse(map.containsKey("rolledBack"));
	}

	@Test
	public void startupOnLoneMemberLinksItToItself()
	{
		// With one member, startup links it to itself: {local=local}.
		assertEquals(Collections.singletonMap(local, local), ringAfterStartup);
	}

	@Test
	public void memberAddedReachesCallersListener() throws Exception
	{
		HazelcastInstance second = startSecondMember("memberAdded");
		try
		{
			// poll returns null after 60 seconds with no event, which fails the assertion.
			assertEquals(addressOf(second), added.poll(60, TimeUnit.SECONDS));
		}
		finally
		{
			second.shutdown();
		}
	}

	@Test
	public void survivorRebuildsRingWhenMemberGoesDown() throws Exception
	{
		stopLinkedSecondMember("nodeDown");
		// After the second member is gone, the survivor relinks the ring back to itself.
		assertEquals(Collections.singletonMap(local, local), committedRing());
	}

	@Test
	public void failureRollsBackRingChange() throws Exception
	{
		// Makes startup fail after it has begun its ring change, to check that its transaction is
		// not left open.
		DataGridManager failingManager = new DataGridManager()
		{
			@Override
			public void addMembershipListener(DefaultMembershipListener listener)
			{
				throw new SystemRtException("registration failed");
			}
		};
		failingManager.setDataGrid(HazelcastDataGrid.gridInstance);
		SystemManager systemManager = new SystemManager();
		systemManager.setDataGridManager(failingManager);
		systemManager.setMembershipListener(membershipListener);
		try
		{
			systemManager.startup();
			fail();
		}
		catch (SystemRtException expected)
		{
		}
		IMap<InetSocketAddress, InetSocketAddress> ring = (IMap<InetSocketAddress, InetSocketAddress>) dataGridManager
				.getSystemLinkMap();
		// a transaction left open would keep the ring's keys locked
		assertFalse(ring.isLocked(local));

		InetSocketAddress secondAddress;
		// Makes node-down handling fail inside its transaction, for the second half of this test.
		listenerFailure = new SystemRtException("listener failed");
		try
		{
			secondAddress = stopLinkedSecondMember("listenerFails");
		}
		finally
		{
			// Cleared in finally so later tests' node-down handling is not made to fail.
			listenerFailure = null;
		}
		assertFalse(ring.isLocked(local));
		// Rolled back: the ring still holds the link local -> second set before the shutdown.
		assertEquals(secondAddress, ring.get(local));
		// Puts back the lone ring for the tests that follow.
		membershipListener.updateSystemLinkMap(Collections.singletonList(local));
	}

	@Test
	public void ringRules() throws Exception
	{
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 6001);
		InetSocketAddress b = new InetSocketAddress("127.0.0.1", 6002);
		InetSocketAddress c = new InetSocketAddress("127.0.0.1", 6003);

		Map<InetSocketAddress, InetSocketAddress> ring = new HashMap<InetSocketAddress, InetSocketAddress>();
		ring.put(a, b);
		ring.put(b, c);
		ring.put(c, a);
		// a, b, c become the cycle a -> b -> c -> a, which the call returns and also commits.
		assertEquals(ring, membershipListener.updateSystemLinkMap(Arrays.asList(a, b, c)));
		assertEquals(ring, committedRing());

		// Gives a -> b, b -> local, local -> a, where a and b are not running members.
		membershipListener.updateSystemLinkMap(Arrays.asList(a, b, local));
		// The asserts expect the chain from a to stop before local, giving [a, b], and to be empty
		// from local.
		assertEquals(Arrays.asList(a, b), dataGridManager.getLinkedDownedMember(a));
		assertEquals(Collections.emptyList(), dataGridManager.getLinkedDownedMember(local));

		// An empty member list empties the map.
		membershipListener.updateSystemLinkMap(Collections.<InetSocketAddress>emptyList());
		assertTrue(dataGridManager.getSystemLinkMap().isEmpty());

		membershipListener.updateSystemLinkMap(Collections.singletonList(local));
		assertEquals(Collections.singletonMap(local, local), committedRing());
	}

	/** A plain member from the same hazelcast.xml, under its own instance name. */
	private static HazelcastInstance startSecondMember(String instanceName)
	{
		// A distinct instance name lets it run in this JVM beside the class-wide member.
		return Hazelcast.newHazelcastInstance(new ClasspathXmlConfig("hazelcast.xml")
				.setInstanceName(instanceName));
	}

	/**
	 * Starts a second member, links it after this one in the ring, stops it and waits until this
	 * member's node-down handling has ended.
	 */
	private static InetSocketAddress stopLinkedSecondMember(String instanceName) throws Exception
	{
		HazelcastInstance second = startSecondMember(instanceName);
		InetSocketAddress secondAddress = addressOf(second);
		// Links local -> second and second -> local, so the shutdown makes this member handle a
		// node down.
		membershipListener.updateSystemLinkMap(Arrays.asList(local, secondAddress));
		second.shutdown();
		assertEquals(secondAddress, removed.poll(60, TimeUnit.SECONDS));
		// node-down handling holds the lock until its transaction ends
		Lock lock = dataGridManager.getDataGridLock();
		// Taking and at once releasing the lock only blocks until node-down handling lets it go;
		// nothing stays held.
		lock.lock();
		lock.unlock();
		return secondAddress;
	}

	/** A copy of SYS_LINK_MAP as committed in the grid. */
	private static Map<InetSocketAddress, InetSocketAddress> committedRing()
	{
		// The HashMap copy keeps a snapshot that later ring changes do not alter.
		return new HashMap<InetSocketAddress, InetSocketAddress>(dataGridManager.getSystemLinkMap());
	}

	private static InetSocketAddress addressOf(HazelcastInstance member)
	{
		return member.getCluster().getLocalMember().getInetSocketAddress();
	}

}
