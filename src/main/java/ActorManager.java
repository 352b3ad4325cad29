/*
 * Runs a table of script-driven actors for a Java ME game. It loads a compiled script file, spawns
 * actors that each hold a script object and their own ScriptThread, and resumes those threads once
 * per frame in a draw order sorted by spawnOrder plus posY. It also loads levels, caching images
 * and tables by name hash, and saves and loads one RecordStore record. The static tables (actors,
 * sortOrder, sortKeys, sortedCount, updateIndex) are shared: spawnActor may run while drawActors
 * is looping and adjusts updateIndex to match. initialize must run first, and loadLevel rebuilds
 * the actor table through resetActors only after the map is ready.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one actor slot: its script object and thread, its position, its on-screen
 * bounds and its animation state; the statics hold the slot table and its draw order.
 */
final class ActorManager extends Engine {
   /**
    * Set together with thread by spawnActor; drawActors resumes the thread only while both are
    * non-null, and removes the actor otherwise.
    */
   private SparseArray scriptObject = null;
   private ScriptThread thread = null;
   /**
    * Set true by spawnActor; drawActors neither resumes nor removes an inactive actor.
    */
   private boolean active = false;
   /**
    * alpha, tint and zoom start at 100 and are passed to Engine.setRenderParam before the actor's
    * script resumes.
    */
   private short alpha;
   private short alphaStep;
   private short tint;
   private short tintStep;
   private short zoom;
   private short zoomStep;
   /**
    * Count of slots handed out so far; spawnActor only searches below it for a free slot and grows
    * it by one when none is free.
    */
   private static int actorCount;
   public static ActorManager[] actors;
   private static int sortedCount;
   /**
    * Slot numbers in update and draw order; only the first sortedCount entries count, drawActors
    * skips an entry of -9999, and any negative entry sorts to the end.
    */
   private static short[] sortOrder;
   /**
    * Sort keys kept parallel to sortOrder, filled only when a re-sort is pending.
    */
   private static int[] sortKeys;
   /**
    * Non-zero asks drawActors to re-sort after its update pass; spawnActor sets 1000 for a
    * non-zero order and removal sets 100, and drawActors clears it before its loop, so requests
    * made during the loop survive.
    */
   public static short sortPending;
   /**
    * Position of drawActors in sortOrder; spawnActor lowers it when it deletes an entry before it,
    * so the loop does not skip an actor.
    */
   private static int updateIndex;
   public static FrameTable frameTable;
   public static FrameTable overlay;
   public static boolean redrawPending;
   public static String textFileName = "txt.dat";
   public static String tileSetName;
   public static String overlayName;
   public static String mapName;
   public static String sceneName;
   public static String effectName;
   public static String imageName;
   /**
    * Ten cache keys, each -1 when empty: 0 tile set hash, 1 overlay hash, 2 map hash, 5 effect
    * image hash, 7 level, 9 text file hash; loadLevel reloads an asset only when its stored key
    * differs.
    */
   private static int[] cacheKeys;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int tileCols;
   public static int tileRows;
   private short unusedOffset = (short) tileHeight;
   /**
    * Three buffer indices rotated among 0, 1 and 2: drawActors swaps front and back, paint swaps
    * spare and front.
    */
   private static int frontBuffer;
   private static int backBuffer;
   private static int spareBuffer;
   /**
    * Fixed-size block written right after the magic number in the save record.
    */
   public static byte[] saveData = new byte[Engine.saveDataSize];
   public static Random random = new Random();
   public static boolean mapDirty;
   public static int nameOffset = 0;
   public static int nameCount = 0;
   /**
    * When set, drawActors clears the slot without running its script.
    */
   public boolean expired;
   public short slot;
   private short animPhase;
   private byte frameTimer;
   public byte visible;
   /**
    * -1 turns off culling in drawActors; a positive value widens the view by that many tiles.
    */
   public byte cullMargin;
   private short lastFrame;
   /**
    * Frame number times 4, as set by updateBounds and moveAnchored; -1 also turns off culling.
    */
   public short frameIndex;
   public short posX;
   public short posY;
   /**
    * Added to posY to form the sort key.
    */
   public int spawnOrder;
   public short left;
   public short right;
   public short top;
   public short bottom;
   private short screenX;
   private short screenY;
   public int subX;
   public int subY;
   /**
    * Result of spawnActor's free-slot search, kept on the spawning actor (or slot 0).
    */
   private short freeSlot = -1;
   public short index;
   /**
    * Direction used by the last animate call; a change restarts the animation.
    */
   private boolean reversed;

