/*
 * Runs a two-side board game on a hexagonal tile map. A piece either copies into a neighbouring
 * free tile or jumps two tiles away, and the opposing pieces around its landing tile change to the
 * mover's side. Tile codes live in Game.tileMaps[0], and the static phase field steers everything:
 * update runs every 50 ms, consumes inputFlags set by applyKey, moves the cursor, and hands
 * computer turns to runAi. A move ends in startSlide and then animate, which converts the
 * neighbours and calls switchTurn; switchTurn checks the board with scanBoard and either starts
 * the next turn or ends the game. Actors loaded by loadFrom fill static references such as
 * firstSide, indicatorA and scoreA, so resetBoard and render need every such actor loaded first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Each instance is one sprite with a position and an animation range in Game.sprites, and its
 * behaviour depends on type. The static fields hold the board, turn, cursor and camera state that
 * all instances share, so only one game runs at a time.
 */
public final class Actor {
  private static final int TYPE_HEAD  = 1;
  /**
   * Tile codes kept in Game.tileMaps. The cursor and pieces never enter EMPTY tiles, and FREE
   * tiles are open. MARK codes show where the selected piece can go and TARGET codes show the one
   * under the cursor; COPY codes sit next to the piece and JUMP codes two steps away. applyMove
   * also writes the unnamed code 8 on a highlighted free tile.
   */
  private static final int EMPTY     = 0;
  private static final int FREE      = 1;
  private static final int JUMP_MARK   = 2;
  private static final int COPY_MARK   = 3;
  private static final int JUMP_TARGET = 4;
  private static final int COPY_TARGET = 5;
  /**
   * PAWN_A belongs to firstSide and moves while whiteTurn is true; PAWN_B belongs to secondSide.
   */
  private static final int PAWN_A    = 6;
  private static final int PAWN_B    = 7;
  /**
   * Stored in resultCode when the game ends: WIN when the first side holds more pieces, LOSE when
   * it holds fewer, DRAW when both are equal.
   */
  private static final int SCORE_WIN  = 101;
  private static final int SCORE_LOSE = 102;
  private static final int SCORE_DRAW = 103;
  private static final int CMD_MENU   = 3;

  public static Actor[] actors;
  public static short actorCount;
  /**
   * Pairs per actor type: entry 2t is the index in actors where type t begins, and 2t+1 is how
   * many actors of that type there are. loadFrom derives a per-type slot from it, and layoutGroup
   * and spawnPieces walk the type 0 and type 3 groups with it.
   */
  public static short[] typeStart = new short[10];
  /**
   * Type comes from the high byte of the load key: 0 child sprites drawn in screen space, 1 the
   * two side pieces, 2 turn indicators, 3 animations placed on pieces, 4 piece counters.
   */
  public short type;
  public short frameSet;
  public short posX, posY;
  public short width, height;
  public short frame;
  public short animSet;
  public short frameStart, frameEnd;
  public short frameIndex;
  /**
   * Child sprite state for a side piece. 1 reveals the children one per frame delay, 2 means all
   * are shown, 3 hides them in reverse order, and 0 means idle. runAi sets 1 and 3 and waits for
   * 2.
   */
  public int stage;
  public int frameCounter;
  /**
   * During conversion: the tile of each of the six neighbours being converted (-1 if none) and a
   * timer that also serves as the sprite index drawn on that tile.
   */
  public int neighbors[], neighborTimers[];
  /**
   * Eight waypoints of the current slide, filled by startSlide and stepped through by animate in
   * phase 3.
   */
  public int xPath[], yPath[];
  public int tileIndex;
  /**
   * Tile where a second copy of this piece is drawn at altX/altY, or -1 for none; beginMove sets
   * it when not picking up.
   */
  public int pendingTile = -1;
  public Actor childA, childB, childC;
  /**
   * Key ids that layoutGroup matches against the type 0 actors to find childA, childB and childC.
   */
  public short kindA, kindB, kindC;
  public short frameDelay, randomRange;
  public short altX, altY;
  public long nextFrameTime;
  public boolean active;
  public boolean facesFirst;
  public static boolean whiteTurn;
  /**
   * Game state: 0 choosing a piece, 1 choosing its destination, 2 neighbours converting, 3 a piece
   * sliding, 4 computer turn, 10 tile spacing halving before the first turn, 11 tile spacing
   * doubling before a reset, 12 game over with camera panning.
   */
  public static int phase;
  public static long nextUpdateTime;
  public static int mode;
  public static int variant;
  /**
   * Tile code at the last highlighted tile, set by applyMove. update accepts fire only when this
   * is the mover's piece code.
   */
  public static int lastKind;
  public static int cursor = -1;
  public static int resultCode;
  /**
   * Tile of the selected piece while its destination is being chosen.
   */
  public static int prevCursor = -1;
  /**
   * Origin and destination chosen by scoreMove at depth 0, or -1 when the side has no move.
   */
  public static int bestFrom, bestTo;
  /**
   * True when the chosen computer move goes to an adjacent tile. In that case runAi keeps the
   * origin piece; otherwise it frees the origin as a jump.
   */
  public static boolean moveIsCapture;
  public static int aiStep = 0;
  public static long aiDeadline;
  /**
   * Pieces per side, recounted by scanBoard and raised by the end-of-game fill. The type 4 actors
   * draw these numbers.
   */
  public static int sideACount, sideBCount;
  /**
   * Number of type 3 animation actors loaded for each side; this caps how many spawnPieces keeps
   * running.
   */
  public static int capA, capB;
  public static int typeACount, typeBCount, freeCount;
  /**
   * Set by scanBoard: whether any piece of that side lies within move reach of a tile that is
   * neither EMPTY nor a piece.
   */
  public static boolean hasTypeA, hasTypeB;
  // Bit flags: 1 up, 2 right, 4 down, 8 left, 16 fire
  public static int inputFlags;
  public static int targetX, targetY;
  /**
   * Reach of the cursor tile, filled in phase 0. Slots 0-5 hold the adjacent tile in each
   * direction, and 6+2d and 7+2d hold the two tiles two steps out for direction d. A slot is -1
   * where the tile is missing, EMPTY or occupied.
   */
  public static int[] neighborTiles = new int[18];
  public static Actor firstSide, secondSide;
  public static Actor indicatorA, indicatorB;
  public static Actor scoreA, scoreB;
  public static Actor markerA, markerB;
  /**
   * Scroll offset added to board coordinates; update eases it toward targetX/targetY.
   */
  public static int cameraX, cameraY;
  /**
   * Vertical direction of the last cursor move (0 up, 1 down, -1 none). Horizontal moves use it to
   * pick the upper or lower diagonal, then flip it.
   */
  public static int lastDirection = -1;
  /**
   * Decides which diagonal a vertical move takes when both are open and neither holds an own
   * piece; each diagonal choice flips it.
   */
  public static boolean preferRight;

  /**
   * Board index per search depth, chosen by variant. Variant 0 searches only board 0; variant 1
   * also uses board 3 as scratch space for the opponent's reply.
   */
  public static final int[][] offsetTable = { { 0 }, { 0, 3 } };

