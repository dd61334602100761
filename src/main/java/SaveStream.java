import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Record data in or out. A stream from create() is written and handed to Resources.saveRecord; a
 * stream from Resources.loadRecord is read-only. Reading past the end of a record throws
 * java.io.EOFException, which the readers catch to keep their defaults.
 */
public final class SaveStream {
    public final boolean readOnly;
    public final DataOutputStream output;
    private final ByteArrayOutputStream buffer;
    private final DataInputStream input;

    private SaveStream(byte[] data) {
        readOnly = data != null;
        if (readOnly) {
            buffer = null;
            output = null;
            input = new DataInputStream(new ByteArrayInputStream(data));
        } else {
            buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);
            input = null;
        }
    }

    public static SaveStream create() {
        return new SaveStream(null);
    }

    static SaveStream open(byte[] data) {
        return new SaveStream(data);
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }

    public boolean readBoolean() throws EOFException {
        try {
            return input.readBoolean();
        } catch (IOException e) {
            throw SaveStream.<RuntimeException>rethrow(e);
        }
    }

    public int readByte() throws EOFException {
        try {
            return input.readByte();
        } catch (IOException e) {
            throw SaveStream.<RuntimeException>rethrow(e);
        }
    }

    public int readInt() throws EOFException {
        try {
            return input.readInt();
        } catch (IOException e) {
            throw SaveStream.<RuntimeException>rethrow(e);
        }
    }

    public void writeBoolean(boolean value) {
        try {
            output.writeBoolean(value);
        } catch (IOException e) {
            throw SaveStream.<RuntimeException>rethrow(e);
        }
    }

    public void writeInt(int value) {
        try {
            output.writeInt(value);
        } catch (IOException e) {
            throw SaveStream.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Passes an IOException on unchanged without declaring it: the byte array streams throw none
     * but the EOFException of a short record, which the readers declare.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
