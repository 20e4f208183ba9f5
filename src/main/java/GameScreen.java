/**
 * Runs one of several screens, chosen by screenType, on a shared Layout base. The constructor
 * picks the type, enter() starts resource loading, and tick() polls isDone() until loading
 * finishes, then calls initLevel() once before handling frames. Type 0 scrolls a tall widget and
 * then shuts the MIDlet down. Type 7 plays an image sequence and resolves the language. Type 4
 * maps menu picks to panels. Type 2 runs the game: it rebuilds level data from resources, steps
 * the hero's physics state machine in fixed point, updates the score and message HUD, and
 * drawGame() paints rows of boxes, tiles, the hero and a stamina bar. Several int fields hold
 * different meanings depending on the screen type.
 */
public class GameScreen extends Layout {
  /**
   * Full width used for the stamina fill, set to 24 by the game constructor; the fill spans
   * barWidth - 1 pixels.
   */
  public short barWidth;
  public Block footerText;
  public Widget[] arrowWidgets;
  public Widget popupWidget;
  /**
   * True while the message widget shows the world's default label; the score counter is visible
   * only then, and the timer is redrawn each tick while it holds.
   */
  public boolean redrawNeeded;
  /**
   * Index into modeTexts of the status text now shown; starts at 5, and while it equals 2 tick
   * skips the status update entirely.
   */
  public byte viewMode;
  /**
   * Ticker taken from child 1 of the level graphics resource and started after each load; it is
   * released on exit and before the next reload.
   */
  public Ticker levelLoader;
  public Block[] levelNames;
  /**
   * Remaining visibility toggles of the fall message; each toggle takes 300 ms of play time.
   */
  public int activeCount;
  public Block stateResources;
  /**
   * Coloured rectangles for each layout row, indexed [row][box]; a row with no boxes is left null,
   * and drawGame bounds its loops by groupSizes so that null is never indexed.
   */
  public ColorBox[][] boxGroups;
  public Block pauseText;
  /**
   * Selects behaviour in nearly every method: 0 scroll-and-quit, 2 game, 4 menu, 6 dialog, 7 image
   * sequence; other values take the default paths.
   */
  public byte screenType;
  /**
   * Status texts indexed by viewMode; entries 0-2 come from the screen resource, 3 and 4 reuse
   * bonus names, and entry 5 stays null.
   */
  public Block[] modeTexts;
  /**
   * Box count per layout row, parallel to boxGroups.
   */
  public short[] groupSizes;
  public byte option;
  /**
   * Tile count per layout row, parallel to pathTileGroups and groupTimers.
   */
  public short[] groupFlagCounts;
  public Actor primaryActor;
  public Block unlockPrefix;
  /**
   * How many copies of the first path tile are needed across the root width; drawGame repeats that
   * tile when this is above 1.
   */
  public short tileStep;
  /**
   * Per-tile repeat counts from Engine.repeatCount, indexed like pathTileGroups; drawGame tiles an
   * image horizontally that many times when the count is above 1.
   */
  public short[][] groupTimers;
  public Block levelResources;
  /**
   * Score last written into the counter widget; a difference from player.score starts the counter
   * blinking.
   */
  public int animCounter;
  /**
   * Sub-code given at construction; it chooses widgets and timing in types 6 and 7.
   */
  public byte stateCode;
  public short viewHeight;
  public Block scoreSeparator;
  public boolean restartRequested;
  public short viewWidth;
  public Widget auxWidget;
  public Block goalText;
  public boolean active;
  /**
   * Type 0: milliseconds since init, starting at -2000. Type 2: the combo value of the bonus
   * message last shown, reset to 0 when another message replaces it.
   */
  public int tickAccumulator;
  /**
   * Type 2: id of the loaded level graphics resource, with 35 meaning none is loaded. Type 0: the
   * bar position accumulator. Type 7: milliseconds the current image has been shown. Type 5 sets
   * it to -1.
   */
  public int timeRemaining;
  public Block auxText;
  public Block extraText;
  public Widget counterWidget;
  public Engine gameModel;
  public Block[] bonusNames;
  public Block labelCell;
  /**
   * Milliseconds accumulated toward the next 300 ms counter blink.
   */
  public int moveCounter;
  public Widget frameWidget;
  /**
   * Counter visibility toggles still to run after a score change; even values leave the counter
   * visible.
   */
  public int blinkCount;
  /**
   * Milliseconds left before a shown HUD message may be replaced; messages set it to 3500.
   */
  public int idleTimer;
  public Block resources;
  public Engine player;
  public Widget rootWidget;
  /**
   * Set by the constructor and whenever the player finishes, so the next tick of a type 2 screen
   * rebuilds the level.
   */
  public boolean reloadPending;
  public Block noteText;
  public Engine cameraView;
  /**
   * Type 0: scroll window length in ms. Type 2: last time limit pushed to the timer display. Type
   * 7: index of the next image to show.
   */
  public int phase;
  public Widget hiddenWidget;
  /**
   * True while the fall message blinks; it also keeps the message branch running when the hero is
   * in state 3 or 6.
   */
  public boolean bonusActive;
  public short cameraX;
  public Block levelPrefix;
  public Widget[] pathTiles;
  public Block fallText;
  public short barHeight;
  public Widget[][] pathTileGroups;
  public short pathCount;
  public Widget spareWidget;
  /**
   * Ensures one vibration for each entry into hero states 3, 5 or 6.
   */
  public boolean vibrated;
  /**
   * Type 7: which pathTiles entry is revealed. Type 2: compared against 3/15 and 9/16 to nudge the
   * camera one way or the other.
   */
  public byte focusIndex;
  /**
   * Same array object as levelNames after initLevel, indexed by world to restore the default
   * message.
   */
  public Block[] defaultLabels;
  public boolean musicOn;
  public Actor secondaryActor;
  public Entity menu;
  public boolean dirty;
  /**
   * Type 0: milliseconds per pixel of scroll. Type 2: accumulator for the 300 ms fall-message
   * toggles.
   */
  public int stepTimer;
  public Widget overlayWidget;
  public short rowCount;
  public Widget messageWidget;
  public GameMain game;
  /**
   * Time value at which a delayed goal dialog opens; 0 means no delay is pending.
   */
  public int delayUntil;
  public int[] values;
  public Widget heroWidget;
  public byte resourceId;
  /**
   * 1 while an achievement message holds the message widget, which blocks the bonus and points
   * messages until idleTimer runs out.
   */
  public int moveState;
  public Block suffixCell;
  public short cameraY;
  public Block infoText;
  public Block spareText;
  /**
   * Bonus kind of the message last shown; with tickAccumulator it stops the same bonus message
   * from being rebuilt on every tick.
   */
  public byte lastAction;

  /**
   * Begins asynchronous loading. The game screen also loads hero widget data and, unless this is a
   * new game, resource 29, whose children initLevel's reload reads to restore the saved state.
   */
  public void enter() {
    if (screenType != 2) {
      resources = Engine.loadResource(resourceId, true, game);
      return;
    }
    resources = Engine.loadResource(resourceId, true, game);
    heroWidget.loadResources();
    if (!Engine.isNewGame(gameModel)) {
      stateResources = Engine.loadResource((byte) 29, true, game);
    }
  }

  /**
   * Polled by tick before the root widget exists; the game screen must wait for both its screen
   * resource and the hero widget data.
   */
  public boolean isDone() {
    if (screenType != 2) {
      return resources.loaded;
    }
    return resources.loaded && heroWidget.hasData();
  }

  /**
   * Undoes what enter and the game tick loaded, per screen type; the game branch releases the
   * saved-state resource, the level ticker and the level graphics.
   */
  public void exit() {
    byte type = screenType;
    if (type != 6) {
      if (type != 2) {
        Engine.releaseScreen(this);
        return;
      }
      Engine.unloadResource((byte) 29, game);
      stateResources = null;
      if (Engine.isInPlay(this)) {
        Engine.setDialogVisible(false, this);
      }
      Engine.releaseScreen(this);
      heroWidget.reset();
      if (levelLoader != null) {
        Engine.releaseTicker(levelLoader, Engine.system.owner.ticker);
        levelLoader = null;
      }
      // 35 is the "nothing loaded" sentinel set by the game constructor; any smaller value is a
      // graphics resource id loaded by the reload step.
      if (timeRemaining < 35) {
        Engine.unloadResource((byte) timeRemaining, game);
      }
      Engine.unloadResource((byte) 15, game);
      levelResources = null;
      return;
    }
    // Puts a held widget back into the menu at its insert index, advances that index, and shows
    // the widget again.
    if (counterWidget != null) {
      Widget menuWidget = (Widget) this.menu;
      Engine.insertChild(menuWidget.insertIndex++, counterWidget, menuWidget);
      Engine.setVisible(true, counterWidget);
      counterWidget = null;
    }
    Engine.releaseScreen(this);
    // Setting pending makes the next tick run the two-step loading handshake and reset the game,
    // except for sub-code 16 or game mode 5.
    if (stateCode != 16 && game.mode != 5) {
      game.engine2.pending = true;
    }
  }

