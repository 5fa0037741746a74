/*
 * Answers collision queries for sprites moving over a byte tile map of 16-pixel cells, and draws
 * text from a single-row glyph strip. bindLevel must run before any check: it stores the level
 * whose mapData and map size every check reads, plus the screen size used by the view tests. Each
 * check turns a pixel edge into a column or row with >> 4 and reads mapData at row * levelCols +
 * col. It then either reports a hit or also moves the sprite flush against the blocking cell.
 * Intermediate values live in shared static fields that each call overwrites, and all text drawing
 * passes through currentText and drawGlyphs, with loadHelpTexts followed by wrapHelpTexts
 * preparing the help pages.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile-map collision checks, screen-bounds tests and the bitmap font renderer.
// Tiles 0..19 block from every side, tiles up to 39 can also be stood on.
public final class TileCollisionUtil {
   /**
    * Glyph strip that drawGlyphs reads at source y 0; it must be assigned before any draw call,
    * since nothing here loads it.
    */
   public static Image fontImage;
   /**
    * Scratch for distanceBetween, holding differences already multiplied by 128.
    */
   public static int deltaX;
   public static int deltaY;
   /**
    * Last map cell a check read; most collision methods overwrite it, so it only reflects the most
    * recent call.
    */
   public static int tileValue;
   public static int tileFootLeft;
   public static int tileSide;
   public static int heightLen;
   public static int widthLen;
   public static int tileCol;
   public static int tileRowTop;
   public static int tileRowBottom;
   public static int tileRow;
   /**
    * Set by the landing checks when the left, middle or right foot column holds a cell in
    * -21..-24.
    */
   public static boolean slopeFlagA;
   public static boolean slopeFlagB;
   public static boolean slopeFlagC;
   public static int tileFootMid;
   public static int tileFootRight;
   public static int colLeft;
   public static int colMid;
   public static int colRight;
   /**
    * Scratch for chooseDirection, read afterwards by getDiagonalGap and isHorizontalDominant.
    */
   public static int targetX;
   public static int targetY;
   public static int playerX;
   public static int playerY;
   public static Random random = new Random();
   public static int loopIndex;
   public static int shiftTemp;
   public static int distance;
   /**
    * Level whose map every check reads; set only by bindLevel.
    */
   private static HaloCanvas level;
   /**
    * Row stride for indexing mapData; levelRowsMax and levelColsMax are the last valid row and
    * column.
    */
   public static int levelCols;
   public static int levelRowsMax;
   public static int levelColsMax;
   /**
    * When 1, the player left-wall checks also clamp x to wallLimitX; bindLevel resets it to 0.
    */
   public static byte levelMode;
   public static int wallLimitX;
   /**
    * Screen size copied in bindLevel; viewHeight also decides when a sprite has fallen out of the
    * level.
    */
   public static int viewWidth;
   public static int viewHeight;
   /**
    * Edges stored by setViewBounds and read by isInView.
    */
   public static int viewLeft;
   public static int viewTop;
   public static int viewRight;
   public static int viewBottom;
   /**
    * helpLines holds the raw help buffers before wrapping; helpTexts holds the finished pages that
    * drawHelpText reads.
    */
   public static StringBuffer[] helpLines;
   public static String[] helpTexts;
   /**
    * Read by drawLabel and drawButtonLabel; an embedded newline starts a new line, so one entry
    * can hold a whole menu.
    */
   public static String[] labels = new String[]{"điều khiển\nnội dung\ntác giả", "chi tiết\nlưu game\ncấu hình\nthoát", "lưu game", "chơi tiếp", "menu", "đã mua", "chưa có", "tổng kết", "tiền\ntổng tiền\ntiêu diệt\nhoàn tất\nxếp hạng", "thua mất rồi", "chơi lại\nthoát", "thể lực: ", "tiền: ", "màn chơi", "còn trống", "đã lưu", "slot auto", "slot 1", "slot 2", "quang đao\n"};
   /**
    * Each row holds name, price, description and requirement in that order; drawItemText picks one
    * by field index, and field 1 is the price.
    */
   public static String[][] shopItems = new String[][]{{"health pot", "2000", "lưu trữ máu", "cần: chip pot"}, {"respawn", "3500", "hồi sinh 1 lần", "cần: chip respawn"}, {"shoes", "5000", "nhảy 2 lần", "cần: chip shoes"}, {"halo fire", "9000", "kiếm hỏa công", "cần: chip halo fire,\ndiệt trùm fire"}, {"halo fanel", "7000", "kiếm phi vân", "cần: chip fannel,\ndiệt trùm fannel"}, {"halo lazer", "7000", "kiếm laze", "cần: chip lazer,\ndiệt trùm lazer"}, {"halo bolt", "9000", "kiếm sấm sét", "cần: chip bolt,\ndiệt trùm bolt"}, {"halo xxx", "9999", "kiếm xxx", "cần: chip xxx,\ndiệt hết trùm"}};
   /**
    * Scratch shared by wrapHelpTexts and drawGlyphs while they walk a string.
    */
   public static int charIndex;
   public static int glyphIndex;
   public static char currentChar;
   public static int lineWidth;
   public static int lineMaxWidth;
   public static StringBuffer currentLine;
   public static String currentText;
   public static int drawStartX;
   public static int glyphSrcX;
   public static int glyphWidth;
   public static int glyphHeight;
   // {source x in the font image, glyph width}
   private static final int[][] glyphTable = new int[][]{{0, 7}, {7, 5}, {12, 7}, {19, 7}, {26, 7}, {33, 7}, {40, 7}, {47, 7}, {54, 7}, {61, 7}, {68, 7}, {75, 7}, {82, 7}, {89, 7}, {96, 7}, {103, 7}, {110, 7}, {117, 7}, {124, 5}, {129, 7}, {136, 7}, {143, 7}, {150, 7}, {157, 7}, {164, 7}, {171, 7}, {178, 8}, {186, 7}, {193, 8}, {200, 7}, {207, 7}, {214, 7}, {221, 8}, {229, 8}, {237, 7}, {244, 7}, {251, 7}, {258, 7}, {265, 7}, {272, 7}, {279, 7}, {286, 7}, {293, 7}, {300, 7}, {307, 7}, {314, 7}, {321, 7}, {328, 7}, {335, 7}, {342, 7}, {349, 7}, {356, 7}, {363, 7}, {370, 7}, {377, 7}, {384, 7}, {391, 7}, {398, 7}, {405, 7}, {412, 7}, {419, 7}, {426, 7}, {433, 7}, {440, 7}, {447, 5}, {452, 5}, {457, 5}, {462, 5}, {467, 5}, {472, 7}, {479, 7}, {486, 7}, {493, 7}, {500, 7}, {507, 7}, {514, 7}, {521, 7}, {528, 7}, {535, 7}, {542, 7}, {549, 7}, {556, 7}, {563, 7}, {570, 7}, {577, 7}, {584, 7}, {591, 7}, {598, 7}, {605, 7}, {612, 7}, {619, 7}, {626, 7}, {633, 7}, {640, 7}, {647, 7}, {654, 7}, {661, 7}, {668, 7}, {675, 4}, {679, 3}, {682, 3}, {685, 5}, {690, 3}, {690, 3}, {693, 4}, {697, 10}, {707, 10}, {717, 7}, {724, 7}, {731, 7}};
   /**
    * How far a glyph is raised when drawn: 0 for digits and lowercase letters, 6 for the
    * 16-pixel-tall glyphs.
    */
   private static int glyphYOffset;

   /**
    * Fills two help buffers and sizes helpTexts one slot larger; wrapHelpTexts, which must run
    * after this, produces the wrapped copies and fills the extra last slot.
    */
   public static void loadHelpTexts() {
      lineMaxWidth = 0;
      lineWidth = 0;
      helpLines = new StringBuffer[2];
      helpTexts = new String[helpLines.length + 1];
      // Apart from explicit newlines the text is unbroken; wrapHelpTexts inserts the remaining
      // line breaks.
      helpLines[0] = new StringBuffer("hóa thân thành dũng sĩ sanset, nhiệm vụ của bạn là phải tiêu diệt tên mada, một phù thủy tài phép với mưu toan thôn tính toàn vũ trụ, nhằm dập tắt tham vọng cuồng điên của hắn. để đến căn cứ của mada, sanset phải vượt qua 8 địa điểm canh giữ của bọn tay sai khát máu cùng vô số chướng ngại vật. trong suốt hành trình phiêu lưu, bạn cần thu nhặt các viên ngọc để tích cóp tiền. hoàn tất mỗi màn chơi, bạn vào phòng lab và dùng số tiền có được để mua các loại vũ khí cũng như nâng cấp thêm một số tính năng.\nchúc bạn zui zẻ.");
      helpLines[1] = new StringBuffer("- thể loại: \n  game hành độn" +
"g\n- phiên bản: 0.51\n- tác giả: \n  le van binh\n- yahoo id: \n  playerone");
   }

   /**
    * Must be called before any tile check, since every index uses levelCols and the bounds derived
    * here. Example: a map 50 wide and 20 high gives levelColsMax 49 and levelRowsMax 19.
    */
   public static void bindLevel(HaloCanvas l) {
      level = l;
      viewWidth = HaloCanvas.screenWidth;
      viewHeight = HaloCanvas.screenHeight;
      levelCols = l.mapWidth;
      levelRowsMax = l.mapHeight - 1;
      levelColsMax = levelCols - 1;
      levelMode = (byte)0;
   }

   /**
    * Scaling by 128 keeps seven bits of fraction through the root before the final shift drops
    * them. Example: (0,0) to (3,4) gives deltas -384 and -512, squares summing to 409600, a root
    * of 640, and 640 >> 7 = 5.
    */
   public static int distanceBetween(int x1, int y1, int x2, int y2) {
      deltaX = (x1 << 7) - (x2 << 7);
      deltaY = (y1 << 7) - (y2 << 7);
      // The squares are summed in long, so far-apart points do not wrap.
      distance = (int)sqrt((long)deltaX * deltaX + (long)deltaY * deltaY);
      return distance >> 7;
   }

   /**
    * Tests the cell just left of x (x-1 is the first pixel past the left edge) in the row holding
    * y. Negative x counts as blocked, and a read outside mapData is caught and reported as free.
    * Example: x 32, y 40 reads column 1 of row 2.
    */
   public static boolean isBlockedAt(int x, int y) {
      try {
         if (x < 0) {
            return true;
         }

         tileCol = x - 1 >> 4;
         byte cell;
         if ((cell = level.mapData[(y >> 4) * levelCols + tileCol]) >= 0 && cell < 20) {
            return true;
         }

         return false;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Same test on the right of a 16-pixel-wide box, using the column of x+17; columns past
    * levelColsMax count as blocked, so the map's right edge acts as a wall.
    */
   public static boolean isBlockedRightAt(int x, int y) {
      try {
         tileCol = x + 16 + 1 >> 4;
         if (tileCol > levelColsMax) {
            return true;
         }

         tileValue = level.mapData[(y >> 4) * levelCols + tileCol];
         if (tileValue >= 0 && tileValue < 20) {
            return true;
         }

         return false;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Looks at the row just above y under the box's left and right columns, (x+1) and (x+15). If
    * either holds a tile in 0..19, effectY moves to the bottom of that row and the result is true.
    * A row above the map also returns true but leaves effectY alone. Example: y 37 checks row 2
    * and sets effectY to 48.
    */
   public static boolean snapToFloorAbove(int x, int y, Creature e) {
      try {
         tileRow = y - 1 >> 4;
         if (tileRow < 0) {
            return true;
         }

         tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
         // The && short-circuits: the right column is read only when the left one is free, so
         // tileValue ends on whichever cell decided the result.
         if ((tileValue < 0 || tileValue >= 20) && ((tileValue = level.mapData[tileRow * levelCols + (x + 16 - 1 >> 4)]) < 0 || tileValue >= 20)) {
            return false;
         } else {
            e.effectY = (tileRow << 4) + 16;
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Checks the row under a 16-pixel-tall box (y+17) and treats tiles 0..39 as support, so
    * platform tiles stop it too. On a hit effectY becomes the row top minus 16, resting the box on
    * it; rows past levelRowsMax return true with no move. Example: y 30 gives row 2 and effectY
    * 16.
    */
   public static boolean snapToCeilingBelow(int x, int y, Creature e) {
      try {
         tileRow = y + 16 + 1 >> 4;
         if (tileRow > levelRowsMax) {
            return true;
         }

         tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
         if ((tileValue < 0 || tileValue >= 40) && ((tileValue = level.mapData[tileRow * levelCols + (x + 16 - 1 >> 4)]) < 0 || tileValue >= 40)) {
            return false;
         } else {
            e.effectY = (tileRow << 4) - 16;
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Left-side check for the 21 by 29 player box. Negative x is clamped to 0, and when levelMode
    * is 1 x is also clamped to wallLimitX. Otherwise the column left of x is scanned in three
    * rows: the top row, the one under it, and the row of the bottom pixel y+28. If any holds
    * 0..19, x moves to that column's right edge. Example: x 37 reads column 2 and snaps x to 48.
    */
   public static boolean snapToLeftWall(int x, int y, Player3 e) {
      if (x < 0) {
         ((Sprite) e).x = 0;
         return true;
      } else if (levelMode == 1 && x < wallLimitX) {
         ((Sprite) e).x = wallLimitX;
         return true;
      } else {
         tileCol = x - 1 >> 4;
         tileRowTop = y >> 4;
         tileRowBottom = y + 29 - 1 >> 4;

         try {
            // ++tileRowTop advances the shared field itself, so afterwards it holds the second row
            // checked. When x is 0, tileCol is -1, the test fails at once and x is set to 0; a
            // read past the map throws and returns false.
            if (tileCol >= 0 && ((tileSide = level.mapData[tileRowTop * levelCols + tileCol]) >= 20 || tileSide < 0) && ((tileSide = level.mapData[++tileRowTop * levelCols + tileCol]) >= 20 || tileSide < 0) && ((tileSide = level.mapData[tileRowBottom * levelCols + tileCol]) >= 20 || tileSide < 0)) {
               return false;
            }

            ((Sprite) e).x = tileCol + 1 << 4;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Same three-row test as snapToLeftWall, but it starts at row (y+5) so the top five pixels may
    * overlap a wall. Apart from the edge clamps it only reports a hit and never moves x. An
    * exception from the map read leaves the result false.
    */
   public static boolean hitsLeftWall(int x, int y, Player3 e) {
      if (x < 0) {
         ((Sprite) e).x = 0;
         return true;
      } else if (levelMode == 1 && x < wallLimitX) {
         ((Sprite) e).x = wallLimitX;
         return true;
      } else {
         tileCol = x - 1 >> 4;
         tileRowTop = y + 5 >> 4;
         tileRowBottom = y + 29 - 1 >> 4;

         try {
            if (tileCol < 0 || (tileSide = level.mapData[tileRowTop * levelCols + tileCol]) < 20 && tileSide >= 0 || (tileSide = level.mapData[++tileRowTop * levelCols + tileCol]) < 20 && tileSide >= 0 || (tileSide = level.mapData[tileRowBottom * levelCols + tileCol]) < 20 && tileSide >= 0) {
               return true;
            }
         } catch (Exception ex) {
         }

         return false;
      }
   }

   /**
    * Right-side test for the 21-pixel-wide player using the column of x+22. Past the last column,
    * x is clamped so the right edge meets the map edge; with levelColsMax 49, x becomes 800 - 21 =
    * 779. Otherwise it reports a hit without moving if row (y+5), the next row or row (y+28) holds
    * 0..19.
    */
   public static boolean hitsRightWall(int x, int y, Player3 player) {
      tileCol = x + 21 + 1 >> 4;
      if (tileCol > levelColsMax) {
         ((Sprite) player).x = (levelColsMax + 1 << 4) - 21;
         return true;
      } else {
         try {
            tileFootLeft = level.mapData[(y + 5 >> 4) * levelCols + tileCol];
            if (tileFootLeft >= 20 || tileFootLeft < 0) {
               tileFootLeft = level.mapData[((y + 5 >> 4) + 1) * levelCols + tileCol];
               if (tileFootLeft >= 20 || tileFootLeft < 0) {
                  tileFootLeft = level.mapData[(y + 29 - 1 >> 4) * levelCols + tileCol];
                  if (tileFootLeft >= 20 || tileFootLeft < 0) {
                     return false;
                  }
               }
            }

            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Like hitsRightWall but scanning from row y, and on a hit it moves x so the right edge touches
    * the blocking column. Example: x 60 reads column 5 (82 >> 4) and snaps x to 80 - 21 = 59.
    */
   public static boolean snapToRightWall(int x, int y, Player3 player) {
      tileCol = x + 21 + 1 >> 4;
      if (tileCol > levelColsMax) {
         ((Sprite) player).x = (levelColsMax + 1 << 4) - 21;
         return true;
      } else {
         try {
            tileFootLeft = level.mapData[(y >> 4) * levelCols + tileCol];
            if (tileFootLeft >= 20 || tileFootLeft < 0) {
               tileFootLeft = level.mapData[((y >> 4) + 1) * levelCols + tileCol];
               if (tileFootLeft >= 20 || tileFootLeft < 0) {
                  tileFootLeft = level.mapData[(y + 29 - 1 >> 4) * levelCols + tileCol];
                  if (tileFootLeft >= 20 || tileFootLeft < 0) {
                     return false;
                  }
               }
            }

            ((Sprite) player).x = (tileCol << 4) - 21;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Right-side snap that uses the sprite's own collisionWidth and collisionHeight. The rows
    * sampled grow with the height: one row up to 16, top and bottom rows up to 32, and top, second
    * and bottom rows from 33 to 48. A hit sets x to the column's left edge minus the width.
    * Example: width 20 and x 50 read column 4 and snap x to 44.
    */
   public static boolean snapRightEntity(int x, int y, Sprite e) {
      widthLen = e.collisionWidth;
      tileCol = x + widthLen + 1 >> 4;
      if (tileCol > levelColsMax) {
         e.x = (levelColsMax + 1 << 4) - widthLen;
         return true;
      } else {
         heightLen = e.collisionHeight;

         try {
            tileValue = level.mapData[(y >> 4) * levelCols + tileCol];
            if (heightLen <= 16) {
               if (tileValue >= 0 && tileValue < 20) {
                  e.x = (tileCol << 4) - widthLen;
                  return true;
               }

               return false;
            }

            if (heightLen > 16 && heightLen <= 32) {
               if (tileValue >= 0 && tileValue < 20 || (tileValue = level.mapData[(y + heightLen - 1 >> 4) * levelCols + tileCol]) >= 0 && tileValue < 20) {
                  e.x = (tileCol << 4) - widthLen;
                  return true;
               }

               return false;
            }

            // This branch handles heights 33 to 48, with the middle sample taken from the row
            // after the top one; with y 0 and height 40 the rows are 0, 1 and 2.
            if (heightLen <= 32 || heightLen > 48 || (tileValue < 0 || tileValue >= 20) && ((tileValue = level.mapData[((y >> 4) + 1) * levelCols + tileCol]) < 0 || tileValue >= 20) && ((tileValue = level.mapData[(y + heightLen - 1 >> 4) * levelCols + tileCol]) < 0 || tileValue >= 20)) {
               return false;
            }

            e.x = (tileCol << 4) - widthLen;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Mirror of snapRightEntity for the left side, with the same height bands; a hit puts x at the
    * right edge of column (x-1) >> 4, and negative x is clamped to 0.
    */
   public static boolean snapLeftEntity(int x, int y, Sprite e) {
      if (x < 0) {
         e.x = 0;
         return true;
      } else {
         tileCol = x - 1 >> 4;
         heightLen = e.collisionHeight;

         try {
            tileValue = level.mapData[(y >> 4) * levelCols + tileCol];
            if (heightLen <= 16) {
               if (tileValue >= 0 && tileValue < 20) {
                  e.x = tileCol + 1 << 4;
                  return true;
               }

               return false;
            }

            if (heightLen > 16 && heightLen <= 32) {
               if (tileValue >= 0 && tileValue < 20 || (tileValue = level.mapData[(y + heightLen - 1 >> 4) * levelCols + tileCol]) >= 0 && tileValue < 20) {
                  e.x = tileCol + 1 << 4;
                  return true;
               }

               return false;
            }

            if (heightLen <= 32 || heightLen > 48 || (tileValue < 0 || tileValue >= 20) && ((tileValue = level.mapData[((y >> 4) + 1) * levelCols + tileCol]) < 0 || tileValue >= 20) && ((tileValue = level.mapData[(y + heightLen - 1 >> 4) * levelCols + tileCol]) < 0 || tileValue >= 20)) {
               return false;
            }

            e.x = tileCol + 1 << 4;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Gives the same result as isBlockedAt but leaves the cell it read in tileValue.
    */
   public static boolean isBlockedLeftAt(int x, int y) {
      try {
         if (x < 0) {
            return true;
         }

         tileCol = x - 1 >> 4;
         tileValue = level.mapData[(y >> 4) * levelCols + tileCol];
         if (tileValue >= 0 && tileValue < 20) {
            return true;
         }

         return false;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Right-side test for item k of the level; a column past levelColsMax counts as blocked.
    */
   public static boolean isBlockedRightByObject(int x, int y, int k) {
      try {
         // The item's width comes from frameSizes through its itemKind entry.
         tileCol = x + level.frameSizes[level.itemKind[k]] + 1 >> 4;
         if (tileCol > levelColsMax) {
            return true;
         }

         tileValue = level.mapData[(y >> 4) * levelCols + tileCol];
         if (tileValue >= 0 && tileValue < 20) {
            return true;
         }

         return false;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Checks the row holding y+6 under three columns spanning a 21-pixel width: (x+1) >> 4, the
    * next column, and (x+20) >> 4. On a tile in 0..19 it sets y so that y+6 sits at the bottom of
    * that row; a dead sprite keeps its y, though the result is still true. Example: y 20 reads row
    * 1 and sets y to 26.
    */
   public static boolean snapFloorEntity(int x, int y, Sprite e) {
      try {
         tileRow = y + 6 >> 4;
         if (tileRow < 0) {
            return false;
         }

         tileFootLeft = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
         if ((tileFootLeft >= 20 || tileFootLeft < 0) && ((tileFootLeft = level.mapData[tileRow * levelCols + ((x + 1 >> 4) + 1)]) >= 20 || tileFootLeft < 0) && ((tileFootLeft = level.mapData[tileRow * levelCols + (x + 21 - 1 >> 4)]) >= 20 || tileFootLeft < 0)) {
            return false;
         } else {
            if (!e.dead) {
               e.y = (tileRow << 4) + 16 - 6;
            }

            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Same two-column test as snapToFloorAbove for item k, writing the result to itemY[k] instead
    * of a sprite field.
    */
   public static boolean snapFloorByIndex(int x, int y, int k) {
      try {
         tileRow = y - 1 >> 4;
         if (tileRow < 0) {
            return true;
         }

         tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
         if ((tileValue < 0 || tileValue >= 20) && ((tileValue = level.mapData[tileRow * levelCols + (x + 16 - 1 >> 4)]) < 0 || tileValue >= 20)) {
            return false;
         } else {
            level.itemY[k] = (tileRow << 4) + 16;
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Samples one column at x+3 in the row above y, and on a tile in 0..19 sets the bird's posY to
    * that row's bottom. A row above the map returns true without a move.
    */
   public static boolean snapFloorToBox(int x, int y, Bird b) {
      try {
         tileRow = y - 1 >> 4;
         if (tileRow < 0) {
            return true;
         }

         tileValue = level.mapData[tileRow * levelCols + (x + 3 >> 4)];
         if (tileValue >= 0 && tileValue < 20) {
            b.posY = (tileRow << 4) + 16;
            return true;
         }

         return false;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Width-banded row-above test: one column up to width 16, two adjacent columns up to 32, and
    * three columns (left, next, and x+width-1) up to 48. Unlike the other row-above checks, a row
    * above the map returns false here. Dead sprites keep their y while the call still returns
    * true.
    */
   public static boolean snapFloorWide(int x, int y, Sprite e) {
      tileRow = y - 1 >> 4;
      if (tileRow < 0) {
         return false;
      } else {
         widthLen = e.collisionWidth;

         try {
            tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
            if (widthLen <= 16) {
               if (tileValue >= 0 && tileValue < 20) {
                  if (!e.dead) {
                     e.y = (tileRow << 4) + 16;
                  }
                  return true;
               }

               return false;
            }

            if (widthLen > 16 && widthLen <= 32) {
               if (tileValue < 0 || tileValue >= 20) {
                  tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4) + 1];
                  if (tileValue < 0 || tileValue >= 20) {
                     return false;
                  }
               }

               if (!e.dead) {
                  e.y = (tileRow << 4) + 16;
               }

               return true;
            }

            if (widthLen <= 32 || widthLen > 48 || (tileValue < 0 || tileValue >= 20) && ((tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4) + 1]) < 0 || tileValue >= 20) && ((tileValue = level.mapData[tileRow * levelCols + (x + widthLen - 1 >> 4)]) < 0 || tileValue >= 20)) {
               return false;
            }

            if (!e.dead) {
               e.y = (tileRow << 4) + 16;
            }

            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Checks the row under the sprite's bottom (y+height+1) with the same width bands as
    * snapFloorWide, but treats tiles 0..39 as support. A hit puts the bottom edge on that row's
    * top. Example: height 24 and y 10 give row 2 and y 8.
    */
   public static boolean snapCeilingEntity(int x, int y, Sprite e) {
      heightLen = e.collisionHeight;
      tileRow = y + heightLen + 1 >> 4;
      if (tileRow > levelRowsMax) {
         return true;
      } else {
         widthLen = e.collisionWidth;

         try {
            tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
            if (widthLen <= 16) {
               if (tileValue >= 0 && tileValue < 40) {
                  e.y = (tileRow << 4) - heightLen;
                  return true;
               }

               return false;
            }

            if (widthLen > 16 && widthLen <= 32) {
               if (tileValue < 0 || tileValue >= 40) {
                  tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4) + 1];
                  if (tileValue < 0 || tileValue >= 40) {
                     return false;
                  }
               }

               e.y = (tileRow << 4) - heightLen;
               return true;
            }

            if (widthLen <= 32 || widthLen > 48 || (tileValue < 0 || tileValue >= 40) && ((tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4) + 1]) < 0 || tileValue >= 40) && ((tileValue = level.mapData[tileRow * levelCols + (x + widthLen - 1 >> 4)]) < 0 || tileValue >= 40)) {
               return false;
            }

            e.y = (tileRow << 4) - heightLen;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Landing test for the 21 by 29 player, reading the row under the feet at three columns. Branch
    * order sets priority: tile 14 under the left foot sets state 19 and frame 22; then any
    * -17..-20 cell; then any -21..-24 cell, which also calls spawnEffect for the first matching
    * column; then any 0..39 cell. Each landing branch after the first puts y at the row top minus
    * 29. Example: y 100 reads row 8 and snaps y to 99.
    */
   public static boolean checkLandingOnPlatform(int x, int y, Player3 e) {
      try {
         tileRow = y + 29 + 1 >> 4;
         colLeft = x + 1 >> 4;
         colMid = colLeft + 1;
         colRight = x + 21 - 1 >> 4;
         tileFootLeft = level.mapData[tileRow * levelCols + colLeft];
         tileFootMid = level.mapData[tileRow * levelCols + colMid];
         tileFootRight = level.mapData[tileRow * levelCols + colRight];
         if (tileFootLeft == 14) {
            e.state = 19;
            ((Sprite) e).frame = 22;
            return true;
         } else if (tileFootLeft <= -17 && tileFootLeft >= -20 || tileFootMid <= -17 && tileFootMid >= -20 || tileFootRight <= -17 && tileFootRight >= -20) {
            ((Sprite) e).y = (tileRow << 4) - 29;
            return true;
         } else if ((slopeFlagA = tileFootLeft <= -21 && tileFootLeft >= -24) || (slopeFlagB = tileFootMid <= -21 && tileFootMid >= -24) || (slopeFlagC = tileFootRight <= -21 && tileFootRight >= -24)) {
            if (slopeFlagA) {
               level.spawnEffect(colLeft, tileRow, tileFootLeft);
            } else if (slopeFlagB) {
               level.spawnEffect(colMid, tileRow, tileFootMid);
            } else if (slopeFlagC) {
               level.spawnEffect(colRight, tileRow, tileFootRight);
            }

            ((Sprite) e).y = (tileRow << 4) - 29;
            return true;
         } else if ((tileFootLeft >= 40 || tileFootLeft < 0) && (tileFootMid >= 40 || tileFootMid < 0) && (tileFootRight >= 40 || tileFootRight < 0)) {
            return false;
         } else {
            ((Sprite) e).y = (tileRow << 4) - 29;
            return true;
         }
      } catch (Exception ex) {
         // below the map: falling out of the level
         if (((Sprite) e).y + level.cameraY >= viewHeight + ((Sprite) e).collisionHeight) {
            // The sprite counts as fallen once its screen position, y plus cameraY, reaches
            // viewHeight plus its own collisionHeight; otherwise the failed read is treated as no
            // landing.
            e.state = 19;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Makes the same cell tests as checkLandingOnPlatform and returns the same result, including
    * the tile 14 state change, the spawnEffect calls and the fall-out test, but never moves y.
    */
   public static boolean isLandingClear(int x, int y, Player3 e) {
      try {
         tileRow = y + 29 + 1 >> 4;
         colLeft = x + 1 >> 4;
         colMid = colLeft + 1;
         colRight = x + 21 - 1 >> 4;
         tileFootLeft = level.mapData[tileRow * levelCols + colLeft];
         tileFootMid = level.mapData[tileRow * levelCols + colMid];
         tileFootRight = level.mapData[tileRow * levelCols + colRight];
         if (tileFootLeft == 14) {
            e.state = 19;
            ((Sprite) e).frame = 22;
            return true;
         } else if (tileFootLeft <= -17 && tileFootLeft >= -20 || tileFootMid <= -17 && tileFootMid >= -20 || tileFootRight <= -17 && tileFootRight >= -20) {
            return true;
         } else if ((slopeFlagA = tileFootLeft <= -21 && tileFootLeft >= -24) || (slopeFlagB = tileFootMid <= -21 && tileFootMid >= -24) || (slopeFlagC = tileFootRight <= -21 && tileFootRight >= -24)) {
            if (slopeFlagA) {
               level.spawnEffect(colLeft, tileRow, tileFootLeft);
            } else if (slopeFlagB) {
               level.spawnEffect(colMid, tileRow, tileFootMid);
            } else if (slopeFlagC) {
               level.spawnEffect(colRight, tileRow, tileFootRight);
            }
            return true;
          } else {
            // True when at least one foot column holds a tile in 0..39.
            return !((tileFootLeft >= 40 || tileFootLeft < 0)
                    && (tileFootMid >= 40 || tileFootMid < 0)
                    && (tileFootRight >= 40 || tileFootRight < 0));
          }
      } catch (Exception ex) {
         if (((Sprite) e).y + level.cameraY >= viewHeight + ((Sprite) e).collisionHeight) {
            e.state = 19;
            return true;
          } else {
            return false;
          }
      }

   }

   /**
    * Two-column test under a 16 by 16 missile. Unlike snapToCeilingBelow, only tiles 0..19 stop
    * it, and a hit sets posY to the row top minus 16.
    */
   public static boolean snapCeilingToTarget(int x, int y, Missile m) {
      try {
         tileRow = y + 16 + 1 >> 4;
         if (tileRow > levelRowsMax) {
            return true;
         } else {
            tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
            if ((tileValue < 0 || tileValue >= 20) && ((tileValue = level.mapData[tileRow * levelCols + (x + 16 - 1 >> 4)]) < 0 || tileValue >= 20)) {
               return false;
            } else {
               m.posY = (tileRow << 4) - 16;
               return true;
            }
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Test under item k, whose size comes from frameSizes. The row is the one holding y+size+4, and
    * a hit sets itemY so that y+size+4 equals that row's top. Example: size 8 and y 22 read row 2
    * and set itemY to 20.
    */
   public static boolean snapCeilingByIndex(int x, int y, int k) {
      try {
         tileRow = y + level.frameSizes[level.itemKind[k]] + 4 >> 4;
         if (tileRow > levelRowsMax) {
            return true;
         } else {
            byte cell;
            byte cell2;
            if ((cell = level.mapData[tileRow * levelCols + (x + 1 >> 4)]) < 0 || cell >= 40) {
               if ((cell2 = level.mapData[tileRow * levelCols + (x + level.frameSizes[level.itemKind[k]] - 1 >> 4)]) < 0 || cell2 >= 40) {
                  return false;
               }
            }

            level.itemY[k] = (tileRow << 4) - level.frameSizes[level.itemKind[k]] - 4;
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * One-column test at x+1 under an 8-pixel-tall bird: tiles 0..39 stop it, and posY becomes the
    * row top minus 8.
    */
   public static boolean snapCeilingToBox(int x, int y, Bird b) {
      try {
         tileRow = y + 8 + 1 >> 4;
         if (tileRow > levelRowsMax) {
            return true;
         } else {
            tileValue = level.mapData[tileRow * levelCols + (x + 1 >> 4)];
            if (tileValue >= 0 && tileValue < 40) {
               b.posY = (tileRow << 4) - 8;
               return true;
            } else {
               return false;
            }
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Tests the cell diagonally below and left of the box: the column of x-2 in the row just under
    * the bottom edge. Tiles 0..39 count as solid, and a cell off the map's left or bottom also
    * returns true. A free cell, or a read that throws, returns false.
    */
   public static boolean isBlockedLeftBelow(int x, int y, Sprite e) {
      try {
         tileCol = x - 2 >> 4;
         tileRow = y + e.collisionHeight + 1 >> 4;
         if (tileCol >= 0 && tileRow <= levelRowsMax) {
            tileValue = level.mapData[tileRow * levelCols + tileCol];
            if (tileValue >= 0 && tileValue < 40) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Mirror of isBlockedLeftBelow on the right, using the column of x+width+2; a column past
    * levelColsMax returns true.
    */
   public static boolean isBlockedRightBelow(int x, int y, Sprite e) {
      try {
         tileCol = x + e.collisionWidth + 2 >> 4;
         tileRow = y + e.collisionHeight + 1 >> 4;
         if (tileCol <= levelColsMax && tileRow <= levelRowsMax) {
            tileValue = level.mapData[tileRow * levelCols + tileCol];
            if (tileValue >= 0 && tileValue < 40) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   // replaces the alpha byte of every ARGB pixel
   public static void setAlphaAll(int[] array, int alpha) {
      distance = array.length;

      // Walks from the last index down. The loop body sets shiftTemp before the update expression
      // writes the pixel, so every element, the last included, gets alpha << 24 over its low 24
      // colour bits. Example: 0x12345678 with alpha 255 becomes 0xFF345678.
      for(loopIndex = distance; --loopIndex >= 0; array[loopIndex] = (array[loopIndex] & 16777215) + shiftTemp) {
         shiftTemp = alpha << 24;
      }

   }

   // integer square root by Newton's method
   public static final long sqrt(long y) {
      // Non-positive input gives 0. Iteration stops once an estimate no longer decreases or drops
      // to 0. Example: y 100 runs 100, 50, 26, 14, 10, then 10 again, and returns 10.
      if (y <= 0L) {
         return 0L;
      } else {
         long x = y;

         long y2;
         do {
            y2 = x;
         } while(!((x = x + y / x >> 1) >= y2) && x > 0L);

         return x;
      }
   }

   /**
    * Edges are inclusive, so rectangles that only touch still overlap. Example: a at 0,0 sized 10
    * by 10 and b at 10,0 overlap, because bx 10 is not greater than ax+aw 10.
    */
   public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      return !(by + bh < ay) && !(by > ay + ah) && !(bx + bw < ax) && !(bx > ax + aw);
   }

   public static final int randomInt(int modulo) {
      return nextRandom(modulo);
   }

   /**
    * Java's % keeps the dividend's sign, so a negative remainder is shifted up by modulo into
    * 0..modulo-1; for example -7 % 5 is -2, which becomes 3. A modulo of 0 throws
    * ArithmeticException.
    */
   private static int nextRandom(int modulo) {
      int rand;
      if ((rand = random.nextInt() % modulo) < 0) {
         rand += modulo;
      }

      return rand;
   }

   // one of 16 directions (0..15) from the target towards the player
   public static int chooseDirection(BaseSprite d) {
      // Aims from the centre of d at a point on the hero: its right side, 33 pixels above its y.
      // Within 6 pixels vertically the result is 4 (hero to the left) or 12 (to the right). Within
      // 6 pixels horizontally it is 0 (hero below) or 8 (above).
      playerX = level.hero.getRight();
      playerY = ((Sprite) level.hero).y - 33;
      targetX = d.getCenterX();
      targetY = d.getCenterY();
      if (playerY <= targetY + 6 && playerY >= targetY - 6) {
         if (playerX < targetX) {
            return 4;
         }

         return 12;
      } else if (playerX >= targetX - 6 && playerX <= targetX + 6) {
         if (playerY > targetY) {
            return 0;
         }

         return 8;
      } else if (playerX <= targetX && playerY <= targetY) {
         if (getDiagonalGap() <= 6) {
            return 6;
         } else if (isHorizontalDominant()) {
            return 5;
         } else {
            return 7;
         }
      } else if (playerX <= targetX && playerY >= targetY) {
         if (getDiagonalGap() <= 6) {
            return 2;
         } else if (isHorizontalDominant()) {
            return 3;
         } else {
            return 1;
         }
      } else if (playerX >= targetX && playerY >= targetY) {
         if (getDiagonalGap() <= 6) {
            return 14;
         } else if (isHorizontalDominant()) {
            return 13;
         } else {
            return 15;
         }
      } else if (playerX >= targetX && playerY <= targetY) {
         if (getDiagonalGap() <= 5) {
            return 10;
         } else if (isHorizontalDominant()) {
            return 11;
         } else {
            return 9;
         }
      } else {
         return -1;
      }
   }

   /**
    * Difference between the horizontal and vertical distances; 0 means the line is an exact
    * diagonal.
    */
   private static int getDiagonalGap() {
      return Math.abs(Math.abs(playerX - targetX) - Math.abs(playerY - targetY));
   }

   private static boolean isHorizontalDominant() {
      if (Math.abs(playerX - targetX) > Math.abs(playerY - targetY)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Stores edges for isInView: viewLeft and viewTop are xtb+sw and xta+sh, while viewRight and
    * viewBottom are the screen size reduced by sdx and sdy.
    */
   public static void setViewBounds(int xtb, int xta, int sw, int sh, int sdx, int sdy) {
      viewLeft = xtb + sw;
      viewTop = xta + sh;
      viewRight = -sdx + viewWidth;
      viewBottom = -sdy + viewHeight;
   }

   public static boolean isInView(int xtb, int xta, int sw, int sh) {
      // False when xtb is past viewRight, xta is past viewBottom, viewLeft is below -sw or viewTop
      // is below -sh. The last two use values from the latest setViewBounds, so that call must
      // come first.
      return xtb > viewRight ? false : (viewLeft < -sw ? false : (xta > viewBottom ? false : viewTop >= -sh));
   }

   // breaks the help texts into lines that fit the text box width
   public static void wrapHelpTexts() {
      // For each buffer, adds glyph widths (3 per space) until a line reaches 110 pixels, then
      // breaks after the previous space. Existing newlines reset the count. The finished strings
      // go into helpTexts, the buffers are dropped, and the last slot receives the fixed controls
      // page.
      for(int k = 0; k < helpLines.length; ++k) {
         lineMaxWidth = 110;
         currentLine = helpLines[k];

         for(charIndex = 0; charIndex < currentLine.length(); ++charIndex) {
            currentChar = currentLine.charAt(charIndex);
            if (currentChar == '\n') {
               lineWidth = 0;
            } else if (currentChar == ' ') {
               lineWidth += 3;
            } else {
               lineWidth += glyphTable[glyphIndexFor(currentChar)][1];
               if (lineWidth >= lineMaxWidth) {
                  glyphIndex = charIndex;

                  while(currentLine.charAt(glyphIndex) != ' ') {
                     --glyphIndex;
                  }

                  currentLine.insert(glyphIndex + 1, '\n');
                  lineWidth = 0;
                  // charIndex now points at the inserted newline; the loop's ++ moves to the first
                  // letter of the overflowing word, so that word is measured again on the new
                  // line.
                  charIndex = glyphIndex + 1;
               }
            }
         }

         lineWidth = 0;
         helpTexts[k] = currentLine.toString();
      }

      // helpLines is cleared here, so loadHelpTexts must run again before another wrap.
      helpLines = null;
      helpTexts[helpTexts.length - 1] = "- 4, 6, %, `: di\n  chuyển\n- 2, ~: nhảy\n- 1: trượt\n- 5, fire: tấn công\n- 9: kiếm hỏa công\n- 9 và ~: kiếm phi\n  vân\n- 9 và %, `: kiếm\n  laze\n- 9 và #: kiếm sấm\n  sét\n- 7: kiếm xxx";
   }

   /**
    * Draws currentText from x, returning to the starting x and moving down lineSpacing at each
    * newline; spaces advance 3 pixels without drawing. Other characters copy their region of
    * fontImage, taking source x and width from glyphTable and height from glyphIndexFor, raised by
    * glyphYOffset. Transform 0 and anchor 0 mean an untransformed copy placed by its top-left
    * corner.
    */
   private static final void drawGlyphs(Graphics g, int x, int y, int lineSpacing) {
      drawStartX = x;

      for(charIndex = 0; charIndex < currentText.length(); ++charIndex) {
         currentChar = currentText.charAt(charIndex);
         // glyphIndexFor runs before the newline and space tests; it also sets glyphHeight and
         // glyphYOffset, which drawRegion below uses.
         glyphIndex = glyphIndexFor(currentChar);
         if (currentChar == '\n') {
            y += lineSpacing;
            x = drawStartX;
         } else if (currentChar == ' ') {
            x += 3;
         } else {
            glyphSrcX = glyphTable[glyphIndex][0];
            glyphWidth = glyphTable[glyphIndex][1];
            g.drawRegion(fontImage, glyphSrcX, 0, glyphWidth, glyphHeight, 0, x, y - glyphYOffset, 0);
            x += glyphWidth;
         }
      }

   }

   /**
    * Uses a 16-pixel line spacing for any caller-supplied string.
    */
   public static final void drawText(Graphics g, String str, int x, int y) {
      currentText = str;
      drawGlyphs(g, x, y, 16);
   }

   /**
    * idx must name a page that wrapHelpTexts has filled; the caller chooses the line spacing.
    */
   public static final void drawHelpText(Graphics g, int x, int y, int idx, int lineSpacing) {
      currentText = helpTexts[idx];
      drawGlyphs(g, x, y, lineSpacing);
   }

   /**
    * Field 1, the price string, is drawn 31 pixels left of x, while other fields start at x; lines
    * are 14 pixels apart.
    */
   public static final void drawItemText(Graphics g, int x, int y, int itemIdx, int field) {
      currentText = shopItems[itemIdx][field];
      if (field == 1) {
         x -= 31;
      }

      drawGlyphs(g, x, y, 14);
   }

   /**
    * Identical to drawButtonLabel except for its 18-pixel line spacing.
    */
   public static final void drawLabel(Graphics g, int x, int y, int idx) {
      currentText = labels[idx];
      drawGlyphs(g, x, y, 18);
   }

   public static final void drawButtonLabel(Graphics g, int x, int y, int idx) {
      currentText = labels[idx];
      drawGlyphs(g, x, y, 16);
   }

   // maps a character to its glyph and sets the glyph height and vertical offset
   private static final int glyphIndexFor(char c) {
      // Digits map to glyphs 0..9 and lowercase letters to 10..35 ('a' is 97, minus 87 gives 10),
      // both 8 pixels tall with no offset. Every other character gets height 16 and offset 6
      // before the lookup. The switch sends marked Vietnamese letters and a few symbols to their
      // glyph indices, and space or unlisted characters to -1.
      glyphHeight = 8;
      glyphYOffset = 0;
      if (c >= '0' && c <= '9') {
         return c - 48;
      } else if (c >= 'a' && c <= 'z') {
         return c - 87;
      } else {
         glyphHeight = 16;
         glyphYOffset = 6;
          switch(c) {
             case ' ': return -1;
             case '!':
                 return 102;
             case '#':
                 return 108;
             case '$':
                 return 109;
             case '%':
                 return 105;
             case ',':
                 return 98;
             case '-':
                 return 104;
             case '.':
                 return 99;
             case ':':
                 return 100;
             case '?':
                 return 101;
             case '`':
                 return 106;
             case '~':
                 return 107;
             case 'à':
                 return 37;
             case 'á':
                 return 36;
             case 'â':
                 return 47;
             case 'ã':
                 return 39;
             case 'è':
                 return 54;
             case 'é':
                 return 53;
             case 'ê':
                 return 58;
             case 'ì':
                 return 65;
             case 'í':
                 return 64;
             case 'ò':
                 return 70;
             case 'ó':
                 return 69;
             case 'ô':
                 return 74;
             case 'õ':
                 return 72;
             case 'ù':
                 return 87;
             case 'ú':
                 return 86;
             case 'ă':
                 return 41;
             case 'đ':
                 return 97;
             case 'ĩ':
                 return 67;
             case 'ũ':
                 return 89;
             case 'ơ':
                 return 80;
             case 'ư':
                 return 91;
             case 'ạ':
                 return 40;
             case 'ả':
                 return 38;
             case 'ấ':
                 return 48;
             case 'ầ':
                 return 49;
             case 'ẩ':
                 return 50;
             case 'ẫ':
                 return 51;
             case 'ậ':
                 return 52;
             case 'ắ':
                 return 42;
             case 'ằ':
                 return 43;
             case 'ẳ':
                 return 44;
             case 'ẵ':
                 return 45;
             case 'ặ':
                 return 46;
             case 'ẹ':
                 return 57;
             case 'ẻ':
                 return 55;
             case 'ẽ':
                 return 56;
             case 'ế':
                 return 59;
             case 'ề':
                 return 60;
             case 'ể':
                 return 61;
             case 'ễ':
                 return 62;
             case 'ệ':
                 return 63;
             case 'ỉ':
                 return 66;
             case 'ị':
                 return 68;
             case 'ọ':
                 return 73;
             case 'ỏ':
                 return 71;
             case 'ố':
                 return 75;
             case 'ồ':
                 return 76;
             case 'ổ':
                 return 77;
             case 'ỗ':
                 return 78;
             case 'ộ':
                 return 79;
             case 'ớ':
                 return 81;
             case 'ờ':
                 return 82;
             case 'ở':
                 return 83;
             case 'ợ':
                 return 85;
             case 'ụ':
                 return 90;
             case 'ủ':
                 return 88;
             case 'ứ':
                 return 92;
             case 'ừ':
                 return 93;
             case 'ử':
                 return 94;
             case 'ữ':
                 return 95;
             case 'ự':
                 return 96;
             default:
                 return -1;
         }
      }
   }
}
