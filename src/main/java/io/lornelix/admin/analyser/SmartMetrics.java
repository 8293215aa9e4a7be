package io.lornelix.admin.analyser;

import io.lornelix.conf.ConfAnalyserOptions;

import java.io.IOException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

/**
 * Per-day request metrics. addHit keeps them to the latest ANALYSER_SMART_WINDOW days that
 * received hits.
 */
public class SmartMetrics {

    /** The metrics */
    private final LinkedList<Metric> metrics = new LinkedList<>();

    /** The current days metric */
    private Metric current;

    /**
     * @param buckets
     * @param isDelegated
     * @param time
     * @param subHits The sub-request listing (i.e. for delegate query)
     */
    public void addHit(boolean buckets, boolean isDelegated, long time, List<Boolean> subHits) {
        // A new daily entry starts on the first hit whose date differs from the current entry's.
        // Days without hits get no entry, so the window counts active days, not calendar days.
        LocalDate d = LocalDate.now();
        if (current == null || !d.equals(current.getDate())) {
            addCurrentDate(d);
        }
        current.addHit(buckets, isDelegated, time);
        // Each sub-request adds one more hit on top of the request's own. E.g. one non-bucket
        // request with subHits [true, false] gives nbRequest 1, nbHit 3, nbHitBuckets 1.
        subHits.stream().forEach(b -> current.addSubHit(b));
    }

    /**
     * Add a new current date elements
     *
     * @param d
     */
    private void addCurrentDate(LocalDate d) {
        current = new Metric(d);
        metrics.addLast(current);
        int size = ConfAnalyserOptions.ANALYSER_SMART_WINDOW.getInt();
        // At most one entry is dropped per new day, oldest first. E.g. with a window of 7, the
        // eighth day evicts the first. If the window setting shrinks, the list shrinks by one per
        // new day.
        if (metrics.size() > size) {
            metrics.removeFirst();
        }
    }

    public void clear() {
        metrics.clear();
        current = null;
    }

    public void save(JsonGenerator gene) throws IOException {
        gene.writeStartObject();
        gene.writeStartArray("metrics");
        for (Metric m : metrics) {
            m.save(gene);
        }
        gene.writeEnd();
        gene.writeEnd();
    }

    protected void load(JsonObject object) {
        // Entries are appended to those already held, and the window size is not enforced here.
        object.getJsonArray("metrics").stream()
              .map(v -> v.asJsonObject())
              .forEach(obj -> metrics.add(new Metric().load(obj)));
        LocalDate d = LocalDate.now();
        // Hits later today continue today's loaded entry. Otherwise current stays null and the
        // next hit starts a new one.
        current = metrics.stream().filter(m -> m.getDate().equals(d)).findFirst().orElse(null);
    }

    /** The sum of number requests */
    public int getNbRequest() {
        return metrics.stream().mapToInt(m -> m.getNbRequest()).sum();
    }

    /** The sum of number of delegated requests */
    public int getNbDelegate() {
        return metrics.stream().mapToInt(m -> m.getNbDelegate()).sum();
    }

    /** The sum of slow requests */
    public int getSlowRequests() {
        return metrics.stream().mapToInt(m -> m.getSlowRequests()).sum();
    }

    /** The number of hits on bucket */
    public int getNbHitBuckets() {
        return metrics.stream().mapToInt(m -> m.getNbHitBuckets()).sum();
    }

    /** The number of hits on statistics hits (a hit per sub query) */
    public int getNbHit() {
        return metrics.stream().mapToInt(m -> m.getNbHit()).sum();
    }

    /** The total time spent */
    public long getTotalTime() {
        return metrics.stream().mapToLong(m -> m.getTotalTime()).sum();
    }

    /** The min time spent */
    public long getMinTime() {
        // Days with no non-bucket hit keep minTime at Long.MAX_VALUE, so that value is returned
        // when no day had one. The result is 0 only when there are no days.
        return metrics.stream().mapToLong(m -> m.getMinTime()).min().orElse(0L);
    }

