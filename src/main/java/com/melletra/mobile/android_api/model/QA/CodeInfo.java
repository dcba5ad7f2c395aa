/*
 * Holds the server's description of one scanned code together with the records around it: its
 * bundle, campaign, product with brand, workorder with equipment and substrate, and a free-form
 * list of SCM entries. Each nested type is a plain holder, and Gson fills its fields from the JSON
 * key named in @SerializedName. Because no constructor sets anything, a key missing from the JSON
 * leaves object fields null, ints 0 and booleans false. Callers start from CodeInfo and reach
 * nested objects only through the getters of the object that contains them. No method checks or
 * derives a value, so any rule on the data is left to the caller.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Implements Serializable so a parsed CodeInfo can be kept through Java serialization. Each nested
 * type declared in this class implements it too, because Java serialization fails on any
 * non-serializable object it reaches from these fields.
 */
public class CodeInfo implements Serializable {

    /**
     * Inside this class, the name Bundle resolves to the nested CodeInfo.Bundle declared below, so
     * any other class with that simple name has to be written with its full name in this file.
     */
    @SerializedName("bundle")
    @Expose
    private Bundle bundle;
    @SerializedName("campaign")
    @Expose
    private Campaign campaign;
    @SerializedName("code")
    @Expose
    private Code code;
    @SerializedName("extended_id")
    @Expose
    private String extendedId;
    /**
     * This is a primitive boolean, so a reply without is_my_code reads as false, exactly like an
     * explicit false.
     */
    @SerializedName("is_my_code")
    @Expose
    private boolean isMyCode;
    @SerializedName("product")
    @Expose
    private Product product;
    /**
     * Each list element maps keys to string values for one JSON object. The explicit null
     * initializer means a reply without scm_data leaves this null rather than an empty list, so
     * iterate only after a null check.
     */
    @SerializedName("scm_data")
    @Expose
    private List<Map<String, String>> scmData = null;
    @SerializedName("workorder")
    @Expose
    private Workorder workorder;