   /**
    * loadScript must run before resetActors, since resetActors runs the Script.main closure that
    * loadScript builds.
    */
   public static boolean initialize() {
      loadScript(0);
      cameraX = 0;
      cameraY = 0;
      resetActors();
      cacheKeys = new int[10];
      for (int i = 0; i < 10; i++) {
         cacheKeys[i] = -1;
      }
      Engine.resetView();
      frontBuffer = 0;
      backBuffer = 1;
      spareBuffer = 2;
      MainLoop.started = true;
      return true;
   }

   /**
    * Reads "/scripts<level>.dat", e.g. level 3 gives "/scripts3.dat"; a missing file or an
    * IOException becomes a RuntimeException, so a failed load is never silent.
    */
   private static boolean loadScript(int level) {
      String path = new StringBuffer().append("/scripts").append(level).append(".dat").toString();
      InputStream stream = Engine.openResource(path);
      if (stream == null) {
         throw new RuntimeException(new StringBuffer().append("could not open ").append(path).toString());
      }
      try {
         // The header is a fixed 12 bytes. Only the 7th byte (the little-endian flag) and the
         // 9th byte are used, and the others are skipped. The reads must stay in order, since
         // the stream cannot seek.
         stream.read();
         stream.read();
         stream.read();
         stream.read();
         stream.read();
         stream.read();
         boolean littleEndian = stream.read() == 1;
         stream.read();
         // Passed to Prototype with the endian flag to read the rest of the stream.
         int sizeSize = stream.read();
         stream.read();
         stream.read();
         stream.read();
         Script.data = new Prototype(stream, littleEndian, null, sizeSize);
         Script.main = new Closure(Script.data, Script.globals);
         // An int after the prototype gives the number of globals: a longer existing range is cut
         // to it, a missing one is allocated, and a shorter one is grown.
         int globalCount = Engine.readInt(stream);
         SparseArray globals = Script.globals;
         if (globals.rangeLength >= globalCount) {
            globals.rangeLength = globalCount;
         } else if (globals.rangeValues == null) {
            globals.rangeValues = new ValueStack(globalCount);
         } else {
            globals.rangeValues.grow(globalCount);
         }
         stream.close();
         System.gc();
      } catch (IOException e) {
         throw new RuntimeException(e.getMessage());
      }
      setProgress(10);
      return true;
   }

   /**
    * Creates a script object that falls back to prototype, runs the prototype's key-301 closure on
    * it through a new ScriptThread, then binds object and thread to a slot and returns the object.
    */
   public static SparseArray spawnActor(SparseArray prototype, int order, ActorManager parent) {
      SparseArray object = new SparseArray(3, 0, 0, 0);
      object.fallback = prototype;
      SparseArray globals = Script.globals;
      Closure code = (Closure) prototype.get(301);
      ScriptThread scriptRunner = new ScriptThread(parent, globals);
      ValueStack args = new ValueStack(1);
      args.setObject(0, object);
      scriptRunner.invokeFunction(code, args);
      short parentIndex = 0;
      if (parent != null) {
         parentIndex = parent.index;
      }
      // With no parent the search result is kept on slot 0, so slot 0 must exist.
      ActorManager source = actors[parentIndex];
      source.freeSlot = -1;
      // The loop keeps overwriting, so the highest empty slot wins: with actorCount 7 and slots 2
      // and 5 empty, slot 5 is used.
      for (int i = 0; i < actorCount; i++) {
         if (actors[i] == null) {
            source.freeSlot = (short) i;
         }
      }
      short slotIndex;
      allocate: {
         if (source.freeSlot == -1) {
            // One slot is always held back. When the table is full, the script object is bound to
            // slot 0 instead, and slot 0's scriptObject and thread are overwritten.
            if (actorCount >= maxActors - 1) {
               slotIndex = 0;
               break allocate;
            }
            // No gap: the table grows by one, e.g. actorCount 4 gives slot 4 and actorCount
            // becomes 5.
            source.freeSlot = (short) actorCount;
            sortOrder[source.freeSlot] = source.freeSlot;
            actorCount++;
         }
         actors[source.freeSlot] = new ActorManager(source.freeSlot);
         // A new actor starts uncullable with posX -1 until its script places it.
         actors[source.freeSlot].cullMargin = -1;
         actors[source.freeSlot].posX = -1;
         actors[source.freeSlot].spawnOrder = order;
         short newSlot = source.freeSlot;
         // drop the new slot and stale entries from the draw order before appending it
         for (int i = 0; i < sortedCount; i++) {
            short entry;
            // Removing an entry shifts the rest left and i-- rechecks the shifted one; the entry
            // >= 0 test keeps -9999 from being used as an index. Example: updateIndex 3 and a
            // removal at i = 1 make updateIndex 2, still on the same actor.
            if ((entry = sortOrder[i]) == newSlot || entry >= 0 && actors[entry] == null) {
               int tail = sortedCount - i - 1;
               System.arraycopy(sortOrder, i + 1, sortOrder, i, tail);
               sortOrder[--sortedCount] = 0;
               if (updateIndex > i) {
                  updateIndex--;
               }
               i--;
            }
         }
         // Appended last, so a spawn during drawActors is still updated later in that frame, since
         // its loop rereads sortedCount.
         sortOrder[sortedCount++] = newSlot;
         slotIndex = source.freeSlot;
      }
      // The slot number is stored in the object under key 308 through Script.slotValue.
      Script.slotValue.set(1, slotIndex, null);
      object.put(308, Script.slotValue);
      actors[slotIndex].scriptObject = object;
      actors[slotIndex].thread = scriptRunner;
      actors[slotIndex].active = true;
      if (order != 0) {
         sortPending = 1000;
      }
      return object;
   }

