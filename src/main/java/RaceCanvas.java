import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the race view from static state. The road is split into 8 depth rows, with row 0 nearest
 * the camera. segScreenX, segScreenY, segScreenWidth, rowScale and clipTops/clipHeights are read
 * at index row + 1, so they need at least 9 entries.
 */
public final class RaceCanvas extends Canvas implements Runnable {

    static int             counter;
    static int             clipLeft;
    static int             gameMode;
    static int             cursorIndex2;
    static int             cursorY;
    static LevelData       cameraTarget;
    static SpriteSheet     menuSprites;
    static LevelData       cursorSprite;
    /** Number of opponents in {@link #actors}. */
    static int             actorCount;
    static LevelData[]     trackObjects;
    static int             dialogCount;
    static Graphics        graphics;
    static LevelData       playerCar;
    static boolean         battleActive;
    static boolean         noCameraShift;
    static int             dragStart;
    static int             cameraAngle;
    static int             cameraHeight;
    static int             cameraSegment;
    static int             cameraOffset;
    static int             cameraLateral;
    static int             cameraShift;
    static int             speedSmoothed;
    static int             curveBase;
    /** Screen Y from which scenery heights are drawn upwards. */
    static int             horizonY;
    static int[]           header;
    static int             bgScrollX;
    static int             groundScrollX;
    static int             bobOffset;
    static Image[][]       frameGrid;
    static byte            layers;
    static short[]         spriteStepX;
    static int[]           curveTable;
    static int[]           heightTable;
    static byte[]          kinds;
    static byte[]          counts;
    static short[][][]     frameData;
    static int[]           bandWidths;
    static int[][]         layerMap;
    static byte[]          bandFlags;
    static short[]         markerIds;
    static byte[]          pathBytes;
    static short[]         decorationIds;
    static short[]         buildingIds;
    static int[]           baseColumn;
    static int[]           rowX;
    static int[]           rowDepth;
    static int[]           rowY;
    static int[]           rowScale;
    static int[]           clipBottoms;
    static int[]           clipTops;
    static int[]           clipHeights;
    static short[]         objectCounts;
    static LevelData[][]   rowObjects;
    static int             clipLimit;
    static int[]           segScreenX;
    static int[]           segScreenY;
    static int[]           segScreenWidth;
    static int[]           palette;
    static short[]         paletteX;
    static short[]         paletteY;
    static LevelData[]     actors;
    static int             bonusTimer;
    static int             buttonRow;
    static int[]           palette2;
    static int             teamScore;
    static int             activeRacers;
    static short[]         sineTable;

