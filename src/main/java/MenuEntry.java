/**
 * A text box that runs as a speech bubble over an owner sprite or, with no owner, as a screen
 * panel sliding in at the top or bottom. It steps through labels itemIndex to lastIndex, and a
 * panel can hand labels to a childEntry.
 */
final class MenuEntry
{
    // Sprite the bubble is attached to (null for screen panels)
    private Sprite owner = null;

    // Text renderer
    private Controller fontSheet = null;

    // Child entry
    private MenuEntry childEntry = null;

    // Frames to wait between text steps (0 = wait for key)
    private int holdFrames = 0;

    // Frame counter for hold timer
    private int holdCounter = 0;

    // Text scroll offset (panel mode)
    private int panelFirstLine = 0;

    // Index of the label being shown
    private int itemIndex;

    // Furthest label index reached
    private int cursorIndex;

    // Last label index in range
    private int lastIndex;

    // Text scroll offset (bubble mode)
    private int bubbleFirstLine = 0;

    // Currently animating open or shown
    private boolean expanding = false;

    // Open/close animation progress
    private int animProgress = 0;

    // If true, labels come from Game.getLabel; otherwise from Game.menuLabels
    private boolean dynamicText = false;

    // Display elements
    private static SpriteEffect cursorSprite = null;
    private static SpriteEffect pulseSprite = null;
    private static SpriteEffect markerSprite = null;

    // Line tables from measureText (line count, then line starts) of the panel and bubble text
    private short[] panelLines = null;
    private short[] bubbleLines = null;

    // Whether entry is being displayed
    private boolean visible = false;

    // Vertical offset of the panel (0 or 250)
    private int slideOffset;

    // Whether this entry is the active one
    private boolean selected = true;

    // Closing to reopen at targetIndex
    private boolean closing = false;

    // Label index to reopen at after closing
    private int targetIndex;

    /**
     * The three sprites are static, so every panel shares them, and opening any panel replaces
     * them for all.
     */
    static void resetSprites() {
        cursorSprite = null;
        pulseSprite = null;
        markerSprite = null;
    }

    /**
     * Opens the entry: as a bubble over owner, or as a screen panel when owner is null.
     */
    final void open(Sprite owner, Controller fontSheet, boolean dynamic, int fromIndex, int toIndex, int hold) {
        // Reset and drop any child
        reset();
        // reset() leaves childEntry alone, so the child is dropped here.
        childEntry = null;

        // Store parameters and reset scroll state
        this.fontSheet = fontSheet;
        this.owner = owner;
        this.dynamicText = dynamic;
        itemIndex = cursorIndex = fromIndex;
        this.lastIndex = toIndex;
        // A negative hold is treated as 0, which means the entry waits for a key.
        holdFrames = (hold <= 0 ? 0 : hold);
        holdCounter = panelFirstLine = bubbleFirstLine = 0;

        if (this.owner != null) {
            expanding = true;
            animProgress = -42;
            selected = true;
            bubbleLines = this.fontSheet.measureText(labelText(), 108, 0);
            // Bubbles never wait for a key: without a hold they step every 30 frames.
            if (holdFrames == 0) {
                holdFrames = 30;
            }
            // The bubble grows from 0 in paint() by 20 per frame and reaches its full 120 width
            // after 6 frames.
            animProgress = 0;
        } else {
            // Initialize sprites for new panel
            expanding = true;
            // The panel starts 42 px off screen. update() adds 8 per frame and clamps at 2: -42,
            // -34, ..., -2, then 2, which takes six frames.
            animProgress = -42;
            slideOffset = 0;
            closing = false;

            // The sprites must exist before the measureText call below, because labelText() sets
            // markerSprite's frame.
            cursorSprite = null;
            cursorSprite = new SpriteEffect(Game.sheets[9], 0, 0);
            cursorSprite.play(0, -1);

            pulseSprite = null;
            pulseSprite = new SpriteEffect(Game.sheets[9], 0, 0);
            pulseSprite.play(6, -1);

            markerSprite = null;
            markerSprite = new SpriteEffect(Game.sheets[9], 0, 0);
            markerSprite.play(1, -1);

            panelLines = this.fontSheet.measureText(labelText(), 174, 0);
            selected = true;

            // Music plays only for key-wait panels; update() stops it when such a panel is
            // removed.
            if (holdFrames == 0 && Game.musicTrack != null) {
                Game.musicTrack.play();
            }
        }

        visible = true;
    }

