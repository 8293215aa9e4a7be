/*
 * Runs SHOW DICTIONARIES ALL through the master node and reshapes its rows into one nested JSON
 * object. Per-column rows go under "details", keyed by node, schema, table and column. Summary
 * rows go under "totals", either as the overall "all" entry or under "bynodes". getDictionaries
 * wraps the call and turns any exception into an error string.
 */
package io.lornelix.monitor.services;

import io.lornelix.monitor.JsonMapHelper;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;

import java.io.IOException;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class DictionariesService {

	public String createDictionaries(final String user, final String ip) throws IOException {
		if (Cluster.getInstance().getStatus().isRestarting()) {
			return WebUtils.generateError("Cluster is initializing, please wait a moment...");
		}
		final Master master = Master.get();
		final Request req = master.createRequest("SHOW DICTIONARIES ALL", user, "", ip, false);
		final List<Object[]> results = master.executeFetchAndCleanRequest(req);
		// Parse results
		final JsonMapHelper helper = new JsonMapHelper();
		for (final Object[] result : results) {
			// Each row is read by position as node, schema, table, column, count, size and loaded
			// flag; a value of another type makes the cast throw.
			final String nodeVal = (String) result[0];
			final String schemaVal = (String) result[1];
			final String tableVal = (String) result[2];
			final String columnVal = (String) result[3];
			final Long countVal = (Long) result[4];
			final Long sizeVal = (Long) result[5];
			// The flag is read from its text, so only "true" in any case gives true.
			final Boolean b = Boolean.valueOf(result[6].toString());
			// Rows whose node value starts with "Total for" are summaries, not columns.
			if (!nodeVal.startsWith("Total for")) {
				final JsonMapHelper column = helper.get("details").get(nodeVal)
						.get(schemaVal).get(tableVal).get(columnVal);
				column.put("count", countVal);
				column.put("size", sizeVal);
				column.put("loaded", b);
			} else {
				// A "Total for" row without "Node" is the grand total; it is stored with loaded
				// set to false.
				if (!nodeVal.startsWith("Total for Node")) {
					final JsonMapHelper all = helper.get("totals").get("all");
					all.put("count", countVal);
					all.put("size", sizeVal);
					all.put("loaded", false);
				} else {
					// Removing the "Total for " prefix keeps the rest as the key, so "Total for
					// Node 1" is stored under "Node 1".
					final JsonMapHelper all = helper.get("totals").get("bynodes").get(nodeVal.substring("Total for ".length()));
					all.put("count", countVal);
					all.put("size", sizeVal);
					all.put("loaded", false);
				}
			}
		}

		final JsonObjectBuilder b = Json.createObjectBuilder(helper.getRoot());
		final JsonObject jObject = b.build();
		return jObject.toString();
	}

	public String getDictionaries(final String user, final String ip) {
		try {
			// Errors from the query or the row parsing are returned as an error string, not
			// thrown.
			final String currentUser = WebUtils.overrideEmptyUserWhenWebAuthDisable(user);
			return createDictionaries(currentUser, ip);
		} catch (final Exception exc) {
			return WebUtils.generateError(exc);
		}
	}

}