  /**
   * Reads one actor from the level stream: its key, then its position. It then points Game's
   * script reader at the key's data (biPos and bb), so the following readShort calls return the
   * sprite set and the type-specific fields. index is the actor's position in actors.
   */
  public final void loadFrom(int index) throws Exception {
    short actorKey = Game.readStreamShort();
    posX = Game.readStreamShort();
    posY = Game.readStreamShort();
    animSet = (short)Game.findKey(actorKey);
    Game.biPos = Game.keyValues[animSet];
    Game.bb = Game.startScript;
    frameSet = Game.findSloc(Game.readShort());
    // actor type in the high byte, side in the lowest bit
    type = (short)(actorKey >> 8);
    // Position within its own type group; for example, the second type 1 actor gets slot 1 and
    // becomes secondSide.
    int slot = index - typeStart[type << 1];
    width = Game.resWidth[frameSet];
    height = Game.resHeight[frameSet];
    frame = 0;
    active = true;
    switch (type) {
      case TYPE_HEAD:
        frameDelay = Game.readShort();
        kindA = Game.readShort();
        kindB = Game.readShort();
        kindC = Game.readShort();
        switch (slot) {
          case 0:
            firstSide = this;
            break;
          case 1:
            secondSide = this;
            break;
          default:
            break;
        }
        facesFirst = (actorKey & 1) == 0;
        neighbors = new int[6];
        neighborTimers = new int[6];
        xPath = new int[8];
        yPath = new int[8];
        break;
      case 2:
        frameDelay = Game.readShort();
        active = true;
        switch (slot) {
          case 0:
            facesFirst = true;
            indicatorA = this;
            break;
          case 1:
            facesFirst = false;
            indicatorB = this;
            break;
          default:
            break;
        }
        break;
      case 3:
        frameDelay = Game.readShort();
        randomRange = Game.readShort();
        active = false;
        facesFirst = (actorKey & 1) == 0;
        if (facesFirst) {
          // Every type 3 actor raises its side's cap, so each cap equals the number of animation
          // actors loaded for that side.
          capA++;
        } else {
          capB++;
        }
        switch (slot) {
          case 0:
            scoreA = this;
            break;
          case 1:
            scoreB = this;
            break;
          default:
            break;
        }
        break;
      case 0:
        active = false;
        // Type 0 sprites start hidden on their first frame range until animate shows them.
        setFrameRange(0);
        break;
      case 4:
        switch (slot) {
          case 0:
            markerA = this;
            facesFirst = true;
            break;
          case 1:
            markerB = this;
            facesFirst = false;
            break;
          default:
            break;
        }
        break;
    }
  }

  /**
   * Runs a numbered command coming from Game: 1 a menu action, 3 passes resultCode to
   * Game.loadMPos again, 4 and 5 a key press or release, 6 a board reset.
   */
  public static void dispatchCommand(int command) throws Exception {
    switch (command) {
      case 1:
        handleCommand(Game.savedTrack, Game.savedAction);
        break;
      case 3:
        Game.loadMPos(resultCode);
        break;
      case 4:
        applyKey(Game.savedTrack, true);
        break;
      case 5:
        applyKey(Game.savedTrack, false);
        break;
      case 6:
        resetBoard();
        break;
    }
  }

  /**
   * Command 3 stores the player mode, reads Game flag 1 to choose search variant 1 or 0, and loads
   * Game position 6. Command 100 starts a game on screen 3, the screen render draws as the board.
   */
  private static void handleCommand(int command, int value) {
    switch (command) {
      case CMD_MENU:
        mode = value;
        variant = Game.checkFlag(1, 1) ? 1 : 0;
        Game.loadMPos(6);
        break;
      case 100:
        resetBoard();
        Game.curScr = 3;
        break;
    }
  }

  /**
   * Turns a key press into inputFlags, which update consumes and clears; releases are ignored.
   * Each direction clears its opposite bit, so of two opposite presses the later one wins.
   */
  private static void applyKey(int key, boolean pressed) {
    if (!pressed) {
      return;
    }
    switch (GameScreen.mapGameAction(key)) {
      case Canvas.UP:
        // -5 is ~4, so up clears down. In the same way, -3 (~2) clears right, -9 (~8) clears left
        // and -2 (~1) clears up.
        inputFlags = (inputFlags & -5) | 1;
        return;
      case Canvas.LEFT:
        inputFlags = (inputFlags & -3) | 8;
        return;
      case Canvas.RIGHT:
        inputFlags = (inputFlags & -9) | 2;
        return;
      case Canvas.DOWN:
        inputFlags = (inputFlags & -2) | 4;
        return;
      case Canvas.FIRE:
        inputFlags = inputFlags | 16;
        return;
      default:
        break;
    }
    // numeric keypad: 2/4/6/8 move, 5 fires, corner keys move diagonally
    switch (key) {
      case Canvas.KEY_NUM1:
        // Each corner key sets two bits and clears the other two: 1 gives up+left (9), 3 up+right
        // (3), 7 down+left (12), 9 down+right (6).
        inputFlags = (inputFlags & -7) | 9;
        break;
      case Canvas.KEY_NUM2:
        inputFlags = (inputFlags & -5) | 1;
        break;
      case Canvas.KEY_NUM3:
        inputFlags = (inputFlags & -13) | 3;
        break;
      case Canvas.KEY_NUM4:
        inputFlags = (inputFlags & -3) | 8;
        break;
      case Canvas.KEY_NUM5:
        inputFlags = inputFlags | 16;
        break;
      case Canvas.KEY_NUM6:
        inputFlags = (inputFlags & -9) | 2;
        break;
      case Canvas.KEY_NUM7:
        inputFlags = (inputFlags & -4) | 12;
        break;
      case Canvas.KEY_NUM8:
        inputFlags = (inputFlags & -2) | 4;
        break;
      case Canvas.KEY_NUM9:
        inputFlags = (inputFlags & -10) | 6;
        break;
      default:
        break;
    }
  }

  /**
   * Restores the board from its saved copy (applyMove flag 4), centres it on the full screen and
   * snaps the camera there, lays out each side's sprites, and starts phase 10 with spacing 100.
   * whiteTurn is set to false because phase 10 ends in switchTurn, which flips it, so the first
   * side moves first.
   */
  public static void resetBoard() {
    GameScreen.viewWidth = GameScreen.screenWidth;
    GameScreen.viewHeight = GameScreen.screenHeight;
    applyMove(4, 0, 0);
    Game.computeBounds(0);
    targetX = cameraX = ((GameScreen.viewWidth - Game.boundsW) >> 1) - Game.boundsX;
    targetY = cameraY = ((GameScreen.viewHeight - Game.boundsH) >> 1) - Game.boundsY;
    firstSide.layoutGroup();
    secondSide.layoutGroup();
    Game.tileSpacing = 100;
    // The cursor starts at the middle index of the tile map.
    cursor = Game.tileMaps[0].length >> 1;
    whiteTurn = false;
    phase = 10;
  }

