package com.galbetia.robot.network.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Device implements Parcelable{
    public String physicalDeviceId;
    public long deviceId;
    public String name;
    public long subDomainId;
    public String subDomainName;
    public String aesKey;
    public long owner;
    public int status; //1：云端在线 2：局域网在线

    /**
     * 连接模式
     */
    public final static int CLOUD_ONLINE = 1;
    public final static int LOCAL_ONLINE = 2;   


    public Map<String, Object> attributes;

    public String bindTime;



    public Device() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.physicalDeviceId);
        dest.writeLong(this.deviceId);
        dest.writeString(this.name);
        dest.writeLong(this.subDomainId);
        dest.writeString(this.subDomainName);
        dest.writeString(this.aesKey);
        dest.writeLong(this.owner);
        dest.writeInt(this.status);
        // The count is written first so the constructor knows how many key/value pairs follow; a
        // null attributes map is written as -1.
        dest.writeInt(this.attributes == null ? -1 : this.attributes.size());
        if (this.attributes != null) {
            for (Map.Entry<String, Object> entry : this.attributes.entrySet()) {
                dest.writeString(entry.getKey());
                // Any value a Parcel can hold: strings, numbers, maps and lists as parsed from
                // JSON, Parcelables.
                dest.writeValue(entry.getValue());
            }
        }
        dest.writeString(this.bindTime);

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side corrupts
     * every later field.
     */
    protected Device(Parcel in) {
        this.physicalDeviceId = in.readString();
        this.deviceId = in.readLong();
        this.name = in.readString();
        this.subDomainId = in.readLong();
        this.subDomainName = in.readString();
        this.aesKey = in.readString();
        this.owner = in.readLong();
        this.status = in.readInt();
        int attributesSize = in.readInt();
        this.attributes = attributesSize < 0 ? null : new HashMap<String, Object>(attributesSize);
        for (int i = 0; i < attributesSize; i++) {
            String key = in.readString();
            // The app's class loader, so that the app's own Parcelable values are found as well.
            Object value = in.readValue(Device.class.getClassLoader());
            this.attributes.put(key, value);
        }
        this.bindTime = in.readString();

    }

    /**
     * Required by Parcelable so the platform can rebuild Device instances from a Parcel.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
