import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Compresses to the .lzma ("alone") format with org.tukaani:xz. Loaded by the host's class
 * loader (see Emulated): MicroEmulator's class rewriting cannot read xz's classes.
 */
public class Lzma {
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing data.length puts the uncompressed size in the .lzma header; exactly that many
        // bytes must then be written.
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lzma.write(data);
        // Closing finishes the stream; toByteArray before close would miss the end of the data.
        lzma.close();
        return out.toByteArray();
    }
}
