/*
 * Holds the outcome of matching one input string: whether it matched, its CodeOrigin, and optional
 * fields extracted from it. Instances are immutable and are made only through the nested Builder,
 * which takes the three required values in its constructor, collects optional ones through chained
 * setters and copies them all in build(). Unset optional strings stay null and unset numbers stay
 * -1, so callers must treat those values as not present.
 */
package com.melletra.mobile.android_sdk.def;

import java.io.Serializable;

public class MatcherResult implements Serializable {
    /**
     * The input string used to generate this result.
     */
    private final String input;
    /**
     * true if the input string matched, false otherwise.
     */
    private final boolean matches;
    private final CodeOrigin origin;

    //optional fields

    /**
     * The base url if input matched it.
     */
    private final String baseUrl;
    /**
     * The extracted host.
     */
    private final String host;
    /**
     * The extracted extended ID.
     */
    private final String extendedId;
    /**
     * The custom key.
     */
    private final String customKey;
    /**
     * The proofsheet Id.
     */
    private final int proofsheetId;
    /**
     * The equipment substrate ID.
     */
    private final int equipmentSubstrateId;
    /**
     * The row where the extended_id is located in the proofsheet.
     */
    private final int psRow;
    /**
     * The column where the extended_id is located in the proofsheet.
     */
    private final int psColumn;

    /**
     * Copies every builder field into final fields, so the result cannot change after build() even
     * if the builder is modified and reused.
     */
    private MatcherResult(MatcherResult.Builder builder) {
        this.input = builder.input;
        this.matches = builder.matches;
        this.origin = builder.origin;

        this.baseUrl = builder.baseUrl;
        this.host = builder.host;
        this.extendedId = builder.extendedId;
        this.customKey = builder.customKey;
        this.proofsheetId = builder.proofsheetId;
        this.equipmentSubstrateId = builder.equipmentSubstrateId;
        this.psRow = builder.psRow;
        this.psColumn = builder.psColumn;
    }

    public String getInput() {
        return input;
    }

    /**
     * Reports the flag given to the Builder constructor.
     */
    public boolean matches() {
        return matches;
    }

    public String getCustomKey() {
        return customKey;
    }

    public int getEquipmentSubstrateId() {
        return equipmentSubstrateId;
    }

    public String getExtendedId() {
        return extendedId;
    }

    public CodeOrigin getOrigin() {
        return origin;
    }

    public int getPsColumn() {
        return psColumn;
    }

    public int getProofsheetId() {
        return proofsheetId;
    }

    public int getPsRow() {
        return psRow;
    }

    public String getHost() {
        return host;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Builder fields start at null or -1, so calling build() without any setter gives a result
     * holding only input, matches and origin.
     */
    public static class Builder {
        //mandatory fields
        private final String input;
        private final boolean matches;
        private final CodeOrigin origin;
        //optional fields
        private String baseUrl = null;
        private String host = null;
        private String extendedId = null;
        private String customKey = null;
        /**
         * -1 marks an ID or position that was never set; a real value of -1 could not be told
         * apart from it.
         */
        private int proofsheetId = -1;
        private int equipmentSubstrateId = -1;
        private int psRow = -1;
        private int psColumn = -1;

        public Builder(String input, boolean matches, CodeOrigin origin) {
            this.input = input;
            this.matches = matches;
            this.origin = origin;
        }

        public MatcherResult.Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Each call creates a new MatcherResult from the current field values, so one builder can
         * produce several results.
         */
        public MatcherResult build() {
            return new MatcherResult(this);
        }

        public Builder customKey(String customKey) {
            this.customKey = customKey;
            return this;
        }

        public Builder equipmentSubstrateId(int equipmentSubstrateId) {
            this.equipmentSubstrateId = equipmentSubstrateId;
            return this;
        }

        public Builder extendedId(String extendedId) {
            this.extendedId = extendedId;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder proofsheetId(int proofsheetId) {
            this.proofsheetId = proofsheetId;
            return this;
        }

        public Builder psColumn(int psColumn) {
            this.psColumn = psColumn;
            return this;
        }

        public Builder psRow(int psRow) {
            this.psRow = psRow;
            return this;
        }
    }
}
