/*
 * Forwards the frame's window-closing event to SeldeVia.handleQuit, which decides whether the
 * application exits.
 */
package seldevia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class QuitListener extends WindowAdapter
{
  private final SeldeVia owner;

  QuitListener(SeldeVia owner)
  {
    this.owner = owner;
  }

  public void windowClosing(WindowEvent event)
  {
    owner.handleQuit();
  }
}
