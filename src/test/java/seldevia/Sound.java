/*
 * Builds synthetic 16-bit PCM test audio, writes it as minimal WAV or AIFF files and reads the
 * samples back. clicked fills an interleaved buffer with the sine from sine and overwrites short
 * runs at the CLICKS frames. wav and aiff serialise such a buffer with the header fields derived
 * from its length. samples finds the sound chunk through audioStart and decodes the rest of the
 * file in that format's byte order.
 */
package seldevia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

//  Writes and reads the small WAV and AIFF files that the tests process
final class Sound
{
  static final int RATE = 44100;
  /**
   * Frame index of each click: click k lasts 1 + k % 4 frames and lands on channel k % channels,
   * so the last one at 60002 is one frame long on channel 0 of a stereo buffer; frames must exceed
   * 60002 or clicked indexes past the array.
   */
  static final int[] CLICKS = {20000, 30001, 40003, 50000, 60002};

  //  Interleaved 16-bit sine, with clicks near full scale of 1 to 4 frames, on each channel in turn
  static short[] clicked(int frames, int channels)
  {
    short[] s = new short[frames * channels];
    for (int i = 0; i < frames; i++)
      for (int c = 0; c < channels; c++)
        s[i * channels + c] = sine(i);
    for (int k = 0; k < CLICKS.length; k++)
      for (int j = 0; j < 1 + k % 4; j++)
        s[(CLICKS[k] + j) * channels + k % channels] = 30000;
    return s;
  }

  static short sine(int frame)
  {
    // The two terms reach at most 8000 in magnitude, far below the click value 30000, so every
    // click stands out from the signal.
    return (short)(6000 * Math.sin(frame * 0.0627) + 2000 * Math.sin(frame * 0.0131));
  }

  static File wav(File f, int rate, int channels, short[] samples, byte[] chunkBeforeData) throws IOException
  {
    // The 44 bytes are the RIFF header, the 16-byte fmt chunk and the data header; chunkBeforeData
    // is written raw between fmt and data, so it must carry its own id and size for audioStart to
    // step over it.
    ByteBuffer b = ByteBuffer.allocate(44 + chunkBeforeData.length + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size excludes its own 8-byte id and size field.
    b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16);
    // Format 1 is integer PCM; byte rate is rate times channels times 2 bytes.
    b.putShort((short)1).putShort((short)channels).putInt(rate).putInt(rate * channels * 2);
    b.putShort((short)(channels * 2)).putShort((short)16).put(chunkBeforeData);
    b.put("data".getBytes()).putInt(2 * samples.length);
    for (short v : samples)
      b.putShort(v);
    Files.write(f.toPath(), b.array());
    return f;
  }

  static File aiff(File f, int channels, short[] samples) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("FORM");
    // 46 counts "AIFF" (4), the whole COMM chunk (8 + 18) and the SSND header with offset and
    // block size (16).
    out.writeInt(46 + 2 * samples.length);
    out.writeBytes("AIFFCOMM");
    out.writeInt(18);
    out.writeShort(channels);
    // AIFF stores the frame count, not the sample count.
    out.writeInt(samples.length / channels);
    out.writeShort(16);
    out.writeShort(0x400E);                 //  44100 as an 80-bit extended float
    out.writeInt(0xAC440000);
    out.writeInt(0);
    out.writeBytes("SSND");
    out.writeInt(8 + 2 * samples.length);
    // Zero offset and block size put the first sample right after these fields, which audioStart
    // relies on.
    out.writeInt(0);
    out.writeInt(0);
    for (short v : samples)
      out.writeShort(v);
    Files.write(f.toPath(), bytes.toByteArray());
    return f;
  }

  //  Byte position of the first sample: after the "data" or "SSND" chunk header
  static int audioStart(byte[] file)
  {
    boolean aiff = new String(file, 0, 4).equals("FORM");
    ByteBuffer b = ByteBuffer.wrap(file).order(aiff ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    // 12 skips the container id, its size and the form type.
    int pos = 12;
    while (true)
    {
      String id = new String(file, pos, 4);
      int size = b.getInt(pos + 4);
      if (id.equals("data"))
        return pos + 8;
      if (id.equals("SSND"))
        return pos + 16;
      // Odd chunk sizes get no pad byte; with no data or SSND chunk the loop runs off the array
      // and throws an index exception.
      pos += 8 + size;
    }
  }

  static short[] samples(File f) throws IOException
  {
    byte[] file = Files.readAllBytes(f.toPath());
    boolean aiff = new String(file, 0, 4).equals("FORM");
    int start = audioStart(file);
    ByteBuffer b = ByteBuffer.wrap(file, start, file.length - start).order(aiff ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    // A trailing odd byte is dropped.
    short[] s = new short[(file.length - start) / 2];
    for (int i = 0; i < s.length; i++)
      s[i] = b.getShort();
    return s;
  }
}