    private static void drawRoadSegments() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int groupStarted = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int segment = cameraSegment;
        clipLimit = 320;
        int bottom = 320;
        int left = 0;
        int width = 240;
        int right = 240;
        graphics.setColor(16711680);
        dragRelease();
        for (int row = 0; row < 8; row++) {
            int leftDone = 0;
            int rightDone = 0;
            if (segScreenWidth[row] != 0 && segScreenWidth[row + 1] != 0) {
                // clipTops holds the left x of this row's open window and clipHeights its width.
                // drawSprites uses them to clip the row.
                clipBottoms[row] = bottom;
                clipTops[row] = left;
                clipHeights[row] = width;
                int nearX = segScreenX[row];
                int nearY = segScreenY[row];
                int nearWidth = segScreenWidth[row];
                int farX = segScreenX[row + 1];
                int farY = segScreenY[row + 1];
                int farWidth = segScreenWidth[row + 1];
                // Bits 2-3 count closed lanes on the left and bits 4-5 on the right, out of
                // `layers` lanes. Example: width 120, layers 4, one lane closed on each side gives
                // roadX = nearX + 30 and width 60.
                int leftLanes = kinds[segment] >> 2 & 3;
                int rightLanes = kinds[segment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftLanes + rightLanes >= layers) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int nearLane = nearWidth / layers;
                    int farLane = farWidth / layers;
                    int nearSkip = nearLane * leftLanes;
                    int farSkip = farLane * leftLanes;
                    roadNearX = nearX + nearSkip;
                    roadNearWidth = nearWidth - (nearSkip + nearLane * rightLanes);
                    roadFarX = farX + farSkip;
                    roadFarWidth = farWidth - (farSkip + farLane * rightLanes);
                }
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    groupStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = pathBytes[segment];
                if (nearY >= 0 && farY <= 320) {
                    int depth;
                    int fog;
                    // fog factor (0..256) grows with the row's distance
                    if ((depth = rowDepth[row]) > header[7]) {
                        fog = (depth - header[7] << 8) / (8192 - header[7]);
                    } else {
                        fog = 0;
                    }
                    // Top bits 10 are walls on the road sides and 01 are banked bands drawn as
                    // trapezoids. 11 is handled in drawSprites. Bits 0-1 pick the left and right
                    // sides, but only at the start of a group.
                    if ((flags & 0xc0) == 128) {
                        if (groupStarted == 0) {
                            hasLeftEdge = (flags & 1) != 0 ? 1 : 0;
                            hasRightEdge = (flags & 2) != 0 ? 1 : 0;
                        }
                        int wallColor = (segment & 1) == 0 ? palette2[16] : palette2[17];
                        int color = blendColor(palette2[4], wallColor, fog);
                        graphics.setColor(color);
                        int fillHeight = clipLimit;
                        if (hasLeftEdge != 0) {
                            int from;
                            int to;
                            if (roadNearX < roadFarX) {
                                from = roadNearX;
                                to = roadFarX;
                            } else {
                                from = roadFarX;
                                to = roadNearX;
                                if (roadNearX > left) {
                                    // When the road moves left with distance, the window starts at
                                    // the near edge. Its right end stays where it was.
                                    clipHeights[row] += clipTops[row] - to;
                                    clipTops[row] = to;
                                }
                            }
                            if (to > right) {
                                to = right;
                            }
                            if (to > left) {
                                // The first row of a group, or the nearest row, fills out to the
                                // screen edge.
                                if (groupStarted == 0 || row == 0) {
                                    from = 0;
                                }
                                if (from < left) {
                                    from = left;
                                }
                                // Walls fill the whole height above clipLimit and narrow the open
                                // window for farther rows.
                                graphics.fillRect(from, 0, to - from, fillHeight);
                                width += left - to;
                                left = to;
                            }
                            leftDone = 1;
                        }
                        if (hasRightEdge != 0) {
                            int to = roadNearX + roadNearWidth;
                            int from;
                            if ((from = roadFarX + roadFarWidth) > to) {
                                int nearEdge = to;
                                to = from;
                                from = nearEdge;
                                if (nearEdge < right) {
                                    clipHeights[row] = from - clipTops[row];
                                }
                            }
                            if (from < left) {
                                from = left;
                            }
                            if (from < right) {
                                if (groupStarted == 0 || row == 0) {
                                    to = 240;
                                }
                                if (to > right) {
                                    to = right;
                                }
                                graphics.fillRect(from, 0, to - from, fillHeight);
                                width = from - left;
                            }
                            rightDone = 1;
                        }
                        groupStarted = 1;
                    }
                    right = left + width;
                    // A far edge projecting below the near edge means the row faces away from the
                    // camera. It is not filled, and only its bottom bound moves up.
                    if (nearY < farY) {
                        if (nearY < bottom) {
                            bottom = nearY + 1;
                        }
                        clipBottoms[row] = bottom;
                    } else if (nearY >= farY) {
                        int scanY = nearY;
                        // Scanlines at or below clipLimit were already covered by a nearer row, so
                        // drawing starts just above them.
                        if (nearY >= clipLimit) {
                            scanY = clipLimit - 1;
                        } else if (scanY >= 320) {
                            scanY = -1;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        if (scanY >= farY && clipHeights[row] > 0) {
                            int bandShade = (segment & 1) == 0 ? palette2[5] : palette2[6];
                            int groundColor = blendColor(palette2[3], bandShade, fog);
                            if ((flags & 0xc0) == 64) {
                                int band = flags & 0xf;
                                int bandBase = layerMap[band][segment & 1];
                                int bandColor = blendColor(palette2[4], bandBase, fog);
                                int bandWidth = bandWidths[band];
                                int farScale = rowScale[row + 1];
                                if (groupStarted == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    byte bandFlag = bandFlags[band];
                                    // rowScale is 4.12 fixed point, where 4096 means 1.0. Example:
                                    // band width 200 at scale 2048 gives 100 px.
                                    int nearExtent = bandWidth * rowScale[row] >> 12;
                                    if ((bandFlag & 1) != 0) {
                                        leftEdgeX = roadNearX - nearExtent;
                                        hasLeftEdge = 1;
                                    }
                                    if ((bandFlag & 2) != 0) {
                                        rightEdgeX = roadNearX + roadNearWidth + nearExtent;
                                        hasRightEdge = 1;
                                    }
                                    groupStarted = 1;
                                }
                                int farExtent = bandWidth * farScale >> 12;
                                int innerRight = 0;
                                if (hasLeftEdge != 0) {
                                    // Each trapezoid's near edge is the previous row's far edge,
                                    // so the band stays continuous across rows.
                                    int prevEdge = leftEdgeX;
                                    int nextEdge;
                                    leftEdgeX = nextEdge = roadFarX - farExtent;
                                    // The ground reaches 4 px under the road strip, which is drawn
                                    // over it afterwards.
                                    fillTrapezoid(prevEdge, nextEdge, roadNearX + 4, roadFarX + 4, nearY, farY, left, groundColor, bandColor);
                                    leftDone = 1;
                                    innerRight = Math.max(roadNearX, roadFarX);
                                }
                                if (hasRightEdge != 0) {
                                    int prevEdge = rightEdgeX;
                                    int nextEdge;
                                    rightEdgeX = nextEdge = roadFarX + roadFarWidth + farExtent;
                                    fillRightTrapezoid(prevEdge, nextEdge, roadNearX + roadNearWidth - 4, roadFarX + roadFarWidth - 4, nearY, farY, innerRight, right, groundColor, bandColor);
                                    rightDone = 1;
                                }
                            }
                            if (leftDone == 0) {
                                int leftEnd = Math.min(Math.max(roadNearX, roadFarX) + 4, right);
                                if (left < leftEnd) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(left, farY, leftEnd - left, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int rightStart = Math.max(Math.min(roadNearX + roadNearWidth, roadFarX + roadFarWidth) - 4, left);
                                if (right > rightStart) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(rightStart, farY, right - rightStart, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps per scanline from the near row to the far row
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int lineX = (nearX << 16) + (scanY - nearY) * xStep;
                            int lineWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            if (leftLanes + rightLanes < layers) {
                                Image[] images = frameGrid[segment & 1];
                                while (scanY >= farY) {
                                    int roadWidth = lineWidth >> 16;
                                    // Road images come in 8 px width steps starting at a road
                                    // width of 22. For example, a width of 62 picks index 5. A
                                    // width under 22 gives a negative index.
                                    int imageIndex = roadWidth - 22 >> 3;
                                    int imageWidth = images[imageIndex].getWidth();
                                    // The image is wider than the road and is centred on it. srcX
                                    // then skips the closed lanes, using spriteStepX as that
                                    // image's per-lane width.
                                    int drawX = (lineX >> 16) - (imageWidth - roadWidth >> 1);
                                    int srcX = spriteStepX[imageIndex] * leftLanes;
                                    int destX = drawX + srcX;
                                    int drawWidth = imageWidth - (srcX + spriteStepX[imageIndex] * rightLanes);
                                    int overLeft;
                                    if ((overLeft = destX - clipTops[row]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = clipTops[row];
                                    }
                                    int overRight;
                                    if ((overRight = clipTops[row] + clipHeights[row] - (destX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        graphics.drawRegion(images[imageIndex], srcX, 0, drawWidth, 1, 0, destX, scanY, 20);
                                    }
                                    scanY--;
                                    lineX -= xStep;
                                    lineWidth -= widthStep;
                                }
                                // Rows farther away only paint above this line, so no scanline is
                                // painted twice by road strips.
                                clipLimit = scanY + 1;
                            } else {
                                clipLimit = farY;
                            }
                        }
                    }
                }
                // The segment index wraps at header[18]. Skipped rows still advance it, so rows
                // stay aligned with segments.
                if (++segment >= header[18]) {
                    segment = 0;
                }
                // Flag 0x20 ends the group, so the next row picks its wall or band sides again.
                if ((flags & 0x20) != 0) {
                    groupStarted = 0;
                }
            } else if (++segment >= header[18]) {
                segment = 0;
            }
        }
        // Index 8 keeps the window left for the area beyond the farthest row.
        clipTops[8] = left;
        clipHeights[8] = width;
    }

    /**
     * Moves every racer, ranks them, updates objects and collisions, then derives the camera from
     * the player before updating the world.
     */
    private static void updateCamera(int delta) {
        playerCar.updateControls(delta);
        playerCar.move(delta);
        for (int n = 0; n < actorCount; n++) {
            actors[n].updateAi(delta);
            actors[n].move(delta);
        }
        // The first matching distance after the sort gives the rank, so tied racers share the
        // lowest rank. When activeRacers is over 7, the last two slots are -1 and actors[3] and
        // actors[4] are not read.
        int[] distances = {playerCar.lastDist, actors[0].lastDist, actors[1].lastDist, actors[2].lastDist, activeRacers > 7 ? -1 : actors[3].lastDist, activeRacers > 7 ? -1 : actors[4].lastDist};
        if (!battleActive) {
            // Ascending order, so rank 0 is the smallest lastDist.
            sortAscending(distances);
            for (int n = 0; n < actorCount; n++) {
                for (int rank = 0; rank < distances.length; rank++) {
                    if (distances[rank] == actors[n].lastDist) {
                        LevelData.attackTable[n][2] = rank;
                        break;
                    }
                }
            }
            for (int rank = 0; rank < distances.length; rank++) {
                if (distances[rank] == playerCar.lastDist) {
                    // bonusTimer receives the player's rank index, not a time.
                    bonusTimer = rank;
                    break;
                }
            }
        }
        for (int n = 0; n < 32; n++) {
            trackObjects[n].update();
        }
        playerCar.updateTrack();
        if (!playerCar.grounded) {
            for (int n = 0; n < 32; n++) {
                if (trackObjects[n].active) {
                    trackObjects[n].updateState();
                    for (int m = 0; m < actorCount; m++) {
                        if (actors[m].active) {
                            trackObjects[n].collideWith(actors[m]);
                        }
                    }
                }
            }
            for (int n = 0; n < actorCount; n++) {
                if (actors[n].active) {
                    actors[n].updateTrack();
                    actors[n].updateState();
                    // Each pair of active actors is tested twice, once from each side.
                    for (int m = 0; m < actorCount; m++) {
                        if (m != n) {
                            actors[n].collideWith(actors[m]);
                        }
                    }
                }
            }
        }
        horizonY = 160 + (bobOffset >> 1);
        cameraShift = 0;
        // Exponential smoothing toward airTime, with weight delta*5/4096 per call. Example: delta
        // 100 moves about 12% of the way. A delta of 820 or more snaps fully, and a negative delta
        // changes nothing.
        speedSmoothed += Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.airTime - speedSmoothed) >> 12;
        cameraSegment = playerCar.segment;
        // Segments are 1024 units long, and the camera trails the player by 600 + dragStart.
        // Example: offset 300 with dragStart 0 gives 724 in the previous segment.
        cameraOffset = playerCar.offset - (600 + dragStart);
        if (cameraOffset < 0) {
            // camera sits in the previous segment
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += header[18];
            }
            cameraAngle = (-(curveTable[playerCar.segment] * playerCar.offset) >> 10) + dialogCount;
            cameraLateral = playerCar.lateral;
            // The sine table has 2048 entries per turn, with values scaled by 4096, so 512 - a
            // reads the cosine. This removes the lateral drift over the full previous segment and
            // the covered part of the current one.
            cameraLateral -= sineTable[512 - cameraAngle & 0x7ff] << 10 >> 12;
            cameraLateral -= sineTable[512 - (cameraAngle + curveTable[playerCar.segment]) & 0x7ff] * playerCar.offset >> 12;
        } else {
            cameraAngle = (curveTable[playerCar.segment] * (1024 - playerCar.offset) >> 10) + dialogCount;
            cameraLateral = playerCar.lateral - (sineTable[512 - cameraAngle & 0x7ff] * playerCar.offset >> 12);
        }
        if (!noCameraShift) {
            cameraLateral += cameraShift;
        }
        // Same smoothing as speedSmoothed with weight delta*3/4096, which snaps fully at delta
        // 1366.
        cameraHeight += Math.min(Math.max(delta * 3, 0), 4096) * (heightTable[cameraSegment] - cameraHeight) >> 12;
        int angle = curveBase + (curveTable[playerCar.segment] * playerCar.offset >> 10);
        // The angle is wrapped to 0..2047 and mapped onto 240 columns; for example, 1024 gives
        // 120. A larger header[23] or header[24] makes that layer scroll slower.
        bgScrollX = 240 * ((angle << 7) / (header[23] + 40) - (dialogCount << 7) / (header[23] + 10) & 0x7ff) >> 11;
        groundScrollX = 240 * ((angle << 7) / (header[24] + 40) - (dialogCount << 7) / (header[24] + 10) & 0x7ff) >> 11;
        updateWorld(delta);
    }

    /**
     * Draws scenery and objects from the farthest row to the nearest, so nearer rows cover farther
     * ones.
     */
    private static void drawSprites() {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        buttonRow = (rowX[3] - rowX[0]) / 10;
        for (int row = 7; row >= 0; row--) {
            dragRelease();
            fillBand(clipTops[row] + teamScore, 0, clipHeights[row] + teamScore, clipBottoms[row]);
            int segment = baseColumn[row];
            int x = rowX[row];
            int depth = rowDepth[row];
            int y = rowY[row];
            int scale = rowScale[row];
            int fog;
            if (depth > header[7]) {
                fog = (depth - header[7] << 8) / (8192 - header[7]);
            } else {
                fog = 0;
            }
            byte flags;
            // Top bits 11 mark a covered section. Each row's ceiling and side walls join it to the
            // previous, farther row's bounds. Row 0 spans the whole screen.
            if ((flags = pathBytes[segment]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                if (row == 0) {
                    left = 0;
                    right = 240;
                    top = 0;
                } else {
                    right = (left = segScreenX[row]) + segScreenWidth[row];
                    top = horizonY - ((y + header[10]) * scale >> 12);
                }
                if (hasPrev != 0) {
                    int sideColor;
                    int topColor;
                    if ((segment & 1) == 0) {
                        sideColor = palette2[11];
                        topColor = palette2[13];
                    } else {
                        sideColor = palette2[12];
                        topColor = palette2[14];
                    }
                    if (fog > 0) {
                        sideColor = blendColor(palette2[4], sideColor, fog);
                        topColor = blendColor(palette2[4], topColor, fog);
                    }
                    int bottom = segScreenY[row + 1];
                    graphics.setColor(topColor);
                    fillBox(left, top, right - left, prevTop - top);
                    graphics.setColor(sideColor);
                    fillBox(left, prevTop, prevLeft - left, bottom - prevTop);
                    fillBox(prevRight, prevTop, right - prevRight, bottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                if ((flags & 0x10) != 0) {
                    int sideWidth = (right - left) * header[12] >> 10;
                    int baseY = segScreenY[row];
                    // The facade rises above the ceiling by header[11]/header[10] of the ceiling's
                    // screen height. Example: baseY 200, top 120, header[11] 50 and header[10] 200
                    // give roofY 100.
                    int roofY = top - (baseY - top) * header[11] / header[10];
                    int roofColor = palette2[15];
                    if (fog > 0) {
                        roofColor = blendColor(palette2[4], roofColor, fog);
                    }
                    graphics.setColor(roofColor);
                    fillBox(left - sideWidth, roofY, sideWidth, baseY - roofY);
                    fillBox(right, roofY, sideWidth, baseY - roofY);
                    fillBox(left, roofY, right - left, top - roofY);
                    // After a facade, the next nearer row does not join walls back to this one.
                    hasPrev = 0;
                }
            }
            short decoration;
            // 0xffff means no decoration. Bit 15 mirrors it to the other side of the road, and the
            // low 15 bits select the shape set.
            if (((decoration = decorationIds[segment]) & 0xffff) != 65535 && depth > 500 && row != 0 && row < 15) {
                int mirrored = (decoration & 0x8000) != 0 ? 1 : 0;
                int shapeSet = decoration & 0x7fff;
                int color = 0;
                for (int n = 0; n < counts[shapeSet]; n++) {
                    short[] shape;
                    // Command 0 sets the colour from R, G, B in shape[1..3]. Command 1 is a box, 2
                    // a triangle and 3 a line.
                    if ((shape = frameData[shapeSet][n])[0] == 0) {
                        color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                        if (fog != 0) {
                            color = blendColor(palette2[4], color, fog);
                        }
                    } else if (shape[0] == 1) {
                        int x1;
                        int x0;
                        if (mirrored != 0) {
                            x0 = (x1 = -shape[1] + x) - shape[3];
                        } else {
                            x1 = (x0 = shape[1] + x) + shape[3];
                        }
                        int y0;
                        int y1 = (y0 = shape[2] + y) + shape[4];
                        int screenX0 = 120 + (x0 * scale >> 12);
                        int screenX1 = 120 + (x1 * scale >> 12);
                        int screenY1 = horizonY - (y1 * scale >> 12);
                        int screenY0 = horizonY - (y0 * scale >> 12);
                        graphics.setColor(color);
                        fillBox(screenX0, screenY1, screenX1 - screenX0, screenY0 - screenY1);
                    } else if (shape[0] == 2) {
                        // the top two bits of each y value select a row offset
                        int row0 = row + (shape[2] >> 14);
                        int row1 = row + (shape[4] >> 14);
                        int row2 = row + (shape[6] >> 14);
                        // Triangles must stay within rows 0-7, and a scale of 0 means that row was
                        // not projected.
                        if (row0 < 8 && row1 < 8 && row2 < 8) {
                            int scale0 = rowScale[row0];
                            int scale1 = rowScale[row1];
                            int scale2 = rowScale[row2];
                            if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
                                int y0 = (shape[2] & 0x1fff) + rowY[row0];
                                int y1 = (shape[4] & 0x1fff) + rowY[row1];
                                int y2 = (shape[6] & 0x1fff) + rowY[row2];
                                int x0;
                                int x1;
                                int x2;
                                if (mirrored != 0) {
                                    x0 = -shape[1] + rowX[row0];
                                    x1 = -shape[3] + rowX[row1];
                                    x2 = -shape[5] + rowX[row2];
                                } else {
                                    x0 = shape[1] + rowX[row0];
                                    x1 = shape[3] + rowX[row1];
                                    x2 = shape[5] + rowX[row2];
                                }
                                int screenX0 = 120 + (x0 * scale0 >> 12);
                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenX2 = 120 + (x2 * scale2 >> 12);
                                int screenY0 = horizonY - (y0 * scale0 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                int screenY2 = horizonY - (y2 * scale2 >> 12);
                                graphics.setColor(color);
                                drawTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                            }
                        }
                    } else if (shape[0] == 3) {
                        int row0 = row + (shape[2] >> 14);
                        int row1 = row + (shape[4] >> 14);
                        if (row0 <= 8 && row1 <= 8) {
                            int scale0 = rowScale[row0];
                            int scale1 = rowScale[row1];
                            if (scale0 != 0 && scale1 != 0) {
                                int y0 = (shape[2] & 0x1fff) + rowY[row0];
                                int y1 = (shape[4] & 0x1fff) + rowY[row1];
                                int x0;
                                int x1;
                                if (mirrored != 0) {
                                    x0 = -shape[1] + rowX[row0];
                                    x1 = -shape[3] + rowX[row1];
                                } else {
                                    x0 = shape[1] + rowX[row0];
                                    x1 = shape[3] + rowX[row1];
                                }
                                int screenX0 = 120 + (x0 * scale0 >> 12);
                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenY0 = horizonY - (y0 * scale0 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                graphics.setColor(color);
                                graphics.drawLine(screenX0, screenY0, screenX1, screenY1);
                            }
                        }
                    }
                }
            }
            short building;
            if ((building = buildingIds[segment]) != -1 && depth > 500) {
                if (row >= 7) {
                    // This skips the rest of the loop body for row 7, so a building in that row
                    // also hides that row's marker and its rowObjects.
                    continue;
                }
                int mirrored = (building & 0x8000) != 0 ? 1 : 0;
                int type = building & 0x7fff;
                int nearOffset = header[8] + header[13];
                short buildingWidth = paletteX[type];
                if (mirrored != 0) {
                    // Mirroring keeps the same distance from the road centre on the other side.
                    nearOffset = -nearOffset - buildingWidth;
                }
                int farOffset = nearOffset + buildingWidth;
                int frontLeft = 120 + ((x + nearOffset) * scale >> 12);
                int frontRight = 120 + ((x + farOffset) * scale >> 12);
                int frontTop = horizonY - ((y + paletteY[type]) * scale >> 12);
                int frontBottom = horizonY - (y * scale >> 12);
                int backScale = rowScale[row + 1];
                int backY = rowY[row + 1];
                int backTop = horizonY - ((backY + paletteY[type]) * backScale >> 12);
                int backBottom = horizonY - (backY * backScale >> 12);
                // The front face is darkened by header[25]. The right side is lightened by
                // header[27] and the left side darkened by header[26].
                int frontColor = blendColor(palette[type], 0, header[25]);
                if (fog != 0) {
                    frontColor = blendColor(palette2[4], frontColor, fog);
                }
                graphics.setColor(frontColor);
                fillBox(frontLeft, frontTop, frontRight - frontLeft, frontBottom - frontTop);
                int backRight = 120 + ((rowX[row + 1] + farOffset) * backScale >> 12);
                int backLeft = 120 + ((rowX[row + 1] + nearOffset) * backScale >> 12);
                // Only the side whose back edge projects past the front face is visible, so only
                // that side is drawn.
                if (backRight > frontRight) {
                    int sideColor = blendColor(palette[type], 16777215, header[27]);
                    if (fog != 0) {
                        sideColor = blendColor(palette2[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    drawTriangle(frontRight, frontTop, backRight, backTop, frontRight, frontBottom);
                    drawTriangle(backRight, backTop, frontRight, frontBottom, backRight, backBottom);
                } else {
                    int sideColor = blendColor(palette[type], 0, header[26]);
                    if (fog != 0) {
                        sideColor = blendColor(palette2[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    drawTriangle(backLeft, backTop, frontLeft, frontTop, backLeft, backBottom);
                    drawTriangle(frontLeft, frontTop, backLeft, backBottom, frontLeft, frontBottom);
                }
            }
            short marker;
            if ((marker = markerIds[segment]) >= 0 && depth > 500) {
                Math.min(4096, (600 + dragStart << 12) / depth);
            }
            if (row <= 12) {
                LevelData[] objects = rowObjects[row];
                short count = objectCounts[row];
                for (int n = 0; n < count; n++) {
                    objects[n].draw(graphics);
                }
            }
        }
        dragRelease();
    }

    /**
     * Fills the band left of the road between an outer edge line and the road's inner edge,
     * clipped at clipX. Nothing is drawn unless the inner edge reaches past clipX.
     */
    private static void fillTrapezoid(int nearEdge, int farEdge, int nearInner, int farInner, int nearY, int farY, int clipX, int groundColor, int bandColor) {
        int startY = nearY;
        int innerX;
        int cornerY;
        int outerX;
        if (farEdge > nearEdge) {
            if (nearEdge < clipX) {
                // This is where the outer edge crosses clipX. The divisor is non-zero because
                // farEdge > nearEdge here. Example: nearEdge -20, farEdge 40, clipX 0, nearY 200
                // and farY 180 give 194.
                startY = farY + (nearY - farY) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
                nearEdge = clipX;
            }
            innerX = nearEdge;
            cornerY = farY;
            outerX = farEdge;
        } else {
            if (farEdge < clipX) {
                farEdge = clipX;
            }
            innerX = farEdge;
            cornerY = nearY;
            outerX = nearEdge;
        }
        int maxInner;
        if ((maxInner = Math.max(nearInner, farInner)) > clipX) {
            if (maxInner > outerX) {
                graphics.setColor(groundColor);
                graphics.fillRect(innerX, farY, maxInner - innerX, nearY - farY);
            }
            graphics.setColor(bandColor);
            if (outerX > clipX) {
                graphics.fillTriangle(nearEdge, startY, farEdge, farY, innerX, cornerY);
            }
            if (innerX > clipX) {
                // Everything between clipX and the outer edge is solid band colour.
                graphics.fillRect(clipX, farY, innerX - clipX, nearY - farY);
            }
        }
    }
}
