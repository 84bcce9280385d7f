/*
 * Plays level 1 of a paid game on its own game thread and checks firing, movement, scoring,
 * pickups, the bomb, game over, the pause menu and the paid item shop. Actors are read and written
 * by field name between frames, and each check sleeps to let the game's timing run. Most tests
 * refill the player's hp in the background, so only the game over test can lose the player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PlayTest
{
  /**
   * Reflection hands back a boxed Integer, which the cast unboxes here.
   */
  private static int num(Object actor, String field)
  {
    return (Integer)Phone.get(actor, field);
  }

  private static boolean flag(Object actor, String field)
  {
    return (Boolean)Phone.get(actor, field);
  }

  /**
   * A paid game on level 1 with hp refilled every 20 ms, so enemy fire cannot end a test early.
   */
  private static Phone playingKeptAlive() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.playLevel(1);
    phone.keepAlive();
    return phone;
  }

  /** The first live enemy, waiting up to ten seconds for one. */
  private static Object liveEnemy(Phone phone)
  {
    // Up to 500 rounds of 20 ms scan the 64 enemy slots; dying enemies are skipped because they
    // can no longer be shot down.
    for (int i = 0; i < 500; i++)
    {
      for (int e = 0; e < 64; e++)
      {
        Object enemy = phone.actor("enemies", e);
        if (flag(enemy, "active") && !flag(enemy, "dying"))
        {
          return enemy;
        }
      }
      Phone.pause(20);
    }
    throw new AssertionError("no enemy came");
  }

  @Test
  public void shotsFireByThemselvesOneThreeOrFiveByPower() throws Exception
  {
    Phone phone = playingKeptAlive();
    Object player = phone.get("player");
    // Each pair is a player mode and the number of different shot vx values expected: mode 0 gives
    // 1, mode 3 gives 3 and mode 6 gives 5.
    int[][] spreads = { { 0, 1 }, { 3, 3 }, { 6, 5 } };
    for (int[] spread : spreads)
    {
      Phone.set(player, "mode", spread[0]);
      // Clearing all 25 shot slots leaves only the shots fired in the next 400 ms, whose distinct
      // vx values stand for distinct directions.
      for (int i = 0; i < 25; i++)
      {
        Phone.set(phone.actor("playerShots", i), "active", false);
      }
      Phone.pause(400);
      Set<Integer> directions = new HashSet<Integer>();
      for (int i = 0; i < 25; i++)
      {
        if (flag(phone.actor("playerShots", i), "active"))
        {
          directions.add(num(phone.actor("playerShots", i), "vx"));
        }
      }
      assertEquals(spread[1], directions.size());
    }
  }

  @Test
  public void movementKeysMoveThePlayerAndStopAtTheEdges() throws Exception
  {
    Phone phone = playingKeptAlive();
    Object player = phone.get("player");
    // One tap of RIGHT moves the player past the start x of 143.
    phone.press(Phone.RIGHT);
    assertTrue(num(player, "posX") > 143);
    // Holding RIGHT for three seconds reaches the edge; the x read 300 ms later must be the same,
    // and the edge lies between 283 and 287.
    phone.hold(Phone.RIGHT);
    Phone.pause(3000);
    int x = num(player, "posX");
    Phone.pause(300);
    phone.release(Phone.RIGHT);
    assertEquals(x, num(player, "posX"));
    assertTrue(x >= 283 && x <= 287);
    // Key 49, the 1 key, moves up and left at once; after 5.5 seconds the player rests in the top
    // left corner, x 0 to 5 and y -4 to 0.
    phone.hold(49);
    Phone.pause(5500);
    x = num(player, "posX");
    int y = num(player, "posY");
    Phone.pause(300);
    phone.release(49);
    assertEquals(x, num(player, "posX"));
    assertEquals(y, num(player, "posY"));
    assertTrue(x >= 0 && x <= 5 && y >= -4 && y <= 0);
  }

  @Test
  public void anEnemyShotDownScoresAndItsCoinAddsFiftyAndAStar() throws Exception
  {
    Phone phone = playingKeptAlive();
    Object player = phone.get("player");
    Object enemy = liveEnemy(phone);
    int worth = num(enemy, "score");
    // Every 20 ms the player is set to mode 0 with posX at the enemy's posX plus halfW minus 14,
    // lining the single shot up with the enemy until it starts dying.
    for (int i = 0; i < 500 && !flag(enemy, "dying"); i++)
    {
      Phone.set(player, "mode", 0);
      Phone.set(player, "posX", num(enemy, "posX") + num(enemy, "halfW") - 14);
      Phone.pause(20);
    }
    // The kill adds exactly the enemy's own score field.
    assertEquals(worth, num(player, "score"));
    Object coin = null;
    // Finds a coin, type 0, among the 25 pickup slots; if there are several, the last active one
    // is taken.
    for (int i = 0; i < 25; i++)
    {
      Object pickup = phone.actor("pickups", i);
      if (flag(pickup, "active") && num(pickup, "type") == 0)
      {
        coin = pickup;
      }
    }
    // Keeps the player on the coin, at offsets of 11 and 5, until catching it deactivates it.
    while (flag(coin, "active"))
    {
      Phone.set(player, "posX", num(coin, "posX") - 11);
      Phone.set(player, "posY", num(coin, "posY") - 5);
      Phone.pause(20);
    }
    assertEquals(1, phone.get("stars"));
    // Any bomb or power pickup dropped beside the coin and caught too adds 100.
    assertEquals(0, (num(player, "score") - worth - 50) % 100);
  }

  @Test
  public void theBombSpendsOneAndClearsEnemiesAndTheirBullets() throws Exception
  {
    Phone phone = playingKeptAlive();
    Object enemy = liveEnemy(phone);
    // Key 48, the 0 key, drops a bomb: the single bomb of a new game is spent, the enemy dies or
    // is gone, and all 52 enemy bullet slots are empty.
    phone.press(48);
    assertEquals(0, Phone.get(phone.get("player"), "bombs"));
    assertTrue(flag(enemy, "dying") || !flag(enemy, "active"));
    for (int i = 0; i < 52; i++)
    {
      assertTrue(!flag(phone.actor("enemyBullets", i), "active"));
    }
  }

  @Test
  public void gameOverRanksTheScoreAndReturnsToTheTitle() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.playLevel(1);
    Object player = phone.get("player");
    // A score of 45000 ranks second among the default scores, and 2 stars rank first among five
    // zeros.
    Phone.set(player, "score", 45000);
    phone.set("stars", 2);
    Object enemy = liveEnemy(phone);
    // No hp refill here: each frame hp is forced to 1 and the player put on the enemy, until the
    // collision kills the player or game over begins.
    for (int i = 0; i < 500 && !flag(player, "dying") && !(Boolean)phone.get("gameOver"); i++)
    {
      Phone.set(player, "hp", 1);
      Phone.set(player, "posX", num(enemy, "posX"));
      Phone.set(player, "posY", num(enemy, "posY"));
      Phone.pause(20);
    }
    // Running into the enemy also shoots it down, which adds its score first.
    int score = num(player, "score");
    assertTrue(score >= 45000 && score < 50000);
    // The ranking becomes 50000, the new score, 40000, 30000 and 20000, with 10000 pushed out; the
    // 2 stars go in at the top of the star list.
    assertArrayEquals(new int[] { 50000, score, 40000, 30000, 20000 }, java.util.Arrays.copyOfRange(Phone.record(), 6, 11));
    assertArrayEquals(new int[] { 2, 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(Phone.record(), 1, 6));
    assertTrue(phone.waitState(3));
  }

  @Test
  public void pauseMenuOpensFromTheKeyOrAHiddenScreenAndItsScreensReturnToIt() throws Exception
  {
    Phone phone = playingKeptAlive();
    // Left soft opens pause menu state 15; its items 1 to 3 lead to help, high scores and sound,
    // and right soft returns to it from each.
    phone.press(Phone.LEFT_SOFT);
    assertEquals(15, phone.state());
    int[] screens = { 5, 7, 6 };
    for (int screen : screens)
    {
      phone.press(Phone.DOWN);
      phone.press(Phone.SELECT);
      assertEquals(screen, phone.state());
      phone.press(Phone.RIGHT_SOFT);
      assertEquals(15, phone.state());
    }
    // Three UPs from item 3 reach item 0, which resumes play in state 9.
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.SELECT);
    assertEquals(9, phone.state());
    // Showing another displayable over the canvas, as an incoming call would, puts the running
    // game into the pause menu on its own.
    Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
    Phone.pause(200);
    assertEquals(15, phone.state());
    Display.getDisplay(phone.midlet).setCurrent((javax.microedition.lcdui.Displayable)phone.view);
    // Back on the canvas, UP from item 0 wraps to the last item, which exits to the title.
    phone.press(Phone.UP);
    phone.press(Phone.SELECT);
    assertEquals(3, phone.state());
  }

  @Test
  public void itemShopSendsCodeElevenAndGrantsOnlyWhatIsPaid() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.playLevel(1);
    Object player = phone.get("player");
    // Right soft in play opens the shop, state 9006; key 1 with sends refused shows the alert,
    // then returns to the shop with the mode still 0.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(9006, phone.state());
    phone.press(49);
    Phone.pause(300);
    assertTrue(phone.current() instanceof Alert);
    Phone.pause(1200);
    assertEquals(9006, phone.state());
    assertEquals(0, Phone.get(player, "mode"));

    // With sends accepted, key 1 gives mode 6 and its message ends in code 11; keys 2 and 3 then
    // bring bombs to 3 and hp to 21, each sale returning to play.
    Connection.accept = true;
    phone.press(49);
    assertTrue(phone.waitState(9));
    assertEquals(6, Phone.get(player, "mode"));
    assertEquals("100G1W2PS3PM11", Connection.lastMessage);
    phone.press(Phone.RIGHT_SOFT);
    phone.press(50);
    assertTrue(phone.waitState(9));
    assertEquals(3, Phone.get(player, "bombs"));
    phone.press(Phone.RIGHT_SOFT);
    Phone.set(player, "hp", 5);
    phone.press(51);
    assertTrue(phone.waitState(9));
    assertEquals(21, Phone.get(player, "hp"));
    phone.press(Phone.RIGHT_SOFT);
    // Right soft opens the shop again and left soft leaves it for play without buying.
    phone.press(Phone.LEFT_SOFT);
    assertEquals(9, phone.state());
  }
}