   /**
    * Builds fresh tables of maxActors, makes slot 0 the only entry in the order, and runs
    * Script.main once on a thread with no host; if that run leaves a Script.spawnRequest, it is
    * spawned with order 0 and no parent.
    */
   private static void resetActors() {
      sortOrder = new short[maxActors];
      sortKeys = new int[sortOrder.length];
      sortedCount = 1;
      actorCount = 1;
      actors = new ActorManager[maxActors];
      actors[0] = new ActorManager((short) 0);
      ScriptThread scriptRunner = new ScriptThread(null, Script.globals);
      scriptRunner.invokeFunction(Script.main, null);
      // Cleared before the resume so only a request made by this run is seen.
      Script.spawnRequest = null;
      scriptRunner.status = 0;
      scriptRunner.resume();
      if (Script.spawnRequest != null) {
         spawnActor(Script.spawnRequest, 0, null);
      }
      sortOrder[0] = 0;
   }

   /**
    * Ignored unless a loading or saving screen is shown; otherwise it stores the value and asks
    * the game to refresh.
    */
   public static void setProgress(int progress) {
      if (!savingScreen && !loadingScreen) {
         return;
      }
      loadProgress = progress;
      CGame.instance.refresh();
   }

   /**
    * Loads the level script, then the map and texts, effect image, tile set, scene layer and
    * overlay, each skipped when its cache key matches, and finally rebuilds the actors. Progress
    * runs from 0 to 100.
    */
   public static void loadLevel(int level) {
      setProgress(0);
      levelTicks = 0;
      noTileSet = false;
      Engine.loading = true;
      setProgress(5);
      loadScript(level);
      cacheKeys[7] = level;
      setProgress(20);
      // Old actors are dropped here; sortOrder stays null until resetActors near the end.
      actorCount = 0;
      actors = new ActorManager[1];
      actors[0] = new ActorManager((short) 0);
      sortOrder = null;
      Engine.layerCounts = null;
      Engine.mapCells = null;
      if (mapName != null) {
         int mapHash = mapName.hashCode();
         int textHash = textFileName.hashCode();
         // Reloads when the map name or text file name changed; the second argument is true when
         // only the text file changed.
         if (mapHash != cacheKeys[2] || textHash != cacheKeys[9]) {
            frameTable = null;
            frameTable = new FrameTable(mapName, mapHash == cacheKeys[2]);
            // If the game stopped meanwhile, returns with Engine.loading still set and the cache
            // keys unchanged, so a later load retries.
            if (!CGame.running) {
               return;
            }
            setProgress(40);
            // Texts are reloaded only when string storage already holds characters.
            if (Engine.stringChars != null && Engine.stringChars.length > 0) {
               Engine.loadTexts(textFileName);
            }
            cacheKeys[2] = mapHash;
            cacheKeys[9] = textHash;
         }
      }
      setProgress(80);
      redrawPending = true;
      if (Engine.effectsEnabled && effectLayerPresent) {
         int imageHash = imageName.hashCode();
         if (imageHash != cacheKeys[5] || -1 != cacheKeys[6]) {
            effectImage = loadImage(new StringBuffer().append("/").append(imageName).append(".png").toString(), null);
         }
         cacheKeys[5] = imageHash;
         cacheKeys[6] = -1;
         loadLayer(effectName, 1);
      } else {
         effectImage = null;
         cacheKeys[5] = -1;
         cacheKeys[6] = -1;
      }
      setProgress(85);
      int tileSetHash = -1;
      int overlayHash = -1;
      String sceneFile;
      // A null or "*" scene name falls back to the tile set name as the scene file.
      if (sceneName != null && !sceneName.equals("*")) {
         sceneFile = sceneName;
      } else {
         sceneFile = tileSetName;
      }
      // A null or "*" tile set name means no tile set; its hash stays -1.
      if (tileSetName != null && !tileSetName.equals("*")) {
         tileSetHash = tileSetName.hashCode();
         noTileSet = false;
      } else {
         noTileSet = true;
      }
      if (overlayName != null) {
         overlayHash = overlayName.hashCode();
      }
      boolean tileSetChanged = false;
      if (tileSetHash != cacheKeys[0] || -1 != cacheKeys[8]) {
         tileSetImage = null;
         if (!noTileSet) {
            tileSetImage = loadImage(new StringBuffer().append("/").append(tileSetName).append(".png").toString(), null);
         }
         cacheKeys[0] = tileSetHash;
         cacheKeys[8] = -1;
         tileSetChanged = true;
      }
      setProgress(90);
      if (!noTileSet) {
         // setupMap runs only if the scene layer loaded; columns come from image width, e.g. a
         // 256-pixel image with 16-pixel tiles gives 16.
         if (loadLayer(sceneFile, 0)) {
            setupMap();
            if (tileSetImage != null) {
               tileSetColumns = tileSetImage.getWidth() / tileWidth;
            }
            if (Engine.effectsEnabled && effectLayerPresent && effectImage != null) {
               effectColumns = effectImage.getWidth() / tileWidth;
            }
         }
      } else {
         // Without a tile set the map is a fixed 100 by 100 grid of 16-pixel tiles.
         tileWidth = 16;
         tileHeight = 16;
         mapDepth = 100;
         mapWidth = 100;
         mapHeight = 100;
         setupMap();
      }
      if (overlayName != null && !overlayName.equals("*")) {
         // Also reloaded after a tile set reload, because the tile set image path is passed when
         // loading it. Example: a 128 by 64 image with 16-pixel tiles gives 8 columns and 8 * 64 /
         // 16 = 32 tiles.
         if (overlayHash != cacheKeys[1] || tileSetChanged) {
            String palettePath = null;
            if (tileSetName != null && !tileSetName.equals("*")) {
               palettePath = new StringBuffer().append("/").append(tileSetName).append(".png").toString();
            }
            overlayImage = loadImage(new StringBuffer().append("/").append(overlayName).append(".png").toString(), palettePath);
            overlayColumns = overlayImage.getWidth() / tileWidth;
            overlayTileCount = overlayColumns * overlayImage.getHeight() / tileHeight;
         }
      } else {
         overlayColumns = 0;
         overlayTileCount = 0;
      }
      // Stored even when no overlay loaded, so a later name change is still detected.
      cacheKeys[1] = overlayHash;
      // A tile set image only 1 pixel wide is discarded, after tileSetColumns was computed from
      // it.
      if (tileSetImage != null && tileSetImage.getWidth() == 1) {
         tileSetImage = null;
      }
      setProgress(95);
      if (!noTileSet) {
         Engine.buildLayers();
      } else {
         Engine.layerIndices = null;
         Engine.layerAttributes = null;
         Engine.layerCounts = null;
      }
      setProgress(97);
      // Actors come back only now, once the map and layers exist for their scripts.
      resetActors();
      actors[0].cullMargin = -1;
      drawingEnabled = false;
      screenDirty = false;
      setProgress(100);
      if (overlay != null) {
         overlay = null;
      }
      tileSetName = null;
      Engine.loading = false;
      loadingScreen = false;
      Engine.inputLocked = false;
      // The next tick waits 200 ms; skipFrame lets drawActors keep, once, the first actor whose
      // script ends with status 0.
      MainLoop.nextTick = System.currentTimeMillis() + 200L;
      Script.skipFrame = true;
   }

