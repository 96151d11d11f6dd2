/*
 * A ball actor whose positions and speeds are fixed point; each tick it moves, bounces off
 * colliders, animates and loses speed to drag. It plays four sprite sets: set 0 for normal flight,
 * set 1 after a spawn, set 2 for vanishing and set 3 for exploding. When the ball leaves past the
 * top or bottom, one side takes a stress point and a marker runs through timed phases, after which
 * the ball respawns unless a stress has reached 5. updateState repaints the old and new screen
 * areas, and writeState and readState copy the visible state as six shorts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Positions and speeds are fixed point with 8 fraction bits (256 = 1 px). frame is the frame index
 * times 256; shownSet and shownFrame keep the last painted values.
 */
public class Ball extends BaseActor {
    /**
     * Sets how fast power decays in tick. With 12, power 6000 gives a factor of 1011/1024 per tick
     * and power 600 gives 1022/1024, so fast balls lose speed relatively faster.
     */
    private int drag = 12;
    /**
     * Stays 0 normally; set to 1 when set 2 or 3 finishes, then counted up each tick until it
     * passes 20 and the ball respawns.
     */
    private int explodeTimer;
    /**
     * Counts down while the ball lingers slowly in the neutral zone and is reset to 0 otherwise.
     */
    private int disappearCount;
    /**
     * Becomes 3 once the ball leaves past the top or bottom, which makes updateMovement a no-op;
     * spawn sets it back to 0.
     */
    private int state;
    /**
     * The alien last passed to hitBy; respawns after explosions or sideways exits serve from its
     * opponent.
     */
    private AlienSprite owner = null;
    /**
     * The position last passed to markDirtyRect, so the area painted there can be repainted after
     * a move.
     */
    private int prevX;
    private int prevY;
    /**
     * The speed that the current originX and originY stand for; changeSpeed scales the velocity by
     * power / nominalSpeed.
     */
    private int nominalSpeed;
    /**
     * Stays -1 while no score number shows; otherwise it is the index into numberImages times 256.
     */
    private int scoreFrame;
    private int prevScoreFrame;

    private Image[] numberImages;
    /**
     * The frame advance per tick, in 1/256 frames, for each sprite set. Set 0 has 0 because
     * updateState picks its frame. Set 1 with 64 moves one frame every 4 ticks.
     */
    private int[] frameStep = new int[4];
    /**
     * The digit and marker images are loaded when the marker first shows and dropped when it
     * hides.
     */
    private Image leftDigit;
    private Image rightDigit;
    private Image markerLeft;
    private Image markerRight;


    // positions
    private int markerX;

    // animation
    private int phase;

    /**
     * Three (step, duration) pairs, one per marker phase: phase p moves markerX by entry 2p per
     * frame tick for entry 2p+1 ticks.
     */
    private int[] phaseDelays = new int[6];
    private int phaseTimer;

    /**
     * variant selects a row of states (0 to 2), which picks the four set-0 image numbers.
     */
    public Ball(GameContext context, int variant) {
        super(context);
        int[][] states = { {10,11,13,14}, {13,15,17,19},{20,22,24,26}};
        this.sprites = new Image[4][];
        this.sprites[0] = new Image[states[variant].length];
        this.numberImages = new Image[3];
        this.frameStep[0] = 0;
        for (int i=0;i<states[variant].length;i++)
            this.sprites[0][i] = Assets.loadImage("UFO1_"+states[variant][i], false);
        for (int i=0;i<numberImages.length;i++)
            this.numberImages[i] = Assets.loadImage("number_"+(i+1));

        this.sprites[1] = new Image[2];
        this.sprites[1][0] = Assets.loadImage("UFO2");
        this.sprites[1][1] = Assets.loadImage("UFO3");
        this.frameStep[1] =64;

        this.sprites[2] = new Image[9];
        this.frameStep[2] = 96;
        for (int i=0;i<this.sprites[2].length;i++)
            this.sprites[2][i] = Assets.loadImage("blackhole2_"+(i+1));

        this.sprites[3] = new Image[8];
        this.frameStep[3] = 128;
        for (int i=0;i<this.sprites[3].length;i++)
            this.sprites[3][i] = Assets.loadImage("explosion2_"+(i+1));


        // Lifts the sprite above the projected point by 14/23 of the first set-0 image's height.
        this.baseLift = (this.sprites[0][0].getHeight() * 14 / 23);
        // The radii always come from the width of image UFO1_26, whatever the variant.
        int imWidth = Assets.loadImage("UFO1_26", false).getWidth();
        // Rounds imWidth*0.3 to nearest; for 45 px, 1080/80 = 13 with remainder 40, giving 14.
        // maxRadius is imWidth/2 rounded up (45 -> 23).
        this.minRadius = ((imWidth * 24 / 80));
        if ((imWidth * 24 % 80 >= 40))
            this.minRadius += 1;
        this.maxRadius = (imWidth / 2);
        if ((imWidth % 2 > 0))
            this.maxRadius += 1;

        // Phase 0 moves +8 for 23 ticks, phase 1 holds for 10 and phase 2 moves -8 for 23. From
        // -389, phase 0 reaches -389 + 184 = -205, and phase 2 brings it back to -389.
        phaseDelays[0] = 8;
        phaseDelays[1] = 23;
        phaseDelays[2] = 0;
        phaseDelays[3] = 10;
        phaseDelays[4] = -8;
        phaseDelays[5] = 23;
        resetPhase();
    }

