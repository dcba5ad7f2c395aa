/*
 * Models a QA session reply with its creator, the device it runs on and the workorder it belongs
 * to. It also declares static Request and RequestDevice types that carry a device and a workorder
 * id to the server. The reply types are non-static inner classes and belong to a QaSession
 * instance, while the request types are static and can be made on their own. A request names its
 * workorder only by int id and its device only by model number and type, while the reply adds ids,
 * an install id and a device-info map. Gson maps every field through @SerializedName.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Unlike CodeInfo, neither QaSession nor any of its nested types implements Serializable, so none
 * of them can go through Java serialization.
 */
public class QaSession {

    @SerializedName("company")
    @Expose
    private int company;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("created_by")
    @Expose
    private CreatedBy createdBy;
    @SerializedName("device")
    @Expose
    private Device device;
    @SerializedName("id")
    @Expose
    private int id;
    /**
     * A missing is_open key reads as false, the same as a closed session.
     */
    @SerializedName("is_open")
    @Expose
    private boolean isOpen;
    /**
     * mode and state are plain ints with no meaning defined here, and an absent key reads as 0.
     */
    @SerializedName("mode")
    @Expose
    private int mode;
    @SerializedName("state")
    @Expose
    private int state;
    @SerializedName("with_optic")
    @Expose
    private boolean withOptic;
    @SerializedName("workorder")
    @Expose
    private Workorder workorder;

    public int getCompany() {
        return company;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public CreatedBy getCreatedBy() {
        return createdBy;
    }

    public Device getDevice() {
        return device;
    }

    public int getId() {
        return id;
    }

    public int getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    public Workorder getWorkorder() {
        return workorder;
    }

    public boolean isIsOpen() {
        return isOpen;
    }

    public boolean isWithOptic() {
        return withOptic;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedBy(CreatedBy createdBy) {
        this.createdBy = createdBy;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setWithOptic(boolean withOptic) {
        this.withOptic = withOptic;
    }

    public void setWorkorder(Workorder workorder) {
        this.workorder = workorder;
    }

    /**
     * Inner class for the user who created the session, holding only an email, a first name and an
     * id.
     */
    public class CreatedBy {

        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("id")
        @Expose
        private int id;

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public int getId() {
            return id;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setId(int id) {
            this.id = id;
        }

    }

    /**
     * This is not the same type as CodeInfo.Workorder. It holds only an id, a production quantity
     * and a reference, and its quantity comes from the key production_quantity rather than
     * quantity.
     */
    public class Workorder {

        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("production_quantity")
        @Expose
        private int productionQuantity;
        @SerializedName("reference")
        @Expose
        private String reference;

        public int getId() {
            return id;
        }

        public int getProductionQuantity() {
            return productionQuantity;
        }

        public String getReference() {
            return reference;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setProductionQuantity(int productionQuantity) {
            this.productionQuantity = productionQuantity;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

    }

    public class Device {

        /**
         * The getter returns this map as stored, so a caller's changes show up in this session
         * object. It is null when device_info is absent.
         */
        @SerializedName("device_info")
        @Expose
        private Map<String, String> deviceInfo;
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("install_id")
        @Expose
        private String installId;
        @SerializedName("model_number")
        @Expose
        private String modelNumber;
        @SerializedName("type")
        @Expose
        private int type;

        public Map<String, String> getDeviceInfo() {
            return deviceInfo;
        }

        public int getId() {
            return id;
        }

        public String getInstallId() {
            return installId;
        }

        public String getModelNumber() {
            return modelNumber;
        }

        public int getType() {
            return type;
        }

        public void setDeviceInfo(Map<String, String> deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setInstallId(String installId) {
            this.installId = installId;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public void setType(int type) {
            this.type = type;
        }

    }

    /**
     * Static and limited to model_number and type, the two device fields a request carries. The
     * server-side id, install_id and device_info appear only on the reply Device.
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

        public int getType() {
            return type;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public void setType(int type) {
            this.type = type;
        }

    }

    /**
     * Static, so a request can be built without a QaSession. Here workorder is a plain int id
     * where the reply carries a Workorder object. With default Gson settings, a request built
     * without setDevice sends no device key, because null fields are omitted. workorder (0 if
     * unset) and with_optic (false if unset) are always written, because primitives are never
     * null.
     */
    public static class Request {

        @SerializedName("device")
        @Expose
        private RequestDevice device;
        @SerializedName("with_optic")
        @Expose
        private boolean withOptic;
        @SerializedName("workorder")
        @Expose
        private int workorder;

        public RequestDevice getDevice() {
            return device;
        }

        public int getWorkorder() {
            return workorder;
        }

        public boolean isWithOptic() {
            return withOptic;
        }

        public void setDevice(RequestDevice device) {
            this.device = device;
        }

        public void setWithOptic(boolean withOptic) {
            this.withOptic = withOptic;
        }

        public void setWorkorder(int workorder) {
            this.workorder = workorder;
        }

    }
}
