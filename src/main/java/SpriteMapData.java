/*
 * Loads fixed-size sprite, animation and map tables from two resource streams into static arrays,
 * builds section, link, anchor and spawn data in GameData, and draws sprites, groups, animation
 * frames and text through a SpriteSheet. Variable-length records are stored flat: each list is
 * addressed by a start-offset array with one extra trailing entry, so the entries of item n run
 * from start[n] up to start[n + 1]. The drawing routines read tables that loadData fills, so it
 * has to run first. loadMap must load all six tile grids before buildLayers, which sizes the
 * GameData arrays that buildLayer then fills for one layer. All state is static and shared,
 * including the scratch rectangle that intersect returns.
 */
import java.io.DataInputStream;

/**
 * Sprite, animation and map data tables, with the routines that load them
 * from resources and draw sprites, sprite groups, animations and text.
 */
public final class SpriteMapData {

    /**
     * Width and height of each of the 146 sprite images, indexed by sprite id; read last in
     * loadData and used to place and mirror pieces when drawing.
     */
    public static final short[] spriteWidths  = new short[146];
    public static final short[] spriteHeights = new short[146];
    public static final short[] groupX     = new short[23];
    public static final short[] groupY     = new short[23];
    /**
     * Start offsets into the group entry tables, one per group plus a trailing total, so group g
     * owns entries groupStart[g] up to groupStart[g + 1]; at most 118 entries fit.
     */
    public static final short[] groupStart = new short[24];
    public static final byte[]  groupKind    = new byte[118];
    public static final short[] groupSprite  = new short[118];
    public static final byte[]  groupDx      = new byte[118];
    public static final byte[]  groupDy      = new byte[118];
    public static final byte[]  groupFlags   = new byte[118];
    /**
     * Per-sequence box fields read from x.dat; frameWidth and frameHeight are the box that
     * drawAnimFrame mirrors a frame across.
     */
    public static final short[] seqBoxX    = new short[41];
    public static final short[] frameWidth = new short[41];
    public static final short[] frameHeight = new short[41];
    /**
     * Offset of each sequence's first frame in the per-frame tables, plus a trailing total, so
     * sequence s has seqStart[s + 1] - seqStart[s] frames.
     */
    public static final short[] seqStart   = new short[42];
    /**
     * Per-frame start offsets into the sub tables (frameStart) and the part tables (partStart);
     * index 137 holds the totals so the last frame's range is closed.
     */
    public static final short[] frameStart = new short[138];
    public static final short[] partStart  = new short[138];
    /**
     * Number of advanceAnim calls a frame stays on before the sequence moves.
     */
    public static final byte[]  frameTicks = new byte[137];
    /**
     * Part records read for each frame next to the sub pieces; drawAnimFrame draws from the sub
     * tables.
     */
    public static final byte[]  partKind    = new byte[101];
    public static final byte[]  partDx      = new byte[101];
    public static final byte[]  partDy      = new byte[101];
    public static final byte[]  partFlags   = new byte[101];
    /**
     * Per-sequence anchor point subtracted from every piece, so the x, y given to drawAnimFrame is
     * where this point lands; it is mirrored with the frame when flipMode is 1 or 2.
     */
    public static final short[] originX     = new short[41];
    public static final short[] originY     = new short[41];
    /**
     * Drawn pieces of every frame: sprite id, offset inside the frame box, and a transform value
     * XORed with flipMode at draw time.
     */
    public static final byte[]  subKind    = new byte[474];
    public static final short[] subSprite = new short[474];
    public static final byte[]  subDx      = new byte[474];
    public static final byte[]  subDy      = new byte[474];
    public static final byte[]  subFlags   = new byte[474];
    /**
     * Ticks counted so far on the current frame of each sequence; kept between advanceAnim calls
     * and not cleared by resetAnim.
     */
    private static int[] animTicks = new int[41];
    /**
     * Current frame of each sequence, counted from its seqStart entry, and whether a non-looping
     * sequence has reached its end, after which advanceAnim does nothing.
     */
    public static final int[] animIndex = new int[41];
    public static final boolean[] animDone = new boolean[41];
    /**
     * Whether each sequence wraps around; the static block sets every one to true except 6, 7, 8,
     * 9 and 11.
     */
    public static final boolean[] animLoop = new boolean[41];

    /**
     * Clip window {x, y, width, height} that drawAnimFrame uses when useClip is true; callers set
     * it before drawing.
     */
    public static int[] clipRect = new int[4];

    /**
     * 91 entries, index 0 to 90, rising from 0 to 1024; tangentTable is built from the ratio of
     * entries i and 90 - i.
     */
    public static final int[] sineTable = {
        0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177,
        195, 212, 230, 247, 265, 282, 299, 316, 333, 350,
        366, 383, 400, 416, 432, 448, 464, 480, 496, 511,
        527, 542, 557, 572, 587, 601, 616, 630, 644, 658,
        671, 685, 698, 711, 724, 736, 748, 760, 772, 784,
        795, 806, 817, 828, 838, 848, 858, 868, 877, 886,
        895, 904, 912, 920, 928, 935, 942, 949, 955, 962,
        968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008,
        1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
    };
    /**
     * Fixed-point ratios with 15 fraction bits, filled by the static block for indices 0 to 89.
     */
    public static final int[] tangentTable = new int[90];

