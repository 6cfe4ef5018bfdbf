/*
 * Starts one grid member through SystemManager, with a DataGridManager bound to the shared
 * HazelcastDataGrid.gridInstance and a DefaultMembershipListener that hands events to a single
 * listener writing to the console. The manager and listener are wired into each other and into
 * SystemManager before startup() is called. After startup it prints the member's own address and
 * the committed SYS_LINK_MAP, then puts one entry keyed by that address into the GREETINGS map
 * through DataGridProxy and prints the map's size.
 */
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.transaction.TransactionContext;
import com.talrolin.framework.datagrid.DataGridManager;
import com.talrolin.framework.datagrid.DataGridProxy;
import com.talrolin.framework.datagrid.IDataGridMembershipListener;
import com.talrolin.framework.datagrid.SystemManager;
import com.talrolin.framework.datagrid.hazelcast.DefaultMembershipListener;
import com.talrolin.framework.datagrid.hazelcast.HazelcastDataGrid;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

/**
 * Starts a grid member, joins it to the ring and prints the membership events it is told of.
 */
public class RingMember
{
	public static void main(String[] args) throws Exception
	{
		final DataGridManager dataGridManager = new DataGridManager();
		dataGridManager.setDataGrid(HazelcastDataGrid.gridInstance);

		DefaultMembershipListener membershipListener = new DefaultMembershipListener();
		membershipListener.setDataGridManager(dataGridManager);
		membershipListener.setListners(Collections.<IDataGridMembershipListener>singletonList(
				new IDataGridMembershipListener()
				{
					public void memberAdded(InetSocketAddress member)
					{
						System.out.println("Member added: " + member);
					}

					public void memberRemoved(InetSocketAddress member)
					{
						System.out.println("Member removed: " + member);
					}

					public void memberRemoved_txn(InetSocketAddress member, TransactionContext txn)
					{
						// Reads the ring through the caller's transaction rather than the
						// committed map, so the printed links include any changes made in that
						// transaction so far.
						TransactionalMap<InetSocketAddress, InetSocketAddress> ring = dataGridManager
								.getSystemLinkMap_txn(txn);
						StringBuilder links = new StringBuilder();
						// Each key is looked up again inside the same transaction; an empty ring
						// prints nothing after "ring:".
						for (InetSocketAddress address : ring.keySet())
						{
							links.append(' ').append(address).append(" -> ").append(ring.get(address));
						}
						System.out.println("Member removed: " + member + ", ring:" + links);
					}
				}));

		SystemManager systemManager = new SystemManager();
		systemManager.setDataGridManager(dataGridManager);
		systemManager.setMembershipListener(membershipListener);
		systemManager.startup();

		InetSocketAddress local = dataGridManager.getLocalInetSocketAddress();
		System.out.println("Local address: " + local);
		// getSystemLinkMap() is read outside any transaction, so this shows committed links only.
		System.out.println("SYS_LINK_MAP: " + dataGridManager.getSystemLinkMap().entrySet());

		Map<String, String> greetings = DataGridProxy.getInstance().getMap("GREETINGS");
		greetings.put(local.toString(), "hello");
		System.out.println("GREETINGS size: " + greetings.size());
	}

}