   /**
    * Render values start at 100 and their steps at 0.
    */
   private ActorManager(short index) {
      this.index = index;
      this.alpha = 100;
      this.alphaStep = 0;
      this.tint = 100;
      this.tintStep = 0;
      this.zoom = 100;
      this.zoomStep = 0;
   }

   /**
    * Quicksort on sortKeys between low and high inclusive, swapping sortOrder in step; equal keys
    * are not swapped, but order among equal keys is not kept. A range of high = low - 1 does
    * nothing.
    */
   private static void sortByKey(int low, int high) {
      int i = low;
      int j = high;
      int pivot = sortKeys[(low + high) / 2];
      while (i <= j) {
         while (sortKeys[i] < pivot) {
            ++i;
         }

         while (sortKeys[j] > pivot) {
            --j;
         }

         if (i <= j) {
            if (sortKeys[i] != sortKeys[j]) {
               short order = sortOrder[i];
               sortOrder[i] = sortOrder[j];
               sortOrder[j] = order;
               int key = sortKeys[i];
               sortKeys[i] = sortKeys[j];
               sortKeys[j] = key;
            }

            ++i;
            --j;
         }
      }

      if (low < j) {
         sortByKey(low, j);
      }

      if (i < high) {
         sortByKey(i, high);
      }
   }

