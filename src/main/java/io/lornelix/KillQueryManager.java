/*
 * Tracks which query ids have been killed and which executors run under each id, so a kill reaches
 * executors already running and those that register later. The static helpers send KILL or
 * ACK_KILL admin commands through the cluster, either on the caller's thread or on one background
 * thread, and waitKill polls until Queries no longer reports the id as running. The instance
 * methods all synchronize on the singleton. kill(KillContext) records the context, kills and drops
 * the executors listed for the id, then notifies the master's request for it. register kills at
 * once if the id is already recorded and otherwise lists the executor; remove unlists it, and
 * clear forgets everything.
 */
package io.lornelix;

import io.lornelix.exec.Executor;
import io.lornelix.exec.UserExecutor;
import io.lornelix.server.Cluster;
import io.lornelix.server.ClusterCommands;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.query.AbstractQuery;
import io.lornelix.server.query.Queries;
import io.lornelix.server.query.QueryCommon;
import io.lornelix.util.NamedThreadFactory;
import io.lornelix.util.SizedMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KillQueryManager {

	/**
	 * A single thread, so async kill commands are sent one at a time in the order they were
	 * submitted.
	 */
	private static final ExecutorService ASYNC_POOL = Executors.newSingleThreadExecutor(new NamedThreadFactory("Async_Kill_Thread")); 
	
	public static enum KillReason {
		INDEX_TOO_BIG, TOO_MANY_LOAD_ERROR, FATAL_ERROR, REINIT, USER
	}

	private final static Logger LOGGER = LogManager.getLogger(KillQueryManager.class);

	private final static KillQueryManager instance = new KillQueryManager();
	private static final int MAX_SIZE = 100;

	public static KillQueryManager getInstance() {
		return instance;
	}

	/**
	 * Maps an id to the context of its kill; register checks it so executors arriving after a kill
	 * are killed immediately instead of listed.
	 */
	private final Map<Integer, KillContext> killIds = new SizedMap<>(MAX_SIZE);
	/**
	 * Maps an id to executors still listed under it; kill and remove drop an id's entry, so an
	 * entry is never left with an empty list by them.
	 */
	private final Map<Integer, List<UserExecutor>> queryByIds = new HashMap<>();

	private KillQueryManager() {
	}

	public static void waitKillConfirmation(int uniqueId) {
		Cluster.getInstance().getCommands().sendAdmin(ClusterCommands.AdminCommand.ACK_KILL, 0, new Object[] { uniqueId },
				true);
	}
	
	public static void waitKill(int uniqueId) {
		// Blocks the caller, checking every 500 ms; it returns at once if the id is not running
		// and keeps looping for as long as it is.
		while(Queries.isQueryRunning(uniqueId)) {
			Executor.pause(500L);
		}
	}
	
	public static void kill(int uniqueId, String user, String reason, boolean forceKill) {
		// Argument order is id, user, reason, force flag; a null user is sent as an empty string
		// so no slot is null.
		Object[] arguments = { uniqueId, user != null ? user : "", reason, forceKill };

        Cluster.getInstance().getCommands().sendAdmin(ClusterCommands.AdminCommand.KILL, 0, arguments, true);		
	}

	public static void kill(int uniqueId, String user, String reason) {
		kill(uniqueId, user, reason, false);
	}
	
	public static void asyncKill(int uniqueId, String user, String reason, boolean forceKill) {
		// Nothing is submitted when this node has already recorded the id as killed.
		if (!(KillQueryManager.getInstance().isKilled(uniqueId))) {
			ASYNC_POOL.submit(() -> {kill(uniqueId, user, reason, forceKill);});
		}
	}	

	public synchronized void kill(KillContext ctx) throws IOException {
		// Recording first means any register for this id from here on kills its executor rather
		// than listing it.
		killIds.put(ctx.getUniqueId(), ctx);

		// kill the executors registered for this id
		List<UserExecutor> queries = queryByIds.get(ctx.getUniqueId());
		if (queries != null) {
			for (UserExecutor query : queries) {
				query.kill(ctx);
			}
			// The list is dropped after its executors are killed, so isQueryRegistered reports
			// false for this id afterwards.
			queryByIds.remove(ctx.getUniqueId());
		}
		Request req = Master.get().getRequestById(ctx.getUniqueId());
		if (req != null) {
			req.notifyKill(ctx);
		}
	}

	/**
	 * Forgets all recorded kills and kills every listed executor not already killed, using id 0
	 * and REINIT; a failure on one executor is logged and the loop goes on to the rest.
	 */
	public synchronized void clear() {
		killIds.clear();
		for (List<UserExecutor> executors : queryByIds.values()) {
			for (UserExecutor executor : executors) {
				if (!executor.isKilled()) {
					try {
						KillContext ctx = new KillContext(0, KillReason.REINIT,
								"Query has been killed during a reinit cluster");
						executor.kill(ctx);
					} catch (Exception e) {
						LOGGER.warn("Can't kill query during reinit", e);
					}
				}
			}
		}
		queryByIds.clear();
	}

	public synchronized boolean isKilled(Integer uniqueId) {
		return killIds.containsKey(uniqueId);
	}

	public synchronized KillContext getKilled(Integer uniqueId) {
		return killIds.get(uniqueId);
	}

	/**
	 * Same rules as the two-argument register, with the id taken from the query: a killed id kills
	 * the query at once and leaves it unlisted, otherwise it is appended to the id's list, created
	 * on first use; registering twice lists it twice.
	 */
	public synchronized void register(AbstractQuery query) {
		KillContext ctx = killIds.get(query.getUniqueId());
		if (ctx != null) {
			query.kill(ctx);
		} else {
			List<UserExecutor> queries = queryByIds.get(query.getUniqueId());
			if (queries == null) {
				queries = new ArrayList<>();
				queryByIds.put(query.getUniqueId(), queries);
			}
			queries.add(query);
		}
	}

	public synchronized void register(UserExecutor query, Integer uniqueId) {
		KillContext ctx = killIds.get(uniqueId);
		if (ctx != null) {
			query.kill(ctx);
		} else {
			List<UserExecutor> queries = queryByIds.get(uniqueId);
			if (queries == null) {
				queries = new ArrayList<>();
				queryByIds.put(uniqueId, queries);
			}
			queries.add(query);
		}
	}

	/**
	 * Removes one occurrence of the query from its id's list and drops the id once the list is
	 * empty; an unlisted query or id changes nothing.
	 */
	public synchronized void remove(QueryCommon query) {
		List<UserExecutor> queries = queryByIds.get(query.getUniqueId());
		if (queries != null) {
			queries.remove(query);
			if (queries.isEmpty()) {
				queryByIds.remove(query.getUniqueId());
			}
		}
	}

	public synchronized void remove(UserExecutor exe, Integer uniqueId) {
		List<UserExecutor> queries = queryByIds.get(uniqueId);
		if (queries != null) {
			queries.remove(exe);
			if (queries.isEmpty()) {
				queryByIds.remove(uniqueId);
			}
		}
	}

	public synchronized boolean isQueryRegistered(Integer uniqueId) {
		return queryByIds.containsKey(uniqueId);
	}

	/**
	 * Immutable description of one kill: the id, the reason, a message and an optional table name.
	 */
	public static class KillContext {

		private final int uniqueId;
		private final KillReason reason;
		private final String message;
		private final String tableFullName;

		public KillContext(int uniqueId, KillReason reason, String message, String tableFullName) {
			this.uniqueId = uniqueId;
			this.reason = reason;
			this.message = message;
			this.tableFullName = tableFullName;
		}

		public KillContext(int uniqueId, KillReason reason, String message) {
			this(uniqueId, reason, message, null);
		}

		/**
		 * Empty when the context was built with the three-argument constructor.
		 */
		public Optional<String> getTableFullName() {
			return Optional.ofNullable(tableFullName);
		}

		public int getUniqueId() {
			return uniqueId;
		}

		public KillReason getReason() {
			return reason;
		}

		public String getMessage() {
			return message;
		}
	}

	public static class KillException extends RuntimeException {

		public KillException(KillContext kc) {
			// The exception's message is the context's message; the context itself is not kept.
			super(kc.getMessage());
		}
	}
}