    /**
     * Releases references and hides the entry.
     */
    final void reset() {
        owner = null;
        fontSheet = null;
        bubbleLines = null;
        panelLines = null;
        visible = false;
    }

    /**
     * Returns label text based on display mode.
     */
    private String labelText() {
        // Besides returning text, this sets slideOffset and the shared marker frame for "#"
        // labels. A "#" label needs at least three characters, or charAt throws.
        if (dynamicText) {
            return Game.getLabel(itemIndex);
        }

        // "#" prefix: position digit, marker digit, then the text
        if (Game.menuLabels[itemIndex].startsWith("#")) {
            // Position digit '0' puts the panel at the top; any other digit puts it 250 px lower.
            if (Game.menuLabels[itemIndex].charAt(1) == '0') {
                slideOffset = 0;
            } else {
                slideOffset = 250;
            }

            // Map character code to marker sprite frame
            switch (Game.menuLabels[itemIndex].charAt(2)) {
                case '0': { markerSprite.play(1, -1); break; }
                case '1': { markerSprite.play(2, -1); break; }
                case '2': { markerSprite.play(1, -1); break; }
                case '3': { markerSprite.play(4, -1); break; }
                case '4': { markerSprite.play(5, -1); break; }
                case '5': { markerSprite.play(11, -1); break; }
                case '6': { markerSprite.play(13, -1); break; }
                case '7': { markerSprite.play(14, -1); break; }
                case '8': { markerSprite.play(-1, -1); break; }
            }

            // Drops the "#" and both digits.
            return Game.menuLabels[itemIndex].substring(3);
        }

        return Game.menuLabels[itemIndex];
    }

    /**
     * Returns true if the entry is being displayed.
     */
    final boolean isVisible() {
        return visible;
    }

    /**
     * Returns true if the entry waits for a key instead of a timer.
     */
    final boolean waitsForKey() {
        return holdFrames <= 0;
    }

    /**
     * Returns true if this entry is the child of Game.rootEntry.
     */
    private boolean isRootChild() {
        // Game.rootEntry must be set. This is true only for the panel that rootEntry created as
        // its child.
        return this == Game.rootEntry.childEntry;
    }

    /**
     * Starts closing and reopens at the given label index.
     */
    private void startClose(int targetIdx) {
        // The panel slides out, and then update() reopens it at targetIdx.
        expanding = false;
        closing = true;
        targetIndex = targetIdx;
    }

    /**
     * Starts closing without reopening.
     */
    private void startFinalClose() {
        // The panel slides out; update() then removes it unless it is rootEntry's child.
        expanding = false;
        closing = false;
    }

