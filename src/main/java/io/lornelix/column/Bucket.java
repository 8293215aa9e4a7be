/*
 * Abstract base for one storage unit of a table: a directory at absolutePrefix+path that holds an
 * "id" file and one "col<i>" file per value column. minRow is the bucket's lower key bound, and
 * both find and compareTo order buckets by it. size and count have committed copies, and deleted
 * rows are collected in two bitmaps. split(Index) walks the index rows at or above minRow, groups
 * them into new buckets of about equal row count, then hands the data copy to the subclass, either
 * all columns at once or column by column. save and load write and read path, minRow, size and
 * count in that same order.
 */
package io.lornelix.column;

import io.lornelix.ByteRow;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.collection.BitmapLong;
import io.lornelix.collection.ByteKey;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.file.Savable;
import io.lornelix.server.ClientChannel;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

public abstract class Bucket implements Savable, Comparable<ByteKey> {
	private static final Logger LOGGER = LogManager.getLogger(Bucket.class);
	/**
	 * Shared by every bucket and seeded with the current time in milliseconds; getNextPath
	 * hex-encodes and increments it, so names made within this process differ.
	 */
	private static final AtomicLong BUCKET_IDX = new AtomicLong(System.currentTimeMillis());
	public static final String BUCKET_ID_NAME = "id";
	/**
	 * Callback given to the seven-argument readLinesFastC; the six-argument overload passes null
	 * for it.
	 */
	public interface Skip {
		void onSkip(int curPos);
	}
	/**
	 * Default hooks with empty bodies; they hold the renaming map passed in, for subclasses to
	 * use.
	 */
	public static class BucketLoader {
		protected final Map<Integer, Integer> renamingIds;
		public BucketLoader(Map<Integer, Integer> renamingIds) {
			this.renamingIds = renamingIds;
		}
		// by default no transformation
		public void load(int bucketSize, int idtablestart, int j, byte[][] buf, int[] size) throws IOException {}
		public void loadOne(int n, int rowId, int len, byte[] pageBuf, int off) throws IOException {}
	}
	public interface Liner {
		boolean readNext(int irowNum, Line line) throws IOException;
	}
	protected String absolutePrefix;
	protected String path;		
	final Table table;
	public ByteRow minRow;
	protected long size;	
	/**
	 * sizeCommit and countCommit are the values of size and count as of initCommitValues, which
	 * load calls.
	 */
	long sizeCommit;
	long count;
	long countCommit;
	/**
	 * Set to countCommit each time a row number or row id is marked deleted.
	 */
	long countDelete;
	public boolean modified = false;
	private boolean needMerge = false;
	