   /**
    * Per-frame pass: visits sortOrder from updateIndex 0, drops expired actors, culls by bounds,
    * resumes each script and removes finished or failed ones, then re-sorts if asked, rebuilds the
    * map if marked dirty, swaps front and back and renders.
    */
   public static void drawActors() {
      Engine.beginFrame();
      sortPending = 0;
      mapDirty = false;
      MainLoop.frameCount++;
      updateIndex = 0;
      while (updateIndex < sortedCount) {
         skip: {
            short slotIndex;
            // In singleActorMode only focusedActor is visited.
            if ((slotIndex = sortOrder[updateIndex]) != -9999 && (!singleActorMode || slotIndex == focusedActor)) {
               if (!CGame.running) {
                  return;
               }
               if (actors[slotIndex] != null) {
                  if (actors[slotIndex].expired) {
                     actors[slotIndex] = null;
                  } else {
                     byte margin;
                     // A cullMargin of -1 disables culling. A positive margin widens the view by
                     // that many tiles. For example, a range of 2 with 16-pixel tiles adds a
                     // 32-pixel margin on each side.
                     if ((margin = actors[slotIndex].cullMargin) != -1 && actors[slotIndex].posX != -1 && actors[slotIndex].frameIndex != -1) {
                        int marginY = 0;
                        int marginX = 0;
                        if (actors[slotIndex].cullMargin > 0) {
                           marginX = margin * tileWidth;
                           marginY = margin * tileHeight;
                        }
                        int viewX = cameraX;
                        // A culled actor's script is not resumed this frame, so it also cannot
                        // move itself back into view.
                        if (actors[slotIndex].right < viewX - marginX || actors[slotIndex].left > viewX + screenWidth + marginX
                              || actors[slotIndex].top > cameraY + screenHeight + marginY || actors[slotIndex].bottom < cameraY - marginY) {
                           break skip;
                        }
                     }
                     // A script may set chainedActor during its resume; the loop then runs that
                     // actor next, but removal always clears the visited slot slotIndex.
                     chainedActor = slotIndex;
                     do {
                        ActorManager actor = actors[chainedActor];
                        chainedActor = -1;
                        Engine.setRenderParam(actor.alpha, 0, 0);
                        Engine.setRenderParam(actor.tint, 0, 1);
                        Engine.setRenderParam(actor.zoom, 0, 2);
                        boolean remove;
                        if (!actor.active) {
                           remove = false;
                        } else if (actor.thread != null && actor.scriptObject != null) {
                           ScriptThread scriptRunner = actor.thread;
                           // The thread's host is set to the actor before resuming it.
                           scriptRunner.host = actor;
                           // Status 0 means the script finished, or is in state 2. Status 1 means
                           // it is waiting on ticks (it yielded). Status -1 means it failed.
                           int status;
                           try {
                              scriptRunner.resume();
                              status = scriptRunner.status == 1 ? 1 : 0;
                           } catch (RuntimeException e) {
                              Debug.log(new StringBuffer().append("actor ").append(actor.index).append(" failed: ").append(e).toString());
                              status = -1;
                           }
                           switch (status) {
                              case 0:
                                 // With skipFrame set, the finished actor is kept once and the
                                 // flag cleared.
                                 if (Script.skipFrame) {
                                    Script.skipFrame = false;
                                    remove = false;
                                    break;
                                 }
                                 actor.scriptObject = null;
                                 actor.thread = null;
                                 remove = true;
                                 break;
                              case 1:
                                 remove = false;
                                 break;
                              default:
                                 remove = true;
                                 break;
                           }
                        } else {
                           // An active actor with no thread or object is removed.
                           remove = true;
                        }
                        if (!CGame.running) {
                           return;
                        }
                        if (remove) {
                           actors[slotIndex] = null;
                           sortPending = 100;
                        }
                     } while (chainedActor != -1);
                  }
               }
            }
         }
         updateIndex++;
      }
      if (sortPending > 0) {
         // draw order follows spawn order plus vertical position
         for (int i = 0; i < sortedCount; i++) {
            int key = Integer.MAX_VALUE;
            short slotIndex;
            if ((slotIndex = sortOrder[i]) >= 0 && actors[slotIndex] != null && actors[slotIndex].index != -1) {
               key = actors[slotIndex].spawnOrder + actors[slotIndex].posY;
            }
            sortKeys[i] = key;
         }
         sortByKey(0, sortedCount - 1);
      }
      // Rebuilds the map only if something marked it dirty during this frame and a tile set
      // exists.
      if (!noTileSet && mapDirty) {
         redrawPending = false;
         Engine.rebuildMap();
      }
      int swap = frontBuffer;
      frontBuffer = backBuffer;
      backBuffer = swap;
      Engine.clearRange(0, 31);
      Engine.clearRange(0, 31);
      Engine.renderBuffer(backBuffer);
      CGame.frameReady = true;
   }

