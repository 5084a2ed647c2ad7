/*
 * Drives one shared emulated phone through five game journeys by keys. The methods run in name
 * order, so job1 to job5 each start from the mode and saved data the one before left. The helpers
 * hold the waits: playing returns the round once a pill falls, winLevel forces a level win, ok
 * steps past right-soft screens, and typeNameAndWait enters a one-letter name. Some steps write
 * game fields directly and call hud.screen.init(); the asserts after it show what init brought
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game screen's jobs, from the main menu by the keys; each test goes on from the one before.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   /**
    * Static and made once in start, so every test acts on the same running game; a failing job
    * leaves the later ones in an unknown mode.
    */
   private static Phone phone;

   @BeforeClass
   public static void start() throws Exception {
      phone = new Phone();
      phone.toMainMenu();
   }

   // waits until the round of mode has a falling pill
   private GameRound playing(int mode) throws Exception {
      phone.waitFor(mode);
      GameRound round = phone.game.hud.screen;
      // Gives up quietly after 300 × 25 ms = 7.5 s; pillActive itself is never asserted, only the
      // checks below can fail.
      for(int i = 0; i < 300 && !round.pillActive; ++i) {
         Thread.sleep(25L);
      }
      assertEquals(phone.game.hud, phone.game.activeScene);
      assertEquals(1, round.roundState);
      return round;
   }

   // the points of the level reach its share when the next pill rests
   private void winLevel(GameRound round) throws Exception {
      round.points = round.levelShare();
      // Phone.press sleeps 60 ms after the key, so the round must reach state 2 within that pause.
      phone.press(Phone.SELECT);
      assertEquals(2, round.roundState);
   }

   // the right soft key on mode, pressed again while a longer text scrolls
   private void ok(int mode) throws Exception {
      phone.waitFor(mode);
      // Stops as soon as the mode moves on; if it never does, the loop ends after 10 presses
      // without failing and the caller's next waitFor reports it.
      for(int i = 0; i < 10 && phone.game.controller.mode == mode; ++i) {
         phone.press(Phone.RIGHT_SOFT);
      }
   }

   private void typeNameAndWait(int mode) throws Exception {
      phone.waitFor(53);
      // a letter cleared and typed again at once starts afresh
      phone.press('2');
      phone.press(Phone.LEFT_SOFT);
      phone.press('2');
      this.ok(53);
      phone.waitFor(mode);
   }

   @Test
   public void job1ChallengeLevelWonStartsTheNextFaster() throws Exception {
      phone.choose(0);
      phone.waitFor(26);
      phone.choose(0);
      this.ok(29);
      GameRound round = this.playing(8);
      assertEquals(2, round.gameType);
      assertEquals(2, phone.game.savedGameType);
      phone.press('4');
      phone.press(Phone.SELECT);
      assertTrue(round.cells[2][11] > 0 && round.cells[3][11] > 0);
      // Read before the win so the next level's step time can be checked to be strictly shorter.
      long slower = round.stepTime;
      this.winLevel(round);
      round = this.playing(8);
      assertEquals(1, round.level);
      assertEquals(1, phone.game.savedLevel);
      assertEquals(1, phone.game.maxLevel);
      assertTrue(round.stepTime < slower);
      // a full bottle: "Game over" stays 2 seconds against the keys, then a key opens the Play menu
      for(int x = 0; x < 8; ++x) {
         for(int y = 2; y < 12; ++y) {
            // Cells next to each other in x or y differ by one in x + y, so they never get the
            // same value of 1, 2 or 3; x=0, y=2 gives 3 and x=1, y=2 gives 1.
            round.cells[x][y] = 1 + (x + y) % 3;
         }
      }
      for(int i = 0; i < 3 && !round.over; ++i) {
         phone.press(Phone.SELECT);
      }
      assertEquals(3, round.roundState);
      // This press falls inside the 2 seconds, so the mode must still be 8; the 2.5 s sleep then
      // leaves margin for the next press to count.
      phone.press(Phone.SELECT);
      assertEquals(8, phone.game.controller.mode);
      Thread.sleep(2500L);
      phone.press(Phone.SELECT);
      phone.waitFor(26);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(6);
   }

   @Test
   public void job2ContinueTheSavedChallengeAfterARestart() throws Exception {
      int score = phone.game.hud.screen.score;
      phone.game.savedGameType = 0;
      phone.game.hud.screen.score = 0;
      // savedGameType and score are zeroed in memory first, so the values checked below cannot
      // come from job1's fields left in memory.
      phone.game.hud.screen.init();
      phone.choose(0);
      phone.waitFor(26);
      assertEquals(phone.game.language.getString(0, 144), phone.item(0).text);
      phone.choose(1);
      phone.waitFor(31);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(26);
      phone.choose(0);
      this.ok(58);
      GameRound round = this.playing(7);
      assertEquals(2, round.gameType);
      assertEquals(1, round.level);
      assertEquals(score, round.score);
      assertEquals(1, phone.game.attempts);
   }

   @Test
   public void job3PauseContinueRetryAndQuitIntoTheHighScores() throws Exception {
      GameRound round = phone.game.hud.screen;
      phone.press(Phone.SELECT);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(41);
      phone.choose(0);
      round = this.playing(12);
      assertTrue(round.cells[3][11] > 0);
      phone.game.pauseApp();
      // pauseApp then startApp, in the order the platform calls them, bring back the menu of mode
      // 41 rather than the running round.
      phone.game.startApp();
      phone.waitFor(41);
      phone.choose(1);
      round = this.playing(12);
      assertEquals(0, round.cells[3][11]);
      assertEquals(2, phone.game.attempts);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(41);
      phone.choose(1);
      this.ok(60);
      round = this.playing(12);
      assertEquals(3, phone.game.attempts);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(41);
      phone.choose(1);
      // After the third try the same choice goes through mode 72 instead of 60, then to the name
      // entry and mode 33.
      this.ok(72);
      this.typeNameAndWait(33);
      assertEquals(0, phone.game.savedGameType);
      assertEquals(round.score, phone.game.highScores[0][0]);
      assertEquals('a', phone.game.highScoreNames[0][0][0]);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(54);
      phone.choose(0);
      phone.waitFor(6);
   }

   @Test
   public void job4AdventureWorldTimeGoesToTheRecords() throws Exception {
      phone.choose(0);
      phone.waitFor(26);
      phone.choose(1);
      this.ok(34);
      this.playing(7);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(41);
      phone.choose(4);
      phone.waitFor(6);
      // a restart after the challenge's tries were used: the new adventure is saved with none spent
      phone.game.savedGameType = 0;
      phone.game.hud.screen.init();
      assertEquals(0, phone.game.attempts);
      phone.choose(0);
      phone.waitFor(26);
      assertEquals(phone.game.language.getString(0, 146), phone.item(0).text);
      phone.choose(0);
      this.ok(59);
      GameRound round = this.playing(7);
      assertEquals(1, round.gameType);
      assertEquals(1, phone.game.savedGameType);
      assertEquals(round.password, phone.game.savedPassword);
      assertEquals(round.password, round.activeCode);
      round.level = 4;
      round.playTime = 60000L;
      this.winLevel(round);
      this.typeNameAndWait(40);
      assertEquals(0, phone.game.savedGameType);
      // Adventure records are indexed by game mode counted from 1 and by robot, and hold the play
      // time set above.
      assertEquals(round.playTime, phone.game.levelScores[round.gameMode - 1][0][round.robotIndex][0]);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(26);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(6);
   }

   @Test
   public void job5TwoPlayersTakeTurnsThenTheWinnerIsShown() throws Exception {
      phone.choose(1);
      this.ok(27);
      this.ok(28);
      GameRound round = this.playing(7);
      assertEquals(4, round.gameType);
      assertEquals(1, round.recordSlot);
      this.winLevel(round);
      int first = round.points;
      // Waits up to 7.5 s for recordSlot to move from 1 to 2 with a pill falling.
      for(int i = 0; i < 300 && !(round.recordSlot == 2 && round.pillActive); ++i) {
         Thread.sleep(25L);
      }
      for(int i = 0; i < 200 && round.roundState == 1; ++i) {
         // Each press takes at least 60 ms, so up to 200 presses go on for at least 12 s while the
         // turn stays in state 1.
         phone.press(Phone.SELECT);
      }
      for(int i = 0; i < 200 && !round.over; ++i) {
         Thread.sleep(25L);
      }
      assertEquals(first, round.teamScores[0]);
      assertTrue(round.over);
      Thread.sleep(2500L);
      phone.press(Phone.SELECT);
      // As in job1, a key after the 2 s pause leaves the result, here back to mode 27.
      phone.waitFor(27);
   }
}