    /**
     * Renders the entry.
     */
    final void paint() {
        // Skip if not visible
        if (!visible) {
            return;
        }

        // Paint child entry first
        if (childEntry != null) {
            // The child is drawn first, so this entry draws over it.
            childEntry.paint();
        }

        // Bubble mode
        if (owner != null) {
            // The bubble is 120 px wide and centered on the owner's drawX.
            int drawX = -60 + owner.drawX;

            // Panel top, 62 px above the owner's hit box
            owner.updateBounds(4);
            int drawY = Game.toScreenY(owner.hitBox[1]) - 62;

            // Draw bubble panel (120x50px rounded rect)
            if (expanding && animProgress < 120) {
                // Bubble growing
                animProgress += 20;
                if (animProgress >= 120) {
                    animProgress = 120;
                }

                // Fill animation panel
                MathUtil.setColor(0xffffffff);
                // Height follows width at 50/120, and the box stays centered and bottom-anchored.
                // Shift binds looser than minus, so at animProgress 60 the box is 60x25 at
                // drawX+30, drawY+25.
                int visibleH = animProgress * 50 / 120;
                MathUtil.fillRoundRect(drawX + (120 - animProgress >> 1), drawY + 50 - visibleH, animProgress, visibleH, 20, 15);

                // Draw animation panel outline
                MathUtil.setColor(0x00000000);
                MathUtil.drawRoundRect(drawX + (120 - animProgress >> 1), drawY + 50 - visibleH, animProgress, visibleH, 20, 15);
            } else if (!expanding) {
                // Bubble shrinking
                if (animProgress > 0) {
                    // The bubble shrinks by 20 per frame; once it reaches 0, the next frame resets
                    // the entry.
                    animProgress -= 20;
                    if (animProgress < 0) {
                        animProgress = 0;
                        reset();
                        return;
                    }

                    // Fill animation panel
                    MathUtil.setColor(0xffffffff);
                    int visibleH = animProgress * 50 / 120;
                    MathUtil.fillRoundRect(drawX + (120 - animProgress >> 1), drawY + 50 - visibleH, animProgress, visibleH, 20, 15);

                    // Draw animation panel outline
                    MathUtil.setColor(0x00000000);
                    MathUtil.drawRoundRect(drawX + (120 - animProgress >> 1), drawY + 50 - visibleH, animProgress, visibleH, 20, 15);
                } else {
                    reset();
                    return;
                }
            } else {
                // Fill panel background
                MathUtil.setColor(0xffffffff);
                MathUtil.fillRoundRect(drawX, drawY, 120, 50, 20, 15);

                // Draw panel outline
                MathUtil.setColor(0x00000000);
                MathUtil.drawRoundRect(drawX, drawY, 120, 50, 20, 15);

                // Calculate arrow base x
                int arrowBaseX;
                // The arrow side follows Sprite.cornerStep of the owner's flags; 0 puts the tip 10
                // px left of the owner.
                boolean leftLean = Sprite.cornerStep(owner.flags) == 0;
                if (leftLean) {
                    arrowBaseX = drawX - 27 + 60;
                } else {
                    arrowBaseX = drawX + 15 + 60;
                }

                // Calculate arrow points
                int panelY = drawY + 50;
                int tipX;
                if (leftLean) {
                    tipX = owner.drawX - 10;
                } else {
                    tipX = owner.drawX + 10;
                }

                // Fill arrow background
                MathUtil.setColor(0xffffffff);
                // The triangle has a 12 px base on the panel's bottom edge, with its tip 12 px
                // lower.
                MathUtil.fillTriangle(arrowBaseX, panelY, arrowBaseX + 12, panelY, tipX, panelY + 12);

                // Draw arrow outline
                MathUtil.setColor(0x00000000);
                MathUtil.drawLine(arrowBaseX, panelY, tipX, panelY + 12);
                MathUtil.drawLine(arrowBaseX + 12, panelY, tipX, panelY + 12);

                // Measure label text
                bubbleLines = fontSheet.measureText(new StringBuffer().append("\\1").append(labelText()).toString(), 108, 0);

                // Draw label text
                fontSheet.drawText(MathUtil.graphics, new StringBuffer().append("\\1").append(labelText()).toString(), bubbleLines, drawX + 60, drawY + 25, bubbleFirstLine, 2, 3);
            }
        } else {
            // Panel mode: wider text area when the marker is hidden
            int textWidth = 174;
            // Frame -1 means the marker is hidden, so the text gains its 40 px: 174 becomes 214,
            // and x moves from 50 to 10.
            if (markerSprite.getAnimationId() == -1) {
                textWidth = 214;
            }

            // Measure text
            panelLines = fontSheet.measureText(new StringBuffer().append("\\1").append(labelText()).toString(), textWidth, 0);

            // Move sprites to position
            if (slideOffset == 0) {
                cursorSprite.setPosition(120, animProgress + slideOffset);
                markerSprite.setPosition(0, animProgress + slideOffset);
            } else {
                cursorSprite.setPosition(120, 2 - animProgress + slideOffset);
                markerSprite.setPosition(0, 2 - animProgress + slideOffset);
            }

            cursorSprite.draw();

            // Unselected entries show the marker at index 0
            if (!selected) {
                markerSprite.setFrame(0);
            }
            markerSprite.draw();

            // Text appears once the panel has slid in
            if (animProgress < 2) {
                return;
            } else {
                int textX = 50;
                if (markerSprite.getAnimationId() == -1) {
                    textX = 10;
                }
                fontSheet.drawText(MathUtil.graphics, new StringBuffer().append("\\1").append(labelText()).toString(), panelLines, textX, 14 + slideOffset, panelFirstLine, 2, 20);
            }

            // Key prompt when waiting for input
            if (holdFrames <= 0 && selected) {
                pulseSprite.setPosition(228, 42 + slideOffset);
                pulseSprite.draw();
            }

            // Darken unselected entry
            if (!selected) {
                // An unselected panel gets a translucent 240x56 dark overlay at its own position.
                MathUtil.setAlphaMask(0xa0000000);

                if (slideOffset == 0) {
                    MathUtil.fillGraphicsRect(MathUtil.graphics, 0, 0, 240, 56);
                } else {
                    MathUtil.fillGraphicsRect(MathUtil.graphics, 0, slideOffset, 240, 56);
                }
            }
        }
    }

