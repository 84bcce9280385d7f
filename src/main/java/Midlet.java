import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one game canvas, shows it and starts its thread.
 */
public class Midlet extends MIDlet
{
  private GameView view;

  protected void startApp()
  {
    // startApp runs again after a pause, so the canvas is created only once.
    if (this.view == null)
    {
      this.view = new GameView(this);
      Display.getDisplay(this).setCurrent(this.view);
      this.view.begin();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