    /**
     * Picks the set-0 frame from height, marks changed screen areas dirty, and loads or drops the
     * marker images.
     */
    public void updateState() {
        int row;
        if (this.spriteSet == 0) {
            // targetY carries 8 fraction bits, so bottom << 6 is a quarter of the field height and
            // row is the quarter the ball is in. For bottom 200 and y = 120 px: 30720 / 12800 = 2.
            row = this.targetY / ((world.getBottom() << 6));
            if (row < 0)
                row = 0;
            if (row > 3)
                row = 3;
            this.frame = (row << 8);
        }
        // Only whole frame indices are compared, so fractional frame steps cause no repaint.
        if ((this.targetX != this.prevX) || (this.targetY != this.prevY) || (this.frame >> 8 != this.shownFrame >> 8) || (this.shownSet != this.spriteSet)|| (this.scoreFrame != this.prevScoreFrame)) {
            // Both the new and the old rectangles are marked, so the ball is erased where it was
            // drawn before.
            markDirtyRect(this.targetX, this.targetY, this.spriteSet, this.frame,this.scoreFrame);
            markDirtyRect(this.prevX, this.prevY, this.shownSet, this.shownFrame,this.prevScoreFrame);
            this.prevX = this.targetX;
            this.prevY = this.targetY;
            this.shownFrame = this.frame;
            this.shownSet = this.spriteSet;
            this.prevScoreFrame = this.scoreFrame;
        }

        if (isOnScreen()){
          // The digits show each alien's stress at load time and are not reloaded while the marker
          // stays up.
          if (markerLeft == null){
            AlienSprite[] aliens = world.getAliens();
            int lives0 = aliens[0].getStress();
            int lives1 = aliens[1].getStress();

            markerLeft = Assets.loadImage("marcadorbase");
            markerRight = Assets.transform(markerLeft, Sprite.TRANS_MIRROR);
            leftDigit = Assets.loadImage("num0"+lives0);
            rightDigit = Assets.loadImage("num0"+lives1);
          }
          world.setMarkerHeight(markerRight.getHeight());
        }else{
          if (leftDigit != null){
            leftDigit = null;
            rightDigit = null;
            markerLeft = null;
            markerRight = null;
          }
        }
    }

    /**
     * Computes the same placement that paint uses and adds a one-pixel margin. When a score number
     * shows, the area grows upward by the number's height and right by its width, since the number
     * is drawn at the ball's right edge above it.
     */
    private void markDirtyRect(int x, int y, int set, int frame, int scoreFrame) {
        this.world.project(x, y);

        Image image = this.sprites[set][frame >> 8];
        int yOffset = this.baseLift + heightOffset(set, frame >> 8);


        int width = image.getWidth() + 1;
        int height = image.getHeight() + 1;
        int top = this.world.getScreenY() - yOffset;
        int left = this.world.getScreenX() - (width >> 1);
        if (scoreFrame>-1){
            top -= this.numberImages[scoreFrame>> 8].getHeight();
            height += this.numberImages[scoreFrame>> 8].getHeight();
            width += this.numberImages[scoreFrame >> 8].getWidth();
        }

        this.world.repaintArea(left, top, width, height);
    }