  public static void update() throws Exception {
    // Runs at most once per 50 ms of GameScreen.elapsedTime; earlier calls return without drawing.
    if (nextUpdateTime > GameScreen.elapsedTime) {
      return;
    }
    nextUpdateTime = GameScreen.elapsedTime + 50L;
    // The camera closes a third of the gap each update, and integer division stops it short. For
    // example, a gap of 30 goes 30, 20, 14, 10, 7, 5, 4, 3, 2 and then stays 2 pixels off.
    cameraX += (targetX - cameraX) / 3;
    cameraY += (targetY - cameraY) / 3;
    switch (phase) {
      case 0:
      case 1: {
        // fire only counts while a piece of the side to move is selected
        if ((lastKind != PAWN_B || whiteTurn) && (lastKind != PAWN_A || !whiteTurn)) {
          inputFlags &= ~16;
        }
        if ((inputFlags & 16) != 0) {
          // Phase 1: fire on a target moves the piece, and fire on another own piece selects that
          // piece instead.
          if (phase != 0) {
            byte cell = Game.tileMaps[0][cursor];
            switch (cell) {
              case JUMP_TARGET:
              case COPY_TARGET:
                // Clears the marks and highlights the origin. This puts the side's actor on the
                // origin, so startSlide starts from there.
                applyMove(3, prevCursor, 0);
                (whiteTurn ? firstSide : secondSide).startSlide(cursor);
                focusTile(cursor);
                // cell was read before applyMove cleared the marks. A jump empties the origin,
                // while a copy leaves the original piece in place.
                if (cell == JUMP_TARGET) {
                  Game.tileMaps[0][prevCursor] = FREE;
                }
                prevCursor = cursor;
                break;
              case PAWN_A:
              case PAWN_B:
                if ((cell == PAWN_A) == whiteTurn) {
                  // Only the mover's own piece can be reselected, and the phase stays 1.
                  applyMove(11, prevCursor = cursor, prevCursor);
                }
                break;
              default:
                break;
            }
            inputFlags = 0;
            return;
          }
          // Phase 0: fire selects the cursor's piece only if at least one of the 18 tiles within
          // reach is open.
          byte[] tiles = Game.tileMaps[0];
          int count = 0;
          for (int dir = 0; dir < 6; dir++) {
            int p1 = Game.neighborIndex(0, cursor, dir);
            neighborTiles[dir] = p1 != -1 && tiles[p1] != EMPTY && tiles[p1] != PAWN_A && tiles[p1] != PAWN_B
                                 ? p1
                                 : -1;
            if (neighborTiles[dir] != -1) count++;
            if (p1 == -1) continue;
            int p2 = Game.neighborIndex(0, p1, dir);
            neighborTiles[(dir << 1) + 6] = p2 != -1 && tiles[p2] != EMPTY && tiles[p2] != PAWN_A && tiles[p2] != PAWN_B
                                            ? p2
                                            : -1;
            if (neighborTiles[(dir << 1) + 6] != -1) count++;
            p2 = Game.neighborIndex(0, p1, dir == 5
                                           ? 0
                                           : dir + 1);
            neighborTiles[(dir << 1) + 7] = p2 != -1 && tiles[p2] != EMPTY && tiles[p2] != PAWN_A && tiles[p2] != PAWN_B
                                            ? p2
                                            : -1;
            if (neighborTiles[(dir << 1) + 7] != -1) count++;
          }
          // With somewhere to go, phase 1 starts with the piece as both origin and target, which
          // marks every reachable tile.
          if (count > 0) {
            inputFlags = 0;
            phase = 1;
            applyMove(11, prevCursor = cursor, prevCursor);
            return;
          }
        }
        // selfTile and otherTile record the codes of the two diagonal candidates, so a tie can
        // favour the tile that holds an own piece.
        byte selfTile = -1, otherTile = -1;
        int ownType = whiteTurn
                      ? PAWN_A
                      : PAWN_B;
        // Vertical input tries straight (c6), the left diagonal (c8) and the right diagonal (c2).
        // Directions 0 and 3 are straight up and down, 5 and 4 are the left diagonals, and 1 and 2
        // the right ones, matching the left/right branch below.
        if ((inputFlags & 8) == 0 && (inputFlags & 2) == 0) {
          if ((inputFlags & 1) == 0 && (inputFlags & 4) == 0) {
            break;
          }
          int c6, c8, c2;
          if ((inputFlags & 1) != 0) {
            c6 = Game.neighborIndex(0, cursor, 0);
            c8 = Game.neighborIndex(0, cursor, 5);
            c2 = Game.neighborIndex(0, cursor, 1);
            lastDirection = 0;
          } else {
            c6 = Game.neighborIndex(0, cursor, 3);
            c8 = Game.neighborIndex(0, cursor, 4);
            c2 = Game.neighborIndex(0, cursor, 2);
            lastDirection = 1;
          }
          if (c6 != -1 && Game.tileMaps[0][c6] == EMPTY) {
            c6 = -1;
          }
          if (c8 != -1 && (selfTile = Game.tileMaps[0][c8]) == EMPTY) {
            c8 = -1;
          }
          if (c2 != -1 && (otherTile = Game.tileMaps[0][c2]) == EMPTY) {
            c2 = -1;
          }
          // Straight wins whenever it is open. With only both diagonals open, an own piece on
          // exactly one of them decides, otherwise preferRight does. Picking c8 sets preferRight
          // and picking c2 clears it, so repeated presses alternate between left and right.
          int sel = 0;
          if (c6 == -1 && c8 == -1 && c2 == -1) {
            break;
          }
          if (c6 != -1 && c8 == -1 && c2 == -1) {
            sel = 0;
          } else if (c8 != -1 && c6 == -1 && c2 == -1) {
            sel = 8;
          } else if (c2 != -1 && c6 == -1 && c8 == -1) {
            sel = 2;
          } else if (c6 != -1 && c8 != -1 && c2 != -1) {
            sel = 0;
          } else if (c6 == -1 && c8 != -1 && c2 != -1) {
            if (selfTile == ownType && otherTile != ownType) {
              sel = 8;
            } else if (otherTile == ownType && selfTile != ownType) {
              sel = 2;
            } else {
              sel = preferRight
                    ? 2
                    : 8;
            }
          } else if (c6 != -1) {
            sel = 0;
          }
          if (sel == 8) {
            preferRight = true;
          }
          if (sel == 2) {
            preferRight = false;
          }
          cursor = sel == 0
                   ? c6
                   : sel == 8
                     ? c8
                     : c2;
        } else if ((inputFlags & 1) == 0 && (inputFlags & 4) == 0) {
          // Horizontal input has only the upper (c8) and lower (c6) diagonal on that side. A
          // previous vertical move keeps its half; with no history, an own piece decides.
          // lastDirection then flips, so holding right zigzags along a row.
          int c8;
          int c6;
          if ((inputFlags & 8) != 0) {
            c8 = Game.neighborIndex(0, cursor, 5);
            c6 = Game.neighborIndex(0, cursor, 4);
          } else {
            c8 = Game.neighborIndex(0, cursor, 1);
            c6 = Game.neighborIndex(0, cursor, 2);
          }
          if (c8 != -1 && (selfTile = Game.tileMaps[0][c8]) == EMPTY) {
            c8 = -1;
          }
          if (c6 != -1 && (otherTile = Game.tileMaps[0][c6]) == EMPTY) {
            c6 = -1;
          }
          int sel = lastDirection == 1
                    ? 1
                    : 0;
          if (c8 != -1 && c6 != -1) {
            if (lastDirection == -1) {
              if (selfTile == ownType && otherTile != ownType) {
                sel = 0;
              } else if (otherTile == ownType && selfTile != ownType) {
                sel = 1;
              }
            } else {
              sel = lastDirection == 1
                    ? 1
                    : 0;
            }
          } else if (c8 != -1 && c6 == -1) {
            sel = 0;
          } else {
            // With neither diagonal open the input is dropped and the cursor stays.
            if (c6 == -1) {
              inputFlags = 0;
              break;
            }
            sel = 1;
          }
          lastDirection = sel != 0
                          ? 0
                          : 1;
          cursor = sel != 0
                   ? c6
                   : c8;
        } else {
          // Two bits at once (a corner key) pick direction 1 for up+right, 5 for up+left, 2 for
          // down+right and 4 for down+left. The cursor moves only onto a non-EMPTY tile.
          int c2dir = Game.neighborIndex(0, cursor, (inputFlags & 1) != 0
                                                    ? (inputFlags & 2) != 0
                                                      ? 1
                                                      : 5
                                                    : (inputFlags & 2) != 0
                                                      ? 2
                                                      : 4);
          if (c2dir != -1 && Game.tileMaps[0][c2dir] != EMPTY) {
            cursor = c2dir;
          }
        }
        inputFlags = 0;
        // After moving, phase 0 highlights the cursor tile; phase 1 highlights the selected piece
        // with its marks and the cursor as target.
        if (phase == 0) {
          applyMove(3, cursor, 0);
        } else {
          applyMove(11, prevCursor, cursor);
        }
        break;
      }
      case 4:
        // Phase 4 polls the computer every update, and the turn passes when it reports no move.
        if (!runAi())
          switchTurn();
        break;
      case 10: {
        // Spacing halves each update, 100, 50, 25, 12, 6, 3, 1, 0, and then the first turn begins.
        if (Game.tileSpacing > 0) {
          Game.tileSpacing >>= 1;
          GameScreen.renderFrame();
        } else {
          switchTurn();
          return;
        }
        break;
      }
      case 11: {
        // Spacing grows from 0 as 1, 2, 4 and so on up to 128, and then the board resets for a new
        // game.
        if (Game.tileSpacing < 100) {
          if (Game.tileSpacing == 0) {
            Game.tileSpacing = 1;
          } else {
            Game.tileSpacing <<= 1;
          }
          GameScreen.renderFrame();
        } else {
          resetBoard();
          return;
        }
        break;
      }
      case 12: {
        // After the game ends, direction keys pan the camera by 32 pixels within centerCamera's
        // limits, and fire starts phase 11.
        if (inputFlags != 0) {
          if ((inputFlags & 16) != 0) {
            phase = 11;
            return;
          }
          if ((inputFlags & 8) != 0) {
            targetX += 32;
          }
          if ((inputFlags & 2) != 0) {
            targetX -= 32;
          }
          if ((inputFlags & 1) != 0) {
            targetY += 32;
          }
          if ((inputFlags & 4) != 0) {
            targetY -= 32;
          }
          inputFlags = 0;
          centerCamera(targetX, targetY);
        }
        break;
      }
    }
    // Every actor ticks each update; then the idle animations are topped up and the frame is
    // drawn.
    for (int index = actorCount; --index >= 0;) {
      actors[index].tick();
    }
    spawnPieces();
    GameScreen.renderFrame();
  }

