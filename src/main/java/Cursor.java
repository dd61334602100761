import java.io.EOFException;

/**
 * The chosen vehicle: ConfirmScreen moves it, GameEngine plays with its skin, and the progress
 * record keeps it in its own section.
 */
public final class Cursor {
    /**
     * Object type of each vehicle, by position.
     */
    private static final int[] SKINS = { 198, 199 };
    private static int position;

    public static int getPosition() {
        return position;
    }

    public static void setPosition(int value) {
        position = value;
    }

    public static int getSkin(int index) {
        return SKINS[index];
    }

    public static SaveStream read(SaveStream stream) throws EOFException {
        position = stream.readInt();
        return stream;
    }

    public static SaveStream write(SaveStream stream) {
        stream.writeInt(position);
        return stream;
    }

    /**
     * Writes the section of a fresh profile: the first vehicle.
     */
    public static SaveStream resetState(SaveStream stream) {
        position = 0;
        return write(stream);
    }
}
