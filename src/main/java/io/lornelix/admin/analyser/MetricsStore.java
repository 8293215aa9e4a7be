/*
 * Keeps hit metrics for one table in memory and saves them as JSON, one file per cluster node,
 * under the table's directory. addHit records into the shared SmartMetrics while holding its lock.
 * save writes this node's file and load reads it back into that same object. loadAll instead
 * parses each running node's file into a fresh SmartMetrics and adds it to a caller-supplied
 * aggregate, leaving this store's metrics untouched. Equality and hashing use only the table's
 * full name, so two stores for one table compare equal.
 */
package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetricsStore
{
    private static final Logger LOGGER = LogManager.getLogger(MetricsStore.class);
    public static final String FILE = "/metrics.json";
    
    private final String targetPath;
    private final String targetFullName;
    /**
     * Also the lock object for addHit, save and the local load, so recording a hit never
     * interleaves with writing or replacing the metrics.
     */
    private final SmartMetrics metrics = new SmartMetrics();

    public MetricsStore(VTable target)
    {
        this.targetPath = target.getDirPath();
        this.targetFullName = target.getFullName();
    }
    
    public SmartMetrics getMetrics()
    {
        return metrics;
    }
    
    /**
     * With dir path "/d" and node 2 this gives "/d/analysis/2/metrics.json"; FILE starts with a
     * slash, which separates the node number from the file name.
     */
    private String getFile(int nodeNumber)
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append(this.targetPath).append("/analysis/").append(nodeNumber).append(FILE);
        return builder.toString();
    }
    
    /**
     * Returns the parent of every per-node directory that getFile builds.
     */
    static String getRootDirectory(VTable vt)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(vt.getDirPath()).append("/analysis/");
        return builder.toString();
    }
    
    public void addHit(boolean buckets, boolean isDelegated, long time, List<Boolean> subHits)
    {
        synchronized(this.metrics)
        {
            this.metrics.addHit(buckets, isDelegated, time, subHits);
        }
    }

    /**
     * Empties the in-memory metrics and then overwrites this node's file, so a later load reads
     * the cleared state.
     */
    public void clear() throws IOException
    {
        this.metrics.clear();
        save();
    }
    
    public void save() throws IOException
    {
        synchronized(this.metrics)
        {
            // The file is chosen by this host's node identifier, so each node writes only its own
            // file, replacing it rather than appending.
            String path = getFile(Cluster.getInstance().getHost().getNodeIdentifier());
            try (JsonGenerator generator = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(path,false)))) 
            {
                this.metrics.save(generator);
            }
        }
    }

    public void load() throws IOException
    {
        load(Cluster.getInstance().getHost().getNodeIdentifier(), null);
    }

    /**
     * Reads node files numbered 0 up to the running node count minus one; a node with no file adds
     * nothing to the aggregate.
     */
    public void loadAll(SmartMetrics.Metric aggregate) throws IOException
    {
        for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) 
        {
            load(i, aggregate);
        }
    }

    private void load(int nodeNumber, SmartMetrics.Metric aggregate) throws IOException
    {
    	String path = getFile(nodeNumber);
        // A node that has never saved has no file and is skipped quietly instead of raising an
        // error.
        if (!IO.fileExists(path)) 
        {
            return;
        }
        
        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(path))) 
        {
            JsonObject json = reader.readObject();
            // A null aggregate means replace this store's metrics; otherwise the file is parsed
            // into a separate object and merged into the aggregate.
            if (aggregate == null)
            {
                synchronized(this.metrics)
                {
                    this.metrics.load(json);
                }
            }
            else
            {
                SmartMetrics o = new SmartMetrics();
                o.load(json);
                aggregate.add(o);
            }
        }
    }
    

	@Override
	public int hashCode()
	{
	    // Hashes only targetFullName, matching equals.
	    int hash = 5;
	    hash = 97 * hash + Objects.hashCode(this.targetFullName);
	    return hash;
	}
	
	@Override
	public boolean equals(Object obj)
	{
	    if (this == obj)
	    {
	        return true;
	    }
	    if (obj == null)
	    {
	        return false;
	    }
	    if (getClass() != obj.getClass())
	    {
	        return false;
	    }
	    final MetricsStore other = (MetricsStore) obj;
	    if (!Objects.equals(this.targetFullName, other.targetFullName))
	    {
	        return false;
	    }
	    return true;
	}

	@Override
	public String toString()
	{
	    // Names the file for the current node only.
	    return "Incremental analysis " + getFile(Cluster.getInstance().getHost().getNodeIdentifier());
	}

}
