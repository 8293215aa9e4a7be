package io.lornelix.validation;

import io.lornelix.i18n.I18n;

/**
 * <p>This is the failures that can make a table "ON_ERROR"</p>
 */
public enum FailureReason {

    /**
     * The number of partitions found for the table is not the expected one.
     */
    UNEXPECTED_PARTITIONS_NUMBER(I18n.getCaption(
            "loading.failure.unexpected-partitions-number")),

    /**
     * This case means that a failure with the dictionaries happen.
     */
    DICTIONARIES_LOADING_FAILURE(I18n.getCaption("loading.failure.dictionaries")),

    /**
     * Dictionaries of the last partitions are missing.
     */
    DICTIONARIES_MISSING_LAST_PARTITIONS(I18n.getCaption(
            "loading.missing.dictionaries.partitions")),

    /**
     * No dictionary could be loaded from disk.
     */
    NO_AVAILABLE_DICO_FROM_DISK(I18n.getCaption(
            "loading.failure.dictionaries.not_available")),

    /**
     * This case means that a failure with the indexes happen.
     */
    INDEX_LOADING_FAILURE(I18n.getCaption("loading.failure.indexes")),

    /**
     * This is the case when fields are corrupted
     */
    CORRUPTED_FIELDS(I18n.getCaption("index.error.corrupted-fields")),

    /**
     * This case means that the merging of dictionaries has a problem.
     */
    MERGE_DICTIONARIES(I18n.getCaption("merge.failure.dictionaries")),

    /**
     * This error happen for view tables that could not be loaded.
     */
    VIEW_TABLE_NOT_LOADED(I18n.getCaption("view.table.not.loaded")),

    /**
     * Unexpected failure happen.
     */
    UNKNOWN(I18n.getCaption("loading.failure.unknown"));

    /**
     * Captions are looked up once, when the enum class is initialised, so each constant keeps the
     * text I18n returned at that moment.
     */
    private String message;

    FailureReason(String message) {
        this.message = message;
    }

    /**
     * Returns the caption resolved at class initialisation, not a fresh lookup.
     */
    public String getMessage() {
        return message;
    }
}
