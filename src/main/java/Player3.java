/*
 * Runs one player character as a per-tick state machine. update is called once per frame: it reads
 * the HaloCanvas key flags, moves x and y after TileCollisionUtil tests, picks sheet frames, then
 * paints, blinking while invulnerable. A second sprite, renderer, is placed and framed by the
 * attack states and hidden when each one ends; overlaps tests it against other boxes. attack,
 * checkHitbox and checkHitTarget apply damage from outside and force knockback state 8, and in
 * attack health at or below zero leads to state 17. Button actions use paired flags and timers, so
 * each needs a key release, and some a refill delay, between uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player3 extends Sprite
{

	/**
	 * Shared by every instance; paint draws from it, so it must be loaded before the first update.
	 */
	public static Image spriteSheet;
	/**
	 * Indexed together with throwFrames by the value from chooseDirection, so both tables must
	 * keep the same length.
	 */
	private static final int throwTransforms[] = {
		0, 0, 0, 7, 5, 5, 5, 1, 3, 3, 3, 4, 6, 6, 6, 2
	};
	/**
	 * Lowered by attack, checkHitbox and checkHitTarget and zeroed in states 17 and 19; addHealth,
	 * respawn and the revival in states 17 and 19 refill it up to maxHealth.
	 */
	public int health;
	public int maxHealth;
	public int attackIndex;
	/**
	 * Velocity of the thrown renderer in 1/128 pixel units per tick, set once at throwTimer 17 in
	 * state 16.
	 */
	public int velX;
	public int velY;
	public int attackDx;
	public int attackDy;
	public long attackDistance;

	private static final int throwFrames[] = {
		19, 22, 25, 22, 19, 22, 25, 22, 19, 22, 25, 22, 19, 22, 25, 22
	};
	/**
	 * direction and the renderer's direction as they were when state 14 began; restoreFacing puts
	 * them back after cycleFrame has rotated direction.
	 */
	public int savedDir;
	public int savedOtherDir;
	public byte hitPower;

	public boolean hitLanded;
	/**
	 * Refill counters for the key9 actions (this, rollTimer, dashTimer): each is zeroed when its
	 * action ends, then grows by one per tick in update up to its cap of 50, 30 or 50, and
	 * tryHit(13), tryRoll and tryDash need the cap reached.
	 */
	public int guardTimer;
	public int rollTimer;
	public int dashTimer;
	public HaloCanvas game;
	/**
	 * Effect sprite driven by the attack states: they set its frame, direction and bounds, and
	 * clear its visible flag when the action finishes, which is what overlaps checks.
	 */
	public Player renderer;
	/**
	 * Shared byte tick counter; timed states zero it on entry and compare it against small
	 * constants, the largest being 43 in animateDrop, and animate and animateIdle count with it
	 * too.
	 */
	public byte stateTimer;
	public byte comboIndex;
	public boolean animInit;
	/**
	 * Selects the case in update: 0 stand, 1 walk, 2 air, 4 air attack, 3, 5 and 6 the fire combo,
	 * 7 key1 thrust, 8 knockback, 9 to 12 exit and recovery, 13 to 16 and 20 to 21 key9 actions,
	 * 17 and 19 death, 18 drop-in.
	 */
	public byte state;
	public byte jumpSpeed;
	private byte walkFrames[] = {
		2, 3, 4, 3
	};
	/**
	 * Entry tag of the last state that ran its first-tick setup; starting at -1 makes the first
	 * state always set up. Several states use a tag other than their own number (state 18 uses 16,
	 * state 9 uses 18), and states 20 and 21 never change it, so going back to 14 or 15 resumes
	 * without setup. A new state needs a tag no other case uses.
	 */
	private byte prevState;
	private byte vertVel;
	private byte hitCountA;
	private byte hitCountB;
	private byte lastFlag;
	private int idleCounter;
	private int swipeCounter;
	private int throwFrame;
	private int throwTimer;
	public int throwStep;
	public int throwAnim;
	public int stateCounter;
	public int blinkCounter;
	public boolean entering;
	private byte walkSpeed;
	private byte walkStep;
	/**
	 * With jumpQueued, gates fire actions: queueAction refuses while jumpQueued is set, and it is
	 * cleared only with fire up in states 0, 1 or 2 after enterState has set this flag, so fire
	 * must be released between attacks.
	 */
	private boolean actionQueued;
	private boolean jumpQueued;
	private boolean flipFlag;
	private boolean flipFlag2;
	private boolean thrustLeft;
	private boolean attackQueued;
	private boolean dashQueued;
	private boolean fastWalk;
	private boolean hurtQueued;
	private boolean hurtFlag;
	private boolean rollQueued;
	private boolean rollFlag;
	private boolean guardQueued;
	private boolean guardFlag;
	public int entryDir;
	public byte lastAction;
	public boolean grounded;
	public boolean canSwing;
	public boolean airborne;
	public boolean facingLeft;
	/**
	 * Knockback slide distance per tick in state 8, starting at 4 or -4 and stepping toward zero.
	 */
	public byte slideSteps;
	private byte invulnTimer;
	private byte blinkPhase;
	public boolean invulnerable;
	/**
	 * Right edge of the sprite that hit in attack; state 8 compares it with getRight to pick the
	 * slide direction.
	 */
	public int hitDistance;
	public int exitLeft;
	/**
	 * Read by state 16 to aim the throw and cleared, with targetDistance back to 1000, when the
	 * throw ends.
	 */
	public BaseSprite target;
	public int targetDistance;

	public Player3(HaloCanvas game1, int x, int entryDir)
		throws Exception
	{
		super(783, 21, 29, 0);
		velX = 0;
		velY = 0;
		// Cooldown counters start at their caps so the key9 actions are ready at once.
		guardTimer = 50;
		rollTimer = 30;
		dashTimer = 50;
		jumpSpeed = 10;
		targetDistance = 1000;
		game = game1;
		collisionOffsetX = 5;
		// The collision box is inset 5 pixels on each side, so it is frameWidth minus 10 wide and
		// full height.
		collisionWidth = frameWidth - collisionOffsetX * 2;
		collisionHeight = frameHeight;
		walkSpeed = 3;
		walkStep = 0;
		canSwing = true;
		visible = true;
		renderer = new Player(frameWidth);
		health = 69;
		maxHealth = 69;
		this.x = x;
		height = frameHeight >> 1; // frameHeight / 2
		prevState = -1;
		this.entryDir = entryDir;
		// Starts in drop-in state 18 from just above the top edge; entryDir later decides in state
		// 9 whether the level ends by flying off.
		state = 18;
		y = -frameHeight;
	}

	/**
	 * Draws one frameWidth by frameHeight cell whose source x is 0 and source y is frames[frame],
	 * with direction as the drawRegion transform, so 0 is unflipped and 2 mirrored.
	 */
	public final void paint(Graphics g)
	{
		if(visible)
			g.drawRegion(spriteSheet, 0, frames[frame], frameWidth, frameHeight, direction, offsetX, offsetY, 0);
	}

	/**
	 * Resets for a new life: full health, drop-in state 18 from above the screen, key9 air action
	 * re-armed and a new entry direction.
	 */
	public final void respawn(int startX, int entryDirection)
	{
		canSwing = true;
		invulnerable = false;
		x = startX;
		y = -frameHeight;
		health = maxHealth;
		state = 18;
		entryDir = entryDirection;
	}

	/**
	 * Cooldowns refill first, then the current state runs, then the sprite is drawn (every second
	 * tick while invulnerable) along with the renderer's paintSword. offsetX and offsetY are added
	 * to x and y for screen positions.
	 */
	public final void update(Graphics g, int offsetX, int offsetY)
	{
		// Each refill runs only once its action has ended (queued flag set) and stops at the cap;
		// tryHit, tryRoll and tryDash test for cap minus one.
		if(hurtQueued && ++guardTimer > 50)
			guardTimer = 50;
		if(rollQueued && ++rollTimer > 30)
			rollTimer = 30;
		if(guardQueued && ++dashTimer > 50)
			dashTimer = 50;
		switch(state)
		{
		case 0:
			if(HaloCanvas.leftHeld)
			{
				direction = 2;
				facingLeft = true;
				renderer.setDirection(2);
				state = 1;
			} else
			if(HaloCanvas.rightHeld)
			{
				direction = 0;
				facingLeft = false;
				renderer.setDirection(0);
				state = 1;
			}
			// Jumps only when snapFloorEntity reports false; with jumpSpeed 10, state 2 then rises
			// 10, 9, ... 1 pixels, 55 in all, before falling.
			if(HaloCanvas.upHeld && !TileCollisionUtil.snapFloorEntity(x, y, (Sprite)this))
			{
				vertVel = jumpSpeed;
				state = 2;
			}
			// key9 with up starts state 16 through tryDash, key9 alone state 13 through tryHit;
			// releasing key9 clears the locks, so each press counts once.
			if(HaloCanvas.upHeld && HaloCanvas.key9Held)
				tryDash((byte)16);
			else
			if(HaloCanvas.key9Held)
				tryHit((byte)13);
			else
			if(!HaloCanvas.key9Held)
			{
				if(hurtQueued)
					hurtFlag = false;
				if(guardQueued)
					guardFlag = false;
			}
			// A new fire press starts the combo at state 3; with fire up, the press lock is freed
			// once the previous action has ended.
			if(HaloCanvas.fireHeld)
				queueAction((byte)3);
			else
			if(actionQueued)
				jumpQueued = false;
			if(HaloCanvas.key1Held)
				tryThrust((byte)7);
			else
			if(attackQueued)
				dashQueued = false;
			if(prevState != 0)
			{
				prevState = 0;
				frame = 0;
			}
			// Falls through startFalling when checkLandingOnPlatform finds no footing.
			if(!TileCollisionUtil.checkLandingOnPlatform(x, y, this))
				startFalling();
			animateIdle();
			break;

		case 1:
			if(HaloCanvas.leftHeld)
			{
				direction = 2;
				facingLeft = true;
				renderer.setDirection(2);
				x -= walkSpeed;
				TileCollisionUtil.snapToLeftWall(x, y, this);
			} else
			if(HaloCanvas.rightHeld)
			{
				direction = 0;
				facingLeft = false;
				renderer.setDirection(0);
				if(!TileCollisionUtil.snapToRightWall(x, y, this))
					if(fastWalk)
					{
						x += 3;
						y--;
					} else
					{
						x += walkSpeed;
						y -= walkStep;
					}
			} else
			if(!HaloCanvas.leftHeld && !HaloCanvas.rightHeld)
				state = 0;
			if(HaloCanvas.upHeld && !TileCollisionUtil.snapFloorEntity(x, y, (Sprite)this))
			{
				vertVel = jumpSpeed;
				state = 2;
			}
			if(HaloCanvas.fireHeld)
				queueAction((byte)3);
			else
			if(actionQueued)
				jumpQueued = false;
			if(HaloCanvas.rightHeld && HaloCanvas.key9Held || HaloCanvas.leftHeld && HaloCanvas.key9Held)
				tryRoll((byte)15);
			else
			if(!HaloCanvas.key9Held && rollQueued)
				rollFlag = false;
			if(HaloCanvas.key1Held)
				tryThrust((byte)7);
			else
			if(attackQueued)
				dashQueued = false;
			if(prevState != 1)
			{
				prevState = 1;
				animInit = false;
			}
			// airborne holds the footing test, so it is true while standing on something; when it
			// is false the walk turns into a fall.
			airborne = TileCollisionUtil.checkLandingOnPlatform(x, y, this);
			if(!fastWalk && !airborne)
				startFalling();
			else
			if(airborne)
				fastWalk = false;
			// Walk cycle: frames 2, 3, 4, 3 for 3 ticks each; animInit was cleared on entry, so
			// the cycle restarts at frame 2.
			animate(3, walkFrames);
			setOffset(x + offsetX, y + offsetY);
			break;

		case 2:
		case 4:
			// Air control moves 3 pixels per tick; during a cutscene a left move is made first and
			// then snapped to the wall instead of being blocked.
			if(HaloCanvas.rightHeld)
			{
				direction = 0;
				facingLeft = false;
				if(!TileCollisionUtil.hitsRightWall(x, y, this))
					x += 3;
				renderer.setDirection(0);
			} else
			if(HaloCanvas.leftHeld)
			{
				direction = 2;
				facingLeft = true;
				if(!game.cutscene)
				{
					if(!TileCollisionUtil.hitsLeftWall(x, y, this))
						x -= 3;
				} else
				{
					x -= 3;
					TileCollisionUtil.snapToLeftWall(x, y, this);
				}
				renderer.setDirection(2);
			}
			if(HaloCanvas.upHeld)
			{
				// lastFlag is 0 after landing, 1 once jump is released in the air and 2 after the
				// extra jump. This allows one extra jump per airtime and only with the shoes, shopOwned[2].
				if(game.shopOwned[2] && lastFlag == 1)
				{
					lastFlag++;
					frame = 5;
					vertVel = jumpSpeed;
				}
			} else
			if(lastFlag == 0)
				lastFlag++;
			if(HaloCanvas.key9Held)
				tryHit((byte)14);
			else
			if(!HaloCanvas.key9Held && hurtQueued)
				hurtFlag = false;
			if(HaloCanvas.fireHeld)
				queueAction((byte)4);
			else
			if(!HaloCanvas.fireHeld && actionQueued)
				jumpQueued = false;
			if(state == 2)
			{
				if(prevState != 2)
				{
					prevState = 2;
					if(vertVel == -jumpSpeed && TileCollisionUtil.isLandingClear(x, y, this))
						vertVel = jumpSpeed;
					if(vertVel > 0)
						frame = 5;
					else
						frame = 6;
				}
				if(vertVel == 0)
					frame = 6;
			} else
			if(state == 4)
			{
				// Air attack: frame 7, then 8 at tick 3, and after 6 ticks back to plain state 2;
				// the shared gravity code below keeps running meanwhile.
				if(prevState != 4)
				{
					prevState = 4;
					stateTimer = 0;
					if(vertVel >= -jumpSpeed)
					{
						frame = 7;
						renderer.setFrame(0);
					}
				}
				stateTimer++;
				if(stateTimer == 3)
				{
					if(vertVel >= -jumpSpeed)
					{
						frame = 8;
						renderer.setFrame(1);
					}
				} else
				if(stateTimer == 6)
				{
					((Sprite)renderer).visible = false;
					enterState((byte)2);
				}
			}
			// Gravity: vertVel drops by one per tick down to -jumpSpeed, so a fall tops out at 10
			// pixels per tick. Moving up into snapFloorEntity stops the rise; moving down onto
			// isLandingClear lands.
			y -= vertVel;
			if(vertVel > -jumpSpeed)
				vertVel--;
			grounded = TileCollisionUtil.isLandingClear(x, y, this);
			if(vertVel > 0)
			{
				if(TileCollisionUtil.snapFloorEntity(x, y, (Sprite)this))
					vertVel = 0;
			} else
			if(vertVel <= 0 && grounded)
			{
				// Landing re-arms the extra jump and the key9 air action (canSwing), starts the
				// guardTimer refill and returns to standing.
				lastFlag = 0;
				((Sprite)renderer).visible = false;
				canSwing = true;
				hurtQueued = true;
				enterState((byte)0);
				TileCollisionUtil.checkLandingOnPlatform(x, y, this);
			}
			setOffset(x + offsetX, y + offsetY);
			if(state == 4)
				renderer.setBounds(x, y, offsetX, offsetY);
			break;

		case 3:
			// hitCountA counts every change of fireHeld. flipFlag starts false, so a release
			// followed by a press within the 6 ticks counts 2 and chains into state 5.
			if(HaloCanvas.fireHeld && flipFlag)
			{
				flipFlag = false;
				hitCountA++;
			} else
			if(!HaloCanvas.fireHeld && !flipFlag)
			{
				flipFlag = true;
				hitCountA++;
			}
			if(prevState != 3)
			{
				prevState = 3;
				stateTimer = 0;
				frame = 9;
				renderer.setFrame(2);
			}
			stateTimer++;
			if(stateTimer == 3)
			{
				frame = 10;
				renderer.setFrame(3);
			} else
			if(stateTimer == 5)
				renderer.setFrame(4);
			else
			if(stateTimer == 6)
			{
				((Sprite)renderer).visible = false;
				flipFlag = false;
				enterState((byte)0);
				// One toggle (a release only) is dropped; two or more chain into state 5, and the
				// count carries over there.
				if(hitCountA == 1)
					hitCountA = 0;
				else
				if(hitCountA >= 2)
					state = 5;
			}
			renderer.setBounds(x, y, offsetX, offsetY);
			break;

		case 5:
			if(HaloCanvas.fireHeld && flipFlag2)
			{
				flipFlag2 = false;
				hitCountB++;
			} else
			if(!HaloCanvas.fireHeld && !flipFlag2)
			{
				flipFlag2 = true;
				hitCountB++;
			}
			if(prevState != 5)
			{
				prevState = 5;
				stateTimer = 0;
				frame = 11;
				renderer.setFrame(5);
			}
			stateTimer++;
			if(stateTimer == 3)
			{
				frame = 12;
				renderer.setFrame(6);
			} else
			if(stateTimer == 5)
			{
				((Sprite)renderer).visible = false;
				flipFlag2 = false;
				enterState((byte)0);
				// E.g. release, press, release, press during state 3 gives hitCountA 4, which
				// reaches state 6 when hitCountB is 0, while a single toggle here (hitCountB 1)
				// ends the combo instead; hitCountA is cleared either way.
				if(hitCountB == 1)
					hitCountB = 0;
				else
				if(hitCountA >= 4 || hitCountB >= 2)
				{
					hitCountB = 0;
					state = 6;
				}
				hitCountA = 0;
			}
			renderer.setBounds(x, y, offsetX, offsetY);
			break;

		case 6:
			// Final combo hit: frames 13 and 14, renderer frames 7 to 9, back to standing after 15
			// ticks.
			if(prevState != 6)
			{
				prevState = 6;
				stateTimer = 0;
				frame = 13;
				renderer.setFrame(7);
			}
			stateTimer++;
			if(stateTimer == 3)
			{
				frame = 14;
				renderer.setFrame(8);
			} else
			if(stateTimer == 6)
				renderer.setFrame(9);
			else
			if(stateTimer == 15)
			{
				((Sprite)renderer).visible = false;
				enterState((byte)0);
			}
			renderer.setBounds(x, y, offsetX, offsetY);
			break;

		// While key1 is held the thrust moves 6 pixels per tick in the direction fixed by
		// tryThrust, for at most 10 ticks (60 pixels). Pressing the other way ends it in walk
		// state 1 facing that way; releasing key1 or losing footing ends it through startSwing.
		case 7:
			if(HaloCanvas.key1Held)
			{
				if(HaloCanvas.leftHeld)
				{
					if(!thrustLeft)
					{
						startSwing((byte)1);
						direction = 2;
						facingLeft = true;
						renderer.setDirection(2);
					}
				} else
				if(HaloCanvas.rightHeld && thrustLeft)
				{
					startSwing((byte)1);
					direction = 0;
					facingLeft = false;
					renderer.setDirection(0);
				}
				if(!thrustLeft)
				{
					x += 6;
					TileCollisionUtil.snapToRightWall(x, y, this);
				} else
				{
					x -= 6;
					TileCollisionUtil.snapToLeftWall(x, y, this);
				}
			} else
			{
				startSwing((byte)0);
			}
			if(prevState != 7)
			{
				prevState = 7;
				lastAction = 7;
				stateTimer = 0;
				frame = 15;
			}
			if(!TileCollisionUtil.checkLandingOnPlatform(x, y, this))
			{
				startSwing((byte)0);
				startFalling();
			}
			stateTimer++;
			if(stateTimer == 8)
				frame = 16;
			else
			if(stateTimer == 10)
				startSwing((byte)0);
			setOffset(x + offsetX, y + offsetY);
			break;

		// Entry cancels the action recorded in lastAction, hides the renderer and keeps the sprite
		// invulnerable.
		case 8:
			if(prevState != 8)
			{
				prevState = 8;
				jumpQueued = false;
				hurtFlag = false;
				rollFlag = false;
				guardFlag = false;
				if(lastAction == 7)
				{
					lastAction = 8;
					startSwing((byte)0);
				} else
				if(lastAction == 14)
				{
					lastAction = 8;
					startHurt((byte)2);
					canSwing = true;
					vertVel = 0;
				} else
				if(lastAction == 13)
				{
					lastAction = 8;
					startHurt((byte)0);
				}
				((Sprite)renderer).visible = false;
				invulnerable = true;
				// Slides left when the hitter's right edge is beyond ours, otherwise right.
				if(getRight() < hitDistance)
					slideSteps = -4;
				else
					slideSteps = 4;
				frame = 21;
			}
			// The slide covers 4 + 3 + 2 + 1 = 10 pixels with the camera moved the opposite way,
			// then hands over to walk state 1, which drops to 0 if no direction is held.
			if(slideSteps == 0)
			{
				state = 1;
				break;
			}
			if(slideSteps > 0)
			{
				x += slideSteps;
				TileCollisionUtil.snapToRightWall(x, y, this);
				game.cameraX -= slideSteps;
				game.advanceScroll(x, y);
			} else
			if(slideSteps < 0)
			{
				x += slideSteps;
				TileCollisionUtil.snapToLeftWall(x, y, this);
				game.cameraX += -slideSteps;
				game.retreatScroll();
			}
			if(slideSteps > 0)
				slideSteps--;
			else
			if(slideSteps < 0)
				slideSteps++;
			break;

		// Exit walk: 3 pixels per tick to the right until x passes exitLeft + 70, then frames 0
		// and 1 swap every 10 ticks.
		case 9:
			if(prevState != 18)
			{
				prevState = 18;
				stateCounter = 0;
				blinkCounter = 0;
				animInit = false;
				entering = false;
			}
			if(x > exitLeft + 70)
			{
				if(!entering)
				{
					entering = true;
					frame = 0;
				}
				if(++blinkCounter % 10 == 0)
					frame ^= 1;
				// For entryDir 1, 3, 7 or 9 the player waits 30 more ticks, then flies off in
				// state 10; any other value returns control and sets game.exitReached.
				if(entryDir == 1 || entryDir == 3 || entryDir == 9 || entryDir == 7)
				{
					if(++stateCounter > 30)
						state = 10;
				} else
				{
					state = 0;
					game.exitReached = true;
				}
			} else
			{
				x += 3;
				animate(3, walkFrames);
			}
			break;

		// Rises at 9 pixels per tick, one faster each tick up to 18, while y + offsetY is still
		// above -frameHeight; 25 ticks after that the level is finished.
		case 10:
			if(prevState != 10)
			{
				prevState = 10;
				stateTimer = 0;
				stateCounter = 0;
				game.cameraMode = 2;
				vertVel = 9;
				frame = 24;
			}
			if(++stateTimer == 2)
				frame = 23;
			if(y + offsetY > -frameHeight)
			{
				y -= vertVel;
				if(vertVel < 18)
					vertVel++;
			} else
			if(++stateCounter == 25)
			{
				game.cameraMode = 0;
				game.finishLevel();
			}
			setOffset(x + offsetX, y + offsetY);
			break;

		// Idles for 50 ticks after a recovery landing, then flies off in state 10.
		case 11:
			animateIdle();
			if(++idleCounter == 50)
				state = 10;
			break;

		// Recovery fall started by startRecovery: the same gravity as state 2 from a 5-pixel drop,
		// landing into state 11 with idleCounter zeroed.
		case 12:
			if(prevState != 9)
			{
				if(prevState == 2 || prevState == 4)
					frame = 6;
				prevState = 9;
				vertVel = -5;
			}
			y -= vertVel;
			if(vertVel > -jumpSpeed)
				vertVel--;
			if(TileCollisionUtil.checkLandingOnPlatform(x, y, this))
			{
				lastFlag = 0;
				((Sprite)renderer).visible = false;
				enterState((byte)11);
				idleCounter = 0;
			}
			setOffset(x + offsetX, y + offsetY);
			break;

		// key9 standing action: frames change at ticks 10, 13 and 23, and at 27 startHurt returns
		// to standing and restarts the 50-tick refill that tryHit(13) needs.
		case 13:
			if(prevState != 11)
			{
				prevState = 11;
				stateTimer = 0;
				frame = 17;
				renderer.setFrame(10);
			}
			stateTimer++;
			if(stateTimer == 10)
			{
				frame = 13;
				renderer.setFrame(11);
			} else
			if(stateTimer == 13)
			{
				frame = 14;
				renderer.setFrame(12);
			} else
			if(stateTimer == 23)
				renderer.setFrame(13);
			else
			if(stateTimer == 27)
			{
				((Sprite)renderer).visible = false;
				startHurt((byte)0);
			}
			renderer.setBounds(x, y, offsetX, offsetY);
			break;

		// Entered through tryHit(14) only while canSwing; saves both facings and clears canSwing
		// until the next landing or a knockback out of this action.
		case 14:
			if(prevState != 12)
			{
				prevState = 12;
				stateTimer = 0;
				frame = 18;
				renderer.setFrame(14);
				savedDir = direction;
				savedOtherDir = ((Sprite)renderer).direction;
				canSwing = false;
				lastAction = 14;
			}
			// States 14 and 20 swap every 3 ticks, each swap rotating direction 0 to 2 to 5 to 0
			// through cycleFrame. The swap does not reset stateTimer, so restoreFacing ends the
			// pair on key9 release or at tick 25 overall.
			if(++stateTimer % 3 == 0)
			{
				state = 20;
				cycleFrame();
				renderer.cycleState();
			}
			restoreFacing();
			renderer.setBoundsNoFlip(x, y, offsetX, offsetY);
			break;

		// Entered through tryRoll; animateDrop advances stateTimer, and ticks 19 to 22 move 10
		// pixels each (40 in all) in the facing direction.
		case 15:
			if(prevState != 13)
			{
				prevState = 13;
				stateTimer = 0;
				frame = 17;
				renderer.setFrame(15);
				swipeCounter = 0;
			}
			if(stateTimer == 19)
			{
				frame = 19;
				renderer.setFrame(16);
				if(direction == 0)
				{
					x += 10;
					TileCollisionUtil.snapToRightWall(x, y, this);
				} else
				{
					x -= 10;
					TileCollisionUtil.snapToLeftWall(x, y, this);
				}
			} else
			if(stateTimer > 19 && stateTimer < 23)
			{
				if(direction == 0)
				{
					x += 10;
					TileCollisionUtil.snapToRightWall(x, y, this);
				} else
				{
					x -= 10;
					TileCollisionUtil.snapToLeftWall(x, y, this);
				}
			} else
			if(stateTimer == 23)
				renderer.setFrame(17);
			else
			if(stateTimer == 28 || stateTimer == 38)
				state = 21;
			animateDrop();
			setOffset(x + offsetX, y + offsetY);
			renderer.setBounds(x, y, offsetX, offsetY);
			break;

		// Throw: 17 ticks of wind-up, then the renderer flies with velX and velY; at tick 42
		// startGuard ends the throw and starts the dash refill.
		case 16:
			if(prevState != 14)
			{
				prevState = 14;
				stateTimer = 0;
				throwFrame = 0;
				throwTimer = 0;
				throwStep = 0;
				throwAnim = 0;
				frame = 20;
			}
			if(++throwTimer == 17)
			{
				if(target != null && ((Sprite)target).visible)
				{
					// chooseDirection must give 0 to 15, the length of both tables.
					attackIndex = TileCollisionUtil.chooseDirection(target);
					throwAnim = throwFrames[attackIndex];
					renderer.setFrame(throwFrames[attackIndex]);
					((Sprite)renderer).direction = throwTransforms[attackIndex];
					// velocity toward the target in fixed point (<< 7)
					attackDx = (getRight() << 7) - (((Sprite)target).x << 7);
					attackDy = (y - 33 << 7) - (((Sprite)target).y << 7);
					// Distance is clamped to 1 so the divisions below never divide by zero.
					attackDistance = Math.max(1L, TileCollisionUtil.sqrt((long)attackDx * attackDx + (long)attackDy * attackDy));
					// Unit vector scaled to 128, then times 16: a target straight to the right
					// gives (attackDx << 7) / attackDistance = -128, so velX = 2048, 16 pixels per
					// tick, and other directions give about the same speed.
					velX = (int)-((attackDx << 7) / attackDistance) << 4;
					velY = (int)-((attackDy << 7) / attackDistance) << 4;
				} else
				{
					throwAnim = throwFrames[0];
					((Sprite)renderer).direction = 0;
					renderer.setFrame(throwAnim);
					velX = 0;
					velY = -1536; // -12 << 7
				}
				renderer.setBounds(x, y, offsetX, offsetY);
			} else
			if(throwTimer > 17)
			{
				// throwTimer is held at 17 so this branch runs on every later tick; the new
				// renderer position is floored to whole pixels each tick, so velY -1536 moves
				// exactly 12 pixels up.
				throwTimer = 17;
				// Every second tick shows the next of three frames from the chosen base, e.g. 19,
				// 20, 21, 19, ...
				if(++throwFrame % 2 == 0)
				{
					renderer.setFrame(throwAnim);
					throwAnim++;
					if(++throwStep == 3)
					{
						throwStep = 0;
						throwAnim -= 3;
					}
				}
				((Sprite)renderer).x = (((Sprite)renderer).x << 7) + velX >> 7;
				((Sprite)renderer).y = (((Sprite)renderer).y << 7) + velY >> 7;
				renderer.setDrawPoint(offsetX, offsetY);
			}
			renderer.paintSwing(g, x + offsetX, y + offsetY, direction);
			// The renderer's direction is set back to ours only for 0 or 2.
			if(++stateTimer == 42)
			{
				((Sprite)renderer).visible = false;
				if(direction == 0 || direction == 2)
					((Sprite)renderer).direction = direction;
				startGuard((byte)0);
				target = null;
				targetDistance = 1000;
			}
			break;

		// Death fall: health zeroed, sinking at 3 up to 10 pixels a tick until footing; after 50
		// ticks either revival with shopOwned[1] or game over with game.mode 17.
		case 17:
			if(prevState != 15)
			{
				prevState = 15;
				stateTimer = 0;
				stateCounter = 0;
				vertVel = 3;
				frame = 22;
				health = 0;
				((Sprite)renderer).visible = false;
			}
			if(++stateCounter == 50)
			{
				if(game.shopOwned[1])
				{
					y = -frameHeight;
					// search leftwards for a column with ground to land on
					do
					{
						// A column is done if there is footing at the current y; otherwise y walks
						// down 10 at a time to the screen height, and a column without footing
						// moves the search 10 pixels left.
						if(TileCollisionUtil.checkLandingOnPlatform(x, y, this))
							break;
						for(; y < HaloCanvas.screenHeight && !TileCollisionUtil.checkLandingOnPlatform(x, y, this); y += 10);
						if(!TileCollisionUtil.checkLandingOnPlatform(x, y, this))
						{
							y = -frameHeight;
							x -= 10;
						}
					} while(true);
					// Only the column is kept: y is reset so state 18 drops the player in from
					// above, and x is clamped to the left edge.
					if(x < 0)
						x = 0;
					y = -frameHeight;
					health = maxHealth;
					direction = 0;
					facingLeft = false;
					state = 18;
				} else
				{
					game.enterGameOver();
					game.mode = 17;
				}
			}
			if(!TileCollisionUtil.checkLandingOnPlatform(x, y, this))
			{
				y += vertVel;
				if(vertVel < 10)
					vertVel++;
			}
			setOffset(x + offsetX, y + offsetY);
			break;

		// Drop-in starts at 20 pixels a tick, slowing by one every second falling tick down to 15
		// (20, 20, 19, 19, ... 15).
		case 18:
			if(prevState != 16)
			{
				prevState = 16;
				stateTimer = 0;
				vertVel = 20;
				frame = 23;
				stateCounter = 0;
			}
			if(!TileCollisionUtil.checkLandingOnPlatform(x, y, this))
			{
				y += vertVel;
				if(++stateCounter % 2 == 0 && vertVel > 15)
					vertVel--;
			} else
			if(++stateTimer == 1)
			{
				// Once footing is found: frame 24 on the first grounded tick, then standing with
				// the blink invulnerability on the next.
				frame = 24;
			} else
			if(stateTimer == 2)
			{
				state = 0;
				invulnerable = true;
			}
			setOffset(x + offsetX, y + offsetY);
			break;

		// Instant death: after 20 ticks the same revival search as state 17, with the column then
		// moved one frame width further left, or game over.
		case 19:
			if(prevState != 17)
			{
				prevState = 17;
				stateTimer = 0;
				stateCounter = 0;
				health = 0;
			}
			if(++stateTimer == 20)
				if(game.shopOwned[1])
				{
					y = -frameHeight;
					// search leftwards for a column with ground to land on
					do
					{
						if(TileCollisionUtil.checkLandingOnPlatform(x, y, this))
							break;
						for(; y < HaloCanvas.screenHeight && !TileCollisionUtil.checkLandingOnPlatform(x, y, this); y += 10);
						if(!TileCollisionUtil.checkLandingOnPlatform(x, y, this))
						{
							y = -frameHeight;
							x -= 10;
						}
					} while(true);
					x -= frameWidth;
					if(x < 0)
						x = 0;
					y = -frameHeight;
					health = maxHealth;
					direction = 0;
					facingLeft = false;
					state = 18;
				} else
				{
					game.enterGameOver();
				}
			break;

		// Other half of the state 14 pair; restoreFacing ends it.
		case 20:
			if(++stateTimer % 3 == 0)
			{
				state = 14;
				cycleFrame();
				renderer.cycleState();
			}
			restoreFacing();
			renderer.setBoundsNoFlip(x, y, offsetX, offsetY);
			break;

		// A hold inside the roll: entered from 15 at tick 28, it returns at 33; entered again at
		// 38, it stays until animateDrop ends the roll at 43. prevState stays 13, so state 15
		// resumes without setup.
		case 21:
			if(stateTimer == 33)
				state = 15;
			animateDrop();
			setOffset(x + offsetX, y + offsetY);
			renderer.setBounds(x, y, offsetX, offsetY);
			break;
		}
		// While invulnerable the sprite is drawn only every second tick, and the flag clears after
		// 35 ticks.
		if(invulnerable)
		{
			if(++blinkPhase == 2)
			{
				paint(g);
				blinkPhase = 0;
			}
			if(++invulnTimer == 35)
			{
				invulnTimer = 0;
				blinkPhase = 0;
				invulnerable = false;
			}
		} else
		{
			paint(g);
		}
		renderer.paintSword(g);
	}

	/**
	 * Begins recovery fall state 12, which leads to state 11 and then state 10.
	 */
	public final void startRecovery()
	{
		state = 12;
	}

	/**
	 * Toggles frame 0 and 1 every 11 ticks: the post-increment compares the old value, so
	 * stateTimer runs 0 to 10 before wrapping.
	 */
	private void animateIdle()
	{
		if(prevState != 0)
		{
			prevState = 0;
			frame = 0;
		}
		if(stateTimer++ == 10)
		{
			stateTimer = 0;
			frame ^= 1;
		}
	}

	/**
	 * During a thrust, startSwing also restores cameraSpeed 3 and the key1 lock before the exit
	 * walk.
	 */
	public final void startVictory()
	{
		if(state == 7)
		{
			startSwing((byte)9);
		} else
		{
			state = 9;
		}
	}

	/**
	 * Caps the result at maxHealth.
	 */
	public final void addHealth(int amount)
	{
		health += amount;
		if(health > maxHealth)
			health = maxHealth;
	}

	/**
	 * Roll tail shared by states 15 and 21: increments stateTimer, swaps renderer frames 17 and 18
	 * every third tick from tick 24 to 42, and at 43 hides the renderer and returns to standing
	 * through startRoll, which starts the 30-tick roll refill.
	 */
	private void animateDrop()
	{
		if(++stateTimer > 23 && stateTimer < 43)
		{
			if(++swipeCounter % 3 == 0)
			{
				renderer.setFrame(((Sprite)renderer).frame != 17 ? 17 : 18);
				return;
			}
		} else
		if(stateTimer == 43)
		{
			((Sprite)renderer).visible = false;
			startRoll((byte)0);
		}
	}

	/**
	 * Ends the 14 and 20 pair when key9 is up or at tick 25, restoring both saved facings and
	 * dropping into state 2 with vertVel 0 through startHurt.
	 */
	private void restoreFacing()
	{
		if(!HaloCanvas.key9Held || stateTimer == 25)
		{
			((Sprite)renderer).visible = false;
			direction = savedDir;
			((Sprite)renderer).direction = savedOtherDir;
			startHurt((byte)2);
			vertVel = 0;
		}
	}

	/**
	 * Rotates 0 to 2 to 5 and back to 0; any other direction is left as is.
	 */
	private void cycleFrame()
	{
		switch(direction)
		{
		case 0:
			direction = 2;
			return;

		case 2:
			direction = 5;
			return;

		case 5:
			direction = 0;
			return;
		}
	}

	/**
	 * Contact damage, ignored while invulnerable, in states 9 to 12, 17, 18 or 19, or if the
	 * target is dead. A hit forces knockback, records the hitter's right edge, takes 3 plus
	 * randomInt(2) health and adds the same to game.rank; a type 2 target also explodes at our
	 * right-bottom corner and is reset.
	 */
	public final void attack(BaseSprite targetSprite)
	{
		if(invulnerable || state == 17 || state == 19 || state == 9 || state == 11 || state == 12 || state == 18 || state == 10 || targetSprite.isDead())
			return;
		if(collidesWith(targetSprite))
		{
			state = 8;
			invulnerable = true;
			hitDistance = targetSprite.getRight();
			hitPower = (byte)(3 + TileCollisionUtil.randomInt(2));
			switch(targetSprite.type)
			{
			case 2:
				targetSprite.effect = game.particlePool.acquire();
				targetSprite.effect.startExplosion(getRight(), getBottom());
				targetSprite.die();
				targetSprite.reset();
				break;
			}
			health -= hitPower;
			game.rank += hitPower;
		}
		// Checked even without a collision.
		if(health <= 0)
			state = 17;
	}

	/**
	 * True only while the renderer is visible and its frame rectangle overlaps the box; the four
	 * values go to rectsOverlap's second rectangle unchanged.
	 */
	public final boolean overlaps(int left, int top, int right, int bottom)
	{
		if(!((Sprite)renderer).visible)
			return false;
		else
			return TileCollisionUtil.rectsOverlap(((Sprite)renderer).x, ((Sprite)renderer).y, ((Sprite)renderer).frameWidth, ((Sprite)renderer).frameHeight, left, top, right, bottom);
	}

	/**
	 * Fixed 3 damage and knockback when the box overlaps our full frame; ignored while
	 * invulnerable or in exit state 9.
	 */
	public final void checkHitbox(int boxX, int boxY, int boxW, int boxH)
	{
		if(invulnerable || state == 9)
			return;
		if(TileCollisionUtil.rectsOverlap(x, y, frameWidth, frameHeight, boxX, boxY, boxW, boxH))
		{
			invulnerable = true;
			state = 8;
			health -= 3;
		}
	}

	/**
	 * Returns whether the attack box hits our frame and also keeps it in hitLanded. A hit costs 2
	 * plus randomInt(5) health, or 5 plus randomInt(4) from an attacker of type 100, and starts
	 * knockback.
	 */
	public final boolean checkHitTarget(BaseSprite attacker, int attackBoxX, int attackBoxY, int attackBoxW, int attackBoxH)
	{
		if(invulnerable || state == 9 || state == 19 || state == 17)
		{
			return false;
		} else
		{
			hitLanded = TileCollisionUtil.rectsOverlap(x, y, frameWidth, frameHeight, attackBoxX, attackBoxY, attackBoxW, attackBoxH);
			if(hitLanded)
			{
				invulnerable = true;
				state = 8;
				hitPower = (byte)(2 + TileCollisionUtil.randomInt(5));
				switch(attacker.type)
				{
				case 100:
					hitPower = (byte)(5 + TileCollisionUtil.randomInt(4));
					break;
				}
				health -= hitPower;
			}
			return hitLanded;
		}
	}

	/**
	 * Ends a fire action: sets actionQueued so a later fire release frees queueAction, and sets
	 * jumpQueued while fire is held, so holding it does not restart the combo.
	 */
	private void enterState(byte newState)
	{
		state = newState;
		stateTimer = 0;
		actionQueued = true;
		if(!HaloCanvas.fireHeld)
		{
			jumpQueued = false;
		} else
		{
			jumpQueued = true;
		}
	}

	/**
	 * Starts a fire action unless the press lock is set; clearing actionQueued keeps the lock
	 * until the action ends through enterState.
	 */
	private void queueAction(byte newAction)
	{
		if(jumpQueued)
		{
			return;
		} else
		{
			jumpQueued = true;
			actionQueued = false;
			state = newAction;
			return;
		}
	}

	/**
	 * Ends the state 16 throw: zeroes dashTimer and locks tryDash while key9 is still held.
	 */
	private void startGuard(byte newState)
	{
		state = newState;
		stateTimer = 0;
		guardQueued = true;
		if(!HaloCanvas.key9Held)
		{
			guardFlag = false;
		} else
		{
			guardFlag = true;
		}
		dashTimer = 0;
	}

	/**
	 * Needs shopOwned[4], key9 released since the last use and dashTimer full at 50.
	 */
	private void tryDash(byte newAction)
	{
		if(!game.shopOwned[4])
			return;
		if(!guardFlag && dashTimer > 49)
		{
			guardFlag = true;
			guardQueued = false;
			state = newAction;
		}
	}

	/**
	 * Ends a roll: zeroes rollTimer and locks tryRoll while key9 is still held.
	 */
	private void startRoll(byte newState)
	{
		state = newState;
		stateTimer = 0;
		rollQueued = true;
		if(!HaloCanvas.key9Held)
		{
			rollFlag = false;
		} else
		{
			rollFlag = true;
		}
		rollTimer = 0;
	}

	/**
	 * Needs shopOwned[6], key9 released since the last roll and rollTimer full at 30.
	 */
	private void tryRoll(byte newAction)
	{
		if(!game.shopOwned[6])
			return;
		if(!rollFlag && rollTimer > 29)
		{
			rollFlag = true;
			rollQueued = false;
			state = newAction;
		}
	}

	/**
	 * Ends key9 actions 13 and 14 and the knockback out of them: zeroes guardTimer and locks
	 * tryHit while key9 is still held.
	 */
	private void startHurt(byte newState)
	{
		state = newState;
		stateTimer = 0;
		hurtQueued = true;
		if(!HaloCanvas.key9Held)
		{
			hurtFlag = false;
		} else
		{
			hurtFlag = true;
		}
		guardTimer = 0;
	}

	/**
	 * Action 13 needs shopOwned[3] and a full guardTimer; action 14 needs shopOwned[5] and
	 * canSwing but no refill; both need key9 released since the last use. Other values do nothing.
	 */
	private void tryHit(byte newAction)
	{
		if(newAction == 13)
		{
			if(!game.shopOwned[3])
				return;
			if(!hurtFlag && guardTimer > 49)
			{
				hurtFlag = true;
				hurtQueued = false;
				state = newAction;
			}
		} else
		if(newAction == 14 && canSwing)
		{
			if(!game.shopOwned[5])
				return;
			if(!hurtFlag)
			{
				hurtFlag = true;
				hurtQueued = false;
				state = newAction;
			}
		}
	}

	/**
	 * Ends a thrust: locks tryThrust while key1 is still held and returns cameraSpeed to 3.
	 */
	private void startSwing(byte newState)
	{
		state = newState;
		stateTimer = 0;
		attackQueued = true;
		if(!HaloCanvas.key1Held)
		{
			dashQueued = false;
		} else
		{
			dashQueued = true;
		}
		game.cameraSpeed = 3;
	}

	/**
	 * Starts the thrust in the current facing and raises cameraSpeed to 6; refused until key1 has
	 * been released after the last thrust.
	 */
	private void tryThrust(byte newAction)
	{
		if(dashQueued)
		{
			return;
		} else
		{
			dashQueued = true;
			attackQueued = false;
			thrustLeft = direction == 2;
			state = newAction;
			game.cameraSpeed = 6;
			return;
		}
	}

	/**
	 * Starts a fall in state 2 at 5 pixels on the first tick.
	 */
	private void startFalling()
	{
		vertVel = -5;
		state = 2;
	}

	/**
	 * Steps through seq one entry every tickDelay ticks, wrapping at its end; animInit must be
	 * cleared to restart from seq[0].
	 */
	private void animate(int tickDelay, byte seq[])
	{
		if(!animInit)
		{
			animInit = true;
			stateTimer = 0;
			comboIndex = 0;
			frame = seq[0];
		}
		if(++stateTimer == tickDelay)
		{
			stateTimer = 0;
			if(++comboIndex == seq.length)
				comboIndex = 0;
			frame = seq[comboIndex];
		}
	}
}
