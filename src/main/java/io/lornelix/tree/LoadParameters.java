/*
 * LoadParameters is a mutable holder of load options. It covers where input data comes from
 * (directory, file prefix and suffix, file and directory patterns, a JDBC connection), how it is
 * read (format, separator, locale, sample, rows to skip, a no-check flag) and a list of inline
 * data rows. It has no behaviour beyond getters and setters, and each setter stores its argument
 * as given without validation.
 */
package io.lornelix.tree;

import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.server.load.LoadContext;

import java.util.ArrayList;
import java.util.List;

public class LoadParameters {

	private String dataDir;
	private String dataPrefix;
	private String dataSuffix;
	private String dataSep;
	private JDBCConnect dataJdbc;
	private LoadContext.Format dataFormat;
	private String dataSample;
	/**
	 * skip starts at 0 and noCheck at false when no setter is called.
	 */
	private long skip = 0L;
	private boolean noCheck = false;
	/**
	 * Defaults to an empty string rather than null.
	 */
	private String locale = "";
	private String pattern;
	private String dirPattern;
	/**
	 * Starts as an empty list, so getData returns null only after setData(null).
	 */
	private List<String[]> data = new ArrayList<>();
	private String driverVersion;

	
	public String getDirectoryPattern() {
		return dirPattern;
	}

	public void setDirectoryPattern(String dpattern) {
		this.dirPattern = dpattern;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	public String getDataPrefix() {
		return dataPrefix;
	}

	public void setDataPrefix(String dataPrefix) {
		this.dataPrefix = dataPrefix;
	}

	public String getDataSuffix() {
		return dataSuffix;
	}

	public void setDataSuffix(String dataSuffix) {
		this.dataSuffix = dataSuffix;
	}

	public String getDataSep() {
		return dataSep;
	}

	public void setDataSep(String dataSep) {
		this.dataSep = dataSep;
	}

	public JDBCConnect getDataJdbc() {
		return dataJdbc;
	}

	public void setDataJdbc(JDBCConnect dataJdbc) {
		this.dataJdbc = dataJdbc;
	}

	public LoadContext.Format getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(LoadContext.Format dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getDataSample() {
		return dataSample;
	}

	public void setDataSample(String dataSample) {
		this.dataSample = dataSample;
	}

	public long getSkip() {
		return skip;
	}

	public void setSkip(long skip) {
		this.skip = skip;
	}

	public boolean isNoCheck() {
		return noCheck;
	}

	public void setNoCheck(boolean nocheck) {
		this.noCheck = nocheck;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public List<String[]> getData() {
		return data;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to it show through getData.
	 */
	public void setData(List<String[]> data) {
		this.data = data;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

}