   public final int tileIndex() {
      // Positions are 20.12 fixed point, and the shift by 12 gives the tile coordinate: x is the
      // column and y the row, as in getIndexAt.
      return (subX >> 12) + (subY >> 12) * mapWidth;
   }

   /**
    * Row-major index: with mapWidth 100, row 2 and column 5 give 205.
    */
   public final int getIndexAt(int row, int column) {
      return column + row * mapWidth;
   }

   /**
    * Example: frame 3 gives frameIndex 12; left is posX plus that frame's x offset and right adds
    * its width.
    */
   public final void updateBounds(short frame) {
      frameIndex = (short) (frame << 2);
      left = (short) (posX + frameTable.offsetX(frameIndex));
      top = (short) (posY + frameTable.offsetY(frameIndex));
      right = (short) (left + frameTable.width(frameIndex));
      bottom = (short) (top + frameTable.height(frameIndex));
   }

   /**
    * Moves the position by minus the frame's offsets, then by the anchor: 1 centers, 2 puts the
    * far edge on the point. Example: width 20, offsetX 4, alignX 1 lowers posX by 14. The bounds
    * are then centered on the new position, not taken from the offsets.
    */
   public final void moveAnchored(short frame, short alignX, short alignY) {
      frameIndex = (short) (frame << 2);
      int width = frameTable.width(frameIndex);
      int height = frameTable.height(frameIndex);
      int offsetX = frameTable.offsetX(frameIndex);
      int offsetY = frameTable.offsetY(frameIndex);
      posX -= offsetX;
      posY -= offsetY;
      if (alignX == 1) {
         posX -= width >> 1;
      } else if (alignX == 2) {
         posX -= width;
      }

      if (alignY == 1) {
         posY -= height >> 1;
      } else if (alignY == 2) {
         posY -= height;
      }

      left = (short) (posX - (width >> 1));
      top = (short) (posY - (height >> 1));
      right = (short) (left + frameTable.width(frameIndex));
      bottom = (short) (top + frameTable.height(frameIndex));
   }

   /**
    * Clears visible first; gives false when drawing is off or the bounds lie wholly right of,
    * below, left of or above the view, and otherwise fills screenX and screenY relative to the
    * camera.
    */
   private boolean isOnScreen() {
      this.visible = 0;
      if (!drawingEnabled) {
         return false;
      }
      this.screenX = (short) (this.posX - cameraX);
      this.screenY = (short) (this.posY - cameraY);
      if (this.left > cameraX + screenWidth) {
         return false;
      }
      if (this.top > cameraY + screenHeight) {
         return false;
      }
      if (this.left < cameraX && this.right < cameraX) {
         return false;
      }
      if (this.top < cameraY && this.bottom < cameraY) {
         return false;
      }
      this.visible = 1;
      return true;
   }

   public final void draw() {
      if (!this.isOnScreen()) {
         return;
      }
      Engine.drawFrame(false, this.frameIndex, this.screenX, this.screenY);
      screenDirty = true;
   }

   /**
    * Only types 3 and 4 measure the string for bounds; other types get a zero-size box at the
    * position. Example: width 40 with alignX 1 gives left posX - 20 and right posX + 20.
    */
   public final void drawString(int type, int alignX, int alignY, int string, int count) {
      this.left = this.right = this.posX;
      this.top = this.bottom = this.posY;
      if (type == 4 || type == 3) {
         int width = Engine.stringWidth(string);
         switch (alignX) {
            case 0:
               this.right += width;
            case 1:
               this.left -= width >> 1;
               this.right += width >> 1;
               break;
            case 2:
               this.left -= width;
               break;
            default:
               break;
         }

         int height = Engine.stringHeight(string);
         switch (alignY) {
            case 0:
               this.bottom += height;
               this.top -= height >> 1;
               this.bottom += height >> 1;
               break;
            case 1:
               this.top -= height >> 1;
               this.bottom += height >> 1;
               break;
            case 2:
               this.top -= height;
               break;
            default:
               break;
         }
      }

      if (!this.isOnScreen()) {
         return;
      }
      Engine.drawShape(false, type, this.screenX, this.screenY, alignX, alignY, string, count);
      screenDirty = true;
   }

