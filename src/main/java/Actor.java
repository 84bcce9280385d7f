/**
 * One pooled game object: the player, an enemy, a player shot, an enemy bullet, a pickup or an
 * explosion. GameView reads and writes the fields directly.
 */
public class Actor
{
  public boolean active;
  public boolean dying;
  public boolean isBoss;
  public boolean spawning;
  public boolean firing;
  public boolean hitFlash;
  public int type;
  public int mode;
  public int posX;
  public int posY;
  public int vx;
  public int vy;
  public int speed;
  public int halfW;
  public int halfH;
  public int hp;
  public int damage;
  public int score;
  public int bombs;
  public int dropType;
  public int timer;
  public int step;
  public int stepTick;
  public int animFrame;
  public int appearFrame;
  public int spawnFrame;
  public int hitFrame;
  public int hitOffsetX;
  public int hitOffsetY;
  public int knockback;
  public int slot;
  public int linkIndex;

  /**
   * Puts a shot, bullet or pickup into play at (x, y).
   */
  public void activate(int x, int y)
  {
    this.posX = x;
    this.posY = y;
    this.active = true;
    this.dying = false;
  }

  /**
   * Puts an enemy into play at (x, y) at the first step of its path, clearing what a former
   * occupant of the slot left behind.
   */
  public void spawnAt(int x, int y)
  {
    reset();
    activate(x, y);
    this.step = 1;
  }

  /**
   * Frees the slot.
   */
  public void reset()
  {
    this.active = false;
    this.dying = false;
    this.isBoss = false;
    this.firing = false;
    this.hitFlash = false;
    this.timer = 0;
    this.step = 0;
    this.stepTick = 0;
    this.animFrame = 0;
    this.appearFrame = 0;
    this.spawnFrame = 0;
    this.hitFrame = 0;
    this.knockback = 0;
  }
}
