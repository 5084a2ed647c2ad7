import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

// The round on the game screen, and the rules of the records it earns.
public final class GameRound {
   public gs60dex game;
   public int score;
   public long playTime;
   public int startLevel;
   public int level;
   public int gameMode;
   public int gameType;
   public int activeCode;
   public int worldIndex;
   public int robotIndex;
   public int password;
   public int[] teamModes = new int[2];
   public byte[] teamLevels = new byte[2];
   /**
    * In a two-player round (gameType 4) this is the player on turn, 1 or 2. checkHighScore sets it
    * to the 0-based place of a new record.
    */
   public int recordSlot;
   // 0 countdown, 1 playing, 2 level won, 3 level lost
   public int roundState;
   // the bottle, 8 columns of 12 rows: 0 empty, 1..3 a half's colour, below 0 a half being cleared
   public int[][] cells = new int[8][12];
   // the falling pill: half A at (pillX, pillY), half B right of it, or above it when vertical
   public boolean pillActive;
   public boolean vertical;
   public int pillX;
   public int pillY;
   public int pillA;
   public int pillB;
   public int nextA;
   public int nextB;
   // points and play time of the level being played; score and playTime hold what earlier levels won
   public int points;
   public long levelTime;
   // ms in the current state; while playing, since the pill last fell
   public long timer;
   public long stepTime;
   // ms left of the explosion of the cleared halves
   public long blast;
   // how many times the current fall has cleared
   public int chain;
   // nothing follows: the next key leaves the round
   public boolean over;
   public int[] teamScores = new int[2];
   public int cellSize;
   public int bottleX;
   public int bottleY;
   public int panelX;
   private Random random;

   public GameRound() {
      this.gameMode = 1;
      this.teamModes[0] = 1;
      this.teamModes[1] = 1;
   }

   // reads the settings, the records and the saved game; a first start keeps the defaults
   public final void init() {
      this.game.gameMode = 1;
      this.game.soundEnabled = true;
      try {
         // Everything lives in record 1 of this store. The reads must follow the writes of
         // saveState field for field, or every later field is read out of place.
         RecordStore store = RecordStore.openRecordStore("gs60dex", true);
         if(store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.game.languageCode = in.readInt();
            this.game.soundEnabled = in.readBoolean();
            this.game.maxLevel = in.readInt();
            for(int mode = 0; mode < 3; ++mode) {
               for(int place = 0; place < 5; ++place) {
                  this.game.highScores[mode][place] = in.readInt();
                  // readFully takes exactly the array's length, so each name array must be as long
                  // as when it was written.
                  in.readFully(this.game.highScoreNames[mode][place]);
                  for(int world = 0; world < 4; ++world) {
                     for(int robot = 0; robot < 3; ++robot) {
                        this.game.levelScores[mode][world][robot][place] = in.readLong();
                        in.readFully(this.game.levelScoreNames[mode][world][robot][place]);
                     }
                  }
               }
            }
            this.game.nameLength = in.readInt();
            in.readFully(this.game.playerName);
            for(int player = 0; player < 2; ++player) {
               this.teamModes[player] = in.readInt();
               this.teamLevels[player] = in.readByte();
            }
            this.game.savedGameType = in.readInt();
            this.game.savedGameMode = in.readInt();
            this.game.savedLevel = in.readInt();
            this.game.savedPassword = in.readInt();
            this.game.attempts = in.readInt();
            this.score = in.readInt();
            this.playTime = in.readLong();
            this.worldIndex = in.readInt();
            this.robotIndex = in.readInt();
            this.password = this.game.savedPassword;
            // A savedGameType of 0 means no saved game; nextRound sets it to 0 when a world is
            // done.
            if(this.game.savedGameType != 0) {
               this.gameMode = this.game.savedGameMode;
            }
         }
         store.closeRecordStore();
      } catch(Exception exception) {
      }
      // One setting drives both the effects and the music.
      this.game.resources.soundEnabled = this.game.soundEnabled;
      this.game.resources.musicEnabled = this.game.soundEnabled;
   }

