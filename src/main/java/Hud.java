// The game screen: draws the round and hands it the keys.
public final class Hud extends Screen {
   public GameRound screen;

   public Hud(gs60dex canvas) {
      super(canvas);
      this.screen = new GameRound();
   }
}
