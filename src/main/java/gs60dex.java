/*
 * Runs a MIDP game on a 176×204 full-screen canvas and holds the shared helpers its screens call
 * for drawing, text layout, resources and timing. startApp builds the canvas and starts two
 * threads: a tick thread that asks for a repaint when nextTickTime comes due, and an animation
 * thread that loads queued animations and updates resources every 50 ms. Screens are swapped by
 * queueing pendingScene. switchScene runs around every key event and paint; it hides the old
 * screen, shows the new one and restarts timing. Drawing helpers go through the graphics field,
 * which paint sets on entry and clears on exit, and they use the origin that drawBackground stores
 * in centerX and centerY.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDlet and as the shared context object: the anonymous canvas and thread objects
 * reach all state through its game field.
 */
public class gs60dex extends MIDlet {

	/**
	 * The first call does the full setup and later calls only resume. Both paths end with
	 * switchScene(true), so a queued screen becomes active and, if one did switch, a tick is
	 * requested.
	 */
	public final void startApp(){
		Thread.yield();
		// The platform may call startApp again after pauseApp, so this flag keeps the one-time
		// setup from running twice.
		if(this.started)
			this.resume();
		else {
			this.started = true;
			// game points back at this object so the helpers and inner classes share one access
			// path to the state.
			this.game = this;
			this.destroyed = false;
			this.paused = false;

			// useSymbolImages must be set before the symbol row height is computed further down.
			this.enableSymbols();
			// Quarter-wave sine table in 14-bit fixed point (16384 = 1.0)
			this.sineTable[0] = 0;
			this.sineTable[1] = 201;
			this.sineTable[2] = 402;
			this.sineTable[3] = 603;
			this.sineTable[4] = 804;
			this.sineTable[5] = 1005;
			this.sineTable[6] = 1205;
			this.sineTable[7] = 1406;
			this.sineTable[8] = 1606;
			this.sineTable[9] = 1806;
			this.sineTable[10] = 2006;
			this.sineTable[11] = 2205;
			this.sineTable[12] = 2404;
			this.sineTable[13] = 2603;
			this.sineTable[14] = 2801;
			this.sineTable[15] = 2999;
			this.sineTable[16] = 3196;
			this.sineTable[17] = 3393;
			this.sineTable[18] = 3590;
			this.sineTable[19] = 3786;
			this.sineTable[20] = 3981;
			this.sineTable[21] = 4176;
			this.sineTable[22] = 4370;
			this.sineTable[23] = 4563;
			this.sineTable[24] = 4756;
			this.sineTable[25] = 4948;
			this.sineTable[26] = 5139;
			this.sineTable[27] = 5330;
			this.sineTable[28] = 5520;
			this.sineTable[29] = 5708;
			this.sineTable[30] = 5897;
			this.sineTable[31] = 6084;
			this.sineTable[32] = 6270;
			this.sineTable[33] = 6455;
			this.sineTable[34] = 6639;
			this.sineTable[35] = 6823;
			this.sineTable[36] = 7005;
			this.sineTable[37] = 7186;
			this.sineTable[38] = 7366;
			this.sineTable[39] = 7545;
			this.sineTable[40] = 7723;
			this.sineTable[41] = 7900;
			this.sineTable[42] = 8076;
			this.sineTable[43] = 8250;
			this.sineTable[44] = 8423;
			this.sineTable[45] = 8595;
			this.sineTable[46] = 8765;
			this.sineTable[47] = 8935;
			this.sineTable[48] = 9102;
			this.sineTable[49] = 9269;
			this.sineTable[50] = 9434;
			this.sineTable[51] = 9598;
			this.sineTable[52] = 9760;
			this.sineTable[53] = 9921;
			this.sineTable[54] = 10080;
			this.sineTable[55] = 10238;
			this.sineTable[56] = 10394;
			this.sineTable[57] = 10549;
			this.sineTable[58] = 10702;
			this.sineTable[59] = 10853;
			this.sineTable[60] = 11003;
			this.sineTable[61] = 11151;
			this.sineTable[62] = 11297;
			this.sineTable[63] = 11442;
			this.sineTable[64] = 11585;
			this.sineTable[65] = 11727;
			this.sineTable[66] = 11866;
			this.sineTable[67] = 12004;
			this.sineTable[68] = 12140;
			this.sineTable[69] = 12274;
			this.sineTable[70] = 12406;
			this.sineTable[71] = 12537;
			this.sineTable[72] = 12665;
			this.sineTable[73] = 12792;
			this.sineTable[74] = 12916;
			this.sineTable[75] = 13039;
			this.sineTable[76] = 13160;
			this.sineTable[77] = 13279;
			this.sineTable[78] = 13395;
			this.sineTable[79] = 13510;
			this.sineTable[80] = 13623;
			this.sineTable[81] = 13733;
			this.sineTable[82] = 13842;
			this.sineTable[83] = 13949;
			this.sineTable[84] = 14053;
			this.sineTable[85] = 14155;
			this.sineTable[86] = 14256;
			this.sineTable[87] = 14354;
			this.sineTable[88] = 14449;
			this.sineTable[89] = 14543;
			this.sineTable[90] = 14635;
			this.sineTable[91] = 14724;
			this.sineTable[92] = 14811;
			this.sineTable[93] = 14896;
			this.sineTable[94] = 14978;
			this.sineTable[95] = 15059;
			this.sineTable[96] = 15137;
			this.sineTable[97] = 15213;
			this.sineTable[98] = 15286;
			this.sineTable[99] = 15357;
			this.sineTable[100] = 15426;
			this.sineTable[101] = 15493;
			this.sineTable[102] = 15557;
			this.sineTable[103] = 15619;
			this.sineTable[104] = 15679;
			this.sineTable[105] = 15736;
			this.sineTable[106] = 15791;
			this.sineTable[107] = 15843;
			this.sineTable[108] = 15893;
			this.sineTable[109] = 15941;
			this.sineTable[110] = 15986;
			this.sineTable[111] = 16029;
			this.sineTable[112] = 16069;
			this.sineTable[113] = 16107;
			this.sineTable[114] = 16143;
			this.sineTable[115] = 16176;
			this.sineTable[116] = 16207;
			this.sineTable[117] = 16235;
			this.sineTable[118] = 16261;
			this.sineTable[119] = 16284;
			this.sineTable[120] = 16305;
			this.sineTable[121] = 16324;
			this.sineTable[122] = 16340;
			this.sineTable[123] = 16353;
			this.sineTable[124] = 16364;
			this.sineTable[125] = 16373;
			this.sineTable[126] = 16379;
			this.sineTable[127] = 16383;
			this.sineTable[128] = 16384;
			// The text resources are initialised and set to "eng" before any screen exists that
			// could draw text.
			this.language.init(this);
			this.game.language.setLanguage("eng");

			// Forwards key events and paints to the active screen. Each callback first checks for
			// a pending exit, so nothing runs after shutdown has begun.
			this.canvas = new Canvas(){
				private final gs60dex game;

				{
					this.game = gs60dex.this;
				}

				public final void showNotify() {
				}

				public final void hideNotify() {
				}

				// Digits, '#' and '*' come back as their character codes, the three listed
				// soft-key codes map to 3, 4 and 1, the directions map to LEFT 12, RIGHT 13, UP 10
				// and DOWN 11, and every other key maps to 0.
				private int mapKey(int keyCode){
					if(keyCode >= '0' && keyCode <= '9' || keyCode == '#'
					|| keyCode == '*')
						return keyCode;
					// device-specific soft key and select codes
					if(keyCode == -21)
						return 3;
					if(keyCode == -22)
						return 4;
					if(keyCode == -20)
						return 1;
					try {
						// getGameAction throws IllegalArgumentException for a code that is not a
						// valid key, and the catch below turns that into 0.
						int action = this.getGameAction(keyCode);
						if(action == LEFT)
							return 12;
						if(action == RIGHT)
							return 13;
						if(action == UP)
							return 10;
						if(action != DOWN)
							return 0;
						return 11;
					} catch(Exception exception1) {
						return 0;
					}
				}

				// switchScene runs before the handler so the command reaches the newest screen. It
				// runs again after so a screen the handler queued becomes active and gets a tick
				// at once. onCommand is only delivered while sceneState is 0, so presses are
				// ignored until two paints after a switch.
				public final void keyPressed(int keyCode){
					if(this.game.checkExit())
						return;
					this.game.switchScene(true);
					int command;
					if((command = mapKey(keyCode)) != -1 && this.game.sceneState == 0 && this.game.activeScene != null)
						this.game.activeScene.onCommand(command);
					this.game.switchScene(true);
				}

				// Unlike presses, releases are passed to onAction whatever the value of
				// sceneState.
				public final void keyReleased(int keyCode) {
					if(this.game.checkExit())
						return;
					this.game.switchScene(true);
					int command;
					if((command = mapKey(keyCode)) != -1 && this.game.activeScene != null)
						this.game.activeScene.onAction(command);
					this.game.switchScene(true);
				}

				// Any queued screen is applied without forcing a tick, because a paint is already
				// under way. The active screen is then rendered once.
				public final void paint(Graphics g){
					if(this.game.checkExit())
						return;
					this.game.graphics = g;
					this.game.switchScene(false);
					if(this.game.activeScene != null) {
						this.game.resources.flushAnimation();
						this.game.activeScene.render();
						// A switch sets sceneState to 2 and each render lowers it by one. After
						// two rendered frames it reaches 0 and key presses are accepted again.
						if(this.game.sceneState != 0)
							this.game.sceneState--;
					}
					// A screen may queue another one while rendering. This second pass switches to
					// it and renders it in the same paint, so the frame does not show the screen
					// that was just left.
					if(this.game.pendingScene != null) {
						if(this.game.switchScene(false)) {
							this.game.activeScene.render();
							if(this.game.sceneState != 0)
								this.game.sceneState--;
						}
					}
					// Clearing graphics makes setClip and resetClip do nothing outside paint.
					// setColor and the fill helpers still need it set.
					this.game.graphics = null;
				}
			};
			this.canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(this.canvas);
			// Both threads start before resources exists. The animation thread skips its update
			// while resources is null.
			this.startAnimThread();
			this.startGameThread();
			this.resources = new Resources(this);
			this.controller = new ScreenController(this);
			if(!this.useSymbolImages)
				this.symbolRowHeight = 0;
			else {
				try{
					this.controller.symbolsImage = Image.createImage("/menu_sb_symbols.png");
				}catch(Exception exception){}
				// The row height is the symbol image height plus 4 pixels of padding.
				// drawMenuSymbols uses it to place the symbols above the bottom edge of the
				// screen.
				this.symbolRowHeight = this.controller.symbolsImage.getHeight() + 1 + 1 + 2;
			}
			this.initGameState();
			this.controller.setMode(1);
		}
		this.switchScene(true);
	}