	/**
	 * Created lazily on the first deletion of each kind, so both stay null until then.
	 */
	BitmapLong deleteRowNums;
	BitmapLong deleteRowIds;
	protected Bucket(Table table) {
		this.table = table;
	}
	public Bucket init(String absolutePrefix, String path) {
		this.absolutePrefix = absolutePrefix;
		this.path = path;
		return this;
	}
	public long getSize() {
		return size;
	}
	public String getAbsolutePrefix() {
		return absolutePrefix;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Keeps the part of path before the first underscore and adds a hex counter, e.g. path "b_17f"
	 * with counter 255 gives "b_ff"; a path with no underscore keeps all of it plus "_". It
	 * retries until no file exists at the joined path.
	 */
	String getNextPath(String absolutePrefix, String path) throws IOException {
		String splitPath = path.split("_")[0]+"_";
		String newPath;
		String fullPath;
		
		do {
			newPath = splitPath  + Long.toHexString(BUCKET_IDX.getAndIncrement());
			fullPath = absolutePrefix.endsWith("/") ? absolutePrefix+newPath : absolutePrefix + "/" + newPath ;
		} while(IO.fileExists(fullPath));
		
		return newPath;
	}
	public void initMinRow(int sizeRow) {
		minRow = new ByteRow(new byte[sizeRow]);
	}
	
	/**
	 * minRow is taken by reference, so both buckets share one buffer; countDelete, the deletion
	 * bitmaps, modified and needMerge are not copied.
	 */
	protected void doInit(Bucket other) {
		this.absolutePrefix = other.absolutePrefix;
		this.path = other.path;
		this.minRow = other.minRow;
		this.size = other.size;
		this.sizeCommit = other.sizeCommit;
		this.count = other.count;
		this.countCommit = other.countCommit;
	}
		
	public abstract void add(int rowNum, Object[] values) throws IOException;
	public abstract void compact(Map<Integer,Integer> renamingIds) throws IOException;
	public abstract void close(boolean nullMinRow, boolean keepToDelete) throws IOException;
	public abstract void rollback();
	
	public abstract void readLinesFastC(Index index, Line line, SQL sql, RoaringBitmap bitRowIds, Liner oneLiner, Skip oneSkipped, BucketStats stats) throws IOException;
	
	abstract void split(Index index, List<Bucket> buckets, int[] rowPos) throws IOException;
	abstract void splitOne(Index index, List<Bucket> buckets, int[] rowPos, int n) throws IOException;
	
	/**
	 * Keeps files marked for deletion (keepToDelete true).
	 */
	public void close(boolean nullMinRow) throws IOException {
		close(nullMinRow, true);
	}
	
	@Override
	public int compareTo(ByteKey o) {
		return minRow.compareTo(o);
	}
	
	protected String getAbsolutePath() {
		return makeAbsolutePath(path);
	}
	
	/**
	 * Joins prefix and path with no separator, so one of them must supply the slash; throws if
	 * init or load has not set both.
	 */
	private String makeAbsolutePath(String subPath) {
		if (absolutePrefix == null) throw new IllegalStateException("path has not been initialized");
		if (subPath == null) throw new IllegalStateException("path has not been initialized");
		return absolutePrefix + subPath;
	}
	
	String getColPath(String name) {
		return getAbsolutePath() + "/" +name;
	}
	
	/**
	 * Renames the id file and col0..col(nbVals-1) from suffix post1 to suffix post2.
	 */
	private void rename(String post1, String post2) throws IOException {
		IO.rename(getColPath("id"+post1), getColPath("id"+post2));
		
		for (int i = 0; i < table.nbVals; i++) {
			IO.rename(getColPath("col"+i+post1), getColPath("col"+i+post2));
		}
	}
	
	private void delete(String post) throws IOException {
		IO.delete( getColPath("id"+post));
		
		for (int i = 0; i < table.nbVals; i++) {
			IO.delete(getColPath("col"+i+post));
		}		
	}
	
	public void deleteRowNum(long numLine) {
		if (deleteRowNums == null) deleteRowNums = new BitmapLong();
		deleteRowNums.add(numLine);
		countDelete = countCommit;
	}
	public void deleteRowId(long rowId) {
		if (deleteRowIds == null) deleteRowIds = new BitmapLong();
		deleteRowIds.add(rowId);
		countDelete = countCommit;
	}
		
	/**
	 * The current files are deleted first so the "_add" files can take their names; the flag is
	 * cleared either way.
	 */
	public void commit() throws IOException {
		if (needMerge) {
			delete("");			
			rename("_add", "");
		}
		needMerge = false;
	}
	
	void initCommitValues() throws IOException {
		countCommit = count;
		sizeCommit = size;
	}
	
	public void readLinesFastC(Index index, Line line, SQL sql, RoaringBitmap bitRowIds, Liner oneLiner, BucketStats stats) throws IOException {
		readLinesFastC(index, line, sql, bitRowIds, oneLiner, null, stats);
	}
	/**
	 * Scans from the last bucket down and stops at the first whose minRow is not greater than the
	 * key, so buckets must be sorted by minRow. With mins a, d, h and key e it returns 1; a key
	 * below a returns 0, and an empty list returns -1.
	 */
	public static int find(List<Bucket> buckets, byte[] key, int pkey, int len) {
		int n;
		// last bucket whose min row is not greater than the key (or the first one)
		for (n = buckets.size()-1; n > 0; n--) {
			byte[] minRow = buckets.get(n).minRow.buf;
			if (Str.compareTo(key, pkey, len, minRow, 0, minRow.length) >= 0) break;
		}
		return n;
	}
	
	int[] getAllColIds() {
		int[] colIds = new int[this.table.nbVals];
		for (int i = 0; i < colIds.length; i++) {
			colIds[i] = i;
		}
		return colIds;
	}

	/**
	 * Used when each column has its own file: splitOne runs once per column, 0 to nbVals-1.
	 */
	private void splitEach(Index index, List<Bucket> buckets, int[] rowPos) throws IOException {	
				
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Splitting bucket "+ absolutePrefix + path +" into "+buckets.size()+" buckets @part" +index.ipart);
		}
		
		long time = System.currentTimeMillis();
		
		for (int n = 0; n < index.table.nbVals; n++) {			
			splitOne(index, buckets, rowPos, n);
		}			
		
		LOGGER.info("Bucket split "+absolutePrefix + path +" in "+(System.currentTimeMillis() - time) +" ms.");
	}
	
