/*
 * Builds a round on a bare gs60dex with difficulty steps and score thresholds filled in, starts it
 * as gameType 2, and runs the 3-second countdown so that a pill is already falling. Each test then
 * sets cells, pill or scores by hand and drives step, update or checkHighScore directly, tracing
 * the numbers that the rules produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules of a round, on a gs60dex that is not started (no pictures, sounds or records).
public class GameRoundTest {
   private GameRound round(int level) {
      gs60dex game = new gs60dex();
      game.resources = new Resources(game);
      game.difficultySteps = new int[] {1, 3, 5};
      for(int i = 0; i < 21; ++i) {
         game.scoreThresholds[i] = 40000 + 15000 * i;
      }
      GameRound round = new GameRound();
      round.game = game;
      round.gameType = 2;
      round.level = level;
      round.reset();
      // At 3000 ms the countdown ends: roundState becomes 1 and spawn puts the first pill at
      // column 3, row 0.
      round.update(3000L);
      return round;
   }

   @Test
   public void aRestingPillClearsRunsOfFourAndTheFallClearsAgain() {
      GameRound round = this.round(0);
      for(int x = 0; x < 3; ++x) {
         round.cells[x][11] = 1;
         round.cells[x + 4][11] = 2;
      }
      round.cells[7][8] = 3;
      round.vertical = true;
      round.pillY = 2;
      round.pillA = 1;
      round.pillB = 2;
      while(round.shift(0, 1)) {
      }
      // The pill rests at column 3, with red at row 11 and yellow at row 10. The fall moves the
      // blue half from row 8 to row 11, and row 11 then holds four reds at x 0 to 3.
      round.step();
      assertEquals(3, round.cells[7][11]);
      assertEquals(-1, round.cells[0][11]);
      assertEquals(-1, round.cells[3][11]);
      // 4 halves * 100 * (10 + level 0) * chain 1 = 4000.
      assertEquals(4 * 1000, round.points);
      round.update(300L);
      // the yellow half fell into the gap and lined up with three yellows: twice the value
      assertEquals(-2, round.cells[3][11]);
      // chain is not reset between clearings of the same fall, so the second clearing scores 4 *
      // 100 * 10 * 2 = 8000.
      assertEquals(4 * 1000 + 4 * 1000 * 2, round.points);
      round.update(300L);
      assertEquals(0, round.cells[3][11]);
      assertTrue(round.pillActive);
   }

   @Test
   public void thePillFallsOneRowPerStepAndTurns() {
      GameRound round = this.round(0);
      // 4000 / (4 + difficultySteps[0] 1 + level 0) = 800 ms per row.
      assertEquals(800L, round.stepTime);
      assertEquals(3, round.pillX);
      round.update(799L);
      assertEquals(0, round.pillY);
      round.update(1L);
      assertEquals(1, round.pillY);
      int a = round.pillA;
      round.turn();
      assertTrue(round.vertical);
      // Standing up swaps the halves, so the old A ends up on top.
      assertEquals(a, round.pillB);
      round.pillX = 7;
      round.turn();
      // against the right wall it lies down one column to the left
      assertEquals(6, round.pillX);
      assertFalse(round.vertical);
   }

   @Test
   public void theLevelIsWonAtItsShareAndTheNextOneIsFaster() {
      GameRound round = this.round(2);
      // 70000 - 55000, the gap between thresholds 2 and 1.
      assertEquals(15000, round.levelShare());
      round.score = 7000;
      round.points = 15000;
      while(round.roundState == 1) {
         round.update(800L);
      }
      assertEquals(2, round.roundState);
      assertEquals(7000 + 15000, round.score);
      // Level 2 is not below maxLevel, so a won gameType 2 level raises maxLevel to level + 1.
      assertEquals(3, round.game.maxLevel);
      long slower = round.stepTime;
      round.update(2000L);
      assertEquals(3, round.level);
      assertEquals(0, round.roundState);
      assertEquals(0, round.points);
      // 4000 / (4 + 1 + 3) = 500, against 571 for level 2.
      assertTrue(round.stepTime < slower);
   }

   @Test
   public void aNewPillWithNoRoomLosesTheRound() {
      GameRound round = this.round(0);
      for(int y = 1; y < 12; ++y) {
         // Columns 3 and 4 alternate colours row by row, so no run of four forms, and the pill
         // rests on row 0 without clearing.
         round.cells[3][y] = 1 + y % 2;
         round.cells[4][y] = 2 - y % 2;
      }
      round.score = 5000;
      round.points = 3000;
      round.step();
      assertEquals(3, round.roundState);
      assertTrue(round.over);
      // Only a won level adds points to score.
      assertEquals(5000, round.score);
      round.update(5000L);
      assertEquals(3, round.roundState);
   }

   @Test
   public void checkHighScoreFindsThePlaceAndShiftsTheLowerOnes() {
      GameRound round = this.round(0);
      gs60dex game = round.game;
      game.highScores[1] = new int[] {9000, 7000, 5000, 3000, 1000};
      byte[] third = game.highScoreNames[1][2];
      round.gameMode = 2;
      round.score = 5000;
      // Ties rank below: 9000, 7000 and 5000 are all at least 5000, so the place is 3.
      assertTrue(round.checkHighScore(false));
      assertEquals(3000, game.highScores[1][3]);
      assertTrue(round.checkHighScore(true));
      assertEquals(3, round.recordSlot);
      assertEquals(3000, game.highScores[1][4]);
      round.score = 1000;
      // Every place now holds at least 1000, so the search runs off the end.
      assertFalse(round.checkHighScore(true));
      round.score = 6000;
      round.checkHighScore(true);
      assertEquals(2, round.recordSlot);
      // The insert at place 2 moved the old place-2 name array down to place 3.
      assertSame(third, game.highScoreNames[1][3]);
      // adventure: the smaller time is better, an empty place takes any time
      round.gameType = 1;
      round.worldIndex = 3;
      round.robotIndex = 2;
      long[] times = game.levelScores[1][3][2];
      round.playTime = 80000L;
      assertTrue(round.checkHighScore(true));
      round.playTime = 60000L;
      assertTrue(round.checkHighScore(true));
      assertEquals(0, round.recordSlot);
      assertEquals(80000L, times[1]);
      // The 80000 at place 0 moved down to place 1, and place 1 had been empty.
      assertEquals(0L, times[2]);
   }

   @Test
   public void appendRecordValueWritesMinutesSecondsAndTenths() {
      GameRound round = new GameRound();
      StringBuffer text = new StringBuffer();
      round.appendRecordValue(text, 83456L);
      text.append(' ');
      round.appendRecordValue(text, 5000L);
      text.append(' ');
      round.appendRecordValue(text, Long.MAX_VALUE);
      // 83456 gives 1 min, 83 % 60 = 23 s and tenth 4. Long.MAX_VALUE is clamped to 5999999999,
      // which gives 99999 min, 59 s and tenth 9.
      assertEquals("1:23.4 0:05.0 99999:59.9", text.toString());
   }
}
