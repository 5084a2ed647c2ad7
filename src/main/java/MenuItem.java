public final class MenuItem {
   public String text;
   public String subText;
   public int targetMode;
   public int value;
   public int id;
   public int itemFlags;
   public boolean blinkShift;
   public int maxWidth;
   public int selectedColor;
   public int normalColor;
   public long scrollStartTime;
   public int scrollIndex;
   public int nextScrollIndex;
   public int leftMode;
   public int rightMode;

   public MenuItem(String text, String subText, int targetMode, int value, int id, int flags) {
      // a title is given as the second text and drawn from the first
      this.text = text == null ? subText : text;
      this.subText = subText == null ? "" : subText;
      this.targetMode = targetMode;
      this.value = value;
      this.id = id;
      this.itemFlags = flags;
      this.blinkShift = (flags & 4) != 0;
      this.maxWidth = -1;
      // the letter colours of the menu font's cached pairs
      this.selectedColor = 0xE80F0F;
      this.normalColor = 0x969632;
   }

   public final void resetTicker() {
      this.scrollStartTime = 0L;
      this.scrollIndex = 0;
   }
}
