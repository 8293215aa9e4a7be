package io.lornelix.admin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CoefIndexMerger implements IndexMerger {
    private final static Logger LOGGER = LogManager.getLogger(CoefIndexMerger.class);
    private final String logPrefix;
    private final double coefMerge;

    CoefIndexMerger(final String logPrefix, double coefMerge) {
        this.logPrefix = logPrefix;
        this.coefMerge = coefMerge;
    }

    @Override
    public List<AbstractReq> merge(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        // L'algorithme n'est pas vraiment le meilleur, si on a 3 propositions
        // similaires A, B et C, il va être capable de tout coller car il va être
        // possible de réunir A et B, puis d'absorber C, mais si B et C suffisent
        // ce n'est pas possible
        // Par contre on peut aller juste à 2 propositions, ce qui peut conduire à
        // des index trop gros.
        boolean merged;
        do {
            merged = calcPairs(proposals, cardinalityComputer);
        }
        while (merged);
        return proposals;
    }

    boolean calcPairs(final List<AbstractReq> reqs, CardinalityComputer cardinalityComputer) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s Analysis pair computing : %d proposals left", logPrefix, reqs.size()));
        }

        final List<Pair> pairs = new java.util.ArrayList<>();
        final List<AbstractReq> toRemove = new java.util.ArrayList<>();
        int notMerged = 0;

        // Algorithme pour calculer la distance entre les n(n-1)/2 paires de propositions
        for (int n = 0; n < reqs.size() - 1; n++) {
            for (int i = n + 1; i < reqs.size(); i++) {
                final Pair pair = new Pair(
                        reqs.get(n), reqs.get(i), cardinalityComputer, coefMerge, toRemove);
                if (pair.isMergeable()) {
                    pairs.add(pair);
                } else {
                    notMerged++;
                }
            }
        }

        toRemove.forEach(reqs::remove);
        pairs.sort(Comparator.comparingDouble(Pair::getDistance));

        if (pairs.isEmpty()) {
            return false;
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s Analysis pair computing : %d combination to check (%d removed, %d un-mergeable)", logPrefix, pairs.size(), toRemove.size(), notMerged));
        }

        // On merge les plus petites distances
        final double start = pairs.get(0).getDistance();
        int merged = 0, removedCount = 0;

        for (int n = 0; n < pairs.size(); n++) {
            final Pair pair = pairs.get(n);

            if (pair.getDistance() > start) {
                break;
            }

            merged++;
            // On merge l'index, et on enlève les propositions d'index
            final AbstractReq removed = pair.merge(reqs);

            for (int i = n + 1; i < pairs.size(); i++) {
                if (pairs.get(i).getFirstProposal() == removed ||
                        pairs.get(i).getSecondProposal() == removed) {
                    pairs.remove(i);
                    removedCount++;
                    i--;
                }
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s Analysis pair computing  : %d merged , %d removed", logPrefix, merged, removedCount));
        }
        return true;
    }

}
