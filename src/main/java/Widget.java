/**
 * UI element whose drawing, input handling and layout depend on its kind.
 * Key codes -122 to -120 are handled as navigation/focus keys; -123 is sent
 * when the active state changes.
 */
public class Widget extends Entity {
    // --- Fields ---

    public byte kind;
    /**
     * self() returns this for kind 4 when the widget is visible. The kind 0 constructor points it
     * at the widget itself.
     */
    public Entity activeChild;
    public int slotIndex;
    public boolean visible;

    public Widget heroWidget;
    public Engine engine;
    public int phase;
    public byte alignment;
    public byte inputMode;
    public byte styleIndex;
    public byte groupId;
    public Layout pageTransition;

    public Entity firstChild;
    public Entity[] children;
    public int count;
    /**
     * Index into children of the current selection. -1 means none, and self() then returns the
     * widget itself instead of recursing.
     */
    public int selected;
    /**
     * During navigation, true lets the selection wrap past either end and stops once it comes back
     * to the start. False cancels any step that would wrap.
     */
    public boolean looping;

    public Drawable clipSource;

    public Drawable overlay;
    /**
     * A one-element register buffer filled by readRegisters. Its value is 16.16 fixed-point, so >>
     * 16 takes the whole part.
     */
    public int[] positions;

    public Actor[] frames;
    public byte[] pixels;
    public Block cells;

    public byte depth;
    public short centerX;
    public int cursor;
    public int viewWidth;
    public Block baseGrid;
    /**
     * For kind 6, entry i is the width of text row i, which is passed to computeOffset to place
     * the row horizontally.
     */
    public short[] columnWidths;
    /**
     * For kind 6, row i covers characters rowOffsets[i] up to rowOffsets[i + 1], so it needs one
     * more entry than visibleCount.
     */
    public short[] rowOffsets;
    public short offsetY;
    public short anchorX;
    public boolean clipToBounds;
    /**
     * While true, navigation skips children whose visible flag is false, and so does the group-key
     * match.
     */
    public boolean circular;
    /**
     * For kind 6, the number of text rows, where more than one selects the multi-line drawing
     * path. initChildren uses it for a different derived height.
     */
    public short visibleCount;
    public short firstRow;
    /**
     * onUpdate compares it with width and re-attaches a kind 6 widget when they differ.
     */
    public short laidOutWidth;
    public short baseline;
    public short spacing;

    public Ticker ticker;
    public short pitch;

    public byte mode;
    public boolean active;

    public Entity target;
    public Block heroData;
    /**
     * A non-null value is what hasCursor tests. Kind 9 navigation moves or re-attaches this item.
     */
    public Widget cursorItem;
    public Widget shadow;
    /**
     * handleNavigation focuses nextNeighbor for direction 1 and previousNeighbor for -1, but only
     * when nextNeighbor is set.
     */
    public Widget previousNeighbor;
    public Widget nextNeighbor;
    /**
     * Seven kind-7 widgets built by initChildren, each bound to the Actor at the same index in
     * frames.
     */
    public Widget[] parts;
    public short[][] tiles;
    public boolean needsRepaint = true;
    public int insertIndex;
    public short shadowY = -1;
    public short partX;
    public short partY;

    // --- Constructors ---

