package audio;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WavIO
{
    public final static int HEADER_SIZE = 44;

    /**
     * Writes a 16-bit PCM WAV header into the first 44 bytes of a file that holds the samples
     * after them; the sizes come from the file's length.
     * @return false when the file can't be written
     */
    public static boolean writeWavFileHeaderToPCM(String fileName, int channels, int sampleRate)
    {
        try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
            int dataSize = (int) file.length() - HEADER_SIZE;
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
            header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels);
            header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            header.put("data".getBytes("US-ASCII")).putInt(dataSize);
            file.seek(0);
            file.write(header.array());
            return true;
        } catch (IOException e) {
            Log.v("VT", "WavIO " + e.getMessage());
            return false;
        }
    }
}
