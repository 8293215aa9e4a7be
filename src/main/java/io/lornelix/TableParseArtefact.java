package io.lornelix;

/**
 * Table created from a VTable and an alias; it adds nothing to Table.
 */
public class TableParseArtefact extends Table {

	public TableParseArtefact(VTable vtable, String aliasstr) {
		super(vtable, aliasstr);
	}

}
