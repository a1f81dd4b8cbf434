/*
 * GUI tests for the startup window: each test starts from a fresh folder and closes every window
 * afterwards. One test commences the trial and checks the main window's title, buttons and status;
 * the other drives the registration form through three refusals and checks it stays put.
 */
package seldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.TextField;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest
{
  @Before
  public void setUp() throws Exception
  {
    Gui.freshFolder();
  }

  @After
  public void tearDown()
  {
    Gui.closeAll();
  }

  @Test
  public void commenceTrialOpensMainWindow()
  {
    SeldeVia sv = Gui.startTrial();
    assertTrue(sv.isShowing());
    assertTrue(sv.getTitle().contains("15 days trial remaining"));
    for (String label : new String[] {"Select", "Accept", "Fix", "Play", "Abort", "Settings"})
      assertNotNull(label, Gui.button(sv, label));
    assertEquals(SeldeVia.NOT_STARTED, sv.getStatus());
  }

  @Test
  public void registrationAlertsAndRefusal()
  {
    SeldeVia sv = new SeldeVia();
    assertEquals("SeldeVia 1.0: Registration", sv.getTitle());
    Button register = Gui.button(sv, "Register");
    List<TextField> fields = Gui.all(sv, TextField.class);
    TextField name = fields.get(0);
    TextField code = fields.get(1);

    // The alerts follow the order of checks: empty name, empty code, then a code with no license
    // configuration available.
    registerExpecting(register, "Enter the registered name");
    name.setText("A User");
    registerExpecting(register, "Enter a registration code for SeldeVia");
    code.setText("SELDEVIA-1234-5678");
    registerExpecting(register, "Unable to find license configuration file");

    // After the refusals the window is still the registration form, trial still offered and no
    // main-window button present.
    assertEquals("SeldeVia 1.0: Registration", sv.getTitle());
    assertTrue(Gui.button(sv, "Commence Trial").isShowing());
    assertNull(Gui.button(sv, "Select"));
  }

  /**
   * The press runs on a separate thread from Gui.later while this thread answers the alert with
   * OK; joining before the assertion ensures the press has returned.
   */
  private void registerExpecting(Button register, String alert)
  {
    Thread t = Gui.later(() -> Gui.press(register));
    Gui.answer(alert, "OK");
    Gui.join(t);
    assertNull(Gui.showing(alert));
  }
}
