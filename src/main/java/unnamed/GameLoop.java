/*
 * Runs a tile-based puzzle board as a game thread and paints it through the static paint method.
 * Level bytes become three parallel views: tiles (terrain), cells (packed sprite indices) and
 * sprite arrays. Movement, falling, pushing and switches are resolved by reading and rewriting
 * those arrays. Each frame, run dispatches on the shared static state: 1 loads a level, 5 and 9
 * play the lift arrival, 2 is play, 8 is a three-second death, 6 leaves, 3 and 1 go to the next
 * level. paint reads the same static fields from the display thread, so it shows whatever the game
 * thread last wrote.
 */
package unnamed;

import game.VGGMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance is expected: the constructor stores itself in instance, and most fields are
 * static so the static paint path can read them. A sprite's x and y are column and row while
 * onGrid is true, and pixel coordinates while it is off the grid.
 */
public final class GameLoop extends Thread {
   // column and row offsets per direction (0 = right, 1 = up, 2 = left, 3 = down)
   public static final int[] DIR_COL = new int[]{1, 0, -1, 0};
   public static final int[] DIR_ROW = new int[]{0, -1, 0, 1};
   /**
    * Seeded from the clock, so trap frames chosen by randomInRange differ between runs.
    */
   private static Random random = new Random(System.currentTimeMillis());
   private long lastTime;
   /**
    * Camera centre in world pixels; toScreenX and toScreenY subtract half the view and clamp to
    * the world edges.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * Initial value only; loadMap sets it to cols * tileWidth for each level.
    */
   private static int worldWidth = 176;
   private static int worldHeight = 208;
   private static int tileWidth = 32;
   private static int tileHeight = 32;
   /**
    * Viewport size and its origin on the screen; saveClip limits board drawing to this rectangle.
    */
   private static int viewWidth = 240;
   private static int viewHeight = 320;
   private static int viewX = 0;
   private static int viewY = 0;
   public static Screen screen = null;
   /**
    * Level index for Resources data; 17 is the last regular level and 18 is the one reached after
    * the secret pickup (see finishLevel).
    */
   private static int level = 0;
   public boolean soundOn = true;
   private static int dialogX;
   private static int dialogY;
   private static int dialogWidth;
   private static int dialogHeight;
   private static boolean dialogFlag;
   private GameFlow flow = null;
   private VGGMidlet midlet = null;
   private static GameLoop instance = null;
   /**
    * Gates the inner frame loop in run; the thread stays alive and spins in the outer loop while
    * this is false.
    */
   private boolean running = true;
   /**
    * Read by finishLevel to pick the sound and whether to advance; finishLevel sets it back to
    * false.
    */
   private static boolean lost;
   private int fps = 20;
   /**
    * Frame budget in milliseconds: 1000 / 20 = 50.
    */
   private int frameTime = 1000 / fps;
   /**
    * Pixel y where drawTrail stops stacking shaft pieces; startLift sets it for each direction.
    */
   private static int trailEnd;
   private static int outroStep = 1;
   private static int cols;
   private static int rows;
   /**
    * Flat cell index (row * cols + col) that ends the level when the player is on it and moving.
    */
   private int exitIndex;
   /**
    * Terrain code per flat cell index; 450 entries bound cols * rows for any map.
    */
   private static int[] tiles = new int[450];
   // per cell: bits 0-7 object index + 1 (255 = player), bits 8-15 object lying under, bits 16-23 enemy index + 1
   private static int[] cells = new int[450];
   /**
    * Map objects in map order; a cell's low or under byte holds the index + 1 into this array.
    */
   private static Sprite[] objects = new Sprite[20];
   private static int objectCount = 0;
   /**
    * Up to five pickups; the pickup's array index also selects its message in the level texts.
    */
   private static Sprite[] pickups = new Sprite[5];
   private static int pickupCount = 0;
   private static Sprite player = Sprite.obtain();
   private static Sprite[] enemies = new Sprite[10];
   private static int enemyCount = 0;
   private static Sprite[] overlays = new Sprite[20];
   private static int overlayCount = 0;
   /**
    * Sprite slid from the player down past the map bottom after the lift arrives; state 9 waits
    * for this slide.
    */
   private static Sprite beam = Sprite.obtain();
   /**
    * Door sprite carried by the current lift slide; drawBoard paints it in states 5 and 6.
    */
   private static Sprite liftDoor;
   /**
    * Survives retries of the same level so collected pickups stay gone; reset only when a
    * different level loads.
    */
   private static boolean[] pickupAvailable = new boolean[5];
   /**
    * Last level loaded; lets loadMap tell a retry from a new level.
    */
   private static int loadedLevel = -1;
   /**
    * Set by the secret pickup; updateTransition then runs the outro and finishLevel jumps to level
    * 18.
    */
   private static boolean secretFound = false;
   /**
    * Small map from sprite to animation state, searched linearly by indexOfState; 11 slots,
    * cleared by clearLevel.
    */
   private static Sprite[] stateSprites = new Sprite[11];
   private static int[] stateValues = new int[11];
   private static int stateCount = 0;
   /**
    * Text lines shared by the intro page and the message dialog; only one of them is shown at a
    * time.
    */
   private static String[] lines;
   private static int scrollIndex;
   private static int pageSize;
   private static int lineCount;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   private static boolean canScrollLeft;
   private static boolean canScrollRight;
   private static boolean showHint;
   private static boolean clearBackground = true;
   /**
    * Frame mode: 0 intro, 1 start level, 2 play, 3 result, 4 dialog, 5 lift arriving, 6 lift
    * leaving, 7 free look, 8 dying, 9 beam slide, 10 outro, 11 trap.
    */
   private static int state = 0;
   private static int savedClipHeight;
   private static int savedClipWidth;
   private static int savedClipX;
   private static int savedClipY;

   /**
    * Leaves running false, so run does nothing useful until resumeGame sets it and starts the
    * thread.
    */
   public GameLoop(VGGMidlet midlet, GameFlow flow, Screen gameScreen) {
      this.flow = flow;
      this.midlet = midlet;
      screen = gameScreen;
      this.running = false;
      instance = this;
   }

   /**
    * loadMap must come first because it sets cols, which start % cols and start / cols need; with
    * cols 8 and start 19 the player is placed at column 3, row 2. OR-ing 0xff marks the player in
    * the start cell's low byte, and state 5 plus startLift(true) plays the arrival before control
    * passes to play.
    */
   private void startLevel(int lvl) {
      this.lastTime = System.currentTimeMillis();
      Animator.getInstance().reset();
      this.loadMap(lvl);
      int start = Resources.getInstance().startCell;
      centerCamera(colToPixel(start % cols), rowToPixel(start / cols));
      player.place(start % cols, start / cols, 26, 0);
      player.moving = false;
      cells[start] = cells[start] | 0xff;
      this.exitIndex = Resources.getInstance().exitCell;
      screen.clearKey();
      state = 5;
      startLift(true);
   }

