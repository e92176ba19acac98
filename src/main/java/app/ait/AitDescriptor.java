/*
 * Holds one application entry taken from an AIT: its application control code and its full URL.
 * Instances travel through a Parcel, with url written before controlCode, and toString gives, for
 * example, Ait(controlCode=1,url=X).
 */
package app.ait;

import android.os.Parcel;
import android.os.Parcelable;

import c0.A_2;
import c0.s_2;
import c0.y_2;
import c0.z_2;

public final class AitDescriptor implements z_2.b_2 {

    public final int controlCode;

    public final String url;

    public AitDescriptor(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    /**
     * Android rebuilds instances from a Parcel through this static field.
     */
    public static final Parcelable.Creator<AitDescriptor> CREATOR =
            new Parcelable.Creator<AitDescriptor>() {

                @Override
                public AitDescriptor createFromParcel(Parcel in) {
                    String url = (String) f0.a_2.e(in.readString());
                    int controlCode = in.readInt();
                    return new AitDescriptor(controlCode, url);
                }

                @Override
                public AitDescriptor[] newArray(int size) {
                    return new AitDescriptor[size];
                }
            };

    @Override
    public s_2 b() {
        return A_2.b(this);
    }

    @Override
    public byte[] i() {
        return A_2.a(this);
    }

    @Override
    public void h(y_2.b_2 mediaMetadata) {
        A_2.c(this, mediaMetadata);
    }

    @Override
    public String toString() {
        return "Ait(controlCode="
                + controlCode
                + ",url="
                + url
                + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(controlCode);
    }
}