    // Initializes the fields used by the given kind
    public Widget(int kind) {
        this.kind = (byte) kind;
        switch (kind) {
            case 0:
                // Kind 0 is the root: it registers itself as the system owner, starts its own
                // Ticker and takes the painter's bounds as its rectangle.
                pixels = new byte[25];
                this.alignment = 0;
                this.groupId = 0;
                this.styleIndex = 0;
                this.visible = true;
                this.inputMode = 0;
                this.depth = 0;
                this.ticker = new Ticker();
                Engine.system.owner = this;
                this.activeChild = this;
                short[] bounds = Engine.painter.bounds;
                Engine.setRectOf(bounds[0], bounds[1],
                    bounds[2], bounds[3], this);
                break;
            case 1:
            case 2:
            case 8:
                break;
            case 3:
            case 7:
                this.positions = Engine.newIntArray(1);
                break;
            case 4:
                break;
            case 5:
                this.children = new Entity[16];
                this.active = true;
                this.selected = -1;
                this.circular = true;
                // active ends up false, so handleNavigation reads keys 13 and 14 as directions for
                // kind 5 instead of 15 and 16.
                this.active = false;
                break;
            case 6:
                this.depth = 0;
                this.baseGrid = new Block(11);
                // With one row, draw uses the single-line text path until the row count is raised.
                this.visibleCount = 1;
                break;
            default:
                // Kinds 9 and up land here, so kind 9 starts with active true and uses keys 15 and
                // 16 for navigation.
                this.children = new Entity[16];
                this.active = true;
                break;
        }
    }

    // Child built from a drawable; kind 7 also keeps its owner and a count derived from the frame count
    public Widget(Widget parent, Drawable source, int kind) {
        this.kind = (byte) kind;
        if (kind != 7) {
            Engine.initWidget(parent, source, this);
        } else {
            Engine.initWidget(parent, source, this);
            this.heroWidget = parent;
            // Half the source's frames. For example, 10 frames give 5, which handleKey adds to the
            // read index when the owner is flipped, so index 2 becomes frame 7.
            this.count = source.getFrameCount() / 2;
        }
    }

