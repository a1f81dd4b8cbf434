/*
 * Checks the Settings dialog against the main window: the presets for 78s and LPs, the reset of
 * the other defaults, and saving, applying, overwriting and deleting a named setting. Each test
 * starts the trial in a fresh folder. The dialog is opened from another thread because it blocks
 * until closed, and its alerts are answered from the test thread. Values are read back through
 * getters, checkbox states and the labels the window shows.
 */
package seldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Label;
import java.util.List;

import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SettingsTest
{
  private SeldeVia mSeldeVia;

  @Before
  public void setUp() throws Exception
  {
    Gui.freshFolder();
    mSeldeVia = Gui.startTrial();
  }

  @After
  public void tearDown()
  {
    Gui.closeAll();
  }

  @Test
  public void defaultSettingsAndReset()
  {
    // The 78s preset sets DeClick to 80% and DeCrackle to 50% and ticks Mono and Shellac; LPs sets
    // 60% and 20% and clears both boxes.
    choose("78s");
    assertEquals(80, mSeldeVia.getSensitivity());
    assertEquals(50, mSeldeVia.getDeCrackle());
    assertShown("DeClick: 80%");
    assertShown("DeCrackle: 50%");
    assertTrue(box("Mono") && box("Shellac (78)"));

    choose("LPs");
    assertEquals(60, mSeldeVia.getSensitivity());
    assertEquals(20, mSeldeVia.getDeCrackle());
    assertShown("DeClick: 60%");
    assertFalse(box("Mono") || box("Shellac (78)"));

    Gui.tick(Gui.checkbox(mSeldeVia, "Noise"), true);
    Gui.tick(Gui.checkbox(mSeldeVia, "Beep"), false);
    Gui.tick(Gui.checkbox(mSeldeVia, "Append \"-cr\""), false);
    // The reset turns Beep and Append back on and Noise off, and switches the sound choice back
    // from In to Out.
    choose("Reset Other Defaults");
    assertTrue(box("Out") && box("Beep") && box("Append \"-cr\""));
    assertFalse(box("Noise") || box("In") || box("Off"));
    assertTrue(mSeldeVia.getSoundOut() && !mSeldeVia.getSoundDiff());
  }

  @Test
  public void customSettingsSaveApplyOverwriteDelete()
  {
    // Index 0 is the scale, 1 the sensitivity, 2 Auto DeClick and 3 DeCrackle, as the checks after
    // Apply show.
    List<JSlider> sliders = Gui.all(mSeldeVia, JSlider.class);
    Gui.tick(Gui.checkbox(mSeldeVia, "Noise"), true);
    Gui.tick(Gui.checkbox(mSeldeVia, "Mono"), true);
    Gui.tick(Gui.checkbox(mSeldeVia, "Beep"), false);
    sliders.get(0).setValue(3);
    sliders.get(1).setValue(70);
    sliders.get(2).setValue(40);
    sliders.get(3).setValue(30);

    Thread t = Gui.settings(mSeldeVia);
    Dialog d = Gui.dialog("Choose & Save");
    // With no saved setting, Apply and Delete start disabled.
    assertFalse(Gui.button(d, "Apply").isEnabled() || Gui.button(d, "Delete").isEnabled());
    saveExpecting(d, "", "Enter a name (no longer than 32 characters)");
    // 33 characters, one past the limit, is refused just like an empty name.
    saveExpecting(d, "123456789012345678901234567890123", "Enter a name (no longer than 32 characters)");
    Gui.saveAs(d, "Noisy");
    assertTrue(Gui.button(d, "Apply").isEnabled() && Gui.button(d, "Delete").isEnabled());
    Gui.press(Gui.button(d, "Cancel"));
    Gui.join(t);

    // Changes every value, so the Apply below must bring back each saved one.
    Gui.tick(Gui.checkbox(mSeldeVia, "Out"), true);
    Gui.tick(Gui.checkbox(mSeldeVia, "Mono"), false);
    Gui.tick(Gui.checkbox(mSeldeVia, "Beep"), true);
    sliders.get(0).setValue(0);
    sliders.get(1).setValue(55);
    sliders.get(2).setValue(100);
    sliders.get(3).setValue(0);

    t = Gui.settings(mSeldeVia);
    Gui.press(Gui.button(Gui.dialog("Choose & Save"), "Apply"));
    Gui.join(t);
    assertTrue(box("Noise") && box("Mono"));
    assertFalse(box("Out") || box("Beep"));
    assertTrue(mSeldeVia.getSoundDiff());
    assertEquals(70, mSeldeVia.getSensitivity());
    assertEquals(40, mSeldeVia.getAutoRepair());
    assertEquals(30, mSeldeVia.getDeCrackle());
    // Slider 0, saved at 3, shows as Scale 8:1.
    assertShown("Scale 8:1");
    assertShown("Auto DeClick: 40");

    // Saving under an existing name asks to overwrite; Yes replaces the entry, keeping one setting
    // with the new sensitivity.
    sliders.get(1).setValue(55);
    t = Gui.settings(mSeldeVia);
    d = Gui.dialog("Choose & Save");
    // saveAs blocks on the modal question, so it runs on its own thread.
    Thread save = Gui.later(() -> Gui.saveAs(Gui.dialog("Choose & Save"), "Noisy"));
    Gui.answer("Overwrite existing settings of this name?", "Yes");
    Gui.join(save);
    assertEquals(1, mSeldeVia.getUserSettingsCount());
    assertEquals(55, ((UserSetting)mSeldeVia.getUserSettingsAt(0)).getSensitivity());

    Thread delete = Gui.later(() -> Gui.press(Gui.button(Gui.dialog("Choose & Save"), "Delete")));
    // Deleting the last setting empties the chooser and disables Apply and Delete again.
    Gui.answer("Delete the settings \"Noisy\"?", "Yes");
    Gui.join(delete);
    assertEquals(0, mSeldeVia.getUserSettingsCount());
    assertEquals(0, Gui.find(d, Choice.class, null).getItemCount());
    assertFalse(Gui.button(d, "Apply").isEnabled() || Gui.button(d, "Delete").isEnabled());
    Gui.press(Gui.button(d, "Cancel"));
    Gui.join(t);
  }

  //  Ticks a box of the Settings dialog and presses its OK
  private void choose(String label)
  {
    Thread t = Gui.settings(mSeldeVia);
    Dialog d = Gui.dialog("Choose & Save");
    // The box is found in the dialog, where it sits to the left of its label.
    Gui.tick(Gui.checkbox(d, label), true);
    Gui.press(Gui.button(d, "OK"));
    Gui.join(t);
  }

  private void saveExpecting(Dialog d, String name, String alert)
  {
    Thread t = Gui.later(() -> Gui.saveAs(d, name));
    Gui.answer(alert, "OK");
    Gui.join(t);
    // A refused name adds nothing.
    assertEquals(0, mSeldeVia.getUserSettingsCount());
  }

  private boolean box(String label)
  {
    // Reads the box to the right of its label in the main window.
    return Gui.checkbox(mSeldeVia, label).getState();
  }

  private void assertShown(String text)
  {
    assertNotNull(text, Gui.find(mSeldeVia, Label.class, text));
  }
}
