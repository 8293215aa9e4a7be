/*
 * Deletes rows matching the where clause from each index of the target table, then notifies the
 * master node. executeQueryIndex builds a Line per index, and executeDelete picks a path from
 * sql.needStore. One path tests the where tree against index keys only. The other splits the test
 * between index dimensions and bucket lines, deleting by line number and re-adding aggregates for
 * kept rows. customEnd sends a DeleteQueryFinishedNotification with the error message that
 * endQuery stored, if any.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.DeleteQueryFinishedNotification;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.Values;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

class QueryDelete extends QueryCommon {

	private static final Logger LOGGER = LogManager.getLogger( QueryDelete.class );

	QueryDelete( SQL sql, int queryId, int subId, int imaster ) {
		super( sql, queryId, subId, imaster );
	}

	@Override
	protected void customEnd() {
		// Send delete request finished
		final DeleteQueryFinishedNotification.Builder builder = DeleteQueryFinishedNotification.newBuilder()
			.setRequestUniqueId( getUniqueId() );

		if( null != error ) {
			builder.setErrorMessage( error );
		}

		NetworkService.instance().sendToNode( getMasterNodeId(), builder.build() );
		// A non-empty error also marks a sub-query as finished on the SQL.
		incrementSubRequestFinishedOnError();
	}

	@Override
	protected void customEndQuery(){
		printMetrics();
		metrics.setMemoryUsage( getMaximumSize() );
	}

	@Override
	protected void customClearQuery(){
		// do nothing
	}

	@Override
	void beforeUserExecute() {
		// nothing to do
	}

	@Override
	void executeQueryOnOneCore() {
		// nothing to do
	}

	@Override
	protected void executeQueryIndex( Table table, Index index ) throws IOException {
		final Line line = new Line( sql, index );
		line.values = new Values( table.getValueCount() );
		executeDelete( index, line );
	}

	@Override
	protected void customCheckStatus(){
		//nothing to do
	}

	private void executeDelete( Index index, Line line ) throws IOException {

		// Indexes of tables flagged ON_ERROR are left unchanged, with no error recorded.
		if( index.table.hasFlag( Table.Flag.ON_ERROR ) ) {
			LOGGER.info( "no delete because index (" + index.table.name + ") is in error" );
			return;
		}

		index.initRowIds();

		final BucketStats stats = new BucketStats();
		if ( !sql.needStore ) {
			// Caches each touched bucket by its number, so a matching row's id is deleted from the
			// bucket that holds it.
			final Bucket[] buckets = new Bucket[index.vbuckets.size()];

			for ( int irow = 0; irow < index.size_vrows; irow++ ) {
				final int rowId = index.getRowPosition( irow );
				line.pkey = index.getIndexKeyPosition( irow );
				if ( sql.testWhere( line, sql.getWhere().getTree() ) ) {

					index.resetAggregates( rowId );
					if ( sql.table.isNeedStore() ) {
						int nbucket = index.getBucket( irow );
						buckets[nbucket] = index.vbuckets.get( nbucket );
						buckets[nbucket].deleteRowId( rowId );
					}
				}
			}
		} else {
			RoaringBitmap cantBeSkip = null;
			final boolean hasDim = sql.getWhere().getDimensions() != null;
			// The dimension part of the where clause is tested on index keys first; matched rows
			// have their aggregates reset and are recorded in cantBeSkip for the bucket reads.
			if ( hasDim ) { // test all row on index
				cantBeSkip = new RoaringBitmap();
				for ( int irow = 0; irow < index.size_vrows; irow++ ) {
					final int rowId = index.getRowPosition( irow );
					line.pkey = index.getIndexKeyPosition( irow );
					if ( sql.testWhere( line, sql.getWhere().getDimensions() ) ) {
						index.resetAggregates( rowId );
						cantBeSkip.add( rowId );
					}
				}
			} else {
				for ( int irow = 0; irow < index.size_vrows; irow++ ) {
					index.resetAggregates( irow );
				}
			}

			// When dimensions were tested, lines only need the column part; otherwise the whole
			// tree is tested per line.
			final Tree whereClause = hasDim ? sql.getWhere().getColumns() : sql.getWhere().getTree();

			for ( Bucket bucket : index.vbuckets ) {

				final AtomicLong numLine = new AtomicLong();
				bucket.readLinesFastC( index, line, sql, cantBeSkip, (rowId, readLine) -> {
					final int irow = index.getRowIdentifier( rowId );
					readLine.pkey = index.getIndexKeyPosition( irow );
					if ( sql.testWhere( readLine, whereClause ) ) {
						bucket.deleteRowNum( numLine.get() );
					} else {
						// Kept rows get their aggregates rebuilt from the line, since they were
						// reset earlier.
						index.addAggregates( rowId, readLine );
					}
					numLine.incrementAndGet();
					return true;
				}, rowId -> numLine.incrementAndGet(), stats );
			}
		}
	}

	@Override
	boolean needOneCoreExecution() {
		// The delete always uses the per-core stride over indexes.
		return false;
	}

	private void incrementSubRequestFinishedOnError(){
		//TODO CANCEL only the specific error to avoid false positive and don't increment for subqueries
		if ( !StringUtils.isEmpty( error ) ) {
			this.sql.subQueryFinished();
		}
	}
}
