// Stand-in for u2.d_2, the obfuscated name of com.google.android.gms.appset.zza (play-services-appset,
// not served): the request parameters sent to IAppSetService. Safe-parcel layout: field 1 String
// (version), field 2 String (client package name).
package u2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class d_2 extends AbstractSafeParcelable {
    public static final Parcelable.Creator<d_2> CREATOR = new Parcelable.Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            String version = null;
            String packageName = null;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        version = SafeParcelReader.createString(parcel, header);
                        break;
                    case 2:
                        packageName = SafeParcelReader.createString(parcel, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new d_2(version, packageName);
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
        }
    };

    private final String version;
    private final String packageName;

    public d_2(String version, String packageName) {
        this.version = version;
        this.packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, version, false);
        SafeParcelWriter.writeString(parcel, 2, packageName, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