	/**
	 * MIDP calls this on suspension. pause does the work and ignores repeated calls.
	 */
	public final void pauseApp(){
		this.pause();
	}

	/**
	 * Both stop flags are set first so each loop exits at its next check. onHide(2) marks
	 * destruction, where a switch passes 1 and a pause passes 0. The two try blocks are separate
	 * so that a failure during shutdown still lets releaseGame run, and the threads are joined
	 * last.
	 */
	public final void destroyApp(boolean unconditional){
		try{
			this.threadStopped = true;
			this.animStopped = true;
			this.game.resources.shutdown();
			this.game.resources.stopAll();
			if(this.activeScene != null) {
				this.activeScene.onHide(2);
				this.activeScene = null;
			}
			if(this.huffmanData != null)
				this.huffmanData = null;
			this.huffmanData = null;
		}catch(Exception exception){}
		try{
			this.destroyed = true;
			this.controller = null;
			this.releaseGame();
		}catch(Exception exception){}
		// stopGameThread sets threadStopped again and then joins the thread. That is harmless
		// because the flag only ever goes to true here.
		this.stopGameThread();
		this.stopAnimThread();
	}

	/**
	 * Loops until no request is left, because onShow may queue yet another screen. Returns true if
	 * at least one switch happened. Example: A is active and B is queued. A gets onHide(1), B gets
	 * onShow(1), sceneState becomes 2 and the timer is reset. If force is set, a tick is requested
	 * as well.
	 */
	public final boolean switchScene(boolean force){
		boolean changed = false;
		while(this.pendingScene != null) {
			if(this.activeScene != this.pendingScene) {
				this.sceneState = 2;
				changed = true;
				if(this.activeScene != null)
					this.activeScene.onHide(1);
				this.activeScene = this.pendingScene;
				this.pendingScene = null;
				this.activeScene.onShow(1);
				// The continue skips the timer reset, so timing restarts only for the last screen
				// in a chain of switches.
				if(this.pendingScene != null)
					continue;
				this.resetTimer();
				if(force) {
					this.lastTickTime = System.currentTimeMillis();
					this.requestTick();
				}
				continue;
			}
			// Queueing the screen that is already active only clears the request, with no onHide
			// or onShow.
			this.pendingScene = null;
		}
		return changed;
	}

