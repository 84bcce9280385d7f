/*
 * Plays the paid activation on a fresh record store: three accepted sends walk the screens 9004,
 * 9002 and 9003 to the title, and a restart in the same host then goes straight to the title. The
 * right soft key on the first screen ends the MIDlet instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class ActivationTest
{
  @Test
  public void threePaidMessagesUnlockTheGameForGood() throws Exception
  {
    Phone phone = Phone.start();
    assertTrue(phone.waitState(9004));
    Connection.accept = true;
    int[][] steps = { { 9002, 1 }, { 9003, 2 }, { 3, 3 } };
    for (int[] step : steps)
    {
      phone.press(Phone.SELECT);
      assertTrue(phone.waitState(step[0]));
      // Int 11 of the saved record counts accepted sends, so it reads 1, 2 and then 3.
      assertEquals(step[1], Phone.record()[11]);
      // header + "G" id "W" n "PS" n "PM" code, from /u.u and /w.w, sent to the number in /u.u.
      assertEquals("100G1W2PS3PM14", Connection.lastMessage);
      assertEquals("sms://10000", Connection.lastAddress);
    }
    Connection.accept = false;
    // Sends are refused from here on, so only the saved count can bring the restarted game to the
    // title.
    phone.restart();
    assertTrue(phone.waitState(3));
  }

  @Test
  public void rightSoftKeyOnTheFirstActivationScreenEndsTheGame() throws Exception
  {
    Phone phone = Phone.start();
    assertTrue(phone.waitState(9004));
    phone.press(Phone.RIGHT_SOFT);
    assertTrue(phone.ended());
  }
}
