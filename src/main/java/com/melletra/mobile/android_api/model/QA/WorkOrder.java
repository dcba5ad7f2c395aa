/*
 * Holds one work order as decoded from JSON by Gson. Each @SerializedName field takes the value of
 * that snake_case key. Fields without one (reference, remarks, bundles, id, equipment) take the
 * key spelled exactly like the field. Keys missing from the JSON leave the Java defaults of null,
 * 0 or false. Dates and states stay as the raw strings or ints sent, with no parsing or checks.
 * The nested substrate and equipment objects decode into the inner classes below, and each getter
 * and setter reads or writes one field.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WorkOrder {

    private String reference;

    /**
     * Kept as the text sent under date_codes_completed; nothing here parses or checks it as a
     * date.
     */
    @SerializedName("date_codes_completed")
    @Expose
    private String completedDate;

    @SerializedName("brand_name")
    private String brandName;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("code_application")
    private int codeApplication;

    /**
     * Filled from requested_quantity, so the JSON key and the field name differ; renaming the
     * field does not change the key it reads.
     */
    @SerializedName("requested_quantity")
    private int requestedPrintQuantity;

    /**
     * The key state arrives as a string here, while qa_state below is a separate int field.
     */
    @SerializedName("state")
    private String lifecycleState;

    @SerializedName("external_id")
    @Expose
    private String externalId;

    @SerializedName("due_date")
    private String dueDate;

    @SerializedName("workorder_type")
    private String workOrderType;

    @SerializedName("substrate")
    @Expose
    private Substrate substrate;

    @SerializedName("activate_on_complete")
    @Expose
    private boolean activateOnComplete;

    @SerializedName("run_size")
    @Expose
    private int runSize;

    /**
     * Reads the same blur_threshold_adjustment key that PreCheckResult also decodes.
     */
    @SerializedName("blur_threshold_adjustment")
    @Expose
    private int blurThresholdAdjustment;

    private String remarks;

    @SerializedName("qa_state")
    @Expose
    private int qaState;

    /**
     * Gets the JSON array under the key bundles and stays null when that key is absent.
     */
    private List<ScmBundle> bundles;

    private int id;

    private Equipment equipment;

    public Equipment getEquipment() {
        return equipment;
    }

    public int getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public String getCompletedDate() {
        return completedDate;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getProductName() {
        return productName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getCodeApplication() {
        return codeApplication;
    }

    public int getRequestedPrintQuantity() {
        return requestedPrintQuantity;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getWorkOrderType() {
        return workOrderType;
    }

    /**
     * Uses a get prefix rather than is for this boolean, and returns false when
     * activate_on_complete was absent.
     */
    public boolean getActivateOnComplete() {
        return activateOnComplete;
    }

    public int getBlurThresholdAdjustment() {
        return blurThresholdAdjustment;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getQaState() {
        return qaState;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this work order.
     */
    public List<ScmBundle> getBundles() {
        return bundles;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setCompletedDate(String completedDate) {
        this.completedDate = completedDate;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCodeApplication(int codeApplication) {
        this.codeApplication = codeApplication;
    }

    public void setRequestedPrintQuantity(int requestedPrintQuantity) {
        this.requestedPrintQuantity = requestedPrintQuantity;
    }

    public void setLifecycleState(String lifecycleState) {
        this.lifecycleState = lifecycleState;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setWorkOrderType(String workOrderType) {
        this.workOrderType = workOrderType;
    }

    public void setActivateOnComplete(boolean activateOnComplete) {
        this.activateOnComplete = activateOnComplete;
    }

    public void setBlurThresholdAdjustment(int blurThresholdAdjustment) {
        this.blurThresholdAdjustment = blurThresholdAdjustment;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setQaState(int qaState) {
        this.qaState = qaState;
    }

    public void setBundles(List<ScmBundle> bundles) {
        this.bundles = bundles;
    }

    public Substrate getSubstrate() {
        return substrate;
    }

    public int getRunSize() {
        return runSize;
    }

    public void setSubstrate(Substrate substrate) {
        this.substrate = substrate;
    }

    public void setRunSize(int runSize) {
        this.runSize = runSize;
    }

    /**
     * A non-static inner class, so code that builds one needs an enclosing WorkOrder, as in
     * workOrder.new Substrate().
     */
    public class Substrate {

        @SerializedName("id")
        @Expose
        private int id;

        @SerializedName("description")
        @Expose
        private String description;

        @SerializedName("name")
        @Expose
        private String name;

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Also a non-static inner class; it is filled from the JSON object under the key equipment.
     */
    public class Equipment {
        @SerializedName("id")
        @Expose
        private int id;

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("location")
        @Expose
        private String location;

        /**
         * Read from resolution_dpi as a float, so fractional values are kept.
         */
        @SerializedName("resolution_dpi")
        @Expose
        private float resolution;

        public int getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public String getName() {
            return name;
        }

        public float getResolution() {
            return resolution;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setResolution(float resolution) {
            this.resolution = resolution;
        }
    }
}