    /**
     * The ball is drawn top-centred at the projected x, raised by heightDiff. The score number is
     * drawn with its bottom-left corner at the sprite's right half-width.
     */
    public void paint(Graphics g) {
        int heightDiff = 0;
        if (active){
            world.project(this.targetX, this.targetY);

          heightDiff = this.baseLift + heightOffset(this.spriteSet, this.frame >> 8);
          if (scoreFrame>-1)
            g.drawImage(this.numberImages[scoreFrame >> 8], this.world.getScreenX()+(this.sprites[this.spriteSet][(this.frame >> 8)].getWidth()>>1), this.world.getScreenY() - heightDiff, Graphics.BOTTOM | Graphics.LEFT);
          g.drawImage(this.sprites[this.spriteSet][(this.frame >> 8)], this.world.getScreenX(), this.world.getScreenY() - heightDiff, Graphics.TOP | Graphics.HCENTER);
        }

        if (isOnScreen()) {
            // The two markers are mirrored around the canvas centre.
            world.project(markerX << 8, world.getBottom() << 7);
            g.drawImage(markerRight, world.getScreenX(),  world.getScreenY(), Graphics.VCENTER | Graphics.LEFT);
            g.drawImage(markerLeft, world.getCanvas().getWidth()-world.getScreenX(),  world.getScreenY(), Graphics.VCENTER | Graphics.RIGHT);
            // Places each digit at the marker's width less a scaled 54 px from the marker's outer
            // edge.
            int deltaNum = markerRight.getWidth()-world.getCanvas().scale(54);
            g.drawImage(leftDigit, world.getScreenX()+deltaNum,  world.getScreenY(), Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(rightDigit, world.getCanvas().getWidth()-world.getScreenX()-deltaNum, world.getScreenY(), Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Returns how much taller this frame is than set-0 frame 2. Subtracting it in paint keeps the
     * bottom of every frame at screenY - baseLift + the height of that frame 2.
     */
    private int heightOffset(int set, int frame) {
        return this.sprites[set][frame].getHeight() - this.sprites[0][2].getHeight();
    }

    /**
     * Serves from the given alien's serve point, shifted in x by -1000 plus Assets.random(1000) in
     * 1/256 px. The ball starts in set 1 with no speed and the marker hidden.
     */
    public void spawn(AlienSprite aliens) {
        this.targetX = (aliens.getServeX(this) << 8);
        this.targetY = (aliens.getServeY(this) << 8);
        this.targetX += (-1000 + Assets.random(1000));
        this.originX = 0;
        this.originY = 0;
        this.power = 0;
        this.frame = 0;
        this.spriteSet = 1;
        this.state = 0;
        this.active = true;
        this.explodeTimer = 0;
        this.scoreFrame = -1;
        resetPhase();
    }

    public void updateMovement() {
        AlienSprite[] aliens = world.getAliens();
        if (state == 3) return;

        // Allows no margin past the top or bottom unless |originY| is over 64, in which case it
        // allows 4 * minRadius.
        int maxAllowed = 0;
        if (Math.abs(originY)>64)
            maxAllowed = this.minRadius * 4;
        if ((getPixelY() < this.world.getTop() - maxAllowed) || (getPixelY() > this.world.getBottom() + maxAllowed)) {
            deactivate();
            state = 3;
            int side = 0;
            // Side 0 is used when the ball is above the top and side 1 otherwise.
            if (getPixelY()<world.getTop())
                side = 0;
            else
                side=1;
            aliens[1].resetTimers();
            // The side whose end the ball crossed takes the stress; markerX -389 makes isOnScreen
            // true and starts the marker.
            aliens[side].addStress();
            phaseTimer = phaseDelays[1];
            phase = 0;
            markerX = -389;
        } else {
            int maxReach = this.maxRadius * 2;
            // Leaving sideways by more than 2*maxRadius respawns the ball from the owner's
            // opponent.
            if ((getPixelX() < this.world.getLeft() - maxReach) || (getPixelX() > this.world.getRight() + maxReach))
                spawn(world.getOpponent(owner));
        }
    }

    /**
     * Does nothing while phase is -1. Otherwise it moves the marker and advances to the next phase
     * when that phase's duration runs out.
     */
    private void stepPhase() {
        if (phase < 0) return;

        markerX += (phaseDelays[(phase<<1)] * world.getFrameTicks());
        // Caps the marker at -205, the point phase 0 reaches exactly in 23 ticks.
        if (markerX > -205) markerX = -205;
        phaseTimer -= world.getFrameTicks();
        if (phaseTimer > 0)
            return;
        phase += 1;
        // After phase 2, phase becomes 3 and 6 >= 6 ends the sequence.
        if ((phase<<1) >= phaseDelays.length) {
            resetPhase();
            // restart
            AlienSprite[] aliens = world.getAliens();
            if ((aliens[0].getStress() < 5) && (aliens[1].getStress() < 5)) {
                int i = 0;
                // getPixelY reads targetY here because resetPhase has just hidden the marker, so a
                // ball that left past the top serves from alien 1.
                if (getPixelY()<world.getTop())
                    i = 1;
                spawn(aliens[i]);
            }
        } else {
            phaseTimer = phaseDelays[(phase<<1)+1];
        }
    }

    public void resetPhase() {
        phase = -1;
        phaseTimer = -1;
        markerX = -390;
    }

// update ball physics
    public void tick(Collision[] colliders) {
      // The marker phases advance even while the ball is inactive or exploding.
      stepPhase();
      // During the explosion countdown nothing moves; on tick 21 the ball respawns.
      if (explodeTimer > 0) {
        explodeTimer += 1;
        if (explodeTimer > 20)
          spawn(world.getOpponent(owner));
        return;
      }

      if (!active)
        return;

      // The previous target becomes posX and posY, so getVelocityX and getVelocityY report the
      // last step.
      posX = targetX;
      posY = targetY;
      targetX += this.originX;
      targetY += this.originY;

      checkCollisions(colliders);

      frame += frameStep[this.spriteSet];
      // When set 2 or 3 finishes, the ball deactivates and starts the explosion countdown; when
      // set 1 finishes, it simply goes to set 0.
      if (this.frame >> 8 >= this.sprites[this.spriteSet].length) {
        if (this.spriteSet > 1) {
          deactivate();

          explodeTimer = 1;
        }
        frame = 0;
        spriteSet = 0;

      }
      // scoreFrame starts at 16 and grows 16 per tick, so 16 + 16n >= 768 ends the three numbers
      // after 47 ticks and switches to the explosion.
      if (this.scoreFrame > 0){
          scoreFrame += 16;
          if (this.scoreFrame >> 8 >= this.numberImages.length) {
              scoreFrame = -1;
              spriteSet = 3;
              frame = 0;
              // set full stop
              power = 0;
              originX = 0;
              originY = 0;
          }
      }
      checkDisappear();
      if (power > 1){
          // Example with power 3000: decrement = 1023 - 6 = 1017, so newPower = 3000 * 1017 >> 10
          // = 2979.
          int decrement = 1023-drag * power / 6000;
          int newPower = (power * decrement) >> 10;
          if (newPower<1){
              power = 0;
              originX = 0;
              originY = 0;
          }else{
              // Scales both components by the same ratio, so the direction is kept.
              originX = originX * newPower / power;
              originY = originY * newPower / power;
              power = newPower;
          }
      }
    }

    /**
     * Fires only in set 0 with |originY| below 70, with the ball in the neutral zone now and 10
     * steps ahead, and with no explosion or score showing. The count reaches -10 on the tenth such
     * tick in a row, and then either a score display or the vanishing set is chosen.
     */
    private void checkDisappear(){
        if ((this.spriteSet == 0) && (Math.abs(this.originY) < 70) && this.world.isInNeutralZone(this.targetY) && this.world.isInNeutralZone(this.targetY + this.originY * 10) && (this.explodeTimer == 0) && (this.scoreFrame==-1)) {
            this.disappearCount -= 1;
            if (this.disappearCount>-10)
                return;
            Log.debug("disappearing, dy = "+Math.abs(originY));
            // randomly change
            if (Assets.random(2)==1){
                this.scoreFrame = 16;
            }else{
                // disappearance (static)
                this.spriteSet = 2;
                this.frame = 0;
                // set full stop
                power = 0;
                originX = 0;
                originY = 0;
            }
        } else {
            this.disappearCount = 0;
        }
    }

    /**
     * Each hit restarts the scan at index 0, because j = -1 is followed by j++. The collider just
     * hit is skipped and the loop stops after 10 hits. collide returns -1 for no hit.
     */
    public void checkCollisions(Collision[] colliders) {
        if (this.spriteSet == 2) return;

        int nHits = 0;
        Collision last = null;
        int i = -1;
        boolean paddleCollision = false;
        for (int j = 0; j < colliders.length; j++) {
            if ((this != colliders[j]) && (last != colliders[j])) {
                i = colliders[j].collide(this, last);
                // Records whether any collider checked blocks the ball, whether or not it hit.
                if (colliders[j].blocksOther(this))
                    paddleCollision = true;
                if (i > -1) {
                    nHits += 1;
                    if (nHits > 10) {
                        Log.debug("infinite checkCollision loop:" + nHits);
                        break;
                    }
                    last = colliders[j];
                    j = -1;
                }
            }
        }
        // normal fly
        if ((power < 110) && (!paddleCollision))
            for (int j = 0; (j < colliders.length) && (!colliders[j].canCollideWith(this)); j++) {
            }
    }

    /**
     * Reverses the horizontal direction.
     */
    public void mirrorVelocity() {
        this.originX = (-this.originX);
        // Later changeSpeed calls scale relative to this magnitude.
        nominalSpeed = power;
    }

    /**
     * Sets the vertical speed and recomputes power as the length of the velocity vector.
     */
    public void push(int dy) {
        this.originY = dy;
        this.power = Assets.sqrt(this.originX * this.originX + this.originY * this.originY);
        if ((Math.abs(this.originX) > 6000) || (Math.abs(this.originY) > 6000))
            Log.debug("calc error");
    }

    /**
     * A zero vector returns 0 and leaves the velocity unchanged; otherwise the velocity is set
     * with its length as the nominal speed.
     */
    public int deflect(int dx, int dy) {
        if ((dx == 0) && (dy == 0)) return 0;
        int i = Assets.sqrt(dx * dx + dy * dy);
        deflect(dx, dy, i);
        return i;
    }

    public void deflect(int dx, int dy, int length) {
        // Kept at 1 or more because changeSpeed divides by it.
        if (length < 1)
            length = 1;
        this.nominalSpeed = length;
        this.originX = dx;
        this.originY = dy;
    }

    /**
     * Changes power, rescales the velocity to it, optionally moves the ball forward, sets posX and
     * posY behind the target, and then pushes the ball back inside the walls unless it is in goal
     * range.
     */
    public void changeSpeed(int direction, int offset) {
    // direction > 0 to speed up
    // direction < 0 to speed down
    // offset - translated distance

    power += direction;

    // A power below 1 stops the ball entirely.
    if (power <1){
      power = 0;
      originX = 0;
      originY = 0;
      return;
      }

    if (power>6000)
      power = 6000;

    if (nominalSpeed==0)
      Log.debug("tempVNominal == 0");
    else{
      originX = originX * power / nominalSpeed;
      originY = originY * power / nominalSpeed;
    }

    int correctionX = 0;
    int correctionY = 0;
    // Moves the target along the direction of travel by offset, capped at power. Example: velocity
    // (300, 400), power 500, offset 100 gives a correction of (60, 80).
    if (offset>0){
      if (offset > power)
        offset = power;
      correctionX = originX*offset / power;
      correctionY = originY*offset / power;
      targetX += correctionX;
      targetY += correctionY;
    }

    // arx and ary are the correction plus one pixel along the direction, so posX and posY sit a
    // full step plus that distance behind the target.
    int arx = (correctionX + originX*256 / power);
    int ary = (correctionY + originY*256 / power);
    posX = targetX - originX - arx;
    posY = targetY - originY - ary;

    int minx = (this.maxRadius << 8);
    // Shift binds looser than minus, so this is (right - maxRadius) << 8.
    int maxx = (this.world.getRight() - this.maxRadius << 8);
    int miny = (this.world.getTop() + this.minRadius << 8);
    int maxy = (this.world.getBottom() - this.minRadius << 8);
    if (this.world.isInGoalRange(this.targetX >> 8))
      return;
    // Only one wall is corrected per call, tested in the order left, right, top, bottom. The ball
    // is moved so posX lands one unit inside the limit.
    if ((this.originX <= 0) && (this.targetX < minx) && (this.posX < minx)) {
      int i = minx - this.posX + 1;
      this.targetX += i;
      this.posX += i;
    } else if ((this.originX >= 0) && (this.targetX > maxx) && (this.posX > maxx)) {
      int i = maxx - this.posX - 1;
      this.targetX += i;
      this.posX += i;
    } else if ((this.originY <= 0) && (this.targetY < miny) && (this.posY < miny)) {
      Log.debug("disc going out of top");
      int i = miny - this.posY + 1;
      this.targetY += i;
      this.posY += i;
    } else if ((this.originY >= 0) && (this.targetY > maxy) && (this.posY > maxy)) {
      Log.debug("disc going out of bottom");
      int i = maxy - this.posY - 1;
      this.targetY += i;
      this.posY += i;
    }
  }

  public int writeState(byte[] buffer, int offset)
  {
    // Six shorts: x in px or -99 when inactive, network y, set<<8 with a low byte readState
    // ignores, frame, scoreFrame, markerX.
    if (!active)
      offset = Assets.writeShort(buffer, -99, offset);
    else
      offset = Assets.writeShort(buffer, this.targetX >> 8, offset);
    offset = Assets.writeShort(buffer, this.world.toNetworkY(this.targetY >> 8), offset);
    offset =  Assets.writeShort(buffer, this.spriteSet << 8 | 0x63, offset);
    offset = Assets.writeShort(buffer, this.frame, offset);
    offset = Assets.writeShort(buffer, this.scoreFrame, offset);
    offset = Assets.writeShort(buffer, this.markerX, offset);
    return offset;
  }

  /**
   * Reads six shorts from offset in writeState's order and returns offset + 6.
   */
  public int readState(short[] values, int offset)
  {
    if (values[offset] == -99) {
      // The one-unit nudge makes targetX differ from prevX, so updateState repaints the area the
      // ball left.
      this.targetX += 1;
      active = false;
    } else {
      active = true;
      setPosition(values[offset], values[(offset + 1)]);
    }

    int set = values[(offset + 2)] >> 8 & 0xFF;
    // Unknown sets are ignored. Set 0 keeps its own frame, because updateState derives that frame
    // from height.
    if (set < this.sprites.length) {
      this.spriteSet = set;
      if (this.spriteSet != 0)
        this.frame = values[(offset + 3)];
    }
    if ((this.frame < 0) || (this.frame >> 8 >= this.sprites[this.spriteSet].length))
      this.frame = 0;
    int score = values[(offset + 4)];
    // A negative value such as -1 shifts to -1, so it passes this check and stays as sent.
    if ((score >> 8) >= this.numberImages.length)
      score = -1;
    scoreFrame = score;
    markerX = values[(offset + 5)];
    return offset + 6;
  }

  public void setPosition(int x, int y) {
    this.targetX = (x << 8);
    this.targetY = (y << 8);
  }

  public int collide(Ball other, Collision collider) { return -1; }

  public boolean canCollideWith(Ball other) {
    return false;
  }

  public void onHit() {
  }

  public int getVelocityX() { return this.targetX - this.posX; }

  public int getVelocityY() {
    return this.targetY - this.posY;
  }

  /**
   * Extrapolates linearly with the current per-tick velocity, in fixed point.
   */
  public int predictY(int steps) {
    return this.targetY + this.originY * steps;
  }

  public int predictX(int steps) {
    return this.targetX + this.originX * steps;
  }

  public void hitBy(AlienSprite alien) {
    this.owner = alien;
  }

  public boolean blocksOther(Ball other) {
    return false;
  }

  /**
   * Also swaps the two margins, because changeSpeed uses maxRadius for x and minRadius for y.
   */
  public void swapAxes() {
    int i = this.targetX;
    this.targetX = this.targetY;
    this.targetY = i;

    i = this.posX;
    this.posX = this.posY;
    this.posY = i;

    i = this.originX;
    this.originX = this.originY;
    this.originY = i;

    i = this.minRadius;
    this.minRadius = this.maxRadius;
    this.maxRadius = i;
  }

  public boolean isOnScreen()
  {
    // resetPhase puts markerX at exactly -390, which hides the marker.
    return (this.markerX > -390);
  }

  /**
   * The ball counts as active while it is in play or while its marker is shown.
   */
  public boolean isActive()
  {
    return (this.active) || (isOnScreen());
  }

  public boolean isInPlay(){
    return active;
  }


  /**
   * Reports the bottom edge while the marker shows and the ball's own pixel y otherwise.
   */
  public int getPixelY()
  {
    if (isOnScreen())
      return this.world.getBottom();
    return this.targetY >> 8;
  }
}
