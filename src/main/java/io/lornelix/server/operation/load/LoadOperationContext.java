package io.lornelix.server.operation.load;

import io.lornelix.server.RequestSynchronizer;
import io.lornelix.server.operation.common.FatalError;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Contexte d'exécution d'un LOAD sur le node Master.
 *
 * <p>Ce contexte est stocké comme attribut de la requête pendant la durée du LOAD. Il permet d'attendre la fin des chargements envoyés aux
 * nodes, puis l'exécution par chaque node des insertions qu'il a soumises. L'une et l'autre de ces attentes s'interrompent en cas d'erreur
 * fatale.
 */
class LoadOperationContext {

  /**
   * Clef stockée dans une requête pour le stockage de la LoadContext
   */
  static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.load.LoadContext";

  /**
   * Compteur atomique du nombre de chargements terminés, avec ou sans erreur.
   */
  private final AtomicInteger loadFinishedCounter = new AtomicInteger();

  /**
   * Stockage des compteurs des inserts soumis, par node.
   */
  private final Map<Integer, AtomicLong> submittedInsertCounters = new ConcurrentHashMap<>();

  /**
   * Stockage des compteurs des inserts exécutés, par node.
   */
  private final Map<Integer, AtomicLong> executedInsertCounters = new ConcurrentHashMap<>();

  /**
   * Stockage des erreurs d'exécution des insertions.
   */
  private final Set<Integer> insertExecutionInError = ConcurrentHashMap.newKeySet();

  /**
   * Stockage de l'erreur fatale.
   */
  private final AtomicReference<FatalError> fatalError = new AtomicReference<>();

  /**
   * Synchronizeur sur la fin des loads. Permet de s'endormir en attendant de ce que le loadFinishedCounter monte jusqu'à submittedLoad.
   */
  private final RequestSynchronizer loadFinishedSynchronizer = new RequestSynchronizer(this::areAllLoadFinishedOrFatalError);

  /**
   * Synchronizeur sur l'exécution des insertions. Permet de s'endormir en attendant que, pour chaque node, le compteur des insertions
   * exécutées atteigne celui des insertions soumises.
   */
  private final RequestSynchronizer executedInsertsSynchronizer = new RequestSynchronizer(this::areAllInsertsExecutedOrFatalError);

  /**
   * Nombre de chargement soumis pour ce LoadContext.
   */
  private int submittedLoads;

  RequestSynchronizer loadFinishedSynchronizer() {
    return loadFinishedSynchronizer;
  }

  RequestSynchronizer executedInsertsSynchronizer() {
    return executedInsertsSynchronizer;
  }

  /**
   * This must be called before waiting. While it is 0, the load wait condition holds immediately.
   */
  void setSubmittedLoads(int submittedLoads) {
    this.submittedLoads = submittedLoads;
  }

  /**
   * Ajoute une erreur dans le chargement pendant l'envoi.
   */
  void addLoadInError() {
    // A failed send counts as a finished load but adds no submitted inserts.
    loadFinishedCounter.incrementAndGet();
    loadFinishedSynchronizer.statusUpdated();
    // cela peut provoquer de terminer l'attente sur les insertions s'il n'y a que des échecs en chargement.
    executedInsertsSynchronizer.statusUpdated();
  }

  /**
   * Ajoute les compteurs d'insertion issus d'un Node.
   */
  void addNodeSubmittedInserts(Map<Integer, Long> nodeCounters) {
    // Counts add up per node across loads. If two loads report node 2 with 10 and 5 inserts, node
    // 2 expects 15 executions.
    nodeCounters.forEach(
        (nodeId, counter) -> submittedInsertCounters.computeIfAbsent(nodeId, key -> new AtomicLong()).addAndGet(counter)
    );
    // The load counts as finished only after its counters are merged. The insert wait therefore
    // never starts without a finished load's submissions.
    loadFinishedCounter.incrementAndGet();
    loadFinishedSynchronizer.statusUpdated();
  }

  private boolean areAllLoadFinishedOrFatalError() {
    // With <= the condition still holds if more completions than submissions arrive.
    return null != fatalError.get() || submittedLoads <= loadFinishedCounter.get();
  }

  /**
   * Ajoute une valeur d'insertion exécutée pour un Node.
   */
  void addNodeExecutedInserts(int nodeId, long counter) {
    executedInsertCounter(nodeId).addAndGet(counter);
    executedInsertsSynchronizer.statusUpdated();
  }

  /**
   * Ajoute une erreur d'exécution des insertions pour un Node.
   */
  void addNodeInsertExecutionInError(int nodeId) {
    insertExecutionInError.add(nodeId);
    executedInsertsSynchronizer.statusUpdated();
  }

  /**
   * Enregistre l'erreur fatale, seule la première est conservée.
   */
  void setFatalError(FatalError fatalError) {
    // Later fatal errors are dropped. The kill reason and message come from the first one.
    this.fatalError.compareAndSet(null, fatalError);
  }

  /**
   * Erreur fatale.
   */
  FatalError fatalError() {
    return fatalError.get();
  }

  /**
   * Retourne true si l'exécution des insertions est terminée ou si il existe une erreur fatale.
   */
  private boolean areAllInsertsExecutedOrFatalError() {
    // When no node has reported submitted inserts, allMatch on the empty stream returns true and
    // the wait ends at once.
    if (null != fatalError.get()) {
      return true;
    }
    // nous vérifions que chacun des nodes a exécuté au moins autant d'insertions qu'il en a soumis.
    // les nodes en erreur d'exécution des insertions ne sont pas pris en compte.
    return submittedInsertCounters
        .entrySet()
        .stream()
        .filter(entry -> !insertExecutionInError.contains(entry.getKey()))
        .allMatch(entry -> {
          Integer nodeId = entry.getKey();
          long submittedInserts = entry.getValue().get();
          // A node with no executed summary yet gets a counter at 0, so it blocks the wait until
          // its executions arrive.
          long executedInserts = executedInsertCounter(nodeId).get();
          return submittedInserts <= executedInserts;
        });
  }

  /**
   * computeIfAbsent on the concurrent map gives concurrent first callers the same counter.
   */
  private AtomicLong executedInsertCounter(int nodeId) {
    return executedInsertCounters.computeIfAbsent(nodeId, key -> new AtomicLong());
  }
}
