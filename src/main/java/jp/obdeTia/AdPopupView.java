/*
 * Draws and drives the modal message popup at the head of the shared dialog queue, one frame per
 * update call: a dimmed backdrop, an optional row of seven rank sprites, up to three buttons, a
 * nine-piece frame and outlined text lines that include the dialog's choice labels. onTouch only
 * records points and flags, and the next renderPopup pass turns them into choice selections,
 * button presses, cancellations and releases; update then clears the one-frame touch flag. Each
 * dialog's animationStep counts opening frames and its state counts closing frames, and
 * getOpenness and getSlideProgress derive scale and fade from them. Ad icons are placed beside the
 * popup on its first frame, and banner ads are restored once the queue empties.
 */
package jp.obdeTia;

import java.util.ArrayList;
import jp.obdeTia.AppUtilities.MessageDialogItem;
import jp.obdeTia.AppUtilities.MessageDialogItem.ChoiceItem;
import jp.obdeTia.GameContext.DialogItemBase;
import jp.obdeTia.GameContext.FloatPoint;
import jp.obdeTia.GameContext.TouchEvent;

public class AdPopupView {
    /**
     * Frames a back-action dialog waits before its popup appears while only the backdrop fades in;
     * getSlideProgress and getOpenness subtract it from animationStep for such dialogs.
     */
    private static int maxTicks = 22;
    private GameContext game;
    private Analytics renderer;
    private AppUtilities utils;
    private GLTextRenderer painter;
    private HitBox hitTester;
    /**
     * Latest touch-down position; choices and buttons are hit-tested against it, and it is moved
     * to (-1000, -1000) after a choice is taken so later tests in the same frame miss.
     */
    public FloatPoint touchPoint = new FloatPoint(0.0f, 0.0f);
    /**
     * Tracks the finger while a button is held: set to the down point, updated on move, zeroed on
     * release. Both coordinates positive means still pressed; both at or below zero lets the held
     * button fire.
     */
    public FloatPoint dragPoint = new FloatPoint(0.0f, 0.0f);
    /**
     * True only from a touch-down until the end of the next update, so each press is hit-tested in
     * one frame.
     */
    boolean touchActive = false;
    /**
     * Set on touch-down; while true, release and move events update dragPoint. Cleared when the
     * queue empties or a down arrives on a dialog past closing state 3.
     */
    boolean dragging = false;
    /**
     * Ad icon status: 0 means not yet placed, -1 means none will be shown, and a positive value is
     * the count returned when icons were laid out.
     */
    public int adIconNum = 0;
    private float fadeTimer = 0.0f;

    public AdPopupView() {
        new GameContext.DialogQueue<>();
        new GameContext.DialogQueue<>();
        new SpareSlots();
    }

    /**
     * Removes placed icons and resets the count to 0; with 0 or -1 nothing is called, so a -1
     * status is kept and later dialogs do not try to place icons again.
     */
    private void removeAdIcons() {
        int count = adIconNum;
        if (count > 0) {
            float[][] offsets = {{-100.0f, 0.0f}, {100.0f, 0.0f}};
            game.adController.removeIcons(offsets, count, 10);
            adIconNum = 0;
        }
    }

