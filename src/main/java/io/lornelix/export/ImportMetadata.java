/*
 * Restores exported metadata from an export folder. It lists the data files to load, rewrites the
 * saved createDataspace.sql script so it targets the destination schema and table, and loads
 * gzip-compressed JSON metadata for virtual tables, roles, user privileges and schema privileges.
 * Each JSON importer first checks that its file exists; if it is missing, it logs a warning and
 * does nothing. A missing dataspace script instead raises an IOException.
 */
package io.lornelix.export;

import io.lornelix.Compression;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.server.ImportParameters;
import io.lornelix.util.JsonHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportMetadata {

	private static final Logger LOGGER = LogManager.getLogger(ImportMetadata.class);

	/**
	 * Returns bare file names rather than paths. SQL scripts and gzip JSON metadata files are
	 * dropped, so only data files remain.
	 */
	public static List<String> getFilesToImport(String directory) throws IOException {
		IO.ListFilesContext context = IO.eternalListFilesContext();
		IO.listAllFiles(directory, context);
		return context.result().stream() //
				.map(f -> f.getName()) //
				.filter(file -> !file.endsWith(".sql") && !file.endsWith(".json.gz")) //
				.collect(Collectors.toList());
	}

	/**
	 * The script is looked up first in the given directory, then in the source folder. The
	 * existence check comes before the virtual-table check, so a missing script throws even when
	 * the table already exists. A null result means the table exists and needs no creation.
	 */
	public static String getCreateDataspaceForTable(ImportParameters parameters, String directory, Schemas.SchemaTable table)
			throws IOException {
		String path = directory + "/createDataspace.sql";
		if (!IO.fileExists(path)) {
			directory = parameters.getSourceFolder();
			path = directory + "/createDataspace.sql";
		}
		if (!IO.fileExists(path)) {
			throw new IOException("Create dataspace script " + path + " doesn't exists, table " + table.getSchema() + "."
					+ table.getTable() + " cannot be imported.");
		}
		VTable vTable = Schemas.getVTable(table.getSchema(), table.getTable());
		if (vTable != null) {
			return null;
		}

		String createTable = IO.readFully(path, StandardCharsets.UTF_8);
		// Cutting at the last ';' drops the final terminator and anything after it. A script with
		// no ';' is kept whole.
		final int lastSeparator = createTable.lastIndexOf(';');
		String scriptContent = createTable;
		if (lastSeparator != -1) {
			scriptContent = createTable.substring(0, lastSeparator);
		}
		return renameTableFromScript(scriptContent, table.getSchema(), table.getTable());
	}

	/**
	 * The old name is the text between "IF NOT EXISTS" and either " FROM " or the first '('. The
	 * script is expected to contain those markers. Example: "... IF NOT EXISTS `a`.`b` (x int)"
	 * with schema s and table t becomes "... IF NOT EXISTS `s`.`t` (x int)".
	 */
	private static String renameTableFromScript(String scriptContent, String schema, String table) {
		String firstPattern = "IF NOT EXISTS";
		String newName = "`" + schema + "`.`" + table + "`";
		int start = scriptContent.indexOf(firstPattern) + firstPattern.length();
		int fromIndex = scriptContent.indexOf(" FROM ");
		int parenthesisIndex = scriptContent.indexOf('(');
		// " FROM " ends the name only when it is present and comes before the first '(', or there is no '('.
		int end = -1 != fromIndex && (-1 == parenthesisIndex || fromIndex < parenthesisIndex) ? fromIndex : parenthesisIndex;
		String tableName = scriptContent.substring(start, end).trim();
		// A column qualified by the bare table name (as in the ON clause of a pre-join) is renamed too.
		String[] parts = tableName.split("\\.");
		String bareName = parts[parts.length - 1].replace("`", "");
		return scriptContent.replace(tableName, newName)
				.replaceAll("(?<![\\w.`])`?" + Pattern.quote(bareName) + "`?\\.(?=[\\w`])", Matcher.quoteReplacement(table + "."));
	}

	/**
	 * Does nothing when the table has no virtual table. load applies the JSON in memory, and save
	 * then persists it.
	 */
	public void importVTableMetaData(ImportParameters parameters, Schemas.SchemaTable table) throws IOException {
		VTable vTable = Schemas.getVTable(table.getSchema(), table.getTable());
		if (vTable == null) {
			return;
		}
		String path = parameters.getTableFolder(table) + "/internal-vtable-metadata.json.gz";
		if (IO.fileExists(path)) {
			try (final JsonReader reader = JsonHelper.createReader(IO.open(path, Compression.GZIP))) {
				JsonObject object = reader.readObject();
				vTable.load(object);
				vTable.save();
			}
		} else {
			LOGGER.warn("table meta data not found (" + path + ")");
		}
	}

	/**
	 * Inverts the role-to-users JSON into user-to-roles, so each user gets one grant call with all
	 * of their roles. Example: admin has users [a, b] and dev has [a], giving a: [admin, dev] and
	 * b: [admin]. Grants run only after the reader is closed.
	 */
	public void importRoles(ImportParameters parameters) throws IOException {
		String path = parameters.getSourceFolder() + "/internal-role-metadata.json.gz";
		if (IO.fileExists(path)) {
			HashMap<String, List<String>> roleByUser = new HashMap<>();
			try (final JsonReader reader = JsonHelper.createReader(IO.open(path, Compression.GZIP))) {
				JsonObject object = reader.readObject();
				JsonObject roles = object.get("roles").asJsonObject();
				for (String role : roles.keySet()) {
					JsonObject roleJson = roles.getJsonObject(role);
					JsonArray usersJson = roleJson.getJsonArray("users");
					for (int i = 0; i < usersJson.size(); i++) {
						String user = usersJson.getString(i);
						List<String> rolesForUser = roleByUser.get(user);
						if (rolesForUser == null) {
							rolesForUser = new ArrayList<>();
							roleByUser.put(user, rolesForUser);
						}
						rolesForUser.add(role);
					}
				}
			}

			for (Map.Entry<String, List<String>> userRoles : roleByUser.entrySet()) {
				PrivilegeEntryPoint.grantUserRole(userRoles.getKey(), userRoles.getValue().toArray(new String[0]));
			}
		} else {
			LOGGER.warn("roles meta data not found (" + path + ")");
		}
	}

	/**
	 * The whole JSON object is handed to the host's privilege store in one call.
	 */
	public void importPrivileges(ImportParameters parameters) throws IOException {
		String path = parameters.getSourceFolder() + "/internal-privilege-metadata.json.gz";
		if (!IO.fileExists(path)) {
			LOGGER.warn("Privileges file not found on (" + path + ")");
			return;
		}
		try (JsonReader reader = JsonHelper.createReader(IO.open(path, Compression.GZIP))) {
			JsonObject object = reader.readObject();
			Cluster.getInstance().getHost().getPrivileges().loadUserPrivileges(object);
		}
	}

	/**
	 * The file is read per schema under the source folder. When the schema does not exist, nothing
	 * is loaded and no warning is logged.
	 */
	public void importSchemaPrivileges(ImportParameters parameters, Schemas.SchemaTable table) throws IOException {
		String path = parameters.getSourceFolder() + "/" + table.getSchema() + "/internal-schema-privilege-metadata.json.gz";
		if (IO.fileExists(path)) {
			Schema schema = Schemas.get(table.getSchema());
			if (schema == null) {
				return;
			}
			try (final JsonReader reader = JsonHelper.createReader(IO.open(path, Compression.GZIP))) {
				JsonObject object = reader.readObject();
				schema.load(object);
			}
		} else {
			LOGGER.warn("schema privileges not found + (" + path + ")");
		}
	}
}
