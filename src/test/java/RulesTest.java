/*
 * Calls single game methods on a shared paused game and checks the rules they keep: ranking
 * insertion, the saved record layout, pickup caps, enemy hp by level, the level 2 mid-boss's
 * shared hp, aiming in five directions and the overlap test. Each test sets the fields a method
 * reads, calls it by name and reads the fields it writes. Because all tests share one game, the
 * ones that change level, flags or slots put them back for those that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in a game started as a player starts it and held on the pause
 * menu of level 1, so its own thread leaves the fields alone.
 */
public class RulesTest
{
  private static Phone phone;
  private static Object player;

  @BeforeClass
  public static void pausedInPlay() throws Exception
  {
    phone = Phone.startPaid();
    phone.playLevel(1);
    phone.press(Phone.LEFT_SOFT);
    player = phone.get("player");
  }

  private static void fill(String field, int... values)
  {
    // Copies the values into the game's own array in place, so the game sees them through the same
    // array object.
    System.arraycopy(values, 0, phone.get(field), 0, values.length);
  }

  @Test
  public void rankingsInsertAboveTheFirstLowerEntryAndPushTheRestDown() throws Exception
  {
    fill("highScores", 50000, 40000, 30000, 20000, 10000);
    // A score equal to the last entry stays out; one equal to a higher entry goes below it.
    int[][] scores = { { 10000, 50000, 40000, 30000, 20000, 10000 }, { 35000, 50000, 40000, 35000, 30000, 20000 },
      { 40000, 50000, 40000, 40000, 35000, 30000 }, { 60000, 60000, 50000, 40000, 40000, 35000 } };
    // Each row is a score and the ranking expected after it, and rows build on one another: 10000
    // stays out, 35000 lands third, 40000 goes below the old 40000, and 60000 pushes every entry
    // down.
    for (int[] row : scores)
    {
      Phone.set(player, "score", row[0]);
      phone.call("insertScore");
      assertArrayEquals(java.util.Arrays.copyOfRange(row, 1, 6), (int[])phone.get("highScores"));
    }
    fill("starScores", 3, 3, 1, 0, 0);
    // Zero stars do not enter; 2 stars go in below the two 3s and above 1, dropping the last 0.
    phone.set("stars", 0);
    phone.call("insertStars");
    assertArrayEquals(new int[] { 3, 3, 1, 0, 0 }, (int[])phone.get("starScores"));
    phone.set("stars", 2);
    phone.call("insertStars");
    assertArrayEquals(new int[] { 3, 3, 2, 1, 0 }, (int[])phone.get("starScores"));
  }

  @Test
  public void theRecordIsWrittenAndReadBack() throws Exception
  {
    phone.set("soundOn", 0);
    fill("starScores", 9, 8, 7, 6, 5);
    fill("highScores", 99999, 88888, 777, 66, 5);
    // The record holds the sound flag, five star counts, five high scores and the unlock count, 3
    // here because the game was paid.
    phone.call("saveRecords");
    assertArrayEquals(new int[] { 0, 9, 8, 7, 6, 5, 99999, 88888, 777, 66, 5, 3 }, Phone.record());
    phone.set("soundOn", 1);
    // Every field is changed before loading, so each value checked afterwards can only come from
    // the store.
    phone.set("unlockState", 0);
    fill("starScores", 0, 0, 0, 0, 0);
    fill("highScores", 0, 0, 0, 0, 0);
    phone.call("loadRecords");
    assertEquals(0, phone.get("soundOn"));
    assertEquals(3, phone.get("unlockState"));
    assertArrayEquals(new int[] { 9, 8, 7, 6, 5 }, (int[])phone.get("starScores"));
    assertArrayEquals(new int[] { 99999, 88888, 777, 66, 5 }, (int[])phone.get("highScores"));
  }

  /** Drops a pickup on the player and lets the player catch it; returns the field's new value. */
  private static int catchPickup(int type, String field, int before) throws Exception
  {
    // Clearing all 25 pickup slots leaves the new pickup as the only one collectPickups can catch.
    for (int i = 0; i < 25; i++)
    {
      Phone.set(phone.actor("pickups", i), "active", false);
    }
    Phone.set(player, field, before);
    // The pickup appears at (154, 219), which overlaps the player placed at (143, 214).
    phone.call("spawnPickup", type, 154, 219);
    phone.call("collectPickups");
    return (Integer)Phone.get(player, field);
  }

  @Test
  public void pickupsStopAtTheirCaps() throws Exception
  {
    Phone.set(player, "posX", 143);
    Phone.set(player, "posY", 214);
    // Bombs stop at 3: 2 becomes 3 and 3 stays 3.
    assertEquals(3, catchPickup(1, "bombs", 2));
    assertEquals(3, catchPickup(1, "bombs", 3));
    // A power pickup adds 3 to mode up to 6: from 0 it leaves powerTimer at 5, reaching 6 sets it
    // to 1000 * 10 / 60 = 166, and at 6 the mode stays 6.
    phone.set("powerTimer", 5);
    assertEquals(3, catchPickup(2, "mode", 0));
    assertEquals(5, phone.get("powerTimer"));
    assertEquals(6, catchPickup(2, "mode", 3));
    assertEquals(1000 * 10 / 60, phone.get("powerTimer"));
    assertEquals(6, catchPickup(2, "mode", 6));
    // A health pickup adds 7 and stops at 21: 10 gives 17, 13 gives 20, 14 and 20 both give 21.
    assertEquals(17, catchPickup(3, "hp", 10));
    assertEquals(20, catchPickup(3, "hp", 13));
    assertEquals(21, catchPickup(3, "hp", 14));
    assertEquals(21, catchPickup(3, "hp", 20));
  }

