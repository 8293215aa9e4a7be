package io.lornelix;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.Dico;
import io.lornelix.collection.DicoFileName;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.i18n.I18n;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;
import io.lornelix.util.JsonHelper;
import io.lornelix.validation.FailureReason;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A container class for all dictionaries from a VTable object. Dictionaries are loaded or created as needed. The metadata for the dictionaries are saved once and
 * then when asked (each dictionaries is saved more often). This class is also responsible to keep all metadata consistent for example by having the same set of
 * fields thant columns in the VTable and dictionaries how wants to be one.
 */
public class Dictionaries implements Iterable<Dictionary> {
	private static final Logger LOGGER = LogManager.getLogger(Dictionaries.class);

	/** The name of the metadata file */
	private static final String METADATA_FILENAME = "_dictionaries.json";

	/**
	 * The current version of the metadata file. Object will check that the loaded files are correct or upgrade them if out of date.
	 */
	public static final int METADATA_VERSION = 20200717;

	/** Do not modify the version if you see this */
	private static final int DEFAULT_DICTIONARIES_VERSION = METADATA_VERSION;

	/** Untrusted version */
	private int version = 0;

	/** Tables owning this object */
	private final VTable owner;

	/** The path of the directory where all dictionaries for this table are stored */
	private final String dirPath;

	/** The node count at creation time */
	private int nodes;

	/** The mapping dictionary per field name that will be used to speedup access. */
	private final Map<String, Dictionary> fieldToDico = new HashMap<>();
	/** Field names whose dictionary failed to load */
	private final Set<String> dicoInError = new HashSet<>();
	/** List of all dictionaries names on disk */
	private final Set<DicoFileName> filesOnDisk = new HashSet<>();
	/** Dictionaries stored separately when they need merge */
	private final Map<DicoFileName, Dictionary> toMerge = new HashMap<>();
	/** Set to true when the dictionary has been fully loaded */
	private boolean loaded = false;
	private boolean mergeInMemory = false;

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            The VTable instance to attach to
	 * @param directory
	 *            The directory path to load/save data
	 */
	public Dictionaries(VTable owner, String directory) {
		this.owner = owner;
		this.dirPath = directory;
		// Starts at the current node count, so a new table never needs a merge; loadMetadata
		// replaces it with the saved value.
		this.nodes = Cluster.getInstance().getNodes().getRunningNodeCount();
	}

	/**
	 * The instance of the VTable owning this object
	 * 
	 * @return The VTable object
	 */
	public VTable getVTable() {
		return owner;
	}

	/**
	 * Return true when the dictionaries have been fully loaded
	 * 
	 * @return True when fully loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Return the directory used by the dictionaries
	 * 
	 * @return The directory part
	 */
	public String getDirectoryPath() {
		return dirPath;
	}

	/**
	 * Get full path + name of the dictionary file. Dictionary files get a "-xx_yy" appended to their names
	 * 
	 * @param dicName
	 * @return The absolute path of the dictionary
	 */
	private String getDicoPathWithPartitions(String dicName) {
		PartitionManager.PartitionRange myParts = PartitionManager.getPartitions(owner);
		// Suffix is the first and last partition of this node, for example "-0_3" for partitions 0
		// to 3.
		return getDicoPath(dicName) + "-" + myParts.getFirst() + "_" + myParts.getLast();
	}

	/**
	 * Append the directory and the safe name for table path + field
	 * 
	 * @param dicoName
	 *            The field name
	 * @return The dictionary name
	 */
	private String getDicoPath(String dicoName) {
		return dirPath + "/" + Dico.encodeDicoName(dicoName);
	}

	/**
	 * Return a count of dictionaries
	 * 
	 * @return The value
	 */
	public int getCount() {
		return fieldToDico.size();
	}

	/**
	 * For each character field, there is a corresponding dictionary. Each dictionary is an List<String>
	 * 
	 * <pre>
	 * &#64;see Dico
	 * </pre>
	 * 
	 * @return The list of internal dictionaries
	 */
	public Stream<AbstractDico> getDictionaries() {
		return fieldToDico.values().stream().map(d -> d.getDico());
	}

	/**
	 * Clear the dictionary keeping only the base words.
	 */
	public void truncate() {
		for (Dictionary dictionary : fieldToDico.values()) {
			dictionary.truncate();
		}
	}

	/**
	 * Return the unique keys under which dictionaries are stored. Key is the field name of the column
	 * 
	 * @return The list of keys
	 */
	public Set<String> getKeys() {
		// Live key view: removing a key here also removes its dictionary.
		return fieldToDico.keySet();
	}