	/**
	 * Ceiling division for positive inputs: 10/4 gives 3 and 8/4 gives 2; a zero den throws
	 * ArithmeticException.
	 */
	private static long div(long num, long den) {
		long res = num/den;
		if (num % den > 0) res += 1;
		return res;
	}
	
	
	public List<Bucket> split(Index index) throws IOException {
		// e.g. size 250 with a maximum of 100 gives 3 buckets; under 2 means no split and null is
		// returned.
		long nbBuckets = div(this.size, this.table.getMaxBucketSize());
		if (nbBuckets < 2) return null; 
		
		int splitLimit = ConfStorageOptions.BUCKET_SPLITS.getInt();
		boolean maxSplit;
		// maxSplit records that the count was capped; it later decides whether modified is reset.
		if (maxSplit = nbBuckets > splitLimit) {
			LOGGER.info("Cannot split into more than "+splitLimit+" buckets (given bucket size policy, would split in "+nbBuckets+" buckets)");
			nbBuckets = splitLimit;
		}
		
		// Target row count per new bucket, by integer division: count 300 over 3 buckets gives
		// 100.
		long nbLine = this.count/nbBuckets;
		
		List<Bucket> nbuckets = new ArrayList<>();
		long countNextBucket = 0;
		long totalcount = 0;
		int firstBucketRow = -1;
		for (int irow = 0; irow < index.size_vrows; irow++) {
			
			// Only index rows whose key is at or above this bucket's minRow are counted.
			if (Str.compareTo(index.hrows.buf.get, index.getIndexKeyPosition(irow), index.getRowSize(), minRow.buf, 0, minRow.buf.length) >= 0) {

				if (firstBucketRow == -1) {
					firstBucketRow = irow;
				}
				
				long rowCount = index.getCount(irow);
				totalcount += rowCount;
				countNextBucket += rowCount;
				
				// Once the counted rows reach this bucket's count the walk stops; the group still
				// open is closed after the loop.
				if (totalcount >= this.count) {
					break;
				}
				// Strictly greater: with target 100, rows of 60 then 50 close a bucket at 110, but
				// a group of exactly 100 goes on. The new bucket's minRow is the key of the
				// group's first row.
				if (countNextBucket > nbLine) {
					Bucket buc = table.newBucket().init(absolutePrefix, this.getNextPath(absolutePrefix, path));
					
					buc.minRow = new ByteRow(index.getRow(firstBucketRow));
					
					nbuckets.add(buc);
					countNextBucket = 0;
					firstBucketRow = -1;
				}
			}
		}
		
		if (countNextBucket > 0) {
			Bucket buc = table.newBucket().init(this.absolutePrefix, this.getNextPath(absolutePrefix, path));
			
			buc.minRow = new ByteRow(index.getRow(firstBucketRow));			
			nbuckets.add(buc);
		}
					
		int[] rowPos = new int[index.size_vrows];
		
		// Inverts getRowPosition, e.g. getRowPosition(0) = 2 sets rowPos[2] = 0; each position
		// must lie in 0..size_vrows-1.
		for (int irow = 0; irow < index.size_vrows; irow++) {
			rowPos[index.getRowPosition(irow)] = irow;
		}
		
		if (!ConfStorageOptions.ONE_FILE_PER_COLUMN.getBoolean()) {
			split(index, nbuckets, rowPos);
		} else {			
			splitEach(index, nbuckets, rowPos);	
		}
		
		// clean empty buckets :
		for (int i = 0; i < nbuckets.size(); i++) {
			if (nbuckets.get(i).count == 0) {
				LOGGER.info("Bucket empty: "+nbuckets.get(i).path);
				nbuckets.remove(i--);				
			} else {
				if (!maxSplit) {
					nbuckets.get(i).modified = false;
				}
			}
		}
		
		return nbuckets;
	}
	
