/*
 * Drives review during processing. Each test starts a generated file with chosen Auto DeClick and
 * DeCrackle values, waits until the process thread hands over, and then steers it with buttons,
 * keys, mouse presses and sliders. State is read by reflection on private fields: the static
 * selection and sample arrays of SeldeVia, the process's lock flag and the display's total. Each
 * test that starts processing resumes or aborts, so the Finished alert can be answered and the
 * files close before the windows are disposed.
 */
package seldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

//  Review and manual repair. With Auto DeClick "Off" processing stops at each of the five clicks
//  of Sound.clicked, with the click selected: left, right, left, right, left.
public class ReviewTest
{
  /**
   * Frames per generated stereo file, giving 140002 samples.
   */
  private static final int FRAMES = 70001;

  private File mDir;
  private SeldeVia mSeldeVia;
  private File mIn;
  private File mOut;
  /**
   * Index 0 sets the scale, 2 Auto DeClick and 3 DeCrackle.
   */
  private List<JSlider> mSliders;
  private int[] mLinfo;

  @Before
  public void setUp() throws Exception
  {
    mDir = Gui.freshFolder();
    mSeldeVia = Gui.startTrial();
    mSliders = Gui.all(mSeldeVia, JSlider.class);
    // A static field, hence the null target; the array is the program's own, so its elements read
    // live, with [0] the selection start and [1] its end.
    mLinfo = (int[])Gui.field(SeldeVia.class, null, "mLinfo");
  }

  @After
  public void tearDown()
  {
    Gui.closeAll();
  }

  @Test
  public void manualRepairFixUndoAcceptResume() throws Exception
  {
    start(0);
    stop();
    // The first stop selects the first click, at frame 20000 on the left channel, still
    // unrepaired.
    assertTrue(mLinfo[0] <= 20000 && mLinfo[1] > 20000);
    assertEquals(30000, sample(20000));
    // Fix repairs the selection in the buffer and relabels its button Undo; Undo puts the click
    // back and keeps the selection.
    press("Fix");
    assertEquals("Undo", Gui.button(mSeldeVia, "Undo").getLabel());
    assertTrue(Math.abs(sample(20000) - Sound.sine(20000)) < 200);
    press("Undo");
    assertEquals(30000, sample(20000));
    assertTrue(mLinfo[1] > mLinfo[0]);

    // Accept repairs and moves on, while Resume leaves the click as it is: clicks 0, 2 and 4 are
    // accepted, and 1 and 3 are skipped.
    press("Accept");
    stop();
    press("Resume");
    stop();
    press("Accept");
    stop();
    press("Resume");
    stop();
    press("Accept");
    Gui.finish(mSeldeVia);

    short[] out = Sound.samples(mOut);
    for (int k = 0; k < Sound.CLICKS.length; k++)
    {
      // Samples interleave left and right and the clicks alternate channels, so click k sits at 2
      // × frame + k % 2; for example, the second click is the right sample at 2 × CLICKS[1] + 1.
      int i = 2 * Sound.CLICKS[k] + k % 2;
      if (k % 2 == 0)
        assertTrue("click " + k, Math.abs(out[i] - Sound.sine(Sound.CLICKS[k])) < 200);
      else
        assertEquals("click " + k, 30000, out[i]);
    }
  }