   /**
    * The position moves to the box's top-left corner only while isOnScreen computes screen
    * coordinates, and is restored on both paths; shape 13 is drawn even when the box is off
    * screen.
    */
   public final void drawAnchored(short shape, short width, short height, short alignX, short alignY) {
      short savedX = this.posX;
      short savedY = this.posY;
      this.left = this.right = this.posX;
      this.top = this.bottom = this.posY;
      if (alignX == 1) {
         this.left -= width >> 1;
      } else if (alignX == 2) {
         this.left -= width;
      }

      this.right = (short) (this.left + width);
      if (alignY == 1) {
         this.top -= height >> 1;
      } else if (alignY == 2) {
         this.top -= height;
      }

      this.bottom = (short) (this.top + height);
      this.posX = this.left;
      this.posY = this.top;
      if (!this.isOnScreen() && shape != 13) {
         this.posX = savedX;
         this.posY = savedY;
         return;
      }
      this.posX = savedX;
      this.posY = savedY;
      Engine.drawBox(false, shape, this.screenX, this.screenY, width, height);
      screenDirty = true;
   }

   /**
    * From the starting values 0, 1, 2, one drawActors then one paint leave front 2, back 0 and
    * spare 1.
    */
   public static void paint(Graphics graphics, boolean flag) {
      int swap = spareBuffer;
      spareBuffer = frontBuffer;
      frontBuffer = swap;
      Engine.showBuffer(spareBuffer);
      Engine.paintFrames(graphics, frameTable);
   }