   public final void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.game.languageCode);
         out.writeBoolean(this.game.soundEnabled);
         out.writeInt(this.game.maxLevel);
         for(int mode = 0; mode < 3; ++mode) {
            for(int place = 0; place < 5; ++place) {
               out.writeInt(this.game.highScores[mode][place]);
               out.write(this.game.highScoreNames[mode][place]);
               for(int world = 0; world < 4; ++world) {
                  for(int robot = 0; robot < 3; ++robot) {
                     out.writeLong(this.game.levelScores[mode][world][robot][place]);
                     out.write(this.game.levelScoreNames[mode][world][robot][place]);
                  }
               }
            }
         }
         out.writeInt(this.game.nameLength);
         out.write(this.game.playerName);
         for(int player = 0; player < 2; ++player) {
            out.writeInt(this.teamModes[player]);
            out.writeByte(this.teamLevels[player]);
         }
         out.writeInt(this.game.savedGameType);
         out.writeInt(this.game.savedGameMode);
         out.writeInt(this.game.savedLevel);
         out.writeInt(this.game.savedPassword);
         out.writeInt(this.game.attempts);
         out.writeInt(this.score);
         out.writeLong(this.playTime);
         out.writeInt(this.worldIndex);
         out.writeInt(this.robotIndex);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("gs60dex", true);
         // Once record 1 exists it is overwritten. The first save adds the record, which on a
         // fresh store is record 1.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch(Exception exception) {
      }
   }

   // starts the round that ScreenController has set up
   public final void reset() {
      // A two-player round is never saved.
      this.startGame(false, this.gameType != 4, false);
   }

   // starts a level with an empty bottle and a countdown: the next level, the saved game at its start,
   // the second player's turn
   public final void startGame(boolean nextLevel, boolean save, boolean nextTurn) {
      int mode = this.gameMode;
      if(nextTurn) {
         ++this.recordSlot;
      }
      if(this.gameType == 4) {
         // recordSlot must be 1 or 2 here. Each player keeps his own mode and level.
         mode = this.teamModes[this.recordSlot - 1];
         this.level = this.teamLevels[this.recordSlot - 1];
      }
      if(nextLevel) {
         ++this.level;
      }
      if(save) {
         this.game.savedGameType = this.gameType;
         // The saved mode is gameMode, not a player's mode.
         this.game.savedGameMode = this.gameMode;
         this.game.savedLevel = this.level;
         if(this.gameType == 1) {
            this.game.savedPassword = this.password;
         }
         this.saveState();
      }
      this.cells = new int[8][12];
      this.pillActive = false;
      this.points = 0;
      this.levelTime = 0L;
      this.timer = 0L;
      this.blast = 0L;
      this.roundState = 0;
      this.over = false;
      // With an activeCode the pills always come the same for that code and level: code 5 at level
      // 2 seeds 157.
      this.random = new Random(this.activeCode != 0 ? this.activeCode * 31L + this.level : System.currentTimeMillis());
      this.nextA = 1 + this.random.nextInt(3);
      this.nextB = 1 + this.random.nextInt(3);
      // a challenge saved after its last level only shows its end
      if(this.level > 20) {
         this.level = 20;
         this.roundState = 2;
         this.over = true;
      } else {
         // mode must be 1 to 3. With difficultySteps[0] = 1 at level 0, a row takes 4000 / 5 = 800
         // ms, and each level shortens it.
         this.stepTime = 4000 / (4 + this.game.difficultySteps[mode - 1] + this.level);
         this.game.resources.playSound(this.game.countdown1Sound);
      }
   }

   // moves the round on by elapsed ms
   public final void update(long elapsed) {
      this.timer += elapsed;
      if(this.roundState == 0) {
         // One tick per whole second crossed: countdown1 at 1 s and 2 s, after the one startGame
         // played, then countdown2 at 3 s as play starts. An elapsed time spanning several seconds
         // gives one sound.
         if(this.timer / 1000L != (this.timer - elapsed) / 1000L) {
            if(this.timer < 3000L) {
               this.game.resources.playSound(this.game.countdown1Sound);
            } else {
               this.game.resources.playSound(this.game.countdown2Sound);
               this.roundState = 1;
               this.spawn();
            }
         }
      } else if(this.roundState == 1) {
         this.levelTime += elapsed;
         // While halves explode there is no pill, so the loop below waits until settle spawns one.
         if(this.blast > 0L) {
            this.blast -= elapsed;
            if(this.blast <= 0L) {
               this.settle();
            }
         }
         // A long frame drops several rows, and timer keeps the remainder.
         while(this.pillActive && this.timer >= this.stepTime) {
            this.timer -= this.stepTime;
            this.step();
         }
      } else if(this.timer >= 2000L && !this.over) {
         this.nextRound();
      }
   }

   // what follows a won or lost level
   private void nextRound() {
      if(this.gameType == 4) {
         // After player 1 comes player 2's turn; after player 2 the round ends.
         if(this.recordSlot == 1) {
            this.startGame(false, false, true);
         } else {
            this.over = true;
            this.timer = 0L;
            this.game.resources.playSound(this.game.deedeeSound);
         }
      } else if(this.gameType == 1 && this.level == this.game.levelSteps[this.worldIndex] + 4) {
         // the world is done: the save is dropped and its time goes to the records
         this.over = true;
         this.game.savedGameType = 0;
         // returnToMenu holds whether the world's time made a record.
         this.game.returnToMenu = this.checkHighScore(true);
         this.saveState();
         this.game.controller.setMode(this.game.returnToMenu ? 53 : 62);
      } else {
         this.startGame(true, true, false);
      }
   }

   /**
    * The points a level needs are its threshold less the one before. With thresholds of 40000 +
    * 15000 * level, level 0 needs 40000 and level 2 needs 15000. level must stay within
    * scoreThresholds.
    */
   public final int levelShare() {
      return this.game.scoreThresholds[this.level] - (this.level > 0 ? this.game.scoreThresholds[this.level - 1] : 0);
   }

   // a new pill enters at the top middle; no room for it loses the level
   public final void spawn() {
      // Columns 3 and 4 of the top row are where a lying pill enters.
      if(this.cells[3][0] != 0 || this.cells[4][0] != 0) {
         this.endLevel(false);
         return;
      }
      this.pillX = 3;
      this.pillY = 0;
      this.vertical = false;
      this.pillA = this.nextA;
      this.pillB = this.nextB;
      this.nextA = 1 + this.random.nextInt(3);
      this.nextB = 1 + this.random.nextInt(3);
      this.pillActive = true;
      this.timer = 0L;
   }

   /**
    * Upright, half B is above at y - 1, so an upright pill needs y of at least 1. Lying, B is at x
    * + 1. Both cells must be empty and inside the bottle.
    */
   private boolean fits(int x, int y, boolean upright) {
      int x2 = upright ? x : x + 1;
      int y2 = upright ? y - 1 : y;
      return x >= 0 && x2 < 8 && y2 >= 0 && y < 12 && this.cells[x][y] == 0 && this.cells[x2][y2] == 0;
   }

   public final boolean shift(int dx, int dy) {
      if(this.pillActive && this.fits(this.pillX + dx, this.pillY + dy, this.vertical)) {
         this.pillX += dx;
         this.pillY += dy;
         return true;
      }
      return false;
   }

   // turns the pill a quarter; against the right wall it steps left to lie down
   public final void turn() {
      int x = this.pillX;
      // A vertical pill in column 7 has no room to lie down, so it tries one column left.
      if(this.vertical && !this.fits(x, this.pillY, false)) {
         --x;
      }
      if(this.pillActive && this.fits(x, this.pillY, !this.vertical)) {
         this.pillX = x;
         this.vertical = !this.vertical;
         // Rising swaps the colours, so the half that was on the left ends on top.
         if(this.vertical) {
            int colour = this.pillA;
            this.pillA = this.pillB;
            this.pillB = colour;
         }
      }
   }

   // one row down, or the pill rests
   public final void step() {
      // A pill that cannot go down becomes two cells of the bottle, and a new fall starts with no
      // clears.
      if(this.pillActive && !this.shift(0, 1)) {
         this.cells[this.pillX][this.pillY] = this.pillA;
         this.cells[this.vertical ? this.pillX : this.pillX + 1][this.vertical ? this.pillY - 1 : this.pillY] = this.pillB;
         this.pillActive = false;
         this.chain = 0;
         this.settle();
      }
   }

   // after a rest or a clearing: the halves with nothing under them fall, then what lines up is cleared;
   // when nothing is, the level is won or the next pill comes
   public final void settle() {
      // fall runs first: it removes the halves cleared last time, so new clears count only what
      // the drop lined up.
      this.fall();
      if(this.clearRuns() > 0) {
         // update calls settle again when the 300 ms run out, so clears chain until nothing lines
         // up.
         this.blast = 300L;
         this.game.resources.playSound(this.chain > 1 ? this.game.comboSound : this.game.debrisSound);
      } else if(this.points >= this.levelShare()) {
         this.endLevel(true);
      } else {
         this.spawn();
      }
   }

   private int colourAt(int x, int y) {
      return x < 8 && y < 12 ? this.cells[x][y] : 0;
   }

   // marks every row or column run of four or more halves of one colour, and scores them
   public final int clearRuns() {
      boolean[][] hit = new boolean[8][12];
      int count = 0;
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 12; ++y) {
            int colour = this.cells[x][y];
            // It checks the run to the right (down 0), then downward (down 1). Every start is
            // tried, so a run of five is marked twice, but hit holds each cell once.
            for(int down = 0; colour > 0 && down < 2; ++down) {
               int n = 1;
               while(this.colourAt(x + n * (1 - down), y + n * down) == colour) {
                  ++n;
               }
               for(int i = 0; n >= 4 && i < n; ++i) {
                  hit[x + i * (1 - down)][y + i * down] = true;
               }
            }
         }
      }
      // Marking only after the whole scan lets a half count in both a row run and a column run.
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 12; ++y) {
            if(hit[x][y]) {
               this.cells[x][y] = -this.cells[x][y];
               ++count;
            }
         }
      }
      if(count > 0) {
         ++this.chain;
         // Each half is worth 100 * (10 + level), times the chain: four halves at level 0 give
         // 4000 on the first clear and 8000 on the second.
         this.points += count * 100 * (10 + this.level) * this.chain;
      }
      return count;
   }

   // removes the cleared halves and lets every half with nothing under it fall
   public final void fall() {
      // Every column is packed to the bottom. Cleared cells and gaps are dropped, and the order of
      // the halves is kept.
      for(int x = 0; x < 8; ++x) {
         int to = 11;
         for(int y = 11; y >= 0; --y) {
            int colour = this.cells[x][y];
            this.cells[x][y] = 0;
            if(colour > 0) {
               this.cells[x][to--] = colour;
            }
         }
      }
   }

   private void endLevel(boolean won) {
      this.roundState = won ? 2 : 3;
      this.timer = 0L;
      this.pillActive = false;
      this.game.resources.playSound(won ? this.game.victorySound : this.game.defeatSound);
      // A two-player level only records its points; they never reach score.
      if(this.gameType == 4) {
         this.teamScores[this.recordSlot - 1] = this.points;
      } else if(won) {
         this.score += this.points;
         this.points = 0;
         this.playTime += this.levelTime;
         this.levelTime = 0L;
         // A challenge win at the best level reached unlocks the next one: a win at level 2 makes
         // maxLevel 3.
         if(this.gameType == 2 && this.level >= this.game.maxLevel) {
            this.game.maxLevel = this.level + 1;
         }
      } else {
         // A lost level ends a one-player round; with two players the turn still passes.
         this.over = true;
      }
   }

   // challenge: a score above a place of scores[gameMode - 1]; adventure: a time below a place of the
   // world's records (0 is an empty place). insert shifts the lower places down and writes the value.
   public final boolean checkHighScore(boolean insert) {
      boolean adventure = this.gameType == 1;
      long[] times = this.game.levelScores[this.gameMode - 1][this.worldIndex][this.robotIndex];
      int[] scores = this.game.highScores[this.gameMode - 1];
      byte[][] names = adventure ? this.game.levelScoreNames[this.gameMode - 1][this.worldIndex][this.robotIndex] : this.game.highScoreNames[this.gameMode - 1];
      int place = 0;
      // Ties go below the older entry. With scores 9000, 7000, 5000, 3000, 1000, a 5000 takes
      // place 3.
      while(place < 5 && (adventure ? times[place] != 0L && times[place] <= this.playTime : scores[place] >= this.score)) {
         ++place;
      }
      if(insert && place < 5) {
         for(int i = 4; i > place; --i) {
            if(adventure) {
               times[i] = times[i - 1];
            } else {
               scores[i] = scores[i - 1];
            }
            // Names move with their values, and the last place's value and name drop out.
            names[i] = names[i - 1];
         }
         if(adventure) {
            times[place] = this.playTime;
         } else {
            scores[place] = this.score;
         }
         names[place] = new byte[8];
         this.recordSlot = place;
      }
      return place < 5;
   }

   // the bottle is placed by its picture, g_base, at (4, 4); the cells are as big as a pill half
   public final void layout() {
      this.cellSize = this.game.pilImage1.getHeight();
      // This centres the 8-by-12 grid in the picture: a 100-pixel width with 10-pixel cells gives
      // 4 + 10 = 14.
      this.bottleX = 4 + (this.game.baseImage.getWidth() - 8 * this.cellSize >> 1);
      this.bottleY = 4 + (this.game.baseImage.getHeight() - 12 * this.cellSize >> 1);
      this.panelX = 10 + this.game.baseImage.getWidth();
   }

   // a time in ms as minutes:seconds.tenths, at most ten characters
   public final void appendRecordValue(StringBuffer buffer, long value) {
      // The cap keeps the text to ten characters: 5999999999 ms is 99999:59.9.
      if(value > 5999999999L) {
         value = 5999999999L;
      }
      long seconds = value / 1000L % 60L;
      buffer.append(value / 60000L).append(':');
      // Seconds take two digits and minutes are not padded: 5000 ms is 0:05.0.
      if(seconds < 10L) {
         buffer.append('0');
      }
      buffer.append(seconds).append('.').append(value / 100L % 10L);
   }
}
