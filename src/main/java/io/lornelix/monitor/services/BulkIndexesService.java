/*
 * Handles bulk index requests whose JSON body names a schema, a table, and "create" and "drop"
 * arrays. Both public entry points share one path that checks the body and loads the arrays into
 * an IndexHelper. That path then either runs the changes or exports them as SQL text. Runs go
 * through a shared static semaphore, so at most MAX_BULKS_IN_CC runs can be launching at once
 * across all instances. Exports do not take a permit.
 */
package io.lornelix.monitor.services;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.monitor.WebUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;

public class BulkIndexesService {

	private static final Logger LOGGER = LogManager.getLogger(BulkIndexesService.class);
	private static final String CREATE_PARAM = "create";
	private static final String DROP_PARAM = "drop";
	private static final int MAX_BULKS_IN_CC = 5;
	/**
	 * The semaphore is static, so the limit of five holds across every instance of the service,
	 * not per instance.
	 */
	private static final Semaphore SEM = new Semaphore(MAX_BULKS_IN_CC);

	private final IndexesService indexesService = new IndexesService();


	public Object bulkIndexes(Request request, Response response, String user, String ip, boolean securityOn) throws IOException {
		return bulkOrDownloadIndexes(request, response, user, ip, securityOn, false);
	}

	public Object downloadIndexes(Request request, Response response, String user, String ip, boolean securityOn) throws IOException {
		return bulkOrDownloadIndexes(request, response, user, ip, securityOn, true);
	}

	private Object bulkOrDownloadIndexes(Request request, Response response, String user, String ip, boolean securityOn, boolean export) throws IOException {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			JsonObject body = WebUtils.decodeJsonBody(request.body());
			String schema = WebUtils.extractJsonMandatory("schema", body, builder);
			String table = WebUtils.extractJsonMandatory("table", body, builder);
			// Missing schema or table stops here; the buffer holds whatever the extractor wrote
			// for it.
			if (schema == null || table == null) return sw.getBuffer().toString();
			VTable vt = Schemas.getVTable(schema, table);
			if (vt == null) {
				// This exception is not caught in this method, so it propagates through the
				// declared throws to the caller.
				throw new IllegalArgumentException("The table '" + schema + "." + table + "' does not exist.");
			}
			JsonValue jsonCreateIndexes = WebUtils.extractJsonValue(CREATE_PARAM, body, false, builder);
			JsonValue jsonDropIndexes = WebUtils.extractJsonValue(DROP_PARAM, body, false, builder);
			// instanceof is false for null as well, so a missing "create" or "drop" key fails this
			// check too.
			if (!(jsonCreateIndexes instanceof JsonArray) || !(jsonDropIndexes instanceof JsonArray)) {
				WebUtils.generateError(builder, "JSON input should be an array for " + CREATE_PARAM + " and " + DROP_PARAM + " params.");
				return sw.getBuffer().toString();
			}
			IndexHelper helper = new IndexHelper(vt, user, ip, securityOn);
			helper.addCreate((JsonArray) jsonCreateIndexes);
			helper.addDrop((JsonArray) jsonDropIndexes);

			if (export) {
				executeDownloadIndexes(helper, builder);
			} else {
				//run indexes in current thread to catch exceptions when bulk cannot start
				boolean ok = executeRunIndexes(helper, builder);
				if (ok) {
					WebUtils.generateSuccess(builder);
				}
			}
			// flush
			builder.close();
			sw.flush();
			return sw.getBuffer().toString();
		}
	}

	public static boolean executeRunIndexes(IndexHelper helper, JsonGenerator builder) {
		try {
			// A zero timeout means the call never waits: when all five permits are taken, the
			// request fails at once.
			if (!SEM.tryAcquire(0, TimeUnit.SECONDS)) {
				WebUtils.generateError(builder, "Too many pending add & drop indexes, please retry later.");
				return false;
			} else {
				try {
					LOGGER.info("Bulk started: {} create / {} drop", helper.getCreateCount(), helper.getDropCount());
					helper.runIndexes();
					LOGGER.info("Bulk launched");
					return true;
				} catch (IOException e) {
					LOGGER.error("Fail launching bulk.", e);
					WebUtils.generateError(builder, e);
					return false;
				} finally {
					// The permit is released as soon as runIndexes returns or throws, so it limits
					// concurrent launches, not the work done after them.
					SEM.release();
				}
			}
		} catch (Exception ex) {
			WebUtils.generateError(builder, ex);
			return false;
		}
	}

	private void executeDownloadIndexes(IndexHelper helper, JsonGenerator builder) throws IOException {
		builder.writeStartObject();

		// Statements are ordered as dependencies, then creates, then drops, each ending with
		// ";\n", and returned as one "content" string.
		StringBuilder sb = new StringBuilder();
		for (String index : helper.getCreateDependencies()) {
			sb.append(index).append(";\n");
		}
		for (String index : helper.getCreates()) {
			sb.append(index).append(";\n");
		}
		for (String index : helper.getDrops()) {
			sb.append(index).append(";\n");
		}
		builder.write("content", sb.toString());

		builder.writeEnd();
	}
}
