/*
 * Commits every elastic-merge virtual table of one schema, or of all schemas when the request
 * names none, and reports one result row per table. execute first gathers the matching tables,
 * then runs a hidden COMMIT for each in turn under the caller's user, waiting for each to finish
 * before starting the next; a killed request stops the loop. needForceCommit is a separate check
 * that is true only when both the configuration flag and the table's elastic merge setting are on.
 */
package io.lornelix.server;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.WarehouseConfiguration;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class takes all tables with elastic merge enabled and commits them
 *
 */
public class RequestApplyTopology {

	private static final Logger LOGGER = LogManager.getLogger(RequestApplyTopology.class);

	private final Request request;

	public RequestApplyTopology(Request r) {
		this.request = r;
	}

	public static boolean needForceCommit(final VTable table) {
		return WarehouseConfiguration.TOPOLOGY_CHANGE_AUTOCOMMIT.getBoolean() && table.isElasticMerge();
	}

	public void execute() throws IOException {
		final ArrayList<VTable> tables = new ArrayList<VTable>();

		// Collect the elastic merge VTABLEs of the selected schema (or of all schemas)
		final String schemaName = this.request.sql.getSchema();
		for (final Schema schm : Schemas.getAll()) {
			// A null schema name means no filter, so the tables of every schema are scanned.
			if (schemaName != null && !schm.getName().equals(schemaName)) {
				continue;
			}
			for (final VTable elem : schm.getTables()) {
				if (elem.isVTable() && elem.isElasticMerge()) {
					tables.add(elem);
				}
			}
		}

		if (!tables.isEmpty()) {
			final Master master = Master.get();

			for (final VTable vtable : tables) {
				// Checked before each commit, so a kill stops the remaining tables while rows
				// already appended stay in the results.
				if (request.getInfos().isKilled()) {
					request.getInfos().setError("request was killed");
					LOGGER.info("Apply topology: request was killed");
					break;
				}

				// Execute and wait
				final Request hidden = master.createHiddenRequest("COMMIT " + vtable.getQuotedFullName(),
						request.getSql().getUser());
				master.executeAndCleanRequest(hidden);

				// Each row is schema name, table name, then OK or the hidden request's error text.
				String ret = "OK";
				if (!StringUtils.isEmpty(hidden.getErrorMessage())) {
					ret = hidden.getErrorMessage();
				}
				request.appendResults(
					new Object[] { vtable.getSchema().getName(), vtable.getName(), ret });
			}
		} else {
			LOGGER.info("Apply topology: no tables need to be merged");
		}
	}
}
