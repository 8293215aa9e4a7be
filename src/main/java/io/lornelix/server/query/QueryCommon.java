/*
 * Carries a query's run lifecycle for its subclasses. The constructor registers a result size
 * checker and a temporary-table size checker. userExecute spreads the table's indexes across
 * cores, and end tears the query down in a fixed order. Each index run holds a table reading
 * counter and an index read lock while the subclass's executeQueryIndex works. A shared frozen
 * flag makes checkStatus and hybrid acquisition wait in a polling loop. checkStatus also asks once
 * for a high-query token when the combined result size passes the configured weight.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfQueryOptions;
import io.lornelix.exec.Executor;
import io.lornelix.i18n.I18n;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.QueryIdentifier;
import io.lornelix.metric.QueryResultSize;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.high_query.HighQueryMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Commons properties, attributes and methods between User queries and Internal Query 
 *
 */
public abstract class QueryCommon extends AbstractQuery {

	private static final Logger		LOGGER				= LogManager.getLogger( QueryCommon.class );

	/**
	 * Pause passed to Executor.pause between checks of the frozen flag in waitUnfreeze; each pause
	 * is followed by a kill check.
	 */
	private final static long		FROZEN_CHECK_RATE	= 50L;

	protected SQL					sql;
	protected final int				subId;
	protected final int				imaster;
	/**
	 * Node identifier of this host; compared with imaster in clearSizeChecker and passed to
	 * clearRequest.
	 */
	protected final int				inode;

	/**
	 * Registered under the unique id and subId; getAll feeds the high-query check and
	 * getAllMaximum the reported maximum size.
	 */
	protected final QueryResultSize	resultSizeChecker;
	/**
	 * Registered with the TEMPORARY_TABLE type and cleaned in unregisterQuery.
	 */
	protected final QueryResultSize	tempSizeChecker;

	private final AtomicBoolean		frozen				= new AtomicBoolean( false );

	/**
	 * Set by compareAndSet in checkHighQueryStatus, so askToken runs at most once per query even
	 * with several executing threads.
	 */
	private final AtomicBoolean		tokenAsked			= new AtomicBoolean( false );
	/**
	 * Number of hybrid permits this query holds from Queries.acquireHybrids; releaseHybridIfNeeded
	 * returns them all at once.
	 */
	private final AtomicInteger		hybridCount			= new AtomicInteger( 0 );

	protected QueryMetric	metrics	= new QueryMetric();

	/**
	 * Threshold for getCurrentSize above which the query is reported as a high query.
	 */
	private final long queryLimit = ConfQueryOptions.QUERIES_HIGH_WEIGHT.getLong();

	protected final boolean printQueryMetrics = ConfMonitoringOptions.PRINT_QUERY_METRICS.getBoolean();
	private final boolean printRequestStates = ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean();

	/**
	 * Counts checkStatus calls when the check interval is positive; with interval 1000, calls 1 to
	 * 999 return early and call 1000 runs the full checks.
	 */
	private final AtomicLong lineCheck = new AtomicLong( 0 );

	protected QueryCommon( SQL sql, int queryId, int subId, int imaster ) {
		// init query identifier
		super( queryId );
		this.sql = sql;
		this.subId = subId;
		this.imaster = imaster;
		this.inode = Cluster.getInstance().getHost().getNodeIdentifier();

		// init metric identifier
		QueryIdentifier metricIdentifier = MetricFactory.createQueryIdentifier( getUniqueId(), this.subId );
		this.resultSizeChecker = MetricFactory.registerQueryResult( metricIdentifier );
		this.tempSizeChecker = MetricFactory.registerQueryResult( getUniqueId(), getSubQueryIdentifier(), QueryIdentifier.Type.TEMPORARY_TABLE );
	}

	public QueryMetric getMetrics(){
		return metrics;
	}

	public boolean isFrozen() {
		return frozen.get();
	}

	@Override
	public void startRun() {
		// A query that is still frozen when a run starts goes through the starvation check again
		// and may be killed here.
		if ( frozen.get() ) {
			checkThreadsFreezing();
		}
	}

	public void freeze() {
		if ( !frozen.get() ) {
			LOGGER.info( String.format( "Freezing query %d.%d ", getUniqueId(), subId ) );
			// The flag is set before hybrids are released, so a thread inside
			// acquireHybridIfNeeded sees the freeze after acquiring and gives its permit back.
			frozen.set( true );
			metrics.freezeStart();
			releaseHybridIfNeeded();
			checkThreadsFreezing();
		}
	}

	private void checkThreadsFreezing(){
		// avoid thread starvation
		long ct = Queries.countRunningFrozenQueries();
		LOGGER.info( String.format( "Freezing count %d , threads %d ", ct, Queries.NB_THREADS ) );
		// With NB_THREADS at 8, a count of 8 kills this query. Clearing the flag lets threads in
		// waitUnfreeze leave their loop, and the next checkKill then throws the kill.
		if ( ct >= Queries.NB_THREADS ) {
			LOGGER.info( String.format( "Killing %d ", getUniqueId() ) );
			frozen.set( false );
			KillQueryManager.kill( getUniqueId(), "", I18n.getCaption( "error.big-request.system-overheat" ) );
		}
	}

