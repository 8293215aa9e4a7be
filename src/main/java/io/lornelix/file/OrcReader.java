/*
 * Reads ORC rows one at a time into a reusable list of column values. The constructor checks
 * whether the schema wraps its data in a struct field named 'row' and, if so, later unwraps that
 * struct. hasNext advances the reader and fills the list, and get reads columns from it, so
 * hasNext must be called before each row is read.
 */
package io.lornelix.file;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class OrcReader implements Closeable 
{
	private final RecordReader reader;
	/**
	 * Column values of the current row, cleared and refilled by each successful hasNext.
	 */
	private final List<Object> line = new ArrayList<Object>();
    private final StructObjectInspector inspector;
    private final int lineSize;
    
    private StructField rowStruct;
    private StructObjectInspector rowInspector;
    /**
     * Index of the 'row' struct among top-level fields, or -1 when rows are not wrapped.
     */
    private int position = -1;
    
	OrcReader(Reader reader, boolean[] cols) throws IOException
	{
		// A null column mask reads every column; otherwise only the selected ones are read.
		this.reader = (cols != null ? reader.rows(cols) : reader.rows());
		inspector = (StructObjectInspector)reader.getObjectInspector();
		List<? extends StructField> fields = inspector.getAllStructFieldRefs();
		int size = fields.size();
		int i = 0;
		for (StructField sf : fields)
		{
		    // For top-level fields x, y, row{a,b,c}, position becomes 2 and lineSize 3.
		    if ((sf.getFieldName().equals("row")) &&
		    	(sf.getFieldObjectInspector().getCategory() == ObjectInspector.Category.STRUCT))
		    {
		    	rowInspector = (StructObjectInspector)sf.getFieldObjectInspector();
		    	size = rowInspector.getAllStructFieldRefs().size();
		    	position = i;
		    	rowStruct = sf;
		    	break;
		    }
		    ++i;
		}

		lineSize = size;
	}
	
    public int getLineSize()
    {
        return lineSize;
    }
	
	public boolean hasNext() throws IOException
	{
		Object row = null;
		// Calling hasNext twice skips a row, since each true result consumes one from the reader.
		if (reader.hasNext())
		{
			line.clear();
			row = reader.next(row);

			List<Object> l = inspector.getStructFieldsDataAsList(row);

			if (position >= 0)
	        {
	        	Object struct = l.get(position);
	        	if (!(struct instanceof OrcStruct))
	        		throw new IOException("Was expecting an ORC struct, received a " + String.valueOf(struct));
	            for (StructField field: rowInspector.getAllStructFieldRefs())
	            	line.add(rowInspector.getStructFieldData(struct, field));
	        }
	        else
	        {
	        	line.addAll(l);
	        }
			
			return true;
		}
		
		return false;
	}
	
	public Object get(int n) throws IOException
	{
		return line.get(n);
	}
	
	public void seekToRow(long rowCount) throws IOException
	{
		// The line keeps the previously read values until hasNext is called again.
		reader.seekToRow(rowCount);
	}

	@Override
	public void close() throws IOException 
	{
		reader.close();	
	}

	public static OrcReader open(String path) throws IOException
	{
		// Paths that are neither HDFS nor S3 are read through a local filesystem.
		return (new OrcReader(OrcFile.createReader(HadoopFile.getFileSystem(path), new Path(path)), null));
	}
	
	public static OrcReader open(String path, boolean[] cols) throws IOException
	{
		return (new OrcReader(OrcFile.createReader(HadoopFile.getFileSystem(path), new Path(path)), cols));
	}
}
