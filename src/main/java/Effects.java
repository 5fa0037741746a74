/*
 * Plays one short pooled visual effect at a time: three sprite animations (colef, injured, item)
 * or an explosion made of a five-frame sprite plus ten square particles. A start method arms a
 * kind only while none of the four flags is set, so one object runs a single effect at a time.
 * render is called each frame with a camera offset (i, j). Each draw method advances its own tick,
 * picks the frame's source x in the shared sheet, draws it, and on its last tick clears its flag
 * and hands the object back to owner.particlePool. trySpawn can also start explosions by itself at
 * random screen points after a random number of calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects
{
    public int injuredTick;
    public int colefHeight;
    public int frameWidth;
    public int halfWidth, halfHeight;
     public int colefWidth;
    public int colefHalfWidth, colefHalfHeight;
    public int frameHeight;
    public int colefSrcX;
    public int itemTick, injuredSrcX;
    public Effects nextEffect,  previousEffect;
    public HaloCanvas owner;
    public int colefTick;
    public int explosionTick;
    /**
     * Top-left of the explosion frame in world coordinates; the draw adds the camera offset.
     */
    private int explosionX, explosionY;
    public int explosionSrcX;
    private int colefX, colefY;
    public int itemX, itemY, injuredX, injuredY;
     /**
      * Subtracted from the start point of item and injured effects; for the 12 px item frame, 6 is
      * half its size, so that frame is centred on the point.
      */
     public int offset;
    /**
     * Passed as the drawRegion transform of the colef frame: 0 draws it as stored, and 5 is the
     * MIDP rotation by 90 degrees.
     */
    public int colefOffset;
    public int deltaX;
    public int deltaY;

    public boolean movingRight; // moving right
    public boolean movingDown;  // moving down

    /**
     * One index per explosion particle. particleVy is upward speed in px per tick, and
     * particleStartVy keeps its first value, whose sign picks the arc in updateParticles.
     */
    public int particleX[], particleY[], particleStartVy[], particleVx[], particleVy[], particleAge[], particleLife[];
    public int colefKind;
    /**
     * 0 or 1; picks the first source column of the colef strip, 0 or 98.
     */
    public byte colefSide;
    public int itemSrcX;
    public int spawnCounter;
    /**
     * Eligible trySpawn calls to wait before the next automatic explosion; spawnCounter counts
     * them.
     */
    public int burstCount;
    public int spawnX, spawnY;

    public boolean explosionActive,  colefActive, injuredActive, itemActive;

    public  static Image effectsImage, colefImage;
    /**
     * A single size shared by all ten particles, so a milestone reached by one particle also
     * resizes those drawn after it in the same pass and in later passes.
     */
    public int particleSize;
    /**
     * kEffectHeight minus 3, that is 12, is the square size of item frames; injured frames are 16
     * by 15.
     */
    private static final int kEffectHeight = 15, kEffectWidth = 16;

    public int lastSpawnY, lastSpawnX;
    /**
     * Particles past their last age; the explosion ends when this reaches 10.
     */
    public int deadParticles;

    /**
     * The particle arrays hold 10 entries, which every loop over them assumes. halfWidth 16 and
     * halfHeight 15 centre the explosion frame; colefHalfWidth 24 and colefHalfHeight 8 centre the
     * colef frame.
     */
    public Effects(HaloCanvas gameCanvas)
    {        

        owner = gameCanvas;
        frameWidth = 32;
        frameHeight = 30;
        colefWidth = 49;
        colefHeight = 16;
        particleX = new int[10];
        particleY = new int[10];
        particleStartVy = new int[10];
        particleVx = new int[10];
        particleVy = new int[10];
        particleAge= new int[10];
        particleLife = new int[10];
        halfWidth = frameWidth >> 1;
        halfHeight = frameHeight >> 1;
        colefHalfWidth = colefWidth >> 1;
        colefHalfHeight = colefHeight >> 1;
        offset = 6;


    }

    /**
     * Draws every flagged effect shifted by the camera offset (i, j). Any exception from a draw is
     * caught and printed, so a failed frame does not escape this method.
     */
    public final void render(Graphics g, int i, int j)
    {

        try
        {


            if (colefActive)
                drawColef(g, i, j);
            if (explosionActive)
                drawExplosion(g, i, j);
            if (injuredActive)
                drawInjured(g, i, j);
            if (itemActive)
                drawItem(g, i, j);
        } catch (Exception ex)
        {
            System.out.println("advance class Explosion");
        }
    }



    /**
     * Each call is one tick. Ticks 1, 5 and 9 switch to source x 192, 204 and 216, so the frames
     * last 4, 4 and 2 ticks. Tick 11 ends the effect without drawing, which gives 10 drawn ticks.
     */
    private void drawItem(Graphics g, int i, int j)
    {
        if (!itemActive)
            return;
        ++itemTick;

        if (itemTick == 1)
        {
            itemSrcX = 192;
        }
        else if (itemTick == 5)
        {
            itemSrcX = 204;
        }

        else if (itemTick == 9)
        {
            itemSrcX = 216;
        }

        else if (itemTick == 11)
        {
            itemActive = false;
            // The release happens on the call after the last draw, and the return keeps the
            // released object from drawing.
            owner.particlePool.release(Effects.this);

            return;
        }
            try
            {
                if (itemTick < 11 )
                g.drawRegion(effectsImage,itemSrcX,0,kEffectHeight - 3,kEffectHeight - 3,0, itemX + i,itemY + j, 0);
               
            }

            catch (Exception ex)
            {
                System.out.println("advance get item effect" + ex);
            }


    }


     /**
      * Centres a 12 px item frame on (xpos, ypos), unless any effect of this object is running.
      * itemSrcX is set to 0 here, but drawItem sets 192 before its first draw because the tick is
      * incremented first.
      */
     public final void startItem(int xpos, int ypos)
    {
        if (colefActive || injuredActive || itemActive || explosionActive)
            return;

        itemTick = 0;
        itemSrcX = 0;
        itemX = xpos - offset;
        itemY = ypos - offset;
        itemActive= true;
    }

    /**
     * Same timing as drawItem, but with 16 by 15 frames at source x 160, 176, then 160 again. The
     * first frame therefore shows on ticks 1 to 4 and again on 9 to 10.
     */
    private void drawInjured(Graphics g, int i, int j)
    {
        if (!injuredActive)
            return;
        ++injuredTick;

        if (injuredTick == 1)
        {
            injuredSrcX = 160;
        }
        else if (injuredTick == 5)
        {
            injuredSrcX = 176;
        }

        else if (injuredTick == 9)
        {
            injuredSrcX = 160;
        }

        else if (injuredTick == 11)
        {
            injuredActive = false;
            owner.particlePool.release(Effects.this);

            return;
        }

        try
        {

            if (injuredTick < 11 )
                g.drawRegion(effectsImage,injuredSrcX,0,kEffectWidth,kEffectHeight,0, injuredX + i,injuredY + j, 0);

        } 
        catch (Exception ex)
        {
            System.out.println("advance injured effect" + ex);
        } 


    }

    /**
     * Arms the injured effect at the point moved up and left by offset, unless any effect is
     * running.
     */
    public final void startInjured(int xpos, int ypos)
    {
        if (colefActive || injuredActive || itemActive || explosionActive)
            return;

        injuredTick = 0;
        injuredSrcX = 0;
        injuredX = xpos - offset;
        injuredY = ypos - offset;
        injuredActive = true;

    }


    /**
     * Frames are drawn on ticks 1 to 5. At tick 4 the source moves one 49 px frame right. Tick 6
     * clears the effect, resets the transform and releases the object.
     */
    private void drawColef(Graphics g, int i, int j)
    {
        if (!colefActive)
            return;
        ++colefTick;

        if (colefTick == 4)
        {
            // Side 0 starts at 0 and goes to 49; side 1 starts at 98, so any non-zero start goes
            // to 147.
            if (colefSrcX == 0)
                colefSrcX = 49;
            else  if (colefSrcX != 0)
                colefSrcX = 147;
        }
        else if (colefTick == 6)
        {

            colefOffset = 0;

                colefActive = false;
                owner.particlePool.release(Effects.this);


            return;
        }
       try
        {
            if (colefTick < 6 )
            g.drawRegion(colefImage,colefSrcX,0,colefWidth,colefHeight,colefOffset, colefX + i,colefY + j, 0);
        } catch (Exception ex)
        {
            System.out.println("advance colef" + ex);
        }

    }

       /**
        * Places a 49 by 16 colef frame at a corner of baseSprite. The corner is chosen by where
        * (xpos, ypos) lies relative to (enemyX, enemyY), and a random kind picks the side and the
        * rotation.
        */
       public final void startColef(BaseSprite baseSprite, int xpos, int ypos, int enemyX, int enemyY)
    {
        if (colefActive || injuredActive || itemActive || explosionActive)
            return;

      
                // Each of the four kinds pairs a side (0 or 1) with a transform (0 or 5).
                colefKind = TileCollisionUtil.randomInt(4);

               if (colefKind == 0)
               {
                    colefOffset = 0;
                    colefSide = 0;
               }
               else if (colefKind == 1)
                {
                    colefOffset = 0;
                    colefSide = 1;           
               }
                else if (colefKind == 2)
                {
                    colefOffset = 5;
                    colefSide = 0;
                }
               else if (colefKind == 3)
                {
                  colefOffset = 5;
                  colefSide = 1;                   
               }

                colefTick = 0;

                if (colefSide == 0)
                    colefSrcX = 0;
                else if (colefSide == 1)
                    colefSrcX = 98;

                // A zero delta counts as not moving right and not moving down.
                deltaX = xpos - enemyX;
                deltaY = ypos - enemyY;
                movingRight = deltaX > 0;
                movingDown = deltaY > 0;

                if (!movingDown)
                {
                    colefX = xpos - colefHalfWidth;
                    colefY = baseSprite.y + baseSprite.frameHeight - colefHalfHeight;
                }
                else
                {
                    colefX = xpos - colefHalfWidth;
                    colefY = baseSprite.y - colefHalfHeight;
                }
                if (!movingRight)
                {
                    colefX = baseSprite.x + baseSprite.frameWidth - colefHalfWidth;
                    colefY = ypos - colefHalfHeight;
                }
                else
                {
                    colefX = baseSprite.x - colefHalfWidth;
                    colefY = ypos - colefHalfHeight;
                }
                // The corner comes from both flags. Not moving right uses the sprite's right edge
                // and moving right its left edge; not moving down uses its bottom edge and moving
                // down its top edge. Example: a sprite at (100, 50) with a 32 by 32 frame, moving
                // neither way, gives colefX = 100 + 32 - 24 = 108 and colefY = 50 + 32 - 8 = 74.
                if (!movingDown &&  !movingRight)
                {
                    colefX = baseSprite.x + baseSprite.frameWidth - colefHalfWidth;
                    colefY = baseSprite.y + baseSprite.frameHeight - colefHalfHeight;
                }
                else if (!movingDown &&  movingRight)
                {
                    colefX = baseSprite.x - colefHalfWidth;
                    colefY = baseSprite.y + baseSprite.frameHeight - colefHalfHeight;
                }
                if (movingDown &&  !movingRight)
                {
                    colefX = baseSprite.x + baseSprite.frameWidth - colefHalfWidth;
                    colefY = baseSprite.y - colefHalfHeight;
                }
                else if (movingDown &&  movingRight)
                {
                    colefX = baseSprite.x - colefHalfWidth;
                    colefY = baseSprite.y - colefHalfHeight;
                }

                // Rotated kinds moving right are shifted 25 px to the right.
                if (colefOffset!= 0 &&  movingRight)
                    colefX += 25;
                            colefActive =true;

        }

    /**
     * Frames advance every two ticks, from source x 0, 32, 64, 96 and 128 at ticks 1, 3, 5, 7 and
     * 9, and are drawn 32 by 30 up to tick 10. Particles keep updating on every call after that,
     * and only the particles end the effect.
     */
    private void drawExplosion(Graphics g, int i, int j)
    {
        if (!explosionActive)
            return;

        ++explosionTick;

         if (explosionTick == 1)
        {
          explosionSrcX = 0;
        }
        else if (explosionTick == 3)
        {
           explosionSrcX = 32;
        }

         else if (explosionTick == 5)
        {
          explosionSrcX = 64;
        }

         else if (explosionTick == 7)
        {
           explosionSrcX = 96;
        }

        else if (explosionTick == 9)
        {
           explosionSrcX = 128;
        }

      
        try
        {

            if (explosionTick < 11)
            g.drawRegion(effectsImage,explosionSrcX,0,frameWidth,frameHeight,0, explosionX + i,explosionY + j, 0);
            
        } catch (Exception ex)
        {
            System.out.println("advance explosion" + ex);
        }
         updateParticles(g, i, j);

    }

     private void updateParticles(Graphics g, int i, int j)
    {
         // Runs the indexes 9 down to 0.
         for (int loop = 10; --loop >= 0;)
        {

            particleX[loop] += particleVx[loop]; // current position + velocity
            particleY[loop] -= particleVy[loop]; // current position - velocity

            // A particle launched upward loses 1 of vy per tick, so it rises, stops, then falls at
            // up to 7 px per tick. A particle launched downward moves vy toward -2, so its fall
            // slows to a steady 2 px per tick. Example: start vy 5 moves up 5, 4, 3, 2, 1, then 0,
            // then down 1 up to 7.
            if (particleStartVy[loop] > 0)
            {
                if (particleVy[loop] > -7)
                    particleVy[loop]--;
            }
            else
            {
                if (particleVy[loop] < -2)
                    particleVy[loop]++;
            }


            ++particleAge[loop];

            // Size milestones: 5 at age 1, 3 at life, 2 at life + 6, and 1 at life + 10. At life +
            // 14 the particle counts as dead exactly once, because its age passes each value only
            // once. With life 3 these are ages 3, 9, 13 and 17.
            if (particleAge[loop] == 1)
            {
                particleSize = 5;
            }
            else if (particleAge[loop] == particleLife[loop])
            {
                particleSize = 3;
            }
            else if (particleAge[loop] == particleLife[loop] + 6)
            {
                particleSize = 2;
            }
            else if (particleAge[loop] == particleLife[loop] + 10)
            {
                particleSize = 1;
            }
            else if (particleAge[loop] == particleLife[loop] + 14)
            {
                deadParticles++;

                if (deadParticles == 10)
                {
                    explosionActive = false;
                    // The tenth dead particle ends the explosion and returns the object to the
                    // pool, but the loop still finishes this pass.
                    owner.particlePool.release(this);

                }
            }

            // A dead particle is no longer drawn, but its position and age keep advancing until
            // the explosion ends.
            if (particleAge[loop] < particleLife[loop] + 14)
            {

                g.setColor(255, 120, 60);
                g.fillRect(particleX[loop] + i, particleY[loop] + j, particleSize, particleSize);
            }


        }
    }


    /**
     * Same steps as drawExplosion but without the exception guard. It advances the same tick and
     * particles, so each call to either method is one animation step.
     */
    public final void renderExplosion(Graphics g, int i, int j)
    {
        if (!explosionActive)
            return;

        ++explosionTick;

         if (explosionTick == 1)
        {
          explosionSrcX = 0;
        }
        else if (explosionTick == 3)
        {
           explosionSrcX = 32;
        }

         else if (explosionTick == 5)
        {
          explosionSrcX = 64;
        }

         else if (explosionTick == 7)
        {
           explosionSrcX = 96;
        }

        else if (explosionTick == 9)
        {
           explosionSrcX = 128;
        }

      
            if (explosionTick < 11)
            g.drawRegion(effectsImage,explosionSrcX,0,frameWidth,frameHeight,0, explosionX + i,explosionY + j, 0);

         updateParticles(g, i, j);


    }


    /**
     * Does nothing while any effect runs or while an explosion's particles are only partly dead.
     * The first counted call draws burstCount from randomInt(10), raised to 2 if lower. The call
     * that brings spawnCounter up to burstCount starts an explosion and restarts the count.
     * Example: burstCount 4 means the 4th eligible call fires.
     */
    public final void trySpawn(int i, int j)
    {
        if ((explosionTick != 0 && deadParticles != 0 &&  deadParticles!= 10) ||  explosionActive || injuredActive || itemActive || colefActive)
            return;

       explosionTick = 0;

        ++spawnCounter;

        if (spawnCounter ==1)
        {
            burstCount = TileCollisionUtil.randomInt(10);
            if (burstCount < 2)
            {
                burstCount = 2;
                return;
            }
        }
        else
        if (spawnCounter == burstCount)
        {
            spawnCounter = 0;
            spawnX = TileCollisionUtil.randomInt(HaloCanvas.screenWidth);
            // A new point must differ from the last one on each axis; the draw repeats until it
            // does.
            while (spawnX == lastSpawnX)
                spawnX = TileCollisionUtil.randomInt(HaloCanvas.screenWidth);

            lastSpawnX = spawnX;
            spawnY = TileCollisionUtil.randomInt(HaloCanvas.screenHeight);
            while (spawnY == lastSpawnY)
                spawnY = TileCollisionUtil.randomInt(HaloCanvas.screenHeight);

            lastSpawnY = spawnY;
            // Subtracting the camera offset turns the screen point into world coordinates, because
            // drawing adds the offset back.
            startExplosion(spawnX - i, spawnY - j);
        }

    }


     /**
      * Starts the explosion at (xpos, ypos) unless any effect is running. The sprite is centred on
      * that point, and all ten particles start there.
      */
     public final void startExplosion(int xpos, int ypos)
    {
        if (explosionActive || injuredActive || itemActive || colefActive)
            return;

       explosionTick = 0;
       explosionX = xpos - halfWidth;
       explosionY = ypos - halfHeight;
       explosionActive = true;

             for (int loop = 10; --loop >= 0;)
             {
                 particleX[loop] = xpos;
                 particleY[loop] = ypos;
                 // Horizontal speed is 2 plus randomInt(4) with a random sign. Vertical start
                 // speed is 4 plus randomInt(4) with a random sign, and that sign picks the arc in
                 // updateParticles.
                 particleVx[loop] = (TileCollisionUtil.randomInt(2) == 0 ? 2 + TileCollisionUtil.randomInt(4) : -(2 + TileCollisionUtil.randomInt(4)));
                 particleStartVy[loop] = (TileCollisionUtil.randomInt(2) == 0 ? 4 + TileCollisionUtil.randomInt(4) : -(4 + TileCollisionUtil.randomInt(4)));
                 particleVy[loop] = particleStartVy[loop];
                 // The age at which a particle first shrinks; it dies 14 ticks later.
                 particleLife[loop] = 2 + TileCollisionUtil.randomInt(3);
                 particleAge[loop] = 0;

             }
             
             // Reset so the dead count starts fresh for this explosion.
             deadParticles = 0;


    }


}
