import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static final String[] resourcePaths = new String[]{"/data.res"};
    private static Image[] imageCache = new Image[16];
    private static DataInputStream stream;
    private static byte[] buffer;

    /**
     * Cached by index only, so index must be 0 to 15; a failed load leaves the slot null, and the
     * next call tries again.
     */
    public static final Image loadImage(int index, int fileIndex) {
        if (imageCache[index] == null) {
            try {
                buffer = ResourceLoader.readResourceBytes(index, fileIndex);
                imageCache[index] = Image.createImage(buffer, 0, buffer.length);
                buffer = null;
            }
            catch (Exception exception) {
            }
        }
        return imageCache[index];
    }

    // The file starts with a 64-byte table of 16 offsets; each entry is a 4-byte length followed by its data.
    private static byte[] readResourceBytes(int index, int fileIndex) {
        try {
            stream = new DataInputStream(Class.forName("ResourceLoader").getResourceAsStream(resourcePaths[fileIndex]));
            // Each table entry is 4 bytes, so index 3 skips 12 bytes to reach its offset.
            stream.skipBytes(index << 2);
            buffer = new byte[4];
            stream.readFully(buffer, 0, 4);
            // Big-endian: the first byte is the high byte.
            int value = buffer[0] << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
            // Skips the rest of the 64-byte table: index 3 reads bytes 12 to 15, then skips 48.
            stream.skipBytes(60 - (index << 2));
            // The offset counts from the end of the table to the entry's length word.
            stream.skipBytes(value);
            stream.readFully(buffer, 0, 4);
            value = buffer[0] << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
            buffer = new byte[value];
            stream.readFully(buffer, 0, value);
            stream.close();
            stream = null;
        }
        catch (Exception exception) {
            System.out.println(exception);
            exception.printStackTrace();
        }
        return buffer;
    }

    public static final InputStream openResourceStream(int index, int fileIndex) {
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(Class.forName("ResourceLoader").getResourceAsStream(resourcePaths[fileIndex]));
            inputStream.skipBytes(index << 2);
            buffer = new byte[4];
            inputStream.readFully(buffer, 0, 4);
            int value = buffer[0] << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
            inputStream.skipBytes(60 - (index << 2));
            // Moves past the length word onto the data; the caller reads the stream and closes it.
            inputStream.skipBytes(value + 4);
        }
        catch (Exception exception) {
            System.out.println(exception);
            exception.printStackTrace();
        }
        return inputStream;
    }
}
