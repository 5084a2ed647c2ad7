/*
 * Each render call feeds the wall-clock time since the last frame to GameRound.update, draws the
 * bottle, the falling pill, the side panel and any message over the bottle, then schedules the
 * next frame 40 ms later. Keys go to onCommand, which moves, turns or drops the pill through
 * GameRound, or switches the controller's mode. GameRound holds all the state that both paths read
 * and change, and its cellSize, bottleX, bottleY and panelX place every drawing.
 */
import javax.microedition.lcdui.Image;

// The game screen: draws the round and hands it the keys.
public final class Hud extends Screen {
   // the three colours of the halves: red, yellow, blue
   private static final int[] COLOURS = {0xE82020, 0xF0D818, 0x2878F0};
   public GameRound screen;
   /**
    * Zero means there is no previous frame, so the first render after onShow draws without moving
    * the round on.
    */
   private long lastTime;
   /**
    * Reused by drawValue, which empties it with setLength(0) before each value.
    */
   private StringBuffer text = new StringBuffer(16);

   public Hud(gs60dex canvas) {
      super(canvas);
      this.screen = new GameRound();
   }

   // entered or resumed: the time away does not count
   public final void onShow(int phase) {
      this.lastTime = 0L;
   }

   // the phone pauses the MIDlet: the round waits in the pause menu
   public final void onHide(int phase) {
      if(phase == 0) {
         this.canvas.controller.setMode(41);
      }
   }

   public final void onCommand(int key) {
      GameRound round = this.screen;
      // Once the round is over, keys no longer reach the round; they only leave the screen.
      if(round.over) {
         // the end stays on screen 2 seconds before a key leaves it
         if(round.timer >= 2000L) {
            // round.timer keeps counting in the end states, and is set to 0 when a team game ends,
            // so the 2 seconds run from that moment.
            this.canvas.controller.setMode(round.gameType == 4 ? 62 : 26);
         }
      } else if(key == 3) {
         this.canvas.controller.setMode(41);
      } else if(key == 12 || key == '4') {
         round.shift(-1, 0);
      } else if(key == 13 || key == '6') {
         round.shift(1, 0);
      } else if(key == 10 || key == '2') {
         round.turn();
      } else if(key == 11 || key == '8') {
         round.step();
      } else if(key == 1 || key == '5') {
         // A hard drop: shift until blocked, then step, which cannot move the pill and so makes it
         // rest and settles the bottle.
         while(round.shift(0, 1)) {
         }
         round.step();
      }
   }

   public final void render() {
      gs60dex g = this.canvas;
      GameRound round = this.screen;
      long now = System.currentTimeMillis();
      if(this.lastTime != 0L) {
         round.update(now - this.lastTime);
      }
      this.lastTime = now;
      int cell = round.cellSize;
      int x = round.bottleX;
      int y = round.bottleY;
      g.setColor(0x215C89);
      g.fillRectangle(0, 0, 176, 204);
      g.graphics.drawImage(g.bgImage, 0, 0, 20);
      g.graphics.drawImage(g.baseImage, x - 2, y - 4, 20);
      g.setColor(0xA2ADB5);
      g.fillRectangle(x - 2, y, 8 * cell + 4, 12 * cell + 2);
      g.setColor(0x101820);
      g.fillRectangle(x, y, 8 * cell, 12 * cell);
      for(int column = 0; column < 8; ++column) {
         for(int row = 0; row < 12; ++row) {
            this.drawCell(g.pilImage1, round.cells[column][row], x + column * cell, y + row * cell);
         }
      }
      if(round.pillActive) {
         this.drawCell(g.pilImage1, round.pillA, x + round.pillX * cell, y + round.pillY * cell);
         this.drawCell(g.pilImage2, round.pillB, x + (round.vertical ? round.pillX : round.pillX + 1) * cell, y + (round.vertical ? round.pillY - 1 : round.pillY) * cell);
      }

      // the panel: whose turn, the next pill, score, level, time
      int fontHeight = g.getFontHeight();
      x = round.panelX;
      g.bitmapFont.selectCachedColor(0, 0xFFFF00);
      if(round.gameType == 4) {
         // recordSlot is 1 or 2 in a team game, so this shows string 104 or 105, the same labels
         // used for the two players' final scores.
         g.drawString(g.language.getString(0, 103 + round.recordSlot), x, y, 20);
      }
      y += fontHeight + 4;
      g.drawString(g.language.getString(0, 126), x, y, 20);
      y += fontHeight;
      this.drawCell(g.pilImage1, round.nextA, x, y);
      this.drawCell(g.pilImage2, round.nextB, x + cell, y);
      // In a team game, endLevel never adds to score, so only the current level's points are
      // shown.
      y = this.drawValue(122, (round.gameType == 4 ? 0 : round.score) + round.points, y + cell + 6);
      y = this.drawValue(56, round.level + 1, y);
      this.drawValue(127, (round.gameType == 4 ? 0L : round.playTime) + round.levelTime, y);

      // on the bottle: the countdown, a level's end, the end of the round
      x = round.bottleX + 4 * cell;
      y = round.bottleY + 6 * cell - fontHeight;
      if(round.roundState == 0) {
         // With timer from 0 to 999 this gives 2, so frame 2 and the text "3" are shown; from 2000
         // to 2999 it gives 0 and "1". At 3000, update starts play.
         int count = 2 - (int)(round.timer / 1000L);
         this.drawFrame(g.readyImage, count, x - 15, y - 15 + fontHeight, 30, 30);
         this.drawMessage(String.valueOf(count + 1), x, y + (fontHeight >> 1));
      } else if(round.over && round.gameType == 4) {
         int first = round.teamScores[0];
         int second = round.teamScores[1];
         this.drawMessage(g.language.getString(0, 104) + " " + first, x, y - 2 * fontHeight);
         this.drawMessage(g.language.getString(0, 105) + " " + second, x, y - fontHeight);
         this.drawMessage(first == second ? g.language.getString(0, 124) : g.language.getString(0, first > second ? 104 : 105), x, y + fontHeight);
         if(first != second) {
            this.drawMessage(g.language.getString(0, 123), x, y + 2 * fontHeight);
         }
      } else if(round.roundState > 1) {
         this.drawMessage(g.language.getString(0, round.roundState == 2 ? 125 : 141), x, y + (fontHeight >> 1));
      }
      g.drawMenuSymbols(0, 0, 3, -1, 0);
      g.scheduleTick(40L, true);
   }