    // The hero's widget, owned by its Engine record, with room for seven parts
    public Widget(Engine engine, int width, int kind) {
        this.kind = (byte) kind;
        this.parts = new Widget[7];
        this.frames = new Actor[7];
        this.tiles = new short[32][];
        this.engine = engine;
        this.pitch = 33;
        this.viewWidth = width;
        // The hero widget's depth comes from its Engine record's direction and not from the
        // resource stream.
        this.depth = engine.direction;
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = null;
        }
    }

    // --- Interactive handlers ---

    public void onEnter() {}
    public void onHide() {}
    public void onDispose() {}

    public void onEvent(int time, int delta) {
        // The root widget (kind 0) does not pass time events on to Entity.
        if (this.kind != 0) {
            super.onEvent(time, delta);
        }
    }

    // --- Reading from the resource file ---

    public void loadText(Block w) {
        // Fields are read in a fixed order that must match the resource stream: entity data,
        // objects 17 and 8, depth, a discarded compact value, then the active flag.
        Engine.readEntity(w, this);
        this.baseGrid = (Block) Engine.readObject((short) 17, false, false, w);
        this.cells = (Block) Engine.readObject((short) 8, false, false, w);
        this.depth = Engine.readByte(this.depth, w);
        Engine.readCompact((short) 0, w);
        this.active = Engine.readBoolean(this.active, w);
        Engine.attach(this);
        // Attached first so layout runs once; a widget loaded as inactive is then taken out again.
        if (!this.active) {
            Engine.detach(this);
        }
    }

    public void loadImage(Block w) {
        Engine.readEntity(w, this);
        this.clipSource = (Drawable) Engine.readObject((short) -21, true, false, w);
        this.active = Engine.readBoolean(this.active, w);
        this.visible = Engine.readBoolean(this.visible, w);
        // These two flags and the compact value are read only to keep the stream position aligned
        // and are thrown away.
        Engine.readBoolean(false, w);
        Engine.readBoolean(false, w);
        Engine.readCompact((short) 0, w);
    }

    // Reads the scroll offsets and flags, then the child entities
    public void loadLayout(Block w) {
        Engine.readEntity(w, this);
        this.anchorX = Engine.readCompact(this.anchorX, w);
        this.offsetY = Engine.readCompact(this.offsetY, w);
        this.clipToBounds = Engine.readBoolean(this.clipToBounds, w);
        this.mode = Engine.readByte(this.mode, w);
        // Child count, followed by that many entities that are reparented under this widget in
        // stream order.
        short n = Engine.readCompact((short) 0, w);
        for (int i = 0; i < n; i++) {
            Engine.reparent(this, (Entity) Engine.readObject((short) -58, true, false, w));
        }
    }

    // --- Rendering ---

    public void draw(Drawable g) {
        // Each kind draws differently: 3 and 7 draw one frame of the overlay, 6 draws text, 8
        // tiles an image, and the rest draw their children inside a scrolled and optionally
        // clipped view.
        switch (this.kind) {
            case 3:
            case 7:
                if (this.overlay != null) {
                    // selected doubles as the frame index for the overlay.
                    this.overlay.drawPart(this.selected, g, this.x, this.y);
                }
                return;
            case 6: {
                Block text = this.baseGrid;
                Block cells = this.cells;
                // A text whose first byte is zero counts as empty, and nothing is drawn.
                boolean empty = text.data[0] == 0;
                if (!empty && cells != null) {
                    // Several rows are drawn only when the widget is active; otherwise just the
                    // first row is drawn.
                    if (this.active && this.visibleCount > 1) {
                        short[] rowOffsets = this.rowOffsets;
                        short rows = this.visibleCount;
                        short x = this.x;
                        short y = this.y;
                        short width = this.width;
                        short height = this.height;
                        short firstRow = this.firstRow;
                        byte depth = this.depth;
                        short[] columnWidths = this.columnWidths;
                        if (cells != null) {
                            int lineHeight = Engine.lineHeight(cells);
                            short left = (short) (x + g.originX);
                            // computeSize takes the total height of the rows below firstRow, so
                            // the block of rows is placed vertically inside the widget's height
                            // according to depth.
                            short top = (short) (g.originY + Engine.computeSize(depth, height, (short) (lineHeight * (rows - firstRow))));
                            short rowTop = (short) (y + top);
                            // True when the whole row width fits inside the clip's left and right
                            // edges. Rows are marked fully visible only in that case.
                            boolean insideX = left >= g.anchorX && (short) (left + width - 1) <= (short) (g.anchorX + g.height - 1);
                            short clipTop = g.width;
                            short clipBottom = (short) (g.width + g.anchorY - 1);
                            short rowBottom = (short) (rowTop + height - 1);
                            // Rows above the clip top are skipped whole. For example, with
                            // lineHeight 12 and overflow 30, drawing starts two rows after
                            // firstRow.
                            int overflow = clipTop - rowTop;
                            int row = firstRow;
                            int start = rowTop;
                            if (overflow > 0) {
                                start = rowTop + overflow;
                                row = firstRow + overflow / lineHeight;
                            }
                            // Skipping can run past the last row, and then nothing is drawn.
                            if (row <= rows - 1) {
                                short bottom = rowBottom;
                                if (rowBottom > clipBottom) {
                                    bottom = clipBottom;
                                }
                                short drawY = (short) (rowTop - g.originY + (row - firstRow) * lineHeight);
                                int visibleTop = start - top;
                                int visibleBottom = bottom - top;
                                int index = row;
                                int rowStart = y + (row - firstRow) * lineHeight;
                                int rowEnd;
                                do {
                                    rowEnd = rowStart + lineHeight;
                                    // g.visible tells drawTile whether the row lies wholly inside
                                    // the clip. Partly visible rows are still drawn with it false.
                                    g.visible = insideX && rowStart >= visibleTop && rowEnd - 1 <= visibleBottom;
                                    int length = rowOffsets[index + 1] - rowOffsets[index];
                                    Engine.drawTile(g, text, (short) (x + Engine.computeOffset(depth, width, columnWidths[index])),
                                        drawY, rowOffsets[index], length, cells);
                                    drawY += lineHeight;
                                    index++;
                                    rowStart = rowEnd;
                                } while (index < rows && rowEnd <= visibleBottom);
                                // Cleared so later draws on the same Drawable do not inherit the
                                // fully-visible flag.
                                g.visible = false;
                                return;
                            }
                        }
                    } else {
                        short x = this.x;
                        short y = this.y;
                        short width = this.width;
                        short height = this.height;
                        byte depth = this.depth;
                        int length = Engine.strLength(this.baseGrid.data);
                        short firstWidth = this.columnWidths[0];
                        if (text.data[0] != 0) {
                            short left = (short) (x + g.originX);
                            short top = (short) (y + g.originY);
                            short clipLeft = g.anchorX;
                            short clipTop = g.width;
                            short clipWidth = g.height;
                            short clipHeight = g.anchorY;
                            // A fully contained line is flagged visible, a partly overlapping one
                            // is drawn with the flag false, and one outside the clip returns
                            // early.
                            boolean inside = left >= clipLeft && top >= clipTop
                                && (short) (left + width - 1) <= (short) (clipLeft + clipWidth - 1)
                                && (short) (top + height - 1) <= (short) (clipTop + clipHeight - 1);
                            if (inside) {
                                g.visible = true;
                            } else {
                                boolean overlaps = left + width >= clipLeft && top + height >= clipTop
                                    && clipLeft + clipWidth >= left && clipTop + clipHeight >= top;
                                if (!overlaps) {
                                    return;
                                }
                            }
                            int lineHeight = Engine.lineHeight(cells);
                            // The single line uses columnWidths[0] for horizontal placement and
                            // one lineHeight for vertical placement within the widget.
                            Engine.drawTile(g, text, (short) (x + Engine.computeOffset(depth, width, firstWidth)),
                                (short) (y + Engine.computeSize(depth, height, (short) lineHeight)), 0, length, cells);
                            g.visible = false;
                        }
                    }
                }
                return;
            }
            case 8: {
                Drawable image = this.clipSource;
                if (image != null) {
                    // A widget that is neither active nor visible draws the image once, cut to its
                    // own width and height, instead of tiling it.
                    if (!this.active && !this.visible) {
                        Engine.drawRegion(image, this.x, this.y, (short) 0, (short) 0, this.width, this.height, g);
                    } else {
                        short tileWidth = this.clipSource.width;
                        short tileHeight = this.clipSource.height;
                        short x = this.x;
                        short y = this.y;
                        short width = this.width;
                        short height = this.height;
                        short left = (short) (x + g.originX);
                        short top = (short) (y + g.originY);
                        short clipLeft = left;
                        short clipTop = top;
                        int clipRight = g.anchorX + g.height;
                        int right = left + width;
                        int clipBottom = g.width + g.anchorY;
                        int bottom = top + height;
                        if (g.anchorX > left) {
                            clipLeft = g.anchorX;
                        }
                        if (g.width > top) {
                            clipTop = g.width;
                        }
                        if (clipRight < right) {
                            right = clipRight;
                        }
                        if (clipBottom < bottom) {
                            bottom = clipBottom;
                        }
                        short visibleWidth = (short) (right - clipLeft);
                        short visibleHeight = (short) (bottom - clipTop);
                        // Nothing is drawn when the widget lies wholly outside the clip.
                        if (visibleWidth > 0 && visibleHeight > 0) {
                            // True only when the clip cuts neither the top nor the bottom edge.
                            // Tiles can be flagged fully visible only then.
                            boolean fullHeight = top == clipTop && (short) (top + height - 1) == (short) (clipTop + visibleHeight - 1);
                            short lastX = (short) (clipLeft + visibleWidth - 1);
                            // Whole tile columns left of the clip are skipped. For example,
                            // skipped 25 and tileWidth 10 give firstColumn 2, starting 20 pixels
                            // in.
                            int skipped = clipLeft - left;
                            int firstColumn = 0;
                            if (skipped > 0) {
                                firstColumn = skipped / tileWidth;
                            }
                            int columns = 0;
                            int columnX = left + firstColumn * tileWidth;
                            int drawY = y;
                            int startX = columnX - g.originX;
                            // Counts the columns from the first kept one until one starts past the
                            // clip's last pixel.
                            while (columnX <= lastX) {
                                columnX += tileWidth;
                                columns++;
                            }
                            short minX = (short) (clipLeft - g.originX);
                            short maxX = (short) (lastX - g.originX);
                            for (int rowOffset = 0; rowOffset < height; rowOffset += tileHeight) {
                                int drawX = startX;
                                short rowHeight;
                                // The last row is cut to the remaining height. For example, height
                                // 25 and tileHeight 10 draw rows of 10, 10 and 5.
                                if (tileHeight < (rowHeight = (short) (height - rowOffset))) {
                                    rowHeight = tileHeight;
                                }
                                short drawHeight = rowHeight;
                                int columnOffset = firstColumn * tileWidth;
                                for (int column = 0; column < columns; column++) {
                                    short columnWidth;
                                    // The last column is likewise cut to the width left over.
                                    if (tileWidth < (columnWidth = (short) (width - columnOffset))) {
                                        columnWidth = tileWidth;
                                    }
                                    short drawWidth = columnWidth;
                                    // A tile is flagged fully visible only inside a full-height
                                    // widget and when its whole width falls between minX and maxX.
                                    g.visible = fullHeight && drawX >= minX && drawX + tileWidth < maxX;
                                    Engine.drawRegion(image, (short) drawX, (short) drawY, (short) 0, (short) 0, drawWidth, drawHeight, g);
                                    drawX += tileWidth;
                                    columnOffset += drawWidth;
                                }
                                drawY += tileHeight;
                            }
                            g.visible = false;
                        }
                    }
                }
                return;
            }
            default: {
                // Translating by the position minus the scroll offsets (anchorX, offsetY) makes
                // children draw in scrolled coordinates. The matching translate at the end undoes
                // it.
                short x3 = (short) (this.x - this.anchorX);
                short y4 = (short) (this.y - this.offsetY);
                Engine.translate(x3, y4, g);
                if (this.clipToBounds) {
                    // The current clip is converted into the translated coordinates, so it can be
                    // intersected with the scroll window anchorX, offsetY, width, height.
                    short clipLeft = (short) (g.anchorX - g.originX);
                    short clipTop = (short) (g.width - g.originY);
                    short clipWidth = g.height;
                    short clipHeight = g.anchorY;
                    short left = this.anchorX;
                    short top = this.offsetY;
                    short width = this.width;
                    int clipRight = clipLeft + clipWidth;
                    int right = left + width;
                    int clipBottom = clipTop + clipHeight;
                    int bottom = top + this.height;
                    if (clipLeft > left) {
                        left = clipLeft;
                    }
                    if (clipTop > top) {
                        top = clipTop;
                    }
                    if (clipRight < right) {
                        right = clipRight;
                    }
                    if (clipBottom < bottom) {
                        bottom = clipBottom;
                    }
                    short visibleWidth = (short) (right - left);
                    short visibleHeight = (short) (bottom - top);
                    if (visibleWidth > 0 && visibleHeight > 0) {
                        Engine.setRect(left, top, visibleWidth, visibleHeight, g);
                        Engine.drawAll(g, this);
                        // The saved clip is restored so sibling drawing is not cut to this
                        // widget's window.
                        Engine.setRect(clipLeft, clipTop, clipWidth, clipHeight, g);
                    }
                } else {
                    Engine.drawAll(g, this);
                }
                Engine.translate((short) -x3, (short) -y4, g);
                return;
            }
        }
    }

    // --- Focus and input ---

    public Entity self() {
        // Finds the entity that should take input. Kind 4 hands over to activeChild while visible,
        // and kind 5 recurses into its selected child, so focus can pass down several levels.
        switch (this.kind) {
            case 4:
                return (!this.visible || this.activeChild == null) ? this : this.activeChild;
            case 5:
                return this.selected == -1 ? this : this.children[this.selected].self();
            default:
                return super.self();
        }
    }

    /**
     * Kind 4 handles soft keys, kinds 5 and 9 handle navigation, and any key they do not use falls
     * back to Entity.
     */
    public boolean onTouch(Entity child, int keyCode, int action) {
        switch (this.kind) {
            case 4:
                return handleSoftKey(child, keyCode, action);
            case 5:
            case 9:
                return handleNavigation(child, keyCode, action);
            default:
                return super.onTouch(child, keyCode, action);
        }
    }

    /**
     * Kinds 3, 6, 7 and 8 change only themselves. Other kinds also set their direct children and
     * send the -123 notice.
     */
    public void setActive(boolean active) {
        switch (this.kind) {
            case 3:
            case 6:
            case 7:
            case 8:
                super.setActive(active);
                break;
            default:
                propagateEnabled(active);
                break;
        }
    }

    // --- Input dispatch ---

    public void handleKey(int keyCode, boolean pressed, Accumulator acc) {
        switch (this.kind) {
            case 3:
                selectFrame(keyCode, pressed, acc);
                break;
            case 7:
                if (pressed && Engine.isFlipped(this.heroWidget)) {
                    int[] positions = this.positions;
                    Engine.readRegisters(positions, 1, acc);
                    // The whole part of the register, offset by count, picks the frame.
                    Engine.selectItem((positions[0] >> 16) + this.count, this);
                } else {
                    selectFrame(keyCode, pressed, acc);
                }
                break;
            default:
                Engine.applyInput(keyCode, pressed, acc, this);
                break;
        }
    }

    // --- Lifecycle views ---

    public void onShow() {
        // Kind 6 runs deactivate, which ends by calling Entity's onShow as well.
        if (this.kind == 6) {
            deactivate();
        } else {
            super.onShow();
        }
    }

    public void onUpdate() {
        if (this.kind == 6) {
            // A width change since the last layout triggers a new layout.
            if (this.active && this.laidOutWidth != this.width) {
                Engine.attach(this);
            }
        } else {
            super.onUpdate();
        }
    }

    // --- Resource lifecycle ---

    public void reset() {
        // The cursor and shadow are detached only when initChildren has run, which is what a
        // non-null cursorItem shows.
        if (hasCursor()) {
            Engine.reparent((Widget) null, (Entity) this.cursorItem);
            Engine.reparent((Widget) null, (Entity) this.shadow);
        }
        this.cursorItem = null;
        this.heroData = null;
        // Assumes the system owner is a GameMain, as the cast requires.
        Engine.unloadResource((byte) 16, (GameMain) Engine.system.owner);
    }

    /**
     * Requires loadResources to have run. heroData is null after reset, and reading loaded would
     * then throw.
     */
    public boolean hasData() {
        return this.heroData.loaded;
    }

    public void loadResources() {
        this.heroData = Engine.loadResource((byte) 16, true, (GameMain) Engine.system.owner);
    }

    // Builds the children from the loaded resource block
    public void initChildren() {
        // heroData's children are fixed by index: 0 cursor, 1 ticker, 2 to 7 part sources, 8
        // shadow, 9 to 15 frames, 16 to 47 tiles.
        this.cursorItem = (Widget) Engine.childAt(0, this.heroData);
        Entity cursor = this.cursorItem;
        // The widget takes the cursor's rectangle before the cursor is reparented under it.
        Engine.setRectOf(cursor.x, cursor.y, cursor.width, cursor.height, this);
        Engine.reparent(this, cursor);

        this.shadow = (Widget) Engine.childAt(8, this.heroData);
        Engine.reparent(this, this.shadow);
        this.ticker = (Ticker) Engine.childAt(1, this.heroData);

        Drawable source = (Drawable) Engine.childAt(2, this.heroData);
        // The sources are not in index order: child 6 feeds both parts 2 and 5, part 3 comes from
        // child 5 and part 4 from child 3.
        this.parts[0] = new Widget(this, source, 7);
        Drawable source1 = (Drawable) Engine.childAt(4, this.heroData);
        this.parts[1] = new Widget(this, source1, 7);
        Drawable source2 = (Drawable) Engine.childAt(6, this.heroData);
        this.parts[2] = new Widget(this, source2, 7);
        Drawable source3 = (Drawable) Engine.childAt(5, this.heroData);
        this.parts[3] = new Widget(this, source3, 7);
        Drawable source4 = (Drawable) Engine.childAt(6, this.heroData);
        this.parts[5] = new Widget(this, source4, 7);
        Drawable source5 = (Drawable) Engine.childAt(3, this.heroData);
        this.parts[4] = new Widget(this, source5, 7);
        Drawable source6 = (Drawable) Engine.childAt(7, this.heroData);
        this.parts[6] = new Widget(this, source6, 7);

        // Binding runs only after all seven parts exist, because parts 4 and 5 are filled out of
        // order above.
        for (int i = 0; i < 7; i++) {
            this.frames[i] = (Actor) Engine.childAt(9 + i, this.heroData);
            Engine.bindFrame(this.parts[i], 7, this.frames[i]);
        }

        for (int i = 0; i < 32; i++) {
            this.tiles[i] = (short[]) Engine.childAt(16 + i, this.heroData);
        }
        // Half the width, for example 88 for a width of 176.
        this.centerX = (short) (this.width / 2);
        // viewWidth is 16.16 fixed-point. For example, viewWidth 20 << 16 gives 10 after halving
        // and shifting, so a height of 100 leaves 90.
        this.visibleCount = (short) (this.height - (this.viewWidth / 2 >> 16));
        Engine.updateWidget(0, 0, this);
        Engine.setState((short) 10, 0, this);
    }

    public boolean hasCursor() {
        return this.cursorItem != null;
    }

    public void deactivate() {
        // Only an enabled and active widget is removed from the scene, but Entity's onShow runs in
        // every case.
        if (this.enabled && this.active) {
            Engine.removeFromScene(this);
        }
        super.onShow();
    }

    // --- Soft-key handling ---

    // Focuses this widget when key 17 arrives with one of the codes -122 to -120
    public boolean handleSoftKey(Entity child, int keyCode, int action) {
        // Only the low byte of action is compared. Code -122 passes false to setFocused, and -121
        // and -120 pass true.
        if (keyCode >= -122 && keyCode <= -120 && (byte) action == 17) {
            Engine.setFocused(keyCode != -122, this);
            return true;
        }
        return super.onTouch(child, keyCode, action);
    }

    // --- Navigation ---

    // Moves the selection with the direction keys, or selects the child whose group matches the key
    public boolean handleNavigation(Entity child, int keyCode, int action) {
        // Direction keys depend on the active flag: 15 and 16 when active, 13 and 14 otherwise.
        // Any other key gives direction 0 and goes straight to group matching.
        if (keyCode >= -122 && keyCode <= -120) {
            int direction = 0;
            byte key = (byte) action;
            if (this.active) {
                if (key == 15) {
                    direction = -1;
                } else if (key == 16) {
                    direction = 1;
                }
            } else if (key == 13) {
                direction = -1;
            } else if (key == 14) {
                direction = 1;
            }
            if (direction != 0) {
                // With no children, a direction key is consumed and nothing changes.
                if (this.count <= 0) {
                    return true;
                }
                if (this.nextNeighbor != null) {
                    Widget neighbor = direction == 1 ? this.nextNeighbor : this.previousNeighbor;
                    Engine.setFocused(keyCode != -122, neighbor);
                }
                // Only code -120 moves the selection. The other two codes stop after focusing a
                // neighbor.
                if (keyCode == -120) {
                    boolean moved;
                    if (this.kind != 9) {
                        int step = direction;
                        int start = this.selected;
                        int index = start;
                        int total = this.count;
                        boolean looping = this.looping;
                        boolean circular = this.circular;
                        // For example, with count 4, selected 3 and step 1, index 4 wraps to 0.
                        // With looping this is kept, and without it the move is cancelled and the
                        // index returns to 3. Circular keeps stepping past invisible children.
                        do {
                            index += step;
                            int unwrapped = index;
                            if (index < 0) {
                                index = total - 1;
                            }
                            if (index >= total) {
                                index = 0;
                            }
                            if (looping) {
                                // Stops once a full lap leads back to the start, so the search
                                // always ends.
                                if (index == start) {
                                    break;
                                }
                            } else if (index != unwrapped) {
                                index = start;
                                break;
                            }
                        } while (circular && !((Widget) this.children[index]).visible);
                        Engine.setSelection(index, true, this);
                        moved = true;
                    } else {
                        int step = direction;
                        int found = -1;
                        short[] offsets = new short[2];
                        Entity[] children = this.children;
                        // Going forward picks the first child whose scanRow result in offsets[1]
                        // is positive. Going backward picks the last child whose result is
                        // negative.
                        if (direction == 1) {
                            for (int i = 0; i < this.count; i++) {
                                Engine.scanRow(offsets, children[i], true, this.cursorItem);
                                if (offsets[1] > 0) {
                                    found = i;
                                    break;
                                }
                            }
                        } else {
                            for (int i = this.count - 1; i >= 0; i--) {
                                Engine.scanRow(offsets, children[i], false, this.cursorItem);
                                if (offsets[1] < 0) {
                                    found = i;
                                    break;
                                }
                            }
                        }
                        if (found >= 0) {
                            Entity item = children[found];
                            // Inside a text child, the cursor moves by one line height in the
                            // step's direction instead of being attached to the child.
                            if (item instanceof Widget && Engine.kindMatches(((Widget) item).kind, (byte) 6)) {
                                Engine.move((short) 0, (short) (step * Engine.lineHeight(((Widget) children[found]).cells)), this.cursorItem);
                            } else {
                                Engine.attachToFocus(children[found], step == 1, this.cursorItem);
                            }
                            Engine.setCurrentScene(this);
                            moved = true;
                        } else {
                            // When no row is found, the key falls through. Group matching skips
                            // kind 9, so the key ends at Entity.
                            moved = false;
                        }
                    }
                    if (moved) {
                        return true;
                    }
                }
            }
            boolean handled = false;
            if (this.kind != 9) {
                for (int i = 0; i < this.count; i++) {
                    Widget item = (Widget) this.children[i];
                    // Picks the first child whose groupId equals the key byte, skipping invisible
                    // children only when circular is set.
                    if (!item.visible && this.circular || key != item.groupId) {
                        continue;
                    }
                    Engine.setSelection(i, true, this);
                    Engine.setFocused(keyCode != -122, item);
                    handled = true;
                    break;
                }
            }
            if (handled) {
                return true;
            }
            return super.onTouch(child, keyCode, action);
        }
        return super.onTouch(child, keyCode, action);
    }

    // --- Helpers ---

    // For key 7, reads the selection from the accumulator or stores the current one into it
    public void selectFrame(int keyCode, boolean pressed, Accumulator acc) {
        // Only key 7 is handled here; other keys go to applyInput.
        if (keyCode == 7) {
            if (pressed) {
                int[] positions = this.positions;
                Engine.readRegisters(positions, 1, acc);
                Engine.selectItem(positions[0] >> 16, this);
            } else {
                // The index is stored as 16.16 in coefficient 4. For example, selection 3 becomes
                // 196608.
                int value = this.selected << 16;
                int[] values = Engine.newIntArray(1);
                values[0] = value;
                for (int i = 0; i < 1; i++) {
                    acc.coefficients[4 + i] = values[i];
                }
            }
            return;
        }
        Engine.applyInput(keyCode, pressed, acc, this);
    }

    // Applies the state to this widget and every child, then sends -123
    public void propagateEnabled(boolean enabled) {
        // Only direct children are walked through the sibling chain. Child widgets of propagating
        // kinds then reach their own children.
        super.setActive(enabled);
        for (Entity child = this.firstChild; child != null; child = child.nextSibling) {
            child.setActive(enabled);
        }
        // The -123 notice carries 1 for enabled and 0 for disabled.
        int flag = enabled ? 1 : 0;
        Engine.notifyChain(this, -123, flag, this);
    }
}