	public void unfreeze() {
		if ( frozen.get() ) {
			LOGGER.info( String.format( "Unfreezing query %d.%d ", getUniqueId(), subId  ) );
			frozen.set( false );
			metrics.freezeStop();
			// Takes one hybrid permit back, counted in hybridCount, so a later release or a new
			// freeze returns it.
			acquireHybridIfNeeded();
		}
	}

	public boolean isHybrid() {
		return sql.isHybrid();
	}

	public int getSubQueryIdentifier() {
		return this.subId;
	}

	public int getMasterNodeId() {
		return this.imaster;
	}

	@Deprecated
	public int getRequestIdentifier() {
		return getUniqueId();
	}

	void beforeSubmit() {
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( String.format( "Executing query %d,%d query=%s", getUniqueId(), subId, sql.getOperation().name() ) );
		}

		// The vtable stays busy from submission until end clears the flag.
		VTable vTable = sql.getVTable();
		if( vTable != null ) {
			vTable.setBusy( true );
		}
	}

	@Override
	public void end() {
		end( null );
	}

	// overload to add action when the query ends
	protected void end( Runnable endAction ) {
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( String.format( "Ending query %d,%d", getUniqueId(), subId ) );
		}
		try {
			endQuery();
		} finally {
			unregisterQuery();
		}

		try {
			customEnd();
		} finally {
			if (endAction != null) {
				endAction.run();
			}
			if( sql.vtable != null) {
				sql.vtable.setBusy( false );
			}
			sql = null;
		}
	};

	protected abstract void customEnd();

	/**
	 * Only non-dummy sub-query vtables have their data trashed when the query is unregistered.
	 */
	protected static boolean isTrashable( VTable t ) {
		return t != null && t.isSubQuery() && !t.isDummy();
	}

	protected void unregisterQuery() {
		KillQueryManager.getInstance().remove( this );
		final VTable table = sql.getVTable();
		if (isTrashable( table )) {
			table.trashData();
		}

		// clean temporary size
		tempSizeChecker.clean();
	}
	
	protected void printMetrics(){
		if ( printRequestStates && LOGGER.isInfoEnabled() ) {
			LOGGER.info( String.format( "[%d,%d] Memory used : %s ", getUniqueId(), getSubQueryIdentifier(), FileUtils.byteCountToDisplaySize( resultSizeChecker.get() ) ) );
			LOGGER.info( String.format( "[%d,%d] Temporary Memory used : %s ", getUniqueId(), getSubQueryIdentifier(), FileUtils.byteCountToDisplaySize( tempSizeChecker.get() ) ) );
			LOGGER.info( String.format( "[%d] Max ALL Memory used : %s ", getUniqueId(), FileUtils.byteCountToDisplaySize( resultSizeChecker.getAllMaximum() ) ) );
			LOGGER.info( String.format( "[%d] Max ALL Temporary Memory used : %s ", getUniqueId(), FileUtils.byteCountToDisplaySize( tempSizeChecker.getAllMaximum() ) ) );
		}
	}

	/**
	 * A failure is caught rather than rethrown. Its message is stored in error so customEnd can
	 * report it, a null message is replaced by a fixed text, and clearQuery runs in every case.
	 */
	private void endQuery() {
		try {
			customEndQuery();
		} catch ( Exception ex ) {
			if( ex instanceof KillQueryManager.KillException ) {
				LOGGER.warn( "Query end due to a kill event." );
			} else {
				LOGGER.error( "Query end failure.", ex );
			}
			this.error = ex.getMessage();
			if ( this.error == null ) {
				this.error = "Unknown error in merge";
			}
		} finally {
			clearQuery();
		}
	}

	protected abstract void customEndQuery() throws IOException;

	void clearQuery() {
		customClearQuery();
		//clean query
		if( subId == 0 && sql.getParent() == null ) {
			if ( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( "Clearing query " + imaster + "@" + getUniqueId() + "@" + inode );
			}
			Cluster.getInstance().getRequestManager().clearRequest( imaster, getUniqueId(), inode );
		}

		// clear size checker
		clearSizeChecker();
	}

	protected abstract void customClearQuery();

	private void clearSizeChecker() {
		this.resultSizeChecker.clean();
		// On a node other than the master, sub-query 0 also cleans the totals kept across all
		// sub-queries.
		if ( this.imaster != this.inode && subId == 0 ) {
			this.resultSizeChecker.cleanAll();
		}
	}

	@Override
	public void userExecute( int iCore ) throws IOException {
		beforeUserExecute();

		if ( needOneCoreExecution() ) {
			executeQueryOnOneCore();
		} else {
			executeQuery( iCore );
		}
	}

	abstract void beforeUserExecute() throws IOException;

	abstract void executeQueryOnOneCore() throws IOException;

	private void executeQuery( int iCore ) throws IOException {

		// Indexes are strided by core: with NB_CORES 4, core 1 runs indexes 1, 5, 9 and so on, so
		// each index is run by one core call.
		for ( int i = iCore ; i < sql.getTable().getIndexes().length; i += Queries.NB_CORES ) {
			
			try {
				beforeExecuteQueryIndex( i );
				executeQueryIndex( i );
			} finally {
				afterExecuteQueryIndex( i );
			}
		}
	}

	void beforeExecuteQueryIndex( int iIndex ) {
		acquireHybridIfNeeded();
	}

	void afterExecuteQueryIndex( int iIndex ) {
		releaseHybridIfNeeded();
	}

	private void acquireHybridIfNeeded() {
		if ( !isHybrid() ) {
			return;
		}

		// A frozen query waits before acquiring. If a freeze lands while it acquires, the permit
		// is returned and the method retries through recursion, so a frozen query ends up holding
		// no permit.
		if( frozen.get() ) {
			waitUnfreeze();
		}
		try {
			Queries.acquireHybrids();
			if( frozen.get() ) {
				Queries.releaseHybrids();
				acquireHybridIfNeeded();
			} else {
				hybridCount.incrementAndGet();
			}
		} catch ( InterruptedException ex ) {
			Thread.currentThread().interrupt();
		}
	}

	private void releaseHybridIfNeeded() {
		if ( !isHybrid() ) {
			return;
		}
		// getAndSet(0) zeroes the count, so a freeze followed by afterExecuteQueryIndex returns
		// each permit once.
		Queries.releaseHybrids( hybridCount.getAndSet( 0 ) );
	}

	private void executeQueryIndex( int iIndex ) throws IOException {

		final long time = System.currentTimeMillis();

		Table table = sql.getTable();
		// Without a table the index run is skipped, with no error.
		if ( table == null ) {
			return;
		}

		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( String.format( "[%d.%d ] [index %d ] Executing query on '%s'", getUniqueId(), subId, iIndex, table.getFullName() ) );
		}

		// set that a reading thread is on the table to not unload it
		table.incrementReadingCounter();

		try {
			// load table if needed
			table.loadIfNeed();

			final Index index = table.getIndexes()[iIndex];

			// The read lock covers unswapping data, initialising row ids and the subclass work; it
			// is released in finally before the timing is logged.
			index.readLock();
			try {
				index.unswapData( true );
				index.initRowIds();
				executeQueryIndex( table, index );
			} finally {
				index.readUnlock();
				if ( printQueryMetrics && LOGGER.isInfoEnabled() ) {
					LOGGER.info( "[index " + iIndex + "] Query executed in " + ( System.currentTimeMillis() - time ) + " ms" );
				}
			}

		} finally {
			// decrement the flag on the table - signaling the reading is finished
			table.decrementReadingCounter();
		}
	}

	protected abstract void executeQueryIndex( Table table, Index index) throws IOException;

	abstract boolean needOneCoreExecution();

	private void waitUnfreeze() {
		// Polls until unfreeze or the starvation check clears the flag; checkKill inside the loop
		// makes a killed frozen query exit by throwing.
		while ( frozen.get() ) {
			Executor.pause( FROZEN_CHECK_RATE );
			checkKill();
		}
	}

	protected long getCurrentSize(){
		return resultSizeChecker.getAll();
	}

	private void checkHighQueryStatus() {
		if( tokenAsked.get() ) {
			return;
		}

		final long size = getCurrentSize();
		// The earlier plain get is a cheap early exit; the compareAndSet decides which thread
		// sends the request when several pass the size test together.
		if( size > queryLimit && tokenAsked.compareAndSet( false, true ) ) {
			LOGGER.info( String.format( "Detected high query %d.%d size=%s", getUniqueId(), subId, FileUtils.byteCountToDisplaySize( size ) ) );
			HighQueryMasterOperation.askToken( getUniqueId() );
	   }
	}

	private void checkKill() {
		if ( isKilled() ) {
			handleKill();
		}
	}

	// checked by thread executing user queries code
	protected void checkStatus() {
		// The kill and freeze checks run on every call; the custom and high-query checks run only
		// on sampled calls. A check interval of zero or less samples every call.
		checkKill();
		if( frozen.get() ) {
			waitUnfreeze();
		}

		if ( Queries.getCheckInterval() > 0 ){
			long last = this.lineCheck.incrementAndGet();
			if ( last % Queries.getCheckInterval() != 0 ) {
				return;
			}
		}

		customCheckStatus();

		// check if query became a high query
		checkHighQueryStatus();

		// Checked again because the flag may have been set while the custom checks and the token
		// request ran.
		if ( frozen.get() ) {
			waitUnfreeze();
		}
	}

	protected abstract void customCheckStatus();

	protected void handleKill() {
		// The KillException is what endQuery logs as a kill rather than a failure.
		throw new KillQueryManager.KillException( getKillContext() );
	}

	public long getMaximumSize() {
		return resultSizeChecker.getAllMaximum();
	}

	@Override
	public boolean isSafelyKillable() {
		return true;
	}

	public SQL getSql() {
		return sql;
	}

	public int getSubId() {
		return subId;
	}

	public boolean isAddIndex() {
		return false;
	}

}
