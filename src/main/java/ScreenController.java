/*
 * Builds every menu and game-flow screen by mode number and reacts to what the player picks,
 * slides or types on them. createScreen does one of three things for a mode: returns a new list,
 * option, text-input or splash screen; calls setMode for another mode and returns null; or primes
 * the HUD's game screen and hands control to the HUD. chooseItem, adjustItem and commitText store
 * selections in canvas state or in this object's fields (selectedGameMode, pendingValue,
 * nextScreen, selectedPeerIndex), which the next createScreen call reads. load runs the two
 * start-up stages, and paint draws the menu backdrop.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ScreenController extends ScreenOwner
{
  /**
   * Back target used by several lists; set when a menu opens, e.g. 6 for the main menu, 16, 41 or
   * 54.
   */
  public int menuState;
  /**
   * Row currently browsed in the world-record list (mode 40); adjustItem keeps it in 0..2.
   */
  public int selectedRobot;
  /**
   * World browsed in the world-record list; adjustItem keeps it in 0..3.
   */
  public int selectedWorld;
  /**
   * One-based mode (1..3) for the record lists; it is read as selectedGameMode - 1 when indexing
   * the score tables.
   */
  public int selectedGameMode;
  /**
   * Mode that chooseItem opens for the list modes 29, 33, 34 and 40. It is also where the
   * end-of-game modes 30, 35, 71 and 62 continue to.
   */
  public int nextScreen;
  /**
   * Password number: built in mode 34, parsed by commitText for mode 37, checked in mode 39 and
   * applied in mode 13.
   */
  public int pendingValue;
  /**
   * Row a rebuilt list starts on; adjustItem sets it to the row it just changed, so redrawing the
   * list keeps focus there.
   */
  public int selectedPeerIndex;
  /**
   * Low five decimal digits of the password, 0..99999, drawn again each time mode 26 opens.
   */
  public int randomCode;
  /**
   * Mode the operator message screen (76) continues to: 22 after start-up, 6 after a failed link.
   */
  public int operatorIndex;
  /**
   * Scratch text buffers; createScreen clears both on entry, so no text carries from one screen to
   * the next.
   */
  public StringBuffer sbA = new StringBuffer(1023);
  public StringBuffer sbB = new StringBuffer(255);
  public Image symbolsImage;
  public Image backgroundImage;

  // -------------------------------------------------------------------------
  public final Screen createScreen(int screenID)
  {
    // Each case reuses sbA and sbB, so both are emptied first.
    sbA.setLength(0);
    sbB.setLength(0);

    ItemListScreen list;

    // Cases 7, 8, 11 and 12 break out of the switch to reach the HUD handoff at the end. All other
    // cases return from inside the switch.
    switch (screenID)
    {
      case 1:
        return new SplashScreen(canvas, canvas.controller, 0xFFFFFF, 1000L, 2000L, -1, 63, 63, "/cn_splash.png", 0);

      case 2:
        return new SplashScreen(canvas, canvas.controller, 0x000000, 1000L, 2000L, -1, 4, 4, null, 0x10000);

      case 4:
        // Loading screen; 73 is the language-selection mode below.
        return new LoadingScreen(canvas, canvas.controller, canvas.language.getString(0, 46), 1L, 73, 32);

      case 6:
        // Main menu. menuState 6 makes sub-menus built with menuState return here. The item ids
        // are modes: 26 new game, 27 team setup, 32 records, 19 sound, 74 language, 16 help, 24
        // exit prompt.
        canvas.resources.playMusic("/menu");
        selectedPeerIndex = 1;
        menuState = screenID;
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 9), 24, 0, 524296);
        list.addItem(new MenuItem(canvas.language.getString(0, 12), null, 26, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 33), null, 27, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 19), null, 32, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 45), null, 19, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 7), null, 74, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 37), null, 16, 0, 0, 4));
        // The operator entry appears only when readOperatorMode returns 1 or 2. It opens prompt 77
        // when an Operator-Prompt property exists, and otherwise goes straight to 78, which opens
        // the link.
        if (canvas.readOperatorMode() == 1 || canvas.readOperatorMode() == 2)
        {
          list.addItem(new MenuItem(canvas.getLocalizedProperty("Operator-Menu", true), null, canvas.getLocalizedProperty("Operator-Prompt", true) != null ? 77 : 78, 0, 0, 4));
        }
        list.addItem(new MenuItem(canvas.language.getString(0, 64), null, 24, 0, 0, 4));
        canvas.netFlag = false;
        return list;

      case 8:
        // New level game: resets attempts, score and time, and starts at canvas.startLevel. It
        // then falls into 11, which clears the code, and into 7, which resets the screen and
        // leaves the switch for the HUD handoff.
        canvas.attempts = 0;
        canvas.hud.screen.score = 0;
        canvas.hud.screen.playTime = 0L;
        canvas.hud.screen.startLevel = canvas.startLevel;
        canvas.hud.screen.level = canvas.startLevel;
        canvas.hud.screen.gameMode = canvas.gameMode;
        // falls through
      case 11:
        canvas.hud.screen.activeCode = 0;
        // falls through
      case 7:
        canvas.hud.screen.reset();
        break;

      case 9:
        // World game: takes world and mode from canvas and falls into 13. Mode 13 applies
        // pendingValue as code and password and starts at the world's entry in levelSteps. Both
        // end in mode 7, which resets the screen and hands over to the HUD.
        canvas.hud.screen.worldIndex = canvas.worldIndex;
        canvas.hud.screen.gameMode = canvas.gameMode;
        // falls through
      case 13:
        canvas.hud.screen.activeCode = pendingValue;
        canvas.hud.screen.password = pendingValue;
        canvas.hud.screen.startLevel = canvas.levelSteps[canvas.hud.screen.worldIndex];
        canvas.hud.screen.level = canvas.levelSteps[canvas.hud.screen.worldIndex];
        canvas.hud.screen.score = 0;
        canvas.hud.screen.playTime = 0L;
        canvas.attempts = 0;
        setMode(7);
        return null;

      case 12:
        break;

      case 14:
      case 15:
        // Resume a saved game (14 level game, 15 world game).
        canvas.hud.screen.gameType = canvas.savedGameType;
        canvas.hud.screen.gameMode = canvas.savedGameMode;
        canvas.hud.screen.level = canvas.savedLevel;

        // Start level is capped at 20. For example, savedLevel 23 gives startLevel 20 while level
        // stays 23.
        if (canvas.savedLevel < 21)
        {
          canvas.hud.screen.startLevel = canvas.savedLevel;
        }
        else
        {
          canvas.hud.screen.startLevel = 20;
        }

        if (screenID == 15)
        {
          canvas.hud.screen.activeCode = canvas.savedPassword;
        }
        else
        {
          canvas.hud.screen.activeCode = 0;
        }

        // Each resume counts as an attempt; modes 26, 41 and 56/57/60 change what they offer as
        // attempts reaches 2 and 3.
        canvas.attempts++;
        setMode(7);
        return null;

      case 16:
        menuState = 16;
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 36), 6, 0, 8);
        list.addItem(new MenuItem(canvas.language.getString(0, 23), null, 17, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 35), null, 18, 0, 0, 4));
        return list;

      case 17:
        // Help index; the back target is menuState, so it returns to 16 or to the pause menu 41,
        // whichever opened it.
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 22), menuState, 0, 8);
        // Five pages: titles are string ids 29..33, and the pages are modes 64..68.
        for (int i = 0; i <= 4; i++)
        {
          list.addItem(new MenuItem(canvas.language.getString(0, 29 + i), null, 64 + i, 0, 0, 4));
        }
        return list;

      case 18:
        // About text is the version string placed between string pieces 134 and 135.
        canvas.language.appendString(sbA, 0, 134);
        sbA.append("1.0.4");
        canvas.language.appendString(sbA, 0, 135);
        return new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, 34), sbA.toString(), 16, 1, 0, -1, 168);

      case 19:
        setMode(20);
        return null;

      case 22:
        // Mode 22 is the start-up sound prompt; it is skipped straight to the main menu when sound
        // is off.
        if (!canvas.soundEnabled)
        {
          setMode(6);
          return null;
        }
        menuState = 6;
        // falls through
      case 20:
      case 23:
      {
        // Back target: none for the start-up prompt 22, menuState for 23 from the pause menu, and
        // the main menu for 20.
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 44), screenID == 22 ? -1 : screenID == 23 ? menuState : 6, 1, 8);
        // Both items lead to mode 70 (save and return). Their index 1 makes chooseItem set sound
        // on for id 1 and off for id 0.
        list.addItem(new MenuItem(canvas.language.getString(0, 59), null, 70, 1, 1, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 60), null, 70, 1, 0, 4));
        int selected = canvas.resources.soundEnabled ? 1 : 0;
        if (screenID == 22) selected = 1;
        list.selectItemById(canvas.soundEnabled ? 1 : 0);
        // For example, sound on gives selected 1 and startIndex 0 (the first item); mode 22 always
        // gives 0.
        list.startIndex = 1 - selected;
        return list;
      }

      case 24:
        return new OptionMenu(canvas, canvas.controller, null, canvas.language.getString(0, 42), 6, 5, -1, 0, 0x80E0);

      case 26:
      {
        // Pseudo-random five digit code mixed into the password
        int seed = (int)(System.currentTimeMillis() & 0x7fffffffL);
        // Linear congruential step on the clock. The product overflows int, is masked
        // non-negative, shifted right 8 and reduced mod 100000. Example: seed 0 gives 1013904223
        // >> 8 = 3960563, and 3960563 % 100000 = 60563.
        randomCode = ((seed * 1664525 + 1013904223) & 0x7fffffff) >> 8;
        randomCode %= 100000;
        selectedGameMode = canvas.gameMode;
        selectedWorld = 0;
        selectedPeerIndex = 1;
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 11), 6, 0, 8);
        // Continue entry only while netFlag is clear and attempts < 3: a saved level game goes to
        // 56, a saved world game to 57.
        if (!canvas.netFlag && canvas.attempts < 3)
        {
          if (canvas.savedGameType == 2)
          {
            list.addItem(new MenuItem(canvas.language.getString(0, 144), null, 56, 0, 0, 4));
          }
          else if (canvas.savedGameType == 1)
          {
            list.addItem(new MenuItem(canvas.language.getString(0, 146), null, 57, 0, 0, 4));
          }
        }

        // With a saved game present, each start choice goes through a warning (31, 36, 38) instead
        // of starting directly (29, 34, 37).
        boolean canContinue = canvas.savedGameType != 0 && !canvas.netFlag && canvas.attempts < 3;

        list.addItem(new MenuItem(canvas.language.getString(0, 14), null, canContinue ? 31 : 29, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 16), null, canContinue ? 36 : 34, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 17), null, canContinue ? 38 : 37, 0, 0, 4));
        return list;
      }

      case 28:
        canvas.hud.screen.gameType = 4;
        // falls through
      case 27:
      {
        // Mode 27 edits the first team slot and 28 the second. second picks the
        // teamModes/teamLevels entry and the item indices 10/11 and 15/16 that adjustItem handles.
        int second = (screenID == 28 ? 1 : 0);

        // Mode 28 backs up to 27. chooseItem sends a pick on 27 to 28, and a pick on 28 to the
        // match start.
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 104 + second), (screenID == 28 ? 27 : menuState), 0, 8);
        list.addItem(new MenuItem(canvas.language.getString(0, 47), null, 0, 0, 0, 131076));
        list.addItem(new MenuItem(canvas.language.getString(0, 47 + canvas.hud.screen.teamModes[0 + second]), null, 0, 10 + second, 0, 262148));

        // Stored levels are zero-based and shown one-based.
        sbB.append(canvas.hud.screen.teamLevels[0 + second] + 1);
        list.addItem(new MenuItem(canvas.language.getString(0, 56), null, 0, 0, 0, 131076));
        list.addItem(new MenuItem(sbB.toString(), null, 0, 15 + second, 0, 262148));

        list.startIndex = selectedPeerIndex;

        return list;
      }

      case 29:
      case 34:
      {
        // Clearing savedGameType means 30/35 and the continue checks no longer see the earlier
        // save.
        canvas.savedGameType = 0;
        // Mode 29 sets up a level game (mode and start level); 34 sets up a world game (mode,
        // world, robot and a shown password).
        int titleId = (screenID == 34 ? 15 : 13);

        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, titleId), 26, 0, 8);
        list.addItem(new MenuItem(canvas.language.getString(0, 47), null, 0, 0, 0, 131076));
        list.addItem(new MenuItem(canvas.language.getString(0, 47 + canvas.gameMode), null, 0, 9, 0, 262148));

        if (screenID == 34)
        {
          list.addItem(new MenuItem(canvas.language.getString(0, 51), null, 0, 0, 0, 131076));
          list.addItem(new MenuItem(canvas.language.getString(0, 52 + canvas.worldIndex), null, 0, 12, 0, 262148));
        }
        else
        {
          sbB.append(canvas.startLevel + 1);
          list.addItem(new MenuItem(canvas.language.getString(0, 56), null, 0, 0, 0, 131076));
          list.addItem(new MenuItem(sbB.toString(), null, 0, 14, 0, 262148));
        }

        if (screenID == 29)
        {
          // A pick in this list opens nextScreen: 8 for a level game, 9 for a world game.
          this.nextScreen = 8;
          canvas.hud.screen.gameType = 2;
        }
        else
        {
          this.nextScreen = 9;
          canvas.hud.screen.gameType = 1;

          sbB.setLength(0);
          sbB.append(canvas.names[canvas.hud.screen.robotIndex]);
          list.addItem(new MenuItem(canvas.language.getString(0, 57), null, 0, 0, 0, 131076));
          list.addItem(new MenuItem(sbB.toString(), null, 0, 13, 0, 262148));

          // Password: mode, team and robot packed above the random code
          int enc        = canvas.gameMode - 1;
          enc           |= (canvas.worldIndex << 2);
          enc           |= (canvas.hud.screen.robotIndex << 4);
          pendingValue   = enc * 100000 + randomCode;

          sbB.setLength(0);
          sbB.append(pendingValue);

          // Both password rows carry id 9 and index 13, the same as the robot row.
          list.addItem(new MenuItem(canvas.language.getString(0, 120), null, 9, 13, 0, 131076));
          list.addItem(new MenuItem(sbB.toString(), null, 9, 13, 0, 131076));
        }

        list.startIndex = selectedPeerIndex;

        return list;
      }

      case 30:
        this.nextScreen = 29;
        // falls through
      case 35:
      case 71:
        if (screenID == 71)
        {
          this.nextScreen = 26;
          menuState = 6;
        }
        else
        {
          menuState = 26;
          if (screenID == 35)
          {
            this.nextScreen = 34;
          }
        }

        // A finished level game whose score qualifies goes to name entry (53) first, and from
        // there to the list it was headed for.
        if (canvas.savedGameType == 2 && canvas.hud.screen.checkHighScore(true))
        {
          this.nextScreen = 53;
        }

        canvas.savedGameType = 0;
        canvas.hud.screen.saveState();
        // 30 continues to 29, 35 to 34, and 71 to 26 with the main menu as back target. Mode 30
        // falls through, so it sets 29 and keeps it, because only 35 overwrites nextScreen.
        setMode(this.nextScreen);
        return null;

      case 72:
        menuState = 71;
        // falls through
      case 31:
      case 36:
      case 38:
        // Warning text assembled from string pieces. The middle pieces depend on the mode (70 for
        // 72, 75 for 31, 76 for 36/38) and on the saved game type (76 for a world save, 75
        // otherwise).
        canvas.language.appendString(sbA, 0, 72);
        if (screenID != 36 && screenID != 38)
        {
          if (screenID == 72)
          {
            canvas.language.appendString(sbA, 0, 70);
          }
          else
          {
            canvas.language.appendString(sbA, 0, 75);
          }
        }
        else
        {
          canvas.language.appendString(sbA, 0, 76);
        }
        canvas.language.appendString(sbA, 0, 73);
        if (canvas.savedGameType == 1)
        {
          canvas.language.appendString(sbA, 0, 76);
        }
        else
        {
          canvas.language.appendString(sbA, 0, 75);
        }
        canvas.language.appendString(sbA, 0, 74);
        // OK goes to screenID - 1: 31 to 30, 36 to 35, 38 to 37, 72 to 71. Back returns to the
        // pause menu 41 for 72 and to 26 otherwise.
        return new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, 69), sbA.toString(), screenID == 72 ? 41 : 26, 5, screenID - 1, 0, 0x80E8);

      case 32:
        // Records menu: resets the browse selections. nextScreen 32 makes the record lists (33,
        // 40) return here.
        selectedGameMode = 1;
        selectedRobot = 0;
        selectedWorld = 0;
        selectedPeerIndex = 0;
        this.nextScreen = screenID;
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 18), menuState, 0, 8);
        list.addItem(new MenuItem(canvas.language.getString(0, 31), null, 33, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 32), null, 40, 0, 0, 4));
        return list;

      case 33:
      {
        StringBuffer sbC = new StringBuffer(80);
        // Pixel width one extra space adds, used to turn a gap in pixels into a count of spaces.
        int spaceWidth = canvas.measureString("  ") - canvas.measureString(" ");

        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 18), this.nextScreen, 0, 8);
        // Index 5 on this row lets adjustItem step through the modes, and the rebuilt list shows
        // that mode's table.
        list.addItem(new MenuItem(canvas.language.getString(0, 47 + selectedGameMode), null, 0, 5, 0, 262148));

        for (int i = 0; i < 5; i++)
        {
          sbB.setLength(0);
          sbC.setLength(0);

          if (canvas.highScores[selectedGameMode - 1][i] != 0)
          {
            sbB.append(i + 1);
            sbB.append(". ");

            // Names hold at most 8 bytes; a zero byte ends a shorter one.
            for (int j = 0; j < 8 && canvas.highScoreNames[selectedGameMode - 1][i][j] != 0; j++)
            {
              sbB.append((char)canvas.highScoreNames[selectedGameMode - 1][i][j]);
            }

            sbC.append(canvas.highScores[selectedGameMode - 1][i]);
            // Pad with spaces so the score lines up on the right
            int padding = (163 - canvas.measureString(sbB.toString()) - canvas.measureString(sbC.toString())) / spaceWidth;
            for (int j = 0; j < padding; j++) sbB.append(" ");
            sbB.append(canvas.highScores[selectedGameMode - 1][i]);
          }
          else
          {
            // Empty slots become a single space instead of an empty row.
            sbB.append(" ");
          }

          list.addItem(new MenuItem(sbB.toString(), null, 0, 0, 0, 131076));
        }
        return list;
      }

      case 37:
        // Digit-only password entry. commitText (mode 37) stores the number in pendingValue, and
        // mode 39 then checks it.
        return new TextInputScreen(canvas, canvas.controller, canvas.language.getString(0, 41), "", 26, 1, 39, 4, 7, "0;1;2;3;4;5;6;7;8;9;;;", ';', 200);

      case 39:
      {
        // Unpack mode, team and robot from the entered password
        int code = pendingValue / 100000;
        int mode = (code & 3) + 1;
        int team = code >> 2 & 3;
        int robot = code >> 4 & 3;
        OptionMenu menu;

        // The masks already hold team and robot in 0..3. Because of this, a code fails only
        // through mode 4 or robot 3.
        if (mode >= 1 && mode <= 3 && team >= 0 && team < 21 && robot >= 0 && robot < 3)
        {
          canvas.hud.screen.gameType = 1;
          canvas.hud.screen.gameMode = mode;
          canvas.hud.screen.worldIndex = team;
          canvas.hud.screen.robotIndex = robot;
          // Single and double backslashes are added between label and value and between pairs in
          // the OptionMenu text.
          canvas.language.appendString(sbB, 0, 47);
          sbB.append("\\");
          canvas.language.appendString(sbB, 0, 47 + mode);
          sbB.append("\\\\");
          canvas.language.appendString(sbB, 0, 51);
          sbB.append("\\");
          canvas.language.appendString(sbB, 0, 52 + team);
          sbB.append("\\\\");
          canvas.language.appendString(sbB, 0, 57);
          sbB.append("\\");
          sbB.append(canvas.names[robot]);
          sbB.append("\\\\");
          canvas.language.appendString(sbB, 0, 120);
          sbB.append(pendingValue);
          // Confirming leads to mode 13, which starts the world game with this pendingValue.
          menu = new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, 121), sbB.toString(), 37, 1, 13, 4, 0x80E8);
        }
        else
        {
          // Rejected codes show an error message; both buttons return to the entry screen 37.
          menu = new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, 41), canvas.language.getString(0, 58), 37, 1, 37, 4, 232);
        }
        return menu;
      }

      case 40:
      {
        int spaceWidth = canvas.measureString("  ") - canvas.measureString(" ");

        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 20), this.nextScreen, 0, 8);
        // Indices 6, 7 and 8 let adjustItem step mode, world and robot in place.
        list.addItem(new MenuItem(canvas.language.getString(0, 47 + selectedGameMode), null, 0, 6, 0, 262148));
        list.addItem(new MenuItem(canvas.language.getString(0, 52 + selectedWorld), null, 0, 7, 0, 262148));
        sbB.setLength(0);
        sbB.append(canvas.names[selectedRobot]);
        list.addItem(new MenuItem(sbB.toString(), null, 0, 8, 0, 262148));

        for (int i = 0; i < 5; i++)
        {
          sbB.setLength(0);
          if (canvas.levelScores[selectedGameMode - 1][selectedWorld][selectedRobot][i] != 0L)
          {
            sbB.append(i + 1);
            sbB.append(". ");
            for (int j = 0; j < 8 && canvas.levelScoreNames[selectedGameMode - 1][selectedWorld][selectedRobot][i][j] != 0; j++)
            {
              sbB.append((char)canvas.levelScoreNames[selectedGameMode - 1][selectedWorld][selectedRobot][i][j]);
            }

            // Room for a ten character value on the right
            int padding = (163 - canvas.measureString(sbB.toString()) - spaceWidth * 10) / spaceWidth;
            for (int j = 0; j < padding; j++) sbB.append(" ");
            canvas.hud.screen.appendRecordValue(sbB, canvas.levelScores[selectedGameMode - 1][selectedWorld][selectedRobot][i]);
          }
          else
          {
            sbB.append(" ");
          }

          list.addItem(new MenuItem(sbB.toString(), null, 0, 0, 0, 131076));
        }
        list.startIndex = selectedPeerIndex;
        return list;
      }

      case 41:
      {
        menuState = 41;
        // Pause menu; back (12) resumes the game through the HUD handoff without a resource
        // refresh.
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 43), 12, 0, 8);
        list.addItem(new MenuItem(canvas.language.getString(0, 38), null, 12, 0, 0, 4));

        // Retry only for level games with attempts < 3; at 2 attempts it asks first (60),
        // otherwise it restarts (61).
        if (canvas.attempts < 3 && canvas.hud.screen.gameType == 2)
        {
          list.addItem(new MenuItem(canvas.language.getString(0, 39), null, canvas.attempts == 2 ? 60 : 61, 0, 0, 4));
        }

        // Team games quit straight to 62; other games confirm through 72.
        int quitMode = (canvas.hud.screen.gameType == 4 ? 62 : 72);

        list.addItem(new MenuItem(canvas.language.getString(0, 40), null, quitMode, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 45), null, 23, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 23), null, 17, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 10), null, 6, 0, 0, 4));
        return list;
      }

      case 53:
      {
        selectedPeerIndex = 1;
        // Sets where name entry leads afterwards: a level game returns to new-game setup (29), a
        // pending returnToMenu leaves through 62 to the main menu, and otherwise it goes to menu
        // 54.
        if (canvas.savedGameType == 2)
        {
          this.nextScreen = 29;
        }
        else if (canvas.returnToMenu)
        {
          canvas.returnToMenu = false;
          menuState = 6;
          this.nextScreen = 62;
        }
        else
        {
          this.nextScreen = 54;
        }

        selectedGameMode = canvas.hud.screen.gameMode;
        sbB.setLength(0);

        // Pre-fills the field with the last name typed.
        for (int i = 0; i < canvas.nameLength; i++) sbB.append((char)canvas.playerName[i]);

        if (canvas.hud.screen.gameType == 1)
        {
          selectedWorld = canvas.hud.screen.worldIndex;
          selectedRobot = canvas.hud.screen.robotIndex;
        }

        // 40 and 33 are the world-record and high-score list modes; which one is passed depends on
        // which table the name goes into (see commitText).
        int max = (canvas.hud.screen.gameType == 1 ? 40 : 33);
        return new TextInputScreen(canvas, canvas.controller, canvas.language.getString(0, 21), sbB.toString(), 0, -1, max, 4, 8,
                       "0;1;abcABC2;defDEF3;ghiGHI4;jklJKL5;mnoMNO6;pqrsPQRS7;tuvTUV8;wxyzWXYZ9;;;", ';', 104);
      }

      case 54:
        menuState = screenID;
        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 141), 6, 0, 8);
        list.addItem(new MenuItem(canvas.language.getString(0, 142), null, 6, 0, 0, 4));
        list.addItem(new MenuItem(canvas.language.getString(0, 19), null, 32, 0, 0, 4));
        return list;

      case 56:
      case 57:
      case 60:
      {
        // With fewer than 2 attempts the summary (58/59) opens without a warning. Otherwise OK
        // leads to it, or for 60 to the restart 61 with the pause menu as back target.
        if (canvas.attempts < 2)
        {
          setMode(screenID == 56 ? 58 : 59);
          return null;
        }

        int okMode = (screenID == 56 ? 58 : 59);
        int backMode;

        if (screenID == 60)
        {
          backMode = 41;
          okMode = 61;
        }
        else
        {
          backMode = 26;
        }

        return new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, 69), canvas.language.getString(0, 71), backMode, 5, okMode, 0, 0x80E8);
      }

      case 58:
      case 59:
      {
        // Summary of the saved game: mode, then for a world game world, robot and password, or for
        // a level game the level (one-based) and score.
        canvas.language.appendString(sbB, 0, 47);
        sbB.append("\\");
        canvas.language.appendString(sbB, 0, 47 + canvas.savedGameMode);
        sbB.append("\\\\");
        if (screenID == 59)
        {
          canvas.language.appendString(sbB, 0, 51);
          sbB.append("\\");
          canvas.language.appendString(sbB, 0, 52 + canvas.hud.screen.worldIndex);
          sbB.append("\\\\");
          canvas.language.appendString(sbB, 0, 57);
          sbB.append("\\");
          sbB.append(canvas.names[canvas.hud.screen.robotIndex]);
          sbB.append("\\\\");
          pendingValue = canvas.hud.screen.password;
          canvas.language.appendString(sbB, 0, 120);
          sbB.append(pendingValue);
        }
        else
        {
          canvas.language.appendString(sbB, 0, 56);
          sbB.append("\\");
          sbB.append(canvas.savedLevel + 1);
          sbB.append("\\\\");
          canvas.language.appendString(sbB, 0, 122);
          sbB.append("\\");
          sbB.append(canvas.hud.screen.score);
        }

        int titleId = (screenID == 59 ? 145 : 143);
        // OK goes to screenID - 44: 58 to 14 and 59 to 15, which resume the save.
        return new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, titleId), sbB.toString(), 26, 1, -44 + screenID, 4, 0x80E8);
      }

      case 61:
        // Restart counts as an attempt and clears the code. Mode 12 then hands back to the HUD
        // without a refresh.
        canvas.attempts++;
        canvas.hud.screen.activeCode = 0;
        canvas.hud.screen.startGame(false, true, false);
        setMode(12);
        return null;

      case 62:
        // Leaving a game: level and world games return to 26, team games to 27; any other type
        // keeps the earlier nextScreen.
        switch (canvas.hud.screen.gameType)
        {
          case 1:
          case 2:
            this.nextScreen = 26;
            break;

          case 4:
            this.nextScreen = 27;
            break;

          default:
            break;
        }
        setMode(this.nextScreen);
        return null;

      case 63:
        return new SplashScreen(canvas, canvas.controller, 0xFFFFFF, 1000L, 2000L, -1, 2, 2, "/s_gs60.png", 0);

      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      {
        // Page 0..4: title string 29 + page, text 136 + page, back to the help index 17.
        int page = screenID - 64;
        return new OptionMenu(canvas, canvas.controller, canvas.language.getString(0, 29 + page), canvas.language.getString(0, 136 + page), 17, 1, 0, -1, 168);
      }

      case 70:
        // Sound choices land here: save, then return to whichever menu menuState names.
        canvas.hud.screen.saveState();
        setMode(menuState);
        return null;

      case 73:
        // Start-up language screen; once a language is stored it is skipped for 75.
        canvas.extraImageA = null;
        canvas.extraImageB = null;
        canvas.extraImageC = null;
        if (canvas.languageCode != 0)
        {
          setMode(75);
          return null;
        }
        // falls through
      case 74:
      {
        int backMode;
        int nextMode;

        // From the main menu (74) the list returns there. At start-up (73) there is no back, and a
        // pick continues to 75.
        switch (screenID)
        {
          case 74:
            backMode = 6;
            nextMode = 6;
            break;

          default:
            backMode = -1;
            nextMode = 75;
            break;
        }

        list = new ItemListScreen(canvas, canvas.controller, canvas.language.getString(0, 7), backMode, 0, 8);
        int savedIndex = 0;

        list.addItem(new MenuItem(canvas.language.getString(0, 0), null, nextMode, 17, 0, 4));
        // An unset language counts as the first entry (index 17), so the list starts on row 0.
        if (canvas.languageCode == 0) canvas.languageCode = 17;
        if (canvas.languageCode == 17) savedIndex = 0;

        list.addItem(new MenuItem(canvas.language.getString(0, 1), null, nextMode, 18, 0, 4));
        if (canvas.languageCode == 18) savedIndex = 1;

        list.addItem(new MenuItem(canvas.language.getString(0, 5), null, nextMode, 19, 0, 4));
        if (canvas.languageCode == 19) savedIndex = 2;

        list.addItem(new MenuItem(canvas.language.getString(0, 3), null, nextMode, 20, 0, 4));
        if (canvas.languageCode == 20) savedIndex = 3;

        list.addItem(new MenuItem(canvas.language.getString(0, 2), null, nextMode, 21, 0, 4));
        if (canvas.languageCode == 21) savedIndex = 4;

        list.addItem(new MenuItem(canvas.language.getString(0, 4), null, nextMode, 22, 0, 4));
        if (canvas.languageCode == 22) savedIndex = 5;

        list.addItem(new MenuItem(canvas.language.getString(0, 6), null, nextMode, 23, 0, 4));
        if (canvas.languageCode == 23) savedIndex = 6;

        list.startIndex = savedIndex;

        return list;
      }

      case 75:
        // readOperatorMode 3 shows an operator logo splash when one is configured, or else the
        // operator message, before going on to 22. Any other mode goes to the sound prompt 22
        // directly.
        if (canvas.readOperatorMode() == 3)
        {
          String logo;

          // Check for operator-specific logo
          if ((logo = canvas.getLocalizedProperty("Operator-Logo", false)) != null)
          {
            return new SplashScreen(canvas, canvas.controller, 0x000000, 10L, 200000000L, -1, 22, 22, "/" + logo, 0);
          }

          operatorIndex = 22;
          setMode(76);
          return null;
        }

        setMode(22);
        return null;

      case 76:
        // Message and link text; the screen continues to operatorIndex.
        sbB.append(canvas.getLocalizedProperty("Operator-Message", true));
        sbB.append(" ");
        sbB.append(canvas.getLocalizedProperty("Operator-URL", false));
        return new OptionMenu(canvas, canvas.controller, "", sbB.toString(), 0, -1, operatorIndex, 4, 96);

      case 77:
        return new OptionMenu(canvas, canvas.controller, canvas.getLocalizedProperty("Operator-Menu", true), canvas.getLocalizedProperty("Operator-Prompt", true), 6, 5, 78, 0, 224);

      case 78:
      {
        String url = canvas.getLocalizedProperty("Operator-URL", false);
        try
        {
          // Operator mode 1 exits after the link opens; other modes return to the main menu. A
          // failed request shows the message screen with the main menu as its next mode.
          canvas.platformRequest(url);
          if (canvas.readOperatorMode() == 1)
          {
            canvas.requestExit();
          }
          else
          {
            setMode(6);
          }
        }
        catch (Exception ex)
        {
          operatorIndex = 6;
          setMode(76);
        }
        return null;
      }

      default:
        return null;
    }

    // Switch to the game HUD
    canvas.setPendingScene(canvas.hud);
    if (screenID != 12) canvas.resources.refresh();

    return null;
  }

  // -------------------------------------------------------------------------
  public final void chooseItem(int mode, int selected, int itemCount, int firstVisible, int index, int id, boolean confirmed)
  {
    // A pick on team slot 1 opens slot 2, and a pick on slot 2 resets the record slot and round
    // state and starts the match through mode 7.
    if (mode == 27)
    {
      setMode(28);
      return;
    }

    if (mode == 28)
    {
      canvas.hud.screen.recordSlot = 1;
      canvas.hud.screen.roundState = 0;
      setMode(7);
      return;
    }

    // For the lists 29, 33, 34 and 40 any pick opens nextScreen. Elsewhere the item index selects
    // an action, and indices with no action do nothing.
    if (mode != 33 && mode != 29 && mode != 34 && mode != 40)
    {
      switch (index)
      {
        case 1:
          // Index 1 comes from the sound list: id 1 turns sound and music on, id 0 off.
          canvas.soundEnabled = (id != 0);
          canvas.resources.soundEnabled = canvas.soundEnabled;
          canvas.resources.musicEnabled = canvas.soundEnabled;
          return;

        case 17:
          // Indices 17..23 are the language list rows; each loads a three-letter language table,
          // stores the index as languageCode and saves. load also calls this with mode 0 to
          // re-apply a stored language.
          canvas.language.setLanguage("eng");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          return;

        case 18:
          canvas.language.setLanguage("spa");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          return;

        case 19:
          canvas.language.setLanguage("fra");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          return;

        case 20:
          canvas.language.setLanguage("ger");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          return;

        case 21:
          canvas.language.setLanguage("czh");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          break;

        case 22:
          canvas.language.setLanguage("ita");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          return;

        case 23:
          canvas.language.setLanguage("por");
          canvas.languageCode = index;
          canvas.hud.screen.saveState();
          return;

        default:
          break;
      }
      return;
    }

    setMode(nextScreen);
  }

  // -------------------------------------------------------------------------
  public final void commitText(int mode, StringBuffer text)
  {
    switch (mode)
    {
      case 37:
        try
        {
          // Text that does not parse leaves 0, which mode 39 decodes as mode 1, world 0, robot 0.
          pendingValue = Integer.parseInt(text.toString());
        }
        catch (Exception ex)
        {
          pendingValue = 0;
        }
        break;

      case 53:
        // nameLength is kept so mode 53 can pre-fill the same name next time.
        int len = text.length();
        canvas.nameLength = len;

        // World games store the name in the per-world, per-robot table; other types use the
        // per-mode high-score table. Both use recordSlot as the row and pad the 8-byte name with
        // spaces.
        if (canvas.hud.screen.gameType == 1)
        {
          // Store name in the per-world record table
          for (int i = 0; i < len; i++)
          {
            canvas.levelScoreNames[selectedGameMode - 1][canvas.hud.screen.worldIndex][canvas.hud.screen.robotIndex][canvas.hud.screen.recordSlot][i] = (byte)text.charAt(i);
            canvas.playerName[i] = (byte)text.charAt(i);
          }

          for (int i = len; i < 8; i++)
            canvas.levelScoreNames[selectedGameMode - 1][canvas.hud.screen.worldIndex][canvas.hud.screen.robotIndex][canvas.hud.screen.recordSlot][i] = ' ';
        }
        else
        {
          // Store name in the high score table
          for (int i = 0; i < len; i++)
          {
            canvas.highScoreNames[selectedGameMode - 1][canvas.hud.screen.recordSlot][i] = (byte)text.charAt(i);
            canvas.playerName[i] = (byte)text.charAt(i);
          }

          for (int i = len; i < 8; i++) canvas.highScoreNames[selectedGameMode - 1][canvas.hud.screen.recordSlot][i] = ' ';
        }

        canvas.hud.screen.saveState();
        break;

      default:
        break;
    }
  }

  // -------------------------------------------------------------------------
  public final int wrapValue(int value, int step, int count, int base)
  {
    // Steps within base..base+count-1 and jumps to the other end when it leaves the range.
    // Example: base 1, count 3 gives 3 + 1 = 4, which becomes 1, and 1 - 1 = 0, which becomes 3.
    int result = value + step;

    if (result > count + base - 1)
      result = base;
    else if (result < base)
      result = count + base - 1;

    return result;
  }

  // -------------------------------------------------------------------------
  public final void adjustItem(MenuItem item, int mode, int selected, int itemCount, int firstVisible, int index, int id, int slide)
  {
    // Each slider index updates one value with wrapValue and sets selectedPeerIndex to that item's
    // row. setMode(mode) then rebuilds the same screen to show the new value.
    switch (index)
    {
      case 5:
      case 6:
        selectedGameMode = wrapValue(selectedGameMode, slide, 3, 1);
        selectedPeerIndex = 0;
        break;

      case 7:
        selectedWorld = wrapValue(selectedWorld, slide, 4, 0);
        selectedPeerIndex = 1;
        break;

      case 8:
        selectedRobot = wrapValue(selectedRobot, slide, 3, 0);
        selectedPeerIndex = 2;
        break;

      case 9:
      case 10:
      case 11:
        if (index != 9)
        {
          canvas.hud.screen.teamModes[index - 10] = wrapValue(canvas.hud.screen.teamModes[index - 10], slide, 3, 1);
        }
        else
        {
          canvas.gameMode = wrapValue(canvas.gameMode, slide, 3, 1);
        }

        selectedPeerIndex = 1;
        break;

      case 12:
        canvas.worldIndex = wrapValue(canvas.worldIndex, slide, 4, 0);
        selectedPeerIndex = 3;
        break;

      case 13:
        canvas.hud.screen.robotIndex = wrapValue(canvas.hud.screen.robotIndex, slide, 3, 0);
        selectedPeerIndex = 5;
        break;

      case 14:
        // Start level runs over levels reached so far, capped at 21. Example: maxLevel 5 gives
        // 0..5, and maxLevel 30 gives 0..20.
        int maxlev = canvas.maxLevel + 1;
        if (maxlev > 21) maxlev = 21;

        canvas.startLevel = wrapValue(canvas.startLevel, slide, maxlev, 0);
        selectedPeerIndex = 3;
        break;

      case 15:
      case 16:
        selectedPeerIndex = 3;
        // Team levels are one of 21 values, 0..20, stored as bytes.
        canvas.hud.screen.teamLevels[index - 15] = (byte)wrapValue(canvas.hud.screen.teamLevels[index - 15], slide, 21, 0);
        break;

      default:
        break;
    }
    setMode(mode);
  }

  // -------------------------------------------------------------------------
  public final void load(int mode)
  {
    switch (mode)
    {
      case 1:
        // Initialize game elements, set localization and fill default records
        canvas.hud.screen.game = canvas;
        canvas.hud.screen.init();

        // Re-applies a stored language through chooseItem before the global string table loads.
        if (canvas.languageCode != 0) chooseItem(0, 0, 0, 0, canvas.languageCode, 0, false);

        canvas.language.loadTable(0, "global");

        for (int t = 0; t < 3; t++)
        {
          for (int p = 0; p < 5; p++)
          {
            if (canvas.highScores[t][p] == 0)
            {
              // Empty slots get descending defaults scaled by mode. Example: t 0, p 0 gives 2000 *
              // 1 * 5 = 10000, and t 2, p 4 gives 2000 * 3 * 1 = 6000.
              canvas.highScores[t][p] = 2000 * (t + 1) * (5 - p);
              sbB.setLength(0);
              // Default names are string ids 147..161, one per mode and slot, cut to bytes and
              // padded to 8 with spaces.
              canvas.language.appendString(sbB, 0, 147 + t * 5 + p);

              int len = sbB.length();

              for (int i = 0; i < len; i++) canvas.highScoreNames[t][p][i] = (byte)sbB.charAt(i);
              for (int i = len; i < 8; i++) canvas.highScoreNames[t][p][i] = ' ';
            }
          }
        }
        break;

      case 4:
        canvas.loadImages();

        // Load menu font and its colors
        canvas.font.load(canvas, "/menu_font.fnt", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 3, 0);
        canvas.font.cacheGlyphs(0xA2ADB5, 0xE80F0F);
        canvas.font.cacheGlyphs(0x215C89, 0x969632);
        canvas.font.cacheGlyphs(0x215C89, 0xFFFF00);
        canvas.font.releaseData();

        canvas.hud.screen.layout();
        break;

      default:
        break;
    }
  }

  // -------------------------------------------------------------------------
  public final int getExtent(int id, boolean maxslider, int index, int yPos, int xMin, int xMax, int maxchars)
  {
    return 0;
  }

  // -------------------------------------------------------------------------
  public final void paint(int mode)
  {
    // The background is loaded once and kept; failed loads are ignored.
    if (backgroundImage == null)
    {
      try { backgroundImage = Image.createImage("/menu_bg.png"); } catch (Exception ex) { }
    }

    try { canvas.extraImageA = Image.createImage("/s_title1.png"); } catch (Exception ex) { }
    try { canvas.extraImageB = Image.createImage("/s_title2.png"); } catch (Exception ex) { }
    try { canvas.extraImageC = Image.createImage("/s_title3.png"); } catch (Exception ex) { }

    // Background position
    int cardX = 176 - (backgroundImage.getWidth()  >> 1);
    int cardY = 204 - (backgroundImage.getHeight() + 1 >> 1);

    canvas.graphics.drawImage(backgroundImage, cardX - (backgroundImage.getWidth() >> 1), cardY - (backgroundImage.getHeight() >> 1), 20);

    // Title images
    canvas.graphics.drawImage(canvas.extraImageA, 88 - (canvas.extraImageA.getWidth() >> 1), 26 - (canvas.extraImageA.getHeight() >> 1), 20);

    canvas.graphics.drawImage(canvas.extraImageB, 88 - (canvas.extraImageB.getWidth() >> 1), 117 - (canvas.extraImageB.getHeight() >> 1), 20);

    canvas.graphics.drawImage(canvas.extraImageC, 88 - (canvas.extraImageC.getWidth() >> 1), 184 - (canvas.extraImageC.getHeight() >> 1), 20);
  }

  // -------------------------------------------------------------------------
  public ScreenController(gs60dex game)
  {
    super(game);
    selectedWorld = 0;
  }
}