    public Bundle getBundle() {
        return bundle;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public Code getCode() {
        return code;
    }

    public String getExtendedId() {
        return extendedId;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes what every
     * other holder of this CodeInfo sees.
     */
    public List<Map<String, String>> getScmData() {
        return scmData;
    }

    public Workorder getWorkorder() {
        return workorder;
    }

    public boolean isIsMyCode() {
        return isMyCode;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setCode(Code code) {
        this.code = code;
    }

    public void setExtendedId(String extendedId) {
        this.extendedId = extendedId;
    }

    public void setIsMyCode(boolean isMyCode) {
        this.isMyCode = isMyCode;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setScmData(List<Map<String, String>> scmData) {
        this.scmData = scmData;
    }

    public void setWorkorder(Workorder workorder) {
        this.workorder = workorder;
    }

    /**
     * This is a non-static inner class, so every instance carries a hidden reference to a
     * CodeInfo. Code can create one by hand only through an existing outer object, as codeInfo.new
     * Substrate(). Java serialization of a Substrate also writes that enclosing CodeInfo. It is
     * reached through Workorder.getSubstrate.
     */
    public class Substrate implements Serializable {

        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("id")
        @Expose
        private int id;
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
     * Reached through Workorder.getEquipment. Like Substrate, it is an inner class tied to an
     * enclosing CodeInfo instance, and that instance travels with it through Java serialization.
     */
    public class Equipment implements Serializable {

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
         * Kept as a float so that a fractional resolution in the JSON survives. A missing key
         * reads as 0.0f, which cannot be told apart from an explicit zero.
         */
        @SerializedName("resolution_dpi")
        @Expose
        private float resolutionDpi;

        public int getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public String getName() {
            return name;
        }

        public float getResolutionDpi() {
            return resolutionDpi;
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

        public void setResolutionDpi(float resolutionDpi) {
            this.resolutionDpi = resolutionDpi;
        }

    }

    /**
     * Campaign the code belongs to. Here company is only a numeric id, while consumer_options and
     * scm_options arrive as nested objects.
     */
    public class Campaign implements Serializable {

        @SerializedName("company")
        @Expose
        private int company;
        @SerializedName("consumer_options")
        @Expose
        private ConsumerOptions consumerOptions;
        /**
         * Kept as the raw JSON string. No date parsing happens here, so any format check is up to
         * the caller.
         */
        @SerializedName("creation_date")
        @Expose
        private String creationDate;
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("is_archived")
        @Expose
        private boolean isArchived;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("scm_options")
        @Expose
        private ScmOptions scmOptions;

        public int getCompany() {
            return company;
        }

        public ConsumerOptions getConsumerOptions() {
            return consumerOptions;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ScmOptions getScmOptions() {
            return scmOptions;
        }

        public boolean isIsArchived() {
            return isArchived;
        }

        public void setCompany(int company) {
            this.company = company;
        }

        public void setConsumerOptions(ConsumerOptions consumerOptions) {
            this.consumerOptions = consumerOptions;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setIsArchived(boolean isArchived) {
            this.isArchived = isArchived;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setScmOptions(ScmOptions scmOptions) {
            this.scmOptions = scmOptions;
        }

    }

    /**
     * Declares getters only. Its id and quantity are therefore filled only when an instance is
     * deserialized, by Gson or by Java serialization, and code that builds a CodeInfo by hand
     * cannot set them.
     */
    public class Bundle implements Serializable {

        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("quantity")
        @Expose
        private int quantity;

        public int getId() {
            return id;
        }

        public int getQuantity() {
            return quantity;
        }

    }

    /**
     * Workorder that the code record points to, reached through CodeInfo.getWorkorder, with nested
     * Equipment and Substrate. It keeps state and workorder_type as strings but qa_state and
     * code_application as ints. QaSession declares a different, smaller Workorder with the same
     * simple name, so the enclosing class decides which one is meant.
     */
    public class Workorder implements Serializable {

        /**
         * A missing activate_on_complete key reads as false.
         */
        @SerializedName("activate_on_complete")
        @Expose
        private boolean activateOnComplete;
        @SerializedName("brand_name")
        @Expose
        private String brandName;
        @SerializedName("code_application")
        @Expose
        private int codeApplication;
        @SerializedName("company_name")
        @Expose
        private String companyName;
        /**
         * This field and due_date stay raw strings and are null when their keys are absent.
         * Neither is parsed or validated here.
         */
        @SerializedName("date_codes_completed")
        @Expose
        private String dateCodesCompleted;
        @SerializedName("due_date")
        @Expose
        private String dueDate;
        @SerializedName("equipment")
        @Expose
        private Equipment equipment;
        @SerializedName("external_id")
        @Expose
        private String externalId;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("product_name")
        @Expose
        private String productName;
        @SerializedName("qa_state")
        @Expose
        private int qaState;
        @SerializedName("reference")
        @Expose
        private String reference;
        @SerializedName("remarks")
        @Expose
        private String remarks;
        /**
         * The JSON key quantity is read into requestedQuantity. Renaming the field does not change
         * parsing, but editing the annotation changes which key is read. A missing key gives 0.
         */
        @SerializedName("quantity")
        @Expose
        private int requestedQuantity;
        @SerializedName("state")
        @Expose
        private String state;
        /**
         * Plain int count from the JSON. An absent key leaves 0.
         */
        @SerializedName("static_impositions")
        @Expose
        private int staticImpositions;
        @SerializedName("substrate")
        @Expose
        private Substrate substrate;
        @SerializedName("workorder_type")
        @Expose
        private String workorderType;

        public String getBrandName() {
            return brandName;
        }

        public int getCodeApplication() {
            return codeApplication;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getDateCodesCompleted() {
            return dateCodesCompleted;
        }

        public String getDueDate() {
            return dueDate;
        }

        public Equipment getEquipment() {
            return equipment;
        }

        public String getExternalId() {
            return externalId;
        }

        public int getId() {
            return id;
        }

        public String getProductName() {
            return productName;
        }

        public int getQaState() {
            return qaState;
        }

        public String getReference() {
            return reference;
        }

        public String getRemarks() {
            return remarks;
        }

        public int getRequestedQuantity() {
            return requestedQuantity;
        }

        public String getState() {
            return state;
        }

        public int getStaticImpositions() {
            return staticImpositions;
        }

        public Substrate getSubstrate() {
            return substrate;
        }

        public String getWorkorderType() {
            return workorderType;
        }

        public boolean isActivateOnComplete() {
            return activateOnComplete;
        }

        public void setActivateOnComplete(boolean activateOnComplete) {
            this.activateOnComplete = activateOnComplete;
        }

        public void setBrandName(String brandName) {
            this.brandName = brandName;
        }

        public void setCodeApplication(int codeApplication) {
            this.codeApplication = codeApplication;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public void setDateCodesCompleted(String dateCodesCompleted) {
            this.dateCodesCompleted = dateCodesCompleted;
        }

        public void setDueDate(String dueDate) {
            this.dueDate = dueDate;
        }

        public void setEquipment(Equipment equipment) {
            this.equipment = equipment;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setQaState(int qaState) {
            this.qaState = qaState;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public void setRequestedQuantity(int requestedQuantity) {
            this.requestedQuantity = requestedQuantity;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setStaticImpositions(int staticImpositions) {
            this.staticImpositions = staticImpositions;
        }

        public void setSubstrate(Substrate substrate) {
            this.substrate = substrate;
        }

        public void setWorkorderType(String workorderType) {
            this.workorderType = workorderType;
        }

    }

    /**
     * Reached through Product.getBrand. Product is static but Brand is not, so a Product can exist
     * without a CodeInfo, while code that creates a Brand by hand needs one, as codeInfo.new
     * Brand().
     */
    public class Brand implements Serializable {

        @SerializedName("client_url")
        @Expose
        private String clientUrl;
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("image")
        @Expose
        private String image;
        @SerializedName("is_archived")
        @Expose
        private boolean isArchived;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("reference")
        @Expose
        private String reference;

        public String getClientUrl() {
            return clientUrl;
        }

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getReference() {
            return reference;
        }

        public boolean isIsArchived() {
            return isArchived;
        }

        public void setClientUrl(String clientUrl) {
            this.clientUrl = clientUrl;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setIsArchived(boolean isArchived) {
            this.isArchived = isArchived;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

    }

    /**
     * Static nested, so it can be created without a CodeInfo instance. Its archived flag is read
     * with getIsArchived, whereas Campaign and Brand name the same kind of getter isIsArchived.
     */
    public static class Product implements Serializable {

        @SerializedName("brand")
        @Expose
        private Brand brand;
        @SerializedName("client_url")
        @Expose
        private String clientUrl;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("image")
        @Expose
        private String image;
        @SerializedName("is_archived")
        @Expose
        private boolean isArchived;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("sku")
        @Expose
        private String sku;

        public Brand getBrand() {
            return brand;
        }

        public String getClientUrl() {
            return clientUrl;
        }

        public int getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public boolean getIsArchived() {
            return isArchived;
        }

        public String getName() {
            return name;
        }

        public String getSku() {
            return sku;
        }

        public void setBrand(Brand brand) {
            this.brand = brand;
        }

        public void setClientUrl(String clientUrl) {
            this.clientUrl = clientUrl;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setIsArchived(boolean isArchived) {
            this.isArchived = isArchived;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }

    }

    /**
     * Record of the scanned code itself. It is static, so it can be created without a CodeInfo.
     */
    public static class Code implements Serializable {

        /**
         * activated_at and scm_updated_at stay raw strings and are null when the key is absent or
         * null in the JSON. No parsing happens here.
         */
        @SerializedName("activated_at")
        @Expose
        private String activatedAt;
        /**
         * activation_status and blacklist_reason are plain ints with no meaning defined in this
         * class. 0 is also what a missing key yields, so an absent value and a real 0 look the
         * same.
         */
        @SerializedName("activation_status")
        @Expose
        private int activationStatus;
        @SerializedName("blacklist_reason")
        @Expose
        private int blacklistReason;
        @SerializedName("creation_date")
        @Expose
        private String creationDate;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("scm_updated_at")
        @Expose
        private String scmUpdatedAt;
        @SerializedName("sequence")
        @Expose
        private int sequence;
        /**
         * Held as a String rather than a number, so leading zeros or non-digit characters in the
         * JSON value are kept.
         */
        @SerializedName("serial_number")
        @Expose
        private String serialNumber;

        public String getActivatedAt() {
            return activatedAt;
        }

        public int getActivationStatus() {
            return activationStatus;
        }

        public int getBlacklistReason() {
            return blacklistReason;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public int getId() {
            return id;
        }

        public String getScmUpdatedAt() {
            return scmUpdatedAt;
        }

        public int getSequence() {
            return sequence;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setActivatedAt(String activatedAt) {
            this.activatedAt = activatedAt;
        }

        public void setActivationStatus(int activationStatus) {
            this.activationStatus = activationStatus;
        }

        public void setBlacklistReason(int blacklistReason) {
            this.blacklistReason = blacklistReason;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setScmUpdatedAt(String scmUpdatedAt) {
            this.scmUpdatedAt = scmUpdatedAt;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

    }

    /**
     * Static holder of a single id that can be created and parsed without a CodeInfo. No field in
     * this class has this type.
     */
    public static class Fingerprint implements Serializable {

        @SerializedName("id")
        @Expose
        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

    }
}
