/*
 * Groups the three structures used to track distinct strings: a bitmap of dictionary ids, a map
 * from string to id, and a list from id back to string.
 */
package io.lornelix.tree;

import io.lornelix.collection.Str;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public class ResultDistinct implements Serializable {
	private RoaringBitmap hashBits = null;
	private Map<Str, Integer> dico = null;
	private List<Str> dicoStr = null;
	
	public ResultDistinct() {
		hashBits = new RoaringBitmap();
		dico = new HashMap<Str, Integer>();
		dicoStr = new ArrayList<Str>();
	}
	
	/**
	 * Keeps the given instances as they are, so the caller and this object share them.
	 */
	public ResultDistinct(RoaringBitmap hashBits, Map<Str, Integer> dico, List<Str> dicoStr) {
		super();
		this.hashBits = hashBits;
		this.dico = dico;
		this.dicoStr = dicoStr;
	}

	public RoaringBitmap getHashBits() {
		return hashBits;
	}

	public Map<Str, Integer> getDico() {
		return dico;
	}

	public List<Str> getDicoStr() {
		return dicoStr;
	}
}
