/*
 * Declicks generated sound files through the program's window and checks the results. WAV and AIFF
 * outputs keep the input size, clicked samples come back near the underlying sine, other samples
 * barely move, and extra WAV chunks are carried over. Each test starts the trial in a fresh folder
 * and disposes all windows afterwards. Gui.process drives Select, Start and the Finished alert, so
 * a test only builds the input and checks the output.
 */
package seldevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeclickTest
{
  /**
   * An odd frame count; the Shellac test expects the last frame to come out as zeros.
   */
  private static final int FRAMES = 70001;

  private File mDir;
  private SeldeVia mSeldeVia;

  @Before
  public void setUp() throws Exception
  {
    mDir = Gui.freshFolder();
    mSeldeVia = Gui.startTrial();
  }

  @After
  public void tearDown()
  {
    Gui.closeAll();
  }

  @Test
  public void declicksStereoWavAndCopiesOtherChunks() throws Exception
  {
    short[] in = Sound.clicked(FRAMES, 2);
    File plain = Sound.wav(new File(mDir, "plain.wav"), Sound.RATE, 2, in, new byte[0]);
    File plainOut = new File(mDir, "plain-cr.wav");
    Gui.process(mSeldeVia, plain, plainOut);

    byte[] inBytes = Files.readAllBytes(plain.toPath());
    byte[] outBytes = Files.readAllBytes(plainOut.toPath());
    assertEquals(inBytes.length, outBytes.length);
    // A WAV with no extra chunk has the canonical 44-byte header, which must come out unchanged.
    assertArrayEquals(Arrays.copyOf(inBytes, 44), Arrays.copyOf(outBytes, 44));
    short[] out = Sound.samples(plainOut);
    assertRepaired(in, out, 2);

    // Second pass with the same samples plus a 26-byte chunk, so only the chunk handling differs.
    byte[] list = listChunk();
    File listed = Sound.wav(new File(mDir, "listed.wav"), Sound.RATE, 2, in, list);
    File listedOut = new File(mDir, "listed-cr.wav");
    Gui.process(mSeldeVia, listed, listedOut);
    byte[] listedBytes = Files.readAllBytes(listedOut.toPath());
    assertEquals(Files.size(listed.toPath()), listedBytes.length);
    // A 12-byte RIFF header plus a 24-byte PCM fmt chunk put the added chunk at offset 36, and the
    // output must keep it there byte for byte.
    assertArrayEquals(list, Arrays.copyOfRange(listedBytes, 36, 36 + list.length));
    // The extra chunk must not change the repair, so the samples equal the first output.
    assertArrayEquals(out, Sound.samples(listedOut));
  }

  @Test
  public void declicksAiffToAiff() throws Exception
  {
    short[] in = Sound.clicked(FRAMES, 2);
    File aiff = Sound.aiff(new File(mDir, "song.aiff"), 2, in);
    File out = new File(mDir, "song-cr.aiff");
    Gui.process(mSeldeVia, aiff, out);

    assertEquals(Files.size(aiff.toPath()), Files.size(out.toPath()));
    assertRepaired(in, Sound.samples(out), 2);
  }

  @Test
  public void monoWavGivesMonoOutput() throws Exception
  {
    short[] in = Sound.clicked(FRAMES, 1);
    File mono = Sound.wav(new File(mDir, "mono.wav"), Sound.RATE, 1, in, new byte[0]);
    File out = new File(mDir, "mono-cr.wav");
    // A mono file raises an alert inside Select, so the alert is answered before the Select thread
    // is joined; Start is then pressed by hand.
    Thread t = Gui.select(mSeldeVia, mono, out);
    Gui.answer("Mono Input, Mono Output", "OK");
    Gui.join(t);
    Gui.press(Gui.button(mSeldeVia, "Start"));
    Gui.finish(mSeldeVia);

    assertEquals(Files.size(mono.toPath()), Files.size(out.toPath()));
    assertRepaired(in, Sound.samples(out), 1);
  }

  @Test
  public void shellacPadsOddFrame() throws Exception
  {
    // Ticking Shellac also ticks Mono, yet the output still holds as many samples as the stereo
    // input.
    Gui.tick(Gui.checkbox(mSeldeVia, "Shellac (78)"), true);
    assertTrue(Gui.checkbox(mSeldeVia, "Mono").getState());
    short[] in = Sound.clicked(FRAMES, 2);
    File disc = Sound.wav(new File(mDir, "disc.wav"), Sound.RATE, 2, in, new byte[0]);
    File out = new File(mDir, "disc-cr.wav");
    Gui.process(mSeldeVia, disc, out);

    short[] result = Sound.samples(out);
    assertEquals(in.length, result.length);
    // With 70001 frames, both samples of the last stereo frame must be zero.
    assertEquals(0, result[result.length - 1]);
    assertEquals(0, result[result.length - 2]);
  }

  @Test
  public void selectRefusesBadInputAndCanSelectAgain() throws Exception
  {
    File text = new File(mDir, "notes.wav");
    Files.write(text.toPath(), "not a sound file at all".getBytes());
    // Text bytes under a .wav name are refused after the first file dialog, so no output dialog is
    // answered.
    selectExpecting(text, null, "Not a valid sound file (aiff or wave)");

    File fast = Sound.wav(new File(mDir, "fast.wav"), 96000, 2, new short[200], new byte[0]);
    selectExpecting(fast, new File(mDir, "fast-cr.wav"), "Sample rate greater than 48.000kHz");

    // Hiding the file dialog without a file cancels the selection and raises an alert of its own.
    Thread t = Gui.later(() -> Gui.press(Gui.button(mSeldeVia, "Select")));
    Gui.dialog("Select sound file to process").setVisible(false);
    Gui.answer("Input cancelled by user", "OK");
    Gui.join(t);

    File song = Sound.wav(new File(mDir, "song.wav"), Sound.RATE, 2, new short[200], new byte[0]);
    selectExpecting(song, song, "Cannot over-write input file");

    // After the refusals a valid pair is accepted, and the file stays open waiting for Start.
    Gui.join(Gui.select(mSeldeVia, song, new File(mDir, "song-cr.wav")));
    assertEquals(SeldeVia.FILE_OPEN, mSeldeVia.getStatus());
  }

  /**
   * Answers the alert that a refused selection raises, then checks the window is back in its state
   * from before Select.
   */
  private void selectExpecting(File in, File out, String alert)
  {
    Thread t = Gui.select(mSeldeVia, in, out);
    Gui.answer(alert, "OK");
    Gui.join(t);
    assertEquals(SeldeVia.NOT_STARTED, mSeldeVia.getStatus());
    assertEquals("Select", Gui.button(mSeldeVia, "Select").getLabel());
  }

  //  Clicked samples come back near the sine; the rest stay near the input
  private static void assertRepaired(short[] in, short[] out, int channels)
  {
    assertEquals(in.length, out.length);
    // Mean absolute change over the 140002 samples, with clicks adding nothing; integer division
    // means an error of 1400000 gives 9 and passes, while 1400020 gives 10 and fails.
    long error = 0;
    for (int i = 0; i < in.length; i++)
    {
      int frame = i / channels;
      // Clicks are spotted by value: an input sample of exactly 30000 counts as a click and must
      // land within 200 of Sound.sine at its frame.
      if (in[i] == 30000)
        assertTrue("click at " + frame, Math.abs(out[i] - Sound.sine(frame)) < 200);
      else
        error += Math.abs(out[i] - in[i]);
    }
    assertTrue("mean change " + error / in.length, error / in.length < 10);
  }

  private static byte[] listChunk()
  {
    // All 26 bytes are copied, the same length the test later slices from the output.
    byte[] chunk = new byte[26];
    System.arraycopy("LIST\022\000\000\000INFOISFT\006\000\000\000tool\000\000".getBytes(), 0, chunk, 0, 26);
    return chunk;
  }
}