  /**
   * Passes the move to the other side, or ends the game when scanBoard finds a side with nothing
   * in reach. A human side gets its cursor on its own piece nearest the old cursor that has a FREE
   * tile within reach. A computer side starts phase 4.
   */
  private static void switchTurn() {
    if (whiteTurn = !whiteTurn) {
      indicatorA.setFrameRange(1);
      indicatorB.setFrameRange(0);
    } else {
      indicatorA.setFrameRange(0);
      indicatorB.setFrameRange(1);
    }
    byte[] tiles = Game.tileMaps[0];
    if (!scanBoard(0, PAWN_A, PAWN_B)) {
      // game over: the remaining free tiles go to the side that can still reach them
      for (int index = freeCount; index > 0; index--) {
        // Fills the target-th FREE tile from the start of the map: target counts down at each FREE
        // tile, and the tile where it reaches zero is taken.
        int target = Game.random(index);
        int dest = 0;
        while (target >= 0) {
          if (tiles[dest] == FREE) {
            if (target-- == 0) {
              if (hasTypeA) {
                tiles[dest] = PAWN_A;
                typeACount++;
                sideACount++;
              }
              if (hasTypeB) {
                tiles[dest] = PAWN_B;
                typeBCount++;
                sideBCount++;
              }
            }
          }
          dest++;
        }
        // Redraws after each of the last nine tiles and after every fourth tile before them, so a
        // large fill still animates.
        if (index < 10 || (index & 3) == 0) {
          GameScreen.renderFrame();
        }
      }
      // Sound 5 plays in all-human (0) or all-computer (3) games, on a draw, and when the
      // human-controlled side wins. Sound 3 plays when the computer's side wins.
      int sound = 5;
      if (sideACount > sideBCount) {
        resultCode = SCORE_WIN;
        if (mode != 3 && mode != 0) {
          sound = mode == 2
                  ? 5
                  : 3;
        }
      } else if (sideACount < sideBCount) {
        resultCode = SCORE_LOSE;
        if (mode != 3 && mode != 0) {
          sound = mode == 1
                  ? 5
                  : 3;
        }
      } else {
        resultCode = SCORE_DRAW;
      }
      Game.loadMPos(resultCode);
      Game.playSound(sound);
      indicatorA.setFrameRange(0);
      indicatorB.setFrameRange(0);
      phase = 12;
      inputFlags = 0;
      return;
    }
    // The game goes on. Because scanBoard was given PAWN_A and PAWN_B, the type counts equal the
    // side counts.
    sideACount = typeACount;
    sideBCount = typeBCount;
    // mode bit 1: first side is computer-controlled, bit 2: second side
    if ((mode & (whiteTurn ? 1 : 2)) == 0) {
      // Uses a move's reach and counts only FREE tiles. Distance is measured with
      // Game.tileDistance from the current cursor, and the first piece found at the smallest
      // distance wins ties.
      int own = whiteTurn
                ? PAWN_A
                : PAWN_B;
      int idx = -1;
      int bestDist = 10000;
      for (int i = 0; i < tiles.length; i++) {
        if (tiles[i] == own) {
          int first = 0;
          int second = 0;
          boolean found = false;
          for (int dir = 0; dir < 6; dir++) {
            for (int step = 0; step < 3; step++) {
              switch (step) {
                case 0:
                  second = first = Game.neighborIndex(0, i, dir);
                  break;
                case 1:
                  second = Game.neighborIndex(0, first, dir);
                  break;
                case 2:
                  second = Game.neighborIndex(0, first, dir + 1 < 6
                                                        ? dir + 1
                                                        : 0);
                  break;
                default:
                  break;
              }
              if (first == -1) {
                break;
              }
              if (second != -1 && tiles[second] == FREE) {
                found = true;
              }
              if (found) {
                break;
              }
            }
            if (found) {
              break;
            }
          }
          if (found) {
            int dist = Game.tileDistance(0, i, cursor);
            if (dist < bestDist) {
              bestDist = dist;
              idx = i;
            }
          }
        }
      }
      phase = 0;
      // If no own piece qualifies, the cursor stays; applyMove(3) clears the marks and highlights
      // the cursor tile.
      applyMove(3, idx != -1
                   ? (cursor = idx)
                   : cursor, 0);
    } else {
      // Computer side: clear the old marks and let runAi begin at step 0.
      phase = 4;
      aiStep = 0;
      applyMove(1, 0, 0);
    }
    inputFlags = 0;
  }