	/**
	 * Returns the dictionary mapped to the indicated key
	 * 
	 * @param fieldName
	 *            The unique name (the field name)
	 * @return The dictionary mapped to the key.
	 */
	public Dictionary getDico(String fieldName) {
		return fieldToDico.get(fieldName);
	}

	/**
	 * Returns the existing or create a new dictionary mapped to the indicated key.
	 * 
	 * @param fieldName
	 *            The unique name (the field name)
	 * @param t
	 *            The type of dictionary to create
	 * @return The dictionary mapped to the key.
	 */
	public Dictionary getOrCreateDico(String fieldName, Dictionary.Type t) {
		Dictionary dico = fieldToDico.get(fieldName);
		if (dico == null) {
			dico = createDico(fieldName, t);
		}
		return dico;
	}

	/**
	 * Create a new dictionary mapped to the indicated key.
	 * 
	 * @param fieldName
	 * @param t
	 * @return The dictionary
	 */
	private Dictionary createDico(String fieldName, Dictionary.Type t) {
		Dictionary dico = new Dictionary(this);
		dico.create(fieldName, t);
		fieldToDico.put(fieldName, dico);
		return dico;
	}

	/**
	 * Load a dictionary on disk
	 * 
	 * @param fieldName
	 * @param myParts
	 * @param elasticMergeNeeded
	 * @return The dictionary mapped to the key.
	 * @throws IOException
	 */
	private Dictionary loadDico(String fieldName, PartitionManager.PartitionRange myParts, boolean elasticMergeNeeded) throws IOException {
		Dictionary dico;
		if (elasticMergeNeeded) {
			// Dictionaries loaded after a node count change are marked as needing a merge.
			dico = new DictionaryNeedsMerge(this);
		} else {
			dico = new Dictionary(this);
		}
		dico.loadMetadata(fieldName, myParts);
		fieldToDico.put(fieldName, dico);
		return dico;
	}

	/**
	 * With a merge pending in memory, lookups always go to the per-partition files on disk.
	 * Otherwise they fall back to disk when the field has no dictionary, needs a merge or does not
	 * cover the partition. May return null.
	 */
	Dictionary getDico(String fieldName, int ipart) {
		if (mergeInMemory) {
			return retrieveDictionaryToMerge(fieldName, ipart);
		} else {
			Dictionary d = getDico(fieldName);
			if (d == null || d.needsMerge() || d.getName().contains(ipart) == false) {
				return retrieveDictionaryToMerge(fieldName, ipart);
			} else
				return getDico(fieldName);
		}
	}

	Dictionary getOrCreateDico(String fieldName, int ipart, Dictionary.Type t) {
		if (mergeInMemory) {
			return retrieveDictionaryToMerge(fieldName, ipart);
		} else {
			// This registers a new dictionary for the field even when the lookup then falls back
			// to files on disk.
			Dictionary d = getOrCreateDico(fieldName, t);
			if (d == null || d.needsMerge() || d.getName().contains(ipart) == false) {
				return retrieveDictionaryToMerge(fieldName, ipart);
			} else
				return getOrCreateDico(fieldName, t);

		}

	}

	/**
	 * Save all dictionaries independently
	 * 
	 * @throws IOException
	 */
	public void save() throws IOException {
		// The table metadata file is written before the dictionary data, so it lists every field
		// even if a dictionary save then fails.
		saveMetadata(); // save the metadata too
		long start = System.nanoTime();
		for (Dictionary d : fieldToDico.values()) {
			d.save();
		}
		long end = System.nanoTime();
		LOGGER.info("Saving dictionaries for ({})  took: {} ms", owner.getFullName(), (end - start) / 1_000_000);
	}

	/**
	 * Write a dictionary and its metadata independently from all the others.
	 * 
	 * @param dicName
	 *            The name of the dictionary (field name)
	 * @throws IOException
	 */
	void saveDico(String dicName) throws IOException {
		// The name must belong to a registered dictionary; an unknown name throws
		// NullPointerException.
		Dictionary d = fieldToDico.get(dicName);
		d.save();
		d.saveMetadata();
	}

	/**
	 * Return metadata file full path
	 * 
	 * @return The name of the metadata file
	 */
	private String getMetadaPath() {
		return new StringBuilder().append(dirPath).append("/").append(METADATA_FILENAME).toString();
	}

	/**
	 * When the metadata version is not up to date, save upgrades it.
	 * 
	 * @return True when the metadata has been upgraded.
	 * @throws IOException
	 */
	public boolean saveIfOldVersion() throws IOException {
		// Any stored version other than the current one, including 0 when nothing was loaded,
		// causes a rewrite.
		if (this.version != METADATA_VERSION) {
			saveMetadata();
			return true;
		}
		return false;
	}

