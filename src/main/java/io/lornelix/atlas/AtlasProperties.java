/*
 * Immutable holder of the owner, DDL statement and creation time that go with one Atlas creation
 * event.
 */
package io.lornelix.atlas;

public class AtlasProperties implements IAtlasProperties {

	private final String owner;
	private final String statement;
	private final long creationTime;

	/**
	 * Creation time is wall-clock milliseconds at construction.
	 */
	public AtlasProperties(final String owner, final String statement) {
		this.owner = owner;
		this.statement = statement;
		this.creationTime = System.currentTimeMillis();
	}

	/**
	 * Lets the caller supply the creation time instead of taking the current clock.
	 */
	public AtlasProperties(final String owner, final String statement, final long creationTime) {
		this.owner = owner;
		this.statement = statement;
		this.creationTime = creationTime;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getStatement() {
		return statement;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

}
