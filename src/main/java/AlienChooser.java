/*
 * Runs the alien selection screen. A worker thread repaints it about every 25 ms until a confirm
 * or back key sets running. It then drops its images and hands control on: to next through onLeave
 * after a confirm, or back to the screen it came from through onResult. Left and right cycle the
 * shared AlienSprite's type, and a confirm counts only when that type's bit is set in the unlock
 * mask. setAlien and setUnlocks must be called before the screen is entered, because every frame
 * reads both.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlienChooser extends Screen implements Runnable {
   private AlienSprite alien;
   private Image titleImage;
   private Image[] lightImages = new Image[2];
   private Image[] casetteImages = new Image[3];
   /**
    * Frame counter for the worker loop; paintFrame shows image number tick >> 2, so each animation
    * image holds for four frames.
    */
   private int tick;
   private int unlockMask;
   /**
    * Last key seen by onPress; run compares it with okKey and backKey to choose where to go.
    */
   private int choice;
   /**
    * Set when the preview must be redrawn in full: on entry and after each type change.
    */
   private boolean dirty;

   public AlienChooser(GameCanvas canvas) {
      super(canvas);
   }

   public void onPress(int key, int action) {
      // After a confirm or back, keys wait for the worker to hand on, so the choice stands.
      if (this.running) {
         return;
      }

      switch(action) {
      case Canvas.LEFT:
         this.alien.prevType();
         this.dirty = true;
         break;
      case Canvas.RIGHT:
         this.alien.nextType();
         this.dirty = true;
         break;
      default:
         // Any other key is only stored; just a confirm on an unlocked type or the back key ends
         // the loop.
         this.choice = key;
         if ((key == this.canvas.okKey || action == Canvas.FIRE)
               && this.isUnlocked()) {
            // FIRE is folded into okKey here, so run's comparison takes the confirm path for it
            // too.
            this.choice = this.canvas.okKey;
            this.running = true;
         } else if (key == this.canvas.backKey) {
            this.choice = this.canvas.backKey;
            this.running = true;
         }
      }

   }

   public void onLeave(Screen previous) {
      // The remembered screen is the one the back key returns to.
      this.previous = previous;
      this.onEnter();
   }

   public void onEnter() {
      this.onResult(this);
      this.running = false;
      // Forces the first frame to paint the full preview before the animated parts are drawn over
      // it.
      this.dirty = true;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public void onResult(Screen screen) {
   }

   public void setAlien(AlienSprite alien) {
      this.alien = alien;
   }

   public void setUnlocks(int unlockMask) {
      this.unlockMask = unlockMask;
   }

   private boolean isUnlocked() {
      // Bit n of the mask unlocks type n; for example a mask of 5 (binary 101) unlocks types 0 and
      // 2.
      return (this.unlockMask & 1 << this.alien.getType()) != 0;
   }

   public void run() {
      // Ends only when onPress sets running from the key thread.
      while(!this.running) {
         ++this.tick;
         this.paintFrame();

         try {
            Thread.sleep(25L);
         } catch (InterruptedException e) {
         }
      }

      // Images are released here and reloaded by paintFrame, which checks for null, the next time
      // the screen runs.
      this.titleImage = null;

      for(int i = 0; i < this.casetteImages.length; ++i) {
         this.casetteImages[i] = null;
      }

      this.lightImages[0] = null;
      this.lightImages[1] = null;
      // A confirm with no next screen set just ends the worker without switching.
      if (this.choice == this.canvas.okKey && this.next != null) {
         this.next.onLeave(this);
      } else if (this.choice == this.canvas.backKey) {
         this.previous.onResult(this);
      }

   }

   public void paintFrame() {
      Graphics g = this.canvas.graphics;
      if (this.titleImage == null) {
         this.titleImage = Assets.loadImage("chooseAlien");
      }

      // The cassette and light images are reloaded together whenever the first cassette slot is
      // empty.
      if (this.casetteImages[0] == null) {
         for(int i = 0; i < this.casetteImages.length; ++i) {
            this.casetteImages[i] = Assets.loadImage(new StringBuffer().append("casette_").append(i + 1).toString());
         }

         this.lightImages[0] = Assets.loadImage("chooseAlienLights_1");
         this.lightImages[1] = Assets.loadImage("chooseAlienLights_2");
      }

      // drawPreview fills the whole canvas, so it runs only when something changed; the animated
      // parts are drawn over it every frame.
      if (this.dirty) {
         this.dirty = false;
         this.alien.drawPreview(this.canvas, this.titleImage, this.isUnlocked());
      }

      int left = (this.canvas.getWidth() - this.titleImage.getWidth()) / 2;
      int top = (this.canvas.getHeight() - this.titleImage.getHeight()) / 2;
      int casetteY = top + this.canvas.scaleY(80 - 2);
      if (this.canvas.getLayoutMode() == 0) {
         casetteY -= 13;
      }

      int lightsY = top + this.canvas.scaleY(259 - 2);
      // The cassette cycles through its three images every 12 frames, ticks 0 to 3 showing image
      // 0; both lights share one index, so they blink together.
      g.drawImage(this.casetteImages[(this.tick >> 2) % this.casetteImages.length], left + this.canvas.scaleX(136 - 2), casetteY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.lightImages[(this.tick >> 2) % this.lightImages.length], left + this.canvas.scaleX(48 - 2), lightsY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.lightImages[(this.tick >> 2) % this.lightImages.length], left + this.canvas.scaleX(172 - 2), lightsY, Graphics.TOP | Graphics.LEFT);
      // The confirm soft key appears only for an unlocked type; the back soft key is always drawn.
      if (this.isUnlocked()) {
         this.canvas.drawSoftKey(131, 0, 3383477);
      }

      this.canvas.drawSoftKey(132, 1, 3383477);
      this.canvas.flushGraphics();
   }
}