	/**
	 * Save the metadata file independently from dictionaries, but use dictionaries metadata too.
	 * 
	 * @throws IOException
	 */
	public void saveMetadata() throws IOException {
		// Only the table-level file depends on needSaveMetadata; each dictionary's own metadata is
		// saved below in every case.
		if (Cluster.needSaveMetadata()) {
			version = METADATA_VERSION;

			String metadataPath = getMetadaPath();

			try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(metadataPath, false)))) {
				gene.writeStartObject();
				gene.write("version", version);
				gene.write("partitions", ConfStorageOptions.PARTITIONS.getInt());
				// Records the current running node count, not the stored one, so a later load
				// compares against the cluster at save time.
				int nodes = Cluster.getInstance().getNodes().getRunningNodeCount();
				gene.write("nodes", nodes);
				gene.writeStartArray("dictionaries");
				for (Dictionary d : fieldToDico.values()) {
					gene.write(d.getName().getFieldName());
				}
				gene.writeEnd();
				gene.writeEnd();
			}
		}

		for (Dictionary d : fieldToDico.values()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Saving dictionary metadata " + d.getName().getFileName());
			}
			d.saveMetadata();
		}
	}

	/**
	 * Load metadata for all the dictionaries. Entry point for VTable object attached to data on disk.
	 * 
	 * @throws IOException
	 */
	public void loadMetadata() throws IOException {
		String loadPath = getMetadaPath();
		boolean elasticMergeNeeded = false;

		try (JsonReader reader = JsonHelper.createReader(IO.getInputStream(loadPath))) {
			JsonObject object = reader.readObject();
			this.version = object.getInt("version");

			// A merge is needed when the number of nodes has changed.
			this.nodes = object.getInt("nodes");

			// A node count changed since the last save means dictionaries were split on other
			// partition ranges. Dimension tables are never merged.
			if (this.nodes != Cluster.getInstance().getNodes().getRunningNodeCount()) {
				if (owner.isDimensionTable() == false) {
					elasticMergeNeeded = true;
				}
			}

			// A partition count different from the configuration aborts the whole load and marks
			// the table failed; no dictionary listed in the file gets loaded.
			int partitions = object.getInt("partitions");
			if (partitions != ConfStorageOptions.PARTITIONS.getInt()) {
				owner.setFailureReason(FailureReason.UNEXPECTED_PARTITIONS_NUMBER);
				String message = String.format(I18n.getCaption("loading.failure.dictionaries.partitions"), partitions, ConfStorageOptions.PARTITIONS.getInt());
				throw new IOException(message);
			}

			int runningNodes = Cluster.getInstance().getNodes().getRunningNodeCount();
			// Ceiling division, so every partition gets a node: 10 partitions on 3 running nodes
			// gives 3 remainder 1, so 4 per node. Zero running nodes throws ArithmeticException.
			int nbPartsByNode = partitions / runningNodes;
			if (partitions % runningNodes != 0) {
				nbPartsByNode++;
			}

			PartitionManager.PartitionRange myParts = PartitionManager.getPartitions(owner, nbPartsByNode);
			List<String> dicos = new LinkedList<>();
			// Entries must be JSON strings; dictionaries are registered in file order.
			object.getJsonArray("dictionaries").stream().forEach(v -> dicos.add(((JsonString) v).getString()));
			for (String s : dicos) {
				// Only metadata is read here; data is loaded later through ensureLoaded.
				loadDico(s, myParts, elasticMergeNeeded);
			}
		}
	}

	public void addDicoInError(String field) {
		dicoInError.add(field);
	}

	private void load() throws IOException {
		for (Dictionary d : fieldToDico.values()) {
			d.ensureLoaded();
		}
	}

	/**
	 * Load all dictionary when elasticity has occured.
	 * 
	 * @return True when a merge operation occured
	 * @throws IOException
	 */
	public boolean loadAndMergeOnElasticityEvent() throws IOException {
		// Every dictionary is loaded before merging, and the set is marked loaded whether or not a
		// merge happened.
		load();
		boolean result = mergeOnElasticityEvent();
		setAsLoaded();
		return result;
	}

	/**
	 * Clears memory only: no file is deleted and the loaded flag is kept.
	 */
	public void trashData() {
		fieldToDico.clear();
		toMerge.clear();
		filesOnDisk.clear();
		this.fieldToDico.clear();
		dicoInError.clear();
	}

	/**
	 * Remove all dictionaries names and its data on disk.
	 */
	public void drop() throws IOException {
		// If a dictionary drop throws, the maps are not cleared and the metadata file is kept.
		Collection<Dictionary> dictionaries = fieldToDico.values();
		for (Dictionary dictionary : dictionaries) {
			dictionary.drop();
		}
		fieldToDico.clear();
		toMerge.clear();
		filesOnDisk.clear();
		// Metada file removal.
		IO.delete(getMetadaPath());
	}

	/**
	 * Scans the directory once and caches the names until trashData or drop clears them. An empty
	 * result is not cached, so a directory without dictionary files is rescanned on each call.
	 */
	private void retrieveFilesOnDisk() throws IOException {
		if (filesOnDisk.isEmpty() == false) {
			return;
		}

		List<String> dictionaryFiles = getDictionaryFiles();
		for (String fileName : dictionaryFiles) {
			DicoFileName dicoName = new DicoFileName(Dico.decodeDicoName(fileName));
			// Decoded names without a field name are not dictionary files and are ignored.
			if (dicoName.getFieldName() != null) {
				filesOnDisk.add(dicoName);
			}
		}

	}

	/**
	 * Retrieve the matching dictionary for given field name and partition
	 * 
	 * @param field
	 * @param ipart
	 * @return The matching dictionary, or null when none is found or on I/O errors
	 */
	public Dictionary retrieveDictionaryToMerge(String field, int ipart) {
		try {
			retrieveFilesOnDisk();
			// The first file whose field matches and whose range contains the partition wins. Set
			// order is unspecified, so overlapping files give no fixed choice.
			for (DicoFileName dfn : filesOnDisk) {
				if (dfn.getFieldName().equals(field) && dfn.contains(ipart)) {
					// Fetch already loaded or load it if necessary
					Dictionary dic = toMerge.get(dfn);
					if (dic == null) {
						dic = new Dictionary(this, dfn);
						dic.ensureLoaded();
						toMerge.put(dfn, dic);
					}
					return dic;
				}

			}
		} catch (IOException exc) {
			// I/O errors are only logged; the caller gets null, the same as for no match.
			LOGGER.error(String.format("Fail looking for a dictionary for %s at partition %d ", field, ipart));
		}
		return null;
	}

	/**
	 * Retrieve the list of all dictionary names from files on disk.
	 * 
	 * @return The list of dictionary names (not paths)
	 * @throws IOException
	 */
	@VisibleForTesting
	protected List<String> getDictionaryFiles() throws IOException {
		// Skips in-progress writes, table metadata files and every .json file, so only dictionary
		// data files remain.
		return IO.listFilesWithHiddenFiles(dirPath, IO.Listing.FILES).stream().map(f -> f.getName()).filter(x -> !x.endsWith(".inprogress"))
				.filter(x -> !VTable.LORNELIX_METADATA_FILES.contains(x)).filter(x -> !x.endsWith(".json")).collect(Collectors.toList());
	}

	/**
	 * Drop dictionary for the given field without deleting data.
	 * 
	 * @param fieldName
	 *            The field name
	 */
	void remove(String fieldName) {
		fieldToDico.remove(fieldName);
	}

	/**
	 * Removes a dictionary name and its data on disk.
	 * 
	 * @param name
	 *            The name
	 * @throws IOException
	 *             For I/O errors
	 */
	void removeDictionary(String name) throws IOException {
		Dictionary d = fieldToDico.get(name);
		fieldToDico.remove(name);
		if (d != null) {
			d.drop();
		}
		// The table failure is cleared only once the last dictionary in error is gone.
		if (dicoInError.isEmpty() == false) {
			dicoInError.remove(name);
			if (dicoInError.isEmpty()) {
				owner.clearFailureReasonIf(FailureReason.DICTIONARIES_LOADING_FAILURE);
			}
		}
	}

	/**
	 * Clear all dictionaries to prepare a complete rebuild
	 * 
	 * @throws IOException
	 *             In case of I/O errors
	 */
	void prepareMerge() throws IOException {
		// Builds empty dictionaries with the same field names and creation dates. The old ones are
		// replaced without being dropped, so their files stay on disk.
		Map<String, Dictionary> newDicos = new HashMap<>();
		for (Map.Entry<String, Dictionary> e : fieldToDico.entrySet()) {
			Dictionary old = e.getValue();
			Dictionary d = new Dictionary(this);
			d.create(old.getName().getFieldName(), null);
			d.setCreationDate(old.getCreationDate());

			newDicos.put(e.getKey(), d);
		}

		fieldToDico.clear();
		fieldToDico.putAll(newDicos);
	}

	void setAsUnloaded() {
		this.loaded = false;
	}

	/**
	 * Change loaded flag
	 */
	void setAsLoaded() {
		this.loaded = true;
	}

	/**
	 * Return the number of words in all dictionaries together
	 * 
	 * @return The count of dictionary value
	 */
	public long getWordCount() {
		return fieldToDico.values().stream().mapToLong((d) -> d.getWordCount()).sum();
	}

	/**
	 * Return the amount of memory used by all dictionaries together
	 * 
	 * @return The number of bytes using memory
	 */
	public long getMemorySize() {
		return fieldToDico.values().stream().mapToLong((d) -> d.getMemorySize()).sum();
	}

	/**
	 * Return the amount of memory used by loaded dictionaries together
	 * 
	 * @return The number of bytes using memory
	 */
	public long getLoadedMemorySize() {
		return fieldToDico.values().stream().filter((d) -> d.isLoaded()).mapToLong((d) -> d.getMemorySize()).sum();
	}

	/**
	 * When merge is pending in memory it is true
	 * 
	 * @return True when a merge is pending in memory
	 */
	public boolean mergedDictionariesPendingInMemory() {
		return mergeInMemory;
	}

	/**
	 * Set whether a merge is pending in memory
	 * 
	 * @param mergeInMemory
	 *            True when a merge is pending in memory
	 */
	public void setMergedDictionariesPendingInMemory(boolean mergeInMemory) {
		this.mergeInMemory = mergeInMemory;
	}

	/**
	 * Deletes files for the same field that overlap the current dictionary's partition range but
	 * are not its own file, with their metadata.
	 */
	void removeMergedDico() throws IOException {
		int count = 0;
		List<String> dictionaryFiles = getDictionaryFiles();
		for (String dicName : dictionaryFiles) {
			DicoFileName dicoName = new DicoFileName(dicName);
			Dictionary current = fieldToDico.get(dicoName.getFieldName());
			if (current == null) {
				continue;
			}
			if (current.getName().equals(dicoName) || !current.getName().intersects(dicoName)) {
				continue;
			}
			if (!mergedOnEveryNode(dicoName, current.getName(), dictionaryFiles)) {
				continue;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Due to elasticity, we remove the dictionary file {}", dicName);
			}
			IO.delete(getDicoPath(dicName));
			// Metada file removal.
			IO.delete(getDicoPath("dico_" + dicName + ".json"));
			count++;
		}
		if (LOGGER.isInfoEnabled() && count > 0) {
			LOGGER.info("{} dictionaries have been removed because of elasticity on table {}", count, owner.getFullName());
		}

	}

	/**
	 * A file reaching past this node's range may still be read by another node merging its own
	 * range: it is merged everywhere once each of its partitions outside this node's range is in
	 * the file its node saves for its range.
	 */
	private boolean mergedOnEveryNode(DicoFileName old, DicoFileName mine, List<String> files) {
		int perNode = PartitionManager.partitionsPerNode();
		for (int p = old.getMinPartition(); p <= old.getMaxPartition(); p++) {
			int first = p / perNode * perNode;
			int last = Math.min(first + perNode, ConfStorageOptions.PARTITIONS.getInt()) - 1;
			if (!mine.contains(p) && !files.contains(DicoFileName.getFileName(old.getFieldName(), first, last))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Executed on elasticity changes when the number of nodes changes. When a change is detected, the owning table merges the dictionaries.
	 * 
	 * @return True when a merge operation occured, false otherwise
	 * 
	 * @throws IOException
	 */
	boolean mergeOnElasticityEvent() throws IOException {
		int currentNodes = Cluster.getInstance().getNodes().getRunningNodeCount();
		if (owner.isDimensionTable() == false && this.nodes != currentNodes) {

			// Set before mergeDico so partition lookups during the merge read the old files on
			// disk.
			mergeInMemory = true;
			LOGGER.info("Merging dico for " + this + " from " + nodes + " nodes to " + currentNodes + " nodes.");

			owner.mergeDico(false);

			// The stored node count changes only after the merge returns, so a failed merge is
			// retried on the next call.
			this.nodes = currentNodes;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Simple display for dictionaries. Print the full name of the owning table.
	 * 
	 * @return A simple caption
	 */
	@Override
	public String toString() {
		return "Dictionaries " + owner.getFullName();
	}

	/**
	 * Iterate over the dictionaries, one per character field.
	 * 
	 * @return An iterator over the internal dictionaries
	 */
	@Override
	public Iterator<Dictionary> iterator() {
		return fieldToDico.values().iterator();
	}
}
