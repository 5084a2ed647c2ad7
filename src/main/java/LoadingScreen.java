// Shows its text over the menu background while the animation thread runs the owner's loading step.
public final class LoadingScreen extends Screen {
   private ScreenOwner owner;
   private String text;
   private int nextMode;
   private boolean loading;

   public LoadingScreen(gs60dex canvas, ScreenOwner owner, String text, long delay, int nextMode, int flags) {
      super(canvas);
      this.owner = owner;
      this.text = text;
      this.nextMode = nextMode;
      this.loading = false;
   }

   public final void render() {
      if(!this.loading) {
         this.canvas.drawBackground();
         this.canvas.bitmapFont.selectCachedColor(0, 0xFFFF00);
         this.canvas.drawString(this.text, 88, 102 - (this.canvas.getFontHeight() >> 1), 17);
         // the loading step swaps the font, so nothing is drawn until it is done
         this.loading = true;
         // The animation thread runs the load for this mode; pendingAnim back at 0 means it is
         // done.
         this.canvas.pendingAnim = this.owner.mode;
      } else if(this.canvas.pendingAnim == 0) {
         this.owner.setMode(this.nextMode);
         return;
      }
      // Polls every 100 ms until then.
      this.canvas.scheduleTick(100L, false);
   }
}