  // Searches the moves of `own`, looking ahead through the boards listed in offsetTable
  private static int scoreMove(int depth, int own, int other) {
    // Each move scores 2 when it goes to an adjacent tile (the origin piece stays) plus 3 for each
    // opponent piece around the destination. For example, an adjacent move touching two opponents
    // scores 8, and a jump touching three scores 9.
    int tilemapIdx = offsetTable[variant][depth];
    int bestFromIdx = -1;
    int bestToIdx = -1;
    int bestScore = -1;
    boolean isBottom = depth == offsetTable[variant].length - 1;
    boolean isBestDirect = true;
    int dest = -1;
    int first = -1;
    byte[] tiles = Game.tileMaps[tilemapIdx];
    for (int index = 0; index < tiles.length; index++) {
      if (tiles[index] != own) continue;
      for (int direction = 0; direction < 6; direction++) {
        for (int step = 0; step < 3; step++) {
          int score = 0;
          switch (step) {
            case 0:
              dest = first = Game.neighborIndex(tilemapIdx, index, direction);
              score += 2;
              break;
            case 1:
              if (first == -1) {
                continue;
              }
              dest = Game.neighborIndex(tilemapIdx, first, direction);
              break;
            case 2:
              if (first == -1) {
                continue;
              }
              dest = Game.neighborIndex(tilemapIdx, first, direction + 1 < 6
                                                           ? direction + 1
                                                           : 0);
              break;
            default:
              break;
          }
          if (dest != -1 && tiles[dest] == FREE) {
            for (int around = 0; around < 6; around++) {
              int p = Game.neighborIndex(tilemapIdx, dest, around);
              if (p != -1 && tiles[p] == other) {
                score += 3;
              }
            }
            // If a deeper level is listed, this builds the resulting board in that scratch map:
            // copy, place the piece, empty the origin on a jump, and convert the neighbours. It
            // then subtracts the opponent's best reply; an opponent with no move returns -1, which
            // adds 1.
            if (!isBottom) {
              byte[] destTiles = Game.tileMaps[offsetTable[variant][depth + 1]];
              System.arraycopy(tiles, 0, destTiles, 0, tiles.length);
              destTiles[dest] = (byte)own;
              if (step != 0) {
                destTiles[index] = FREE;
              }
              for (int around = 0; around < 6; around++) {
                int p = Game.neighborIndex(tilemapIdx, dest, around);
                if (p != -1 && tiles[p] == other) {
                  destTiles[p] = (byte)own;
                }
              }
              score -= scoreMove(depth + 1, other, own);
            }
            // Keeps the highest score. An equal score replaces the kept move when Game.random(2)
            // returns 0, so ties vary between games.
            if (bestFromIdx == -1 || score > bestScore || score == bestScore && Game.random(2) == 0) {
              isBestDirect = step == 0;
              bestScore = score;
              bestFromIdx = index;
              bestToIdx = dest;
            }
          }
        }
      }
    }
    // At the top level the move goes to bestFrom/bestTo (both -1 if none), and the result tells
    // whether it is an adjacent move. Deeper levels return the best score, or -1 when there is no
    // move.
    if (depth == 0) {
      bestFrom = bestFromIdx;
      bestTo = bestToIdx;
      return isBestDirect
             ? 1
             : 0;
    } else {
      return bestScore;
    }
  }

  /**
   * Advances the computer turn one stage per call and waits for aiDeadline between stages. The
   * stages show the side's child sprites, wait until all three are out, search, hide them while
   * highlighting the origin, and then slide. It returns false only when no move exists, and update
   * then calls switchTurn.
   */
  private static boolean runAi() {
    if (aiDeadline > GameScreen.elapsedTime) return true;
    Actor actor = whiteTurn
                  ? firstSide
                  : secondSide;
    int own = whiteTurn
              ? PAWN_A
              : PAWN_B;
    int other = !whiteTurn
                ? PAWN_A
                : PAWN_B;
    switch (aiStep) {
      case 0:
        actor.stage = 1;
        aiStep = 1;
        break;
      case 1:
        if (actor.stage == 2) {
          aiStep = 2;
        }
        break;
      case 2:
        aiDeadline = GameScreen.elapsedTime + 300L;
        moveIsCapture = scoreMove(0, own, other) != 0;
        aiStep = 3;
        break;
      case 3:
        aiDeadline = GameScreen.elapsedTime + 800L;
        actor.stage = 3;
        if (bestFrom == -1 || bestTo == -1) return false;
        applyMove(3, bestFrom, 0);
        aiStep = 4;
        break;
      case 4:
        if (bestTo == -1) return false;
        // A jump frees the origin before the slide. startSlide sets phase 3, which ends the
        // polling in phase 4, and the turn passes later from animate.
        if (!moveIsCapture) {
          Game.tileMaps[0][bestFrom] = FREE;
        }
        (firstSide.active
         ? firstSide
         : secondSide).startSlide(bestTo);
        focusTile(cursor = bestTo);
        aiStep = 0;
        break;
    }
    return true;
  }

  /**
   * On an axis where the board fits with room to spare, this centres it and snaps the camera
   * there. Otherwise it clamps the target so the board edge stays within 8 pixels of each side, 16
   * at the top and 32 at the bottom. For example, a view 176 wide with a board 150 wide at boundsX
   * 0 gives 150 < 160, so targetX and cameraX become 13.
   */
  private static void centerCamera(int targetX, int targetY) {
    if (Game.boundsW < GameScreen.viewWidth - 16) {
      Actor.targetX = cameraX = ((GameScreen.viewWidth - Game.boundsW) >> 1) - Game.boundsX;
    } else {
      Actor.targetX = targetX;
      if (Actor.targetX > -Game.boundsX + 8) {
        Actor.targetX = -Game.boundsX + 8;
      } else if (Actor.targetX < GameScreen.viewWidth - Game.boundsW - Game.boundsX - 8) {
        Actor.targetX = GameScreen.viewWidth - Game.boundsW - Game.boundsX - 8;
      }
    }
    if (Game.boundsH < GameScreen.viewHeight - 48) {
      Actor.targetY = cameraY = ((GameScreen.viewHeight - Game.boundsH) >> 1) - Game.boundsY;
    } else {
      Actor.targetY = targetY;
      if (Actor.targetY > -Game.boundsY + 16) {
        Actor.targetY = -Game.boundsY + 16;
      } else if (Actor.targetY < GameScreen.viewHeight - Game.boundsH - Game.boundsY - 32) {
        Actor.targetY = GameScreen.viewHeight - Game.boundsH - Game.boundsY - 32;
      }
    }
  }

  /**
   * Finds the tile's board position, offsets it by half of bgInfos[0][2] and [3], and aims the
   * camera to bring that point to the middle of the view.
   */
  private static void focusTile(int tileIndex) {
    Game.setCursorFromIndex(0, tileIndex);
    int cursorX = Game.cursorX + (Game.bgInfos[0][2] >> 1);
    int cursorY = Game.cursorY + (Game.bgInfos[0][3] >> 1);
    centerCamera((GameScreen.viewWidth >> 1) - cursorX, (GameScreen.viewHeight >> 1) - cursorY);
  }

