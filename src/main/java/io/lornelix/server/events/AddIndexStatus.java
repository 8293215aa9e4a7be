package io.lornelix.server.events;

public interface AddIndexStatus {
	/**
	 * Number of insert
	 * @return number for totalInsert
	 */
	long getTotalInsert();
	
	/**
	 * Number of line processed
	 * @return number of line processed
	 */
	long getTotalLines();
	
	void setIsDimensionTable();
	
	/**
	 * inode identifies the reporting node; isEnd marks its last update.
	 */
	void update(boolean isEnd, int inode, long inserted, long total);
}