	public void drop() throws IOException {
		drop(getAbsolutePath());
	}

	public static void drop(String path) throws IOException {
		IO.deleteDirectory(path, true);
	}
	
	
	/**
	 * Backslashes become slashes, and only size and count are written, not the committed values.
	 */
	@Override
	public void save(ClientChannel indexOut) throws IOException {
		IO.save(indexOut, path.replaceAll("\\\\", "/"));
		IO.save(indexOut, minRow.buf, minRow.buf.length);
		indexOut.writeLong(size);
		indexOut.writeLong(count);
	}
	
	/**
	 * Reads fields in the order save writes them; BucketHelper.loadPath rewrites the stored path,
	 * and the committed values are then set equal to the loaded ones.
	 */
	public Bucket load(String absolutePrefix, DataInputStream indexIn, int ipart) throws IOException {
		this.absolutePrefix = absolutePrefix;
		this.path = BucketHelper.loadPath(absolutePrefix, indexIn, ipart);
		this.minRow = new ByteRow(IO.load(indexIn, (byte[]) null));
		this.size = indexIn.readLong();
		this.count = indexIn.readLong();
		
		initCommitValues();
		
		return this;		
	}
	
	public boolean isClosed() {
		return false;
	}

	public long getCount() {
		return count;
	}
	@Override
	public String toString() {
		return "Bucket : "+path;
	}
	
	/**
	 * Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258, always in 0..65535.
	 */
	public static int readShort(byte[] buf, int pos) {
		return (((buf[pos++] & 255) << 8) | ((buf[pos] & 255) << 0));
	}
	/**
	 * Big-endian; masking with 0xFF stops sign extension, so bytes 0,0,1,0 give 256.
	 */
	public static int readInt(byte buf[], int pos) {
		int b1 = buf[pos++];
		int b2 = buf[pos++];
		int b3 = buf[pos++];
		int b4 = buf[pos++];
		return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | (b4 & 0xFF);
	}
	/**
	 * Each byte is widened to long before shifting, so shifts of 32 and above keep their bits.
	 */
	public static long readLong(byte[] buf, int pos) {
		long buf1 = buf[pos++];
		long buf2 = buf[pos++];
		long buf3 = buf[pos++];
		long buf4 = buf[pos++];
		long buf5 = buf[pos++];
		long buf6 = buf[pos++];
		long buf7 = buf[pos++];
		long buf8 = buf[pos++];
		return (buf1 & 0xFF) << 56 | (buf2 & 0xFF) << 48 | (buf3 & 0xFF) << 40 | (buf4 & 0xFF) << 32
				| (buf5 & 0xFF) << 24 | (buf6 & 0xFF) << 16 | (buf7 & 0xFF) << 8 | (buf8 & 0xFF);
	}
	public static double readDouble(byte[] buf, int pos) {
		return Double.longBitsToDouble(readLong(buf, pos));
	}
	public static float readFloat(byte[] pageBuf, int pos) {
		return Float.intBitsToFloat(readInt(pageBuf, pos));
	}
	
}