   /**
    * The outer loop keeps the thread alive across pauses. Branches that end in continue skip the
    * repaint and frame sleep, because they either load a level or, in free look, repaint only when
    * the view moves.
    */
   public final void run() {
      try {
         Thread.yield();

         while (true) {
            Thread.yield();

            while (this.running) {
               long frameStart = System.currentTimeMillis();
               if (!this.running) {
                  continue;
               }

               switch (state) {
                  case 0:
                     this.showLevelIntro(level);
                     break;
                  case 1:
                     this.startLevel(level);
                     continue;
                  // Dying: the board keeps updating for three seconds, then the level restarts.
                  case 8:
                     if (System.currentTimeMillis() - this.lastTime > 3000L) {
                        this.retryLevel();
                        continue;
                     }
                     // keep the board running until the delay is over
                  case 2:
                     this.updateGame();
                     break;
                  case 5:
                  case 6:
                  case 9:
                     this.updateTransition();
                     break;
                  case 7:
                     this.handleFreeLook();
                     continue;
                  case 10:
                     // Once the outro reaches step 4 the thread ends by returning from run.
                     this.updateOutro();
                     if (outroStep == 4) {
                        return;
                     }
                     break;
                  case 11:
                     // Trap pose lasts three seconds, after which the player is restored to its
                     // normal type and play resumes.
                     if (System.currentTimeMillis() - this.lastTime > 3000L) {
                        state = 2;
                        player.setType(26);
                        player.engaged = false;
                        continue;
                     }

                     Animator.getInstance().update();
                     break;
                  default:
                     break;
               }

               repaintCanvas();
               long elapsed;
               // Sleeps off the rest of the 50 ms budget; a frame that took 30 ms sleeps 20 ms,
               // and one that overran does not sleep at all.
               if ((elapsed = System.currentTimeMillis() - frameStart) < this.frameTime) {
                  try {
                     Thread.sleep(this.frameTime - elapsed);
                  } catch (Exception e) {
                  }
               }

               Thread.yield();
               // Losing the display, for example to a system screen, pauses the application.
               if (!screen.isShown()) {
                  this.midlet.pauseApp();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Inclusive range; randomInRange(0, 2) takes nextInt modulo 3 and returns 0, 1 or 2.
    */
   private static int randomInRange(int min, int max) {
      if (min == max) {
         return min;
      } else {
         return Math.abs(random.nextInt()) % (max - min + 1) + min;
      }
   }

   /**
    * Slides the lift door and the player one row above it, passing row then column to
    * Animator.slide. Entering, both start at row rows + 2, below the map, and rise to the door
    * under the start cell. Leaving, they go from the door under the exit cell up to row -1 above
    * the map, and other animations are stopped. The door is the sprite one row below the given
    * cell, since cell + cols is the next row.
    */
   private void startLift(boolean entering) {
      Sprite door;
      int toRow;
      int toCol;
      int fromRow;
      int fromCol;
      if (entering) {
         trailEnd = rowToPixel(rows + 2);
         int cell = Resources.getInstance().startCell + cols;
         door = spriteAt(cell / cols, cell % cols);
         toRow = door.y;
         toCol = door.x;
         fromRow = rows + 2;
         fromCol = toCol;
      } else {
         int cell = Resources.getInstance().exitCell + cols;
         door = spriteAt(cell / cols, cell % cols);
         fromRow = door.y;
         fromCol = door.x;
         trailEnd = rowToPixel(fromRow) + Resources.tileOffsetY(67) - 20;
         toRow = -1;
         toCol = fromCol;
         Animator.getInstance().stopAll();
      }

      liftDoor = door;
      Animator.getInstance().slide(door, fromRow, fromCol, toRow, toCol, 10);
      Animator.getInstance().slide(player, fromRow - 1, fromCol, toRow - 1, toCol, 10);
      centerCamera(player.x, player.y);
   }

   /**
    * In states 5 and 6, waits until the player is back on the grid. Leaving (6) then finishes the
    * level. Arriving (5) starts the beam slide down and moves to state 9. State 9 waits until the
    * beam is on the grid or off screen, then plays the outro if the secret was found or starts
    * play.
    */
   private void updateTransition() {
      Animator.getInstance().update();
      if (state == 9) {
         if (beam.onGrid || !isOnScreen(toScreenX(beam.x), toScreenY(beam.y))) {
            if (secretFound) {
               state = 10;
               startOutro();
               return;
            }

            state = 2;
         }
      } else {
         if (player.onGrid) {
            if (state == 6) {
               finishLevel();
               return;
            }

            Animator.getInstance().slide(beam, player.y, player.x, rows + 2, player.x, -10);
            state = 9;
            return;
         }

         if (!player.onGrid) {
            // While the slide is running the player is in pixels, so the camera follows those
            // directly.
            centerCamera(player.x, player.y);
         }
      }
   }

   private static void startOutro() {
      player.resetTimer();
      outroStep = 1;
   }

   /**
    * Steps 1 and 2 last a second each while drawOutro marks the player, then the enemies. Step 3
    * shows the first level text and finishes. Step 4 makes run return.
    */
   private void updateOutro() {
      long now = System.currentTimeMillis();
      switch (outroStep)
      {
          case 1:
              if (now - player.startTime > 1000L) {
                 outroStep++;
                 player.resetTimer();
                 return;
              }
              break;
          case 2:
              if (now - player.startTime > 1000L) {
                 outroStep++;
                 player.resetTimer();
                 return;
              }
              break;
          case 3:
              showMessage(Resources.getInstance().getLevelTexts(level)[0], false);
              finishLevel();
              outroStep++;
              break;
          default:
              break;
      }
   }

   /**
    * Key codes: 0-3 set a move direction, 4 enters free look, 8 pauses, 12/14 restart, 13/15 pause
    * the midlet. Except for key 8, no key is read while the player is between cells, and the key
    * is left set so it applies once the player is back on a cell. Direction keys are not cleared,
    * so a held key keeps the player moving. Key 8 pauses and then falls to the default branch,
    * which clears it.
    */
   private void handleInput() {
      if (screen.key == 8) {
         this.pause();
      } else if (!player.onGrid) {
         return;
      }

      if (screen.key == 4) {
         state = 7;
         updateScrollFlags(tileWidth, tileHeight);
         screen.clearKey();
         return;
      }

      int key;
      switch (key = screen.key)
      {
         case 0:
         case 1:
         case 2:
         case 3:
            player.direction = key;
            player.moving = true;
            return;
         case 12:
         case 14:
            state = 1;
            return;
         case 13:
         case 15:
            this.midlet.pauseApp();
            return;
         default:
            screen.clearKey();
            return;
      }
   }

   /**
    * Runs at most every 50 ms. First clamps the camera centre to stay half a view inside the world
    * so scroll's bounds checks start from a valid point. Each direction key moves the view by one
    * whole tile. Key 4 returns to play and recentres on the player, converting grid coordinates to
    * pixels when the player is on a cell.
    */
   private void handleFreeLook()
   {
      int key = screen.key;
      long now;
      if ((now = System.currentTimeMillis()) - this.lastTime >= 50L) {
         this.lastTime = now;
         if (scrollX < viewWidth / 2) {
            scrollX = viewWidth / 2;
         } else if (scrollX > worldWidth - viewWidth / 2) {
            scrollX = worldWidth - viewWidth / 2;
         }

         if (scrollY < viewHeight / 2) {
            scrollY = viewHeight / 2;
         } else if (scrollY > worldHeight - viewHeight / 2) {
            scrollY = worldHeight - viewHeight / 2;
         }

         updateScrollFlags(tileWidth, tileHeight);
         switch (key)
         {
            case 0:
            case 1:
            case 2:
            case 3:
               scroll(DIR_COL[key] * tileWidth, DIR_ROW[key] * tileHeight);
               repaintCanvas();
               return;
            case 4:
               state = 2;
               if (!player.onGrid) {
                  centerCamera(player.x, player.y);
               } else {
                  centerCamera(colToPixel(player.x), rowToPixel(player.y));
               }
               screen.clearKey();
               break;
            default:
               break;
         }
      }
   }

   /**
    * Offsets to the tile centre: rowToPixel gives a bottom edge, so for column 3, row 2 the centre
    * is x 96 + 16 = 112 and y 96 - 16 = 80.
    */
   private static void centerCamera(int x, int y) {
      scrollX = x + tileWidth / 2;
      scrollY = y - tileHeight / 2;
   }

   /**
    * Screen y of the bottom edge of a row, matching the bottom-left anchor used by drawTile.
    */
   public static int rowToScreenY(int row)
   {
      return toScreenY(row * tileHeight + tileHeight);
   }

   public static int colToScreenX(int col)
   {
      return toScreenX(col * tileWidth);
   }

   /**
    * When the world is narrower than the view it is centred; for a world 176 wide in a view 240
    * wide, x maps to x + 32 + viewX. Otherwise the left edge is clamped to 0..worldWidth -
    * viewWidth, so near a border the camera stops and the sprite moves on screen instead.
    */
   public static int toScreenX(int x) {
      int left = scrollX - viewWidth / 2;
      if (viewWidth > worldWidth) {
         return viewWidth / 2 - worldWidth / 2 + x + viewX;
      } else {
         if (left < 0) {
            left = 0;
         } else if (left > worldWidth - viewWidth) {
            left = worldWidth - viewWidth;
         }

         return x - left + viewX;
      }
   }

   /**
    * Vertical counterpart of toScreenX with the same centring and clamping rules.
    */
   public static int toScreenY(int y) {
      int top = scrollY - viewHeight / 2;
      if (viewHeight > worldHeight) {
         return viewHeight / 2 - worldHeight / 2 + y + viewY;
      } else {
         if (top < 0) {
            top = 0;
         } else if (top > worldHeight - viewHeight) {
            top = worldHeight - viewHeight;
         }

         return y - top + viewY;
      }
   }

   private static int pixelToCol(int x){
      return x / tileWidth;
   }

   /**
    * Takes a bottom edge, as rowToPixel gives: pixelToRow(rowToPixel(r)) is r.
    */
   private static int pixelToRow(int y){
      return (y - 1) / tileHeight;
   }

   public static int colToPixel(int col)
   {
      return col * tileWidth;
   }

   /**
    * Bottom edge of the row in pixels: row 0 gives 32, row 2 gives 96.
    */
   public static int rowToPixel(int row)
   {
      return row * tileHeight + tileHeight;
   }

   private static boolean isCellVisible(int row, int col) {
      return isOnScreen(colToScreenX(col), rowToScreenY(row));
   }

   /**
    * Allows a margin of one tile on every side, so partly visible tiles are still drawn.
    */
   private static boolean isOnScreen(int x, int y) {
      int dy = y - viewY;
      int dx;
      return (dx = x - viewX) >= -tileWidth && dy >= -tileHeight && dx <= viewWidth + tileWidth && dy <= viewHeight + tileHeight;
   }

   /**
    * Only the flat index is checked. A column one past the right edge therefore lands on the next
    * row's first cell: with cols 8, row 1 and column 8 give index 16, the same as row 2 and column
    * 0.
    */
   private static boolean isOutOfBounds(int row, int col) {
      int idx;
      return !((idx = row * cols + col) < cols * rows && idx >= 0);
   }

   /**
    * Each map byte, read row by row, becomes a terrain tile, a pickup, an object, an enemy, or a
    * combination of these. Several cases fall through on purpose. 16 adds an overlay and is also
    * stored as a tile. 4 is renamed 82 and 14 is renamed 61 before the shared pickup code. 5 is
    * renamed 68 before the object code. For idx 19 with cols 8, place receives column 3, row 2.
    */
   private void loadMap(int lvl)
   {
        byte[] bytes = Resources.getInstance().getLevelMap(lvl);
        cols = Resources.getInstance().mapWidth;
        rows = Resources.getInstance().mapHeight;
        int idx = 0;
        // cells is cleared here rather than in clearLevel, so the two calls always happen together
        // when a map loads.
        this.clearLevel();
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = 0;
        }

        for (; idx < bytes.length; ++idx) {
            byte type;
            switch (type = bytes[idx])
            {
                case 0:
                    break;
                case 16:
                    overlays[overlayCount] = Sprite.obtain();
                    overlays[overlayCount++].place(idx % cols, idx / cols, 16, 0);
                case 1:
                case 2:
                case 7:
                    tiles[idx] = type;
                    break;
                case 4:
                    type = 82;
                case 14:
                case 21:
                    if (type == 14) {
                        type = 61;
                    }

                    pickups[pickupCount] = Sprite.obtain();
                    pickups[pickupCount++].place(idx % cols, idx / cols, type, 0);
                    // Type 21 keeps its type but shows frame 82 and gets the same three-frame
                    // animation as 82.
                    if (type == 21) {
                        pickups[pickupCount - 1].setFrame(82);
                        type = 82;
                    }

                    if (type == 82) {
                        Animator.getInstance().animate(pickups[pickupCount - 1], 200, 3);
                        break;
                    }

                    if (type == 61) {
                        Animator.getInstance().animate(pickups[pickupCount - 1], 200, 2);
                    }
                    break;
                case 5:
                    type = 68;
                default:
                    objects[objectCount] = Sprite.obtain();
                    // Objects start in the occupant byte with their index + 1.
                    cells[idx] = objectCount + 1;
                    objects[objectCount++].place(idx % cols, idx / cols, type, 0);
                    if (type == 3) {
                        objects[objectCount - 1].setType(65);
                    }

                    if (type >= 11 && type <= 13) {
                        objects[objectCount - 1].setFrame(4);
                        overlays[overlayCount] = Sprite.obtain();
                        overlays[overlayCount++].place(idx % cols, idx / cols, type, 0);
                    }

                    // Types 8-13 are moved into the under byte so actors can stand on their cell;
                    // a switch starts with direction 0, meaning off.
                    if (type >= 8 && type <= 10 || type >= 11 && type <= 13) {
                        cells[idx] = cells[idx] << 8;
                        objects[objectCount - 1].direction = 0;
                    }

                    // Type 3 (now type 65) also lies in the under byte, keeps tile 3 underneath,
                    // and gets a type 66 overlay drawn above it.
                    if (type == 3) {
                        tiles[idx] = type;
                        cells[idx] = cells[idx] << 8;
                        overlays[overlayCount] = Sprite.obtain();
                        overlays[overlayCount++].place(idx % cols, idx / cols, 66, 0);
                    }
                    break;
                case 15:
                    enemies[enemyCount] = Sprite.obtain();
                    // Addition binds tighter than shift, so the enemy's index + 1 goes into bits
                    // 16-23; the first enemy stores 0x10000.
                    cells[idx] = enemyCount + 1 << 16;
                    enemies[enemyCount++].place(idx % cols, idx / cols, type, 0);
                    break;
            }
        }

        worldWidth = cols * tileWidth;
        worldHeight = rows * tileHeight;
        // A new level marks every pickup available; reloading the same level hides the ones
        // collected before the retry.
        if (loadedLevel != lvl) {
            loadedLevel = lvl;

            for (int i = 0; i < pickupCount; ++i) {
                pickupAvailable[i] = true;
            }
        } else {
            for (int i = 0; i < pickupCount; ++i) {
                pickups[i].onGrid = pickupAvailable[i];
            }
        }
   }

   /**
    * Returns pooled sprites and zeroes every count and the terrain, so the next loadMap starts
    * empty; the player, beam and lift door are not released.
    */
   private void clearLevel()
   {
      releaseSprites(pickups, pickupCount);
      releaseSprites(objects, objectCount);
      releaseSprites(enemies, enemyCount);
      releaseSprites(overlays, overlayCount);
      overlayCount = 0;
      pickupCount = 0;
      objectCount = 0;
      enemyCount = 0;
      stateCount = 0;

      for (int i = 0; i < tiles.length; ++i) {
         tiles[i] = 0;
      }
   }

   /**
    * Nulls each slot after release so no array keeps a reference to a sprite that has gone back to
    * the pool.
    */
   private static void releaseSprites(Sprite[] sprites, int count)
   {
      for (int i = 0; i < count; ++i)
      {
         if (sprites[i] != null)
         {
            sprites[i].release();
            sprites[i] = null;
         }
      }
   }

   /**
    * Every object gets a chance to act each frame; activate skips ones that are not moving or not
    * on the grid.
    */
   private void activateObjects()
   {
      for (int idx = 0; idx < objectCount; ++idx)
      {
         activate(objects[idx]);
      }
   }

   /**
    * Order matters: animation first, then input (skipped while dying). A restart request ends the
    * frame early. Off-grid players only move the camera. An on-grid player outside the map
    * restarts the level, and one moving on the exit cell starts the leaving lift before any move.
    * Enemies and objects update last.
    */
   private void updateGame()
   {
      Animator.getInstance().update();
      if (state != 8) {
         handleInput();
      }

      if (state == 1) {
         return;
      }

      if (!player.onGrid) {
         centerCamera(player.x, player.y);
      } else if (state != 8) {
         if (isOutOfBounds(player.y, player.x)) {
            repaintCanvas();
            retryLevel();
            return;
         }

         if (player.moving) {
            centerCamera(colToPixel(player.x), rowToPixel(player.y));
            if (exitIndex == player.y * cols + player.x) {
               animateFall(player);
               startLift(false);
               state = 6;
               return;
            }

            movePlayer();
         }
      }

      updateTargets();
      activateObjects();
   }

   /**
    * An enemy becomes engaged when it is on the player's row with nothing on top of it and the
    * player still has the player type. Once engaged it chases every frame until applyGravity
    * knocks it down. The player's row is converted from pixels when the player is off the grid.
    */
   private void updateTargets()
   {
      for (int idx = 0; idx < enemyCount; ++idx)
      {
         Sprite enemy = enemies[idx];
         int playerRow = player.y;
         if (enemy.onGrid)
         {
            if (!player.onGrid)
            {
               playerRow = pixelToRow(playerRow);
            }

            if (spriteAt(enemy.y - 1, enemy.x) == null && enemy.y == playerRow && player.isPlayer())
            {
               enemy.engaged = true;
            }

            if (enemy.engaged)
            {
               enemy.moving = true;
               chooseDirection(enemy);
            }

            if (enemy.moving)
            {
               moveActor(enemy, false);
            }
         }
      }
   }

   /**
    * Greedy step toward the player. best starts at the current squared distance + 1, so a move
    * that keeps the distance equal is still accepted. A direction stays at -1 only when no legal
    * neighbour qualifies.
    */
   private void chooseDirection(Sprite chaser)
   {
      int targetRow = player.y;
      int targetCol = player.x;
      int row = chaser.y;
      int col = chaser.x;
      if (!player.onGrid) {
         targetRow = pixelToRow(targetRow);
         targetCol = pixelToCol(targetCol);
      }

      int best = distanceSq(targetRow, targetCol, row, col) + 1;
      int bestDir = -1;

      for (int dir = 0; dir < 4; ++dir) {
         int here = tileAt(row, col);
         // Horizontal moves are allowed only when the enemy is not on tile 7 or 16 or has solid
         // ground below. The column beside it must also have no sprite one row above.
         if ((dir != 2 && dir != 0 || here != 7 && here != 16 || Sprite.isSolidTile(tileAt(row + 1, col)))
               && (dir != 2 && dir != 0 || spriteAt(row - 1, col + DIR_COL[dir]) == null)) {
            int dist = distanceSq(targetRow, targetCol, row + DIR_ROW[dir], col + DIR_COL[dir]);
            int next;
            Sprite below;
            // Vertical moves need tile 7 or 16 in the target cell and no blocking sprite two cells
            // along. Ties go to vertical moves. Example: enemy at row 5, column 5, player at row
            // 5, column 8, start best 10; moving right gives 4 and wins.
            if ((dir != 1 && dir != 3 || ((next = tileAt(row + DIR_ROW[dir], col + DIR_COL[dir])) == 7 || next == 16)
                  && ((below = spriteAt(row + DIR_ROW[dir] * 2, col + DIR_COL[dir])) == null || !below.isBlocking()))
                  && (dist < best || dist == best && (dir == 1 || dir == 3))) {
               bestDir = dir;
               best = dist;
            }
         }
      }

      chaser.direction = bestDir;
   }

   /**
    * Squared distance is enough for comparing candidates; rows 5 and 5, columns 8 and 6 give 4.
    */
   private static int distanceSq(int row1, int col1, int row2, int col2) {
      return (row2 - row1) * (row2 - row1) + (col2 - col1) * (col2 - col1);
   }

   /**
    * Resolves one grid step for the player (isPlayerMove) or an enemy. A fall takes the whole
    * turn. A player landing on a live pickup may be stopped by it. Direction -1 means the previous
    * step just ended, and only a resting pose is chosen. Otherwise the checks run in order: crate
    * underfoot, blocked climb or descent, ladders, walls. The step itself is shiftCell, and then
    * direction is reset to -1 for the next call.
    */
   private void moveActor(Sprite actor, boolean isPlayerMove) {
      boolean pushed = false;
      if (applyGravity(actor)) {
         actor.stop();
         return;
      }

      int row = actor.y;
      int col = actor.x;
      if (isPlayerMove && collectPickup(row, col)) {
         return;
      }

      // Resting pose: something on top gives the caught pose. Any support below (a tile other than
      // 0 or 7, or a sprite) gives the state-9 pose from animateFall, as does an empty cell with
      // an empty tile. A non-empty tile with nothing below only stops the animation.
      if (actor.direction == -1) {
         if (spriteAt(row - 1, col) != null) {
            animateCaught(actor);
            return;
         }

         if (tileAt(row + 1, col) != 0 && tileAt(row + 1, col) != 7 || spriteAt(row + 1, col) != null) {
            animateFall(actor);
            return;
         }

         if (tileAt(row, col) != 0) {
            stopAnimation(actor);
            return;
         }

         animateFall(actor);
         return;
      }

      Sprite below;
      // Walking on a crate pushes it the opposite way. If it leaves, the actor's direction is
      // flipped too, so the shiftCell below carries the actor the same way as the crate; walking
      // left, both move right.
      if ((below = spriteAt(row + 1, col)) != null && (actor.direction == 2 || actor.direction == 0) && below.isCrate()) {
         below.direction = (actor.direction + 2) % 4;
         below.moving = true;
         pushObject(below, false, 68);
         if (spriteAt(row + 1, col) == null) {
            animateWalk(actor, actor.direction);
            actor.direction = (actor.direction + 2) % 4;
            below.direction = -1;
            pushed = true;
         }
      }

      // Climbing needs both the cell above and the one two above to be free of sprites.
      if (actor.direction == 1 && (spriteAt(row - 1, col) != null || spriteAt(row - 2, col) != null)) {
         stopAnimation(actor);
         actor.stop();
         return;
      }

      Sprite twoBelow = spriteAt(row + 2, col);
      if (actor.direction == 3 && twoBelow != null && twoBelow.isBlocking()) {
         stopAnimation(actor);
         actor.stop();
         return;
      }

      int above = tileAt(row - 1, col);
      if (actor.direction == 1 && (!Sprite.isLadder(above) || !Sprite.isLadder(tileAt(row, col)))) {
         stopAnimation(actor);
         actor.stop();
         return;
      }

      int under = tileAt(row + 1, col);
      // Without a ladder tile below, a down move turns into the fall pose instead of a step.
      if (actor.direction == 3 && !Sprite.isLadder(under)) {
         animateFall(actor);
         actor.stop();
         return;
      }

      int nextRow = row + DIR_ROW[actor.direction];
      int nextCol = col + DIR_COL[actor.direction];
      int next;
      // Tiles 1 and 2 block movement; anything else lets the checks continue.
      if ((next = tileAt(nextRow, nextCol)) != 1 && next != 2) {
         Sprite target = spriteAt(nextRow, nextCol);
         // An enemy walking sideways into the player catches them. The player is frozen in the
         // caught pose and hidden through engaged, the enemy plays its attack, and the
         // three-second death starts.
         if (!isPlayerMove && target != null && target.isPlayer() && (actor.direction == 2 || actor.direction == 0)) {
            target.stop();
            animateCaught(target);
            target.engaged = true;
            attack(actor, actor.direction);
            startDeath();
            return;
         }

         if (target != null) {
            animatePush(actor, actor.direction);
            pushed = true;
         }

         if (target != null && (target.isBoulder() || target.isCrate())) {
            target.direction = actor.direction;
            target.moving = true;
            pushObject(target, true, target.type);
         }

         // The step happens only if the push actually cleared the target cell.
         if (target != null && spriteAt(nextRow, nextCol) != null) {
            actor.stop();
            return;
         }

         if (!pushed) {
            if (getState(actor) == 5) {
               animatePush(actor, actor.direction);
            } else {
               animateWalk(actor, actor.direction);
            }
         }

         // After the step, wakeAt targets the cell above the vacated one, so whatever stood on the
         // actor can fall. checkSwitch re-tests a switch the actor left. Moving right from row 4,
         // column 3 wakes row 3, column 3 and checks row 4, column 3.
         shiftCell(actor, actor.direction);
         if (actor.direction != 1) {
            wakeAt(nextRow - DIR_ROW[actor.direction] - 1, nextCol - DIR_COL[actor.direction]);
         }

         checkSwitch(nextRow - DIR_ROW[actor.direction], nextCol - DIR_COL[actor.direction]);
         actor.direction = -1;
         return;
      }

      stopAnimation(actor);
      actor.stop();
   }

   /**
    * Records the start time so run can wait three seconds in state 8 before retryLevel.
    */
   private void startDeath() {
      state = 8;
      lastTime = System.currentTimeMillis();
   }

   private void movePlayer() {
      moveActor(player, true);
   }

   /**
    * A trap pickup (61) hides itself, starts the trap, and returns true so the move is cancelled.
    * Any other pickup is marked collected and shows the level text at the pickup's own index
    * through the blocking dialog. It returns false, so the player still completes the step. Pickup
    * 21 turns the player into type 15.
    */
   private boolean collectPickup(int row, int col) {
      for (int i = 0; i < pickupCount; ++i) {
         Sprite pickup;
         if ((pickup = pickups[i]).onGrid && row == pickup.y && col == pickup.x) {
            if (pickup.type == 61) {
               pickup.onGrid = false;
               startTrap();
               return true;
            }

            pickupAvailable[i] = false;
            pickup.onGrid = false;
            stopAnimation(pickup);
            showMessage(Resources.getInstance().getLevelTexts(level)[i], true);
            if (pickup.type == 21) {
               stopAnimation(player);
               player.setType(15);
            }

            if (pickup.type == 14) {
               secretFound = true;
               pickupAvailable[i] = true;
            }
         }
      }

      return false;
   }

   /**
    * Freezes the player for state 11 in one of three random frames, animated with two frames at 70
    * ms each; run restores the player after three seconds.
    */
   private void startTrap() {
      state = 11;
      lastTime = System.currentTimeMillis();
      Animator.getInstance().remove(player);
      setState(player, 0);
      switch (randomInRange(0, 2)) {
         case 0:
            player.setFrame(63);
            break;
         case 1:
            player.setFrame(87);
            break;
         case 2:
            player.setFrame(85);
            break;
         default:
            break;
      }

      Animator.getInstance().animate(player, 70, 2);
   }

   private void pushBoulder(Sprite boulder) {
      pushObject(boulder, false, 6);
   }

   /**
    * Moves a boulder or crate one cell in its direction. Gravity comes first. When a fall ends,
    * the landing sound plays once if the cell is visible. The object moves only into a cell
    * without a sprite or solid tile. The tile below it must also rank no higher than the object's
    * kind, and an equal rank allows only a move started by a push, which then stops after one
    * cell. A free-moving object that hits something plays the sound.
    */
   private void pushObject(Sprite obj, boolean pushed, int kind) {
      if (applyGravity(obj)) {
         return;
      }

      if (obj.falling) {
         obj.falling = false;
         if (isCellVisible(obj.y, obj.x) && soundOn) {
            Resources.playSound(0);
         }
      }

      if (obj.direction != -1) {
         if (spriteAt(obj.y + DIR_ROW[obj.direction], obj.x + DIR_COL[obj.direction]) == null
               && !Sprite.isSolidTile(tileAt(obj.y + DIR_ROW[obj.direction], obj.x + DIR_COL[obj.direction]))) {
            int row = obj.y;
            int col = obj.x;
            int under;
            if (Resources.tileRank(under = tileAt(row + 1, col)) <= Resources.spriteRank(kind)
                  && (Resources.tileRank(under) != Resources.spriteRank(kind) || pushed)) {
               animateCrate(obj);
               shiftCell(obj, obj.direction);
               if (!pushed) {
                  checkSwitch(row, col);
               }

               if (Resources.tileRank(under) == Resources.spriteRank(kind)) {
                  obj.direction = -1;
               }

               return;
            }

            if (kind == 68) {
               stopAnimation(obj);
            }

            obj.stop();
            return;
         }

         if (kind == 68) {
            stopAnimation(obj);
         }

         if (!pushed && isCellVisible(obj.y, obj.x) && soundOn) {
            Resources.playSound(0);
         }

         obj.stop();
         return;
      }

      if (kind == 68) {
         stopAnimation(obj);
      }

      obj.stop();
   }

   /**
    * The under byte identifies an object lying in the cell; only switches react, by re-evaluating
    * whether anything presses them.
    */
   private void checkSwitch(int row, int col) {
      int cell;
      int index;
      Sprite sw;
      if ((index = ((cell = cells[row * cols + col]) & 0xff00) >> 8) > 0 && (sw = objects[index - 1]).isSwitch()) {
         sw.moving = true;
         updateSwitch(sw);
      }
   }

   /**
    * The switch is released when no sprite is in its cell and the player's coordinates are
    * elsewhere; otherwise it is pressed.
    */
   private void updateSwitch(Sprite sw) {
      int row = sw.y;
      int col = sw.x;
      Sprite occupant;
      if ((occupant = spriteAt(row, col)) == null && (player.x != col || player.y != row)) {
         setSwitch(sw, false);
         sw.moving = false;
         return;
      }

      setSwitch(sw, true);
   }

   /**
    * Type encodes state: off switches are 8-10 and pressed ones 23-25, and the offset 0-2 is the
    * link. Type 9 pressed becomes link 1, type 24, and opens every door whose getLinkId is 1.
    * direction (1 pressed, 0 released) makes repeat calls do nothing.
    */
   private void setSwitch(Sprite sw, boolean on) {
      int link = sw.type;
      if (on) {
         if (sw.direction == 1) {
            return;
         }

         link -= 8;
         sw.direction = 1;
         sw.setType(link + 23);

         for (int i = 0; i < objectCount; ++i) {
            Sprite door;
            if ((door = objects[i]).isDoor() && link == door.getLinkId()) {
               openDoor(door);
            }
         }
      } else {
         if (sw.direction == 0) {
            return;
         }

         link -= 23;
         sw.direction = 0;
         sw.setType(link + 8);

         for (int i = 0; i < objectCount; ++i) {
            Sprite door;
            if ((door = objects[i]).isDoor() && link == door.getLinkId()) {
               closeDoor(door);
            }
         }
      }
   }

   /**
    * Direction 1 marks open and 2 marks a blocked close; both make spriteAt ignore the door, so
    * things can pass. A sprite standing on the door is woken so it can drop through.
    */
   private void openDoor(Sprite door) {
      if (door.direction != 1 && door.direction != 2) {
         door.direction = 1;
         door.setFrame(21);
         Sprite above;
         if ((above = spriteAt(door.y - 1, door.x)) != null) {
            above.moving = true;
            activate(above);
         }
      }
   }

   /**
    * If a sprite is inside the doorway the door cannot close. It takes direction 2 and frame 22
    * instead, its matching overlay shows frame 5, and an effect spawns at the cell. An empty
    * doorway closes with direction 0 and frame 4.
    */
   private void closeDoor(Sprite door) {
      if (door.direction != 2 && door.direction != 0) {
         int row = door.y;
         int col = door.x;
         Sprite blocker;
         if ((blocker = spriteAt(row, col)) != null) {
            Sprite overlay = null;
            door.direction = 2;
            door.setFrame(22);
            // Stops at the overlay with the door's type on the door's cell.
            for (int i = 0; i < overlayCount && ((overlay = overlays[i]).type != door.type || overlay.x != col || overlay.y != row); i++) {
            }

            overlay.setFrame(5);
            Animator.getInstance().spawnAt(row, col);
            return;
         }

         door.direction = 0;
         door.setFrame(4);
      }
   }

   private void wakeAt(int row, int col) {
      Sprite sprite;
      if ((sprite = spriteAt(row, col)) != null) {
         sprite.moving = true;
      }

      // activate accepts null, so an empty cell needs no separate check.
      activate(sprite);
   }

   /**
    * Dispatches one update by sprite kind; true means the sprite was moving and on the grid,
    * whether or not anything changed.
    */
   private boolean activate(Sprite sprite) {
      if (sprite != null && sprite.moving && sprite.onGrid) {
         if (sprite.isBoulder()) {
            pushBoulder(sprite);
         } else if (sprite.isCrate()) {
            pushObject(sprite, false, 68);
         } else if (sprite.isSwitch()) {
            updateSwitch(sprite);
         } else if (sprite.isPlayer()) {
            movePlayer();
         } else if (sprite.isChaser()) {
            moveActor(sprite, false);
         }

         return true;
      }

      return false;
   }

   /**
    * Frame bases are 27 for the player and 43 for others; caught uses base + 15, so the player
    * shows frame 42. States 5 and 6 are left alone so a caught or climbing pose is not reset.
    */
   private void animateCaught(Sprite sprite) {
      int current;
      if ((current = getState(sprite)) != 5 && current != 6) {
         int base = sprite.isPlayer() ? 27 : 43;
         Animator.getInstance().remove(sprite);
         sprite.setFrame(base + 15);
         setState(sprite, 5);
      }
   }

   /**
    * Sets frame 26 for the player or 15 for others and resets the timer, only on entering state 9.
    */
   private void animateFall(Sprite sprite) {
      if (getState(sprite) == 9) {
         return;
      }

      int frame = sprite.isPlayer() ? 26 : 15;
      Animator.getInstance().remove(sprite);
      sprite.setFrame(frame);
      sprite.resetTimer();
      setState(sprite, 9);
   }

   /**
    * Left uses base + 3 (state 2), right base + 9 (state 4), each looping three frames at 50 ms; a
    * repeat in the same direction is skipped. Vertical directions only stop the animation.
    */
   private void animatePush(Sprite sprite, int dir) {
      int current = getState(sprite);
      int base = sprite.isPlayer() ? 27 : 43;
      int next;
      if (dir == 2) {
         if (current == 2) {
            return;
         }

         sprite.setFrame(base + 3);
         next = 2;
      } else {
         if (dir != 0) {
            stopAnimation(sprite);
            return;
         }

         if (current == 4) {
            return;
         }

         sprite.setFrame(base + 9);
         next = 4;
      }

      setState(sprite, next);
      stopAnimation(sprite);
      Animator.getInstance().animate(sprite, 50, 3);
   }

   private static void stopAnimation(Sprite sprite) {
      Animator.getInstance().remove(sprite);
   }

   /**
    * The attacker leaves the grid so the animation can use pixels; attacking left shifts it 10 px,
    * so column 3 starts at x 86.
    */
   private void attack(Sprite sprite, int dir) {
      stopAnimation(sprite);
      sprite.setFrame(59);
      sprite.onGrid = false;
      if (dir == 2) {
         sprite.x = colToPixel(sprite.x) - 10;
      } else {
         sprite.x = colToPixel(sprite.x);
      }

      sprite.y = rowToPixel(sprite.y);
      Animator.getInstance().animate(sprite, 70, 3);
      if (soundOn) {
         Resources.playSound(1);
      }
   }

   /**
    * Left uses base (state 1) and right base + 6 (state 3), skipped when already in that state.
    * Vertical uses base + 12 (state 6) and always restarts. The player walking left starts at
    * frame 27.
    */
   private void animateWalk(Sprite sprite, int dir) {
      int current = getState(sprite);
      int base = sprite.isPlayer() ? 27 : 43;
      int next;
      if (dir != 1 && dir != 3) {
         if (dir == 2) {
            if (current == 1) {
               return;
            }

            sprite.setFrame(base);
            next = 1;
         } else {
            if (current == 3) {
               return;
            }

            sprite.setFrame(base + 6);
            next = 3;
         }
      } else {
         sprite.setFrame(base + 12);
         next = 6;
      }

      stopAnimation(sprite);
      setState(sprite, next);
      Animator.getInstance().animate(sprite, 50, 3);
   }

   private void animateCrate(Sprite sprite) {
      if (!sprite.isCrate()) {
         return;
      }

      stopAnimation(sprite);
      sprite.setFrame(68);
      Animator.getInstance().animate(sprite, 50, 2);
   }

   /**
    * Sprites never given a state count as state 0.
    */
   private int getState(Sprite sprite) {
      int idx;
      if ((idx = indexOfState(sprite)) == stateCount) {
         return 0;
      }

      return stateValues[idx];
   }

   /**
    * Appends a new sprite at the end of the table; the table holds 11 distinct sprites between
    * clearLevel calls.
    */
   private void setState(Sprite sprite, int value) {
      int idx;
      if ((idx = indexOfState(sprite)) == stateCount) {
         stateSprites[idx] = sprite;
         ++stateCount;
      }

      stateValues[idx] = value;
   }

   private static int indexOfState(Sprite sprite) {
      int idx;
      for (idx = 0; idx < stateCount && sprite != stateSprites[idx]; ++idx) {
      }

      return idx;
   }

   /**
    * Moves one occupant byte from the sprite's cell to the neighbouring cell and leaves the under
    * byte in place. An empty low byte means the mover is an enemy, so bits 16-23 move instead. For
    * cell 0x010000 moving right, the next cell gains 0x010000 and the old cell keeps only its
    * under byte. Leaving the map takes the sprite off the grid without writing a destination.
    */
   private void shiftCell(Sprite sprite, int dir)
   {
      int row = sprite.y;
      int col = sprite.x;
      int nextRow = row + DIR_ROW[dir];
      int nextCol = col + DIR_COL[dir];
      // keepMask clears only the occupant byte. For enemies it becomes ~0xff0000 instead,
      // clearing only bits 16-23.
      int keepMask = ~0xff;
      boolean enemyLayer = false;
      try
      {
         if ((cells[row * cols + col] & 0xff) == 0)
         {
            enemyLayer = true;
            keepMask = ~0xff0000;
         }
      } catch (Exception e) {
         System.out.println("i = " + row + " j = " + col);
      }

      if (!isOutOfBounds(nextRow, nextCol))
      {
         if (enemyLayer)
         {
            cells[nextRow * cols + nextCol] &= ~0xff0000;
            cells[nextRow * cols + nextCol] |= cells[row * cols + col] & 0xff0000;
         }
         else
         {
            cells[nextRow * cols + nextCol] &= ~0xff;
            cells[nextRow * cols + nextCol] |= cells[row * cols + col] & 0xff;
         }

         // Arriving on a cell can press a switch lying there.
         checkSwitch(nextRow, nextCol);
      } else
      {
         sprite.onGrid = false;
         sprite.moving = false;
      }

      cells[row * cols + col] &= keepMask;
      // Animator.step receives the old row and column and the direction.
      Animator.getInstance().step(sprite, row, col, dir);
   }

   /**
    * Returns true when the sprite's turn is used up by falling or waiting. A sprite on top of an
    * enemy knocks it into the caught pose and disengages it, and a player below is set moving. The
    * sprite also waits while the object below has room to fall itself. Otherwise an empty or 7
    * tile below lets objects drop one cell, while actors treat 7 as support. Anything above the
    * vacated cell is activated so stacks follow.
    */
   private boolean applyGravity(Sprite sprite) {
      int row = sprite.y;
      int col = sprite.x;
      int under = tileAt(row + 1, col);
      Sprite below;
      if ((below = spriteAt(row + 1, col)) != null) {
         if (below.isChaser()) {
            below.stop();
            below.moving = true;
            below.engaged = false;
            animateCaught(below);
         } else if (below.isPlayer()) {
            below.moving = true;
         } else if (!below.isFixed() && !below.isDoor() && spriteAt(row + 2, col) == null && tileAt(row + 2, col) == 0) {
            return true;
         }

         return false;
      }

      if (under != 0 && under != 7) {
         return false;
      }

      if (under == 7 && (sprite.isChaser() || sprite.isPlayer())) {
         return false;
      }

      if (sprite.isChaser() || sprite.isPlayer()) {
         animateFall(sprite);
      }

      sprite.falling = true;
      shiftCell(sprite, 3);
      Sprite above;
      if ((above = spriteAt(row - 1, col)) != null && above.onGrid) {
         activate(above);
      }

      return true;
   }

   /**
    * Cells outside the map read as empty, so gravity carries sprites off the bottom and shiftCell
    * takes them off the grid.
    */
   private static int tileAt(int row, int col) {
      return isOutOfBounds(row, col) ? 0 : tiles[row * cols + col];
   }

   /**
    * Priority order: occupant byte (255 is the player), then a closed door or type 65 in the under
    * byte, then an enemy. Open doors and under-layer switches read as empty.
    */
   private static Sprite spriteAt(int row, int col) {
      if (isOutOfBounds(row, col)) {
         return null;
      } else {
         int cell;
         int index;
         if ((index = (cell = cells[row * cols + col]) & 0xff) == 255) {
            return player;
         } else if (index > 0) {
            return objects[index - 1];
         } else {
            int under;
            if ((under = (cell & 0xff00) >> 8) > 0) {
               int type = objects[under - 1].type;
               if (objects[under - 1].isDoor()) {
                  if (objects[under - 1].direction != 1 && objects[under - 1].direction != 2) {
                     return objects[under - 1];
                  } else {
                     return null;
                  }
               }

               if (type == 65) {
                  return objects[under - 1];
               }
            }

            int enemy;
            if ((enemy = (cell & 0xff0000) >> 16) > 0) {
               return enemies[enemy - 1];
            } else {
               return null;
            }
         }
      }
   }

   /**
    * Builds the intro page from text 28 and the level text 28 + 2 * lvl + 1 (level 2 uses text
    * 33), wrapped at width 200. It then runs its own blocking key loop on the game thread. Up and
    * down scroll one line within a 10-line page. Key 4 starts the level, or after level 17 resets
    * progress and returns to the menu.
    */
   private void showLevelIntro(int lvl) {
      lines = TextRenderer.wrap(Resources.getText(28), 200, 101);
      String[] bodyLines = TextRenderer.wrap(Resources.getText(28 + 2 * lvl + 1), 200, 101);
      String[] all = new String[bodyLines.length + lines.length];

      for (int i = 0; i < lines.length; ++i) {
         all[i] = lines[i];
      }

      for (int i = lines.length; i < lines.length + bodyLines.length; ++i) {
         all[i] = bodyLines[i - lines.length];
      }

      lines = all;
      scrollIndex = 0;
      pageSize = 10;
      lineCount = lines.length;
      canScrollUp = false;
      canScrollDown = false;
      showHint = false;
      Screen.reset();
      // Temporary screen-sized grid for this page; loadMap replaces cols and rows when the level
      // starts.
      rows = screen.getHeight() / tileHeight;
      cols = screen.getWidth() / tileWidth;
      scrollX = 0;
      scrollY = 0;
      repaintCanvas();
      showHint = true;
      if (pageSize < lineCount) {
         canScrollDown = true;
      } else {
         canScrollDown = false;
      }

      repaintCanvas();
      screen.clearKey();

      while (true) {
         switch (screen.key) {
         case 1:
            if (canScrollUp) {
               --scrollIndex;
               if (scrollIndex == 0) {
                  canScrollUp = false;
               }

               if (scrollIndex + pageSize < lineCount) {
                  canScrollDown = true;
               }
            }

            screen.clearKey();
            repaintCanvas();
            break;
         case 3:
            if (canScrollDown) {
               ++scrollIndex;
               if (scrollIndex > 0) {
                  canScrollUp = true;
               }

               if (scrollIndex + pageSize == lineCount) {
                  canScrollDown = false;
               }
            }

            screen.clearKey();
            repaintCanvas();
            break;
         case 4:
            if (level < 17) {
               state = 1;
               return;
            }

            this.flow.saveLevel(0);
            this.running = false;
            Resources.getInstance().freeResources();
            System.gc();
            screen.inGame = false;
            this.flow.showMenu();
            return;
         default:
            break;
         }

         Thread.yield();
      }
   }

   private static void drawIntro(Graphics g) {
      screen.fillBackground(g, 0x191910);

      g.drawImage(Resources.getImage(89, 0), screen.getWidth() / 2, 18, Graphics.TOP | Graphics.HCENTER);

      if (canScrollUp) {
         g.drawImage(Resources.getImage(80, 0), screen.getWidth() / 2 + 110, 150, Graphics.VCENTER | Graphics.HCENTER);
      }

      if (canScrollDown) {
         g.drawImage(Resources.getImage(79, 0), screen.getWidth() / 2 + 110, screen.getHeight() - 50, Graphics.VCENTER | Graphics.HCENTER);
      }

      for (int i = scrollIndex; i < scrollIndex + pageSize && i < lineCount; ++i) {
         TextRenderer.drawLine(g, lines[i], screen.getWidth() / 2, 150 + (i - scrollIndex) * 12, Graphics.VCENTER | Graphics.HCENTER);
      }

      if (showHint) {
         TextRenderer.drawText(g, Resources.getText(16), screen.getWidth() / 2, screen.getHeight() - 40, Graphics.VCENTER | Graphics.HCENTER, 101);
      }
   }

   /**
    * Called on the display side, reading the state the game thread wrote. The background fill
    * happens only on the first paint after resumeGame sets clearBackground.
    */
   public static void paint(Graphics g) {
      try {
         if (clearBackground) {
            screen.fillBackground(g, 0x511f02);
            clearBackground = false;
         }

         switch (state) {
         case 0:
            drawIntro(g);
            break;
         case 2:
         case 5:
         case 6:
         case 8:
         case 9:
         case 11:
            drawBoard(g);
            drawSoftKeys(g);
            break;
         case 3:
            drawResult(g);
            break;
         case 4:
            drawDialog(g);
            break;
         case 7:
            drawBoard(g);
            drawScrollArrows(g);
            break;
         case 10:
            drawOutro(g);
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void drawSoftKeys(Graphics g) {
      // Centres the soft-key images in a 16 px strip along the bottom of the screen.
      int offset = 8 - Resources.getImage(92, 0).getHeight() / 2;
      g.drawImage(Resources.getImage(92, 0), screen.getWidth() - 3, screen.getHeight() - 16 + offset, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(Resources.getImage(93, 0), 3, screen.getHeight() - 16 + offset, Graphics.TOP | Graphics.LEFT);
   }

   private static void drawScrollArrows(Graphics g)
   {
      if (canScrollLeft)
      {
         g.drawImage(Resources.getImage(19, 0), 1, screen.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      }

      if (canScrollUp)
      {
         g.drawImage(Resources.getImage(80, 0), screen.getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
      }

      if (canScrollDown)
      {
         g.drawImage(Resources.getImage(79, 0), screen.getWidth() / 2, screen.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
      }

      if (canScrollRight)
      {
         g.drawImage(Resources.getImage(20, 0), screen.getWidth() - 1, screen.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
      }
   }

   /**
    * Type 16 uses the image of type 7. Images are anchored bottom-left at the row's bottom edge
    * plus a per-type offset from Resources.
    */
   private static void drawTile(Graphics g, int type, int row, int col)
   {
      if (type == 0)
      {
         return;
      }

      if (type == 16)
      {
         type = 7;
      }

      int x = colToScreenX(col) + Resources.tileOffsetX(type);
      int y = rowToScreenY(row) + Resources.tileOffsetY(type);
      g.drawImage(Resources.getImage(type, 0), x, y, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Parallax: tiles move at a quarter of the camera speed. With scrollX 400 and an image 100
    * wide, offset 100 gives shift 0. One extra column covers the gap that shifting leaves, and
    * strips are stacked upward from the screen bottom, rounding up.
    */
   public static void drawBackground(Graphics g) {
      Image image;
      int width = (image = Resources.getImage(94, 0)).getWidth();
      int height = image.getHeight();
      int offset = scrollX / 4;
      int shift = offset % width;
      int columns = 1 + (viewWidth + width - 1) / width;
      int strips = screen.getHeight() / height;
      if (screen.getHeight() % height != 0) {
         ++strips;
      }

      int y = screen.getHeight();

      do {
         for (int i = 0; i < columns; ++i) {
            g.drawImage(image, -shift + i * width, y, Graphics.BOTTOM | Graphics.LEFT);
         }

         y -= height;
      } while (--strips > 0);
   }

   /**
    * Rows are drawn bottom to top so higher rows overlap lower ones. Under-layer objects and
    * terrain come first, then the lift trail, occupants and enemies, pickups, overlays, and
    * effects last. A door is drawn split (behind, then over) only when the tile to its left is not
    * solid.
    */
   private static void drawBoard(Graphics g) {
      saveClip(g);
      drawBackground(g);
      int startRow = rows - 1;

      for (int row = startRow; row >= 0; --row) {
         for (int col = 0; col < cols; ++col) {
            int idx = row * cols + col;
            if (isCellVisible(row, col)) {
               drawTile(g, tiles[idx], row, col);
               int underIndex;
               if ((underIndex = (cells[idx] & 0xff00) >> 8) > 0) {
                  boolean openLeft = false;
                  if (!Sprite.isSolidTile(tileAt(objects[underIndex - 1].y, objects[underIndex - 1].x - 1))) {
                     openLeft = true;
                  }

                  if (!openLeft && objects[underIndex - 1].isDoor()) {
                     objects[underIndex - 1].paintBehind(g);
                  } else {
                     objects[underIndex - 1].paint(g);
                  }

                  if (openLeft && objects[underIndex - 1].isDoor()) {
                     objects[underIndex - 1].paintOver(g);
                  }
               }
            }
         }
      }

      if (state == 5 || state == 6 || state == 3 || state == 9) {
         drawTrail(g);
      }

      for (int row = startRow; row >= 0; --row) {
         for (int col = 0; col < cols; ++col) {
            int idx = row * cols + col;
            int enemyIdx = (cells[idx] & 0xff0000) >> 16;
            int occupantIdx = cells[idx] & 0xff;
            // The player is drawn without the visibility test because its coordinates are pixels
            // while it is off the grid.
            if (isCellVisible(row, col) || occupantIdx == 255) {
               if (occupantIdx > 0) {
                  if (occupantIdx == 255) {
                     if (!player.engaged) {
                        player.paint(g);
                     }
                  } else {
                     objects[occupantIdx - 1].paint(g);
                  }
               }

               if (enemyIdx > 0) {
                  enemies[enemyIdx - 1].paint(g);
               }
            }
         }
      }

      // During lift slides the door and player are off the grid and in no cell, so they are drawn
      // here.
      if (state == 5 || state == 6) {
         liftDoor.paint(g);
         if (!player.engaged && !player.onGrid) {
            player.paint(g);
         }
      }

      for (int i = 0; i < pickupCount; ++i) {
         Sprite pickup;
         if ((pickup = pickups[i]).onGrid && isCellVisible(pickup.y, pickup.x)) {
            pickups[i].paint(g);
         }
      }

      for (int i = 0; i < overlayCount; ++i) {
         boolean openLeft = false;
         Sprite overlay;
         if (isCellVisible((overlay = overlays[i]).y, overlay.x)) {
            if (!Sprite.isSolidTile(tileAt(overlay.y, overlay.x - 1))) {
               openLeft = true;
            }

            if (!openLeft && overlay.isDoor()) {
               overlay.paintBehind(g);
            } else {
               overlay.paint(g);
            }

            if (openLeft && overlay.isDoor()) {
               overlay.paintOver(g);
            }
         }
      }

      Animator.getInstance().paint(g);
      restoreClip(g);
   }

   /**
    * Step 1 puts a marker above the player and step 2 puts markers above every enemy, each 15 px
    * right and 50 px above the cell's bottom edge.
    */
   private static void drawOutro(Graphics g)
   {
      drawBoard(g);
      if (outroStep == 2) {
         for (int i = 0; i < enemyCount; ++i) {
            g.drawImage(Resources.getImage(18, 0), colToScreenX(enemies[i].x) + 15, rowToScreenY(enemies[i].y) - 50, Graphics.BOTTOM | Graphics.LEFT);
         }
         return;
      }

      if (outroStep == 1) {
         g.drawImage(Resources.getImage(17, 0), colToScreenX(player.x) + 15, rowToScreenY(player.y) - 50, Graphics.BOTTOM | Graphics.LEFT);
      }
   }

   /**
    * Stacks shaft images downward from just below the player to trailEnd. Off the grid the
    * player's pixel position is used; on the grid it uses the player's column and the beam's y.
    */
   private static void drawTrail(Graphics g) {
      int trailX = player.x;
      int trailY = player.y + 15;
      if (player.onGrid) {
         trailX = colToPixel(trailX);
         trailY = beam.y + 15;
      }

      Image image;
      int height = (image = Resources.getImage(67, 0)).getHeight();

      for (int py = trailY; py < trailEnd; py += height) {
         int x = toScreenX(trailX);
         int y = toScreenY(py);
         if (isOnScreen(x, y)) {
            g.drawImage(image, x + Resources.tileOffsetX(67), y, Graphics.BOTTOM | Graphics.LEFT);
         }
      }
   }

   private static void drawResult(Graphics g) {
      String text;
      if (lost) {
         text = "Проиграл";
      } else {
         text = "Прошел";
      }

      TextRenderer.measure(text, 101);
      TextRenderer.lineHeight(101);
      g.setColor(0x65747e);
   }

   /**
    * Applies the shift only if the new centre stays at least half a view inside the world on both
    * axes.
    */
   private void scroll(int dx, int dy)
   {
      if (scrollX + dx <= cols * tileWidth - viewWidth / 2 && scrollY + dy <= rows * tileHeight - viewHeight / 2 && scrollX + dx >= viewWidth / 2 && scrollY + dy >= viewHeight / 2)
      {
         scrollX += dx;
         scrollY += dy;
         updateScrollFlags(tileWidth, tileHeight);
      }
   }

   /**
    * Each flag says whether one more step of dx or dy fits. With cols 10 the world is 320 wide and
    * the centre can reach 200, so from scrollX 200 a 32 px step right is refused.
    */
   private static void updateScrollFlags(int dx, int dy)
   {
      if (scrollX + dx > cols * tileWidth - viewWidth / 2)
      {
         canScrollRight = false;
      } else
      {
         canScrollRight = true;
      }

      if (scrollX - dx < viewWidth / 2)
      {
         canScrollLeft = false;
      } else
      {
         canScrollLeft = true;
      }

      if (scrollY + dy > rows * tileHeight - viewHeight / 2)
      {
         canScrollDown = false;
      } else
      {
         canScrollDown = true;
      }

      if (scrollY - dy < viewHeight / 2)
      {
         canScrollUp = false;
      } else
      {
         canScrollUp = true;
      }
   }

   /**
    * serviceRepaints blocks until the pending paint has run, so the frame is on screen before the
    * game thread goes on.
    */
   private static void repaintScreen(Screen s)
   {
      s.repaint();
      s.serviceRepaints();
   }

   /**
    * Shows a dialog by switching to state 4 and blocks the game thread. It waits at least 1.5 s,
    * so a key pressed in that time still dismisses it, then waits until a key is pressed and
    * restores the previous state. The height fits the lines plus one spare line and 5 px.
    */
   private void showMessage(String message, boolean flag) {
      int previous = state;
      lines = TextRenderer.wrap(message, 125, 101);
      dialogFlag = flag;
      dialogX = 55;
      dialogWidth = 130;
      dialogHeight = TextRenderer.lineHeight(101) * (lines.length + 1) + 5;
      dialogY = (screen.getHeight() - dialogHeight) / 2;
      state = 4;
      repaintCanvas();
      screen.clearKey();

      try {
         Thread.sleep(1500L);
      } catch (Exception e) {
      }

      while (screen.key == -1) {
         Thread.yield();
      }

      screen.clearKey();
      state = previous;
      repaintCanvas();
   }

   /**
    * Covers the whole screen with the pattern image, then builds a panel: a top cap ending at y,
    * body pieces from y, and a bottom cap at y + height. For height 50 with 16 px pieces, three
    * full pieces cover 48 px and a fourth is clipped to 2 px. The caller's clip is restored at the
    * end.
    */
   private static void drawPanel(Graphics g, int x, int y, int height)
   {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      int clipWidth = g.getClipWidth();
      Image pattern = Resources.getImage(78, 0);
      int patternY = 0;

      for (int i = 0; i < screen.getHeight() / pattern.getHeight() + 1; ++i) {
         int patternX = 0;

         for (int j = 0; j < screen.getWidth() / pattern.getWidth() + 1; ++j) {
            g.drawImage(pattern, patternX, patternY, Graphics.TOP | Graphics.LEFT);
            patternX += pattern.getWidth();
         }

         patternY += pattern.getHeight();
      }

      int partWidth = Resources.getImage(73, 0).getWidth();
      int partHeight = Resources.getImage(73, 0).getHeight();
      g.drawImage(Resources.getImage(74, 0), x, y, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(Resources.getImage(75, 0), x, y + height, Graphics.TOP | Graphics.LEFT);

      int full;
      for (full = 0; full < height / partHeight; ++full) {
         g.drawImage(Resources.getImage(73, 0), x, y + full * partHeight, Graphics.TOP | Graphics.LEFT);
      }

      // the last, partial piece is clipped to the panel height
      if (full * partHeight != height) {
         g.setClip(x, y + full * partHeight, partWidth, height - full * partHeight);
         g.drawImage(Resources.getImage(73, 0), x, y + full * partHeight, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private static void drawDialog(Graphics g)
   {
      drawPanel(g, dialogX, dialogY, dialogHeight);
      TextRenderer.drawLines(g, lines, dialogX + 5, dialogY + 5, Graphics.TOP | Graphics.LEFT, 101);
   }

   public static void repaintCanvas()
   {
      repaintScreen(screen);
   }

   /**
    * Draws a white frame with a black shadow along the right and bottom, a grey body, and a red
    * fill. Horizontal with w 92 and pct 50 fills 90 * 50 / 100 = 45 px from the left; vertical
    * fills upward from the bottom.
    */
   private static void drawProgressBar(Graphics g, int x, int y, int w, int h, int pct, boolean horizontal) {

       g.setColor(0xffffff);

       g.drawRect(x - w / 2, y, w, h);

       g.setColor(0);

       g.drawLine(x - w / 2 + 2, y + h + 1, x + w / 2 + 1, y + h + 1);

      g.drawLine(x + w / 2 + 1, y + h + 1, x + w / 2 + 1, y + 1);

      g.setColor(0x9b9b9b);

      g.fillRect(x - w / 2 + 1, y + 1, w - 1, h - 1);

      g.setColor(0xc60000);

      if (horizontal) {
         int fill = (w - 2) * pct / 100;
         g.fillRect(x - w / 2 + 1, y + 1, fill, h - 1);
      } else {
        int fill = (h - 2) * pct / 100;
         g.fillRect(x - w / 2 + 1, y + h - fill, w - 1, fill);
      }
   }

   /**
    * Lines are spaced lineHeight + 1 apart, starting above y 160 by half the line count plus one.
    */
   public static void drawMessageBox(Graphics g, String[] messages) {
      int lineHeight = TextRenderer.lineHeight(101);
      drawPanel(g, screen.getWidth() / 2 - 55 - 10, 45, 205);

      for (int i = 0; i < messages.length; ++i) {
         TextRenderer.drawLine(g, messages[i], 120, 160 - (messages.length / 2 + 1) * lineHeight + i * (lineHeight + 1), Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   /**
    * Must be paired with restoreClip; a second save before the restore would overwrite the stored
    * clip.
    */
   public static void saveClip(Graphics g) {
      savedClipHeight = g.getClipHeight();
      savedClipWidth = g.getClipWidth();
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      g.setClip(viewX, viewY, viewWidth, viewHeight);
   }

   public static void restoreClip(Graphics g) {
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   /**
    * Stops the frame loop without ending the thread; resumeGame sets running again.
    */
   public final void pause() {
      this.running = false;
      if (soundOn) {
         Resources.getInstance().stopSound();
      }

      this.notifyPaused();
   }

   /**
    * Winning at level 17 or later shows the final text, except on level 18 where the secret flag
    * is cleared. It then stops the loop and returns to the menu. Otherwise a win moves to level 18
    * when the secret was found, or to the next level. The level is saved and state 1 loads it on
    * the next frame.
    */
   private void finishLevel() {
      state = 3;
      if (soundOn) {
         if (lost) {
            Resources.playSound(3);
         } else {
            Resources.playSound(2);
         }
      }

      screen.clearKey();
      if (level >= 17 && !lost) {
         if (level != 18) {
            this.showMessage(Resources.getText(32), false);
         } else {
            secretFound = false;
         }

         state = 3;
         this.running = false;
         this.clearLevel();
         this.flow.showMenu();
      } else {
         if (!lost) {
            if (secretFound) {
               System.out.println("lev=" + level);
               level = 18;
            } else {
               ++level;
            }
         }

         this.flow.saveLevel(level);
         state = 1;
      }

      lost = false;
      state = 1;
   }

   /**
    * Up to 17 restarts with the secret reset; 18 stops the game and returns to the menu.
    */
   private void retryLevel() {
      if (soundOn) {
         Resources.playSound(3);
      }

      if (level <= 17) {
         secretFound = false;
         this.startLevel(level);
      } else {
         this.running = false;
         this.flow.showMenu();
      }
   }

   private void notifyPaused() {
      this.flow.onPause();
   }

   public static void setLevel(int lvl) {
      level = lvl;
   }

   /**
    * Converts value to a percentage for drawProgressBar; max must be nonzero.
    */
   public static void drawProgress(Graphics g, int value, int max) {
        drawProgressBar(g, screen.getWidth() / 2, screen.getHeight() - 20, 92, 12, value * 100 / max, true);
   }

   /**
    * The first call starts the thread, showing the intro for level 0 or loading the saved level
    * directly. Later calls only recentre the camera, using pixels when the player is off the grid,
    * because the frame loop resumes where it stopped.
    */
   public final void resumeGame() {
      Screen.setActive(null);
      clearBackground = true;
      screen.clearKey();
      this.running = true;
      if (!this.isAlive()) {
         if (level == 0) {
            state = 0;
         } else {
            state = 1;
         }

         this.start();
      } else if (!player.onGrid) {
         centerCamera(player.x, player.y);
      } else {
         centerCamera(colToPixel(player.x), rowToPixel(player.y));
      }
   }
}
