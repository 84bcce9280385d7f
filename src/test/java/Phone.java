import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * Starts the MIDlet suite as built (target/game.jar) in MicroEmulator, headless, and plays it as a
 * person would: keys go in through the host, and the screen, the game's fields and the record
 * store are read back. The game's classes live in the host's MIDlet class loader, so their fields
 * are reached by name.
 */
class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  private static Phone last;
  MIDlet midlet;
  Object view;

  /** A fresh host and record store. The game started before is put on its blank screen to keep it quiet. */
  static Phone start() throws Exception
  {
    if (last != null)
    {
      last.set("state", 0);
    }
    Connection.accept = false;
    Connection.lastMessage = null;
    Headless.main(new String[] { "target/game.jar" });
    last = new Phone().attach();
    return last;
  }

  /** Starts the game and pays the three activation messages by the test's own call, up to the title. */
  static Phone startPaid() throws Exception
  {
    Phone phone = start();
    phone.waitState(9004);
    Connection.accept = true;
    for (int next : new int[] { 9002, 9003, 3 })
    {
      phone.press(53);
      phone.waitState(next);
    }
    Connection.accept = false;
    return phone;
  }

  /** From the title, opens the main menu and chooses its item (0 to 5). */
  void openMenuItem(int item)
  {
    press(SELECT);
    for (int i = 0; i < item; i++)
    {
      press(DOWN);
    }
    press(SELECT);
  }

  /** From the title, opens the main menu and starts the level (1 to 3) from the level menu. */
  void playLevel(int level)
  {
    openMenuItem(0);
    for (int i = 1; i < level; i++)
    {
      press(DOWN);
    }
    press(SELECT);
    waitState(9);
  }

  /** Starts the MIDlet again in the same host, so the record store is kept. */
  Phone restart() throws Exception
  {
    set("state", 0);
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return attach();
  }

  private Phone attach() throws Exception
  {
    this.midlet = MIDletBridge.getCurrentMIDlet();
    for (int i = 0; i < 100 && current() == null; i++)
    {
      pause(50);
    }
    this.view = current();
    return this;
  }

  /** Keeps the player's hp full while this is the game in play. */
  void keepAlive()
  {
    Thread keeper = new Thread()
    {
      public void run()
      {
        while (last == Phone.this)
        {
          set(get("player"), "hp", 21);
          pause(20);
        }
      }
    };
    keeper.setDaemon(true);
    keeper.start();
  }

  /** True once the host has ended the MIDlet and gone back to its launcher. */
  boolean ended()
  {
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == this.midlet; i++)
    {
      pause(50);
    }
    return MIDletBridge.getCurrentMIDlet() != this.midlet;
  }

  /** Calls one of the game's own methods by name. */
  Object call(String name, Object... args) throws Exception
  {
    for (Class<?> c = this.view.getClass(); c != null; c = c.getSuperclass())
    {
      for (java.lang.reflect.Method m : c.getDeclaredMethods())
      {
        if (m.getName().equals(name) && m.getParameterCount() == args.length)
        {
          m.setAccessible(true);
          return m.invoke(this.view, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  Displayable current()
  {
    return Display.getDisplay(this.midlet).getCurrent();
  }

  /** Presses and lets go of a key; the key that ends the game still gets its release. */
  void press(int key)
  {
    DisplayAccess keys = keys();
    keys.keyPressed(key);
    keys.keyReleased(key);
    pause(150);
  }

  void hold(int key)
  {
    keys().keyPressed(key);
  }

  void release(int key)
  {
    keys().keyReleased(key);
  }

  private DisplayAccess keys()
  {
    return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
  }

  int state()
  {
    return (Integer) get("state");
  }

  /** Waits up to ten seconds for the screen state; true when it came. */
  boolean waitState(int state)
  {
    for (int i = 0; i < 200 && state() != state; i++)
    {
      pause(50);
    }
    return state() == state;
  }

  Object get(String name)
  {
    return get(this.view, name);
  }

  void set(String name, Object value)
  {
    set(this.view, name, value);
  }

  Object actor(String pool, int index)
  {
    return java.lang.reflect.Array.get(get(pool), index);
  }

  static Object get(Object target, String name)
  {
    try
    {
      return field(target, name).get(target);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  static void set(Object target, String name, Object value)
  {
    try
    {
      field(target, name).set(target, value);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** A static field of one of the game's classes. */
  Object staticField(String className, String name) throws Exception
  {
    return this.view.getClass().getClassLoader().loadClass(className).getField(name).get(null);
  }

  /** Record 1 of the store "qgandam" as its twelve ints. */
  static int[] record() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("qgandam", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    int[] values = new int[12];
    for (int i = 0; i < 12; i++)
    {
      values[i] = (data[4 * i] & 0xFF) << 24 | (data[4 * i + 1] & 0xFF) << 16 | (data[4 * i + 2] & 0xFF) << 8 | data[4 * i + 3] & 0xFF;
    }
    return values;
  }

  static void pause(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }

  private static Field field(Object target, String name) throws NoSuchFieldException
  {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
      }
    }
    throw new NoSuchFieldException(name);
  }
}