  /**
   * Reports whether both sides still have a move. For every tile that is neither EMPTY nor a
   * piece, it checks the 18 tiles within a move of it and notes which sides' pieces appear there.
   * It stops as soon as both sides are seen, then recounts the board.
   */
  private static boolean scanBoard(int tilemapIdx, int idA, int idB) {
    byte[] tiles = Game.tileMaps[tilemapIdx];
    short[] header = Game.bgInfos[0];
    int tileCount = header[5] * header[4];
    int first = 0;
    int second = 0;
    hasTypeA = false;
    hasTypeB = false;
    for (int index = 0; index < tileCount; index++) {
      switch (tiles[index]) {
        case EMPTY:
        case PAWN_A:
        case PAWN_B:
          break;
        default:
          // The step loop mirrors a move's reach: adjacent, two steps straight, and two steps
          // turning to the next direction.
          for (int direction = 0; direction < 6 && (!hasTypeA || !hasTypeB); direction++) {
            for (int step = 0; step < 3; step++) {
              switch (step) {
                case 0:
                  second = first = Game.neighborIndex(0, index, direction);
                  break;
                case 1:
                  second = Game.neighborIndex(0, first, direction);
                  break;
                case 2:
                  second = Game.neighborIndex(0, first, direction + 1 < 6
                                                        ? direction + 1
                                                        : 0);
                  break;
                default:
                  break;
              }
              if (first == -1) {
                break;
              }
              if (second != -1) {
                if (tiles[second] == idA) {
                  hasTypeA = true;
                } else if (tiles[second] == idB) {
                  hasTypeB = true;
                }
              }
            }
          }
          break;
      }
      if (hasTypeA && hasTypeB) {
        break;
      }
    }
    typeACount = 0;
    typeBCount = 0;
    freeCount = 0;
    sideACount = 0;
    sideBCount = 0;
    // The recount starts from zero. It counts FREE tiles (marks are not counted), tiles equal to
    // idA or idB, and PAWN_A and PAWN_B pieces.
    for (int index = 0; index < tileCount; index++) {
      if (tiles[index] == FREE) {
        freeCount++;
        continue;
      }
      if (tiles[index] == idA) {
        typeACount++;
      } else if (tiles[index] == idB) {
        typeBCount++;
      }
      if (tiles[index] == PAWN_A) {
        sideACount++;
        continue;
      }
      if (tiles[index] == PAWN_B) {
        sideBCount++;
      }
    }
    return hasTypeA && hasTypeB;
  }