  /**
   * Runs once, from tick, on the first tick after isDone() turns true; it looks up widgets and
   * texts by fixed child indices of the loaded resources.
   */
  public void initLevel() {
    switch (screenType) {
      case 0: {
        Engine.initTargetScreen(this);
        Block splash = Engine.loadResource((byte) 12, true, game);
        this.counterWidget = (Widget) Engine.childAt(4, splash);
        this.messageWidget = (Widget) Engine.childAt(3, splash);
        Engine.register(this.messageWidget, this);
        // Stretches the bar to 13 pixels per item. travel is how far it must scroll past the
        // message area; for example 20 items give 260 px, and with a 176 px message widget travel
        // is 84.
        int barLength = this.counterWidget.count * 13;
        int travel = barLength - this.messageWidget.height;
        // Start at -2000 so tick holds the bar still for 2 s. Scrolling then lasts phase (6000
        // ms), and tick quits the app once the accumulator passes 10000, that is 12 s after init.
        tickAccumulator = -2000;
        phase = 6000;
        // With travel at or below zero stepTimer stays 0 and tick never scrolls. Otherwise, for
        // example, 6000 / 84 gives 71 ms per pixel, so over the window the bar moves about 6000 /
        // 71 = 84 px.
        if (travel > 0) {
          stepTimer = phase / travel;
        }
        timeRemaining = this.counterWidget.y;
        Widget bar = this.counterWidget;
        short[] size = Engine.makePair(this.counterWidget.width, (short) barLength);
        Engine.setSize(size[0], size[1], bar);
        return;
      }
      case 1:
      case 7:
        Engine.initTargetScreen(this);
        return;
      case 2: {
        Engine.initTargetScreen(this);
        Entity target = this.rootWidget;
        // The clip viewport matches the root widget's bounds.
        Engine.setViewport(target.x, target.y, target.width, target.height, this);
        this.messageWidget = (Widget) Engine.childAt(23, resources);
        this.counterWidget = (Widget) Engine.childAt(24, resources);
        scoreSeparator = (Block) Engine.childAt(25, resources);
        unlockPrefix = (Block) Engine.childAt(26, resources);
        // Seed the counter with the current score so no blink starts on the first frame.
        animCounter = player.score;
        Widget counter = this.counterWidget;
        Engine.setText(new Block(animCounter, 11), counter);
        Block common = Engine.loadResource((byte) 0, true, game);
        // Bonus names are children 57-70 of common resource 0, indexed by bonus kind and by
        // achievement index.
        for (int index = 0; index < 14; index++) {
          this.bonusNames[index] = (Block) Engine.childAt(57 + index, common);
        }
        fallText = (Block) Engine.childAt(71, common);
        for (int index = 0; index < 3; index++) {
          this.modeTexts[index] = (Block) Engine.childAt(4 + index, resources);
        }
        // Status modes 3 and 4 reuse two bonus names instead of texts of their own.
        this.modeTexts[3] = this.bonusNames[3];
        this.modeTexts[4] = this.bonusNames[12];
        frameWidget = (Widget) Engine.childAt(8, resources);
        popupWidget = (Widget) Engine.childAt(7, resources);
        goalText = (Block) Engine.childAt(9, resources);
        extraText = (Block) Engine.childAt(10, resources);
        pauseText = (Block) Engine.childAt(11, resources);
        hiddenWidget = (Widget) Engine.childAt(15, resources);
        // Detached from the tree, so the layout does not draw this widget.
        Engine.detach((Entity) hiddenWidget);
        for (int index = 0; index < 3; index++) {
          this.levelNames[index] = (Block) Engine.childAt(20 + index, resources);
        }
        // Shares the array rather than copying it, so later writes to levelNames also show through
        // defaultLabels.
        defaultLabels = levelNames;
        levelPrefix = (Block) Engine.childAt(19, resources);
        infoText = (Block) Engine.childAt(12, resources);
        noteText = (Block) Engine.childAt(13, resources);
        footerText = (Block) Engine.childAt(14, resources);
        for (int index = 0; index < 2; index++) {
          this.arrowWidgets[index] = (Widget) Engine.childAt(17 + index, resources);
        }
        return;
      }
      case 3:
      case 5:
        Engine.initScreen(this);
        return;
      case 4: {
        Engine.initScreen(this);
        // The stored language code picks the menu's initial selection: 4→1, 5→2, 7→4, 8→3,
        // anything else →0. Code 1 leaves the selection as it is.
        byte language = game.engine2.kind;
        if (language != 1) {
          int item = 0;
          switch (language) {
            case 4:
              item = 1;
              break;
            case 5:
              item = 2;
              break;
            case 7:
              item = 4;
              break;
            case 8:
              item = 3;
              break;
            default:
              break;
          }
          Engine.setSelection(item, true, (Widget) menu);
        }
        return;
      }
      case 6:
        Engine.initScreen(this);
        // Only sub-code 16 needs the message widget, child 4.
        if (stateCode == 16) {
          this.messageWidget = (Widget) Engine.childAt(4, resources);
        }
        Engine.finishScreen(this);
        return;
      default: {
        // Screens of other types show a version string and the MIDlet name.
        Engine.initScreen(this);
        Widget versionWidget = (Widget) Engine.childAt(5, resources);
        // The version text joins three numeric blocks with "." separators through the digits
        // buffer, then copies them into version.
        Block version = new Block(11);
        Block dot = new Block(Engine.toBlock("."), 11);
        Block digits = new Block((byte) 1, 11);
        Engine.appendTo(dot, digits);
        Engine.appendTo(new Block((byte) 2, 11), digits);
        Engine.appendTo(dot, digits);
        Engine.appendTo(new Block((short) 67, 11), digits);
        Engine.copyInto(digits, version);
        Engine.registerText(version, this);
        Engine.setText(version, versionWidget);
        // "MIDlet-Name" is a standard application descriptor property read through the MIDlet API.
        Block name = Engine.toBlock(Engine.app.getAppProperty("MIDlet-Name"));
        Widget nameWidget = (Widget) Engine.childAt(4, resources);
        Engine.registerText(name, this);
        Engine.setText(name, nameWidget);
        return;
      }
    }
  }

  /**
   * The root widget exists only after the layout is built, so tick uses this to tell loading from
   * running.
   */
  public boolean hasRoot() {
    return rootWidget != null;
  }

  /**
   * Goes through refreshBase so the base Layout update still runs.
   */
  @Override
  public void onUpdate() {
    refreshBase();
  }

  /**
   * Only the game screen switches to soft key layout 4 when selected.
   */
  public void onSelect() {
    if (screenType != 2) {
      return;
    }
    Engine.showSoftKeys(4, this);
  }