   private void drawFrame(Image image, int frame, int x, int y, int width, int height) {
      this.canvas.setClip(x, y, width, height);
      // The sheet holds frames of width pixels side by side; shifting it left by frame * width
      // inside the clip leaves only that frame visible.
      this.canvas.graphics.drawImage(image, x - frame * width, y, 20);
      this.canvas.resetClip();
   }

   // a half: its colour under its picture; a half being cleared: white under the explosion
   private void drawCell(Image image, int colour, int x, int y) {
      int cell = this.screen.cellSize;
      if(colour != 0) {
         this.canvas.setColor(colour < 0 ? 0xFFFFFF : COLOURS[colour - 1]);
         this.canvas.fillRectangle(x + 1, y + 1, cell - 2, cell - 2);
         if(colour < 0) {
            // blast runs from 300 down to just above 0, giving frames 0 to 3. For example, at
            // blast 150 the frame is 150 / 75 = 2.
            this.drawFrame(this.canvas.explosionImage, (int)(300L - this.screen.blast) / 75, x, y, cell, cell);
         } else {
            this.drawFrame(image, colour - 1, x, y, cell, cell);
         }
      }
   }

   // a label, and under it a number or a time (minutes:seconds) in the digits of font_print
   private int drawValue(int label, long value, int y) {
      this.canvas.drawString(this.canvas.language.getString(0, label), this.screen.panelX, y, 20);
      y += this.canvas.getFontHeight();
      this.text.setLength(0);
      if(label == 127) {
         this.screen.appendRecordValue(this.text, value);
         // This drops the ".t" tenths, so 83456 ms is shown as 1:23.
         this.text.setLength(this.text.length() - 2);
      } else {
         this.text.append(value);
      }
      for(int i = 0; i < this.text.length(); ++i) {
         // Each character picks a frame of a 7-pixel-wide strip by its code minus '0', so ':'
         // picks frame 10, the one after the nine.
         this.drawFrame(this.canvas.fontImageA, this.text.charAt(i) - '0', this.screen.panelX + 7 * i, y, 7, 8);
      }
      return y + 14;
   }

   private void drawMessage(String message, int x, int y) {
      int fontHeight = this.canvas.getFontHeight();
      this.canvas.setColor(0x215C89);
      // Blanks a strip the width of the bottle in the screen's fill colour, so the text stays
      // readable over the cells.
      this.canvas.fillRectangle(this.screen.bottleX, y - 1, 8 * this.screen.cellSize, fontHeight + 2);
      this.canvas.drawString(message, x, y, 17);
   }
}