    /**
     * Runs one frame for the head dialog only; nothing is drawn with an empty queue, a paused
     * renderer or utils disabled. Layout comes first because the input hit tests use it; input may
     * replace or close the dialog and return early; then buttons, frame and text are drawn, and
     * last every queued dialog's closing state advances.
     */
    private void renderPopup() {
        DialogItemBase head = utils.dialogQueue.head;
        if (head == null || this.renderer.paused || !utils.enabled) {
            return;
        }
        MessageDialogItem dialog = (MessageDialogItem) head;
        painter.setViewport(0.0f, 0.0f, 100.0f, 100.0f);
        painter.setTranslation(0.0f, 0.0f);
        painter.defaultFontSize = 16;
        float slideProgress = getSlideProgress();
        if (dialog.backAction) {
            float step = dialog.animationStep;
            // Back-action dialogs fade the backdrop over maxTicks frames: step 11 gives 11 / 22 =
            // 0.5, and any step past 22 gives 1.
            slideProgress = (step > maxTicks ? maxTicks : step) / maxTicks * 1.0f;
        }
        // A dialog marked pendingDismiss keeps its full backdrop alpha instead of following the
        // slide.
        if (dialog.pendingDismiss) {
            painter.setColor(0.0f, 0.0f, 0.0f, dialog.backdropAlpha);
        } else {
            painter.setColor(0.0f, 0.0f, 0.0f, dialog.backdropAlpha * slideProgress);
        }
        // The backdrop rectangle starts at the negative offsets and spans the scaled screen size,
        // so it reaches past the game area's origin.
        painter.fillRect(-GameContext.offsetX, -GameContext.offsetY, GameContext.scaledWidth, GameContext.scaledHeight);
        painter.setColor(255.0f, 255.0f, 255.0f, 255.0f);
        // For back-action dialogs the popup elements fade with getSlideProgress, which starts only
        // after the maxTicks delay, while the backdrop used the earlier ramp.
        float fade = dialog.backAction ? getSlideProgress() : slideProgress;
        ArrayList<String> lines = new ArrayList<>();
        String title = dialog.title;
        int titleGap;
        int titleLineCount;
        // Split with limit -1 so trailing empty lines are kept; empty lines still take a 20-unit
        // row but are never drawn. The 7-unit gap below the title applies only when a message
        // follows it.
        if (title != null) {
            String[] parts = title.split("\n", -1);
            for (String part : parts) {
                lines.add(part);
            }
            titleLineCount = parts.length;
            if (dialog.message != null) {
                titleGap = 7;
            } else {
                titleGap = 0;
            }
        } else {
            titleLineCount = 0;
            titleGap = 0;
        }
        String message = dialog.message;
        if (message != null) {
            for (String part : message.split("\n", -1)) {
                lines.add(part);
            }
        }
        // the options form a ring list; walk it once
        ChoiceItem choice = dialog.options.head;
        // Choice labels come last in lines, so their row indexes line up with the drawn text rows
        // used by the choice hit test.
        while (choice != null) {
            lines.add(choice.label);
            Object next = choice.next;
            if (next != dialog.options.head) {
                choice = (ChoiceItem) next;
            } else {
                choice = null;
            }
        }
        // widths and heights of the three frame columns / rows
        float[][] frame = new float[3][];
        // Frame pieces come from layoutRects 11..19 as a 3x3 grid; the middle column width is the
        // dialog's middleWidth and the middle row height grows 20 per text line plus the title
        // gap.
        frame[0] = new float[]{utils.layoutRects[11][2] / 2, utils.layoutRects[11][3] / 2};
        // The middle row grows by 20 per line: a one-line title, a one-line message and two
        // choices give 4 * 20 + 7 = 87.
        frame[1] = new float[]{dialog.middleWidth, lines.size() * 20 + titleGap};
        // Right column width comes from piece 13 and bottom row height from piece 17, the corner
        // pieces of that column and row.
        frame[2] = new float[]{utils.layoutRects[13][2] / 2, utils.layoutRects[17][3] / 2};
        // Doubled because each row is drawn mirrored from both edges toward the centre: columns of
        // 10, 100 and 10 give a width of 240.
        float frameWidth = (frame[0][0] + frame[1][0] + frame[2][0]) * 2.0f;
        float frameHeight = frame[0][1] + frame[1][1] + frame[2][1];
        // Adds the button gap and the first button's drawn height, so the frame and buttons are
        // centred together; top then adds the dialog's topOffset.
        float totalHeight = frameHeight + (dialog.buttonGap + utils.layoutRects[dialog.buttonStyles[0]][3] / 2) * 1;
        float top = (GameContext.gameHeight - totalHeight) / 2.0f + dialog.topOffset;
        // Any held or queued touch hides the new-app icon before input is handled.
        if (GameContext.touchState.pointerId >= 0 || !GameContext.pendingTouches.isEmpty()) {
            utils.hideNewAppIcon();
        }
        handleInput:
        {
            // Input is handled only while the dialog is opening or open (negative state); a
            // closing dialog ignores touches but is still drawn.
            if (dialog.state < 0) {
                // First frame only: place ad icons, hide banners, clear any press and lay out the
                // buttons.
                if (dialog.animationStep == 0) {
                    if (game.config.adsDisabled) {
                        adIconNum = -1;
                    }
                    DebugLog.log("adIconNum", Integer.valueOf(adIconNum));
                    if (adIconNum == 0) {
                        if (game.adController.hasIconAd()) {
                            float iconSize = 70;
                            float iconY = GameContext.gameHeight / 2.0f - 30.0f - 35;
                            float[][] iconRects = {
                                    {-GameContext.offsetX, iconY, iconSize, iconSize},
                                    {GameContext.gameWidth + GameContext.offsetX - iconSize, iconY, iconSize, iconSize}};
                            float[][] iconOffsets = {{-90.0f, 0.0f}, {90.0f, 0.0f}};
                            // Two 70-unit icons flush with the left and right screen edges, their
                            // tops 65 above the vertical centre; the returned count becomes
                            // adIconNum.
                            adIconNum = game.adController.layoutIconsAt(iconRects, iconOffsets, 2, 10);
                        } else {
                            adIconNum = -1;
                        }
                    }
                    game.adController.hideAllBanners();
                    game.adController.showAdIcon();
                    dialog.pressedButton = -1;
                    touchPoint = GameContext.createPoint(0.0f, 0.0f);
                    float buttonsWidth = 0.0f;
                    int buttonCount = 0;
                    for (int i = 0; i < 3; i++) {
                        if (dialog.buttonLabels[i] != null) {
                            buttonCount++;
                            buttonsWidth += utils.layoutRects[dialog.buttonStyles[i]][2] / 2;
                        }
                    }
                    // Spare frame width spreads the buttons apart, truncated to int: for two
                    // buttons a frame of 300 and buttons totalling 200 give 100 / 6 = 16; three
                    // buttons use half the spare width. With one button the spread is not applied.
                    int spread;
                    if (buttonsWidth < frameWidth) {
                        spread = (int) (frameWidth - buttonsWidth);
                    } else {
                        spread = 0;
                    }
                    if (buttonCount == 2) {
                        spread /= 6;
                    }
                    if (buttonCount == 3) {
                        spread /= 2;
                    }
                    // Buttons start as a contiguous centred row; the first then moves left by
                    // spread and the last right by it, while the middle one of three stays. With
                    // two half-widths of 100 and spread 16, button 0 sits at centre - 116 and
                    // button 1 at centre + 16.
                    float buttonX = GameContext.gameWidth / 2.0f - buttonsWidth / 2.0f;
                    for (int i = 0; i < 3; i++) {
                        if (dialog.buttonLabels[i] != null) {
                            dialog.buttonPosX[i] = buttonX;
                            // buttonPosY holds each button's y position, directly below the frame.
                            dialog.buttonPosY[i] = top + frameHeight + dialog.buttonGap;
                            buttonX += utils.layoutRects[dialog.buttonStyles[i]][2] / 2;
                            if (buttonCount != 1 && i == 0) {
                                dialog.buttonPosX[i] -= spread;
                            }
                            if (buttonCount == 2 && i == 1 || buttonCount == 3 && i == 2) {
                                dialog.buttonPosX[i] += spread;
                            }
                        }
                    }
                }
                // Priority counts frames while non-negative; a button press resets it to 0 and
                // leaving the button area sets it to -1, which stops the count.
                int priority = dialog.priority;
                if (priority >= 0) {
                    dialog.priority = priority + 1;
                }
                // Choice rows are tested only on the frame of a touch-down and only when no button
                // is held.
                if (dialog.pressedButton < 0 && touchActive) {
                    ChoiceItem option = dialog.options.head;
                    // row indexes lines: the first choice's line follows the title's and the message's lines
                    int row = lines.size() - GameContext.countQueue(dialog.options);
                    // Each row's hit box spans the full frame width and 40 units from 10 above the
                    // row's text position, using the same offsets as the text drawing below.
                    while (option != null) {
                        float rowY = frameHeight / 2.0f + top + dialog.textOffsetY + row * 20
                                - ((lines.size() - 1) * 20 + titleGap) / 2 - 10.0f + (row >= titleLineCount ? titleGap : 0);
                        if (hitTester.pointInRect(touchPoint.x, touchPoint.y, GameContext.gameWidth / 2.0f - frameWidth / 2.0f,
                                rowY - 10.0f, frameWidth, 40.0f)) {
                            // The click and the rest follow only when the option is not marked
                            // selected after select(): the touch point is pushed off-screen so
                            // nothing else matches this frame, and if another dialog became the
                            // head the frame ends without drawing.
                            option.select();
                            if (!option.selected) {
                                game.soundManager.play(renderer.clickSound);
                                FloatPoint point = touchPoint;
                                point.y = -1000.0f;
                                point.x = -1000.0f;
                                MessageDialogItem current = utils.dialogQueue.head;
                                if (current != null && dialog != current) {
                                    return;
                                }
                            }
                        }
                        row++;
                        Object next = option.next;
                        if (next == dialog.options.head) {
                            option = null;
                            continue;
                        }
                        option = (ChoiceItem) next;
                    }
                }
                // A held button is dropped without firing when dragging is false but the drag
                // point still holds a positive coordinate; the touch flag is cleared too.
                if (!dragging && dialog.pressedButton >= 0) {
                    if (dragPoint.x > 0.0f || dragPoint.y > 0.0f) {
                        dialog.pressedButton = -1;
                        touchActive = false;
                    }
                }
                // A non-negative pendingButton forces that button as chosen, and the drag point at
                // -1 makes it fire as a release below.
                int pending = dialog.pendingButton;
                if (pending >= 0) {
                    dialog.pressedButton = pending;
                    dragPoint.x = -1.0f;
                    dragPoint.y = -1.0f;
                }
                // Button hit boxes extend 20 units above each button; where boxes overlap the
                // later index wins, since the loop keeps going after a hit.
                if (dialog.pressedButton < 0 && touchActive) {
                    for (int i = 0; i < 3; i++) {
                        if (dialog.buttonLabels[i] != null) {
                            int[] styles = dialog.buttonStyles;
                            if (hitTester.pointInRect(touchPoint.x, touchPoint.y, dialog.buttonPosX[i], dialog.buttonPosY[i] - 20.0f,
                                    utils.layoutRects[styles[i]][2] / 2, utils.layoutRects[styles[i]][3] / 2 + 20)) {
                                dialog.pressedButton = i;
                                dialog.priority = 0;
                                dragPoint.x = touchPoint.x;
                                dragPoint.y = touchPoint.y;
                            }
                        }
                    }
                } else {
                    // Otherwise a held button is either still pressed (both drag coordinates
                    // positive) or released (both at or below zero).
                    int selected = dialog.pressedButton;
                    if (selected >= 0) {
                        float dragX = dragPoint.x;
                        if (dragX > 0.0f) {
                            float dragY = dragPoint.y;
                            if (dragY > 0.0f) {
                                // still pressed: cancel the selection once the finger leaves the button area
                                int[] styles = dialog.buttonStyles;
                                // The tolerance box is the button grown by 50 on every side;
                                // leaving it cancels the press, and inside it nothing more happens
                                // this frame.
                                if (!hitTester.pointInRect(dragX, dragY, dialog.buttonPosX[selected] - 50.0f, dialog.buttonPosY[selected] - 50.0f,
                                        utils.layoutRects[styles[selected]][2] / 2 + 100, utils.layoutRects[styles[selected]][3] / 2 + 100)) {
                                    dialog.pressedButton = -1;
                                    dialog.priority = -1;
                                }
                                break handleInput;
                            }
                        }
                    }
                    // On release the button fires after a click sound: index 0 calls onAction, 1
                    // onCancel2, 2 onDismiss.
                    if (dialog.pressedButton >= 0) {
                        if (dragPoint.x <= 0.0f && dragPoint.y <= 0.0f) {
                            game.soundManager.play(renderer.clickSound);
                            if (dialog.pressedButton == 0) {
                                dialog.onAction();
                            }
                            if (dialog.pressedButton == 1) {
                                dialog.onCancel2();
                            }
                            if (dialog.pressedButton == 2) {
                                dialog.onDismiss();
                            }
                            // If the callback put another dialog at the head, this one is taken
                            // out of the queue at once, without a closing animation, and the frame
                            // stops with the painter reset.
                            MessageDialogItem current = utils.dialogQueue.head;
                            if (current != null && dialog != current) {
                                GameContext.clearChoices(dialog.options);
                                GameContext.removeFromQueue(dialog, utils.dialogQueue);
                                painter.setViewport(0.0f, 0.0f, 100.0f, 100.0f);
                                painter.setTranslation(0.0f, 0.0f);
                                painter.defaultFontSize = 20;
                                return;
                            }
                            painter.defaultFontSize = 16;
                            // Otherwise state 0 starts the closing animation, which the loop at
                            // the end advances by one per frame.
                            dialog.state = 0;
                        }
                    }
                }
            }
        }
        // outline offsets; the last entry draws the text itself
        int[][] shadow = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {0, 0}};
        // During the back-action delay only the backdrop is drawn: the step grows by one per frame
        // until it reaches maxTicks.
        if (dialog.backAction) {
            int step = dialog.animationStep;
            if (step < maxTicks) {
                dialog.animationStep = step + 1;
                return;
            }
        }
        // Everything drawn after this is scaled about the screen centre by getOpenness, in
        // percent; each call also eases alpha 7% closer to 1, so this line advances it twice.
        painter.setViewport(GameContext.gameWidth / 2.0f, GameContext.gameHeight / 2.0f, getOpenness(), getOpenness());
        // With a rank selected, seven sprites 53 units apart are drawn 20 units above the frame: a
        // backing sprite at scale 4, then sprite i for positions up to the card's rank and sprite
        // 8 past it.
        if (game.uiLayer.selectedRank >= 0) {
            for (int i = 0; i < 7; i++) {
                int starX = (int) (GameContext.gameWidth / 2.0f - 161.0f + i * 53);
                float level = fade * 255.0f;
                painter.setColor(level, level, level, level);
                painter.applyBlend(1);
                float x = starX;
                float y = (int) (top - 16.0f - 4.0f);
                renderer.drawSprite(renderer.sheet, Analytics.iconRects[7], x, y, 4.0f);
                painter.applyBlend(5);
                if (game.uiLayer.cardRanks[game.uiLayer.selectedRank] < i) {
                    renderer.drawSprite(renderer.sheet, Analytics.iconRects[8], x, y, 1.0309278f);
                } else {
                    renderer.drawSprite(renderer.sheet, Analytics.iconRects[i], x, y, 1.0309278f);
                }
            }
        }
        // Buttons are drawn from last to first, before the frame and text.
        for (int i = 2; i >= 0; i--) {
            if (dialog.buttonLabels[i] != null) {
                int style = dialog.buttonStyles[i];
                float x = dialog.buttonPosX[i];
                float y = dialog.buttonPosY[i];
                painter.applyBlend(5);
                // A held button draws its base piece dimmed to 100, then the piece three indexes
                // later over it at full level.
                if (dialog.pressedButton == i) {
                    float dim = fade * 100.0f;
                    painter.setColor(dim, dim, dim, dim);
                    drawIcon(style, x, y, utils.layoutRects[style][2] / 2, utils.layoutRects[style][3] / 2);
                    float level = fade * 255.0f;
                    painter.setColor(level, level, level, level);
                    drawIcon(style + 3, x, y, utils.layoutRects[style][2] / 2, utils.layoutRects[style][3] / 2);
                } else {
                    float level = fade * 255.0f;
                    painter.setColor(level, level, level, level);
                    drawIcon(style, x, y, utils.layoutRects[style][2] / 2, utils.layoutRects[style][3] / 2);
                }
                painter.applyBlend(0);
                if (!dialog.buttonLabels[i].equals("")) {
                    float labelWidth = painter.measureWidth(dialog.buttonLabels[i], dialog.fontKey);
                    int[][] rects = utils.layoutRects;
                    int halfWidth = rects[style][2] / 2;
                    // Label padding is read from layoutRects row 3 at index style - 3.
                    int paddingIndex = style - 4 + 1;
                    float scale;
                    // Labels wider than the button's drawn width minus padding are squeezed
                    // horizontally only: a drawn width of 120, padding 20 and a label of 150 give
                    // a scale of 100 / 150.
                    if (labelWidth > halfWidth - rects[3][paddingIndex]) {
                        scale = (rects[style][2] / 2 - rects[3][paddingIndex]) / labelWidth;
                    } else {
                        scale = 1.0f;
                    }
                    float labelHeight = painter.measureHeight(dialog.buttonLabels[i], null);
                    Texture texture = painter.cacheEntries[painter.getCacheSlot(dialog.buttonLabels[i], dialog.fontKey)];
                    for (int s = 0; s < shadow.length; s++) {
                        // The first eight passes draw a black outline one unit around the label
                        // with alpha falling as fade to the fifth power; the last pass draws the
                        // white label, at 100 while pressed.
                        if (s == shadow.length - 1) {
                            if (dialog.pressedButton == i) {
                                painter.setColor(255.0f, 255.0f, 255.0f, fade * 100.0f);
                            } else {
                                painter.setColor(255.0f, 255.0f, 255.0f, fade * 255.0f);
                            }
                        } else {
                            painter.setColor(0.0f, 0.0f, 0.0f, fade * 255.0f * fade * fade * fade * fade);
                        }
                        int[][] sizes = utils.layoutRects;
                        // The label is centred in the button, whose drawn size is half the layout
                        // rect, so its centre lies a quarter of the rect's width and height from
                        // the button's corner.
                        painter.drawGlyph(texture, x + sizes[style][2] / 2 / 2 - labelWidth * scale / 2.0f + shadow[s][0],
                                y - 1.0f + dialog.labelOffsetY + sizes[style][3] / 2 / 2 - labelHeight / 2.0f + shadow[s][1],
                                texture.getWidth2() * scale, texture.getHeight2(), 0.0f, 0.0f, texture.getWidth2(), texture.getHeight2());
                    }
                }
            }
        }
        painter.applyBlend(5);
        float level = fade * 255.0f;
        painter.setColor(level, level, level, level);
        float rowY = top;
        // Pieces 11 to 19, row by row, are drawn as mirrored pairs: the left copy grows right from
        // the left edge and the right copy, with negative width, grows left from the right edge;
        // halfSpan shrinks by each column so the third-column pieces meet at the centre.
        for (int row = 0; row < 3; row++) {
            float halfSpan = frameWidth / 2.0f;
            for (int col = 0; col < 3; col++) {
                int piece = col + 11 + row * 3;
                drawIcon(piece, GameContext.gameWidth / 2.0f - halfSpan, rowY, frame[col][0], frame[row][1]);
                drawIcon(piece, GameContext.gameWidth / 2.0f + halfSpan, rowY, -frame[col][0], frame[row][1]);
                halfSpan -= frame[col][0];
            }
            rowY += frame[row][1];
        }
        painter.applyBlend(0);
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).equals("")) {
                // Title lines use font size 20 and the rest 16; the size is set before measuring
                // so width and cache slot match.
                if (dialog.title != null && i < titleLineCount) {
                    painter.defaultFontSize = 20;
                } else {
                    painter.defaultFontSize = 16;
                }
                float lineWidth = painter.measureWidth(lines.get(i), dialog.fontKey);
                int[][] rects = utils.layoutRects;
                float scale;
                // Lines wider than the frame minus the padding in layoutRects[3][0] are squeezed
                // horizontally to fit.
                if (lineWidth > frameWidth - rects[3][0]) {
                    scale = (frameWidth - rects[3][0]) / lineWidth;
                } else {
                    scale = 1.0f;
                }
                Texture texture = painter.cacheEntries[painter.getCacheSlot(lines.get(i), dialog.fontKey)];
                float textHeight = texture.getSize().height;
                for (int s = 0; s < shadow.length; s++) {
                    if (s == shadow.length - 1) {
                        painter.setColor(255.0f, 255.0f, 255.0f, level);
                    } else {
                        painter.setColor(0.0f, 0.0f, 0.0f, level * fade * fade * fade * fade);
                    }
                    float lineY = frameHeight / 2.0f + top + dialog.textOffsetY + i * 20
                            - ((lines.size() - 1) * 20 + titleGap) / 2 - textHeight / 2.0f
                            + shadow[s][1] + (i >= titleLineCount ? titleGap : 0);
                    painter.drawGlyph(texture, GameContext.gameWidth / 2.0f - lineWidth * scale / 2.0f + shadow[s][0], lineY,
                            texture.getWidth2() * scale, texture.getHeight2(), 0.0f, 0.0f, texture.getWidth2(), texture.getHeight2());
                }
            }
        }
        renderer.applyAlpha(fade);
        // Advances only on frames that reach this point; getOpenness and getSlideProgress read it.
        dialog.animationStep++;
        painter.setViewport(0.0f, 0.0f, 100.0f, 100.0f);
        painter.setTranslation(0.0f, 0.0f);
        painter.defaultFontSize = 20;
        MessageDialogItem item = utils.dialogQueue.head;
        // Every queued dialog already closing (state 0 or more) advances one state per frame, not
        // only the head.
        while (item != null) {
            int state = item.state;
            if (state >= 0) {
                state++;
                item.state = state;
            }
            // Ad icons are removed on the first closing frame only when this is the last dialog
            // in the queue.
            if (item.state == 1 && GameContext.countQueue(utils.dialogQueue) == 1) {
                removeAdIcons();
            }
            Object next = item.next;
            if (next == utils.dialogQueue.head) {
                item = null;
                continue;
            }
            item = (MessageDialogItem) next;
        }
        // At most one dialog, the first found with state 6 or more, leaves the queue per frame; at
        // state 6 getSlideProgress reaches 0 and the closing scale 0.8.
        MessageDialogItem closing = utils.dialogQueue.head;
        while (closing != null) {
            if (closing.state >= 6) {
                GameContext.clearChoices(closing.options);
                GameContext.removeFromQueue(closing, utils.dialogQueue);
                break;
            }
            Object next = closing.next;
            if (next == utils.dialogQueue.head) {
                closing = null;
                continue;
            }
            closing = (MessageDialogItem) next;
        }
        // Once the queue is empty, tracking stops and banners are refreshed, then shown if the ad
        // controller reports a running ad that was not stopped, or else unpaused.
        if (utils.dialogQueue.head == null) {
            dragging = false;
            DebugLog.log("adTrace", new Object[]{"アラート閉じる 広告再開"});
            game.adController.refreshBanners();
            if (game.adController.isAdRunning() && !game.adController.adsStopped) {
                game.adController.showAllBanners();
            } else {
                game.adController.setAdPause(false);
            }
        }
    }

    /**
     * Stores the context and its renderer, utilities, text painter and hit tester; update,
     * onTouch, getOpenness and getSlideProgress all read these, so this must be called first.
     */
    public void attachGame(GameContext context) {
        game = context;
        renderer = context.game;
        utils = context.utils;
        painter = context.textRenderer;
        hitTester = context.geometry;
    }

    /**
     * Returns the head dialog's scale in percent, or 0 with no dialog; each call also moves alpha
     * 7% of the way to 1, so every extra call speeds the fade-in.
     */
    public float getOpenness() {
        DialogItemBase head = utils.dialogQueue.head;
        if (head == null) {
            return 0.0f;
        }
        MessageDialogItem dialog = (MessageDialogItem) head;
        float alpha = dialog.alpha;
        dialog.alpha = alpha + (1.0f - alpha) * 0.07f;
        int state = dialog.state;
        float scale;
        if (state < 0) {
            float peak = 1.5f;
            if (dialog.backAction) {
                peak = 2.2f;
            }
            float growStep = dialog.animationStep;
            int growEnd = 6;
            if (dialog.backAction) {
                growEnd = 45;
            }
            float growLimit = growEnd;
            if (growStep > growLimit) {
                growStep = growLimit;
            }
            float settleStep = dialog.animationStep;
            int settleEnd = 12;
            if (dialog.backAction) {
                settleEnd = growEnd + 36;
            }
            float settleLimit = settleEnd;
            if (settleStep > settleLimit) {
                settleStep = settleLimit;
            }
            float grow;
            float settle;
            if (dialog.backAction) {
                float overshoot = peak - 1.0f;
                // Back-action dialogs start at 2.2 and run their curves from step maxTicks up to
                // 45 and 81, using the Analytics easing with exponents 4 and 3.
                grow = peak - 0.84f * overshoot * Analytics.easeOut(growStep - maxTicks, growEnd - maxTicks, 4);
                settle = overshoot * 0.16f * Analytics.easeIn(settleStep - maxTicks, settleEnd - maxTicks, 3);
            } else {
                float overshoot = peak - 1.0f;
                // Opening pops from peak 1.5 with two quadratic ease-outs: grow removes 84% of the
                // 0.5 overshoot over 6 steps and settle the other 16% over 12, ending at 1.0. At
                // step 6: 1.5 - 0.42 - 0.08 * 0.75 = 1.02.
                grow = peak - 0.84f * overshoot * growStep / growLimit * (2.0f - growStep / growLimit);
                settle = overshoot * 0.16f * settleStep / settleLimit * (2.0f - settleStep / settleLimit);
            }
            scale = grow - settle;
            // After the settle phase the result is a flat 100, without alpha.
            if (dialog.animationStep > settleEnd) {
                return 100.0f;
            }
        } else {
            // Closing shrinks with an ease-out: state 3 gives 1 - (0.2 - 0.05) = 0.85 and state 6
            // gives 0.8.
            scale = 1.0f - (state * 0.4f / 6.0f - state * 0.2f * state / 36.0f);
        }
        return dialog.alpha * 100.0f * scale;
    }

    /**
     * Per-frame entry: draws and handles input, then drops touchActive so a touch-down is acted on
     * in a single frame.
     */
    public void update() {
        renderPopup();
        touchActive = false;
    }

    /**
     * Pushes a positive fadeTimer far ahead; a timer at zero or below is left unchanged.
     */
    void resetTimer() {
        if (fadeTimer > 0.0f) {
            fadeTimer = 999999.0f;
        }
    }

    /**
     * Draws layoutRects entry index from the renderer's atlas, using the entry's four values as
     * the source rectangle.
     */
    private void drawIcon(int index, float x, float y, float width, float height) {
        int[][] rects = utils.layoutRects;
        painter.drawGlyph(renderer.atlas, x, y, width, height, rects[index][0], rects[index][1], rects[index][2], rects[index][3]);
    }

    /**
     * Returns the head dialog's fade, or 0 with no dialog. Opening ramps linearly over 6 steps,
     * counted after maxTicks for back-action dialogs, so it is negative before then; closing
     * follows 1 - (s / 3 - s * s / 36), giving 0.25 at state 3 and 0 at state 6.
     */
    public float getSlideProgress() {
        DialogItemBase head = utils.dialogQueue.head;
        if (head == null) {
            return 0.0f;
        }
        MessageDialogItem dialog = (MessageDialogItem) head;
        int state = dialog.state;
        float progress;
        if (state < 0) {
            int step = dialog.animationStep;
            float frame = step;
            if (dialog.backAction) {
                frame = step - maxTicks;
            }
            progress = (frame > 6.0f ? 6.0f : frame) / 6.0f * 1.0f;
        } else {
            float frame = state;
            if (frame > 6.0f) {
                frame = 6.0f;
            }
            progress = 1.0f - (0.33333334f * frame - 0.027777778f * frame * frame);
        }
        return progress;
    }

    /**
     * The low byte of action is the event type and bits 8 to 15 the pointer index; pointers at or
     * past config.maxTouches are ignored. Types 0 and 5 go on to the down handling, 1 and 6 zero
     * the drag point while tracking, 2 copies the moved point, and any other type is dropped.
     */
    public void onTouch(TouchEvent touchEvent) {
        int code = touchEvent.action;
        int pointer = (0xff00 & code) >> 8;
        if (pointer >= game.config.maxTouches) {
            return;
        }
        switch (code & 0xff) {
            case 0:
            case 5:
                break;
            case 1:
            case 6:
                if (dragging) {
                    dragPoint.x = 0.0f;
                    dragPoint.y = 0.0f;
                }
                touchEvent.points.get(pointer);
                return;
            case 2:
                if (dragging) {
                    FloatPoint moved = touchEvent.points.get(pointer);
                    dragPoint.x = moved.x;
                    dragPoint.y = moved.y;
                }
                return;
            default:
                return;
        }
        // A down counts only with a dialog shown and utils enabled. On a dialog past closing state
        // 3 it stops tracking; while openness exceeds 102, during the pop-in overshoot, it starts
        // tracking without arming a hit test; otherwise it records the point for both hit tests
        // and drag tracking.
        MessageDialogItem head = utils.dialogQueue.head;
        if (head != null && utils.enabled) {
            if (head != null && head.state > 3) {
                dragging = false;
                touchActive = false;
            } else if (getOpenness() > 102.0f) {
                dragging = true;
            } else {
                FloatPoint down = touchEvent.points.get(pointer);
                dragPoint.x = touchPoint.x = down.x;
                dragPoint.y = touchPoint.y = down.y;
                dragging = true;
                touchActive = true;
            }
        }
    }

    private class SpareSlots {
        private SpareSlots() {
            new Analytics.Tracker();
            new SpareSlot();
            new SpareSlot();
        }

        private class SpareSlot {
        }
    }
}
