/*
 * Holds a position, a draw point and an animation cursor over a path of frame ids, with x and y
 * offsets for each frame. stepForward counts ticks and moves to the next frame once the counter
 * passes the limit, wrapping around at the ends; isAtPathEnd compares against the same counter.
 */
package unnamed;

public class PathSprite {
   public int posX;
   public int posY;
   public int drawX;
   public int drawY;
   public int frameIndex;
   private int tickCounter;
   /**
    * Limit of the last step; isAtPathEnd needs the counter to equal it.
    */
   private int tickLimit;
   public int capacity;
   public int[] path;
   private byte[] xOffsets;
   private byte[] yOffsets;

   public PathSprite() {
   }

   public PathSprite(int capacity) {
      this.capacity = capacity;
   }

   public final void translate(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setDrawOffset(int x, int y) {
      this.drawX = x;
      this.drawY = y;
   }

   public final int getPathLength() {
      return this.path.length;
   }

   public final int getTickCounter() {
      return this.tickCounter;
   }

   /**
    * Sets both values, so on the last frame isAtPathEnd becomes true right away.
    */
   public final void setTickLimit(int limit) {
      this.tickLimit = limit;
      this.tickCounter = limit;
   }

   public final void setPath(int[] frames) {
      this.setTickLimit(0);
      this.path = frames;
      this.frameIndex = 0;
   }

   public final int getXOffset(int frame) {
      return this.xOffsets[frame];
   }

   public final int getYOffset(int frame) {
      return this.yOffsets[frame];
   }

   public final void setOffsetAt(int index, byte x, byte y) {
      // Resizing discards earlier offsets, so capacity must be set before the first call.
      if (this.xOffsets == null || this.xOffsets.length != this.capacity) {
         // xOffsets/yOffsets (re)allocated when missing or not matching the capacity
         this.xOffsets = new byte[this.capacity];
         this.yOffsets = new byte[this.capacity];
      }

      this.xOffsets[index] = x;
      this.yOffsets[index] = y;
   }

   public final boolean isAtPathEnd() {
      return this.frameIndex == this.getPathLength() - 1 && this.tickCounter == this.tickLimit;
   }

   /**
    * Each frame lasts limit + 1 calls: with limit 1 the counter goes 0, 1, then the frame
    * advances. A negative limit runs backward.
    */
   public final void stepForward(int limit) {
      if (limit < 0) {
         this.stepBackward(-limit);
      } else {
         if (++this.tickCounter > limit) {
            this.advanceFrame();
            this.tickLimit = limit;
            this.tickCounter = 0;
         }

      }
   }

   public final void stepBackward(int limit) {
      if (limit < 0) {
         this.stepForward(-limit);
      } else {
         if (++this.tickCounter > limit) {
            this.retreatFrame();
            this.tickCounter = 0;
            this.tickLimit = limit;
         }

      }
   }

   public final void advanceFrame() {
      // Wraps from the last frame to 0.
      this.frameIndex = this.frameIndex < this.path.length - 1 ? this.frameIndex + 1 : 0;
   }

   public final void retreatFrame() {
      this.frameIndex = this.frameIndex > 0 ? this.frameIndex - 1 : this.path.length - 1;
   }
}
