/*
 * Gson models for calibration sessions: CalibrationSession and its nested Actions, Equipment,
 * Proofsheet and User types map the JSON read back for a session. SessionCreator, with its nested
 * RequestDevice, is the body an app builds to start a new session, and SessionCreationResult maps
 * the short reply to that request. Gson fills and reads the fields directly by reflection using
 * the @SerializedName keys, so the getters and setters only matter to app code. Every field is
 * also marked @Expose, so it stays included when Gson is set to skip fields without that
 * annotation.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Top-level session record. Related objects come embedded as nested types rather than as bare ids,
 * except for substrate, whose type lives elsewhere. When a key is missing from the JSON, the
 * primitive fields stay 0 and the object and String fields stay null.
 */
public class CalibrationSession {

    /**
     * Holds the cancel and submit strings for the session, kept as raw text with no parsing here.
     */
    @SerializedName("actions")
    @Expose
    private Actions actions;
    /**
     * Kept as the raw string from the JSON; no date parsing happens in this class.
     */
    @SerializedName("creation_date")
    @Expose
    private String creationDate;
    @SerializedName("equipment")
    @Expose
    private Equipment equipment;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("notes")
    @Expose
    private String notes;
    @SerializedName("proofsheet")
    @Expose
    private Proofsheet proofsheet;
    /**
     * Read as a plain int, so a missing key cannot be told apart from a real count of 0.
     */
    @SerializedName("scans_count")
    @Expose
    private int scansCount;
    /**
     * Numeric status code taken as-is; this class gives no meaning to its values.
     */
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("substrate")
    @Expose
    private Substrate substrate;
    @SerializedName("user")
    @Expose
    private User user;

    public Actions getActions() {
        return actions;
    }

    public void setActions(Actions actions) {
        this.actions = actions;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Equipment getEquipment() {
        return equipment;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Proofsheet getProofsheet() {
        return proofsheet;
    }

    public void setProofsheet(Proofsheet proofsheet) {
        this.proofsheet = proofsheet;
    }

    public int getScansCount() {
        return scansCount;
    }

    public void setScansCount(int scansCount) {
        this.scansCount = scansCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Substrate getSubstrate() {
        return substrate;
    }

    public void setSubstrate(Substrate substrate) {
        this.substrate = substrate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Non-static inner class, so code other than Gson needs an enclosing CalibrationSession
     * instance to create one, for example session.new Actions().
     */
    public class Actions {

        @SerializedName("cancel")
        @Expose
        private String cancel;
        @SerializedName("submit")
        @Expose
        private String submit;

        public String getCancel() {
            return cancel;
        }

        public void setCancel(String cancel) {
            this.cancel = cancel;
        }

        public String getSubmit() {
            return submit;
        }

        public void setSubmit(String submit) {
            this.submit = submit;
        }

    }

    /**
     * Full equipment record embedded in a session, including its name, short name, location and
     * resolution.
     */
    public class Equipment {

        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("location")
        @Expose
        private String location;
        @SerializedName("name")
        @Expose
        private String name;
        /**
         * A float, so fractional DPI values from the JSON are kept rather than truncated.
         */
        @SerializedName("resolution_dpi")
        @Expose
        private float resolutionDpi;
        @SerializedName("short_name")
        @Expose
        private String shortName;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public float getResolutionDpi() {
            return resolutionDpi;
        }

        public void setResolutionDpi(float resolutionDpi) {
            this.resolutionDpi = resolutionDpi;
        }

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

    }

    /**
     * Unlike the session, which embeds a full Equipment object, a proofsheet refers to its
     * equipment only by an integer id, which should match an Equipment id.
     */
    public class Proofsheet {

        @SerializedName("equipment")
        @Expose
        private int equipment;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("is_archived")
        @Expose
        private boolean isArchived;
        @SerializedName("name")
        @Expose
        private String name;

        public int getEquipment() {
            return equipment;
        }

        public void setEquipment(int equipment) {
            this.equipment = equipment;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Gson works from the field name and the serialized key is_archived, so this getter's
         * unusual name does not affect the JSON.
         */
        public boolean getIsArchived() {
            return isArchived;
        }

        public void setIsArchived(boolean isArchived) {
            this.isArchived = isArchived;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Static nested class, so it can be built on its own with new, without a CalibrationSession,
     * and serialized as a request body. It refers to the proofsheet and substrate by integer id,
     * not by embedded objects.
     */
    public static class SessionCreator {

        @SerializedName("proofsheet")
        @Expose
        private int proofsheet;
        @SerializedName("substrate")
        @Expose
        private int substrate;
        @SerializedName("notes")
        @Expose
        private String notes;
        @SerializedName("device")
        @Expose
        private RequestDevice device;
        @SerializedName("with_optic")
        @Expose
        private boolean withOptic;

        /**
         * All five values are set at once; notes may be changed afterwards with setNotes or
         * withNotes.
         */
        public SessionCreator(int proofsheet, int substrate, String notes, RequestDevice device, boolean withOptic) {
            this.proofsheet = proofsheet;
            this.substrate = substrate;
            this.notes = notes;
            this.device = device;
            this.withOptic = withOptic;
        }

        public RequestDevice getDevice() {
            return device;
        }

        public void setDevice(RequestDevice device) {
            this.device = device;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public int getProofsheet() {
            return proofsheet;
        }

        public void setProofsheet(int proofsheet) {
            this.proofsheet = proofsheet;
        }

        public int getSubstrate() {
            return substrate;
        }

        public void setSubstrate(int substrate) {
            this.substrate = substrate;
        }

        public boolean isWithOptic() {
            return withOptic;
        }

        public void setWithOptic(boolean withOptic) {
            this.withOptic = withOptic;
        }

        /**
         * Changes this same instance and returns it, so calls can be chained after the
         * constructor, for example new SessionCreator(3, 7, null, device,
         * false).withNotes("retest"); the earlier notes value is overwritten.
         */
        public SessionCreator withNotes(String notes) {
            this.notes = notes;
            return this;
        }
    }

    /**
     * Device description nested in a SessionCreator request. It has no explicit constructor, so it
     * starts with a null model number and type 0 until the setters are called, and Gson sends
     * those defaults if they are left unset.
     */
    public static class RequestDevice {

        @SerializedName("model_number")
        @Expose
        private String modelNumber;
        @SerializedName("type")
        @Expose
        private int type;

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Reply to session creation: the new session id plus the notes, proofsheet and substrate
     * values it was stored with, the last two as integer ids.
     */
    public class SessionCreationResult {

        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("notes")
        @Expose
        private String notes;
        @SerializedName("proofsheet")
        @Expose
        private int proofsheet;
        @SerializedName("substrate")
        @Expose
        private int substrate;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public int getProofsheet() {
            return proofsheet;
        }

        public void setProofsheet(int proofsheet) {
            this.proofsheet = proofsheet;
        }

        public int getSubstrate() {
            return substrate;
        }

        public void setSubstrate(int substrate) {
            this.substrate = substrate;
        }

    }

    /**
     * Account attached to a session, carrying only its email, numeric id and display name.
     */
    public class User {

        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("name")
        @Expose
        private String name;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

}
