/*
 * Singleton that builds bucket implementations by Type; PAGE_BUCKET_WITH_INSTANT is both the
 * default and the fallback for any other value, and a null type throws NullPointerException at the
 * switch.
 */
package io.lornelix.column;

import io.lornelix.Table;

public class BucketFactory {
	
	public static enum Type  {
		PAGE_BUCKET,
		PAGE_BUCKET_WITH_INSTANT;
	}
	private BucketFactory() {}

	public static BucketFactory getInstance() {
		return BucketFactoryHolder.INSTANCE ;	
	}
	
	private static class BucketFactoryHolder {
		private static final BucketFactory INSTANCE = new BucketFactory() ;
	}
	
	public Type getDefaultType() {
		return Type.PAGE_BUCKET_WITH_INSTANT;
	}
	
	public Bucket createBucket(Table table, Type t) {
		switch(t) {
		case PAGE_BUCKET:
			return new PageBucket(table);
		case PAGE_BUCKET_WITH_INSTANT :
			return new PageBucketWithInstant(table);
		default :
			return new PageBucketWithInstant(table);
		}
	}
}
