/*
 * Runs a boss enemy as a state machine that advances one step per frame through update. Each state
 * sets itself up on the first tick where lastState differs from its own code, and records what it
 * did in lastAction when it ends. Most states then return to S_IDLE, which after 40 ticks picks
 * the next state from lastAction and from whether health is still above pinchHealth. After the
 * state step the sprite is positioned and painted, flickering while dying. drawEffect then moves
 * and draws the active shot or dash effect, testing it against game.hero on every tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends BaseSprite
{
    /**
     * Shared sheet for the body frames and the 16 px effect frames; the source y comes from
     * frames[].
     */
    public static Image spriteSheet;

    // Projectile / melee effect drawn next to the sprite
    public boolean effectActive;
    /**
     * One of EFFECT_INITIAL, EFFECT_BULLET or EFFECT_ENEMY_HIT, set by the state that fires it.
     */
    public byte effectType;
    /**
     * Records which effect's setup has run (1, 2 or 3); 0 makes the next drawEffect call run the
     * setup again.
     */
    public byte effectStage;
    public int effectTimer;
    /**
     * Index into frames for the effect image, 12 to 16.
     */
    public byte effectFrame;
    public int effectY;
    /**
     * Sizes of effect frames 12 to 16, indexed by effectFrame minus 12.
     */
    public int[] frameWidths;
    public int[] frameHeights;
    /**
     * Horizontal step per tick of a moving shot, signed by direction.
     */
    public byte dx;

    // x position of the active effect
    public int dashX;

    /**
     * Walk-cycle frames for animate: 2, 3, 4, 3.
     */
    private byte[] blinkPattern;

    public byte jumpVelocity;       // current vertical speed when airborne
    public boolean turning;         // used by walk/dash cancel logic
  /**
   * Read only when leaving idle after A_ITEM_PICKUP, to turn the sprite.
   */
  public int facing;

  /**
   * lastState holds a small code per state (0 to 10, not the S_ value), so each state can detect
   * its first tick.
   */
  public byte lastAction, lastState;

  /**
   * flashTicks times the death sequence; flickerCount and flickerTimer time the flicker while
   * dying is set.
   */
  public int flashTicks, flickerCount, flickerTimer;

  // health threshold that switches the attack pattern
  public int pinchHealth;

  /**
   * Signed distance from the sprite's right edge to the hero's x, used to choose between chase and
   * slash.
   */
  public int targetGap;

  /**
   * pinchHealth is half of health as it stands after setUpBoss, and the attack table switches at
   * that value.
   */
  public Player2(HaloCanvas game, int x, int y)
  {
    super(game, 384, 32, 32, 5, x, y);
    // Rows 12 to 16, from y 384, hold the 16x16 effect frames.
    for(int i = 12; i < 17; i++)
      frames[i] = 384 + (i - 12) * 16;
    // All five effect frames are 16 by 16, so every index gives the same box.
    frameWidths = new int[] {16, 16, 16, 16, 16};
    frameHeights = new int[] {16, 16, 16, 16, 16};
    blinkPattern = new byte[] {2, 3, 4, 3};
    setUpBoss();
    pinchHealth = health / 2;
  }

  /**
   * direction is passed as the drawRegion transform: 0 draws the frame as stored, and 2, the MIDP
   * mirror, flips it, which matches moving left in S_WALK.
   */
  public final void paint(Graphics g)
  {
    if (visible)
      g.drawRegion(spriteSheet,0, frames[frame], frameWidth, frameHeight, direction, offsetX,offsetY, 0); // normal body sprite
  }

  /**
   * The switch advances the current state by one tick, then the sprite is placed with the camera
   * offset (x1, y1) and drawn. A state change takes effect on the next call, where the new state's
   * entry block runs.
   */
  private void runState(Graphics g, int x1, int y1)
  {
    switch(state)
    {
      case S_IDLE:
      {

        // lastState starts at 0, so the first idle tick after construction skips this reset.
        if(lastState != 0)
        {
          lastState = 0;
          frame = 0;
          frameNumber2 = 0;
          frameNumber3 = 0;
          if(lastAction == A_ITEM_PICKUP)
            direction = (facing == 0 ? 2 : 0);
        }
        toggleFrame();
        frameNumber2++;
        // Losing ground support sends the boss into a fall with no recorded action.
        if(!TileCollisionUtil.snapCeilingEntity(x, y, this))
        {
          lastAction = 0;
          state = S_FALL;
        }
        // Above pinchHealth: FALL leads to WALK; SLASH leads to WALK with turning set. WALK
        // without turning leads to CHASE when the hero is more than 30 px from the right edge,
        // else to SLASH. WALK with turning clears the flag and leads to JUMP, and anything else
        // leads to JUMP. The full loop is JUMP, CHARGE, FALL, WALK, CHASE or SLASH, turning WALK,
        // JUMP.
        if(frameNumber2 == 40)
        {
          if(health > pinchHealth)
          {
            if(lastAction != A_WALK)
              if(lastAction == A_FALL)
                state = S_WALK;
              else
              if(lastAction == A_SLASH)
            {
              state = S_WALK;
              turning = true;
            } else
               state = S_JUMP;
            else if(!turning)
            {
              targetGap = getRight() - game.hero.x;
              if(Math.abs(targetGap) > 30)
                state = S_CHASE;
              else
              state = S_SLASH;
            } else
            {
                turning = false;
                state = S_JUMP;
            }
          } else
                if(lastAction == A_FALL)
                  state = S_PINCH;
                else
                  if(lastAction == A_PINCH)
                  {
                    // At or below pinchHealth the table changes. FALL leads to PINCH, and PINCH
                    // to chase or slash with a wider 50 px threshold. WALK leads to DASH, and DASH
                    // to WALK with turning set.
                    targetGap = getRight() - game.hero.x;
                    if(Math.abs(targetGap) > 50)
                      state = S_CHASE;
                    else
                      state = S_SLASH;
                  } else if(lastAction == A_SLASH)
                    state = S_WALK;
                  else
                    if(lastAction == A_WALK)
                    {
                      if(!turning)
                        state = S_DASH;
                      else
                      {
                        turning = false;
                        state = S_JUMP;
                      }
                    }
                    else if(lastAction == A_DASH)
                    {
                      state = S_WALK;
                      turning = true;
                    }
                    else
                      state = S_JUMP;
          // Cleared so each choice rests on one finished action.
          lastAction = 0;
        }
        break;
      }

      case S_DIE:
      {
        // On entry the boss counts a found bonus, marks bonusOwned[2], hides any effect and clears
        // game.exitReached, so only a later set moves on to S_END.
        if(lastState != 6)
        {
          lastState = 6;
          frame = 11;
          frameNumber2 = 0;

          flashTicks = 0;
          game.bonusesFound++;
          game.bonusOwned[2] = true;
          effectActive = false;
          game.exitReached = false;
        }
        frameNumber2++;
        // Held at 70, so renderEffects is called again on every tick from tick 71 on.
        if(frameNumber2 > 70)
        {
          frameNumber2 = 70;
          game.renderEffects();
        }
        flashTicks++;
        // flashTicks passes 180 only once, so the fade and fillPixelBuffer start a single time.
        if(flashTicks == 180)
        {

          game.startFade(15, 0);
          game.fillPixelBuffer(255, 0, 0);
        }
        if(game.exitReached)
          state = S_END;
        break;
      }

      case S_WAIT:
      {
        // Keeps the idle toggle animation running until game.cutscene is set.
        toggleFrame();
        if(game.cutscene)
          state = S_IDLE;
        break;
      }

      case S_JUMP:
      {
        if(lastState != 3)
        {
          lastState = 3;
          frame = 5;
          frameNumber2 = 0;
          frameNumber3 = 0;
          // Speed drops by 1 per tick from 13, a rise of 13+12+...+1 = 91 px. At speed 0 the
          // sprite hovers, and frameNumber2 counts 30 hover ticks before the charge.
          jumpVelocity = JUMP_FORCE;
        }
        y -= jumpVelocity;
        if(jumpVelocity > 0)
        {
          jumpVelocity--;
        } else
        if(jumpVelocity <= 0)
          frameNumber2++;
        if(frameNumber2 == 30)
        {
          frameNumber2 = 0;
          lastAction = A_JUMP;
          state = S_CHARGE;
        }
        break;
      }

      case S_FALL:
      {
        if(lastState != 5)
        {
          lastState = 5;
          frame = 5;
          frameNumber2 = 0;
          frameNumber3 = 0;
          jumpVelocity = 0;
        }
        // Speed grows before each move, so the fall covers 1, 2, 3 px and so on per tick: n(n+1)/2
        // px after n ticks, e.g. 55 px after 10.
        jumpVelocity++;
        y += jumpVelocity;
        if(TileCollisionUtil.snapCeilingEntity(x, y, this))
        {
          // Landing records A_FALL, which idle reads to pick the next move.
          lastAction = A_FALL;
          state = S_IDLE;
        }
        break;
      }

      case S_END:
      {
        // Runs once: hides the boss and resets the effect flags and the hero. The state then stays
        // here.
        if(lastState != 7)
        {
          lastState = 7;
          frameNumber2 = 0;
          visible = false;
          game.resetEffectFlags();
          game.resetHero();
        }
        break;
      }

      case S_WALK:
      {
        if(lastState != 1)
        {
          lastState = 1;
          frame = 2;
          frameNumber2 = 0;
          frameNumber3 = 0;
      // A turning walk picks a random direction; any other walk keeps the current one.
      if(turning)
          {
            if(TileCollisionUtil.randomInt(2) == 0)
              direction = 0;
            else
                direction = 2;
          }
        }
        if(++frameNumber2 >= 1)
        {
          // Direction 2 walks left 5 px per tick. The walk ends at the wall limit (clamped to it)
          // or after 35 ticks (175 px); either way direction flips and idle takes over.
          if(direction == 2)
          {
            x -= 5;
            if(x < TileCollisionUtil.wallLimitX || frameNumber2 == 35)
            {
              if(x < TileCollisionUtil.wallLimitX)
                x = TileCollisionUtil.wallLimitX;
              direction = 0;
              lastAction = A_WALK;
              state = S_IDLE;
            }
          } else
          {
            x += 5;
            // Walking right ends when snapRightEntity reports true or at 35 ticks.
            if(TileCollisionUtil.snapRightEntity(x, y, this) || frameNumber2 == 35)
            {
              direction = 2;
              lastAction = A_WALK;
              state = S_IDLE;
            }
          }
          // Each blinkPattern frame shows for 3 ticks.
          animate(3, blinkPattern);
        }
        break;
      }

      case S_SLASH:
      {
        if(lastState != 2)
        {
          lastState = 2;
          frame = 8;
          frameNumber2 = 0;
          frameNumber3 = 0;
        }
        // A slash lasts 10 ticks on frame 8.
        if(++frameNumber2 == 10)
        {
          lastAction = A_SLASH;
          state = S_IDLE;
        }
        break;
      }

      case S_CHASE:
      {
        if(lastState != 8)
        {
          lastState = 8;
          frame = 2;
          frameNumber2 = 0;
          frameNumber3 = 0;
          targetGap = game.hero.x;
        }
        // Moves 6 px per tick in the current direction without turning toward the hero. It
        // switches to a slash once the right edge has reached the hero's x: at or left of it when
        // going left, at or right of it when going right.
        if(direction == 2)
        {
          x -= 6;
          TileCollisionUtil.snapLeftEntity(x, y, this);
          if(x < TileCollisionUtil.wallLimitX)
            x = TileCollisionUtil.wallLimitX;
          if(getRight() <= game.hero.x)
          {
            direction = 2;
            lastAction = A_CHASE;
            state = S_SLASH;
          }
        } else
        {
          x += 6;
          TileCollisionUtil.snapRightEntity(x, y, this);
          if(getRight() >= game.hero.x)
          {
            direction = 0;
            lastAction = A_CHASE;
            state = S_SLASH;
          }
        }

        // A faster cycle than walking, at 2 ticks per frame.
        animate(2, blinkPattern);
        break;
      }

      case S_CHARGE:
      {
        if(lastState != 4)
        {
          lastState = 4;
          frame = 6;
          frameNumber2 = 0;
          frameNumber3 = 0;
        }

        // Frame 7 fires EFFECT_INITIAL at tick 20, frame 5 returns at tick 30, and at tick 40 the
        // boss falls. Landing then records A_FALL, not A_CHARGE.
        if(++frameNumber3 == 20)
        {
          frame = 7;
          effectType = EFFECT_INITIAL;
          effectActive = true;
        } else
        if(frameNumber3 == 30)
        {
          frame = 5;
        } else
        if(frameNumber3 == 40)
        {
          frameNumber3 = 0;
          lastAction = A_CHARGE;
          state = S_FALL;
        }
        break;
      }

      case S_PINCH:
      {
        if(lastState != 9)
        {
          lastState = 9;
          frame = 9;
          frameNumber2 = 0;
          frameNumber3 = 0;
        }

        // Fires EFFECT_BULLET at tick 20 and returns to idle at tick 30 with A_PINCH.
        if(++frameNumber3 == 20)
        {
          frame = 7;
          effectType = EFFECT_BULLET;
          effectActive = true;
        } else
        if(frameNumber3 == 30)
        {
          frameNumber3 = 0;
          lastAction = A_PINCH;
          state = S_IDLE;
        }
        break;
      }

      case S_DASH:
      {
        if(lastState != 10)
        {
          lastState = 10;
          frame = 9;
          frameNumber2 = 0;
          frameNumber3 = 0;
        }
        // Tick 20 shows effect frame 16 in front of the body. Ticks 21 to 25 move body and effect
        // 7 px each, 35 px in all. Tick 26 switches to frame 14 and, on the left side, places it 4
        // px further out (x - 38). Ticks 27 to 49 alternate frames 14 and 15 and test the hero,
        // and tick 50 ends the dash.
        if(++frameNumber2 == 20)
        {
          frame = 10;
          effectFrame = 16;
          effectType = EFFECT_ENEMY_HIT;
          effectActive = true;
          dashX = direction == 2 ? x - 34 : x + frameWidth;
        } else
        if(frameNumber2 > 20 && frameNumber2 < 26)
        {
          x += (direction == 0 ? 7 : -7);
          dashX += (direction == 0 ? 7 : -7);
        } else
        if(frameNumber2 == 26)
        {
          effectFrame = 14;
          dashX = direction == 2 ? x - 38 : x + frameWidth;
        } else
        if(frameNumber2 > 26 && frameNumber2 < 50)
        {
          effectFrame = (byte)(effectFrame == 14 ? 15 : 14);
          game.hero.checkHitTarget(this, dashX, effectY, frameWidths[4], frameHeights[4]);
        } else
        if(frameNumber2 == 50)
        {
          frameNumber2 = 0;
          lastAction = A_DASH;
          state = S_IDLE;
          effectActive = false;
          // Stage 0 lets the next dash run the effect setup again.
          effectStage = 0;
        }
        break;
      }
    }

    // Screen position is world position plus the camera offset.
    setOffset(x + x1, y + y1);
    updateBounds(x1, y1);

    if(isOnScreen(x1, y1) && state != S_END)
    {
      // While dying is set, the body is painted every second tick for 10 ticks (5 paints), then
      // dying is cleared.
      if(dying)
      {
        flickerCount++;
        if(flickerCount == 2)
        {
          paint(g);
          flickerCount = 0;
        }
        flickerTimer++;
        if(flickerTimer == 10)
        {
          flickerTimer = 0;
          flickerCount = 0;
          dying = false;
        }
      } else
        paint(g);
    }
    // The effect is drawn even when the body is off screen or in S_END, as long as effectActive is
    // set.
    drawEffect(g, x1, y1);
  }

  /**
   * The first call for an effect type runs its setup, guarded by effectStage. A moving effect ends
   * only after more than 5 ticks, and only once isInView reports it out of view after
   * setViewBounds has been given its box.
   */
  private void drawEffect(Graphics g, int x1, int y1)
  {
      if(!effectActive)
        return;
    switch(effectType)
    {
      case EFFECT_INITIAL:
      {
        if(effectStage != 1)
        {
          effectStage = 1;
          effectTimer = 0;
          effectFrame = 12;
          // The shot starts at the front edge and moves 6 px sideways and 6 px down per tick, a 45
          // degree diagonal.
          dx = (direction == 2 ? (byte)-6 : (byte)6);
          dashX = direction == 2 ? x : x + frameWidth;
          effectY = y;
        }
        dashX += dx;
        effectY += 6;
        TileCollisionUtil.setViewBounds(dashX, effectY, frameWidths[0], frameHeights[0], x1, y1);
        if(++effectTimer > 5 && !TileCollisionUtil.isInView(dashX, effectY, x1, y1))
        {
            effectStage = 0;
          effectActive = false;
        }
        // A hit ends the shot, but it is still drawn on this tick.
        if(game.hero.checkHitTarget(this, dashX, effectY, frameWidths[0], frameHeights[0]))
          resetEffect();
        g.drawRegion(spriteSheet,0, frames[effectFrame], frameWidths[0], frameHeights[0], 0,dashX + x1,effectY + y1, 0);
        break;
      }

      case EFFECT_BULLET:
      {
        if(effectStage != 2)
        {
          effectStage = 2;
          effectTimer = 0;
          effectFrame = 13;
          // The bullet flies level, 9 px below the body's top, at 9 px per tick. Its hit result is
          // not used, so it keeps going until it leaves the view.
          dx = (direction == 2 ? (byte)-9 : (byte)9);
          dashX = direction == 2 ? x : x + frameWidth;
          effectY = y + 9;
        }
        dashX += dx;
        TileCollisionUtil.setViewBounds(dashX, effectY, frameHeights[1], frameWidths[1], x1, y1);
        if(++effectTimer > 5 && !TileCollisionUtil.isInView(dashX, effectY, x1, y1))
        {
          effectStage = 0;
          effectActive = false;
        }
        game.hero.checkHitTarget(this, dashX, effectY, frameHeights[1], frameWidths[1]);

        // Transforms 6 and 7 are the MIDP codes for rotation by 270 degrees and for mirror plus 90
        // degrees, picked by direction.
        g.drawRegion(spriteSheet,0, frames[effectFrame], frameWidths[1], frameHeights[1],direction == 0 ? 6 : 7,dashX + x1,effectY + y1, 0);
        break;
      }

      case EFFECT_ENEMY_HIT:
      {
        if(effectStage != 3)
        {
          effectStage = 3;
          effectTimer = 0;
          // Only the height is set here; dashX and effectFrame come from S_DASH, which also moves
          // them.
          effectY = y + 11;
        }
        TileCollisionUtil.setViewBounds(dashX, effectY, frameHeights[effectFrame - 12], frameWidths[effectFrame - 12], x1, y1);
        if(++effectTimer > 5 && !TileCollisionUtil.isInView(dashX, effectY, x1, y1))
        {
          effectStage = 0;
          effectActive = false;
        }
        game.hero.checkHitTarget(this, dashX, effectY, frameHeights[effectFrame - 12], frameWidths[effectFrame - 12]);
        g.drawRegion(spriteSheet,0, frames[effectFrame], frameWidths[effectFrame - 12], frameHeights[effectFrame - 12],direction == 0 ? 6 : 7,dashX + x1,effectY + y1, 0);
        break;
      }
    }
  }

  /**
   * Stops the effect and clears its stage, so the next activation runs setup again.
   */
  private void resetEffect()
  {
    effectStage = 0;
    effectActive = false;
  }

  private void toggleFrame()
  {
    // Because of the post-increment, the frame flips every 11 ticks (frameNumber3 runs 0 to 10). It
    // toggles the lowest bit, e.g. 0 and 1.
    if(frameNumber3++ == 10)
    {
      frameNumber3 = 0;
      frame ^= 1;
    }
  }

  /**
   * Called once per frame with the camera offset.
   */
  public final void update(Graphics g, int x1, int y1)
  {
    runState(g, x1, y1);
  }

  /**
   * Steps through frameArray, changing frame every delay ticks and wrapping to the start. The
   * inherited halfHeight field holds the position in the array, and the start-up block runs only
   * while flagged is false. Example: delay 3 over {2, 3, 4, 3} shows each frame for 3 ticks, a
   * 12-tick cycle.
   */
  private void animate(int delay, byte frameArray[])
  {
    if(!flagged)
    {
      flagged = true;
      frameNumber3 = 0;
      halfHeight = 0;
      frame = frameArray[0];
    }
    if(++frameNumber3 == delay)
    {
      frameNumber3 = 0;
      if(++halfHeight == frameArray.length)
        halfHeight = 0;
      frame = frameArray[halfHeight];
    }
  }


  /**
   * Start speed of a jump; it drops by 1 per tick in S_JUMP.
   */
  private static final int   JUMP_FORCE    = 13;

  /**
   * Values of effectType, one per case in drawEffect.
   */
  private static final int   EFFECT_INITIAL     = 0;
  private static final int   EFFECT_BULLET      = 1;
  private static final int   EFFECT_ENEMY_HIT   = 2;

  // last finished action, equal to the number of the state that set it
  private static final int   A_ITEM_PICKUP  = 8;
  private static final int   A_JUMP         = 11;
  private static final int   A_FALL         = 12;
  private static final int   A_WALK         = 15;
  private static final int   A_SLASH        = 16;
  private static final int   A_CHASE        = 17;
  private static final int   A_CHARGE       = 18;
  private static final int   A_PINCH        = 19;
  private static final int   A_DASH         = 20;

  private static final int   S_IDLE      = 0;
  private static final int   S_DIE       = 5;
  private static final int   S_WAIT      = 10;
  private static final int   S_JUMP      = 11;
  private static final int   S_FALL      = 12;
  private static final int   S_END       = 13;
  private static final int   S_WALK      = 15;
  private static final int   S_SLASH     = 16;
  private static final int   S_CHASE     = 17;
  private static final int   S_CHARGE    = 18;
  private static final int   S_PINCH     = 19;
  private static final int   S_DASH      = 20;

}