    /**
     * Updates scroll state each frame.
     */
    final void update() {
        // Skip if not active
        if (!visible) {
            return;
        }

        if (childEntry != null) {
            boolean waiting = !selected;
            childEntry.update();
            // The key that made the child hand focus back steps no further here.
            if (waiting && selected) {
                return;
            }
        }

        // An unselected entry regains focus once its child has lost it; otherwise, while shown, it
        // stays idle as the other entry runs.
        if (!selected && !closing) {
            if (childEntry != null && !childEntry.selected) {
                selected = true;
            } else if (expanding) {
                return;
            }
        }

        // Bubble mode
        if (owner != null) {
            // Skip during animation
            if (expanding && animProgress < 120 || !expanding && animProgress > 0) {
                return;
            }

            // holdCounter stops at holdFrames, and reaching it triggers one text step.
            if (++holdCounter > holdFrames) {
                holdCounter = holdFrames;
            }

            // Hold time is over: step the text
            if (holdCounter == holdFrames) {
                // Measure text
                bubbleLines = fontSheet.measureText(labelText(), 108, 0);

                // Scroll text
                if (bubbleFirstLine + 2 < bubbleLines[0]) {
                    bubbleFirstLine += 2;
                    holdCounter = 0;
                    return;
                }

                // Move to next label, or close after the last one
                if (itemIndex < lastIndex) {
                    itemIndex++;
                    bubbleFirstLine = 0;
                    holdCounter = 0;

                    // Recalculate text bounds for new item
                    bubbleLines = fontSheet.measureText(labelText(), 108, 0);
                    return;
                } else {
                    // After the last label the bubble closes, and paint() shrinks and resets it.
                    expanding = false;
                }
            } else {
                return;
            }
        } else {
            // Animate sprites
            cursorSprite.advance(MathUtil.frameDelta);
            markerSprite.advance(MathUtil.frameDelta);
            pulseSprite.advance(MathUtil.frameDelta);

            // Panel sliding in
            if (expanding && animProgress < 2) {
                animProgress += 8;
                if (animProgress >= 2) {
                    animProgress = 2;
                }
                return;
            } else if (!expanding) {
                // Panel sliding out
                if (animProgress > -42) {
                    // The panel slides out by 8 per frame; from 2 it takes six frames to pass -42
                    // (2, -6, ..., -46).
                    animProgress -= 8;
                    return;
                }

                if (closing) {
                    // Reopen at the target label
                    animProgress = 0;
                    expanding = true;
                    itemIndex = targetIndex;
                    panelFirstLine = 0;
                    holdCounter = 0;
                    return;
                } else if (!isRootChild()){
                    // Take the entry off the screen
                    reset();
                    if (childEntry != null) {
                        childEntry.reset();
                    }
                    childEntry = null;
                    if (holdFrames == 0 && Game.musicTrack != null) {
                        Game.musicTrack.stop();
                    }
                }
                return;
            }

            // With no hold, holdCounter stays at 0, and only the key advances the text.
            if (++holdCounter > holdFrames) {
                holdCounter = holdFrames;
            }

            // Hold time is over, or no hold time and the key is pressed
            if (holdFrames > 0 && holdCounter == holdFrames || holdFrames <= 0 && (Game.isKeyPressed(16416))) {
                Game.playSound(13);

                // Scroll text
                if (panelFirstLine + 2 < panelLines[0]) {
                    panelFirstLine += 2;
                    holdCounter = 0;
                    return;
                } else if (itemIndex < lastIndex && cursorIndex < lastIndex) {
                    // Advance the furthest index reached
                    if (cursorIndex < itemIndex) {
                        cursorIndex = itemIndex;
                    }
                    cursorIndex++;
                    if (isRootChild()) {
                        // In rootEntry's child, labels whose position digit is not '0' stay here;
                        // a '0' label hands focus back to rootEntry.
                        if (Game.menuLabels[cursorIndex].startsWith("#") && Game.menuLabels[cursorIndex].charAt(1) != '0') {
                            // Next label stays in this entry
                            itemIndex++;
                            panelFirstLine = 0;
                            holdCounter = 0;
                            panelLines = fontSheet.measureText(labelText(), 174, 0);
                        } else {
                            // Hand over to the root entry
                            selected = false;
                            Game.rootEntry.selected = true;
                            // A new marker digit makes rootEntry close and reopen; the same digit
                            // switches its label in place.
                            if (Game.menuLabels[cursorIndex].charAt(2) != Game.menuLabels[Game.rootEntry.itemIndex].charAt(2)) {
                                Game.rootEntry.startClose(cursorIndex);
                                return;
                            } else {
                                Game.rootEntry.itemIndex = cursorIndex;
                            }
                        }
                        return;
                    } else {
                        if (Game.menuLabels[cursorIndex].startsWith("#")) {
                            // Next label belongs to the child entry
                            if (Game.menuLabels[cursorIndex].charAt(1) != '0') {
                                // A label whose position digit is not '0' goes to the child panel.
                                // The child is created on first use with this entry's text source,
                                // range and hold, and this entry gives up focus.
                                if (childEntry == null) {
                                    childEntry = new MenuEntry();
                                    childEntry.open(null, fontSheet, dynamicText, cursorIndex, lastIndex, holdFrames);
                                } else {
                                    childEntry.selected = true;
                                    // cursorIndex is at least 1 after the increment, so
                                    // cursorIndex - 1 is in range. A changed marker digit closes
                                    // and reopens the child at the new label.
                                    if (Game.menuLabels[cursorIndex].charAt(2) != Game.menuLabels[cursorIndex - 1].charAt(2)) {
                                        childEntry.startClose(cursorIndex);
                                        return;
                                    } else {
                                        childEntry.itemIndex = cursorIndex;
                                    }
                                }

                                selected = false;
                                return;
                            } else {
                                if (childEntry != null) {
                                    // Take focus back from the child
                                    selected = true;
                                    childEntry.selected = false;
                                }

                                // If the marker digit differs from the previous label's, this
                                // panel closes and reopens.
                                if (Game.menuLabels[cursorIndex].charAt(2) != Game.menuLabels[cursorIndex - 1].charAt(2)) {
                                    // Marker changes: close and reopen
                                    selected = true;
                                    startClose(cursorIndex);
                                    return;
                                } else {
                                    // Same marker as the previous label
                                    itemIndex++;
                                    panelFirstLine = 0;
                                    holdCounter = 0;
                                    panelLines = fontSheet.measureText(labelText(), 174, 0);
                                }
                            }
                        } else {
                            // Plain label: show it here
                            itemIndex++;
                            panelFirstLine = 0;
                            holdCounter = 0;
                            panelLines = fontSheet.measureText(labelText(), 174, 0);
                            return;
                        }
                    }
                } else {
                    // Past the last label, both panels of the pair slide out together.
                    if (isRootChild()) {
                        startFinalClose();
                        Game.rootEntry.startFinalClose();
                    } else {
                        startFinalClose();
                        if (childEntry != null) {
                            childEntry.startFinalClose();
                        }
                    }
                }
            } else {
                return;
            }
        }
    }
}
