package seldevia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

//  Drives the program's windows in tests: finds components, presses buttons through their own
//  listeners and answers modal dialogs from another thread than the one they block.
final class Gui
{
  static final long TIMEOUT = 120000;

  //  A fresh working folder, where preferences and license are looked for
  static File freshFolder() throws IOException
  {
    File dir = Files.createTempDirectory("seldevia").toFile();
    System.setProperty("user.dir", dir.getPath());
    return dir;
  }

  static void closeAll()
  {
    for (Window w : Window.getWindows())
      w.dispose();
  }

  static <T extends Component> T find(Container c, Class<T> type, String label)
  {
    for (Component comp : c.getComponents())
    {
      if (type.isInstance(comp) && (label == null || label.equals(labelOf(comp))))
        return type.cast(comp);
      if (comp instanceof Container)
      {
        T found = find((Container)comp, type, label);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  static <T extends Component> List<T> all(Container c, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for (Component comp : c.getComponents())
    {
      if (type.isInstance(comp))
        found.add(type.cast(comp));
    }
    return found;
  }

  //  The checkbox laid out beside its label: to its right in the main window, to its left in
  //  Settings
  static Checkbox checkbox(Container c, String label)
  {
    Label l = find(c, Label.class, label);
    for (Checkbox cb : all(c, Checkbox.class))
    {
      if (cb.getY() == l.getY() && (cb.getX() == l.getX() + l.getWidth() || cb.getX() + 20 == l.getX()))
        return cb;
    }
    return null;
  }

  static void tick(Checkbox cb, boolean state)
  {
    cb.setState(state);
    cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  static Button button(Container c, String label)
  {
    return find(c, Button.class, label);
  }

  static void press(Button b)
  {
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  //  Runs an action that opens a modal dialog, so that this thread can answer it
  static Thread later(Runnable action)
  {
    Thread t = new Thread(action);
    t.setDaemon(true);
    t.start();
    return t;
  }

  static void waitFor(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("Timed out waiting for " + what);
      pause(20);
    }
  }

  static void pause(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {}
  }

  //  The showing dialog whose title or one of whose labels holds the text
  static Dialog showing(String text)
  {
    for (Window w : Window.getWindows())
    {
      if (w instanceof Dialog && w.isShowing() && (((Dialog)w).getTitle().contains(text) || hasLabel(w, text)))
        return (Dialog)w;
    }
    return null;
  }

  static Dialog dialog(String text)
  {
    waitFor("dialog \"" + text + "\"", () -> showing(text) != null);
    pause(100);
    return showing(text);
  }

  static void answer(String text, String buttonLabel)
  {
    press(button(dialog(text), buttonLabel));
  }

  static void chooseFile(String title, File file)
  {
    FileDialog fd = (FileDialog)dialog(title);
    fd.setDirectory(file.getParent());
    fd.setFile(file.getName());
    fd.setVisible(false);
  }

  static void join(Thread t)
  {
    try
    {
      t.join(TIMEOUT);
    }
    catch (InterruptedException e)
    {}
    if (t.isAlive())
      fail("Action did not return");
  }

  //  Opens Settings from another thread, which returns when the dialog closes
  static Thread settings(SeldeVia sv)
  {
    Thread t = later(() -> press(button(sv, "Settings")));
    dialog("Settings - Choose & Save");
    return t;
  }

  //  Save, the name, then the "OK" of the save row
  static void saveAs(Dialog settings, String name)
  {
    press(button(settings, "Save"));
    find(settings, TextField.class, null).setText(name);
    List<Button> buttons = all(settings, Button.class);
    press(buttons.get(buttons.size() - 2));
  }

  //  Select with the two file dialogs answered; further alerts are answered by the caller
  static Thread select(SeldeVia sv, File in, File out)
  {
    Button select = button(sv, "Select");
    Thread t = later(() -> press(select));
    chooseFile("Select sound file to process", in);
    if (out != null)
      chooseFile("Name new sound file", out);
    return t;
  }

  //  Select, Start and the "Finished" alert, with the default settings unless changed before
  static void process(SeldeVia sv, File in, File out)
  {
    join(select(sv, in, out));
    press(button(sv, "Start"));
    finish(sv);
  }

  //  Answers the "Finished" alert and waits for the files to close
  static void finish(SeldeVia sv)
  {
    answer("Finished", "OK");
    waitFor("end of processing", () -> sv.getStatus() == SeldeVia.NO_FILE);
  }

  //  A private field of the program, read for checks only
  static Object field(Class<?> type, Object target, String name)
  {
    try
    {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  //  JVM options, a main class and its arguments in a child JVM in the folder: its exit value
  static int runChild(File dir, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.addAll(Arrays.asList(args));
    java.lang.Process child = new ProcessBuilder(command).directory(dir).inheritIO().start();
    assertTrue("child finished", child.waitFor(TIMEOUT, TimeUnit.MILLISECONDS));
    return child.exitValue();
  }

  //  Starts the program and commences the trial, as a new user does
  static SeldeVia startTrial()
  {
    SeldeVia sv = new SeldeVia();
    Button trial = button(sv, "Commence Trial");
    Thread t = later(() -> press(trial));
    answer("Please check for a later version", "OK");
    join(t);
    return sv;
  }

  static boolean hasLabel(Container c, String text)
  {
    for (Component comp : c.getComponents())
    {
      if (comp instanceof Label && ((Label)comp).getText() != null && ((Label)comp).getText().contains(text))
        return true;
    }
    return false;
  }

  private static String labelOf(Component c)
  {
    if (c instanceof Button)
      return ((Button)c).getLabel();
    if (c instanceof Label)
      return ((Label)c).getText();
    return null;
  }
}
