// Makes src/main/resources/menu_font.fnt and font_print.rle from the DejaVu fonts; run from the project root: java tools/MakeFont.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class MakeFont {
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    static final String OUT_DIR = "src/main/resources/";
    // the extra characters (mode 2): ¡ ¿ © « » ° · and the letters of the seven languages
    static final String EXTRAS = "\u00a1\u00bf\u00a9\u00ab\u00bb\u00b0\u00b7"
        + "\u00c1\u00c9\u00cd\u00d3\u00da\u00e1\u00e9\u00ed\u00f3\u00fa"   // acute
        + "\u00c0\u00c8\u00cc\u00d2\u00d9\u00e0\u00e8\u00ec\u00f2\u00f9"   // grave
        + "\u00c2\u00ca\u00ce\u00d4\u00db\u00e2\u00ea\u00ee\u00f4\u00fb"   // circumflex
        + "\u00c3\u00d5\u00e3\u00f5"                                       // tilde
        + "\u00c4\u00cb\u00cf\u00d6\u00dc\u00e4\u00eb\u00ef\u00f6\u00fc"   // diaeresis
        + "\u00df\u00c7\u00e7\u00d1\u00f1\u0152\u0153"                     // ß Ç ç Ñ ñ Œ œ
        + "\u010c\u010d\u010e\u010f\u011a\u011b\u0147\u0148\u0158\u0159"   // Č č Ď ď Ě ě Ň ň Ř ř
        + "\u0160\u0161\u0164\u0165\u016e\u016f\u00dd\u00fd\u017d\u017e";  // Š š Ť ť Ů ů Ý ý Ž ž
    static final int LINE_HEIGHT = 14, BASELINE = 12, SPACE_ADVANCE = 3, MAX_FRAME_WIDTH = 120;
    static final int SHADE = 24, LETTER = 255; // blue of the shadow and of the letter (0 is transparent)

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(Paths.get(OUT_DIR));
        Files.write(Paths.get(OUT_DIR + "menu_font.fnt"), makeFont());
        Files.write(Paths.get(OUT_DIR + "font_print.rle"), makeDigits());
    }

    /** Renders one string in black on white without anti-aliasing; returns ink[y][x]. */
    static boolean[][] render(Font font, String s, int w, int h, int x, int baseline) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        g.drawString(s, x, baseline);
        boolean[][] ink = new boolean[h][w];
        for (int y = 0; y < h; y++)
            for (int i = 0; i < w; i++) ink[y][i] = (img.getRGB(i, y) & 0xFF) < 128;
        return ink;
    }

    static byte[] makeFont() throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSansCondensed-Bold.ttf")).deriveFont(12.5f);
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c <= 126; c++) chars.append(c);
        chars.append(EXTRAS);
        int n = chars.length();
        // cut each glyph out of its own rendering: letter (blue 255) where there is ink, a shadow (blue 24) below it
        java.util.List<int[][]> cells = new ArrayList<>();
        int[] yOffset = new int[n];
        for (int i = 0; i < n; i++) {
            boolean[][] ink = render(font, chars.substring(i, i + 1), 40, 40, 10, 10 + BASELINE);
            int x0 = 40, x1 = -1, y0 = 40, y1 = -1;
            for (int y = 0; y < 40; y++)
                for (int x = 0; x < 40; x++)
                    if (ink[y][x]) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y); }
            if (x1 < 0) { cells.add(null); continue; }
            if (y0 < 10) throw new IllegalStateException("glyph " + chars.charAt(i) + " rises above the line");
            int w = x1 - x0 + 1;
            int[][] cell = new int[y1 - y0 + 2][w];
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    if (ink[y][x]) {
                        cell[y - y0][x - x0] = LETTER;
                        for (int d = 1; d < 4; d++) { // shadow right, down and right-down, within the glyph's columns
                            int[] row = cell[y - y0 + (d >> 1)];
                            if (x - x0 + (d & 1) < w && row[x - x0 + (d & 1)] == 0) row[x - x0 + (d & 1)] = SHADE;
                        }
                    }
            cells.add(cell);
            yOffset[i] = y0 - 10;
        }
        // pack the glyphs side by side into strip frames, each row 0 at the top of the line
        java.util.List<int[][]> frames = new ArrayList<>();
        int[] frame = new int[n], left = new int[n], frameWidth = new int[128], frameHeight = new int[128];
        int f = 0;
        for (int i = 0; i < n; i++) {
            int[][] c = cells.get(i);
            if (c == null) continue;
            if (frameWidth[f] + c[0].length > MAX_FRAME_WIDTH) f++;
            frame[i] = f;
            left[i] = frameWidth[f];
            frameWidth[f] += c[0].length;
            frameHeight[f] = Math.max(frameHeight[f], yOffset[i] + c.length);
        }
        int frameCount = f + 1;
        for (f = 0; f < frameCount; f++) frames.add(new int[frameHeight[f]][frameWidth[f]]);
        for (int i = 0; i < n; i++) {
            int[][] c = cells.get(i);
            if (c == null) continue;
            for (int y = 0; y < c.length; y++)
                System.arraycopy(c[y], 0, frames.get(frame[i])[yOffset[i] + y], left[i], c[0].length);
        }
        // header
        Bits out = new Bits();
        out.put(2, 8).put(LINE_HEIGHT, 8).put(LINE_HEIGHT, 8).put(BASELINE, 8).put(frameCount, 8);
        int[] fieldBits = {7, 4, 4, 4, 4}; // left, top, advance, height, yOffset
        for (int b : fieldBits) out.put(b, 4);
        out.put(32, 8).put(126, 8);
        out.put(EXTRAS.length(), 10).put(9, 5);
        for (int i = 0; i < EXTRAS.length(); i++) out.put(EXTRAS.charAt(i), 9);
        int indexBits = bitsNeeded(frameCount);
        for (int i = 0; i < n; i++) {
            int[][] c = cells.get(i);
            int[] v = c == null ? new int[] {0, 0, SPACE_ADVANCE, 0, 0}
                                : new int[] {left[i], yOffset[i], c[0].length, c.length, yOffset[i]};
            out.put(1, 1).put(frame[i], indexBits);
            for (int k = 0; k < 5; k++) {
                if (v[k] < 0 || v[k] > 127 || v[k] >= 1 << fieldBits[k]) throw new IllegalStateException("field " + k + " of " + chars.charAt(i) + " is " + v[k]);
                out.put(v[k], fieldBits[k]);
            }
        }
        for (int[][] fr : frames) { out.align(); rle(out, fr, new int[] {0, SHADE, LETTER}); }
        out.align();
        out.put(0, 8); // spare byte for BitReader
        System.out.println("menu_font.fnt: " + frameCount + " frames, " + out.bytes().length + " bytes");
        return out.bytes();
    }

    /** The 77 x 8 digit strip "0123456789:", 7 px cells: digit blue 0, background 255. Drawn by hand:
     *  at 6 px tall the hinted DejaVu digits come out uneven. Each row of a digit is 5 px, one string per row. */
    static final String[] DIGITS = {
        ".###.  ..##.  .###.  ####.  ..###  #####  .###.  #####  .###.  .###.  .....",
        "##.##  .###.  ##.##  ...##  .#.##  ##...  ##...  ...##  ##.##  ##.##  .##..",
        "##.##  ..##.  ...##  .###.  #..##  ####.  ####.  ..##.  .###.  ##.##  .##..",
        "##.##  ..##.  ..##.  ...##  #####  ...##  ##.##  ..##.  ##.##  .####  .....",
        "##.##  ..##.  .##..  ...##  ...##  ...##  ##.##  .##..  ##.##  ...##  .##..",
        ".###.  .####  #####  ####.  ...##  ####.  .###.  .##..  .###.  .###.  .##..",
    };

    static byte[] makeDigits() {
        int[][] img = new int[8][77];
        for (int[] row : img) Arrays.fill(row, 255);
        for (int y = 0; y < DIGITS.length; y++)
            for (int i = 0; i < 11; i++)
                for (int x = 0; x < 5; x++)
                    if (DIGITS[y].charAt(7 * i + x) == '#') img[1 + y][7 * i + 1 + x] = 0;
        Bits out = new Bits();
        rle(out, img, new int[] {0, 255});
        out.align();
        out.put(0, 8);
        return out.bytes();
    }

    /** Writes one RLE image; palette holds the blue of each colour (8 bits per component). */
    static void rle(Bits out, int[][] img, int[] palette) {
        int h = img.length, w = img[0].length, ib = bitsNeeded(palette.length);
        int[][] idx = new int[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) idx[y][x] = Arrays.binarySearch(palette, img[y][x]);
        // choose the run and literal count widths that give the fewest bits
        int bestR = 1, bestL = 1, best = Integer.MAX_VALUE;
        for (int r = 1; r < 8; r++)
            for (int l = 1; l < 8; l++) {
                int size = 0;
                for (int[] row : idx) size += encodeRow(null, row, r, l, ib);
                if (size < best) { best = size; bestR = r; bestL = l; }
            }
        out.put(0, 8).put(w, 8).put(h, 8).put(palette.length, 8).put(8, 4);
        for (int p : palette) out.put(0, 8).put(0, 8).put(p, 8);
        out.put(bestR, 3).put(bestL, 3);
        for (int[] row : idx) encodeRow(out, row, bestR, bestL, ib);
    }

    /** Cheapest split of a row into runs and literals (dynamic programming); writes it if out is not null. */
    static int encodeRow(Bits out, int[] row, int r, int l, int ib) {
        int w = row.length;
        int[] cost = new int[w + 1], next = new int[w + 1];
        boolean[] isRun = new boolean[w + 1];
        for (int i = w - 1; i >= 0; i--) {
            cost[i] = Integer.MAX_VALUE;
            for (int j = i + 1; j <= w && j - i < (1 << l); j++)
                if (cost[j] + 1 + l + (j - i) * ib < cost[i]) { cost[i] = cost[j] + 1 + l + (j - i) * ib; next[i] = j; isRun[i] = false; }
            for (int j = i + 1; j <= w && j - i < (1 << r) && row[j - 1] == row[i]; j++)
                if (cost[j] + 1 + r + ib < cost[i]) { cost[i] = cost[j] + 1 + r + ib; next[i] = j; isRun[i] = true; }
        }
        for (int i = 0; out != null && i < w; i = next[i]) {
            if (isRun[i]) out.put(1, 1).put(next[i] - i, r).put(row[i], ib);
            else {
                out.put(0, 1).put(next[i] - i, l);
                for (int k = i; k < next[i]; k++) out.put(row[k], ib);
            }
        }
        return cost[0];
    }

    static int bitsNeeded(int count) {
        int bits = 1;
        while (1 << bits < count) bits++;
        return bits;
    }

    /** Most significant bit first. */
    static class Bits {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int cur, used;

        Bits put(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                cur = cur << 1 | (value >> i & 1);
                if (++used == 8) { bytes.write(cur); cur = 0; used = 0; }
            }
            return this;
        }

        void align() { if (used > 0) put(0, 8 - used); }

        byte[] bytes() { return bytes.toByteArray(); }
    }
}
