package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the index analysers: collects the index requests of the analysed queries, keeps those hit
 * at least minHit times, merges them with the IndexMerger, names the proposals that an existing
 * index already answers and lists the indexes no proposal keeps.
 */
public abstract class AbstractAnalyser {

  private static final Logger LOGGER = LogManager.getLogger(AbstractAnalyser.class);

  /** Identifier of the analyses, for their log prefix. */
  protected static final AtomicLong ANALYSIS_ID = new AtomicLong();

  protected final VTable vtable;
  protected final AnalyserParameters parameters;
  protected final String logPrefix;
  private final IndexMerger indexMerger;

  /** The distinct requests, by signature; identical ones add their hits. */
  private final Map<String, AbstractReq> requests = new LinkedHashMap<>();
  private final List<ExistingIndex> existingIndexes = new ArrayList<>();
  private final Set<String> excludes = new TreeSet<>();
  private final List<Table> indexToDrop = new ArrayList<>();
  private List<AbstractReq> proposals = new ArrayList<>();

  protected AbstractAnalyser(VTable vtable, AnalyserParameters parameters, long analysisId, IndexMerger indexMerger) {
    this.vtable = vtable;
    this.parameters = parameters;
    this.logPrefix = createLogPrefix(analysisId);
    this.indexMerger = indexMerger;
  }

  public static String createLogPrefix(long analysisId) {
    return "[analysis " + analysisId + "] ";
  }

  public abstract CardinalityComputer getCardinalityComputer();

  /**
   * Reads the existing indexes of the table and the columns to treat as high cardinality: the
   * excluded ones of the parameters and those the samples show as such.
   */
  protected void init(CardinalityComputer computer) {
    existingIndexes.clear();
    vtable.getTables().forEach(t -> existingIndexes.add(new ExistingIndex(t)));
    excludes.addAll(parameters.getExcludes());
    if (vtable.fields != null && computer != null) {
      for (Field f : vtable.fields) {
        if (f.isPlainField() && computer.isHighCardinality(f)) {
          excludes.add(f.getName());
        }
      }
    }
    LOGGER.info("{}{} existing indexes, {} sampled lines, high cardinality columns {}", logPrefix, existingIndexes.size(),
        computer == null ? 0 : computer.getNumberOfFoundSamples(), excludes);
  }

  /** Counts the request nbHit times; an identical request already seen gets the hits. */
  protected void addRequest(AbstractReq req, int nbHit) {
    req.setHits(nbHit);
    final AbstractReq same = requests.get(req.getSignature());
    if (same != null) {
      req.mergeInto(same);
    } else {
      requests.put(req.getSignature(), req);
    }
  }

  public int getRequestCount() {
    return requests.size();
  }

  /**
   * Builds the proposals from the requests hit at least minHit times.
   *
   * @param start when the analysis started, for the log
   */
  protected void analyse(long start) {
    final List<AbstractReq> selected = requests.values().stream()
        .filter(r -> r.getNbHit() >= parameters.getMinHit())
        .collect(Collectors.toList());
    LOGGER.info("{}{} requests, {} hit at least {} times", logPrefix, requests.size(), selected.size(), parameters.getMinHit());

    proposals = new ArrayList<>(indexMerger.merge(selected, getCardinalityComputer()));
    proposals.addAll(new StreamPrejoinComputer(this).compute());
    for (AbstractReq p : proposals) {
      p.computeCardinality(parameters.getUser());
      nameProposal(p);
    }
    proposals.sort(Comparator.comparingInt(AbstractReq::getNbHit).reversed());

    final Set<String> kept = proposals.stream().filter(p -> p.getVTable() == vtable && p.getIndexName() != null)
        .map(p -> p.getIndexName().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    indexToDrop.clear();
    for (Table t : vtable.getTables()) {
      // An index holding every column, or the last one left, stays: the table needs one to answer.
      if (!t.isMain() && !vtable.hasAllMainFields(t) && indexToDrop.size() + 1 < vtable.getTables().size()
          && !kept.contains(t.getName().toLowerCase(Locale.ROOT))) {
        indexToDrop.add(t);
      }
    }

    for (AbstractReq p : proposals) {
      LOGGER.info("{}Proposal {}{}", logPrefix, p.getIndexName() == null ? "new " : "existing " + p.getIndexName() + " ", p);
    }
    for (Table t : indexToDrop) {
      final StringBuilder sb = new StringBuilder();
      buildIndex(t, sb);
      LOGGER.info("{}Not proposed: {}", logPrefix, sb);
    }
    LOGGER.info("{}Analysis done in {} ms: {} proposals, {} indexes not proposed", logPrefix,
        System.currentTimeMillis() - start, proposals.size(), indexToDrop.size());
  }

  /**
   * A proposal equal to an existing index takes its name; one that came from queries answered by
   * an existing index keeps that name only while the index still contains it.
   */
  private void nameProposal(AbstractReq p) {
    final List<ExistingIndex> existing = p.getVTable() == vtable ? existingIndexes
        : p.getVTable().getTables().stream().map(ExistingIndex::new).collect(Collectors.toList());
    final List<String> items = p.getProposal().getProposals();
    for (ExistingIndex e : existing) {
      if (e.isEqual(items, p.getProposal().getProposalsJoins())) {
        p.setIndexName(e.getName());
        return;
      }
    }
    if (p.getIndexName() != null) {
      final boolean stillContained = existing.stream()
          .anyMatch(e -> e.getName().equalsIgnoreCase(p.getIndexName()) && e.contains(items, p.getProposal().getProposalsJoins()));
      if (!stillContained) {
        p.setIndexName(null);
      }
    }
  }

  /** Writes the definition of an index, as SHOW CREATE TABLE shows it. */
  public static void buildIndex(Table table, StringBuilder sb) {
    table.getSource(sb);
  }

  /** The proposals, most hit first; those with an index name already exist. */
  public List<AbstractReq> getProposals() {
    return proposals;
  }

  /** The indexes of the table, main ones excepted, that no proposal keeps. */
  public List<Table> getIndexToDrop() {
    return indexToDrop;
  }

  /** The columns handled as high cardinality. */
  public Collection<String> getExcludes() {
    return excludes;
  }

  public AnalyserParameters getParameters() {
    return parameters;
  }

  public VTable getVTable() {
    return vtable;
  }
}
