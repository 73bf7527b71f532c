/*
 * Carries one push message between processes as an Android Parcelable. It holds a template type, a
 * cancel key, the sending package, a numeric message id, the message text, an error code, a
 * notification id, an optional Notification and a meta-info string. Setters and getters fill and
 * read the fields, writeToParcel flattens them in a fixed order, and CREATOR rebuilds a new
 * instance by reading that same order back. A change to one sequence must be mirrored in the
 * other, or every later field is read from the wrong bytes.
 */
package com.yunos.ad.cmnspush;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class CMNSMessage implements Parcelable{
	private int templateType;
	private String cancelKey;
	private String fromPkg;//广播信息的包名，默认无值
	private long mid; //表示消息的ID号
	private String message;
	private int errorCode;
	private int notifyId;
	private Notification notification;
	private String metaInfo;
	
	
	public int getTemplateType() {
		return templateType;
	}

	public void setTemplateType(int templateType) {
		this.templateType = templateType;
	}

	public String getCancelKey() {
		return cancelKey;
	}

	public void setCancelKey(String cancelKey) {
		this.cancelKey = cancelKey;
	}

	public String getFromPkg() {
		return fromPkg;
	}

	public void setFromPkg(String fromPkg) {
		this.fromPkg = fromPkg;
	}

	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public String getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes notifyId before errorCode, the reverse of the declaration order; createFromParcel
	 * reads them in this same order, so the two must stay in step.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.templateType);
		dest.writeString(this.cancelKey);
		dest.writeString(this.fromPkg);
		dest.writeLong(this.mid);
		dest.writeString(this.message);
		dest.writeInt(this.notifyId);
		dest.writeInt(this.errorCode);
		dest.writeParcelable(this.notification, flags);
		dest.writeString(this.metaInfo);
	}
	
	/**
	 * The Android framework looks up this static field by name to unparcel the class; it assigns
	 * fields directly, so no setter runs while rebuilding.
	 */
	public final static Parcelable.Creator<CMNSMessage> CREATOR = new Parcelable.Creator<CMNSMessage>(){
		@Override
		public CMNSMessage createFromParcel(Parcel source) {
			CMNSMessage msg = new CMNSMessage();
			msg.templateType = source.readInt();
			msg.cancelKey = source.readString();
			msg.fromPkg = source.readString();
			msg.mid = source.readLong();
			msg.message = source.readString();
			msg.notifyId = source.readInt();
			msg.errorCode = source.readInt();
			// The Notification is read with the framework class loader, and a null that
			// writeParcelable wrote comes back as null.
			msg.notification = source.readParcelable(Notification.class.getClassLoader());
			msg.metaInfo = source.readString();
			
			return msg;
		}

		@Override
		public CMNSMessage[] newArray(int size) {
			return new CMNSMessage[size];
		}
	};
}
