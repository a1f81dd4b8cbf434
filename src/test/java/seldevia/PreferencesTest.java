/*
 * Checks that preferences survive restarts: what one run writes on quitting, the next run
 * restores; files in the layout of older builds still load; and the trial ends once fifteen days
 * have passed since the stored first start. Each test gets a fresh working folder, where the
 * program looks for its preferences. Quitting ends the JVM, so the scenarios that quit run in a
 * child JVM in that folder through Child, and its exit value reports the outcome.
 */
package seldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PreferencesTest
{
  /**
   * One day in milliseconds.
   */
  private static final long DAY = 86400000L;

  private File mDir;

  @Before
  public void setUp() throws Exception
  {
    mDir = Gui.freshFolder();
  }

  @After
  public void tearDown()
  {
    Gui.closeAll();
  }

  @Test
  public void quitWritesPreferencesThatTheNextStartRestores() throws Exception
  {
    // Child's own code ends with exit 3, so the expected 0 must come from the program ending the
    // JVM when its window closes, after writing preferences.
    assertEquals(0, runChild("settings"));
    assertTrue(new File(mDir, "preferences").isFile());

    // The trial began in the child only just now, so all 15 days remain.
    SeldeVia sv = continueTrial("Otherwise continue 15 day trial - 15 days to go.");
    // The child set slider 1 to 70, slider 0 to 2, Noise on and Beep off; after the restart these
    // show as sensitivity 70, Scale 4:1, sound diff on, and sound out and beep off.
    assertEquals(70, sv.getSensitivity());
    assertTrue(sv.getSoundDiff() && !sv.getSoundOut() && !sv.getBeep());
    assertNotNull(Gui.find(sv, Label.class, "Scale 4:1"));
    assertEquals(1, sv.getUserSettingsCount());
    assertEquals("Noisy", ((UserSetting)sv.getUserSettingsAt(0)).getName());
  }

  @Test
  public void quitWhileProcessingAsksFirst() throws Exception
  {
    // The child closes the window mid-file, declines to quit, lets processing finish and then
    // closes again.
    assertEquals(0, runChild("processing"));
  }

  @Test
  public void readsPreferencesOfOlderBuilds() throws Exception
  {
    // This instance supplies encode for the stored check value and is disposed before a fresh
    // start reads the file.
    SeldeVia first = new SeldeVia();
    long now = System.currentTimeMillis();
    DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(mDir, "preferences")));
    out.writeUTF(" ");
    out.writeLong(-1);
    out.writeLong(now);
    // The check value is computed from the same time string written just above it.
    out.writeLong(first.encode(Long.toString(now)));
    out.writeInt(27);
    out.writeUTF("");
    out.writeUTF("");
    for (int v : new int[] {60, 30, 820, 480, 0})
      out.writeInt(v);
    for (int i = 0; i < 3; i++)
      out.writeLong(-1);
    out.writeInt(0);                        //  Dropped after build 27
    out.writeBoolean(true);
    // The current settings come first, then a count of one user setting named "Old" with
    // sensitivity 90.
    writeOldSetting(out, 70);
    out.writeInt(1);
    out.writeUTF("Old");
    writeOldSetting(out, 90);
    out.close();
    first.dispose();

    SeldeVia sv = continueTrial("15 days to go");
    assertEquals(70, sv.getSensitivity());
    assertNotNull(Gui.find(sv, Label.class, "Scale 2:1"));
    // Applying the only saved setting switches to its sensitivity of 90; its scale flags also give
    // 2:1, so the label does not change.
    Thread t = Gui.settings(sv);
    Gui.press(Gui.button(Gui.dialog("Choose & Save"), "Apply"));
    Gui.join(t);
    assertEquals(90, sv.getSensitivity());
    assertNotNull(Gui.find(sv, Label.class, "Scale 2:1"));
  }

  @Test
  public void trialEndsAfterFifteenDays()
  {
    SeldeVia first = new SeldeVia();
    // Moves the stored first start back 16 days and writes it out, so the next instance shows the
    // elapsed notice and disables Continue Trial.
    first.mFirstTime = System.currentTimeMillis() - 16 * DAY;
    first.writeData();
    first.dispose();

    SeldeVia sv = new SeldeVia();
    assertNotNull(Gui.find(sv, Label.class, "Sorry, the 15 day trial period has elapsed."));
    assertFalse(Gui.button(sv, "Continue Trial").isEnabled());
  }

  //  Sensitivity, auto repair, decrackle, seven boxes, the three scale flags (2:1 set) and two
  //  alert choices, as builds before 28 wrote them
  private static void writeOldSetting(DataOutputStream out, int sensitivity) throws Exception
  {
    out.writeInt(sensitivity);
    out.writeInt(100);
    out.writeInt(20);
    // Seven box flags come first, then the three scale flags false, true, false, then the two
    // alert choices.
    for (boolean b : new boolean[] {false, false, false, true, false, true, true, false, true, false, true, true})
      out.writeBoolean(b);
  }

  private SeldeVia continueTrial(String label)
  {
    // Starts the program, checks the trial label it shows, and continues the trial, answering the
    // version alert from this thread.
    SeldeVia sv = new SeldeVia();
    assertTrue(label, Gui.hasLabel(sv, label));
    Button go = Gui.button(sv, "Continue Trial");
    Thread t = Gui.later(() -> Gui.press(go));
    Gui.answer("Please check for a later version", "OK");
    Gui.join(t);
    return sv;
  }

  //  The program in a child JVM in the working folder, since quitting ends its JVM
  private int runChild(String scenario) throws Exception
  {
    // Child's main runs in the child JVM with mDir as its working folder.
    return Gui.runChild(mDir, Child.class.getName(), scenario);
  }

  public static class Child
  {
    public static void main(String[] args)
    {
      // Any failure is printed and falls through to exit 3, which fails the parent's check for 0.
      try
      {
        SeldeVia sv = Gui.startTrial();
        if (args[0].equals("settings"))
        {
          // Slider 1 is the sensitivity and slider 0 the scale, where 2 gives 4:1, as the restored
          // values show.
          Gui.all(sv, JSlider.class).get(1).setValue(70);
          Gui.all(sv, JSlider.class).get(0).setValue(2);
          Gui.tick(Gui.checkbox(sv, "Noise"), true);
          Gui.tick(Gui.checkbox(sv, "Beep"), false);
          Thread t = Gui.settings(sv);
          Dialog d = Gui.dialog("Choose & Save");
          Gui.saveAs(d, "Noisy");
          Gui.press(Gui.button(d, "Cancel"));
          Gui.join(t);
        }
        else
        {
          // 200000 frames keep processing busy while the close arrives; the relative names resolve
          // in the working folder.
          File in = Sound.wav(new File("long.wav"), Sound.RATE, 2, Sound.clicked(200000, 2), new byte[0]);
          Gui.join(Gui.select(sv, in.getAbsoluteFile(), new File("long-cr.wav").getAbsoluteFile()));
          Gui.press(Gui.button(sv, "Start"));
          // The close raises a modal question, so it is sent from another thread and answered
          // here.
          Thread t = Gui.later(() -> sv.dispatchEvent(new WindowEvent(sv, WindowEvent.WINDOW_CLOSING)));
          Gui.answer("This will leave the output file unuseable", "Don't Quit");
          Gui.join(t);
          assertEquals(SeldeVia.SEARCHING, sv.getStatus());
          Gui.finish(sv);
        }
        // A normal quit, which is expected to end the JVM before exit(3) is reached.
        sv.dispatchEvent(new WindowEvent(sv, WindowEvent.WINDOW_CLOSING));
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
      System.exit(3);
    }
  }
}