  /**
   * Called each frame with the current time and the elapsed ms. Until the root exists it only
   * waits for loading; afterwards it dispatches on screenType.
   */
  public void tick(int now, int elapsed) {
    // Two-tick handshake: the first tick turns on the loading indicator and sets toggled, and the
    // next tick runs game.reset(), so the indicator is set one tick before the reset runs.
    if (this.game.engine2.pending) {
      if (this.game.engine2.toggled) {
        this.game.reset();
        this.game.engine2.pending = false;
        if (hasRoot()) {
          Engine.setLoading(false, this.game);
        }
        this.game.engine2.toggled = false;
      } else {
        Engine.setLoading(true, this.game);
        this.game.engine2.toggled = true;
      }
    }
    if (hasRoot()) {
      switch (screenType) {
        case 0:
          tickAccumulator += elapsed;
          // Past 10000 ms the screen closes everything, saves, stops audio and calls
          // notifyDestroyed, which ends the MIDlet.
          if (tickAccumulator > 10000) {
            Engine.closeAll(0);
            Engine.persist();
            THAW midlet = Engine.app;
            midlet.stopped = true;
            Engine.stopAll(Engine.audio);
            System.gc();
            midlet.notifyDestroyed();
            break;
          }
          // Moves only inside the 0..phase window and only if initLevel computed a positive
          // ms-per-pixel rate.
          if (stepTimer > 0 && tickAccumulator > 0 && tickAccumulator <= phase) {
            timeRemaining -= elapsed;
            Engine.setPosition(this.counterWidget.x, (short) (timeRemaining / stepTimer), this.counterWidget);
          }
          break;
        case 2: {
          // step is the elapsed time fed to widgets and HUD timers; it is clamped to 250 ms below
          // before physics runs.
          int step = elapsed;
          if (this.restartRequested) {
            Engine.playSound((byte) 2, this.game.audio);
            Engine.switchScreen((byte) 15, this.game);
            break;
          }
          // While a popup is visible during play the whole frame is skipped: no physics, HUD or
          // reload.
          if (Engine.isInPlay(this) && popupWidget.visible) {
            break;
          }
          // Rebuild the level when a reload is pending and the hero has finished or play is not
          // running. This covers the first tick, because the constructor sets reloadPending.
          if ((this.player.finished || !Engine.isInPlay(this)) && reloadPending) {
            // A value other than 35 means a previous level is loaded; free its row arrays and
            // graphics resource before loading the next.
            if (timeRemaining != 35) {
              Engine.releaseTicker(levelLoader, Engine.system.owner.ticker);
              for (int row = 0; row < this.rowCount; row++) {
                this.boxGroups[row] = null;
                pathTileGroups[row] = null;
                groupTimers[row] = null;
              }
              this.boxGroups = null;
              pathTileGroups = null;
              groupSizes = null;
              this.groupFlagCounts = null;
              pathTiles = null;
              groupTimers = null;
              Engine.unloadResource((byte) timeRemaining, this.game);
            }
            // Each world has a track resource (20, 22, 24) and the next id holds its graphics; for
            // example world 1 loads 22 now and 23 later. Any other world leaves 0, giving graphics
            // id 1.
            int levelResource = 0;
            switch (gameModel.world) {
              case 0:
                levelResource = 20;
                break;
              case 1:
                levelResource = 22;
                break;
              case 2:
                levelResource = 24;
                break;
              default:
                break;
            }
            timeRemaining = levelResource + 1;
            Block level = Engine.loadResource((byte) levelResource, false, this.game);
            // Track format in fieldMap: [trackCount, then per track: length, extraCount, startX,
            // then length+extraCount entries of type plus a parameter for types 0,5,7,8,9],
            // followed by first and last spawn track.
            Block trackData = (Block) Engine.childAt(1, level);
            Engine model = gameModel;
            if (model.tracks != null) {
              for (int track = 0; track < model.trackCount; track++) {
                model.tracks[track] = null;
              }
            }
            model.tracks = null;
            model.trackLengths = null;
            int pos = 1;
            int trackCount = trackData.fieldMap[0];
            model.trackCount = trackCount;
            model.trackLengths = new int[trackCount];
            model.tracks = new Segment[trackCount][];
            // Each track's segment array is sized by length, so the data must hold at most length
            // entries whose type is not 7.
            for (int track = 0; track < trackCount; track++) {
              int length = trackData.fieldMap[pos];
              model.trackLengths[track] = length;
              model.tracks[track] = new Segment[length];
              int countPos = pos + 1;
              int startPos = countPos + 1;
              int entryCount = length + trackData.fieldMap[countPos];
              int segmentIndex = 0;
              pos = startPos + 1;
              int x = trackData.fieldMap[startPos];
              int y = 0;
              for (int entry = 0; entry < entryCount; entry++) {
                byte type = (byte) trackData.fieldMap[pos++];
                int shift = 0;
                int span = 0;
                // Only these types carry a parameter, stored as both shift and span; the switch
                // below then replaces one or both with fixed values per type.
                if (type == 0 || type == 5 || type == 7 || type == 9 || type == 8) {
                  shift = span = trackData.fieldMap[pos++];
                }
                switch (type) {
                  case 0:
                  case 8:
                    shift = 0;
                    break;
                  case 1:
                    shift = 25058;
                    span = 80956;
                    break;
                  case 2:
                    shift = 25058;
                    span = 80956;
                    break;
                  case 3:
                    shift = 100232;
                    span = 109869;
                    break;
                  case 4:
                    shift = 100232;
                    span = 109869;
                    break;
                  case 5:
                    shift = 13107;
                    break;
                  case 6:
                    shift = 26985;
                    span = 17348;
                    break;
                  case 7:
                    span = 0;
                    break;
                  case 9:
                    shift = 0;
                    break;
                  default:
                    break;
                }
                // type 7 only moves the vertical position of the next segments
                if (type == 7) {
                  y += shift;
                } else {
                  // Segments are laid end to end: x starts at the track's startX and grows by each
                  // new segment's length, while y carries any type 7 offsets so far.
                  model.tracks[track][segmentIndex] = new Segment();
                  Engine.initSegment(type, x, y, span, shift, true, track, -1, model.tracks[track][segmentIndex]);
                  x += model.tracks[track][segmentIndex].length;
                  segmentIndex++;
                }
              }
            }
            // After a finish, spawn at the end of the last track when facing -1, otherwise at the
            // start of the first track, inset by the player margin and placed on that segment's
            // top. On other loads marker keeps its value.
            if (model.player.finished) {
              int firstTrack = trackData.fieldMap[pos];
              int lastTrack = trackData.fieldMap[pos + 1];
              Segment start;
              int startX;
              if (model.player.direction == -1) {
                model.marker = lastTrack;
                start = model.tracks[lastTrack][model.trackLengths[lastTrack] - 1];
                startX = Engine.segmentEnd(start) - model.player.margin;
              } else {
                model.marker = firstTrack;
                start = model.tracks[firstTrack][0];
                startX = start.startX + model.player.margin;
              }
              Engine hero = model.player;
              int top = Engine.segmentTop(start);
              hero.posX = startX;
              hero.posY = top;
            }
            Engine.setTrack(model.tracks[model.marker], model.trackLengths[model.marker], model.player);
            // Value 0 of the level resource selects the hero widget's variant; cursor children are
            // built only once.
            int value = Engine.readValue(0, (int[]) null, level);
            heroWidget.selected = value;
            if (!heroWidget.hasCursor()) {
              heroWidget.initChildren();
            }
            Engine.updateWidget(0, 0, heroWidget);
            // Layout format: [rows, then per row: boxCount, tileCount, then pathCount]. For
            // example [2, 3,0, 1,2, 4] gives row 0 three boxes and no tiles, row 1 one box and two
            // tiles, and four path tiles.
            Block layout = (Block) Engine.childAt(2, level);
            int layoutPos = 1;
            short rows = (short) layout.fieldMap[0];
            this.rowCount = rows;
            groupSizes = new short[rows];
            this.groupFlagCounts = new short[rows];
            this.boxGroups = new ColorBox[rows][];
            pathTileGroups = new Widget[rows][];
            groupTimers = new short[rows][];
            for (int row = 0; row < this.rowCount; row++) {
              short boxCount = (short) layout.fieldMap[layoutPos];
              groupSizes[row] = boxCount;
              int tilePos = layoutPos + 1;
              layoutPos = tilePos + 1;
              short tileCount = (short) layout.fieldMap[tilePos];
              this.groupFlagCounts[row] = tileCount;
              // A zero count leaves the row's arrays null; every later loop is bounded by the
              // counts, so these nulls are never indexed.
              if (boxCount > 0) {
                this.boxGroups[row] = new ColorBox[boxCount];
              } else {
                this.boxGroups[row] = null;
              }
              if (tileCount > 0) {
                pathTileGroups[row] = new Widget[tileCount];
                groupTimers[row] = new short[tileCount];
              } else {
                pathTileGroups[row] = null;
                groupTimers[row] = null;
              }
            }
            pathCount = (short) layout.fieldMap[layoutPos];
            pathTiles = new Widget[pathCount];
            // The track resource is only needed during parsing; the graphics resource id saved in
            // timeRemaining stays loaded until exit or the next reload.
            Engine.unloadResource((byte) levelResource, this.game);
            levelResources = Engine.loadResource((byte) timeRemaining, false, this.game);
            Widget root = (Widget) Engine.childAt(0, levelResources);
            levelLoader = (Ticker) Engine.childAt(1, levelResources);
            Engine.startTicker(levelLoader);
            Widget viewport = (Widget) Engine.childAt(3, resources);
            // Children of the graphics root are taken in one sequential order: each row's boxes,
            // then that row's tiles, then all path tiles. The resource must follow the same order
            // as the layout counts.
            int child = 0;
            for (int row = 0; row < this.rowCount; row++) {
              short boxCount = groupSizes[row];
              short tileCount = this.groupFlagCounts[row];
              for (int index = 0; index < boxCount; index++) {
                this.boxGroups[row][index] = (ColorBox) Engine.childOf(child++, root);
              }
              for (int index = 0; index < tileCount; index++) {
                Widget tile = (Widget) Engine.childOf(child++, root);
                pathTileGroups[row][index] = tile;
                groupTimers[row][index] = (short) Engine.repeatCount(tile.active, tile.clipSource.width, tile.width, this);
              }
            }
            for (int index = 0; index < pathCount; index++) {
              pathTiles[index] = (Widget) Engine.childOf(child++, root);
            }
            // Uses the first path tile's first frame width to work out how many copies span the
            // root, so the layout needs at least one path tile.
            Widget firstTile = pathTiles[0];
            tileStep = (short) Engine.repeatCount(firstTile.active, firstTile.overlay.getFrameX(0), root.width, this);
            // For a saved game: reload 43 texts, restore 26 columns, then 3 bonus columns from one
            // shared running offset, copy 43 scores, and re-mark unlocked columns. stateResources
            // must have been loaded by enter.
            if (!Engine.isNewGame(gameModel)) {
              Block common = Engine.loadResource((byte) 0, true, this.game);
              Block[] texts = gameModel.texts;
              for (int index = 0; index < 43; index++) {
                texts[index] = (Block) Engine.childAt(0 + index, common);
              }
              Block columnState = (Block) Engine.childAt(1, this.stateResources);
              Block scoreState = (Block) Engine.childAt(0, this.stateResources);
              Engine state = gameModel;
              int offset = 0;
              for (int index = 0; index < 26; index++) {
                offset = Engine.restoreColumn(offset, columnState, false, state.columns[index]);
              }
              for (int index = 0; index < 43; index++) {
                state.scores[index] = (byte) scoreState.fieldMap[index];
              }
              // Every column before stepIndex whose first action has type 5 is unlocked again; the
              // column at stepIndex only if it is active.
              for (int index = 0; index < state.stepIndex; index++) {
                Column column = state.columns[index];
                if (column.actions[0].type == 5) {
                  Engine.setUnlocked(true, column);
                }
              }
              if (state.stepIndex < 26) {
                Column column = state.columns[state.stepIndex];
                if (column.active && column.actions[0].type == 5) {
                  Engine.setUnlocked(true, column);
                }
              }
              Column current = Engine.findColumn(false, state);
              if (current != null) {
                Engine.activateColumn(current);
              }
              // Bonus columns continue the same offset after the 26 regular columns; the one whose
              // world matches becomes bonusColumn, and bonusOpen copies its active flag.
              for (int index = 0; index < 3; index++) {
                offset = Engine.restoreColumn(offset, columnState, true, state.bonusColumns[index]);
                if (state.bonusColumns[index].world == state.world) {
                  state.bonusColumn = state.bonusColumns[index];
                }
              }
              state.bonusOpen = state.bonusColumn.active;
              Engine.unloadResource((byte) 29, this.game);
              this.stateResources = null;
              state.fromSave = false;
            }
            // Sync tile visibility with the segments of type 5 and 6 actions in this world. Rows
            // are stored top-down, so layer maps to rowCount-1-layer; for example with 4 rows
            // layer 0 is row 3.
            for (int index = 0; index < 26; index++) {
              Column column = gameModel.columns[index];
              if (Engine.isInWorld(gameModel.world, column)) {
                int actionCount = column.count;
                for (int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
                  Action action = column.actions[actionIndex];
                  if (action.type == 5 || action.type == 6) {
                    Segment segment = action.segments[0];
                    Engine.setVisible(segment.visible, pathTileGroups[this.rowCount - 1 - segment.layer][segment.tile]);
                  }
                }
              }
            }
            // With a time limit, phase records the value shown so the HUD check further down does
            // not redraw it needlessly.
            if (Engine.hasTimeLimit(gameModel)) {
              phase = Engine.timeLimit(Engine.findColumn(false, gameModel));
            }
            // A new camera follows the hero widget inside the viewport over the level root; the
            // viewport rectangle is cached for clipping in drawGame.
            this.cameraView = new Engine(heroWidget, viewport, root, 1);
            cameraX = viewport.x;
            cameraY = viewport.y;
            viewWidth = viewport.width;
            viewHeight = viewport.height;
            this.player.finished = false;
            redrawNeeded = false;
            Engine.setLoading(false, this.game);
            reloadPending = false;
          }
          // Goal and dialog checks. A labelled break leaves them early, but the tile visibility
          // sync after the block still runs.
          if (!this.player.finished && Engine.isInPlay(this)) {
            goalCheck: {
              // A latched goal shows either the completion text or the score of the current
              // in-world column; if there is none to show, the latch is dropped.
              if (gameModel.latched && !popupWidget.visible) {
                if (Engine.isComplete(gameModel) && Engine.canFinish(gameModel)) {
                  Engine.showDialogText(goalText, this);
                  Engine.setDialogVisible(true, this);
                } else {
                  Engine model = gameModel;
                  int scoreIndex;
                  if (model.stepIndex < 26 && Engine.isInWorld(model.world, model.columns[model.stepIndex])) {
                    // Scores are stored zero-based, so column number 3 reads scores[2].
                    scoreIndex = model.columnNumber - 1;
                  } else {
                    scoreIndex = -1;
                  }
                  if (scoreIndex != -1) {
                    Engine.showScore(Engine.scoreLabel(scoreIndex, gameModel), gameModel.scores[scoreIndex], this);
                    Engine.setDialogVisible(true, this);
                  } else {
                    gameModel.latched = false;
                  }
                }
              } else {
                Engine hero = this.player;
                // The hero counts as idle in state 0 with an action other than 7, or in state 8.
                boolean idle = hero.state == 0 && hero.action != 7 || hero.state == 8;
                if (idle && !Engine.isBusy(this.player)) {
                  // A controllable hero waits until the current column exists and is ready before
                  // any dialog or menu opens.
                  if (Engine.isControllable(this.player)) {
                    Column column = Engine.findColumn(false, gameModel);
                    if (!(column != null && Engine.isReady(column))) {
                      break goalCheck;
                    }
                  }
                  // Shows the world intro, level prefix plus level name, freezes the hero and
                  // plays sound 1.
                  if (!popupWidget.visible && Engine.canAdvance(true, gameModel)) {
                    Engine.setFrozen(true, this.player);
                    Engine.showDialogText(new Block(Engine.concat(levelPrefix, levelNames[gameModel.world]), 11), this);
                    Engine.setDialogVisible(true, this);
                    Engine.playSound((byte) 1, this.game.audio);
                  } else if (Engine.isComplete(gameModel)) {
                    if (!gameModel.latched) {
                      Column column = Engine.findColumn(false, gameModel);
                      // Columns whose first action has type 12 or 13 delay the goal dialog by 1200
                      // ms. For example a tick at now=5000 sets 6200, and the dialog opens on the
                      // first tick at or after 6200. Other columns open it at once because
                      // delayUntil is 0.
                      boolean finale = column.actions[0].type == 13 || column.actions[0].type == 12;
                      if (finale && delayUntil == 0) {
                        delayUntil = now + 1200;
                      } else if (delayUntil <= now) {
                        Engine.setFrozen(true, this.player);
                        Engine.showDialogText(goalText, this);
                        Engine.setDialogVisible(true, this);
                        gameModel.latched = true;
                        delayUntil = 0;
                        Engine.playSound((byte) 1, this.game.audio);
                      }
                    }
                  } else if (!gameModel.latched && !Engine.isWaiting(gameModel)) {
                    // Nothing is pending and the model is not waiting, so the menu opens.
                    Engine.openMenu(this);
                  }
                }
              }
            }
            // Repeat the tile visibility sync for the current column each tick, so tiles follow
            // segment state changes during play.
            Column column = Engine.findColumn(false, gameModel);
            if (column != null && Engine.isInWorld(gameModel.world, column)) {
              int actionCount = column.count;
              for (int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
                Action action = column.actions[actionIndex];
                if (action.type == 5 || action.type == 6) {
                  Segment segment = action.segments[0];
                  Engine.setVisible(segment.visible, pathTileGroups[this.rowCount - 1 - segment.layer][segment.tile]);
                }
              }
            }
          }
          // Clamp one tick's physics to 250 ms so a long stall cannot move the hero through
          // several segments at once.
          if (elapsed > 250) {
            step = 250;
          }
          Engine hero = this.player;
          int remaining = step;
          // Each state consumes part or all of the remaining ms. States 0, 1, 2 and 5 may stop
          // early at a segment edge, enter the next segment and loop with the leftover; the other
          // states consume everything.
          while (remaining > 0 && !hero.finished) {
            switch (hero.state) {
              case 0:
              case 1: {
                int budget = remaining;
                int used = remaining;
                boolean hitEdge = false;
                int left;
                // Delay absorbs time first. For example delay 30 with budget 100 leaves delay at
                // -70 and returns 70 ms to the loop.
                if (hero.delay > 0) {
                  hero.delay -= budget;
                  if (hero.delay >= 0) {
                    left = 0;
                  } else {
                    left = -hero.delay;
                  }
                } else {
                  if (hero.effectTime > 0) {
                    Engine.tickEffect(budget, hero);
                  }
                  if (hero.drift != 0) {
                    Engine.applyDrift(budget, hero);
                  }
                  if (hero.speedX != 0) {
                    // Motion is fixed point: distance = speed × ms >> 10. For example speedX 2048
                    // over 100 ms moves 200 units.
                    int dx = hero.speedX * used >> 10;
                    int available;
                    int limit = available = Engine.distanceToEdge(hero.posX, hero.direction, hero.layer, hero.segments, hero.segmentCount);
                    int next = Engine.nextSegment(hero.direction, hero.layer, hero.segmentCount);
                    // Only a move that would pass edgeMargin before the edge makes the code check
                    // whether the next segment blocks the hero.
                    int inner = limit - hero.edgeMargin;
                    int distance = dx < 0 ? -dx : dx;
                    if (distance > inner) {
                      boolean blocked;
                      edgeCheck: {
                        if (next == -1) {
                          blocked = false;
                        } else {
                          byte currentType = hero.segment.type;
                          Segment ahead = hero.segments[next];
                          byte aheadType = ahead.type;
                          // When the current segment is not type 0 or 5, only a slope can block,
                          // if its height is below the next segment's height.
                          if (currentType != 0 && currentType != 5) {
                            if (Engine.isSlope(currentType)) {
                              int aheadHeight = Engine.heightAt(ahead, hero.direction, hero);
                              blocked = Engine.heightAt(hero.segment, hero.direction, hero) < aheadHeight;
                              break edgeCheck;
                            }
                            blocked = false;
                            break edgeCheck;
                          }
                          // From a type 0 or 5 segment, the blocking test depends on the next
                          // segment's kind: slope (types 1 and 2 by facing), ramp edge height,
                          // step height, or for types 0 and 5 a comparison of segment tops.
                          if (aheadType != 0 && aheadType != 5) {
                            if (Engine.isSlope(aheadType)) {
                              if (aheadType == 1 && hero.direction == 1
                                      || aheadType == 2 && hero.direction == -1) {
                                blocked = Engine.segmentTop(ahead) > hero.posY;
                                break edgeCheck;
                              }
                              blocked = false;
                              break edgeCheck;
                            }
                            if (Engine.isRamp(aheadType)) {
                              int aheadHeight = Engine.edgeHeight(ahead, hero.direction, false, hero);
                              blocked = hero.posY < aheadHeight;
                              break edgeCheck;
                            }
                            if (Engine.isStep(aheadType)) {
                              blocked = ahead.height > hero.posY;
                              break edgeCheck;
                            }
                            blocked = false;
                            break edgeCheck;
                          }
                          int currentTop = Engine.segmentTop(hero.segment);
                          blocked = Engine.segmentTop(ahead) > currentTop;
                        }
                      }
                      // A blocked hero stops at the inner margin point, never behind its current
                      // position.
                      if (blocked) {
                        if (inner < 0) {
                          available = 0;
                        } else {
                          available = inner;
                        }
                      }
                    }
                    int travel = dx < 0 ? -dx : dx;
                    // Trim the time to what reaches the edge: used = available × 1024 / |speed|,
                    // computed in 16.16. For example available 50 and speed 2048 give 25 ms. Using
                    // at least 1 ms guarantees the loop makes progress.
                    if (travel > available) {
                      int scaled = available << 10;
                      int speed = hero.speedX;
                      if (speed < 0) {
                        speed = -speed;
                      }
                      int time = (int) (((long) scaled << 16) / speed) >> 16;
                      used = time;
                      if (hero.direction == 1) {}
                      if (time < 1) {
                        used = 1;
                      }
                      hitEdge = true;
                    }
                  }
                  // Stamina drains one point per ms for actions that use it, except during the
                  // listed action and animation pairs. For example health 10 with used 25 leaves
                  // health at -15, so used drops to 10 and the hero settles instead of entering
                  // the next segment.
                  if (Engine.usesStamina(hero.action)) {
                    int cost = used;
                    if ((hero.action != 7 || !Engine.isAnimation((byte) 6, hero.animator))
                            && (!Engine.isClimb(hero.action) || !Engine.isAnimation((byte) 0, hero.animator))
                            && (!Engine.isSwing(hero.action) || !Engine.isAnimation((byte) 3, hero.animator))) {
                      hero.health -= cost;
                    }
                    if (hero.health <= 0) {
                      used -= -hero.health;
                      Engine.settle(hero);
                      hitEdge = false;
                    }
                  }
                  int oldX = hero.posX;
                  hero.posX = oldX + (hero.speedX * used >> 10);
                  int dy = hero.speedY * used >> 10;
                  int oldY = hero.posY;
                  hero.posY = dy + oldY;
                  Engine.moveSprite(oldX, oldY, hero.animator);
                  hero.time += used;
                  if (hero.cooldown > 0) {
                    hero.cooldown -= used;
                  }
                  if (hero.graceTime > 0) {
                    hero.graceTime -= used;
                  }
                  if (hitEdge) {
                    // Entering the next segment happens after the move, so the new segment starts
                    // from the edge position.
                    Engine.enterSegment((byte) 0, Engine.nextSegment(hero.direction, hero.layer, hero.segmentCount), hero);
                  }
                  Engine.advanceAnimation(used, hero);
                  left = budget - used;
                }
                remaining = left;
                break;
              }
              case 2: {
                int budget = remaining;
                int used = remaining;
                // Gravity and effects are applied over the whole remaining time before horizontal
                // and vertical limits shorten used.
                Engine.applyGravity(remaining, hero);
                if (hero.effectTime > 0) {
                  Engine.tickEffect(remaining, hero);
                }
                if (hero.speedX != 0) {
                  int dx = hero.speedX * used >> 10;
                  int limit = Engine.distanceToEdge(hero.posX, hero.direction, hero.layer, hero.segments, hero.segmentCount);
                  int available = limit;
                  int reach = limit;
                  // On slippery segments the blocking check starts edgeMargin before the edge.
                  if (Engine.isSlippery(hero.segment)) {
                    reach = limit - hero.edgeMargin;
                  }
                  int distance = dx < 0 ? -dx : dx;
                  if (distance > reach) {
                    int next = Engine.nextSegment(hero.direction, hero.layer, hero.segmentCount);
                    boolean blocked;
                    if (next == -1) {
                      blocked = false;
                    } else {
                      Segment ahead = hero.segments[next];
                      // A type 6 segment ahead never blocks. For the others the hero bounces if
                      // its foot is below the edge height there.
                      if (ahead.type != 6) {
                        blocked = hero.posY + hero.footOffset < Engine.edgeHeight(ahead, hero.direction, false, hero);
                      } else {
                        blocked = false;
                      }
                    }
                    if (blocked) {
                      Engine.bounce(hero);
                      if (reach < 0) {
                        available = 0;
                      } else {
                        available = reach;
                      }
                    }
                  }
                  int travel = dx < 0 ? -dx : dx;
                  if (travel > available) {
                    int scaled = available << 10;
                    int speed = hero.speedX;
                    if (speed < 0) {
                      speed = -speed;
                    }
                    used = (int) (((long) scaled << 16) / speed) >> 16;
                    if (used < 1) {
                      used = 1;
                    }
                  }
                }
                int dy = hero.speedY * used >> 10;
                int moveY = dy;
                // gap is ground height minus hero height, so it is negative while the hero is
                // above the ground. For types 3 and 4 faced this way, unless flipped, the
                // segment's own height is the ground.
                int gap = Engine.groundAt(hero.posX, hero.segment) - hero.posY;
                if (!hero.flipped && (hero.segment.type == 4 && hero.direction == -1 || hero.segment.type == 3 && hero.direction == 1)) {
                  gap = hero.segment.height - hero.posY;
                }
                // Landing: a step that would pass the ground is cut to reach it exactly. For
                // example posY 100, ground 80, speedY -2048: the gap is -20 and used becomes
                // -20×1024/-2048 = 10 ms.
                if (dy < gap) {
                  if (hero.speedY < 0) {
                    if (gap < 0) {
                      used = (int) (((long) (gap << 10) << 16) / hero.speedY) >> 16;
                    }
                    if (used < 1) {
                      used = 1;
                    }
                    hero.time += used;
                    moveY = gap;
                    Engine.updateFall(hero);
                    // Actions 11, 12 and 8 attach the hero to the landing segment.
                    if (hero.action == 11 || hero.action == 12 || hero.action == 8) {
                      Engine.attachTo(hero.segment, hero);
                    }
                    // Only action 0 with a fall at least fallLimit long runs the full landing
                    // handling, and not in state 5; every other landing resets motion and settles.
                    if (hero.action == 0 && hero.fallDistance >= hero.fallLimit) {
                      if (hero.state != 5) {
                        if (hero.toggled) {
                          Engine.clearHold(hero);
                          hero.toggled = false;
                        }
                        Segment landing = hero.segment;
                        if (hero.latched) {
                          Engine.resetMotion(hero);
                          hero.flipped = false;
                        }
                        if (Engine.isRamp(Engine.groundType(hero))) {
                          // A ramp landing stuns for fallSpeed × 400 >> 16 ms, a quarter of that
                          // when the segment is type 4 facing -1 or type 3 facing 1.
                          hero.stunTime = Engine.fallSpeed(hero) * 400 >> 16;
                          if (!hero.flipped && (hero.segment.type == 4 && hero.direction == -1
                                  || hero.segment.type == 3 && hero.direction == 1)) {
                            hero.stunTime /= 4;
                          }
                          Engine.startStun(hero);
                        } else if (hero.flipped) {
                          // A flipped landing turns the hero around and shifts it by the margin in
                          // the new facing.
                          int direction;
                          if (hero.direction == -1) {
                            direction = 1;
                          } else {
                            direction = -1;
                          }
                          hero.direction = (byte) direction;
                          int x = hero.posX;
                          int offset;
                          if (hero.direction == 1) {
                            offset = hero.margin;
                          } else {
                            offset = -hero.margin;
                          }
                          hero.posX = x + offset;
                          Engine.settle(hero);
                          Engine.resetMotion(hero);
                          hero.flipped = false;
                        } else {
                          // Landing on type 5 moves to state 1 with animation 6; on a step the
                          // hero settles; otherwise state 0 with 500 ms of grace time.
                          if (landing.type == 5) {
                            Engine.stopAnimation(hero.animator);
                            hero.state = 1;
                            Engine.playAnimation((byte) 6, hero);
                          } else if (Engine.isStep(Engine.groundType(hero))) {
                            Engine.settle(hero);
                          } else {
                            Engine.stopAnimation(hero.animator);
                            hero.graceTime = 500;
                            hero.state = 0;
                          }
                        }
                        hero.bounces = 0;
                        hero.latched = false;
                        if (hero.state != 4 && hero.state != 3) {
                          Engine.resetPose(hero);
                        }
                        hero.sliding = false;
                      }
                    } else {
                      Engine.resetMotion(hero);
                      hero.flipped = false;
                      Engine.settle(hero);
                    }
                    // Fall counters restart after every landing.
                    hero.fallLimit = 0;
                    hero.fallDistance = 0;
                  } else {
                    hero.time += used;
                    Engine.updateFall(hero);
                  }
                } else {
                  hero.time += used;
                  Engine.updateFall(hero);
                }
                int oldX = hero.posX;
                int oldY = hero.posY;
                // Landing may have left the hero in state 3 or 4; those states keep their position
                // for this step.
                if (hero.state != 3 && hero.state != 4) {
                  hero.posY += moveY;
                  hero.posX = oldX + (hero.speedX * used >> 10);
                }
                Engine.moveSprite(oldX, oldY, hero.animator);
                boolean passed;
                // Passing the current segment's end in the facing direction moves the hero onto
                // the next segment of its layer.
                if (hero.direction == 1) {
                  passed = hero.posX > Engine.segmentEnd(hero.segment);
                } else {
                  passed = hero.posX < hero.segment.startX;
                }
                if (passed) {
                  Engine.enterSegment((byte) 0, Engine.nextSegment(hero.direction, hero.layer, hero.segmentCount), hero);
                }
                Engine.advanceAnimation(used, hero);
                remaining = budget - used;
                break;
              }
              case 3: {
                int budget = remaining;
                // waitUntil of 0 means the wait has not started; the first tick fixes its end from
                // waitTime. The state consumes all remaining time and then moves to state 8.
                if (hero.waitUntil == 0) {
                  hero.waitUntil = hero.time + hero.waitTime;
                }
                hero.time += budget;
                if (hero.time >= hero.waitUntil) {
                  hero.waitUntil = 0;
                  hero.waitTime = 0;
                  Engine.resetMotion(hero);
                  hero.state = 8;
                }
                remaining = 0;
                break;
              }
              case 4: {
                int budget = remaining;
                // Stun works like the wait state, using stunUntil; when it ends the hero recovers
                // or stands up, and the animation always advances by a fixed 1000.
                if (hero.stunUntil == 0) {
                  hero.stunUntil = hero.time + hero.stunTime;
                }
                hero.time += budget;
                if (hero.time >= hero.stunUntil) {
                  hero.stunUntil = 0;
                  hero.stunTime = 0;
                  if (Engine.canRecover(hero)) {
                    Engine.recover(hero);
                  } else {
                    Engine.standUp(hero);
                  }
                }
                Engine.advanceAnimation(1000, hero);
                remaining = 0;
                break;
              }
              case 5: {
                int budget = remaining;
                // In state 5 over a type 5 segment the splash flag is turned on if it is off.
                if (hero.segment.type == 5 && !Engine.setSplash(false, false, hero.animator)) {
                  Engine.setSplash(true, false, hero.animator);
                }
                int used = budget;
                boolean hitEdge = false;
                byte ground = Engine.groundType(hero);
                // Ground types 0, 8, 9 and slopes count as solid; reaching their top moves the
                // hero to state 6 for 500 ms.
                boolean solid = ground == 0 || ground == 8 || Engine.isSlope(ground) || ground == 9;
                sinking: {
                  if (solid && hero.posY <= Engine.segmentTop(hero.segment)) {
                    hero.state = 6;
                    hero.landUntil = hero.time + 500;
                    break sinking;
                  }
                  // Above the ground the hero moves under gravity and is cut at the edge or the
                  // ground. On the ground only horizontal motion to the edge remains.
                  if (hero.posY - Engine.groundAt(hero.posX, hero.segment) > 0) {
                    Engine.applyGravity(budget, hero);
                    if (hero.speedX != 0) {
                      int dx = hero.speedX * budget >> 10;
                      int limit = Engine.distanceToEdge(hero.posX, hero.direction, hero.layer, hero.segments, hero.segmentCount);
                      int distance = dx < 0 ? -dx : dx;
                      if (distance >= limit) {
                        hitEdge = true;
                        used = (int) (((long) (limit << 10) << 16) / Math.abs(hero.speedX)) >> 16;
                        if (used < 1) {
                          used = 1;
                        }
                      }
                    }
                    int moveY;
                    int dy = moveY = hero.speedY * used >> 10;
                    int gap = Engine.groundAt(hero.posX, hero.segment) - hero.posY;
                    if (dy <= gap) {
                      used = (int) (((long) (gap << 10) << 16) / hero.speedY) >> 16;
                      hero.time = used + hero.time;
                      moveY = gap;
                      hitEdge = false;
                    } else {
                      hero.time += used;
                    }
                    hero.posY += moveY;
                  } else {
                    Engine.resetPose(hero);
                    int dx = hero.speedX * budget >> 10;
                    int limit = Engine.distanceToEdge(hero.posX, hero.direction, hero.layer, hero.segments, hero.segmentCount);
                    int distance = dx < 0 ? -dx : dx;
                    if (distance >= limit) {
                      hitEdge = true;
                      int scaled = limit << 10;
                      int speed = hero.speedX;
                      if (speed < 0) {
                        speed = -speed;
                      }
                      used = (int) (((long) scaled << 16) / speed) >> 16;
                      if (used < 1) {
                        used = 1;
                      }
                    }
                  }
                  hero.posX += hero.speedX * used >> 10;
                }
                hero.time += used;
                if (hitEdge) {
                  Engine.enterSegment((byte) 0, Engine.nextSegment(hero.direction, hero.layer, hero.segmentCount), hero);
                }
                Engine.advanceAnimation(used, hero);
                remaining = budget - used;
                break;
              }
              case 6: {
                int budget = remaining;
                hero.time += remaining;
                // State 6 lasts until landUntil, then state 7 begins with a 1000 ms timer.
                if (hero.time >= hero.landUntil) {
                  hero.state = 7;
                  hero.riseUntil = hero.time + 1000;
                }
                Engine.advanceAnimation(budget, hero);
                remaining = 0;
                break;
              }
              case 7: {
                int budget = remaining;
                hero.time += remaining;
                if (hero.time >= hero.riseUntil) {
                  int side = 0;
                  int layer = hero.layer;
                  int segmentCount = hero.segmentCount;
                  byte type = hero.segment.type;
                  // On types 8 and 9 the hero moves to the neighbouring segment on the side whose
                  // edge is nearer its centre, or the other side when that segment does not exist.
                  if (type == 8 || type == 9) {
                    int direction;
                    if (Engine.distanceToEdge(Engine.centerX(hero), (byte) -1, hero.layer, hero.segments, hero.segmentCount)
                            < Engine.distanceToEdge(Engine.centerX(hero), (byte) 1, hero.layer, hero.segments, hero.segmentCount)) {
                      direction = -1;
                    } else {
                      direction = 1;
                    }
                    int chosen = direction;
                    int next = Engine.nextSegment((byte) direction, layer, segmentCount);
                    if (next == -1) {
                      int other;
                      if (direction == -1) {
                        other = 1;
                      } else {
                        other = -1;
                      }
                      chosen = other;
                      next = Engine.nextSegment((byte) other, layer, segmentCount);
                    }
                    hero.direction = (byte) chosen;
                    Engine.enterSegment((byte) 0, next, hero);
                    if (chosen == 1) {
                      side = 1;
                    } else {
                      side = 2;
                    }
                  } else {
                    // On other types it moves to the nearer edge of the current segment, but only
                    // if canStandAt allows it.
                    int leftDistance = Engine.distanceToEdge(hero.posX, (byte) -1, layer, hero.segments, segmentCount);
                    int rightDistance = Engine.distanceToEdge(hero.posX, (byte) 1, layer, hero.segments, segmentCount);
                    if (leftDistance < rightDistance) {
                      if (Engine.canStandAt(leftDistance, (byte) -1, hero)) {
                        side = 1;
                      }
                    } else if (Engine.canStandAt(rightDistance, (byte) 1, hero)) {
                      side = 2;
                    }
                  }
                  // Side 1 places the hero margin past the segment start facing 1; side 2 places
                  // it margin before the end facing -1. In either case it is put on the ground.
                  if (side != 0) {
                    if (side == 1) {
                      hero.posX = hero.segment.startX + hero.margin;
                      hero.direction = 1;
                    } else {
                      hero.posX = Engine.segmentEnd(hero.segment) - hero.margin;
                      hero.direction = -1;
                    }
                  }
                  // Recovery ends in state 8 with combo, bonus, speed and health restored to their
                  // starting values.
                  hero.posY = Engine.groundAt(hero.posX, hero.segment);
                  hero.state = 8;
                  hero.combo = 0;
                  hero.bonusScore = 0;
                  hero.marker = 0;
                  hero.kind = 0;
                  hero.spin = 0;
                  hero.health = hero.maxHealth;
                  hero.action = 0;
                  hero.targetIndex = -1;
                  hero.speedX = 0;
                  hero.speedY = 0;
                  hero.sliding = false;
                }
                Engine.advanceAnimation(budget, hero);
                remaining = 0;
                break;
              }
              case 8:
                hero.time += remaining;
                remaining = 0;
                break;
              default:
                break;
            }
            // A controllable hero that stands in state 0 or 8 with no action and no hold plays
            // idle once its time reaches marker.
            if (Engine.isControllable(hero) && !Engine.isHolding(hero) && hero.action == 0 && (hero.state == 0 || hero.state == 8)) {
              if (hero.time >= hero.marker) {
                Engine.idle(hero);
              }
            }
          }
          if (focusIndex != 0) {
            switch (focusIndex) {
              case 3:
              case 15:
                if (!Engine.isBusy(this.player)) {
                  // Camera nudges happen only while the hero is not busy.
                  Engine.nudgeCamera(true, true, this);
                }
                break;
              case 9:
              case 16:
                if (!Engine.isBusy(this.player)) {
                  Engine.nudgeCamera(false, true, this);
                }
                break;
              default:
                break;
            }
          }
          // Widgets and camera advance by the clamped step, not the raw elapsed time.
          Engine.updateWidget(now, step, heroWidget);
          Engine.updateCamera(step, this.cameraView);
          if (this.player.state != 5 && this.player.state != 6 && this.player.state != 3) {
            vibrated = false;
          } else {
            if (!vibrated && Engine.handler.engine2.vibration) {
              Engine.vibrate(1000, this.game.audio);
            }
            vibrated = true;
          }
          int frameTime = step;
          int points = this.player.points;
          byte kind = this.player.kind;
          int combo = this.player.combo;
          Widget message = this.messageWidget;
          Widget counter = this.counterWidget;
          int score = this.player.score;
          idleTimer -= step;
          // Message priority: a running fall blink, then a changed bonus, then pending points.
          // Entering state 3 or 6 without a blink starts a new one.
          if (this.player.state != 6 && this.player.state != 3 || bonusActive) {
            if (this.activeCount > 0) {
              stepTimer += frameTime;
              // Every 300 ms the message toggles visibility; after 5 toggles (1500 ms) the default
              // world label returns and stays visible.
              if (stepTimer >= 300) {
                stepTimer -= 300;
                this.activeCount--;
                Engine.setVisible(!message.visible, message);
                dirty = true;
                if (this.activeCount == 0) {
                  bonusActive = false;
                  Engine.setText(defaultLabels[gameModel.world], message);
                  redrawNeeded = true;
                  Engine.setVisible(true, message);
                }
              }
            } else if (kind != 0 && (lastAction != kind || tickAccumulator != combo)) {
              if (Engine.bonusLevel(kind, 0, this.player) > 0 && moveState == 0) {
                int bonus = this.player.bonusScore;
                tickAccumulator = combo;
                lastAction = kind;
                redrawNeeded = false;
                Block name = Engine.concat(labelCell, bonusNames[kind]);
                Block withCombo = Engine.concat(new Block(combo, 11), name);
                Block withSuffix = Engine.concat(suffixCell, withCombo);
                // The text joins the bonus score, the " X" suffix, the combo and the " "-prefixed
                // bonus name.
                Engine.setText(new Block(Engine.concat(new Block(bonus, 11), withSuffix), 11), message);
                idleTimer = 3500;
                Engine.setVisible(true, message);
                dirty = true;
              }
            } else if (points > 0) {
              int multiplier = this.player.multiplier;
              // Points are consumed even when an achievement message hides them. For example 4000
              // points × 30 = 120000 is capped to 99999 for display.
              int total = points * multiplier;
              Engine scorer = this.player;
              scorer.points = 0;
              scorer.multiplier = 0;
              lastAction = 0;
              tickAccumulator = 0;
              redrawNeeded = false;
              if (total > 99999) {
                total = 99999;
              }
              if (moveState == 0) {
                Block factor = new Block(multiplier, 11);
                Block separator = this.scoreSeparator;
                Engine.setText(new Block(Engine.concat(Engine.concat(new Block(total, 11), separator), factor), 11), message);
                idleTimer = 3500;
                Engine.setVisible(true, message);
                dirty = true;
              }
            }
          } else {
            bonusActive = true;
            stepTimer = 0;
            this.activeCount = 5;
            Engine.setText(fallText, message);
            Engine.setVisible(true, message);
            dirty = true;
            lastAction = 0;
            tickAccumulator = 0;
            redrawNeeded = false;
          }
          // Once a message's 3500 ms has run out, the first unmet achievement from 2 to 13 is
          // granted and shown. With none to grant, the default label returns if the hero is not
          // controllable or has no bonus kind.
          if (!bonusActive && idleTimer <= 0) {
            moveState = 0;
            Engine achiever = this.player;
            achiever.achievement = 0;
            for (int index = 2; index < 14; index++) {
              if (!achiever.achieved[index] && Engine.meetsGoal((byte) index, achiever)) {
                achiever.achieved[index] = true;
                achiever.achievement = (byte) index;
                break;
              }
            }
            byte achievement = this.player.achievement;
            if (achievement != 0) {
              moveState = 1;
              Block name = new Block(bonusNames[achievement], 11);
              Engine.setText(new Block(Engine.concat(new Block(unlockPrefix, 11), name), 11), message);
              idleTimer = 3500;
              Engine.setVisible(true, message);
              lastAction = 0;
              tickAccumulator = 0;
              redrawNeeded = false;
              dirty = true;
            } else if (!redrawNeeded && (!Engine.isControllable(this.player) || kind == 0)) {
              Engine.setText(defaultLabels[gameModel.world], message);
              lastAction = 0;
              tickAccumulator = 0;
              redrawNeeded = true;
              dirty = true;
            }
          }
          // The timer is redrawn when the limit changes or while the default label is showing.
          if (Engine.hasTimeLimit(gameModel)) {
            int limit = Engine.timeLimit(Engine.findColumn(false, gameModel));
            if (phase != limit) {
              Engine.showTimer(limit, this);
              phase = limit;
            } else if (redrawNeeded) {
              Engine.showTimer(limit, this);
            }
          }
          // The counter shows only with the default label. A score change starts 6 toggles, 300 ms
          // apart; they end on an even count, so the counter is visible at the end.
          Engine.setVisible(redrawNeeded, counter);
          if (!redrawNeeded) {
            blinkCount = 0;
          } else if (score != animCounter) {
            animCounter = score;
            moveCounter = 0;
            blinkCount = 6;
            Engine.setText(new Block(animCounter, 11), counter);
            dirty = true;
          } else if (blinkCount > 0) {
            moveCounter += frameTime;
            if (moveCounter >= 300) {
              moveCounter -= 300;
              blinkCount--;
              Engine.setVisible((blinkCount & 1) == 0, counter);
              dirty = true;
            }
          }
          // A finish shows the loading state, and the next tick rebuilds the level.
          if (this.player.finished) {
            reloadPending = true;
            Engine.setLoading(true, this.game);
          }
          if (viewMode != 2) {
            // Status mode: state 2 gives 3, or with action 11 gives 4 if goal 12 is met and 5
            // otherwise; states 0/1 give 1; state 8 gives 0; other states give 5.
            int mode = 5;
            if (this.player.state == 2) {
              if (this.player.action == 11) {
                if (Engine.meetsGoal((byte) 12, this.player)) {
                  mode = 4;
                }
              } else {
                mode = 3;
              }
            } else if (this.player.state != 0 && this.player.state != 1) {
              if (this.player.state == 8) {
                mode = 0;
              }
            } else {
              mode = 1;
            }
            if (mode != viewMode) {
              viewMode = (byte) mode;
              dirty = true;
              Engine.showStatus(this.modeTexts[viewMode], this);
            }
          }
          break;
        }
        case 7: {
          timeRemaining += elapsed;
          // dirty starts false for this type, so the first tick does the one-time setup: sub-code
          // 1 uses widget 7, and other codes reveal a path tile and play sound 3.
          if (!dirty) {
            dirty = true;
            if (stateCode == 1) {
              this.messageWidget = (Widget) Engine.childAt(7, resources);
            } else {
              for (int index = 0; index < 1; index++) {
                pathTiles[index] = (Widget) Engine.childAt(3 + index, resources);
              }
              Engine.setVisible(true, pathTiles[focusIndex]);
              Engine.playSound((byte) 3, ((GameMain) Engine.system.owner).audio);
            }
          }
          // Each step lasts 3000 ms, or 750 ms for sub-code 1; a restart request skips the wait.
          int duration = 3000;
          if (stateCode == 1) {
            duration = 750;
          }
          if (!this.restartRequested && timeRemaining < duration) {
            break;
          }
          boolean skipped = this.restartRequested;
          this.restartRequested = false;
          // Sub-code 2 resolves the language. The "MIDlet-Language" property maps "detect" or a
          // missing value to 1 and "menu" to 2; other values go through Engine.languageIndex.
          if (stateCode == 2) {
            GameMain main = this.game;
            if (main.language == 0) {
              String property = Engine.app.getAppProperty("MIDlet-Language");
              String setting;
              if (property == null) {
                setting = "detect";
              } else {
                setting = property;
              }
              String value = new String(setting);
              byte language;
              if (value.equals("detect")) {
                language = 1;
              } else if (value.equals("menu")) {
                language = 2;
              } else {
                language = Engine.languageIndex(value, main);
              }
              main.language = language;
            }
            byte language;
            // Code 1 means use the device: the first two letters of "microedition.locale" are
            // looked up once and cached in systemLanguage, and a missing locale gives 1.
            if ((language = main.language) == 1) {
              if (main.systemLanguage == 0) {
                String locale = System.getProperty("microedition.locale");
                String code;
                if (locale == null) {
                  code = "fail";
                } else {
                  code = locale.substring(0, 2);
                }
                String value = new String(code);
                byte detected;
                if (value.equals("fail")) {
                  detected = 1;
                } else {
                  detected = Engine.languageIndex(value, main);
                }
                main.systemLanguage = detected;
              }
              language = main.systemLanguage;
            }
            Engine model = main.engine2;
            byte chosen = language;
            boolean supported;
            // Codes 3, 4, 5, 7 and 8 are stored as the active language and lead to screen 3;
            // anything else leads to screen 17.
            switch (language) {
              case 3:
              case 4:
              case 5:
              case 7:
              case 8:
                model.kind = chosen;
                supported = true;
                break;
              default:
                supported = false;
                break;
            }
            if (supported) {
              Engine.switchScreen((byte) 3, main);
              break;
            }
            Engine.switchScreen((byte) 17, main);
            break;
          }
          // Otherwise show images 3+phase in turn, each for the step duration, restarting the
          // clock. After phase reaches 4, or on a skip, switch to screen 2.
          if (phase != 4 && !skipped) {
            Drawable image = (Drawable) Engine.childAt(3 + phase, resources);
            Widget splash = this.messageWidget;
            splash.clipSource = image;
            // The splash widget is resized to the image only when it is neither active nor
            // visible.
            if (!splash.active && !splash.visible) {
              Engine.setSize(splash.clipSource.width, splash.clipSource.height, splash);
            }
            timeRemaining = 0;
            phase++;
            break;
          }
          Engine.switchScreen((byte) 2, this.game);
          break;
        }
        default:
          break;
      }
    } else if (isDone()) {
      Engine.setCurrentScene(this);
      initLevel();
    }
  }

