/*
 * Drives the title and main menu of a game already paid for. The title shows its image and music,
 * the menu cursor wraps at both ends, each item opens its screen and the right soft key comes
 * back, and the help, high score, sound and about screens each keep their own rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void loadingLeadsToTheTitleWithItsMusicAndAKeyOpensTheMenu() throws Exception
  {
    Phone phone = Phone.startPaid();
    // Music track 0 plays on the title because the fresh record has sound on.
    assertEquals(0, phone.get("currentMusic"));
    assertTrue(phone.get("titleImage") != null);
    phone.press(53);
    assertEquals(4, phone.state());
  }

  @Test
  public void mainMenuWrapsAndOpensEachScreen() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.press(Phone.SELECT);
    // UP on the first of six items wraps to the last, index 5; key 56, the 8 key, moves down and
    // wraps back to 0.
    phone.press(Phone.UP);
    assertEquals(5, phone.get("menuIndex"));
    phone.press(56);
    assertEquals(0, phone.get("menuIndex"));
    // These are the screens of items 0 to 4 in order; item 5 ends the game, so it has a test of
    // its own.
    int[] screens = { 3098, 5, 7, 6, 11 };
    for (int i = 0; i < screens.length; i++)
    {
      // Opens item 0 with SELECT, item 1 with the 5 key and the rest with the left soft key, so
      // all three confirm on this menu.
      phone.press(i == 0 ? Phone.SELECT : i == 1 ? 53 : Phone.LEFT_SOFT);
      assertEquals(screens[i], phone.state());
      phone.press(Phone.RIGHT_SOFT);
      assertEquals(4, phone.state());
      phone.press(Phone.DOWN);
    }
    // Right soft on the main menu goes back to the title, state 3.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(3, phone.state());
  }

  @Test
  public void exitItemEndsTheGame() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.openMenuItem(5);
    assertTrue(phone.ended());
  }

  @Test
  public void levelMenuStartsANewGameOnEachLevel() throws Exception
  {
    Phone phone = Phone.startPaid();
    for (int level = 1; level <= 3; level++)
    {
      phone.playLevel(level);
      assertEquals(level, phone.get("level"));
      Object player = phone.get("player");
      // Each new game starts with one bomb, no score and the player at (143, 214), whatever level
      // was played before.
      assertEquals(1, Phone.get(player, "bombs"));
      assertEquals(0, Phone.get(player, "score"));
      assertEquals(143, Phone.get(player, "posX"));
      assertEquals(214, Phone.get(player, "posY"));
      assertTrue((Integer)Phone.get(player, "hp") > 0);
      // Pause menu, exit to the title.
      phone.press(Phone.LEFT_SOFT);
      // UP from the first pause menu item wraps to the last, which exits to the title.
      phone.press(Phone.UP);
      phone.press(Phone.SELECT);
      assertEquals(3, phone.state());
    }
  }

  @Test
  public void helpPagesWrapBothWaysAndGoBack() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.openMenuItem(1);
    assertEquals(5, phone.state());
    // LEFT and the 4 key turn back a page, RIGHT and the 6 key turn forward, over three wrapping
    // pages: from 0 they give 2, 1, 2, 0 and 1.
    int[] keys = { Phone.LEFT, 52, Phone.RIGHT, 54, Phone.RIGHT };
    int[] pages = { 2, 1, 2, 0, 1 };
    for (int i = 0; i < keys.length; i++)
    {
      phone.press(keys[i]);
      assertEquals(pages[i], phone.get("helpPage"));
    }
    // SELECT leaves the help pages for the main menu.
    phone.press(Phone.SELECT);
    assertEquals(4, phone.state());
  }

  @Test
  public void highScoresShowTheSavedRanking() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.openMenuItem(2);
    assertEquals(7, phone.state());
    int[] record = Phone.record();
    // Record ints 6 to 10 are the high scores and 1 to 5 the star counts.
    assertArrayEquals(java.util.Arrays.copyOfRange(record, 6, 11), (int[])phone.get("highScores"));
    assertArrayEquals(java.util.Arrays.copyOfRange(record, 1, 6), (int[])phone.get("starScores"));
  }

  @Test
  public void soundToggleIsSavedOnLeavingAndOffKeepsTheMusicStill() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.openMenuItem(3);
    assertEquals(6, phone.state());
    phone.press(Phone.LEFT);
    assertEquals(0, phone.get("soundOn"));
    // After the 6 key and RIGHT the setting still reads 0, while the saved record keeps 1 until
    // SELECT leaves the screen.
    phone.press(54);
    phone.press(Phone.RIGHT);
    assertEquals(0, phone.get("soundOn"));
    assertEquals(1, Phone.record()[0]);
    phone.press(Phone.SELECT);
    assertEquals(4, phone.state());
    assertEquals(0, Phone.record()[0]);
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(3, phone.state());
    // With sound off, returning to the title starts no track, so currentMusic stays at -1.
    assertEquals(-1, phone.get("currentMusic"));
  }

  @Test
  public void aboutAsksThePhoneToOpenThePublisherPageAndGoesBack() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.openMenuItem(4);
    assertEquals(11, phone.state());
    // Key 1 asks the phone to open the publisher page and stays on the about screen; key 2 goes
    // back to the menu.
    phone.press(49);
    assertEquals(11, phone.state());
    phone.press(50);
    assertEquals(4, phone.state());
  }
}