  @Test
  public void selectionByMouseAndKeys() throws Exception
  {
    start(0);
    stop();
    Display display = mSeldeVia.getDisplay();
    int offset = display.getDisplayOffset();
    int end = mLinfo[1];
    // At one frame per pixel a left press at x sets the start to offset + x and leaves the end
    // alone; a right press, or a left press with Ctrl, sets the end.
    mouse(300, InputEvent.BUTTON1_MASK);
    assertEquals(offset + 300, mLinfo[0]);
    assertEquals(end, mLinfo[1]);
    mouse(500, InputEvent.BUTTON3_MASK);
    assertEquals(offset + 500, mLinfo[1]);
    mouse(450, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
    assertEquals(offset + 450, mLinfo[1]);
    // Each arrow key moves the end by one frame.
    key(KeyEvent.VK_RIGHT);
    assertEquals(offset + 451, mLinfo[1]);
    key(KeyEvent.VK_LEFT);
    assertEquals(offset + 450, mLinfo[1]);

    //  At 8:1 a right press reaches 2048 frames past the start but no further
    mSliders.get(0).setValue(3);
    // The view widens only after the slider change takes effect, so the test polls for it.
    Gui.waitFor("wider view", () -> display.getDisplayLength() > 4000);
    offset = display.getDisplayOffset();
    int start = mLinfo[0];
    Process process = process();
    // Enough frames must have been read past the start that the 2048 limit, not the end of the
    // data, is what stops the press.
    assertTrue(start + 2060 < process.getFrameCount() - Utilities.MAX_SAMPLE);
    end = mLinfo[1];
    // At 8 frames per pixel, x is the last pixel within 2048 frames of the start: x + 1 lies past
    // the limit and leaves the end unchanged, while x sets it to offset + 8x.
    int x = (start + 2048 - offset) / 8;
    mouse(x + 1, InputEvent.BUTTON3_MASK);
    assertEquals(end, mLinfo[1]);
    mouse(x, InputEvent.BUTTON3_MASK);
    assertEquals(offset + 8 * x, mLinfo[1]);
    // A left press to the left of the view leaves the start where it was.
    mouse(-10, InputEvent.BUTTON1_MASK);
    assertEquals(start, mLinfo[0]);

    // At 100, as in the start(100) runs that pass the clicks without stopping, Resume can go on to
    // the Finished alert.
    mSliders.get(2).setValue(100);
    press("Resume");
    Gui.finish(mSeldeVia);
  }

  @Test
  public void autoDeclickSliderRepairsSelectionWithinLimit() throws Exception
  {
    start(0);
    stop();
    // The slider repairs the selection once its value reaches the selection length: one less
    // leaves the 30000 click, an equal value repairs it, and review stays open.
    int length = mLinfo[1] - mLinfo[0];
    mSliders.get(2).setValue(length - 1);
    assertEquals(30000, sample(20000));
    mSliders.get(2).setValue(length);
    assertTrue(Math.abs(sample(20000) - Sound.sine(20000)) < 200);
    assertEquals(SeldeVia.WAITING_RESPONSE, mSeldeVia.getStatus());

    mSliders.get(2).setValue(100);
    press("Resume");
    Gui.finish(mSeldeVia);
  }

  @Test
  public void pauseStopsAtCurrentPositionAndResumeFinishes() throws Exception
  {
    // At 100 the process passes the clicks without stopping, so Pause is what halts it.
    start(100);
    pause();
    Process process = process();
    // Pausing shows the current position, the frame count read minus the buffer offset, with an
    // empty selection.
    assertEquals(process.getFrameCount() - process.getBufferOffset(), mSeldeVia.getDisplay().getDisplayFrame());
    assertEquals(mLinfo[0], mLinfo[1]);
    press("Resume");
    Gui.finish(mSeldeVia);
    // The output is still full length: 140002 samples for 70001 stereo frames.
    assertEquals(2 * FRAMES, Sound.samples(mOut).length);
  }

  @Test
  public void playEndsByItselfOrOnStop() throws Exception
  {
    start(100);
    pause();
    //  "Play - 2 seconds" less than two seconds in plays all that has been read, once
    key(KeyEvent.VK_L);
    Process process = process();
    // Waits until the queued sound has drained, so the frame position counts only the Play below.
    Gui.waitFor("queued sound", () -> process.samplesRemaining() == 0);
    int position = process.getFramePosition();
    press("Play");
    assertEquals(SeldeVia.PLAY, mSeldeVia.getStatus());
    assertEquals("Stop", Gui.button(mSeldeVia, "Stop").getLabel());
    Gui.waitFor("end of play", () -> Gui.button(mSeldeVia, "Play") != null);
    assertEquals(SeldeVia.WAITING_RESPONSE, mSeldeVia.getStatus());
    // The play advanced the position by the frames read, less one.
    assertEquals(process.getFrameCount() - 1, process.getFramePosition() - position);

    press("Play");
    // Key S stops the play: the status is back to review at once, and the Play label returns
    // after.
    key(KeyEvent.VK_S);
    assertEquals(SeldeVia.WAITING_RESPONSE, mSeldeVia.getStatus());
    Gui.waitFor("end of play", () -> Gui.button(mSeldeVia, "Play") != null);

    press("Resume");
    Gui.finish(mSeldeVia);
  }

  @Test
  public void navigationScrollsWithinBufferAndScaleWidensView() throws Exception
  {
    start(100);
    pause();
    Display display = mSeldeVia.getDisplay();
    int frame = display.getDisplayFrame();
    int length = display.getDisplayLength();
    // > scrolls forward by a quarter of the display length and < back; the right arrow is another
    // quarter forward.
    press(">");
    assertEquals(frame + length / 4, display.getDisplayFrame());
    press("<");
    press("<");
    assertEquals(frame - length / 4, display.getDisplayFrame());
    key(KeyEvent.VK_RIGHT);
    assertEquals(frame, display.getDisplayFrame());
    Process process = process();
    // Forty quarter steps overshoot what has been read, and the view stops at the frame count.
    for (int i = 0; i < 40; i++)
      press(">");
    assertEquals(process.getFrameCount(), display.getDisplayFrame());

    // Slider 0 at 2 gives 4:1, four times the frames in the same width.
    mSliders.get(0).setValue(2);
    Gui.waitFor("4:1 view", () -> display.getDisplayLength() == 4 * length);

    press("Resume");
    Gui.finish(mSeldeVia);
  }

  @Test
  public void abortContinueOrAbort() throws Exception
  {
    // Abort still asks before any file is started; choosing Abort leaves the program not started.
    abort("Abort");
    assertEquals(SeldeVia.NOT_STARTED, mSeldeVia.getStatus());

    start(100);
    // Continue keeps processing, so the display total counts all 70001 frames and the output is
    // full length.
    abort("Continue");
    assertEquals(SeldeVia.SEARCHING, mSeldeVia.getStatus());
    Gui.finish(mSeldeVia);
    assertEquals(FRAMES, stats());
    assertEquals(2 * FRAMES, Sound.samples(mOut).length);

    start(100);
    abort("Abort");
    // Aborting a run still ends with the Finished alert, and the total reads 0.
    Gui.finish(mSeldeVia);
    assertEquals(0, stats());

    // Selecting without Start and then aborting also goes through Finished; a further abort with
    // no file open leaves the status at no file.
    Gui.join(Gui.select(mSeldeVia, mIn, new File(mDir, "again.wav")));
    abort("Abort");
    Gui.finish(mSeldeVia);
    assertEquals(0, stats());
    abort("Abort");
    assertEquals(SeldeVia.NO_FILE, mSeldeVia.getStatus());
  }

  //  AWT names keys in the language the JVM starts with: the arrow key tests again in German
  @Test
  public void arrowKeysUnderAnotherLanguage() throws Exception
  {
    // Runs two of these tests in a child JVM started with German as its language.
    assertEquals(0, Gui.runChild(mDir, "-Duser.language=de", German.class.getName()));
  }

  public static class German
  {
    public static void main(String[] args)
    {
      JUnitCore junit = new JUnitCore();
      junit.addListener(new TextListener(System.err));
      // The second test runs only if the first passes; the exit value is 0 when both pass and 3
      // otherwise.
      boolean ok = junit.run(Request.method(ReviewTest.class, "selectionByMouseAndKeys")).wasSuccessful() &&
        junit.run(Request.method(ReviewTest.class, "navigationScrollsWithinBufferAndScaleWidensView")).wasSuccessful();
      System.exit(ok ? 0 : 3);
    }
  }

  //  Select a file of Sound.clicked with DeCrackle off, then Start
  private void start(int autoDeclick) throws Exception
  {
    // Slider 3 at 0 turns DeCrackle off; slider 2 sets Auto DeClick, where 0 stops at every click.
    mSliders.get(2).setValue(autoDeclick);
    mSliders.get(3).setValue(0);
    mIn = Sound.wav(new File(mDir, "clicks.wav"), Sound.RATE, 2, Sound.clicked(FRAMES, 2), new byte[0]);
    mOut = new File(mDir, "clicks-cr.wav");
    Gui.join(Gui.select(mSeldeVia, mIn, mOut));
    press("Start");
  }

  //  Waits until the Process thread has handed over to review and waits in lock()
  private void stop()
  {
    // The status alone does not show that the process thread waits in lock(); the mLock flag does.
    Gui.waitFor("review", () -> mSeldeVia.getStatus() == SeldeVia.WAITING_RESPONSE && (Boolean)Gui.field(Process.class, process(), "mLock"));
  }

  //  Pause once processing is well into the file
  private void pause()
  {
    // 30000 frames is past the first click at 20000.
    Gui.waitFor("processing", () -> process().getFrameCount() > 30000);
    press("Pause");
    stop();
  }

  private Process process()
  {
    // Read from the window on each call rather than kept in a field.
    return (Process)Gui.field(SeldeVia.class, mSeldeVia, "mProcess");
  }

  private void abort(String choice)
  {
    // Abort raises a modal question, so it is pressed from another thread.
    Thread t = Gui.later(() -> press("Abort"));
    Gui.answer("This will leave the output file unuseable", choice);
    Gui.join(t);
  }

  private void press(String label)
  {
    Gui.press(Gui.button(mSeldeVia, label));
  }

  private int stats()
  {
    // In these tests it equals 70001 after a full run and 0 after an abort.
    return (Integer)Gui.field(Display.class, mSeldeVia.getDisplay(), "mTotal");
  }

  //  The buffered left sample of a frame, as it will be written out
  private static int sample(int frame)
  {
    // Masking wraps the frame into the buffer, which works when MAX_BUFFER_LENGTH is a power of
    // two; with 65536, frame 70000 maps to 4464.
    return ((int[])Gui.field(SeldeVia.class, null, "mLsamples"))[frame & (Process.MAX_BUFFER_LENGTH - 1)];
  }

  private void mouse(int x, int modifiers)
  {
    Display d = mSeldeVia.getDisplay();
    // Pressed at height 10 with a click count of 1; x is in display pixels and may be negative.
    d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, x, 10, 1, false));
  }

  private void key(int code)
  {
    Display d = mSeldeVia.getDisplay();
    // A KEY_PRESSED with no character, so only the key code matters.
    d.dispatchEvent(new KeyEvent(d, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
  }
}