    /** The max time spent */
    public long getMaxTime() {
        // Likewise Long.MIN_VALUE is returned when no day had a non-bucket hit.
        return metrics.stream().mapToLong(m -> m.getMaxTime()).max().orElse(0L);
    }

    /** The total time spent on buckets */
    public long getTotalTimeBuckets() {
        return metrics.stream().mapToLong(m -> m.getTotalTimeBuckets()).sum();
    }

    /** The min time spent on buckets */
    public long getMinTimeBucket() {
        // The same sentinels apply to the bucket extremes.
        return metrics.stream().mapToLong(m -> m.getMinTimeBucket()).min().orElse(0L);
    }

    /** The max time spent on buckets */
    public long getMaxTimeBucket() {
        return metrics.stream().mapToLong(m -> m.getMaxTimeBucket()).max().orElse(0L);
    }

    /** Daily metrics */
    public static class Metric {
        /** The date of the day */
        private LocalDate date;
        /** Number of request on the day */
        private int       nbRequest;
        /** Number of delegate request on the day */
        private int       nbDelegate;
        /** Number of hits on sub request */
        private int       nbHit;
        /** Number of hits on buckets */
        private int       nbHitBuckets;
        /** Number of slow requests */
        private int       nbSlow;
        /** The aggregated total time */
        private long      totalTime;
        /** The aggregated min time */
        private long      minTime        = Long.MAX_VALUE;
        /** The aggregated max time */
        private long      maxTime        = Long.MIN_VALUE;
        /** The aggregated total time on buckets */
        private long      totalTimeBuckets;
        /** The aggregated min time on bucket */
        private long      minTimeBucket  = Long.MAX_VALUE;
        /** The aggregated max time on bucket */
        private long      maxTimeBucket  = Long.MIN_VALUE;

        public Metric(LocalDate d) {
            this.date = d;
        }

        public Metric() {
            // Constructor Json
        }

        /** Add all metrics of the given object */
        public void add(SmartMetrics metrics) {
            // Folds another SmartMetrics' window totals into this entry. Min and max keep the
            // smaller or larger of the two sides.
            this.nbRequest += metrics.getNbRequest();
            this.nbDelegate += metrics.getNbDelegate();
            this.nbSlow += metrics.getSlowRequests();
            this.nbHit += metrics.getNbHit();
            this.nbHitBuckets += metrics.getNbHitBuckets();
            this.totalTime += metrics.getTotalTime();
            this.totalTimeBuckets += metrics.getTotalTimeBuckets();
            this.minTime = metrics.getMinTime() < this.minTime ? metrics.getMinTime() : this.minTime;
            this.maxTime = metrics.getMaxTime() > this.maxTime ? metrics.getMaxTime() : this.maxTime;
            this.minTimeBucket = metrics.getMinTimeBucket() < this.minTimeBucket ? metrics.getMinTimeBucket() : this.minTimeBucket;
            this.maxTimeBucket = metrics.getMaxTimeBucket() > this.maxTimeBucket ? metrics.getMaxTimeBucket() : this.maxTimeBucket;
        }

        /**
         * Add a new sub hit record
         *
         * @param buckets True if the sub hit used buckets
         */
        public void addSubHit(boolean buckets) {
            this.nbHit++;
            if (buckets) {
                this.nbHitBuckets++;
            }
        }

