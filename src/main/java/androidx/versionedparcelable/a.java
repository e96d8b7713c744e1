/*
 * Stores a VersionedParcel in an Android Parcel as a run of fields, each made of a size int, a
 * field id int, then its payload. Writers call c(int) for each field and b() after the last one;
 * c(int) first closes the previous field by filling in its reserved size. Readers call b(int),
 * which only seeks forward, so fields must be read in the order they were written.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RestrictTo;
import android.util.SparseIntArray;

/**
 * {@link VersionedParcel} for Parcels
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class a extends VersionedParcel {

    // Field id -> position of that field's size header
    private final SparseIntArray a = new SparseIntArray();
    // Backing parcel
    private final Parcel b;
    // End of the readable data
    private final int d;
    // Start offset of this parcel's data
    private final int c;
    /**
     * Prefix that grows by two spaces for each nested child made by c().
     */
    private final String e;
    // Field currently being written, -1 if none
    private int f = -1;

    // Position of the next field header to read. Starts at the offset, which need not be 0
    // (i.e. when reading a sub-object from a Parcel).
    private int g;


    a(Parcel p) {
        this(p, p.dataPosition(), p.dataSize(), "");
    }

    a(Parcel p, int offset, int end, String prefix) {
        b = p;
        c = offset;
        d = end;
        g = c;
        e = prefix;
    }

    /**
     * Scans headers from g, jumping by each stored size. g moves past every header it reads,
     * including the matching one, so a field earlier than g can't be found later. Returns the
     * position just after the matching header, or -1 once g reaches d.
     */
    private int d(int fieldId) {
        while (g < d) {
            b.setDataPosition(g);
            int size = b.readInt();
            int thisFieldId = b.readInt();
            g += size;

            if (thisFieldId == fieldId) {
                return b.dataPosition();
            }
        }
        return -1;
    }

    @Override
    public boolean b(int fieldId) {
        // Find the specified field
        int found = d(fieldId);
        if (found != -1) {
            b.setDataPosition(found);
            return true;
        }
        return false;
    }

    @Override
    public void c(int fieldId) {
        b();  // Write the size for the last written field
        f = fieldId;
        a.put(fieldId, b.dataPosition());

        a(0);  // Placeholder for size of the field
        a(fieldId);
    }

    @Override
    public void b() {
        int currentField = f;
        if (currentField >= 0) {
            int lookup = a.get(currentField);
            int target = b.dataPosition();

            // Write the size to the int space reserved in c(int). Assumes the offset in the
            // lookup table is for the size field.
            b.setDataPosition(lookup);
            // The size counts from the start of the header, so it includes the 8 header bytes: a
            // field opened at 100 with one int payload ends at 112 and gets 12.
            b.writeInt(target - lookup);
            b.setDataPosition(target);
        }
    }

    @Override
    protected VersionedParcel c() {
        // While reading, g already sits past the current field, so the child ends there; if no
        // field was looked up, the child runs to d. The child works on the same Parcel.
        return new a(b, b.dataPosition(), g == c
                ? d : g, e + "  ");
    }

    @Override
    public void a(byte[] bytes) {
        if (bytes != null) {
            // The length goes first so f() can allocate an array of the right size; -1 marks null.
            b.writeInt(bytes.length);
            b.writeByteArray(bytes);
        } else {
            b.writeInt(-1);
        }
    }

    @Override
    public void a(int i) {
        b.writeInt(i);
    }

    @Override
    public void a(String s) {
        b.writeString(s);
    }

    @Override
    public void a(Parcelable p) {
        b.writeParcelable(p, 0);
    }

    @Override
    public int d() {
        return b.readInt();
    }

    @Override
    public String e() {
        return b.readString();
    }

    @Override
    public byte[] f() {
        int len = b.readInt();
        if (len < 0) {
            return null;
        } else {
            byte[] bytes = new byte[len];
            b.readByteArray(bytes);
            return bytes;
        }
    }

    @Override
    public <T extends Parcelable> T g() {
        return b.readParcelable(getClass().getClassLoader());
    }
}
