/**
 * Moves offset back and forth between 0 and span along axis (0 moves y, 1 moves x). It carries
 * every character whose platformLink equals groupId.
 */
public final class Platform
{
    public short baseX;

    public short baseY;

    /**
     * Number of 12-pixel pieces. getElementSpan only handles 1 to 3, and computeMove uses the
     * count for the width.
     */
    public byte elementCount;

    public short span;

    public byte axis;

    public byte groupId;

    /**
     * Distance from the base along axis. advanceOscillation keeps it between 0 and span by
     * reversing at either end.
     */
    private short offset;

    /**
     * Counts calls since the last step. The platform moves only when this wraps back to 0 past
     * getPhaseZone.
     */
    private short tick;

    private byte direction;

    public Platform()
    {
        this.offset = 0;
        this.tick = 0;
        this.direction = 1;
    }

    /**
     * Returns 36 for a single piece, 0 and 24 for two pieces, and 0, 12 and 24 for three. An index
     * at or past elementCount throws.
     */
    public final int getElementSpan(byte index) {
        if(index >= elementCount) {
            throw new IllegalArgumentException(new StringBuffer().
                    append("Invalid element number: ").
                    append(index).toString());
        }
        switch(elementCount) {
            case 1:
                return 36;
            case 2:
                return index == 0 ? 0 : 24;
            case 3:
                if (index == 0) return 0;
                if (index == 1) return 12;
                return 24;
            default:
                FatMan.logError("Invalid width.");
                return 0;
        }
    }

    public final void moveElements()
    {
        GameScreen screen = FatMan.getGameScreen();
        Enemy[] walkers;
        // Loops from walkers.length down to 0. The top index stands for the player, so the player
        // is handled first, then the walkers from last to first.
        for(int i = (walkers = screen.walkers).length; i >= 0; i--) {
            Character e = i == walkers.length ?
                    screen.player : walkers[i];

            int moveType;
            // computeMove returns 0 when the character stands exactly on top, a positive lift when
            // it sits slightly low, and -2 when it is not on the platform.
            if((moveType = computeMove(e)) == 0) {
                e.platformLink = groupId;
            } else if (moveType > 0) {
                e.posY -= moveType;
                e.platformLink = groupId;
            } else if (e.platformLink == groupId) {
                int px = e.posX % e.getGridSize();
                int py = e.posY % e.getGridSize();

                if(px != 0 || py != 0) {
                    // States 1 and 3 subtract the remainder, and other states add it. State 10
                    // subtracts when facingLeft and adds otherwise. With grid 2 and posX 7, state
                    // 1 gives 6 and other states give 8.
                    switch(e.state) {
                        case 1:
                        case 3:
                            if (px != 0) {
                                e.posX -= px;
                            }
                            if (py != 0) {
                                e.posY -= py;
                            }
                            break;

                        case 10:
                            if (px != 0) {
                                e.posX += (e.facingLeft ? -1 : 1) * px;
                            }
                            if (py != 0) {
                                e.posY += (e.facingLeft ? -1 : 1) * py;
                            }
                            break;

                        default:
                            if (px != 0) {
                                e.posX += px;
                            }
                            if (py != 0) {
                                e.posY += py;
                            }
                            break;
                    }
                }
                e.platformLink = -1;
            }
        }
        // Runs after the links are updated, so characters linked in this call are already carried
        // by this step.
        advanceOscillation();
    }

    private void advanceOscillation()
    {
        // A zone of 0 wraps on every call, so the platform steps each time. A zone of 40 steps
        // once every 41 calls.
        tick = tick >= getPhaseZone() ? 0 : (short) (tick + 1);

        if(tick == 0) {
            // Reverses at either end before stepping, so offset stays within 0 to span.
            if (direction > 0 && offset >= span) {
                direction = -1;
            } else if (direction < 0 && offset <= 0) {
                direction = 1;
            }
            offset += direction;

            GameScreen screen = FatMan.getGameScreen();
            Enemy[] walkers;
            for (int i = (walkers = screen.walkers).length; i >= 0; i--) {
                Character e = i == walkers.length ?
                        screen.player : walkers[i];

                // Linked characters move by the same one-pixel step as the platform, along the
                // same axis.
                if (e.platformLink == groupId) {
                    if(axis == 0) {
                        e.posY += direction;
                    } else if(axis == 1) {
                        e.posX += direction;
                    }
                }
            }
        }
    }

    /**
     * Sets the pause by position: 40 at either end, 2 within 6 pixels of an end, 1 within 12, and
     * 0 in the middle. With span 30, offset 4 gives 2, offset 8 gives 1 and offset 15 gives 0.
     */
    private byte getPhaseZone() {
        if (offset == 0 || offset == span)
            return 40;
        if (offset >= 6 && offset <= span - 6) {
            if (offset >= 12 && offset <= span - 12)
                return 0;
            return 1;
        }
        return 2;
    }


    public final short getCurrentX()
    {
        return (short)(axis == 1 ? baseX + offset : baseX);
    }

    public final short getCurrentY()
    {
        return (short)(axis == 0 ? baseY + offset : baseY);
    }


    private int computeMove(Character entity) {

        // Half the platform width in pixels, for example 18 for three pieces.
        int baseWidth = elementCount * 12 >> 1;

        int yOffset = getCurrentY() - entity.posY;
        // Positive when the character's centre, 6 pixels in from posX, lies within half the width
        // plus 6 of the platform's centre. With three pieces, platform x 100 and character x 100:
        // 18 + 6 - |100 + 18 - 100 - 6| = 12.
        int xOffset = baseWidth + 6 - FatMan.abs(
                getCurrentX() + baseWidth - entity.posX - 12 / 2);

        // The lift that puts the character's posY 12 above the platform's y. With platform y 100
        // and character y 89, yOffset is 11, so the character is lifted by 1.
        int yOffset2 = 12 - yOffset;

        if(xOffset > 0 && yOffset <= 12 &&
                yOffset2 <= entity.getSpeed()) {
            // A character in state 10 that overlaps the platform's side by 2 pixels or less is not
            // caught.
            if(xOffset <= 2 &&
                    entity.state == 10) {
                return -2;
            }

            return yOffset2;
        }

        return -2;
    }
}
