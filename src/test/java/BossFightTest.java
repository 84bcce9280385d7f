import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each level, started from the level menu, reaches its boss fight and, with the boss shot down,
 * the stats screen. The test keeps the player alive at full power under the boss and moves the
 * stage clock to just before the boss entry.
 */
public class BossFightTest
{
  private static void jumpTo(Phone phone, int level, int entry)
  {
    int[][] spawnTimes = (int[][])phone.get("spawnTimes");
    phone.set("spawnIndex", entry);
    phone.set("stageTime", spawnTimes[level - 1][entry] - 5);
  }

  /** Plays on until the flag is set, keeping the player alive, powered up and under a boss. */
  private static boolean fightUntil(Phone phone, String flag, boolean value)
  {
    Object player = phone.get("player");
    for (int i = 0; i < 1200; i++)
    {
      if (((Boolean)phone.get(flag)).booleanValue() == value)
      {
        return true;
      }
      Phone.set(player, "hp", 21);
      Phone.set(player, "mode", 6);
      for (int e = 0; e < 64; e++)
      {
        Object enemy = phone.actor("enemies", e);
        if ((Boolean)Phone.get(enemy, "active") && (Boolean)Phone.get(enemy, "isBoss") && !(Boolean)Phone.get(enemy, "dying"))
        {
          Phone.set(player, "posX", (Integer)Phone.get(enemy, "posX") + (Integer)Phone.get(enemy, "halfW") - 14);
          break;
        }
      }
      Phone.pause(50);
    }
    return false;
  }

  private static void clearStage(Phone phone)
  {
    assertTrue(fightUntil(phone, "stageClear", true));
    assertTrue(phone.waitState(16));
    for (int i = 0; i < 100 && (Integer)phone.get("statsTimer") != 20; i++)
    {
      Phone.pause(50);
    }
  }

  @Test
  public void levelOneBossFallsAndTheNextLevelFollows() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.playLevel(1);
    jumpTo(phone, 1, 96);
    assertTrue(fightUntil(phone, "bossFight", true));
    clearStage(phone);
    phone.press(Phone.RIGHT_SOFT);
    assertTrue(phone.waitState(9));
    assertEquals(2, phone.get("level"));
  }

  @Test
  public void levelTwoMidBossEndsAtHalfItsHpThenTheBossFalls() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.playLevel(2);
    jumpTo(phone, 2, 103);
    assertTrue(fightUntil(phone, "midBossFight", true));
    assertTrue(fightUntil(phone, "midBossFight", false));
    assertTrue((Integer)phone.get("midBossHp") <= 270);
    assertTrue(fightUntil(phone, "bossFight", true));
    clearStage(phone);
  }

  @Test
  public void levelThreeBossFallsAndTheRankingIsSaved() throws Exception
  {
    Phone phone = Phone.startPaid();
    phone.playLevel(3);
    jumpTo(phone, 3, 97);
    assertTrue(fightUntil(phone, "bossFight", true));
    clearStage(phone);
    int score = (Integer)Phone.get(phone.get("player"), "score");
    phone.press(Phone.RIGHT_SOFT);
    assertTrue(phone.waitState(3));
    int[] ranking = { 50000, 40000, 30000, 20000, 10000, 0 };
    int at = 0;
    while (ranking[at] >= score)
    {
      at++;
    }
    System.arraycopy(ranking, at, ranking, at + 1, 5 - at);
    ranking[at] = score;
    assertArrayEquals(java.util.Arrays.copyOf(ranking, 5), java.util.Arrays.copyOfRange(Phone.record(), 6, 11));
  }
}
