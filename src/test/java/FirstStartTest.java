/*
 * Checks the record written on a first start, then sends with the host refusing. The send-failed
 * alert must appear, hand the display back to the canvas within about 1.5 seconds, and leave the
 * activation screen and an unlock count of 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class FirstStartTest
{
  @Test
  public void firstStartOpensActivationAndAnUnpaidSendShowsTheAlert() throws Exception
  {
    Phone phone = Phone.start();
    assertTrue(phone.waitState(9004));
    // Sound on, stars 0 x5, scores 50000..10000, unlock state 0.
    assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 50000, 40000, 30000, 20000, 10000, 0 }, Phone.record());

    Connection.accept = false;
    // Key 53 is the 5 key, which sends on this screen just as SELECT does.
    phone.press(53);
    Alert alert = null;
    for (int i = 0; i < 100 && alert == null; i++)
    {
      Phone.pause(20);
      if (phone.current() instanceof Alert)
      {
        alert = (Alert)phone.current();
      }
    }
    assertTrue(alert != null);
    assertEquals("发送没成功！", alert.getString());
    Phone.pause(1500);
    assertTrue(phone.current() == phone.view);
    assertEquals(9004, phone.state());
    assertEquals(0, Phone.record()[11]);
  }
}