    /**
     * Per-cell start offsets into the sprite-entry tables and the data-entry tables, each with a
     * trailing entry at index 224.
     */
    public static final short[] cellStart     = new short[225];
    public static final short[] cellDataStart = new short[225];
    /**
     * Sprite entries of the 224 map cells; buildLayer and spreadCells read cellOp, cellOffsetX and
     * cellOffsetY at the cell id itself.
     */
    public static final byte[]  cellSprite  = new byte[224];
    public static final byte[]  cellOp      = new byte[224];
    public static final byte[]  cellOffsetX = new byte[224];
    public static final byte[]  cellOffsetY = new byte[224];
    /**
     * Set when the cell's first byte in x.map is 1.
     */
    public static final boolean[] cellSolid = new boolean[224];
    /**
     * Data entries: cellKind selects what a cell marks (0 section break, 1 link, 2 anchor, 5 spawn
     * in the layer builders) and cellTarget holds the ids it refers to; a link reads the targets
     * of three consecutive entries.
     */
    public static final byte[]  cellKind   = new byte[339];
    public static final byte[]  cellTarget = new byte[339];

    /**
     * For each layer, the first slot and the number of slots it uses in tileKind, tileFlag and
     * tileSprite.
     */
    public static final short[] layerStart = new short[3];
    public static final byte[] layerCount = new byte[3];
    public static final byte[] tileKind = new byte[6];
    public static final boolean[] tileFlag = new boolean[6];
    public static final short[] tileSprite = new short[6];
    /**
     * These three are indexed by the spriteId read for a tile code, not by slot; a grid holds one
     * byte per cell in row-major order, -1 for empty, otherwise an index into that code table.
     */
    public static final short[][] tileSpriteCodes = new short[6][];
    public static final byte[][] tileCodeKinds = new byte[6][];
    public static final byte[][] tileGrid = new byte[6][];
    /**
     * Per-layer header fields; layerCols times layerRows sizes each grid, and cellWidth and
     * cellHeight turn grid positions into pixels.
     */
    public static final byte[] layerType = new byte[3];
    public static final short[] layerCols = new short[3];
    public static final short[] layerRows = new short[3];
    public static final short[] cellWidth = new short[3];
    public static final short[] cellHeight = new short[3];
    public static final byte[] layerMode = new byte[3];
    public static final short[] layerParam = new short[3];

    /**
     * Single shared result buffer for intersect; each call overwrites it.
     */
    public static int[] scratchRect = new int[4];

    static {
        for (int i = 0; i < 41; i++) {
            animLoop[i] = true;
        }
        animLoop[7] = false;
        animLoop[8] = false;
        animLoop[9] = false;
        animLoop[6] = false;
        animLoop[11] = false;

        // For i = 45 both entries are 724, giving (724 << 15) / 724 = 32768. The loop stops at 89,
        // so the divisor is never sineTable[0], which is 0.
        for (int i = 0; i < tangentTable.length; i++) {
            tangentTable[i] = (sineTable[i] << 15) / sineTable[90 - i];
        }
    }

