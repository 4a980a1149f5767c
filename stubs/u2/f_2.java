// Stand-in for u2.f_2, the obfuscated name of com.google.android.gms.appset.zzc (play-services-appset,
// not served): the App Set ID answer that IAppSetIdCallback receives. n() = the id, m() = the scope.
// Safe-parcel layout: field 1 String (id), field 2 int (scope).
package u2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class f_2 extends AbstractSafeParcelable {
    public static final Parcelable.Creator<f_2> CREATOR = new Parcelable.Creator<f_2>() {
        @Override
        public f_2 createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            String id = null;
            int scope = 0;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        id = SafeParcelReader.createString(parcel, header);
                        break;
                    case 2:
                        scope = SafeParcelReader.readInt(parcel, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new f_2(id, scope);
        }

        @Override
        public f_2[] newArray(int size) {
            return new f_2[size];
        }
    };

    private final String id;
    private final int scope;

    public f_2(String id, int scope) {
        this.id = id;
        this.scope = scope;
    }

    /** The App Set ID. */
    public String n() {
        return id;
    }

    /** Its scope: 1 = app, 2 = developer. */
    public int m() {
        return scope;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, id, false);
        SafeParcelWriter.writeInt(parcel, 2, scope);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