   /**
    * The name is lowercased and an empty name becomes "SaveStore0". saveData is zeroed first, so a
    * failed load leaves zeros; a missing or empty store, a wrong magic number or any exception
    * gives false.
    */
   public static boolean loadGame(String name) {
      String lowerName = name.toLowerCase();
      Engine.loading = true;
      setProgress(0);
      setProgress(5);
      setProgress(10);
      setProgress(15);
      for (int i = 0; i < saveData.length; i++) {
         saveData[i] = 0;
      }
      String storeName = lowerName;
      if (lowerName.length() == 0) {
         storeName = new StringBuffer().append("SaveStore").append(0).toString();
      }
      RecordStore store;
      int numRecords;
      try {
         store = RecordStore.openRecordStore(storeName, false);
         numRecords = store.getNumRecords();
      } catch (Exception e) {
         Engine.loading = false;
         return false;
      }
      if (numRecords == 0) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {}
         Engine.loading = false;
         return false;
      }
      try {
         byte[] record = store.getRecord(1);
         int size = Engine.saveDataSize;
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         // every save record starts with this magic number
         if (Engine.readInt(stream) != -559038737) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {}
            Engine.loading = false;
            return false;
         }
         stream.read(saveData, 0, size);
         // Names go back into the text table at nameOffset. Progress is posted for every nameCount
         // / 5 + 1 names, e.g. 12 names post at 0, 3, 6 and 9, and the value is always 50.
         if (nameCount != 0) {
            for (int i = 0; i < nameCount; i++) {
               String text = Engine.readString(stream, 2, 1);
               Engine.setText(nameOffset + i, text);
               if (i % (nameCount / 5 + 1) == 0) {
                  setProgress(50 + i * 0 / nameCount);
               }
            }
         }
         setProgress(80);
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e2) {}
         Engine.loading = false;
         return false;
      }
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         Engine.loading = false;
         return false;
      }
      setProgress(85);
      setProgress(90);
      setProgress(95);
      // Only success clears both screen flags; failure clears just Engine.loading.
      Engine.loading = false;
      Engine.loadingScreen = false;
      Engine.savingScreen = false;
      return true;
   }

   /**
    * Writes one record: the magic number, saveData, then nameCount strings read from the text
    * table at nameOffset. Returns whether every step succeeded; the store is closed either way.
    */
   public static boolean saveGame(String name) {
      String lowerName = name.toLowerCase();
      RecordStore store = null;
      Engine.loading = true;
      setProgress(0);
      setProgress(5);
      setProgress(10);
      setProgress(15);
      String storeName = lowerName;
      if (lowerName.length() == 0) {
         storeName = new StringBuffer().append("SaveStore").append(0).toString();
      }
      boolean saved;
      try {
         try {
            // The store is deleted first so record 1 is written fresh; a failed delete, as when no
            // store exists, is ignored.
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception e) {}
         store = RecordStore.openRecordStore(storeName, true);
         int numRecords = store.getNumRecords();
         int size = Engine.saveDataSize;
         int textLength = 0;
         for (int i = 0; i < nameCount; i++) {
            textLength += Engine.getText(nameOffset + i).length();
         }
         // Estimate of the record size: saveDataSize plus text length, 2 per name and 4 for the
         // magic int, e.g. 256 bytes and names of 5 and 7 characters give 276.
         int capacity = size + (textLength + (nameCount << 1));
         capacity += 4;
         ByteArrayOutputStream stream = new ByteArrayOutputStream(capacity);
         // every save record starts with this magic number
         Engine.writeInt(stream, -559038737);
         stream.write(saveData, 0, size);
         for (int i = 0; i < nameCount; i++) {
            Engine.writeString(stream, Engine.getText(nameOffset + i), 2, 1);
            if (i % (nameCount / 5 + 1) == 0) {
               setProgress(50 + i * 0 / nameCount);
            }
         }
         byte[] bytes = stream.toByteArray();
         // After the delete the store is normally empty and addRecord runs; setRecord covers a
         // store that still has records.
         if (numRecords > 0) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }
         saved = true;
         setProgress(80);
      } catch (Exception e) {
         saved = false;
      }
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {}
      }
      setProgress(85);
      setProgress(90);
      setProgress(95);
      Engine.loading = false;
      Engine.loadingScreen = false;
      Engine.savingScreen = false;
      return saved;
   }

   /**
    * Bits 0-1 of anchor choose horizontal: 1 adds half the screen width, 2 or 3 all of it; bits
    * 2-3 do the same vertically with 4, 8 and 12. Example: x 10, anchor 1, screenWidth 240,
    * cameraX 500 give posX 630.
    */
   public final void placeAt(int x, int y, int anchor) {
      switch (anchor & 3) {
         case 1:
            x += screenWidth >> 1;
            break;
         case 2:
         case 3:
            x += screenWidth;
            break;
         default:
            break;
      }

      switch (anchor & 0xc) {
         case 4:
            y += screenHeight >> 1;
            break;
         case 8:
         case 12:
            y += screenHeight;
            break;
         default:
            break;
      }

      int worldX = x + cameraX;
      int worldY = y + cameraY;
      this.posX = (short) worldX;
      this.posY = (short) worldY;
   }

   /**
    * Makes the bounds a w x h box at the actor's position, placed by the anchor bits as placeAt
    * reads them.
    */
   public final void setBounds(int w, int h, int anchor) {
      // Example: w 20 with anchor 2 gives left posX - 20 and right posX.
      this.left = (short) (this.posX - ((anchor & 3) == 1 ? w >> 1 : (anchor & 3) >= 2 ? w : 0));
      this.top = (short) (this.posY - ((anchor & 0xc) == 4 ? h >> 1 : (anchor & 0xc) >= 8 ? h : 0));
      this.right = (short) (this.left + w);
      this.bottom = (short) (this.top + h);
   }

   /**
    * Plays frameCount steps starting at baseFrame, each step moving layers frames on, and each
    * frame holds for delay calls; a negative delay plays backwards. Example: baseFrame 10, 3
    * steps, 2 layers, delay 2 shows frames 10, 12, 14 for two calls each.
    */
   public final void animate(short baseFrame, short frameCount, short layers, int delay, int mask) {
      short minLeft = 0;
      short maxRight = 0;
      short minTop = 0;
      short maxBottom = 0;
      boolean hasBounds = false;
      boolean backwards = false;
      if (delay < 0) {
         backwards = true;
         delay = -delay;
      }

      // A new baseFrame or direction restarts the phase, at the last step when backwards.
      if (baseFrame != this.lastFrame || this.reversed != backwards || this.frameTimer <= 0) {
         this.frameTimer = (byte) delay;
         if (baseFrame != this.lastFrame || this.reversed != backwards) {
            this.animPhase = backwards ? (short) ((frameCount - 1) * layers) : (short) 0;
         }
      }

      this.reversed = backwards;
      this.lastFrame = baseFrame;
      // The frame is taken before the phase advances, so this call draws the current step.
      short frame = (short) (this.animPhase + baseFrame);
      this.frameTimer--;
      if (this.frameTimer == 0) {
         if (backwards) {
            this.animPhase -= layers;
         } else {
            this.animPhase += layers;
         }
      }

      // Wraps past either end: forward back to 0, backwards to (frameCount - 1) * layers.
      if (this.animPhase >= frameCount * layers) {
         this.animPhase = 0;
      }

      if (this.animPhase < 0) {
         this.animPhase = (short) ((frameCount - 1) * layers);
      }

      // each set bit of the mask draws one layer; the bounds become their union
      for (int i = 0; i < layers; i++) {
         if ((mask & 1) == 1) {
            this.updateBounds(frame);
            this.draw();
            if (!hasBounds) {
               minLeft = this.left;
               maxRight = this.right;
               minTop = this.top;
               maxBottom = this.bottom;
               hasBounds = true;
            } else {
               if (minLeft > this.left) {
                  minLeft = this.left;
               }

               if (maxRight < this.right) {
                  maxRight = this.right;
               }

               if (minTop > this.top) {
                  minTop = this.top;
               }

               if (maxBottom < this.bottom) {
                  maxBottom = this.bottom;
               }
            }
         }

         frame++;
         mask >>>= 1;
      }

      // If the mask draws no layer, the bounds all become 0.
      this.left = minLeft;
      this.right = maxRight;
      this.top = minTop;
      this.bottom = maxBottom;
   }
}