  /**
   * Applies flag bits in this order: 4 restores the board from Game.tileMaps[1]; 1 turns every
   * mark back into FREE, or into the byte of fromIndex when 16 is also set; 2 highlights
   * fromIndex; 8 together with 2 also marks where that piece can go, with toIndex as target. Both
   * side actors are switched off before the highlight, so only the highlighted actor shows.
   */
  private static void applyMove(int flags, int fromIndex, int toIndex) {
    byte[] tiles = Game.tileMaps[0];
    short[] header = Game.bgInfos[0];
    int tileCount = header[5] * header[4];
    if ((flags & 4) != 0) {
      // restore the board from the saved copy
      byte[] saved = Game.tileMaps[1];
      for (int index = 0; index < tileCount; index++) {
        // A tile that is empty in the saved copy but not now becomes FREE rather than EMPTY.
        if (saved[index] != EMPTY) {
          tiles[index] = saved[index];
        } else if (tiles[index] != EMPTY) {
          tiles[index] = FREE;
        }
      }
    }
    if ((flags & 1) != 0) {
      for (int index = 0; index < tileCount; index++) {
        switch (tiles[index]) {
          case EMPTY:
          case PAWN_A:
          case PAWN_B:
            break;
          default:
            if ((flags & 16) == 0) {
              tiles[index] = FREE;
            } else {
              tiles[index] = (byte)fromIndex;
            }
            break;
        }
      }
    }
    firstSide.active = false;
    secondSide.active = false;
    boolean selected = (flags & 8) != 0;
    if ((flags & 2) != 0) {
      int highlight = selected
                      ? toIndex
                      : fromIndex;
      focusTile(highlight);
      // Highlighting a free tile only changes its code to 8. Any other code switches on the side
      // actor for that tile through beginMove.
      byte type = tiles[fromIndex];
      if (type == FREE) {
        tiles[fromIndex] = 8;
        lastKind = FREE;
      } else {
        (type == PAWN_A
         ? firstSide
         : secondSide).beginMove(fromIndex, true);
        lastKind = type;
        if (selected) {
          // mark the tiles reachable from the selected piece
          for (int direction = 0; direction < 6; direction++) {
            // Marks only FREE tiles: the adjacent tile gets a copy code, and the straight and
            // turned tiles two steps out get jump codes. toIndex gets the TARGET version.
            int p = Game.neighborIndex(0, fromIndex, direction);
            if (p == -1) {
              continue;
            }
            if (tiles[p] == FREE) {
              if (p == toIndex && (flags & 2) != 0) {
                tiles[p] = COPY_TARGET;
              } else {
                tiles[p] = COPY_MARK;
              }
            }
            int far = Game.neighborIndex(0, p, direction);
            if (far != -1 && tiles[far] == FREE) {
              if (far == toIndex && (flags & 2) != 0) {
                tiles[far] = JUMP_TARGET;
              } else {
                tiles[far] = JUMP_MARK;
              }
            }
            far = Game.neighborIndex(0, p, direction == 5
                                           ? 0
                                           : direction + 1);
            if (far != -1 && tiles[far] == FREE) {
              if (far == toIndex && (flags & 2) != 0) {
                tiles[far] = JUMP_TARGET;
              } else {
                tiles[far] = JUMP_MARK;
              }
            }
          }
          // A piece under the target is shown by its side's actor: as a second drawn copy when it
          // belongs to the mover, and with the actor placed directly on it when it belongs to the
          // opponent.
          switch (tiles[toIndex]) {
            case PAWN_A:
              firstSide.beginMove(toIndex, !whiteTurn);
              break;
            case PAWN_B:
              secondSide.beginMove(toIndex, whiteTurn);
              break;
            case FREE:
              tiles[toIndex] = 8;
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Screen 3 is the board: a background fill and tile layer 2 without scrolling, then hex layer 0
   * at the camera offset, then the sprites. Any other screen goes to Game.drawScreen.
   */
  public static void render() {
    if (Game.curScr == 3) {
      Game.gc.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      Game.gc.setColor(4604259);
      Game.gc.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      Game.scX = 0;
      Game.scY = 0;
      Game.drawTileLayer(2);
      Game.scX = cameraX;
      Game.scY = cameraY;
      Game.drawHexLayer(0);
      // While the spacing animation runs, only the board is drawn.
      if (Game.tileSpacing > 0) {
        return;
      }
      Game.gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      scoreA.draw();
      scoreB.draw();
      firstSide.draw();
      secondSide.draw();
      indicatorA.draw();
      indicatorB.draw();
      firstSide.childA.draw();
      firstSide.childB.draw();
      firstSide.childC.draw();
      secondSide.childA.draw();
      secondSide.childB.draw();
      secondSide.childC.draw();
      // After the game ends, Game's command list runs over the board each frame.
      if (phase == 12) {
        Game.processCommands();
      }
    } else {
      Game.drawScreen();
    }
  }

  /**
   * Steps a side piece once per frameDelay. It advances the reveal or hiding of its child sprites
   * and animates them; then, for the active piece, it runs the slide (phase 3) or the neighbour
   * conversion (phase 2). The slide's landing either starts conversion or calls switchTurn, and
   * conversion calls switchTurn once every tile has flipped.
   */
  private void animate() {
    if (GameScreen.elapsedTime < nextFrameTime) return;
    nextFrameTime = GameScreen.elapsedTime + frameDelay;
    switch (stage) {
      // Reveals one child per step: A, then B, then C together with stage 2. Hiding goes C, B, A
      // and ends at stage 0.
      case 1:
        if (childB.active) {
          childC.active = true;
          stage = 2;
          break;
        }
        if (childA.active) {
          childB.active = true;
          break;
        }
        childA.active = true;
        break;
      case 3:
        if (childC.active) {
          childC.active = false;
          break;
        }
        if (childB.active) {
          childB.active = false;
          break;
        }
        childA.active = false;
        stage = 0;
        break;
    }
    // A child animates only while every child before it is shown.
    if (childA.active) {
      childA.advanceFrame();
      if (childB.active) {
        childB.advanceFrame();
        if (childC.active) {
          childC.advanceFrame();
        }
      }
    }
    if (!active)
      return;
    advanceFrame();
    switch (phase) {
      case 2: {
        boolean hasMore = true;
        // Each timer rises by one per step: at frameStart its tile is cleared, and past frameEnd
        // the tile becomes this side's piece. For example, with frameStart 10, frameEnd 14 and two
        // neighbours, the timers start at 10 and 9. The second tile clears on the next step, the
        // first flips when its timer reaches 15, and the second one step later; only then does
        // hasMore stay true.
        for (int dir = 0; dir < 6; dir++) {
          if (neighbors[dir] != -1) {
            if (++neighborTimers[dir] > frameEnd) {
              Game.tileMaps[0][neighbors[dir]] = (byte)(!facesFirst
                                                        ? PAWN_B
                                                        : PAWN_A);
            } else {
              if (neighborTimers[dir] == frameStart) {
                Game.tileMaps[0][neighbors[dir]] = FREE;
              }
              hasMore = false;
            }
          }
        }
        if (hasMore) {
          active = false;
          switchTurn();
        }
        break;
      }
      case 3:
        // The slide ignores frameDelay and moves one waypoint per update, so it lands after eight
        // updates.
        nextFrameTime = GameScreen.elapsedTime;
        if (++frameCounter >= 8) {
          active = false;
          Game.tileMaps[0][tileIndex] = (byte)(facesFirst
                                               ? PAWN_A
                                               : PAWN_B);
          // On landing, this collects the neighbours that hold opposing pieces. The first one is
          // cleared at once, and each later one starts one timer step lower, so they convert one
          // step apart. With no such neighbour the turn passes at once.
          int count = 0;
          for (int direction = 0; direction < 6; direction++) {
            neighbors[direction] = Game.neighborIndex(0, tileIndex, direction);
            neighborTimers[direction] = -count;
            if (neighbors[direction] == -1 || Game.tileMaps[0][neighbors[direction]] != (facesFirst
                                                                                        ? PAWN_B
                                                                                        : PAWN_A)) {
              neighbors[direction] = -1;
            } else {
              if (count == 0) {
                Game.tileMaps[0][neighbors[direction]] = FREE;
              }
              count++;
            }
          }
          if (count > 0) {
            startHold(count);
            for (int index = 0; index < 6; index++) {
              neighborTimers[index] += frameStart;
            }
          } else {
            switchTurn();
          }
          return;
        }
        posX = (short)xPath[frameCounter];
        posY = (short)yPath[frameCounter];
        break;
    }
  }

  /**
   * Switches this side's actor on for a tile. Picking up places the actor itself there; otherwise
   * the tile is stored as pendingTile and drawn as a second copy at altX/altY. The frame range is
   * 0 when this actor's side is to move and 3 otherwise.
   */
  private void beginMove(int tileIndex, boolean pickingUp) {
    active = true;
    if (pickingUp) {
      this.tileIndex = tileIndex;
      pendingTile = -1;
    } else {
      pendingTile = tileIndex;
    }
    Game.setCursorFromIndex(0, tileIndex);
    short cursorX = (short)Game.cursorX;
    short cursorY = (short)Game.cursorY;
    if (pickingUp) {
      posX = cursorX;
      posY = cursorY;
    } else {
      altX = cursorX;
      altY = cursorY;
    }
    if (whiteTurn == facesFirst) {
      setFrameRange(0);
    } else {
      setFrameRange(3);
    }
  }

  // Builds an eased 8-step path from the current position to the tile
  private void startSlide(int tileIndex) {
    // On each axis the waypoints cover 1/16, 1/8, 1/4, 1/2, 3/4, 7/8, 15/16 and all of the
    // distance. For example, 0 to 64 gives 4, 8, 16, 32, 48, 56, 60, 64.
    Game.playSound(4);
    this.tileIndex = tileIndex;
    Game.setCursorFromIndex(0, tileIndex);
    short startX = posX;
    short startY = posY;
    int x2 = Game.cursorX;
    int y2 = Game.cursorY;
    frameCounter = 0;
    if (x2 > startX) {
      int length = x2 - startX;
      xPath[0] = startX + (length >> 4);
      xPath[1] = startX + (length >> 3);
      xPath[2] = startX + (length >> 2);
      xPath[3] = startX + (length >> 1);
      xPath[4] = x2 - (length >> 2);
      xPath[5] = x2 - (length >> 3);
      xPath[6] = x2 - (length >> 4);
      xPath[7] = x2;
    } else {
      int length = startX - x2;
      xPath[0] = startX - (length >> 4);
      xPath[1] = startX - (length >> 3);
      xPath[2] = startX - (length >> 2);
      xPath[3] = startX - (length >> 1);
      xPath[4] = x2 + (length >> 2);
      xPath[5] = x2 + (length >> 3);
      xPath[6] = x2 + (length >> 4);
      xPath[7] = x2;
    }
    if (y2 > startY) {
      int length = y2 - startY;
      yPath[0] = startY + (length >> 4);
      yPath[1] = startY + (length >> 3);
      yPath[2] = startY + (length >> 2);
      yPath[3] = startY + (length >> 1);
      yPath[4] = y2 - (length >> 2);
      yPath[5] = y2 - (length >> 3);
      yPath[6] = y2 - (length >> 4);
      yPath[7] = y2;
    } else {
      int length = startY - y2;
      yPath[0] = startY - (length >> 4);
      yPath[1] = startY - (length >> 3);
      yPath[2] = startY - (length >> 2);
      yPath[3] = startY - (length >> 1);
      yPath[4] = y2 + (length >> 2);
      yPath[5] = y2 + (length >> 3);
      yPath[6] = y2 + (length >> 4);
      yPath[7] = y2;
    }
    posX = (short)xPath[0];
    posY = (short)yPath[0];
    // Phase 3 makes animate walk the path while frame range 2 plays.
    phase = 3;
    setFrameRange(2);
  }

  /**
   * Enters phase 2 with frame range 1 and sets the frame index neighbourCount-1 below frameStart;
   * with one neighbour it starts at frameStart itself.
   */
  private void startHold(int neighborCount) {
    Game.playSound(2);
    setFrameRange(1);
    frameIndex = (short)((frameStart - neighborCount) + 1);
    active = true;
    phase = 2;
  }

  /**
   * Finds this side's three child sprites among the type 0 actors by key id; a later match
   * overwrites an earlier one. It puts the side's indicator in the bottom-left corner (first side)
   * or bottom-right corner, with its counter 6 pixels inward. It then moves the children by the
   * indicator's shift, so they keep their place relative to it.
   */
  private void layoutGroup() {
    short index = typeStart[0];
    short count = typeStart[1];
    for (; count-- > 0; index++) {
      short type = Game.keyIds[actors[index].animSet];
      if (type == kindA) {
        childA = actors[index];
        continue;
      }
      if (type == kindB) {
        childB = actors[index];
        continue;
      }
      if (type == kindC) {
        childC = actors[index];
      }
    }
    Actor indicator = facesFirst
                      ? indicatorA
                      : indicatorB;
    Actor marker = facesFirst
                   ? markerA
                   : markerB;
    short offsetX = indicator.posX;
    short offsetY = indicator.posY;
    if (facesFirst) {
      indicator.posX = 0;
      indicator.posY = (short)(GameScreen.viewHeight - indicator.height);
      marker.posX = (short)(indicator.posX + indicator.width + 6);
    } else {
      indicator.posX = (short)(GameScreen.viewWidth - indicator.width);
      indicator.posY = (short)(GameScreen.viewHeight - indicator.height);
      marker.posX = (short)(indicator.posX - 6);
    }
    // Centres the counter vertically on the indicator; for example, a counter 10 high next to an
    // indicator 20 high sits 5 below its top.
    marker.posY = (short)(indicator.posY + ((indicator.height - marker.height) >> 1));
    offsetX = (short)(indicator.posX - offsetX);
    offsetY = (short)(indicator.posY - offsetY);
    if (offsetX != 0 || offsetY != 0) {
      childC.posX += offsetX;
      childC.posY += offsetY;
      childB.posX += offsetX;
      childB.posY += offsetY;
      childA.posX += offsetX;
      childA.posY += offsetY;
    }
  }

  /**
   * Starts an idle animation on a piece's tile, with the frame range chosen by
   * Game.random(randomRange); the first frame advance comes one frameDelay later.
   */
  private void spawnAt(int tileIndex) {
    active = true;
    setFrameRange(Game.random(randomRange));
    this.tileIndex = tileIndex;
    Game.setCursorFromIndex(0, tileIndex);
    posX = (short)Game.cursorX;
    posY = (short)Game.cursorY;
    nextFrameTime = GameScreen.elapsedTime + frameDelay;
  }

  /**
   * Ends the animation as soon as its tile no longer holds its side's piece. Otherwise it advances
   * a frame per frameDelay until the range wraps back to frameStart, which makes one pass.
   */
  private void checkArrival() {
    if (!active)
      return;
    if (Game.tileMaps[0][tileIndex] != (facesFirst
                                        ? PAWN_A
                                        : PAWN_B)) {
      active = false;
      return;
    }
    if (GameScreen.elapsedTime < nextFrameTime)
      return;
    nextFrameTime = GameScreen.elapsedTime + frameDelay;
    advanceFrame();
    if (frameIndex == frameStart)
      active = false;
  }

  // Keeps about one idle animation per four pieces of each side running
  private static void spawnPieces() {
    byte[] tiles = Game.tileMaps[0];
    short[] header = Game.bgInfos[0];
    int tileCount = header[5] * header[4];
    int freeA = 0;
    int freeB = 0;
    for (int index = 0; index < tileCount; index++) {
      switch (tiles[index]) {
        case PAWN_A:
          freeA++;
          break;
        case PAWN_B:
          freeB++;
          break;
      }
    }
    short start = typeStart[6];
    short slots = typeStart[7];
    int liveA = 0;
    int liveB = 0;
    for (int index = start; index < start + slots; index++) {
      Actor instance = actors[index];
      if (instance.active) {
        if (instance.facesFirst) {
          liveA++;
        } else {
          liveB++;
        }
      }
    }
    // The target is a quarter of the side's pieces, at least 1 when it has any and at most its
    // cap: 9 pieces give 2, 3 give 1, 0 give 0. Only the shortfall is spawned, each on a random
    // piece of that side, using that side's first inactive slot. Extra animations simply run out.
    int targetA = freeA;
    int targetB = freeB;
    if (targetA > 0) {
      targetA /= 4;
      if (targetA == 0) {
        targetA = 1;
      }
      if (targetA > capA) {
        targetA = capA;
      }
    }
    if (targetB > 0) {
      targetB /= 4;
      if (targetB == 0) {
        targetB = 1;
      }
      if (targetB > capB) {
        targetB = capB;
      }
    }
    int toSpawnA = targetA - liveA;
    int toSpawnB = targetB - liveB;
    while (toSpawnA-- > 0) {
      int target = Game.random(freeA);
      for (int index = 0; index < tileCount; index++) {
        if (tiles[index] == PAWN_A && target-- == 0) {
          for (int slot = start; slot < start + slots; slot++) {
            Actor instance = actors[slot];
            if (!instance.active && instance.facesFirst) {
              instance.spawnAt(index);
              break;
            }
          }
          break;
        }
      }
    }
    while (toSpawnB-- > 0) {
      int target = Game.random(freeB);
      for (int index = 0; index < tileCount; index++) {
        if (tiles[index] == PAWN_B && target-- == 0) {
          for (int slot = start; slot < start + slots; slot++) {
            Actor instance = actors[slot];
            if (!instance.active && !instance.facesFirst) {
              instance.spawnAt(index);
              break;
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Only side pieces (type 1) and idle animations (type 3) act on each update.
   */
  private void tick() {
    switch (type) {
      case TYPE_HEAD:
        animate();
        break;
      case 3:
        checkArrival();
        break;
    }
  }

  /**
   * spriteLoc[animSet] holds start and end indexes into Game.sprites, one pair per range number.
   */
  private void setFrameRange(int range) {
    short start = Game.spriteLoc[animSet][range << 1];
    frameStart = start;
    frameIndex = start;
    frame = Game.sprites[start];
    frameEnd = Game.spriteLoc[animSet][(range << 1) + 1];
  }

  private void advanceFrame() {
    if (++frameIndex > frameEnd)
      frameIndex = frameStart;
    frame = Game.sprites[frameIndex];
  }

  /**
   * Draws only active actors. Types 0, 2 and 4 use screen coordinates; the others are shifted by
   * the camera offset that render places in Game.scX/scY.
   */
  private void draw() {
    if (!active)
      return;
    switch (type) {
      default:
        Game.drawSlot(frameSet, frame, (short)(posX + Game.scX), (short)(posY + Game.scY));
        break;
      case 0:
        Game.drawSlot(frameSet, frame, posX, posY);
        break;
      case 4: {
        // score digits; the first side is right-aligned after its start position
        int x2 = posX;
        int x1 = posX;
        int value = facesFirst
                    ? sideACount
                    : sideBCount;
        // For example, with width 8 and value 12, the first side draws 1 at posX and 2 at posX+8,
        // and the second side draws 2 at posX-8 and 1 at posX-16. A value of 0 draws a single
        // zero, at posX or at posX-8.
        if (facesFirst) {
          for (int counter = value; counter > 0; counter /= 10) {
            x1 += width;
          }
          if (value == 0) {
            x1 += width;
          }
          x2 = x1;
        }
        for (; value > 0; value /= 10) {
          x2 -= width;
          Game.drawSlot(frameSet, value % 10, x2, posY);
        }
        if (x2 == x1) {
          Game.drawSlot(frameSet, 0, x2 - width, posY);
        }
        break;
      }
      case TYPE_HEAD:
        switch (phase) {
          default:
            Game.drawSlot(frameSet, frame, (short)(posX + Game.scX), (short)(posY + Game.scY));
            if (pendingTile != -1) {
              Game.drawSlot(frameSet, frame, (short)(altX + Game.scX), (short)(altY + Game.scY));
            }
            break;
          case 2:
            // During conversion the piece itself is not drawn. Each converting neighbour shows the
            // sprite whose index equals its timer, while that timer lies inside the frame range.
            for (int index = 0; index < 6; index++) {
              if (neighbors[index] != -1 && neighborTimers[index] >= frameStart && neighborTimers[index] <= frameEnd) {
                Game.setCursorFromIndex(0, neighbors[index]);
                Game.drawSlot(frameSet, Game.sprites[neighborTimers[index]], (short)(Game.cursorX + Game.scX), (short)(Game.cursorY + Game.scY));
              }
            }
            break;
        }
        break;
      // An indicator also draws its side's counter, which does nothing while inactive.
      case 2:
        Game.drawSlot(frameSet, frame, posX, posY);
        (facesFirst
         ? markerA
         : markerB).draw();
        break;
    }
  }

}
