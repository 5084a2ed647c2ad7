import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
   public int recordSlot;
   public int roundState;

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
         RecordStore store = RecordStore.openRecordStore("gs60dex", true);
         if(store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.game.languageCode = in.readInt();
            this.game.soundEnabled = in.readBoolean();
            this.game.maxLevel = in.readInt();
            for(int mode = 0; mode < 3; ++mode) {
               for(int place = 0; place < 5; ++place) {
                  this.game.highScores[mode][place] = in.readInt();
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
            this.game.loginMode = in.readInt();
            this.game.mapIndex = in.readInt();
            this.game.levelIndex = in.readInt();
            this.game.pendingOption = in.readInt();
            this.game.attempts = in.readInt();
            this.score = in.readInt();
            this.playTime = in.readLong();
            this.worldIndex = in.readInt();
            this.robotIndex = in.readInt();
            this.password = this.game.pendingOption;
         }
         store.closeRecordStore();
      } catch(Exception exception) {
      }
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
         out.writeInt(this.game.loginMode);
         out.writeInt(this.game.mapIndex);
         out.writeInt(this.game.levelIndex);
         out.writeInt(this.game.pendingOption);
         out.writeInt(this.game.attempts);
         out.writeInt(this.score);
         out.writeLong(this.playTime);
         out.writeInt(this.worldIndex);
         out.writeInt(this.robotIndex);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("gs60dex", true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch(Exception exception) {
      }
   }

   public final void reset() {
   }

   public final void startGame(boolean newLevel, boolean retry, boolean resume) {
   }

   public final boolean checkHighScore(boolean insert) {
      return false;
   }

   public final void layout() {
   }

   public final void appendRecordValue(StringBuffer buffer, long value) {
   }
}