	/**
	 * now + Long.MAX_VALUE wraps to a negative number. The tick loop only ever uses nextTickTime -
	 * now, where the wrap cancels and leaves a very large positive wait, so no tick is due.
	 */
	private void resetTimer(){
		this.nextTickTime = System.currentTimeMillis() + Long.MAX_VALUE;
		this.lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Measures the timeout from the previous tick, not from now. Example: a 40 ms timeout asked 25
	 * ms after the last tick gives a tick 15 ms from now. A timeout already used up gives the 5 ms
	 * floor. resetTimer then makes this moment the new reference for the next call.
	 */
	public final void scheduleTick(long timeout, boolean redraw){
		// Once exit is requested, the next tick comes within about 10 ms so that paint reaches
		// checkExit soon.
		if(this.exitRequested)
			timeout = 10L;
		if(redraw)
			this.needsRedraw = true;
		long currentTime = System.currentTimeMillis();
		long elapsed = timeout - (currentTime - this.lastTickTime);
		this.resetTimer();
		if(elapsed < 5L)
			elapsed = 5L;
		this.nextTickTime = currentTime + elapsed;
	}

	/**
	 * The paused flag makes repeated calls do nothing. Sounds are stopped, any pending tick is
	 * cancelled, and the screen is told with onHide(0).
	 */
	public final void pause(){
		if(!this.paused) {
			this.paused = true;
			this.game.resources.stopAll();
			this.resetTimer();
			if(this.activeScene != null)
				this.activeScene.onHide(0);
		}
	}

	/**
	 * Acts only after the first start and only while paused. It calls onShow(0), asks for a
	 * redrawn tick about 5 ms away, and applies any screen queued while paused.
	 */
	public final void resume() {
		if(!this.started || !this.paused)
			return;
		this.paused = false;
		if(this.activeScene != null)
			this.activeScene.onShow(0);
		this.scheduleTick(5L, true);
		this.switchScene(true);
	}

	private void enableSymbols() {
		this.useSymbolImages = true;
	}

	/**
	 * If expectedLength is 0, the resource is opened once just to count its bytes and then opened
	 * again to read them. Example: a 2500-byte file is counted as 1024 + 1024 + 452, and the array
	 * is then allocated at 2500.
	 */
	public final byte[] readResource(String path, int expectedLength){
		if(expectedLength == 0) {
			DataInputStream tempStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			int skipped;
			do {
				skipped = 0;
				try{
					// count by reading: a file's skip may go past its end
					skipped = tempStream.read(new byte[1024]);
					expectedLength += skipped > 0 ? skipped : 0;
				}catch(Exception exception){}
			} while(skipped > 0);
			try {
				tempStream.close();
			}catch(Exception exception1){}
		}
		DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
		// readFully throws EOFException when the resource is shorter than expectedLength, and the
		// result then becomes null. A longer resource only has its first expectedLength bytes
		// read.
		byte[] result = new byte[expectedLength];
		int bytesRead = 0;
		try {
			inputStream.readFully(result);
		}catch(Exception exception) {
			result = null;
		}
		try {
			inputStream.close();
		}catch(Exception exception1) {
		}
		return result;
	}

	/**
	 * Draws a one-pixel-wide circle band with 14-bit fixed-point maths, one row offset dy per
	 * pass, mirrored eight ways. Example for radius 10: the band runs from 9.5 to 10.5. At dy =
	 * 10, 10² exceeds 9.5², so the inner extent is 0 and the outer is round(√10.25) = 3. At dy = 9
	 * they are round(√9.25) = 3 and round(√29.25) = 5.
	 */
	public final void drawRing(int centerX, int centerY, int radius, int fillColor, int strokeColor, boolean filled) {
		int innerRadius = 0;
		// HALF is 0.5 here. The squares stay in int, so (radius + 0.5)² × 16384 must fit, which
		// holds for radii up to about 360.
		int innerRadiusSq = (radius << FIXED_SHIFT) - HALF;
		int outerRadiusSq = (radius << FIXED_SHIFT) + HALF;
		long tempSq = (long)innerRadiusSq * (long)innerRadiusSq;
		innerRadiusSq = (int)(tempSq >> FIXED_SHIFT);
		tempSq = (long)outerRadiusSq * (long)outerRadiusSq;
		outerRadiusSq = (int)(tempSq >> FIXED_SHIFT);
		// The loop condition reads innerRadius as updated in the body. It stops once dy drops
		// below the inner extent, because the transposed vertical spans already cover the
		// remaining part of each octant.
		for(int dy = radius; dy >= innerRadius; --dy) {
			int dySq = (dy << FIXED_SHIFT);
			tempSq = (long)dySq * (long)dySq;
			dySq = (int)(tempSq >> FIXED_SHIFT);
			if(dySq <= innerRadiusSq)
				innerRadius = (isqrt(innerRadiusSq - dySq) + HALF) >> FIXED_SHIFT;
			else
				innerRadius = 0;
			// Adding HALF before the shift rounds the fixed-point root to the nearest whole pixel.
			int outerRadius = (isqrt(outerRadiusSq - dySq) + HALF) >> FIXED_SHIFT;
			// Keeps the span width outerRadius - innerRadius from going negative near the
			// diagonal.
			if(outerRadius < innerRadius)
				innerRadius = outerRadius;
			this.setColor(fillColor);
			// The four horizontal spans are the row mirrored above, below, left and right of the
			// centre. The four vertical spans below are the same shapes with x and y swapped.
			this.fillRectangle(centerX + innerRadius, centerY + dy, outerRadius - innerRadius, 1);
			this.fillRectangle((centerX - outerRadius) + 1, centerY + dy, outerRadius - innerRadius, 1);
			this.fillRectangle(centerX + innerRadius, centerY - dy, outerRadius - innerRadius, 1);
			this.fillRectangle((centerX - outerRadius) + 1, centerY - dy, outerRadius - innerRadius, 1);
			this.fillRectangle(centerX + dy, centerY + innerRadius, 1, outerRadius - innerRadius);
			this.fillRectangle(centerX + dy, (centerY - outerRadius) + 1, 1, outerRadius - innerRadius);
			this.fillRectangle(centerX - dy, centerY + innerRadius, 1, outerRadius - innerRadius);
			this.fillRectangle(centerX - dy, (centerY - outerRadius) + 1, 1, outerRadius - innerRadius);
			// For a filled ring, the interior is painted with strokeColor: short rows between the
			// inner edges, plus a central block reaching dy to each side.
			if(filled) {
				this.setColor(strokeColor);
				if(innerRadius > 0) {
					this.fillRectangle((centerX - innerRadius) + 1, centerY + dy, (innerRadius << 1) - 1, 1);
					this.fillRectangle((centerX - innerRadius) + 1, centerY - dy, (innerRadius << 1) - 1, 1);
				}
				this.fillRectangle(centerX - dy, (centerY - innerRadius) + 1, (dy << 1) + 1, (innerRadius << 1) - 1);
			}
		}
	}

	// '\\' in the text forces a line break, '}' right-aligns the rest of the line
	public final int drawWrappedText(boolean draw, String text, int x, int y, int width, int height, int scrollOffset, int lineSpacing, int breakExtra, int indent, int anchor, int startIndex){
		this.lineCount = 0;
		this.pieceCount = 0;
		int lastBreak = startIndex < 0 ? 0 : startIndex;
		int currentIndex = startIndex < 0 ? 0 : startIndex;
		int currentY = y - scrollOffset;
		this.cursorX = x;
		this.cursorY = currentY;
		this.lastCharWidth = 0;
		int hasBreak = 0;
		boolean firstLine = true;
		boolean isContinuation = false;
		int textLength = 0;
		char[] characters = null;
		if(text != null)
			textLength = (characters = text.toCharArray()).length;
		this.fontHeight = getFontHeight();
		int effectiveLineHeight = this.fontHeight + lineSpacing;
		if(text != null && textLength != 0 && height > 0) {
			// The clip covers the full 176-pixel screen width but only this vertical band, so
			// partly visible lines are cut at the edges of the box.
			setClip(0, y, 176, height);
			for(int scanIndex = startIndex < 0 ? 0 : startIndex; scanIndex <= textLength; ++scanIndex) {
				char c;
				// A virtual space after the last character flushes the final word through the same
				// path as any other break.
				if(scanIndex == textLength)
					c = ' ';
				else
					c = characters[scanIndex];
				if(c == ' ' || c == '\\' || c == '}') {
					int wordWidth = measureChars(characters, currentIndex, scanIndex - currentIndex);
					// The indent counts only on the first line of each paragraph, which is the
					// start of the text or the line after a '\\'.
					if(firstLine)
						wordWidth += indent;
					// The word still fits: remember that this line has a break point and keep
					// scanning.
					if(wordWidth <= width && scanIndex != textLength && c != '\\' && c != '}') {
						hasBreak = 1;
					} else {
						int segmentStart = currentIndex;
						boolean isNewline = false;
						boolean isCloseTag = false;
						int segmentLength;
						// scanIndex is moved back one so that the character that caused the
						// overflow is scanned again at the start of the next line.
						if((scanIndex != textLength && c != '\\' && c != '}') || wordWidth > width) {
							--scanIndex;
							if(hasBreak == 0) {
								// no space on this line: cut the word where it fits
								int breakPos;
								for(breakPos = scanIndex; measureChars(characters, currentIndex, breakPos - currentIndex) > width; --breakPos);
								// Moves the cut back to just after the last character that is not
								// a letter or digit. Example: if "well-kn" fits, the line ends
								// with "well-" and "known" starts the next line.
								for(int prev = breakPos - 1; prev > currentIndex; --prev) {
									if((characters[prev] < 48 || characters[prev] > 57) && (characters[prev] < 65 || characters[prev] > 90) && (characters[prev] < 97 || characters[prev] > 122)) {
										breakPos = prev + 1;
										break;
									}
								}
								segmentLength = breakPos - currentIndex;
								currentIndex = breakPos;
								// Only word cuts are counted here; ordinary wraps at spaces do not
								// touch lineCount.
								++this.lineCount;
							} else {
								// Emits up to the last space and resumes after it, so the
								// overflowing word moves whole to the next line.
								segmentLength = lastBreak - currentIndex;
								currentIndex = lastBreak + 1;
							}
						} else {
							// A forced break, or the last word of the text: the line is emitted up
							// to here and the break character itself is skipped.
							segmentLength = scanIndex - currentIndex;
							currentIndex = scanIndex + 1;
							if(c == '\\')
								isNewline = true;
							if(c == '}')
								isCloseTag = true;
						}
						if(segmentLength > 0) {
							if(draw) {
								// A continuation line holds the part after a '}' that did not fit,
								// and it is drawn flush against the right edge. Anchor 24 is
								// TOP|RIGHT.
								if (isContinuation)
									drawChars(characters, segmentStart, segmentLength, x + width - 1, currentY, 24);
								else
									drawChars(characters, segmentStart, segmentLength, x + (firstLine ? indent : 0), currentY, anchor);
							}
							this.cursorY = currentY;
							// After a right-aligned piece the cursor sits at the right edge.
							// Otherwise it sits just past the text that was measured.
							this.cursorX = x + (isContinuation ? width - 1 : measureChars(characters, segmentStart, segmentLength) + (firstLine ? indent : 0));
							this.lastCharWidth = measureChars(characters, (segmentStart + segmentLength) - 1, 1);
						}
						++this.pieceCount;
						// Tries to put the text that runs from '}' up to the next '\\' on the same
						// line, right-aligned, with at least 3 pixels of gap. If it does not fit,
						// the scan is rewound and the next line draws it as a continuation.
						if(isCloseTag) {
							int savedIndex = scanIndex;
							while(scanIndex < textLength && characters[scanIndex] != '\\')
								++scanIndex;
							int remainingWidth = measureChars(characters, currentIndex, scanIndex - currentIndex);
							if (remainingWidth + wordWidth + 3 < width) {
								if(draw)
									drawChars(characters, currentIndex, scanIndex - currentIndex, x + width - 1, currentY, 24);
								isCloseTag = false;
								if(scanIndex < textLength)
									isNewline = true;
								currentIndex = scanIndex + 1;
							} else {
								scanIndex = savedIndex;
							}
						}
						currentY += effectiveLineHeight;
						firstLine = false;
						isContinuation = isCloseTag;
						if(isNewline) {
							// Each extra '\\' in a row adds breakExtra pixels of space and
							// consumes that character.
							while(scanIndex + 1 < textLength && characters[scanIndex + 1] == '\\') {
								++scanIndex;
								++currentIndex;
								currentY += breakExtra;
							}
							firstLine = true;
						}
						// Pager stop rules: the text has ended, the next line would start below
						// the box, or pendingWrap is set and the next line would be cut at the
						// bottom.
						if(startIndex >= 0 && (scanIndex == textLength || currentY >= y + height || (currentY + this.fontHeight > y + height && this.pendingWrap))) {
							resetClip();
							this.pendingWrap = false;
							if(scanIndex != textLength)
								this.cursorY = -100;
							// The line just laid out ran past the bottom, so its start is returned
							// and the next page begins by drawing it again.
							if(currentY > y + height)
								return segmentStart;
							return scanIndex == textLength ? -1 : currentIndex;
						}
						hasBreak = 0;
					}
					lastBreak = scanIndex;
				}
			}
			resetClip();
			this.pendingWrap = false;
			// In whole-text mode the height is the line advances minus one trailing lineSpacing.
			// Example: three lines with fontHeight 10 and lineSpacing 2 advance 36, so 34 is
			// returned.
			return currentY - y + scrollOffset - lineSpacing;
		} else {
			this.pendingWrap = false;
			// Text with no room to draw returns the start index unchanged. Empty or null text
			// returns one line height in whole-text mode and -1 in pager mode.
			if(text != null && textLength != 0)
				return startIndex < 0 ? 0 : startIndex;
			return startIndex < 0 ? effectiveLineHeight : -1;
		}
	}

	/**
	 * Text that is too wide is cut to the longest prefix that leaves room for "...".
	 */
	public final void drawTruncatedText(String text, int x, int y, int width, int anchor){
		if(measureString(text) <= width) {
			drawString(text, x, y, anchor);
		} else {
			String ellipsis = "...";
			int ellipsisWidth = measureString(ellipsis);
			int charCount;
			// The loop stops at the first prefix that is too wide, and the decrement steps back to
			// the last one that fits. Because the full text is known to be wider than the limit,
			// the loop always stops before running past the end.
			for(charCount = 0; measureSubstring(text, 0, charCount) < width - ellipsisWidth; ++charCount);
			charCount--;
			if(charCount > 0) {
				int visibleWidth = measureSubstring(text, 0, charCount);
				// Anchor 17 is TOP|HCENTER. x is moved to the left edge of the box so the cut text
				// and its ellipsis can be drawn left-anchored.
				if(anchor == 17)
					x -= width >> 1;
				drawStringAligned(text, 0, charCount, x, y, 20);
				drawString(ellipsis, x + visibleWidth, y, 20);
			}
		}
	}

	/**
	 * Scales each channel by numerator/denominator and caps it at 255. Example: 0x804020 with 3/2
	 * gives 0xC06030. A denominator of 0 throws ArithmeticException.
	 */
	public final int fadeColor(int rgb, int numerator, int denominator){
		int red = ((rgb >> 16) & 0xFF) * numerator / denominator;
		int green = ((rgb >> 8) & 0xFF) * numerator / denominator;
		int blue = (rgb & 0xFF) * numerator / denominator;
		if(red > 255)
			red = 255;
		if(green > 255)
			green = 255;
		if(blue > 255)
			blue = 255;
		return (red << 16) + (green << 8) + blue;
	}

	/**
	 * Treats the symbol image as six frames side by side. The clip window is one frame wide, and
	 * the image is shifted left by index × frame width so only the chosen frame shows. Example:
	 * for a 90-pixel image, index 2 draws at 8 - 30 = -22, so source columns 30–44 appear at 8–22.
	 * A negative index skips that side.
	 */
	public final void drawMenuSymbols(int style, int color, int leftSymbolIndex, int rightSymbolIndex, int yOffset){
		if(this.useSymbolImages) {
			if(this.controller.symbolsImage == null) {
				try {
					this.controller.symbolsImage = Image.createImage("/menu_sb_symbols.png");
				}catch(Exception exception) {
				}
			}
			this.setColor(color);
			int halfWidth = this.controller.symbolsImage.getWidth() / 6;
			int clipX = 0;
			int startX = 8;
			int clipWidth = halfWidth;
			// Places the row symbolRowHeight pixels above the bottom of the 204-pixel screen,
			// moved down 3 pixels plus yOffset.
			int clipY = 204 - this.symbolRowHeight + 1 + 2 + yOffset;
			if(leftSymbolIndex >= 0) {
				this.game.setClip(startX, clipY, halfWidth, this.symbolRowHeight);
				this.game.graphics.drawImage(this.controller.symbolsImage, startX - clipWidth * leftSymbolIndex, clipY, 20);
				this.game.resetClip();
			}
			if(rightSymbolIndex >= 0) {
				startX = 168 - clipWidth;
				this.game.setClip(startX, clipY, halfWidth, this.symbolRowHeight);
				this.game.graphics.drawImage(this.controller.symbolsImage, startX - clipWidth * rightSymbolIndex, clipY, 20);
				this.game.resetClip();
			}
		}
	}

	/**
	 * Besides painting, this sets the shared centerX and centerY fields to the top-left corner
	 * that centres the background image. drawItem and drawItemBorder use that corner as their
	 * origin. Example: a 120×80 image gives 88 - 60 = 28 and 102 - 40 = 62.
	 */
	public final void drawBackground(){
		this.setColor(2186377);
		this.fillRectangle(0, 0, 176, 204);
		centerX = 176 >> 1;
		centerY = 204 >> 1;
		if(this.controller.backgroundImage == null) {
			try {
				this.controller.backgroundImage = Image.createImage("/menu_bg.png");
			}catch(Exception exception) {
			}
		}
		centerX -= this.controller.backgroundImage.getWidth() >> 1;
		centerY -= this.controller.backgroundImage.getHeight() >> 1;
		this.game.graphics.drawImage(this.controller.backgroundImage, centerX, centerY, 20);
	}

	/**
	 * Shows one line of the item at a time. The line is held for 1250 ms, slides up over the next
	 * 500 ms, and then advances. After the last line it wraps back to the first. Example:
	 * fontHeight 12 at 250 ms into the slide gives an offset of 6. A scrollStartTime of 0 marks
	 * the first draw and starts the clock.
	 */
	public final void drawMenuItem(MenuItem item, int x, int y, int width, int anchor){
		long now = System.currentTimeMillis();
		long elapsed = now - item.scrollStartTime;
		int fontHeight = getFontHeight();
		int scrollOffset = 0;
		if(item.scrollStartTime == 0L) {
			item.scrollStartTime = now;
		} else {
			if(elapsed > 1250L) {
				long scrollTime = elapsed - 1250L;
				if(item.nextScrollIndex < 0) {
					if(scrollTime > 500L) {
						item.scrollIndex = 0;
						item.scrollStartTime = now;
					}
				} else if(scrollTime >= 500L) {
					item.scrollIndex = item.nextScrollIndex;
					item.scrollStartTime = now;
				} else
					scrollOffset = (int)(scrollTime * fontHeight / 500L);
			}
		}
		// When arrows are shown, 16 pixels are kept free for them.
		if(item.leftMode != 0 || item.rightMode != 0)
			width -= 16;
		// Pager mode with a one-line-high box. The returned index becomes nextScrollIndex, and -1
		// means the last line is now on screen.
		item.nextScrollIndex = drawWrappedText(true, item.text, x, y, width, fontHeight, scrollOffset, 0, 0, 0, anchor, item.scrollIndex);
	}

	/**
	 * Draws a left-pointing and a right-pointing arrow, each made of four columns 7, 5, 3 and 1
	 * pixels tall, with the tips at leftX and rightX - 1. Without flag 0x2000 the arrows are
	 * placed relative to the background origin; with it they are centred vertically in a bar of
	 * the given height.
	 */
	public final void drawItemBorder(MenuItem item, int height){
		if(item.leftMode != 0 || item.rightMode != 0) {
			int rectY;
			int leftX;
			int rightX;
			if((item.itemFlags & 0x2000) == 0) {
				rectY = this.game.centerY + (23) + 10 + 1;
				leftX = this.game.centerX + 4;
				rightX = this.game.centerX + 4 + 168 - 1;
			} else {
				rectY = (height - 4 >> 1) + 1;
				leftX = 3;
				rightX = 173;
			}
			int baseColor = 13740842;
			for(int i = 0; i < 4; ++i) {
				if(item.leftMode != 0)
					this.setColor(baseColor);
				else
					this.setColor(13740842);
				this.fillRectangle(leftX + 4 - 1 - i, rectY - (3 - i), 1, (4 - i << 1) - 1);
				if(item.rightMode != 0)
					this.setColor(baseColor);
				else
					this.setColor(13740842);
				this.fillRectangle(rightX - 4 + i, rectY - (3 - i), 1, (4 - i << 1) - 1);
			}
		}
	}

	/**
	 * Flag 0x4000 asks for drawing; without it only the height is returned. Flag 0x2000 picks a
	 * bar across the top of the screen instead of the layout relative to the background. Returns
	 * 25 for the background layout, or the font line height plus 2 for the bar.
	 */
	public final int drawItem(MenuItem item, int flags){
		int h;
		// getItemHeight always returns 0, so this branch always supplies the height.
		if((h = this.getItemHeight(item, (flags & 0x4000) != 0)) == 0) {
			if((flags & 0x2000) == 0) {
				if((flags & 0x4000) != 0) {
					this.game.bitmapFont.selectCachedColor(0, 0xFFFF00);
					this.drawMenuItem(item, 4 + centerX + 84, (23) + centerY, 168 - 4, 17);
					this.drawItemBorder(item, this.game.getFontHeightOf(this.game.bitmapFont) + 0 + 0 + 2);
				}
				h = 23 + 1 + 1;
			} else {
				if((flags & 0x4000) != 0) {
					this.setColor(0);
					this.fillRectangle(0, 0, 176, this.game.getFontHeightOf(this.game.bitmapFont) + 0 + 0 + 2 - 2);
					this.game.bitmapFont.selectCachedColor(0, 0xFFFF00);
					this.drawMenuItem(item, 88, 0, 176 - 4, 17);
					this.drawItemBorder(item, this.game.getFontHeightOf(this.game.bitmapFont) + 0 + 0 + 2);
					this.setColor(this.fadeColor(0, 2, 3));
					this.fillRectangle(0, this.game.getFontHeightOf(this.game.bitmapFont) + 0 + 0 + 2 - 2, 176, 2);
				}
				h = this.game.getFontHeightOf(this.game.bitmapFont) + 0 + 0 + 2;
			}
		}
		return h;
	}

	/**
	 * Draws scroll arrows only when the list has more items than fit. An up triangle above the
	 * area appears when the first row is not item 0, and a down triangle below it appears when
	 * more items follow. Each triangle has rows 1, 3, 5 and 7 pixels wide.
	 */
	public final void drawListRow(int itemCount, int firstVisible, int visibleCount, int rowHeight, int arrowX, int areaY, int areaHeight, int w, int scrollVal, int arrowColor, int fromColor, int toColor){
		if(visibleCount < itemCount) {
			long now = System.currentTimeMillis();
			int topFadeStart = 0;
			// The arrow rows are kept inside the screen, between 0 and 203.
			if ((topFadeStart = areaY - 3) < 0)
				topFadeStart = 0;
			arrowX -= 2;
			int bottomFadeStart;
			if((bottomFadeStart = areaY + areaHeight + 3) >= 204)
				bottomFadeStart = 203;
			this.setColor(arrowColor);
			for(int i = 0; i <= 3; ++i) {
				if(firstVisible != 0)
					this.fillRectangle(arrowX + 2 - i, topFadeStart + i, 1 + 2 * i, 1);
				if(firstVisible + visibleCount < itemCount)
					this.fillRectangle(arrowX + 2 - i, bottomFadeStart - i, 1 + 2 * i, 1);
			}
		}
	}

	// Fixed-point square root with a 14-bit fraction
	public final int isqrt(int n){
		int result = 0;
		int power = 1 << 22;
		int base = 1 << 30;
		for(int i = 9; i != 0; --i) {
			int test;
			if((test = (result << i) + base) <= n) {
				n -= test;
				result += power;
			}
			power >>= 1;
			base >>= 2;
		}
		for(int i = 7; i != 0; --i) {
			int test;
			if((test = (result >> (7 - i)) + base) <= n) {
				n -= test;
				result += power;
			}
			power >>= 1;
			base >>= 2;
		}
		// 64 is half of the last bit tried, so the truncated root is rounded to the nearest value.
		return result + 64;
	}

	/**
	 * Decodes characters by walking a code tree stored in huffmanData, taking one input bit per
	 * branch, until it reaches a leaf holding 0. capacity only presizes the buffer. Both decoders
	 * reset stringReader, so they must not run at the same time.
	 */
	public final String readCompressedString(BitReader bitReader, int capacity) {
		StringBuffer sb = new StringBuffer(capacity);
		this.stringReader.setData(this.huffmanData);
		// The first 10 bits give the width of each stored count and each character value.
		int lengthBits = this.stringReader.readBits(10);
		while(true) {
			char c;
			// Every character starts again at the root, which sits just after the 10-bit header.
			this.stringReader.seekBit(10);
			// A 0 flag bit marks an inner node. An input bit of 1 skips the left subtree: its node
			// count is stored in lengthBits bits, and every node takes 1 + lengthBits bits. An
			// input bit of 0 skips only the count and enters the left child that follows it.
			while(this.stringReader.readBits(1) == 0) {
				if(bitReader.readBits(1) != 0) {
					int skipCount = this.stringReader.readBits(lengthBits);
					this.stringReader.skipBits(skipCount * (1 + lengthBits));
				} else
					this.stringReader.skipBits(lengthBits);
			}
			if((c = (char)this.stringReader.readBits(lengthBits)) != '\0')
				sb.append(c);
			if(c == '\0')
				break;
		}
		return sb.toString();
	}

	/**
	 * Performs the same tree walk as readCompressedString but appends into the caller's buffer.
	 */
	public final void readCompressedInto(StringBuffer out, BitReader bitReader){
		this.stringReader.setData(huffmanData);
		int lengthBits = this.stringReader.readBits(10);
		while(true) {
			char c;
			this.stringReader.seekBit(10);
			while(this.stringReader.readBits(1) == 0) {
				if(bitReader.readBits(1) != 0) {
					int skipCount = this.stringReader.readBits(lengthBits);
					this.stringReader.skipBits(skipCount * (1 + lengthBits));
				} else
					this.stringReader.skipBits(lengthBits);
			}
			if((c = (char)this.stringReader.readBits(lengthBits)) != '\0')
				out.append(c);
			if(c == '\0')
				break;
		}
	}

	public final String getLocalizedProperty(String key, boolean localized){
		String result = null;
		String localizedValue;
		if(localized) {
			String langCode;
			if(this.game.language.language.equals("eng"))
				langCode = "en";
			else {
			if(this.game.language.language.equals("gbr"))
				langCode = "en";
			else {
			if(this.game.language.language.equals("spa"))
				langCode = "es";
			else {
			if(this.game.language.language.equals("por"))
				langCode = "pt";
			else {
			if(this.game.language.language.equals("fra"))
				langCode = "fr";
			else {
			if(this.game.language.language.equals("ita"))
				langCode = "it";
			else {
			if(this.game.language.language.equals("ger"))
				langCode = "de";
			else
				langCode = "gn";
			}}}}}}
			if((localizedValue = this.getAppProperty(key + "-" + langCode)) == null)
				localizedValue = this.getAppProperty(key + "-" + "gn");
			if(localizedValue != null) {
				int searchStart = 0;
				int length = localizedValue.length();
				StringBuffer decoded = new StringBuffer();
				// decode \\uXXXX escapes
				while(searchStart < length) {
					char c;
					// Only a backslash followed by 'u' with four more characters is decoded.
					// Non-hex digits there throw NumberFormatException out of this method.
					if((c = localizedValue.charAt(searchStart)) == '\\' && searchStart + 6 <= length && localizedValue.charAt(searchStart + 1) == 'u') {
						String hex = localizedValue.substring(searchStart + 2, searchStart + 6);
						decoded.append((char)Integer.parseInt(hex, 16));
						searchStart += 6;
					} else {
						decoded.append(c);
						++searchStart;
					}
				}
				result = decoded.toString();
			}
		} else
			result = this.getAppProperty(key);
		return result;
	}

	/**
	 * Returns 0 when the property is missing, because parseInt(null) throws, and also when it is
	 * not a number.
	 */
	public final int readOperatorMode(){
		String result = this.getAppProperty("Operator-Mode");
		try {
			return Integer.parseInt(result);
		}catch(Exception exception) {
			return 0;
		}
	}

	/**
	 * The tick thread only requests repaints. All game work happens in paint on the UI thread.
	 */
	public final void startGameThread() {
		if(gameThread == null) {
			this.nextTickTime = System.currentTimeMillis() + Long.MAX_VALUE;
			gameThread = new Thread(new Runnable() {
				private final gs60dex game;

				{
					this.game = gs60dex.this;
				}
				public final void run(){
					while(!this.game.threadStopped) {
						long now = System.currentTimeMillis();
						long timeout;
						// A tick that is not yet due, a paused game or a missing canvas all lead
						// to sleeping.
						if((timeout = this.game.nextTickTime - now) >= 1L || this.game.paused || this.game.canvas == null) {
							// Together the two clamps set every wait to 15 ms, so a due tick is
							// noticed within about 15 ms.
							if(timeout > 15L)
								timeout = 15L;
							if(timeout < 15L)
								timeout = 15L;
							try {
								Thread.sleep(timeout);
							}catch(Exception exception) {
							}
						} else {
							// lastTickTime is the reference scheduleTick measures from. Clearing
							// nextTickTime means one schedule produces exactly one repaint.
							this.game.lastTickTime = System.currentTimeMillis();
							this.game.nextTickTime = now + Long.MAX_VALUE;
							this.game.canvas.repaint();
						}
					}
				}
			});
			gameThread.setPriority(4);
			gameThread.start();
		}
	}

	/**
	 * Joins the thread, so the caller blocks until the current sleep of up to 15 ms ends.
	 */
	public final void stopGameThread(){
		if(gameThread != null) {
			this.threadStopped = true;
			try {
				gameThread.join();
			}catch(Exception exception) {
			}
			gameThread = null;
		}
	}

	/**
	 * The first call after requestExit destroys the app and notifies the platform. The exiting
	 * flag keeps later calls to just returning true.
	 */
	public final boolean checkExit() {
		if(this.game.exitRequested){
			if(!this.exiting) {
				this.exiting = true;
				this.destroyApp(true);
				this.notifyDestroyed();
			}
			return true;
		}
		return false;
	}

	public final void startAnimThread() {
		if(this.animationThread == null) {
			this.animationThread = new Thread(new Runnable() {
				private final gs60dex game;

				{
					this.game = gs60dex.this;
				}
				public final void run(){
					while(!this.game.animStopped) {
						// pendingAnim is handed over from other code. This thread loads that
						// animation and resets it to 0.
						if(this.game.pendingAnim != 0) {
							this.game.controller.load(this.game.pendingAnim);
							this.game.pendingAnim = 0;
						}
						if(this.game.resources != null)
							this.game.resources.update();
						try {
							Thread.sleep(50L);
						}catch(Exception exception) {
						}
					}
				}
			});
			this.animationThread.setPriority(3);
			this.animationThread.start();
		}
	}

	/**
	 * Waits for the loop, which wakes at least every 50 ms, to see the flag.
	 */
	public final void stopAnimThread() {
		if(this.animationThread != null) {
			this.animStopped = true;
			try {
				this.animationThread.join();
			}catch(Exception exception) {
			}
			this.animationThread = null;
		}
	}

	/**
	 * Has no null check, so it needs graphics to be set, which means it works only inside paint.
	 */
	public final void setColor(int color) {
		this.graphics.setColor(color);
	}

	public final void setClip(int x, int y, int w, int h) {
		if(this.graphics != null)
			this.graphics.setClip(x, y, w, h);
	}

	/**
	 * Restores the full 176×204 screen as the clip.
	 */
	public final void resetClip(){
		if(this.graphics != null)
			this.graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Graphics.drawRect covers width + 1 pixels, so subtracting 1 gives an outline exactly w × h.
	 */
	public final void drawRectOutline(int x, int y, int w, int h){
		this.graphics.drawRect(x, y, w - 1, h - 1);
	}

	public final void fillRectangle(int x, int y, int w, int h){
		this.graphics.fillRect(x, y, w, h);
	}

	public final int getFontHeight(){
		return this.font.lineHeight;
	}

	public final int getFontHeightOf(BitmapFont fh){
		return fh.lineHeight;
	}

	/**
	 * The whole array becomes the string, so offset and length index into the full array, not a
	 * copy of the slice.
	 */
	public final int measureChars(char[] chars, int offset, int length){
		StringBuffer sb = new StringBuffer(length);
		sb.append(chars);
		return this.font.getSubstringWidth(sb.toString(), offset, length);
	}

	public final int measureString(String str){
		return this.font.getStringWidth(str);
	}

	public final int measureSubstring(String str, int start, int length){
		return this.font.getSubstringWidth(str, start, length);
	}

	/**
	 * Anchor 20 (TOP|LEFT) draws at x, 24 (TOP|RIGHT) ends at x, and every other value centres on
	 * x.
	 */
	public final void drawStringAligned(String str, int start, int length, int x, int y, int anchor){
		if(anchor != 20) {
			int width = this.font.getSubstringWidth(str, start, length);
			if(anchor == 24)
				x -= width;
			else
				x -= width >> 1;
		}
		this.font.drawString(str, start, length, x, y, 0, 0);
	}

	public final void drawChars(char[] chars, int start, int length, int x, int y, int anchor){
		StringBuffer charBuf = new StringBuffer(length);
		charBuf.append(chars);
		this.drawStringAligned(charBuf.toString(), start, length, x, y, anchor);
	}

	public final void drawString(String str, int x, int y, int anchor){
		this.drawStringAligned(str, 0, str.length(), x, y, anchor);
	}

	/**
	 * Returns 0 for a null stream or a failed read, which cannot be told apart from a real 0. The
	 * next three helpers follow the same rule, with false for booleans.
	 */
	public final int readUnsignedByte(DataInputStream in){
		if(in != null) {
			try {
				return in.readUnsignedByte();
			}catch(Exception exception) {
			}
			return 0;
		}
		return 0;
	}

	public final int readUnsignedShort(DataInputStream in){
		if(in != null) {
			try {
				return in.readUnsignedShort();
			}catch(Exception exception) {
			}
			return 0;
		}
		return 0;
	}

	public final int readInt(DataInputStream in){
		if(in != null) {
			try {
				return in.readInt();
			}catch(Exception exception) {
			}
			return 0;
		}
		return 0;
	}

	public final boolean readBoolean(DataInputStream in){
		if(in != null) {
			try {
				return in.readBoolean();
			}catch(Exception exception) {
			}
			return false;
		}
		return false;
	}

	/**
	 * Each byte is zeroed before the read, so failed reads leave zeros and the loop still fills
	 * all length slots.
	 */
	public final void readBytes(DataInputStream in, byte[] buffer, int length){
		for(int i = 0; i < length; ++i) {
			buffer[i] = 0;
			if(in != null) {
				try {
					buffer[i] = in.readByte();
				}catch(Exception exception) {
				}
			}
		}
	}

	/**
	 * Any earlier request is applied first, without a forced tick, so it gets its onHide and
	 * onShow calls instead of being overwritten.
	 */
	public final void setPendingScene(Screen scene) {
		this.switchScene(false);
		this.pendingScene = scene;
	}

	/**
	 * A timeout of 0 is always already used up, so the tick lands at the 5 ms floor.
	 */
	public final void requestTick() {
		this.scheduleTick(0L, true);
	}

	/**
	 * The tick makes paint run soon, and paint calls checkExit.
	 */
	public final void requestExit(){
		this.exitRequested = true;
		this.requestTick();
	}

	private void initGameState() {
		this.hud = new Hud(this.game);
		// The menu font is built from the platform's medium bold proportional system font.
		this.bitmapFont.loadSystem(this.game, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0);
		this.difficultySteps[0] = 1;
		this.difficultySteps[1] = 3;
		this.difficultySteps[2] = 5;
		this.levelSteps[0] = 0;
		this.levelSteps[1] = 5;
		this.levelSteps[2] = 10;
		this.levelSteps[3] = 15;
	}

	/**
	 * Releases the font, resources, hud and game images. destroyApp calls it after the resources
	 * have already been shut down once.
	 */
	private void releaseGame(){
		this.bitmapFont.release();
		this.game.resources.shutdown();
		if(this.hud != null) {
			this.hud = null;
		}
		this.releaseImages();
	}

	/**
	 * Each image load has its own try block, so a missing file leaves only that field null and the
	 * rest still load.
	 */
	public final void loadImages(){
		try {
			this.bgImage = Image.createImage("/g_bg.png");
		}catch(Exception exception) {
		}
		try {
			this.pilImage2 = Image.createImage("/g_pil2.png");
		}catch(Exception exception) {
		}
		try {
			this.dexterImage = Image.createImage("/c_dexter.png");
		}catch(Exception exception) {
		}
		try {
			this.deeImage = Image.createImage("/c_dee.png");
		}catch(Exception exception) {
		}
		try {
			this.gen2Image = Image.createImage("/c_gen2.png");
		}catch(Exception exception) {
		}
		try {
			this.gen1Image = Image.createImage("/g_gen1.png");
		}catch(Exception exception) {
		}
		try {
			this.explosionImage = Image.createImage("/Explosion_Anim.png");
		}catch(Exception exception) {
		}
		try {
			this.pilImage1 = Image.createImage("/g_pil1.png");
		}catch(Exception exception) {
		}
		try {
			this.headImage = Image.createImage("/m_head.png");
		}catch(Exception exception) {
		}
		for(int levelNum = 0; levelNum < 3; ++levelNum)
			try {
				this.levelImages[levelNum] = Image.createImage("/g_v_" + (levelNum + 1) + ".png");
			}catch(Exception exception) {
			}
		try {
			this.timeImage = Image.createImage("/g_time1.png");
		}catch(Exception exception) {
		}
		try {
			this.levelImage2 = Image.createImage("/g_lev2.png");
		}catch(Exception exception) {
		}
		try {
			this.baseImage = Image.createImage("/g_base.png");
		}catch(Exception exception) {
		}
		try {
			this.readyImage = Image.createImage("/ready_number.png");
		}catch(Exception exception) {
		}
		try {
			this.levelImage1 = Image.createImage("/g_lev1.png");
		}catch(Exception exception) {
		}
		try {
			this.speed1Image = Image.createImage("/g_speed1.png");
		}catch(Exception exception) {
		}
		try {
			this.speed2Image = Image.createImage("/g_speed2.png");
		}catch(Exception exception) {
		}
		try {
			this.fontNumImage = Image.createImage("/g_font_num.png");
		}catch(Exception exception) {
		}
		// The layout positions below are fixed screen coordinates, and most are moved by offsetX
		// and offsetY, here (0, -12).
		this.offsetX = 0;
		this.offsetY = -12;
		this.x1 = 36 + this.offsetX;
		this.y1 = 21 + this.offsetY;
		this.x2 = 1 + this.offsetX;
		this.y2 = 29 + this.offsetY;
		this.x3 = 11 + this.offsetX;
		this.y3 = 19 + this.offsetY;
		this.x4 = 6 + this.offsetX;
		this.y4 = 125 + this.offsetY;
		this.x5 = 3 + this.offsetX;
		this.y5 = 160 + this.offsetY;
		this.x6 = this.x5 - 2;
		this.y6 = this.y5 - 28;
		this.y16 = 193;
		this.x8 = 105 + this.offsetX;
		this.y8 = 204 + this.offsetY;
		this.x16 = 0;
		this.x15 = 121;
		this.y15 = 178;
		this.x9 = this.x15 + 28 + 1;
		this.y9 = this.y15 + 9 + 2;
		this.x7 = this.x1 + 43;
		this.y7 = this.y1 + 73;
		this.x12 = this.x1 + 30;
		this.y12 = this.y1;
		IndexedImageDecoder builder = new IndexedImageDecoder();
		int fontColorA = 14932005;
		int fontColorB = 10277861;
		int bgColor = 1315860;
		// A length of 0 makes readResource size the buffer from the resource itself.
		byte[] compressedFont = this.game.readResource("/font_print.rle", 0);
		// The same RLE font data is decoded twice into 77×8 images, once for each text colour,
		// over the same fill colour.
		builder.setSize(77, 8);
		builder.fillColor(16711935);
		builder.drawCompressed(compressedFont, 0, 0, fontColorA, bgColor, 32);
		this.fontImageA = builder.createImage(this.game, this.fontImageA, true);
		builder.fillColor(16711935);
		builder.drawCompressed(compressedFont, 0, 0, fontColorB, bgColor, 32);
		this.fontImageB = builder.createImage(this.game, this.fontImageB, true);
		builder.clear();
		this.comboSound = this.game.resources.loadSound("/combo");
		this.countdown1Sound = this.game.resources.loadSound("/countd1");
		this.countdown2Sound = this.game.resources.loadSound("/countd2");
		this.deedeeSound = this.game.resources.loadSound("/deedee");
		this.victorySound = this.game.resources.loadSound("/victory");
		this.defeatSound = this.game.resources.loadSound("/defeat");
		this.debrisSound = this.game.resources.loadSound("/debris");
		// 21 ascending score limits.
		this.scoreThresholds[0] = 40000;
		this.scoreThresholds[1] = 60000;
		this.scoreThresholds[2] = 75000;
		this.scoreThresholds[3] = 90000;
		this.scoreThresholds[4] = 105000;
		this.scoreThresholds[5] = 120000;
		this.scoreThresholds[6] = 140000;
		this.scoreThresholds[7] = 160000;
		this.scoreThresholds[8] = 190000;
		this.scoreThresholds[9] = 205000;
		this.scoreThresholds[10] = 225000;
		this.scoreThresholds[11] = 245000;
		this.scoreThresholds[12] = 275000;
		this.scoreThresholds[13] = 300000;
		this.scoreThresholds[14] = 325000;
		this.scoreThresholds[15] = 350000;
		this.scoreThresholds[16] = 380000;
		this.scoreThresholds[17] = 405000;
		this.scoreThresholds[18] = 435000;
		this.scoreThresholds[19] = 465000;
		this.scoreThresholds[20] = 500000;
	}

	/**
	 * Drops the image references so they can be collected and returns each sound player to
	 * resources.
	 */
	public final void releaseImages(){
		this.pilImage1 = null;
		this.pilImage2 = null;
		this.levelImages[0] = null;
		this.levelImages[1] = null;
		this.levelImages[2] = null;
		this.explosionImage = null;
		this.fontImageB = null;
		this.fontNumImage = null;
		this.timeImage = null;
		this.fontImageA = null;
		this.readyImage = null;
		this.bgImage = null;
		this.levelImage1 = null;
		this.levelImage2 = null;
		this.deeImage = null;
		this.speed1Image = null;
		this.speed2Image = null;
		this.headImage = null;
		this.gen1Image = null;
		this.gen2Image = null;
		this.game.extraImageA = null;
		this.game.extraImageB = null;
		this.game.extraImageC = null;
		this.dexterImage = null;
		this.baseImage = null;
		this.game.resources.releaseSound(this.comboSound);
		this.game.resources.releaseSound(this.countdown1Sound);
		this.game.resources.releaseSound(this.countdown2Sound);
		this.game.resources.releaseSound(this.deedeeSound);
		this.game.resources.releaseSound(this.victorySound);
		this.game.resources.releaseSound(this.defeatSound);
		this.game.resources.releaseSound(this.debrisSound);
	}

	/**
	 * Always returns 0, so drawItem always computes its own height.
	 */
	private int getItemHeight(MenuItem item, boolean allowInGame) {
		return 0;
	}

	/**
	 * 0.5 in the 14-bit fixed-point format used by drawRing and isqrt.
	 */
	public static final int HALF = 8192;
	/**
	 * Number of fraction bits in that format, so 1 << 14 = 16384 stands for 1.0.
	 */
	public static final int FIXED_SHIFT = 14;

	private gs60dex game;
	/**
	 * The screen waiting to become active. It is applied only by switchScene.
	 */
	public Screen pendingScene;
	public Screen activeScene;
	/**
	 * Time of the last tick or timer reset, which scheduleTick uses to measure elapsed time.
	 */
	private long lastTickTime;
	public boolean needsRedraw;
	private boolean exitRequested;
	private boolean started;
	public boolean destroyed;
	/**
	 * Set to 2 on a switch and lowered by one per render. Key presses are accepted only at 0.
	 */
	public int sceneState;
	private boolean paused;
	public boolean useSymbolImages;
	/**
	 * Height of the symbol row in pixels, or 0 when symbol images are off.
	 */
	public int symbolRowHeight;
	/**
	 * Number of words drawWrappedText had to cut in its last call.
	 */
	public int lineCount;
	public int pieceCount;
	/**
	 * End of the last piece drawn by drawWrappedText. cursorY is -100 when the pager stopped
	 * early.
	 */
	public int cursorX;
	public int cursorY;
	public int lastCharWidth;
	public int fontHeight;
	/**
	 * When set, the next pager call stops before a line that would be cut at the bottom. Every
	 * call clears it.
	 */
	public boolean pendingWrap;
	public ScreenController controller;
	public TextResources language = new TextResources();
	public short[] sineTable = new short[129];
	public Resources resources;
	public Thread gameThread = null;
	/**
	 * The time at which the tick thread should next repaint. The wrapped + Long.MAX_VALUE value
	 * means none is due.
	 */
	public long nextTickTime;
	public boolean threadStopped = false;
	public Canvas canvas;
	/**
	 * Valid only during paint.
	 */
	public Graphics graphics;
	public boolean exiting;
	public Thread animationThread = null;
	public boolean animStopped = false;
	/**
	 * Nonzero when an animation is waiting for the animation thread, which loads it and resets
	 * this to 0.
	 */
	public int pendingAnim = 0;
	public BitmapFont font;
	/**
	 * The encoded code tree read by both string decoders.
	 */
	public byte[] huffmanData;
	public BitReader stringReader = new BitReader();
	/**
	 * Top-left corner of the centred background image, set by drawBackground.
	 */
	public int centerX;
	public int centerY;
	public Hud hud;

	public Player comboSound;
	public Player countdown1Sound;
	public Player countdown2Sound;
	public Player deedeeSound;
	public Player victorySound;
	public Player defeatSound;
	public Player debrisSound;

	public boolean ready;

	public Image fontImageA;
	public Image fontImageB;
	public Image timeImage;
	public Image readyImage;
	public Image fontNumImage;
	public Image bgImage;
	public Image levelImage1;
	public Image levelImage2;
	public Image pilImage1;
	public Image pilImage2;
	public Image explosionImage;
	public Image headImage;
	public Image gen1Image;
	public Image gen2Image;
	public Image extraImageA;
	public Image extraImageB;
	public Image extraImageC;
	public Image speed1Image;
	public Image speed2Image;
	public Image deeImage;

	public int offsetX;
	public int offsetY;
	/**
	 * These coordinates, with the other x and y pairs set in loadImages, are screen positions that
	 * include offsetX and offsetY.
	 */
	public int x1;
	public int y1;
	public byte flagByte;
	public int x2;
	public int y2;
	public int x3;
	public int y3;
	public int x7;
	public int y7;
	public int x8;
	public int y8;
	public int x9;
	public int y9;
	public int x10;
	public int y10;
	public int x11;
	public int y11;
	public int x5;
	public int y5;
	public int x4;
	public int y4;
	public int x6;
	public int y6;
	public int x12;
	public int y12;
	public byte flagByte2;
	public int x13;
	public int y13;
	public int x14;
	public int y14;
	public int x15;
	public int y15;
	public int x16;
	public int y16;
	public int x17;
	public int y17;
	public int x18;
	public boolean flagW;
	public boolean flagX;
	public Image[] levelImages = new Image[3];
	public int[] scoreThresholds = new int[21];
	public Image dexterImage;
	public Image baseImage;
	public byte selectedMode;
	public BitmapFont bitmapFont = new BitmapFont();
	public byte[] playerName = new byte[8];
	public int[] difficultySteps = new int[3];
	public int[] levelSteps = new int[4];
	public int selectedSlot;
	/**
	 * Three tables of five scores, each with an eight-byte name in highScoreNames.
	 */
	public int[][] highScores = new int[3][5];
	public byte[][][] highScoreNames = new byte[3][5][8];
	/**
	 * Four-level score array whose names, eight bytes each, sit in levelScoreNames with the same
	 * first four indices.
	 */
	public long[][][][] levelScores = new long[3][4][3][5];
	public byte[][][][][] levelScoreNames = new byte[3][4][3][5][8];
	public String[] names = {"Dexbot", "Deebot", "Megabot"};
	public boolean netFlag;
	public boolean soundEnabled;
	public boolean returnToMenu;
	public int attempts;
	public int startLevel;
	public int gameMode;
	public int worldIndex;
	public int savedGameType;
	public int savedGameMode;
	public int savedLevel;
	public int savedPassword;
	public int nameLength;
	public int maxLevel;
	public int languageCode;
	public int titleHeight;
	// the menus' left offset, as titleHeight is their top one: nothing sets it on this screen
	public int menuOffsetX;
}
