package com.melnevik.smart.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A zone sensor or a peripheral of a host, with the fields the host sends for it. userFlag bits:
 * 1 linkage, 2 alarm delay, 4 detect door, 8 chime, 0x10 independent, 0x200 trigger high; bits
 * 5-6 hold the line status (1 24 hours, 2 first line, 3 second line).
 */
public class DeviceSensor implements Parcelable {
	private static final int LINE_SHIFT = 5;
	private static final int LINE_MASK = 0x3 << LINE_SHIFT;

	public String name = "";
	public String priv = "";
	public int index;
	public int RoomID;
	public int type;
	public int subType;
	public int timeout;
	public int userFlag;
	public int baudrate;
	public int protocol;
	public int reserv;
	public int node;
	public int rx;
	public int tx;

	public DeviceSensor() {
	}

	public int getLineStatus() {
		return (userFlag & LINE_MASK) >> LINE_SHIFT;
	}

	public void setLineStatus(int status) {
		userFlag = (userFlag & ~LINE_MASK) | ((status << LINE_SHIFT) & LINE_MASK);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(priv);
		out.writeIntArray(new int[] { index, RoomID, type, subType, timeout, userFlag, baudrate,
				protocol, reserv, node, rx, tx });
	}

	public static final Parcelable.Creator<DeviceSensor> CREATOR = new Parcelable.Creator<DeviceSensor>() {
		@Override
		public DeviceSensor createFromParcel(Parcel in) {
			DeviceSensor s = new DeviceSensor();
			s.name = in.readString();
			s.priv = in.readString();
			int[] v = in.createIntArray();
			s.index = v[0];
			s.RoomID = v[1];
			s.type = v[2];
			s.subType = v[3];
			s.timeout = v[4];
			s.userFlag = v[5];
			s.baudrate = v[6];
			s.protocol = v[7];
			s.reserv = v[8];
			s.node = v[9];
			s.rx = v[10];
			s.tx = v[11];
			return s;
		}

		@Override
		public DeviceSensor[] newArray(int size) {
			return new DeviceSensor[size];
		}
	};
}