  @Test
  public void enemyHpGrowsWithTheLevelExceptForTypes11To99() throws Exception
  {
    Object enemy = phone.actor("enemies", 0);
    // Slot 0 is the enemy configured, and with these arguments its level 1 hp is 5.
    phone.set("spawnIndex", 0);
    int[][] typeAndLevel1Hp = { { 0, 5 }, { 101, 5 }, { 11, 5 }, { 100, 5 } };
    for (int level = 1; level <= 3; level++)
    {
      phone.set("level", level);
      for (int[] row : typeAndLevel1Hp)
      {
        phone.set("updateIndex", 0);
        Phone.set(enemy, "type", row[0]);
        phone.call("configureEnemy", 10, 12, 4, 5, 1, 150);
        // Expected hp is 5 times the level, except types 11 to 99, which keep 5 on every level.
        assertEquals(row[0] >= 11 && row[0] < 100 ? 5 : 5 * level, Phone.get(enemy, "hp"));
      }
    }
    phone.set("level", 1);
    // The slot is turned off again so no stray enemy remains in the paused game.
    Phone.set(enemy, "active", false);
  }

  /** One hit of 4 on a mid-boss part with the shared hp at the given value; true if the fight goes on. */
  private static boolean midBossFightAfterHit(int level, int sharedHp) throws Exception
  {
    Object part = phone.actor("enemies", 0);
    phone.set("level", level);
    phone.set("midBossFight", true);
    phone.set("midBossHp", sharedHp);
    // A type 14 part with 100 hp of its own, so only the shared midBossHp decides whether the
    // fight ends.
    Phone.set(part, "type", 14);
    Phone.set(part, "hp", 100);
    Phone.set(part, "active", true);
    Phone.set(part, "dying", false);
    // enemyIter 0 and lastDamage 4 make applyBossDamage take a hit of 4 on slot 0.
    phone.set("enemyIter", 0);
    phone.set("lastDamage", 4);
    phone.call("applyBossDamage");
    assertEquals(sharedHp - 4, phone.get("midBossHp"));
    phone.call("onEnemyKilled");
    boolean goesOn = (Boolean)phone.get("midBossFight");
    phone.set("level", 1);
    phone.set("midBossFight", false);
    Phone.set(part, "active", false);
    return goesOn;
  }

  @Test
  public void levelTwoMidBossEndsOnceTheSharedHpFallsToHalf() throws Exception
  {
    // At level 2, 275 falls to 271 and the fight goes on; at level 1 it goes on even at 270, but
    // level 2 from 274 falls to 270 and ends it.
    assertTrue(midBossFightAfterHit(2, 275));
    assertTrue(midBossFightAfterHit(1, 274));
    phone.set("spawnIndex", 0);
    assertFalse(midBossFightAfterHit(2, 274));
    // Ending the fight moves the spawn list to entry 108 and the stage clock to 1762.
    assertEquals(108, phone.get("spawnIndex"));
    assertEquals(1762, phone.get("stageTime"));
  }

  @Test
  public void anAimedShotTakesTheNearestOfFiveDirections() throws Exception
  {
    // Rows are the offsets x and y and the expected vx and vy: (0, 0) and (10, 60) give (0, 3),
    // (10, 40) gives (1, 3), (30, 30) gives (2, 2), (30, 10) gives (3, 1), (70, 10) gives (3, 0),
    // and signs follow the offsets.
    int[][] aims = { { 0, 0, 0, 3 }, { 10, 60, 0, 3 }, { 10, 40, 1, 3 }, { 30, 30, 2, 2 }, { 30, 10, 3, 1 },
      { 70, 10, 3, 0 }, { -10, -40, -1, -3 }, { 30, -10, 3, -1 } };
    Object bullet = phone.actor("enemyBullets", 0);
    for (int[] aim : aims)
    {
      // bulletCount 0 and bulletSlots[0] 0 make the velocity land on enemy bullet slot 0.
      phone.set("bulletCount", 0);
      ((int[])phone.get("bulletSlots"))[0] = 0;
      phone.call("computeShotVelocity", aim[0], aim[1]);
      assertEquals(aim[2], Phone.get(bullet, "vx"));
      assertEquals(aim[3], Phone.get(bullet, "vy"));
    }
  }

  @Test
  public void overlapIsAnOpenInterval() throws Exception
  {
    // inRange(a, b, r) holds only when b is less than r from a: 110 and 89 are 10 and 11 from 100
    // with r 12, while a gap of 10 with r 10, or of 12 with r 12, is out.
    assertEquals(true, phone.call("inRange", 100, 110, 12));
    assertEquals(true, phone.call("inRange", 100, 89, 12));
    assertEquals(false, phone.call("inRange", 100, 110, 10));
    assertEquals(false, phone.call("inRange", 100, 112, 12));
    assertEquals(false, phone.call("inRange", 100, 88, 12));
  }
}