  public boolean onEvent(Entity entity, int key, int action) {
    // Only the menu screen adds handling; it runs only for events the engine did not already
    // handle.
    if (screenType != 4) {
      return Engine.handleEvent(entity, key, action, this);
    }
    boolean handled = Engine.handleEvent(entity, key, action, this);
    if (!handled) {
      switch (key) {
        case -125: {
          Widget widget = (Widget) entity;
          // Key -125 with action 0 on slot 19 opens a panel chosen by the selected child's slot:
          // 23→5, 24→3, 25→4, 26→8, 27→7.
          if (action == 0 && widget.slotIndex == 19) {
            Widget menuWidget = (Widget) this.menu;
            int selected = menuWidget.selected;
            switch (((Widget) menuWidget.children[selected]).slotIndex) {
              case 23:
                Engine.openPanel((byte) 5, this);
                break;
              case 24:
                Engine.openPanel((byte) 3, this);
                break;
              case 25:
                Engine.openPanel((byte) 4, this);
                break;
              case 26:
                Engine.openPanel((byte) 8, this);
                break;
              case 27:
                Engine.openPanel((byte) 7, this);
                break;
              default:
                break;
            }
            handled = true;
          }
          break;
        }
        default:
          break;
      }
    }
    return handled;
  }

  /**
   * Paints the level only during play when the hero has not finished, clipped to the viewport;
   * otherwise nothing is drawn.
   */
  public void drawGame(Drawable graphics) {
    if (!this.player.finished && Engine.isInPlay(this)) {
      Engine.setClip(cameraX, cameraY, viewWidth, viewHeight, graphics);
      graphics.reset();
      short scrollX = this.cameraView.scrollX;
      Engine camera = this.cameraView;
      short scrollY = (short) (camera.viewTop - camera.viewOffset);
      // Rows are painted top-down in index order, and the hero is drawn right after its row's
      // content, so later rows cover it. A pending hero with stepIndex above 0 is drawn one row
      // lower, but never past the last row.
      int playerRow = this.rowCount - Engine.layerOf(this.player) - 1;
      Engine hero = this.player;
      boolean raised = hero.stepIndex > 0 && hero.pending;
      if (raised && playerRow < this.rowCount - 1) {
        playerRow++;
      }
      short rows = this.rowCount;
      short[] sizes = groupSizes;
      ColorBox[][] groups = this.boxGroups;
      short[] flagCounts = this.groupFlagCounts;
      Widget[][] tileGroups = this.pathTileGroups;
      short[][] timers = this.groupTimers;
      for (int row = 0; row < rows; row++) {
        short boxCount = sizes[row];
        ColorBox[] boxes = groups[row];
        for (int index = 0; index < boxCount; index++) {
          ColorBox box = boxes[index];
          graphics.drawAt((short) (box.x - scrollX), (short) (box.y - scrollY), box.width, box.height, box.red, box.green, box.blue);
        }
        short tileCount = flagCounts[row];
        Widget[] tiles = tileGroups[row];
        short[] repeats = timers[row];
        for (int index = 0; index < tileCount; index++) {
          short repeat = repeats[index];
          // Tiles with a repeat count above 1 are drawn as image copies across the row, skipping
          // copies off the 132 px width and rows outside the 176 px height.
          if (repeat > 1) {
            Widget tile = tiles[index];
            Drawable image = tile.clipSource;
            short x = (short) (tile.x - scrollX);
            short y = (short) (tile.y - scrollY);
            short stepWidth = image.width;
            if (x > (short) -tile.width && y > (short) -tile.height && y < 176) {
              int drawn = 0;
              for (; drawn < repeat && x < 132; x += stepWidth, drawn++) {
                if (x > (short) -stepWidth) {
                  graphics.blitAt(image, x, y);
                }
              }
            }
          } else {
            Engine.drawWidget(graphics, tiles[index], scrollX, scrollY);
          }
        }
        // Row 0 also draws the path tiles, and when tileStep is above 1, repeated copies of the
        // first path tile. This row forces the full-screen clip reset at the end of the method.
        if (row == 0) {
          dirty = true;
          short count = pathCount;
          Widget[] path = pathTiles;
          for (int index = 0; index < count; index++) {
            Engine.drawClipped(graphics, path[index], scrollX, scrollY, cameraX, cameraY, viewWidth, viewHeight);
          }
          if (tileStep > 1) {
            Widget first = path[0];
            short width = first.overlay.getFrameX(0);
            short x = 0;
            for (int index = 1; index < tileStep && x < 132; index++) {
              x = (short) (width * index - scrollX);
              if (x > -width) {
                Engine.drawClipped(graphics, first, (short) -x, scrollY, cameraX, cameraY, viewWidth, viewHeight);
              }
            }
          }
        }
        if (row == playerRow) {
          short dx = (short) (scrollX - heroWidget.x);
          short dy = (short) (scrollY - heroWidget.y);
          // A shadowY of -1 means no shadow. Otherwise it is drawn under the hero, following part
          // 1 while the hero holds something.
          if (heroWidget.shadowY != -1) {
            short shadowTop = (short) (scrollY - heroWidget.shadowY - 4);
            short shadowLeft = (short) (dx - heroWidget.centerX + heroWidget.shadow.width / 2);
            if (Engine.isHolding(heroWidget.engine)) {
              Entity part = heroWidget.parts[1];
              shadowLeft = (short) (dx - Engine.makePair(part.x, part.y)[0]);
            }
            Engine.drawWidget(graphics, heroWidget.shadow, shadowLeft, shadowTop);
          }
          int firstPart;
          // When flipped, part 0 is drawn as well; otherwise drawing starts from part 1. Parts 1
          // to 6 are drawn in index order.
          if (Engine.isFlipped(heroWidget)) {
            firstPart = 0;
          } else {
            firstPart = 1;
          }
          for (int index = firstPart; index < 7; index++) {
            Widget part = heroWidget.parts[index];
            short px = (short) (dx - heroWidget.partX);
            short py = (short) (dy - heroWidget.partY);
            if (part.visible) {
              SpriteSheet sheet = (SpriteSheet) part.overlay;
              int frame = part.selected;
              // Each sprite frame takes eight entries: entries 4 and 5 offset the part's position,
              // and entries 0-3 are passed through to blit.
              graphics.blit(sheet.atlas, (short) (part.x + sheet.frames[(frame << 3) + 4] - px),
                      (short) (part.y + sheet.frames[(frame << 3) + 5] - py), sheet.frames[(frame << 3) + 0],
                      sheet.frames[(frame << 3) + 1], sheet.frames[(frame << 3) + 2], sheet.frames[(frame << 3) + 3], (byte) 0);
              graphics.reset();
            }
          }
        }
      }
      if (Engine.usesStamina(this.player.action)) {
        Engine runner = this.player;
        int ratio;
        if (runner.health <= 0) {
          ratio = 0;
        } else {
          // Stamina ratio in 16.16. For example health 50 of 100 gives 32768, so with barWidth 24
          // filled = 32768×23>>16 = 11 and emptied = 12.
          ratio = (runner.health << 16) / runner.maxHealth;
        }
        short filled = (short) (ratio * (barWidth - 1) >> 16);
        short emptied = (short) (barWidth - filled - 1);
        short barX = (short) (this.heroWidget.x - this.cameraView.scrollX + (this.heroWidget.width - 26) / 2 + 0);
        short top = this.heroWidget.y;
        Engine view = this.cameraView;
        short barY = (short) (top - (short) (view.viewTop - view.viewOffset) + 50);
        // The bar is clamped inside a copy of the current clip bounds, so it stays on screen near
        // the edges.
        short[] clip = graphics.bounds;
        short[] bounds = new short[4];
        bounds[0] = clip[0];
        bounds[1] = clip[1];
        bounds[2] = clip[2];
        bounds[3] = clip[3];
        short clipWidth = bounds[2];
        short clipHeight = bounds[3];
        if (barX < 0) {
          barX = 0;
        } else if (barX + 26 > clipWidth) {
          barX = (short) (clipWidth - 26);
        }
        if (barY < 0) {
          barY = 0;
        } else if (barY + this.barHeight > clipHeight) {
          barY = (short) (clipHeight - this.barHeight);
        }
        // A 26×5 frame holds a green fill, a 1 px white marker and a red remainder, each barHeight
        // tall.
        graphics.drawRect(barX, barY, (short) 26, (short) 5, true, 0, 0, 0);
        short innerX = (short) (barX + 1);
        short innerY = (short) (barY + 1);
        short height = this.barHeight;
        if (filled > 0) {
          graphics.drawRect(innerX, innerY, filled, height, true, 111, 182, 0);
        }
        short markX = (short) (innerX + filled);
        graphics.drawRect(markX, innerY, (short) 1, this.barHeight, true, 255, 255, 255);
        short restX = (short) (markX + 1);
        short restHeight = this.barHeight;
        if (emptied > 0) {
          graphics.drawRect(restX, innerY, emptied, restHeight, true, 254, 48, 48);
        }
      }
      byte state = this.player.state;
      // Hero states 3, 5, 6 and 7 force the full-screen clip reset every frame.
      if (state == 5 || state == 7 || state == 6 || state == 3) {
        dirty = true;
      }
      // Resetting the clip to the full 132×176 screen lets the layout widgets drawn by super.draw
      // appear outside the viewport.
      if (dirty || this.heroWidget.y < -33) {
        Engine.setClip((short) 0, (short) 0, (short) 132, (short) 176, graphics);
        graphics.reset();
        dirty = false;
      }
      super.draw(graphics);
      return;
    }
  }