        /**
         * Add a new hit record
         *
         * @param buckets True if used buckets
         * @param isDelegated
         * @param time The total time of the request
         */
        public void addHit(boolean buckets, boolean isDelegated, long time) {
            this.nbRequest++;
            this.nbHit++;
            if (isDelegated) {
                this.nbDelegate++;
            }
            // Only a time strictly greater than ANALYSER_SMART_SLOW counts as slow, for bucket and
            // non-bucket requests alike.
            if (time > ConfAnalyserOptions.ANALYSER_SMART_SLOW.getInt()) {
                this.nbSlow++;
            }
            // Bucket and non-bucket times go to separate totals and extremes; nbHit was already
            // counted either way.
            if (buckets) {
                this.nbHitBuckets++;
                this.totalTimeBuckets += time;
                this.minTimeBucket = time < this.minTimeBucket ? time : this.minTimeBucket;
                this.maxTimeBucket = time > this.maxTimeBucket ? time : this.maxTimeBucket;
            } else {
                this.totalTime += time;
                this.minTime = time < this.minTime ? time : this.minTime;
                this.maxTime = time > this.maxTime ? time : this.maxTime;
            }
        }

        /**
         * Save the metrics to a json format
         *
         * @param gene The Json store
         */
        public void save(JsonGenerator gene) throws IOException {
            gene.writeStartObject();
            // Stored as an epoch day count and read back with LocalDate.ofEpochDay in load.
            gene.write("date", date.toEpochDay());
            gene.write("nbRequest", nbRequest);
            gene.write("nbDelegate", nbDelegate);
            gene.write("nbHit", nbHit);
            gene.write("nbHitBuckets", nbHitBuckets);
            gene.write("totalTime", totalTime);
            gene.write("minTime", minTime);
            gene.write("maxTime", maxTime);
            gene.write("totalTimeBuckets", totalTimeBuckets);
            gene.write("minTimeBucket", minTimeBucket);
            gene.write("maxTimeBucket", maxTimeBucket);
            gene.writeEnd();
        }

        /**
         * Load the metrics from a json format
         *
         * @param object The json source object, as stored by {@link #save(JsonGenerator)}
         * @return This metric
         */
        protected Metric load(JsonObject object) {
            // date has no default and must be present. The other keys read as 0 when absent,
            // including the min and max fields, which otherwise start at their sentinels.
            long day = object.getJsonNumber("date").longValue();
            this.date = LocalDate.ofEpochDay(day);
            this.nbRequest = getInteger(object, "nbRequest");
            this.nbDelegate = getInteger(object, "nbDelegate");
            this.nbHit = getInteger(object, "nbHit");
            this.nbHitBuckets = getInteger(object, "nbHitBuckets");
            this.totalTime = getLong(object, "totalTime");
            this.minTime = getLong(object, "minTime");
            this.maxTime = getLong(object, "maxTime");
            this.totalTimeBuckets = getLong(object, "totalTimeBuckets");
            this.minTimeBucket = getLong(object, "minTimeBucket");
            this.maxTimeBucket = getLong(object, "maxTimeBucket");
            return this;
        }

        private int getInteger(JsonObject object, String name) {
            if (object.containsKey(name)) {
                return object.getInt(name);
            }
            return 0;
        }

        private long getLong(JsonObject object, String name) {
            if (object.containsKey(name)) {
                return object.getJsonNumber(name).longValue();
            }
            return 0L;
        }

        public LocalDate getDate() {
            return date;
        }

        public int getNbRequest() {
            return nbRequest;
        }

        public int getNbDelegate() {
            return nbDelegate;
        }

        public int getNbHit() {
            return nbHit;
        }

        public int getNbHitBuckets() {
            return nbHitBuckets;
        }

        public boolean hasTime() {
            // Zero-duration hits leave this false, as do days whose hits all used buckets.
            return totalTime > 0L;
        }

        public boolean hasBucketTime() {
            return totalTimeBuckets > 0L;
        }

        public int getSlowRequests() {
            return nbSlow;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getMinTime() {
            return minTime;
        }

        public long getMaxTime() {
            return maxTime;
        }

        public long getTotalTimeBuckets() {
            return totalTimeBuckets;
        }

        public long getMinTimeBucket() {
            return minTimeBucket;
        }

        public long getMaxTimeBucket() {
            return maxTimeBucket;
        }

    }

}