    /**
     * Loads sprite and animation metadata from resource.
     */
    public static void loadData() {
        // The stream is read in one fixed order: 23 groups, then 41 sequences with their frames,
        // parts and sub pieces, then 146 widths and 146 heights; counts stored in the file decide
        // how far each position counter advances.
        DataInputStream dis = OptionStore.openResource("/x.dat");
        // Any exception, including running past a table's end, ends loading silently with the
        // tables filled up to that point.
        try {
            // Running write positions: each record list is appended right after the previous one.
            short partPos = 0;
            short spritePos = 0;

            // Load animation groups
            for (int g = 0; g < 23; g++) {
                groupX[g] = dis.readShort();
                groupY[g] = dis.readShort();
                // A group's entries start where the previous group's ended; counts 3 and 2 give
                // groupStart 0, 3, 5.
                groupStart[g] = spritePos;

                short cellCount = dis.readShort();
                for (int c = 0; c < cellCount; c++) {
                    groupKind[spritePos + c]   = dis.readByte();
                    groupSprite[spritePos + c] = dis.readShort();
                    groupDx[spritePos + c]     = dis.readByte();
                    groupDy[spritePos + c]     = dis.readByte();
                    groupFlags[spritePos + c]  = dis.readByte();
                }
                spritePos += cellCount;
            }
            // Trailing entry closes the last group's range.
            groupStart[23] = spritePos;

            short framePos = 0;
            short subPos   = 0;
            for (int seq = 0; seq < 41; seq++) {
                seqBoxX[seq]     = dis.readShort();
                frameWidth[seq]  = dis.readShort();
                frameHeight[seq] = dis.readShort();
                originX[seq]     = dis.readShort();
                originY[seq]     = dis.readShort();

                short frameCount = dis.readShort();
                seqStart[seq] = framePos;
                for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                    frameTicks[framePos + frameIdx] = dis.readByte();
                    // Part and sub offsets are recorded for the frame before its records are read,
                    // giving the same start-offset layout one level deeper.
                    partStart[framePos + frameIdx] = partPos;

                    short partCount = dis.readShort();
                    for (int fc = 0; fc < partCount; fc++) {
                        partKind[partPos + fc]  = dis.readByte();
                        partDx[partPos + fc]    = dis.readByte();
                        partDy[partPos + fc]    = dis.readByte();
                        partFlags[partPos + fc] = dis.readByte();
                    }
                    partPos += partCount;

                    short subCount = dis.readShort();
                    frameStart[framePos + frameIdx] = subPos;
                    for (int fs = 0; fs < subCount; fs++) {
                        subKind[subPos + fs]   = dis.readByte();
                        subSprite[subPos + fs] = dis.readShort();
                        subDx[subPos + fs]     = dis.readByte();
                        subDy[subPos + fs]     = dis.readByte();
                        subFlags[subPos + fs]  = dis.readByte();
                    }
                    subPos += subCount;
                }
                framePos += frameCount;
            }
            // Sentinels after the last sequence and last frame; advanceAnim reads seqStart[seq +
            // 1] and drawAnimFrame reads frameStart[base + frame + 1], which need them for the
            // final item.
            seqStart[41]   = framePos;
            frameStart[137] = subPos;
            partStart[137]  = partPos;

            for (int ix = 0; ix < 146; ix++) {
                spriteWidths[ix] = dis.readShort();
            }
            for (int ix = 0; ix < 146; ix++) {
                spriteHeights[ix] = dis.readShort();
            }
            dis.close();
        } catch (Exception ignored) {}
    }

    /**
     * Restarts a sequence at frame 0 and lets advanceAnim run it again.
     */
    public static void resetAnim(int seq) {
        animIndex[seq] = 0;
        animDone[seq] = false;
    }

    private static void markAnimDone(int seq) {
        animDone[seq] = true;
    }

    /**
     * Each call adds one tick; once the count reaches the current frame's duration it subtracts
     * the duration and steps one frame forward, or backward when reverse is set. Example: duration
     * 3 and tick 2 becomes 3, so tick drops to 0 and the frame moves. Looping sequences wrap;
     * others call markAnimDone on reaching the end frame and stay on it.
     */
    public static void advanceAnim(int seq, boolean reverse) {
        if (animDone[seq]) {
            return;
        }
        int frame = animIndex[seq];
        int tick = animTicks[seq];
        int base = seqStart[seq];
        // The frame count comes from the next sequence's start, which is why seqStart has a
        // trailing entry.
        int totalFrames = seqStart[seq + 1] - base;
        // The duration is taken from the frame being left, before it changes.
        int duration = frameTicks[base + frame];
        tick++;
        if (reverse) {
            if (tick >= duration) {
                tick -= duration;
                if (animLoop[seq]) {
                    // Adding totalFrames keeps the remainder non-negative: with 5 frames, frame 0
                    // goes to (0 - 1 + 5) % 5 = 4.
                    frame = (frame - 1 + totalFrames) % totalFrames;
                } else if (frame <= 0) {
                    markAnimDone(seq);
                } else {
                    frame--;
                }
            }
        } else if (tick >= duration) {
            tick -= duration;
            if (animLoop[seq]) {
                frame = (frame + 1) % totalFrames;
            } else if (frame >= totalFrames - 1) {
                markAnimDone(seq);
            } else {
                frame++;
            }
        }
        animIndex[seq] = frame;
        animTicks[seq] = tick;
    }

    /**
     * Draws whichever frame advanceAnim last selected.
     */
    public static void drawAnim(SpriteSheet img, int seq, int x, int y, int flipMode, boolean useClip) {
        drawAnimFrame(img, seq, animIndex[seq], x, y, flipMode, useClip);
    }

    /**
     * Mirroring works on the whole frame box: for flipMode 1 the origin and every piece are
     * reflected across the frame width, for 2 across its height. Example: fw 20 turns origX 5 into
     * 14; a piece at dx 2 with width 6 moves to 20 - 2 - 6 = 12, and 12 - 14 + x is its screen
     * position.
     */
    public static void drawAnimFrame(SpriteSheet img, int seq, int frame, int x, int y, int flipMode, boolean useClip) {
        int fw = frameWidth[seq];
        int fh = frameHeight[seq];
        int origX = originX[seq];
        int origY = originY[seq];
        if (flipMode == 1) {
            origX = fw - origX - 1;
        } else if (flipMode == 2) {
            origY = fh - origY - 1;
        }
        int base = seqStart[seq];
        // This frame's pieces run up to the start offset of the next frame.
        int subStart = frameStart[base + frame];
        int subEnd = frameStart[base + frame + 1];
        int drawX = 0;
        int drawY = 0;
        for (int c = subStart; c < subEnd; c++) {
            int spr = subSprite[c];
            int w = spriteWidths[spr];
            int h = spriteHeights[spr];
            if (flipMode == 0) {
                drawX = subDx[c];
                drawY = subDy[c];
            } else if (flipMode == 1) {
                drawX = fw - subDx[c] - w;
                drawY = subDy[c];
            } else if (flipMode == 2) {
                drawX = subDx[c];
                drawY = fh - subDy[c] - h;
            }
            drawX -= origX;
            drawY -= origY;
            drawX += x;
            drawY += y;
            if (useClip) {
                // The XOR joins the piece's own transform with the frame's flip, so a piece stored
                // with transform 1 and drawn with flipMode 1 comes out unmirrored. The offset
                // passed is relative to the clip window and is itself mirrored inside it for
                // results 1 and 2; any other result draws nothing on this path.
                switch (subFlags[c] ^ flipMode) {
                    case 0:
                        img.drawRegionFrame(spr, clipRect[0], clipRect[1], clipRect[2], clipRect[3], drawX - clipRect[0], drawY - clipRect[1], subFlags[c] ^ flipMode);
                        break;
                    case 1:
                        img.drawRegionFrame(spr, clipRect[0], clipRect[1], clipRect[2], clipRect[3], clipRect[2] - (drawX - clipRect[0]) - w, drawY - clipRect[1], subFlags[c] ^ flipMode);
                        break;
                    case 2:
                        img.drawRegionFrame(spr, clipRect[0], clipRect[1], clipRect[2], clipRect[3], drawX - clipRect[0], clipRect[3] - (drawY - clipRect[1]) - h, subFlags[c] ^ flipMode);
                        break;
                }
            } else {
                // Without clipping the combined transform goes straight to the sprite sheet at the
                // screen position.
                img.drawImagePreservingClip(spr, drawX, drawY, subFlags[c] ^ flipMode);
            }
        }
    }

    /**
     * Draws an animation group with transformations.
     */
    private static void drawGroup(SpriteSheet img, int group, int x, int y) {
        // The group's entries lie between its start offset and the next group's.
        int spriteStart = groupStart[group];
        int spriteEnd = groupStart[group + 1];
        for (int i = spriteStart; i < spriteEnd; i++) {
            int posX = groupDx[i];
            posX += x;
            int posY = groupDy[i];
            posY += y;
            // Only kind 0 entries are drawn; entries of any other kind are passed over.
            switch (groupKind[i]) {
                case 0:
                    int width = spriteWidths[groupSprite[i]];
                    int height = spriteHeights[groupSprite[i]];
                    // A nonzero flag draws the sprite through a region of its own size with that
                    // transform; otherwise the clip is narrowed to the sprite and left that way,
                    // which drawOp then resets.
                    if (groupFlags[i] != 0) {
                        img.drawRegionFrame(groupSprite[i], posX, posY, width, height, 0, 0, groupFlags[i]);
                    } else {
                        img.setClip(posX, posY, width, height);
                        img.drawImage(groupSprite[i], posX, posY);
                    }
                    break;
            }
        }
    }

    /**
     * Loads level map data.
     * @param mapIndex Level index (-1 for all)
     */
    public static void loadMap(int mapIndex, boolean loadAll) {
        DataInputStream dis = OptionStore.openResource("/x.map");
        try {
            // Header: an unused value, the size of the cell table and the size of each layer block
            dis.readInt();
            // Byte sizes of the cell table and of the three layer blocks, used only to skip blocks
            // that are not wanted.
            int cellTableSize = dis.readInt();
            int[] floorSizes = new int[3];
            for (int i1 = 0; i1 < 3; i1++) {
                floorSizes[i1] = dis.readInt();
            }
            if (!loadAll) {
                dis.skip(cellTableSize);
            } else {
                // For each of 224 cells: a solid byte, a counted list of 4-byte sprite entries and
                // a counted list of 2-byte data entries, appended to shared tables with their
                // start offsets recorded first.
                short cell = 0;
                short totalCellDataCount = 0;
                for (int cellIdx = 0; cellIdx < 224; cellIdx++) {
                    cellSolid[cellIdx] = dis.readByte() == 1;
                    cellStart[cellIdx] = cell;
                    cellDataStart[cellIdx] = totalCellDataCount;
                    int sprC = dis.readShort();
                    for (int i1 = 0; i1 < sprC; i1++) {
                        cellSprite[cell + i1] = dis.readByte();
                        cellOp[cell + i1] = dis.readByte();
                        cellOffsetX[cell + i1] = dis.readByte();
                        cellOffsetY[cell + i1] = dis.readByte();
                    }
                    cell += sprC;
                    int cellDataCount = dis.readShort();
                    for (int i1 = 0; i1 < cellDataCount; i1++) {
                        cellKind[totalCellDataCount + i1] = dis.readByte();
                        cellTarget[totalCellDataCount + i1] = dis.readByte();
                    }
                    totalCellDataCount += cellDataCount;
                }
                // The closing entries are written as the table sizes, not the running totals, so
                // the file's lists must fill cellSprite and cellKind exactly for the last cell's
                // range to match its data.
                cellDataStart[224] = 339;
                cellStart[224] = 224;
            }
            // Slot counter for tileKind, tileFlag and tileSprite; skipped layers do not advance
            // it, so a layer loaded on its own gets slots from 0.
            short globalSpriteCodeStart = 0;
            for (int mi = 0; mi < 3; mi++) {
                if (mapIndex != -1 && mapIndex != mi) {
                    dis.skip(floorSizes[mi]);
                    continue;
                }
                layerType[mi] = dis.readByte();
                layerCols[mi] = dis.readShort();
                layerRows[mi] = dis.readShort();
                cellWidth[mi] = dis.readShort();
                cellHeight[mi] = dis.readShort();
                layerMode[mi] = dis.readByte();
                layerParam[mi] = dis.readShort();
                // Every grid in this layer has one byte per cell, columns times rows.
                int cellTotal = layerCols[mi] * layerRows[mi];
                layerStart[mi] = globalSpriteCodeStart;
                short codeCount = dis.readShort();
                layerCount[mi] = (byte) codeCount;
                for (int i = 0; i < codeCount; i++) {
                    byte spriteType = dis.readByte();
                    tileKind[globalSpriteCodeStart + i] = spriteType;
                    boolean hasGrid = dis.readByte() == 1;
                    tileFlag[globalSpriteCodeStart + i] = hasGrid;
                    short spriteId = dis.readShort();
                    tileSprite[globalSpriteCodeStart + i] = spriteId;
                    // Only a type 0 code with the grid flag set carries a code table and a grid,
                    // both stored under its spriteId.
                    if (spriteType == 0 && hasGrid) {
                        short entryCount = dis.readShort();
                        tileCodeKinds[spriteId] = new byte[entryCount];
                        tileSpriteCodes[spriteId] = new short[entryCount];
                        for (int iz = 0; iz < entryCount; iz++) {
                            tileCodeKinds[spriteId][iz] = dis.readByte();
                            tileSpriteCodes[spriteId][iz] = dis.readShort();
                        }
                        // Run-length encoded grid: negative = run of empty cells,
                        // positive = one cell holding value - 1, zero = run length and value follow
                        int k = 0;
                        tileGrid[spriteId] = new byte[cellTotal];
                        // Example: bytes -3, 5, 0, 4, 2 decode to -1, -1, -1, 4, 1, 1, 1, 1.
                        // Decoding stops once k reaches cellTotal, so the runs must add up to the
                        // grid size exactly.
                        do {
                            byte b = dis.readByte();
                            if (b < 0) {
                                int run = -b;
                                for (int iz = 0; iz < run; iz++) {
                                    tileGrid[spriteId][k] = -1;
                                    k++;
                                }
                            } else if (b > 0) {
                                tileGrid[spriteId][k] = (byte) (b - 1);
                                k++;
                            } else {
                                b = dis.readByte();
                                byte spr = (byte) (dis.readByte() - 1);
                                for (int iz = 0; iz < b; iz++) {
                                    tileGrid[spriteId][k] = spr;
                                    k++;
                                }
                            }
                        } while (k < cellTotal);
                    }
                }
                globalSpriteCodeStart += codeCount;
                // When one layer was requested, reading stops after it and later blocks stay
                // unread.
                if (mi == mapIndex) {
                    break;
                }
            }
            dis.close();
        } catch (Exception ignored) {}
    }

    /**
     * Counts, for every grid cell whose code kind is 9 and that has data, the kind of that cell's
     * first data entry: grids 0 and 1 add to slot 0, 2 and 3 to slot 1, 4 and 5 to slot 2, while
     * anchors are counted once across all. It then allocates the GameData arrays at those totals
     * and builds prefix offsets: section counts 3, 4, 2 give sectionOffsets 0, 3, 7. Every
     * tileGrid entry must be non-null, since each grid's length is read.
     */
    public static final void buildLayers() {
        GameData.resetSlots();
        for (int i1 = 0; i1 < 6; i1++) {
            byte[] grid = tileGrid[i1];
            for (int iz = 0; iz < grid.length; iz++) {
                byte code = grid[iz];
                if (code != -1 && tileCodeKinds[i1][code] == 9) {
                    short cell = tileSpriteCodes[i1][code];
                    // Equal start offsets mean the cell has no data entries, so it is not counted.
                    if (cellDataStart[cell] < cellDataStart[cell + 1]) {
                        switch (cellKind[cellDataStart[cell]]) {
                            case 0:
                                GameData.sectionCounts[i1 / 2]++;
                                break;
                            case 1:
                                GameData.linkCounts[i1 / 2]++;
                                break;
                            case 2:
                                GameData.anchorCount++;
                                break;
                            case 5:
                                GameData.spawnCounts[i1 / 2]++;
                                break;
                        }
                    }
                }
            }
        }
        int linkTotal = GameData.linkCounts[0] + GameData.linkCounts[1] + GameData.linkCounts[2];
        int sectionTotal = GameData.sectionCounts[0] + GameData.sectionCounts[1] + GameData.sectionCounts[2];
        int spawnTotal = GameData.spawnCounts[0] + GameData.spawnCounts[1] + GameData.spawnCounts[2];
        GameData.linkFlags = new boolean[linkTotal];
        GameData.anchorX = new short[GameData.anchorCount];
        GameData.anchorY = new short[GameData.anchorCount];
        GameData.anchorSection = new byte[GameData.anchorCount];
        GameData.linkValues = new byte[linkTotal];
        GameData.linkCells = new short[linkTotal];
        GameData.sectionData = new int[sectionTotal];
        GameData.sectionX = new short[sectionTotal];
        GameData.sectionY = new short[sectionTotal];
        GameData.sectionOffsets[0] = 0;
        GameData.sectionOffsets[1] = (short) GameData.sectionCounts[0];
        GameData.sectionOffsets[2] = (short) GameData.sectionCounts[0];
        GameData.sectionOffsets[2] += GameData.sectionCounts[1];
        GameData.spawnOffsets[0] = 0;
        GameData.spawnOffsets[1] = GameData.spawnCounts[0];
        GameData.spawnOffsets[2] = GameData.spawnCounts[0];
        GameData.spawnOffsets[2] += GameData.spawnCounts[1];
        // spawnOffsets carries a fourth, closing entry equal to the total.
        GameData.spawnOffsets[3] = spawnTotal;
        GameData.spawnFlags = new boolean[spawnTotal];
    }

    /**
     * Splits the layer's columns into sections at kind 0 markers, then walks each section's
     * columns and rows to record links, anchor positions and spawn points measured from the
     * section's left edge, and finally lays the sections out relative to each other. buildLayers
     * must have sized the shared arrays first. Any exception is printed and the arrays keep
     * whatever was filled.
     */
    public static final void buildLayer(int mapIndex) {
        try {
            GameData.sectionWidths = new short[GameData.sectionCounts[mapIndex]];
            GameData.sectionColumns = new short[GameData.sectionCounts[mapIndex]];
            GameData.sectionLinkStart = new byte[GameData.sectionCounts[mapIndex] + 1];
            GameData.sectionSpawnStart = new byte[GameData.sectionCounts[mapIndex] + 1];
            GameData.spawnX = new int[GameData.spawnCounts[mapIndex]];
            GameData.spawnY = new int[GameData.spawnCounts[mapIndex]];
            GameData.spawnHomeX = new int[GameData.spawnCounts[mapIndex]];
            GameData.spawnHomeY = new int[GameData.spawnCounts[mapIndex]];
            GameData.spawnStates = new byte[GameData.spawnCounts[mapIndex]];
            // Section 0 starts at column 0, the zero of the freshly allocated sectionColumns, so
            // counting starts at 1.
            int section = 1;
            for (int i1 = layerStart[mapIndex]; i1 < layerStart[mapIndex] + layerCount[mapIndex]; i1++) {
                // Only row 0 is scanned here, since i2 stays below the column count, and column 0
                // is skipped. Example: 30 columns, cellWidth 16, markers at 10 and 20 with 3
                // sections: width[0] = 160, width[1] = 160, and on reaching the last section
                // width[2] = (30 - 20) * 16 = 160.
                for (short i2 = 1; i2 < layerCols[mapIndex]; i2++) {
                    byte code = tileGrid[i1][i2];
                    if (code != -1 && tileCodeKinds[i1][code] == 9) {
                        short cell = tileSpriteCodes[i1][code];
                        for (int iz = cellDataStart[cell]; iz < cellDataStart[cell + 1]; iz++) {
                            if (cellKind[iz] == 0) {
                                GameData.sectionWidths[section - 1] = (short) ((i2 - GameData.sectionColumns[section - 1]) * cellWidth[mapIndex]);
                                GameData.sectionColumns[section] = i2;
                                section++;
                                if (section == GameData.sectionCounts[mapIndex]) {
                                    GameData.sectionWidths[section - 1] = (short) ((layerCols[mapIndex] - i2) * cellWidth[mapIndex]);
                                }
                            }
                        }
                    }
                }

                // The spawn and link counters restart for each grid of the layer; link starts are
                // recorded only for even-numbered grids, while spawn starts are rewritten by every
                // grid.
                byte spawnIndex = 0;
                byte linkIndex = 0;
                for (byte i3 = 0; i3 < GameData.sectionCounts[mapIndex]; i3++) {
                    GameData.sectionSpawnStart[i3] = spawnIndex;
                    if (i1 % 2 == 0) {
                        GameData.sectionLinkStart[i3] = linkIndex;
                    }
                    // Column j counts from the section's first column; the grid is read row-major
                    // at j + sectionColumns + row * layerCols.
                    for (int j = 0; j < GameData.sectionWidths[i3] / cellWidth[mapIndex]; j++) {
                        for (int row = 0; row < layerRows[mapIndex]; row++) {
                            byte code = tileGrid[i1][j + GameData.sectionColumns[i3] + (row * layerCols[mapIndex])];
                            if (code != -1 && tileCodeKinds[i1][code] == 9) {
                                short cell = tileSpriteCodes[i1][code];
                                if (cellDataStart[cell] < cellDataStart[cell + 1]) {
                                    switch (cellKind[cellDataStart[cell]]) {
                                        case 1:
                                            GameData.linkCells[linkIndex] = cell;
                                            // The link's first target selects the linkValues slot,
                                            // and the target two entries on is stored there.
                                            GameData.linkValues[cellTarget[cellDataStart[cell]]] = cellTarget[cellDataStart[cell] + 2];
                                            linkIndex++;
                                            break;
                                        case 2:
                                            byte anchor = cellTarget[cellDataStart[cell]];
                                            GameData.anchorSection[anchor] = i3;
                                            // Anchor and spawn positions are pixels from the
                                            // section's left edge and the layer's top, plus the
                                            // cell's offset.
                                            GameData.anchorX[anchor] = (short) ((j * cellWidth[mapIndex]) + cellOffsetX[cell]);
                                            GameData.anchorY[anchor] = (short) ((row * cellHeight[mapIndex]) + cellOffsetY[cell]);
                                            break;
                                        case 5:
                                            GameData.spawnX[spawnIndex] = (short) ((j * cellWidth[mapIndex]) + cellOffsetX[cell]);
                                            GameData.spawnY[spawnIndex] = (short) ((row * cellHeight[mapIndex]) + cellOffsetY[cell]);
                                            GameData.spawnHomeX[spawnIndex] = GameData.spawnX[spawnIndex];
                                            GameData.spawnHomeY[spawnIndex] = GameData.spawnY[spawnIndex];
                                            spawnIndex++;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Closing entries so the last section's spawn and link ranges end at the layer
                // totals.
                GameData.sectionSpawnStart[GameData.sectionCounts[mapIndex]] = (byte) GameData.spawnCounts[mapIndex];
                GameData.sectionLinkStart[GameData.sectionCounts[mapIndex]] = (byte) GameData.linkCounts[mapIndex];
            }
            // Placement needs the link and anchor tables just filled.
            initCellBounds(mapIndex);
        } catch (Exception e) {
            System.err.println("Postprocess Map exception");
            e.printStackTrace();
        }
    }

    /**
     * Marks the layer's first section at (-1, -1) so spreadCells treats it as placed, lays the
     * others out from it, then records the minimum and maximum corners over all sections and which
     * section gives each. Each section's height is taken as a fixed 5. The minimums start at 0 and
     * the maximums at -2, so a minimum never exceeds 0 and a maximum never falls below -2.
     */
    private static void initCellBounds(int layerIndex) {
        GameData.sectionX[GameData.sectionOffsets[layerIndex]] = -1;
        GameData.sectionY[GameData.sectionOffsets[layerIndex]] = -1;
        spreadCells(0, layerIndex);
        GameData.minSectionX = 0;
        GameData.minSectionY = 0;
        GameData.maxSectionX = -2;
        GameData.maxSectionY = -2;
        for (byte i = 0; i < GameData.sectionCounts[layerIndex]; i++) {
            if (GameData.sectionX[GameData.sectionOffsets[layerIndex] + i] < GameData.minSectionX) {
                GameData.minSectionX = GameData.sectionX[GameData.sectionOffsets[layerIndex] + i];
                GameData.minXSection = i;
            }
            if (GameData.sectionX[GameData.sectionOffsets[layerIndex] + i] + GameData.sectionWidths[i] > GameData.maxSectionX) {
                GameData.maxSectionX = (short) (GameData.sectionX[GameData.sectionOffsets[layerIndex] + i] + GameData.sectionWidths[i]);
                GameData.maxXSection = i;
            }
            if (GameData.sectionY[GameData.sectionOffsets[layerIndex] + i] < GameData.minSectionY) {
                GameData.minSectionY = GameData.sectionY[GameData.sectionOffsets[layerIndex] + i];
                GameData.minYSection = i;
            }
            if (GameData.sectionY[GameData.sectionOffsets[layerIndex] + i] + 5 > GameData.maxSectionY) {
                GameData.maxSectionY = (short) (GameData.sectionY[GameData.sectionOffsets[layerIndex] + i] + 5);
                GameData.maxYSection = i;
            }
        }
    }

    /**
     * Depth-first placement from section s: for each link stored for s, the section holding the
     * destination anchor is set so the source and destination anchors line up in x, then the
     * link's cellOp adjusts it, and the walk continues from that section. A section still at (0,
     * 0) counts as unplaced; placed sections are not moved again. Example: s at x -1, fromX 100
     * and toX 20 put dest at -1 + 100 - 20 = 79.
     */
    private static void spreadCells(int s, int layerIndex) {
        for (int i = GameData.sectionLinkStart[s]; i < GameData.sectionLinkStart[s + 1]; i++) {
            short cell = GameData.linkCells[i];
            byte from = cellTarget[cellDataStart[cell]];
            byte to = cellTarget[cellDataStart[cell] + 1];
            byte dest = GameData.anchorSection[to];
            // Links whose source anchor id is 24, 25, 56 or 57 are passed over.
            if (from != 57 && from != 25 && from != 24 && from != 56 && GameData.sectionX[GameData.sectionOffsets[layerIndex] + dest] == 0 && GameData.sectionY[GameData.sectionOffsets[layerIndex] + dest] == 0) {
                short fromX = GameData.anchorX[from];
                short toX = GameData.anchorX[to];

                GameData.sectionX[GameData.sectionOffsets[layerIndex] + dest] = (short) (GameData.sectionX[GameData.sectionOffsets[layerIndex] + s] + fromX - toX);

                // cellOp 15 and 18 set the destination's y to 5 more or 5 less than s; 17 and 16
                // instead set it against the right or left edge of s at the same y; any other
                // value leaves y at 0.
                switch (cellOp[cell]) {
                    case 15 -> GameData.sectionY[GameData.sectionOffsets[layerIndex] + dest] = (short) (GameData.sectionY[GameData.sectionOffsets[layerIndex] + s] + 5);
                    case 18 -> GameData.sectionY[GameData.sectionOffsets[layerIndex] + dest] = (short) (GameData.sectionY[GameData.sectionOffsets[layerIndex] + s] - 5);
                    case 17 -> {
                        GameData.sectionX[GameData.sectionOffsets[layerIndex] + dest] = (short) (GameData.sectionX[GameData.sectionOffsets[layerIndex] + s] + GameData.sectionWidths[s]);
                        GameData.sectionY[GameData.sectionOffsets[layerIndex] + dest] = GameData.sectionY[GameData.sectionOffsets[layerIndex] + s];
                    }
                    case 16 -> {
                        // Left placement subtracts the destination's own width, so its right edge
                        // meets the left edge of s.
                        GameData.sectionX[GameData.sectionOffsets[layerIndex] + dest] = (short) (GameData.sectionX[GameData.sectionOffsets[layerIndex] + s] - GameData.sectionWidths[dest]);
                        GameData.sectionY[GameData.sectionOffsets[layerIndex] + dest] = GameData.sectionY[GameData.sectionOffsets[layerIndex] + s];
                    }
                }
                spreadCells(dest, layerIndex);
            }
        }
    }

    /**
     * For kind 0, id is the image index, for kind 2 the group and for kind 3 the sequence, drawn
     * at x, y. Kinds 2 and 3 reset the clip afterwards because drawGroup can leave a clip set to
     * one sprite's bounds.
     */
    public static final void drawOp(SpriteSheet img, int kind, int id, int x, int y) {
        // Kind 3 draws the sequence's current frame unflipped and unclipped; kind 1 and any
        // unknown kind only print a message.
        switch (kind) {
            case 0:
                img.drawImage(id, x, y);
                break;
            case 2:
                drawGroup(img, id, x, y);
                img.resetClip();
                break;
            case 3:
                drawAnim(img, id, x, y, 0, false);
                img.resetClip();
                break;
            default:
                System.out.println("don't have code to print type " + kind + " yet...");
                break;
        }
    }

    /**
     * Finds intersection of two rectangles.
     */
    private static int[] intersect(int[] a, int[] b) {
        // The result is {x, y, width, height} of the overlap; width or height is zero or negative
        // when the rectangles do not meet. Example: (0, 0, 10, 10) and (5, 5, 10, 10) give (5, 5,
        // 5, 5). The array returned is scratchRect, so a second call overwrites the first result.
        scratchRect[0] = a[0] > b[0] ? a[0] : b[0];
        scratchRect[1] = a[1] > b[1] ? a[1] : b[1];
        scratchRect[2] = Math.min(a[0] + a[2], b[0] + b[2]) - scratchRect[0];
        scratchRect[3] = Math.min(a[1] + a[3], b[1] + b[3]) - scratchRect[1];
        return scratchRect;
    }

    /**
     * Draws text with alignment using sprite font.
     */
    public static final void drawText(SpriteSheet img, int s, int x, int y, byte align, int[] clip,
                                     int fullWidth, int[] charOffset, byte[] charWidth) {
        // s is the font strip sprite, and each glyph is cut at its full height. The per-character
        // arrays are those filled by measureCharWidths; every entry of charWidth is visited, so
        // trailing zero-width entries are skipped by the width check below.
        int imgHeight = spriteHeights[s];
        int stringLen = charWidth.length;

        // Example: fullWidth 40 and x 100 start the line at 80 when centred or at 60 when
        // right-aligned.
        switch (align) {
            case 1: // Center
                x -= fullWidth / 2;
                break;
            case 2: // Right
                x -= fullWidth;
                break;
            default: // Left
                break;
        }

        int xOffset = 0;
        // Glyph rectangle {x, y, width, height}; y and height stay fixed, x and width change per
        // character.
        int[] glyph = new int[4];
        glyph[1] = y;
        glyph[3] = imgHeight;

        // Each glyph is drawn through a window one glyph wide at its place on the line, cut down
        // to clip. The sprite is shifted left by charOffset so that the glyph's column of the
        // font strip shows in the window.
        for (int ii = 0; ii < stringLen; ii++) {
            glyph[0] = xOffset + x;
            glyph[2] = charWidth[ii];

            int[] inter = intersect(clip, glyph);

            // Glyphs wholly outside clip, and zero-width entries, are not drawn.
            if (inter[2] > 0 && inter[3] > 0) {
                // The offsets say how far the glyph's origin lies from the visible window: a glyph
                // at 80 with a clip starting at 0 and charOffset 11 gives -11, moving the strip
                // left so its column 11 meets the window's edge.
                img.drawImageOffset(s, inter[0], inter[1], inter[2], inter[3],
                    glyph[0] - inter[0] - charOffset[ii], glyph[1] - inter[1]);
            }
            // The next glyph starts where this one ends, whether or not it was drawn.
            xOffset += charWidth[ii];
        }
    }

    /**
     * Measures character widths for text string.
     */
    public static int measureCharWidths(byte[] glyphWidths, char[] glyphs, String str, byte[] widths, int[] offsets) {
        // widths and offsets must be at least as long as str; both are cleared over their full
        // length first. Each character's offset is the summed width of the glyphs before it in
        // glyphs. Example: glyphs "ABC", glyphWidths 5, 6, 7 and str "CA" give widths 7, 5,
        // offsets 11, 0, and a return of 12. A character missing from glyphs gets width 0. The byte
        // counters limit str and glyphs to 127 entries.
        for (int ii = 0; ii < widths.length; ii++) {
            widths[ii] = 0;
            offsets[ii] = 0;
        }

        int fullW = 0;
        int len = glyphs.length;
        int stringLen = str.length();

        // The offset grows through every glyph before the match, so a character missing from
        // glyphs gets the summed width of all glyphs as its offset.
        for (byte ii = 0; ii < stringLen; ii++) {
            char someChar = str.charAt(ii);
            for (byte z = 0; z < len; z++) {
                if (someChar == glyphs[z]) {
                    widths[ii] = glyphWidths[z];
                    fullW += glyphWidths[z];
                    break;
                } else {
                    offsets[ii] += glyphWidths[z];
                }
            }
        }
        return fullW;
    }
}