  public void refreshBase() {
    super.onUpdate();
  }

  /**
   * Builds the non-game screens. Type 5 starts timeRemaining at -1; type 7 reveals path tile 0 for
   * sub-code 2 and tile 1 otherwise.
   */
  public GameScreen(GameMain main, byte code, byte resource, int type) {
    screenType = (byte) type;
    switch (type) {
      case 0:
      case 3:
        Engine.initLayout(main, code, resource, this);
        return;
      case 1:
      case 2:
        Engine.initLayout(main, code, resource, this);
        return;
      case 5:
        Engine.initLayout(main, code, resource, this);
        timeRemaining = -1;
        return;
      case 7:
        Engine.initLayout(main, code, resource, this);
        pathTiles = new Widget[1];
        if (code == 2) {
          focusIndex = 0;
        } else {
          focusIndex = 1;
        }
        for (int index = 0; index < pathTiles.length; index++) {
          pathTiles[index] = null;
        }
        return;
      default:
        Engine.initLayout(main, code, resource, this);
        return;
    }
  }

  /**
   * Builds the game screen on layout resource 9. timeRemaining starts at the 35 "nothing loaded"
   * sentinel and reloadPending is true, so the first tick after loading rebuilds the level.
   */
  public GameScreen(GameMain main, int type) {
    screenType = (byte) type;
    Engine.initLayout(main, (byte) 0, (byte) 9, this);
    levelNames = new Block[3];
    bonusNames = new Block[14];
    arrowWidgets = new Widget[2];
    groupSizes = null;
    groupFlagCounts = null;
    boxGroups = null;
    pathTileGroups = null;
    pathTiles = null;
    groupTimers = null;
    modeTexts = new Block[6];
    gameModel = main.engine2;
    timeRemaining = 35;
    player = gameModel.player;
    heroWidget = new Widget(gameModel.player, 851968, 2);
    barWidth = 24;
    barHeight = 3;
    reloadPending = true;
    dirty = true;
    moveState = 0;
    focusIndex = 0;
    musicOn = true;
    viewMode = 5;
    // The " " prefix and " X" suffix are built once and reused in every bonus message.
    this.labelCell = new Block(11);
    this.suffixCell = new Block(11);
    Block label = this.labelCell;
    Engine.copyInto(Engine.toBlock(" "), label);
    Block suffix = this.suffixCell;
    Engine.copyInto(Engine.toBlock(" X"), suffix);
    lastAction = 0;
    tickAccumulator = 0;
    redrawNeeded = false;
    for (int index = 0; index < modeTexts.length; index++) {
      modeTexts[index] = null;
    }
    for (int index = 0; index < arrowWidgets.length; index++) {
      arrowWidgets[index] = null;
    }
    for (int index = 0; index < levelNames.length; index++) {
      levelNames[index] = null;
    }
    Engine model = gameModel;
    model.paused = false;
    // Scan the 8 bonus slots once; bonusFound stays set after the first bonus is seen.
    if (!model.bonusFound) {
      for (int index = 0; index < 8; index++) {
        if (Engine.hasBonus((byte) index, model)) {
          model.bonusFound = true;
          break;
        }
      }
    }
    Engine.resetMotion(model.player);
  }

  @Override
  public void draw(Drawable graphics) {
    if (screenType != 2) {
      super.draw(graphics);
      return;
    }
    drawGame(graphics);
  }
}
