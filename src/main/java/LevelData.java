/*
 * Animates and draws sprite frames from shared static tables and, in the same objects, simulates
 * racers and track items on a looping course made of segments. Animation state (frame, frameStep,
 * frameTicks) indexes frameStarts, frameIds, frameDurations and frameOffsets by sheetIndex, and
 * drawing walks the parts listed in partRanges and partCoords through either a SpriteSheet or an
 * Image. Track position is a section, a segment and an offset from 0 to 1023, plus a sideways
 * lateral value; step() turns key input into steering and throttle, updateAi does the same for
 * rivals, and both feed simulate(), which moves the actor through advanceDistance() and
 * checkBounds(). collidesWith(), scanEvents() and updateFall() then resolve contacts, track
 * objects and crashes, while one static slot (schedule, advanceTimer, scheduleHit) plays a single
 * priority-ordered overlay animation. The draw routines read screenX, screenY and screenScale, so
 * toScreen must run before draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelData {
   /**
    * Per sheet, four shorts per image region; loadPartBox reads width and height from entries 2
    * and 3, and the Image path of the draw methods reads the region rectangle from all four.
    */
   static short[][] partSizes;
   /**
    * Per sheet, parts stored four shorts each: the part id in the low byte, then the y offset, the
    * x offset and the orientation bits, in the order the draw loops read them.
    */
   static short[][] partCoords;
   /**
    * Per sheet, the start index into partCoords of each drawable frame; frame n owns the entries
    * from partRanges[n] up to partRanges[n+1], so the table holds one more entry than there are
    * frames.
    */
   static short[][] partRanges;
   static byte[][] frameIds;
   /**
    * Per sheet, the first step of each animation in frameIds, frameDurations and frameOffsets; an
    * animation's length is the next start minus its own, and a length of 0 makes applyFrame change
    * nothing but the position.
    */
   static short[][] frameStarts;
   /**
    * Ticks each step is shown, read as unsigned; a step whose duration is 0 switches looping off
    * in advanceFrame, so the animation finishes after that step.
    */
   static byte[][] frameDurations;
   /**
    * Two signed bytes per animation step, x then y, added to the draw position.
    */
   static byte[][] frameOffsets;
   /**
    * Row of the static tables this sprite uses; -1 makes applyFrame and advanceFrame skip all
    * animation work.
    */
   int sheetIndex;
   public int frame;
   int frameStep;
   int frameId;
   /**
    * advanceFrame calls left before the current step ends.
    */
   int frameTicks;
   byte offsetX;
   byte offsetY;
   public boolean looping = true;
   /**
    * When a one-shot animation finishes, decides whether looping is switched back on for the next
    * animation.
    */
   public boolean canLoop = true;
   public boolean finished = false;
   /**
    * Bit 0 mirrors part offsets horizontally and bit 1 vertically; each also toggles the matching
    * orientation bit of every part.
    */
   public int flip;
   /**
    * Bit 0 hides the sprite in drawSprite.
    */
   public int flags = 0;
   /**
    * Item action in progress, set by triggerAction and returned to -1 once its effect animation
    * ends.
    */
   int action = -1;
   /**
    * World position used by drawSprite, which subtracts the camera unless told to draw in screen
    * space; stored as shorts, so values beyond the short range wrap.
    */
   public short posX;
   public short posY;
   boolean usesSheet;
   boolean usesImage;
   SpriteSheet sheet;
   Image image;
   /**
    * Chooses the draw routine in draw() and many branches of the race logic: 1 updates the shared
    * track, camera and item state, 5 uses the fixed item hit box and item effects in collidesWith,
    * and 7 reports overlap without pushing; the plain-sprite constructor sets -1.
    */
   int kind;
   boolean active;
   int index;
   /**
    * Twelve tuning values copied by copyFrom: entries 0 and 1 divide the steering and
    * straightening rates in simulate, 6 plus or minus lean give the left and right half widths, 9
    * the body length, and 10 and 11 the stretch used when drawing a leaning or crashed body.
    */
   short[] stats;
   /**
    * Rate at which velocity closes on targetVelocity; friction is the fixed slowdown applied
    * instead when targetVelocity is 0.
    */
   int speed;
   int friction;
   /**
    * Target velocity for each state value; states at or beyond its length make step() aim for 0.
    */
   int[] moveTable;
   /**
    * Ascending velocity thresholds; step() moves the static hitIndex up or down one entry at a
    * time to follow velocity.
    */
   int[] jumpTable;
   /**
    * Index into moveTable; setStance sets 2 or 3, and those values also draw the flame and change
    * how edges slow the actor.
    */
   int state;
   /**
    * Forward speed in fixed point; simulate turns it into track distance as velocity*dt/4096/40.
    */
   int velocity;
   int targetVelocity;
   /**
    * Change produced by the last speed blend or friction step, used by step() to spot velocity
    * crossing a multiple of 2048.
    */
   int velocityStep;
   /**
    * Track distance moved in the last simulate call, used by collidesWith as forward motion.
    */
   int moveDelta;
   /**
    * Body roll, held within ±190; tiltTarget follows it, and GameCanvas.dialogIndex follows
    * tiltTarget through smoothCamera.
    */
   int tilt;
   int tiltTarget;
   /**
    * For racers the steering magnitude; scanEvents stores the spawn segment here for track items,
    * and collidesWith stores the negated gap for kind 5.
    */
   int maxSpeed;
   /**
    * Sideways speed, held within ±2000 while steering in simulate; steer() kicks it and simulate
    * adds it into lateral.
    */
   int pitch;
   /**
    * Lean from -2 to 2, chosen in step() with hysteresis; it also changes which stats half width
    * applies on each side.
    */
   int lean;
   /**
    * Body frame chosen in step(): 4 is centred, 0 to 3 lean one way and 5 to 8 the other, 9 is
    * idle and 10 is set while using an item.
    */
   int pose = 4;
   int prevPose;
   /**
    * Last pose sent to the sprites by drawBody, so their animations restart only when the pose
    * changes.
    */
   int shownPose = 3;
   int prevLean;
   /**
    * Segment within the lap, from 0 to GameCanvas.header[18]-1; offset is the position inside it,
    * 0 to 1023.
    */
   int segment;
   int prevSegment;
   /**
    * Sideways position, kept within ±GameCanvas.header[8] by step() and compared with leftBound
    * and rightBound.
    */
   int lateral;
   int prevLateral;
   int offset;
   int prevOffset;
   /**
    * Height above the road; 0 means on the ground, and many branches treat any other value as
    * airborne.
    */
   int airTime;
   int peakAir;
   /**
    * Lap counter, raised each time segment wraps past the last one; gap() uses only the sign of a
    * section difference.
    */
   int section;
   int prevSection;
   int screenX;
   int screenY;
   int screenScale;
   /**
    * Road height index of the segment reached in the last simulate call; collidesWith overwrites
    * it with a lateral difference for kind 5.
    */
   int lateralDelta;
   /**
    * Item type of a track item, copied from the track by scanEvents and switched on by
    * collidesWith.
    */
   int pendingKind;
   /**
    * Vertical speed in units of 4096; gravity removes dt*2200 from it per simulate call while
    * airborne.
    */
   int jumpForce;
   boolean landed;
   /**
    * 0 on the road, 1 partly past an edge, 2 wholly past it; edgeSide gives the edge, 1 left and 2
    * right.
    */
   int edgeState;
   int edgeSide;
   /**
    * While set, simulate skips throttle and steering, and think() retires most track items.
    */
   boolean hitLocked;
   /**
    * Countdown of a crash or knock: steer() sets 1638 for a knock and 12288 for a crash, and
    * drawAimed picks the crash frames from it.
    */
   int fallTimer;
   boolean grounded;
   int steerTarget = 0;
   int aiMode = 0;
   /**
    * Random vertical jitter of the drawn figure, refreshed by tickTimer whenever bobTimer runs
    * out.
    */
   static int bobOffset;
   static int bobTimer;
   static int cooldown;
   /**
    * Speed taken off the velocity used for distance and drift while the kind-1 actor is above
    * 261688.
    */
   static int recoil;
   /**
    * Index into jumpTable that follows velocity.
    */
   static int hitIndex;
   /**
    * Single overlay slot shared by all actors: a cursorSprite animation index, its elapsed time
    * and length, whether it loops, and its priority, where the lower number wins.
    */
   static int scheduledTarget;
   static int scheduleElapsed;
   static int scheduleDuration;
   static boolean scheduleLoop;
   static int schedulePriority;
   /**
    * Effect started when lean reaches ±2, and the time since it started.
    */
   static int pendingEffect;
   static int effectElapsed;
   /**
    * Per-actor rows; entry 2 ranks actors in pickTarget and indexes dropTable in updateAi, and
    * saveAim copies entry 1 into entry 0.
    */
   static int[][] attackTable;
   int aimOffset = 0;
   int team = 0;
   int aimWidth = 0;
   int comboStep = 0;
   int comboTimer = 0;
   int targetIndex = 0;
   boolean attackFlag = false;
   /**
    * True while a dodge runs; dodgeStart records the absolute segment where it began so step() can
    * end it seven segments later.
    */
   static boolean dodging = false;
   static int dodgeStart = 0;
   /**
    * Sideways drift from the road curve computed in simulate, also used by steer() and
    * collidesWith when comparing pitch.
    */
   static int bounce;
   /**
    * Steering input of the last step() call before it becomes ±4061, read by updateRoll.
    */
   static int lastSteer;
   static int score;
   static int spin;
   static int flyTimer;
   /**
    * Timed status code; the value also gives its length in seconds, measured from statusStart.
    */
   int statusTimer = 0;
   long statusStart = 0L;
   /**
    * Attack queued by pickAttack for a rival, or the attack decoded from the selected item for the
    * key-driven actor; -1 means none.
    */
   int pendingAttack = -1;
   /**
    * Remaining guard strength from a guard action; hits subtract from it, and guardKind is the
    * overlay frame drawn for it.
    */
   int guardTime = 0;
   int guardKind = 0;
   /**
    * Guard strength granted by guard actions.
    */
   static int baseDuration = 40;
   boolean turnLeft = false;
   boolean turnRight = false;
   boolean holdAim = false;
   int aiTimer = 0;
   int aiPhase = 0;
   int lastSegment = -1;
   boolean hitActive = false;
   /**
    * Ten counters that resetHits sets back to zero.
    */
   static int[] hitCounts = new int[10];
   boolean swapFlag = false;
   int targetId = 0;
   int targetSlot = 0;
   static int difficulty = 0;
   int hitPower = 0;
   int pushTimer = 0;
   static boolean flashing = false;
   static int lastTarget = -1;
   /**
    * Per-actor marker flags: 1 makes drawShadow draw the target marker, -1 hides it.
    */
   static int[] targetHit = new int[]{-1, -1, -1, -1, -1};
   /**
    * Hop animation after a hit: stunTimer counts a delay and then the phase against stunMax,
    * stunPower sets the height, stunFrames counts frames, and stunBlocked selects the smaller hop.
    */
   int stunTimer = 0;
   int stunPower = 5;
   int stunMax = 50;
   boolean stunned = false;
   int stunFrames = 0;
   boolean stunBlocked = false;
   /**
    * Ages of up to ten spark effects; 0 marks a free slot, and drawSparks advances each used one.
    */
   static int[] sparks = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Ages of up to six floating damage numbers; 0 marks a free slot.
    */
   int[] damageFloats = new int[]{0, 0, 0, 0, 0, 0};
   int spriteBase = 0;
   int lifeBegin;
   int carStyle;
   int motionState;
   int backgroundColor;
   /**
    * When set, the draw methods clip to clipRect instead of each part's own rectangle.
    */
   boolean clipEnabled = false;
   int[] clipRect = new int[4];
   /**
    * Hit points; damage and crashes test it against 0.
    */
   int life = 200;
   int blinkCount = 0;
   int lastAi = 0;
   int targetSlotIdx = 0;
   int lastDist = 0;
   /**
    * Segment where a rival stops after passing the last section, chosen once at random; 0 means
    * not chosen yet.
    */
   int nextAiFrame;
   int aimCounter = 0;
   int hitType = 0;

   public LevelData() {
   }

   /**
    * Builds a plain animated sprite on a sheet: kind -1, no moveTable, and the starting animation
    * applied only when defaultFrame is 0 or more.
    */
   public LevelData(int type, int index, int defaultFrame, SpriteSheet sheet, boolean looping) {
      this.kind = -1;
      this.sheetIndex = index;
      if (defaultFrame >= 0) {
         this.setFrame(defaultFrame);
      }

      this.looping = looping;
      this.loadSheet(sheet);
   }

   /**
    * Builds an actor sprite; a positive type also gets the four-entry moveTable that reset() and
    * copyFrom() index, so actors built with type 0 or below cannot be passed to them.
    */
   public LevelData(int type, int resBase, int index, int defaultFrame, SpriteSheet sheet, boolean looping) {
      this.kind = (byte)type;
      if (type > 0) {
         this.moveTable = new int[4];
      }

      this.sheetIndex = index;
      if (defaultFrame >= 0) {
         this.setFrame(defaultFrame);
      }

      this.looping = looping;
      this.loadSheet(sheet);
   }

   /**
    * Makes the draw methods take part sizes from the SpriteSheet rather than from an Image.
    */
   private void loadSheet(SpriteSheet sheet) {
      this.usesSheet = true;
      this.usesImage = false;
      this.sheet = sheet;
   }

   /**
    * Drops the tables and the sheet so they can be collected; the object then needs copyFrom and a
    * sheet before it can be simulated or drawn again.
    */
   final void release() {
      this.moveTable = null;
      this.stats = null;
      this.sheet = null;
      System.gc();
   }

   /**
    * Resets this actor to the track start, then copies other's tuning; both need moveTable,
    * jumpTable and stats, and this moveTable must already hold four entries. jumpTable and stats
    * become fresh arrays, so later changes to other do not reach this actor.
    */
   final void copyFrom(LevelData other) {
      this.reset(0, 0, 0, 0);
      this.friction = other.friction;
      this.speed = other.speed;

      for(int i = 0; i < 4; ++i) {
         this.moveTable[i] = other.moveTable[i];
      }

      this.jumpTable = new int[other.jumpTable.length];

      for(int i = 0; i < other.jumpTable.length; ++i) {
         this.jumpTable[i] = other.jumpTable[i];
      }

      this.stats = new short[12];

      for(int i = 0; i < 12; ++i) {
         this.stats[i] = other.stats[i];
      }

      this.maxSpeed = other.maxSpeed;
   }

   /**
    * Moves the actor along the track by amount, carrying whole segments of 1024 into segment and
    * section in either direction, and holds tilt, tiltTarget and GameCanvas.dialogIndex within
    * ±190.
    */
   private void advanceDistance(int amount) {
      int d = GameCanvas.curveTable[this.segment] * amount / 1024 * 0 << 12;
      if (this.offset + amount < 1024) {
         this.tilt += d;
         this.tiltTarget += d;
         GameCanvas.dialogIndex += d;
      } else {
         int total = amount;
         int firstPart = 1024 - this.offset;
         int first = GameCanvas.curveTable[this.segment] * firstPart / 1024 * 0;
         this.tilt += first;
         this.tiltTarget += first;
         GameCanvas.dialogIndex += first;
         int rest = total - firstPart;
         int seg = this.segment;

         for(; rest > 1024; rest -= 1024) {
            if (++seg == 200) {
               seg = 0;
            }

            int step = GameCanvas.curveTable[seg] * 0;
            this.tilt += step;
            this.tiltTarget += step;
            GameCanvas.dialogIndex += step;
         }

         if (rest > 0) {
            if (++seg == 200) {
               seg = 0;
            }

            int step = GameCanvas.curveTable[seg] * rest / 1024 * 0;
            this.tilt += step;
            this.tiltTarget += step;
            GameCanvas.dialogIndex += step;
         }
      }

      if (this.tilt > 190) {
         this.tilt = 190;
      } else if (this.tilt < -190) {
         this.tilt = -190;
      }

      if (this.tiltTarget > 190) {
         this.tiltTarget = 190;
      } else if (this.tiltTarget < -190) {
         this.tiltTarget = -190;
      }

      if (GameCanvas.dialogIndex > 190) {
         GameCanvas.dialogIndex = 190;
      } else if (GameCanvas.dialogIndex < -190) {
         GameCanvas.dialogIndex = -190;
      }

      // Carry example: offset 1000 plus amount 100 gives 1100, so offset becomes 76 and segment
      // rises by one; reaching header[18] wraps segment to 0 and adds a lap.
      this.offset += amount;
      while(this.offset >= 1024) {
         // Only the kind-1 actor keeps GameCanvas.curveBase and posV as running sums of the curve
         // and height of every segment it crosses, so they stay in step with its position.
         if (this.kind == 1) {
            GameCanvas.curveBase += GameCanvas.curveTable[this.segment];
            GameCanvas.posV += GameCanvas.heightTable[this.segment];
         }

         this.offset -= 1024;
         ++this.segment;
         if (this.segment == GameCanvas.header[18]) {
            ++this.section;
            this.segment = 0;
         }
      }

      // Negative amounts, as from collision push-back and scanEvents, walk back the same way,
      // wrapping to the last segment and taking a lap off section.
      while(this.offset < 0) {
         if (this.kind == 1) {
            GameCanvas.curveBase -= GameCanvas.curveTable[this.segment];
            GameCanvas.posV -= GameCanvas.heightTable[this.segment];
         }

         this.offset += 1024;
         --this.segment;
         if (this.segment < 0) {
            this.segment = GameCanvas.header[18] - 1;
            --this.section;
         }
      }
   }

   /**
    * Places the actor at section, seg, off, moves it amount further and clears all motion; prev
    * fields are copied after the move, so the first swept collision test sees no motion. Reads
    * moveTable for state 1, so moveTable must exist.
    */
   final void reset(int section, int seg, int off, int amount) {
      this.lateral = 200;
      this.prevLateral = this.lateral;
      this.tilt = 0;
      this.section = section;
      this.segment = seg;
      this.offset = off;
      this.advanceDistance(amount);
      this.prevSection = this.section;
      this.prevOffset = this.offset;
      this.prevSegment = this.segment;
      this.airTime = 0;
      this.jumpForce = 0;
      this.lateralDelta = 0;
      this.pendingKind = 0;
      this.velocity = 0;
      this.velocityStep = 0;
      this.moveDelta = 0;
      this.state = 1;
      this.targetVelocity = this.moveTable[this.state];
      this.hitLocked = false;
      this.fallTimer = 0;
      this.grounded = false;
      this.pitch = 0;
      this.lean = 0;
      this.pose = 9;
      this.prevLean = this.lean;
      this.prevPose = this.pose;
      this.index = -1;
      // Only the kind-1 actor restarts the shared bob timer and takes index 2.
      if (this.kind == 1) {
         bobOffset = 0;
         bobTimer = 1228;
         this.index = 2;
      }

      this.edgeState = 0;
   }

   final void setClipRect(int x, int y, int w, int h) {
      this.clipEnabled = true;
      this.clipRect[0] = x;
      this.clipRect[1] = y;
      this.clipRect[2] = w;
      this.clipRect[3] = h;
   }

   /**
    * Restores the full 240 by 320 screen as the clip.
    */
   final void clearClipRect() {
      this.clipEnabled = false;
      this.clipRect[0] = 0;
      this.clipRect[1] = 0;
      this.clipRect[2] = 240;
      this.clipRect[3] = 320;
   }

   /**
    * Starts animation frame at its first step, keeping the current position.
    */
   public final void setFrame(int frame) {
      this.applyFrame(frame, 0, this.posX, this.posY);
   }

   /**
    * Shows step of animation frame at (x, y); step wraps by the animation length, so step 7 of a
    * three-step animation shows step 1. It reloads frame id, ticks and offsets and clears
    * finished, so a finished animation restarts. The position is stored even when the animation is
    * empty.
    */
   private void applyFrame(int frame, int step, int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
      if (this.sheetIndex != -1) {
         short start = frameStarts[this.sheetIndex][frame];
         int length;
         if ((length = frameStarts[this.sheetIndex][frame + 1] - start) == 0) {
            return;
         }

         int current = step % length;
         this.frameId = frameIds[this.sheetIndex][start + current] & 255;
         this.frameTicks = frameDurations[this.sheetIndex][start + current] & 255;
         this.offsetX = frameOffsets[this.sheetIndex][start + current << 1];
         this.offsetY = frameOffsets[this.sheetIndex][(start + current << 1) + 1];
         this.frameStep = current;
         this.frame = frame;
         this.finished = false;
      }
   }

   public final void setPosition(int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
   }

   /**
    * Same as gapTo, but between the positions both actors had before their last move.
    */
   private int prevGapTo(LevelData other) {
      return gap(this.prevSection, this.prevSegment, this.prevOffset, other.prevSection, other.prevSegment, other.prevOffset);
   }

   /**
    * Reacts to a knock or a crash: 1 and 2 push pitch to at least 50 in opposite directions after
    * adding bounce, 0 starts a crash, 4 only locks control, and other values push the kind-1 actor
    * like 2. Every direction sets hitLocked, so simulate ignores throttle and steering until
    * updateFall clears it.
    */
   private void steer(int direction) {
      this.hitLocked = true;
      this.grounded = false;
      if (direction == 1) {
         if (this.kind == 1) {
            // With bounce 20 and pitch 10 the sum 30 is below 50, so pitch becomes 30 and the sum
            // reaches 50; a larger existing push is kept.
            if (this.pitch + bounce < 50) {
               this.pitch = 50 - bounce;
            }

            // Queues knock overlay 7 for 819 time units, a fifth of 4096, at priority 10 and
            // shakes the screen.
            schedule(7, 819, false, 10);
            GameCanvas.startShake(1638, 1, 0, 2);
         } else {
            if (this.pitch + bounce < 50) {
               this.pitch = 50 - bounce;
            }

            this.lean = -1;
         }

         this.fallTimer = 1638;
      } else if (direction == 2) {
         if (this.kind == 1) {
            if (this.pitch + bounce > -50) {
               this.pitch = -50 - bounce;
            }

            schedule(8, 819, false, 10);
            GameCanvas.startShake(1638, 1, 0, 2);
         } else {
            if (this.pitch + bounce > -50) {
               this.pitch = -50 - bounce;
            }

            this.lean = 1;
         }

         this.fallTimer = 1638;
      } else if (direction == 0) {
         this.grounded = true; // the crash that updateFall and drawPlayerFrame play out
         // The crash lasts 12288 time units, three times 4096; drawAimed, drawPlayerFrame and
         // updateFall count down from here.
         this.fallTimer = 12288;
         // Points pitch back across the centre line in proportion to lateral: lateral 600 gives
         // -(1200*4096)/12288 = -400.
         this.pitch = (-(this.lateral * 2) << 12) / this.fallTimer;
         // A crash on the ground also throws the actor up with a random vertical speed; an actor
         // already in the air keeps its own.
         if (this.airTime == 0) {
            this.jumpForce = GameCanvas.randomRange(600, 1000) << 12;
            this.airTime = 1;
         }

         // The kind-1 actor loses any boost stage and shakes the screen; other kinds start a
         // screen fade.
         if (this.kind == 1) {
            this.state = 1;
            GameCanvas.cameraBlend = 6144;
            flyTimer = 0;
            GameCanvas.startShake(1638, 0, 1, 4);
         } else {
            GameCanvas.startFade();
         }
      } else if (direction != 4) {
         if (this.kind == 1) {
            if (this.pitch + bounce > -50) {
               this.pitch = -50 - bounce;
            }

            schedule(15, 819, false, 10);
            GameCanvas.startShake(1638, 1, 0, 2);
         }

         this.fallTimer = 1638;
      }
   }

   public final void tick() {
      this.advanceFrame();
   }

   /**
    * Draws the queued overlay at (x, y), its step taken from how much of its duration has passed.
    */
   private static void scheduleHit(int x, int y) {
      if (scheduledTarget >= 0) {
         attachTo(GameCanvas.cursorSprite, scheduledTarget, x, y, scheduleElapsed, scheduleDuration);
      }
   }

   /**
    * Queues an overlay animation when the slot is empty or the new priority number is lower; an
    * occupied slot is not replaced at equal priority, so schedule(16, 6144, false, 0) overrides a
    * priority-10 entry but a second priority-10 request is dropped. Elapsed time restarts at 0.
    */
   static void schedule(int target, int duration, boolean loop, int priority) {
      if (scheduledTarget == -1 || schedulePriority > priority) {
         scheduledTarget = target;
         scheduleElapsed = 0;
         scheduleDuration = duration;
         scheduleLoop = loop;
         schedulePriority = priority;
      }
   }

   /**
    * Shows step current*steps/max of animation index on target at (x, y) and draws it at once;
    * returns true when the step reached the end and was clamped. With 5 steps and max 4096,
    * current 3000 gives step 3, while current 5000 gives 6, clamped to 4 with true returned. A
    * null target draws nothing.
    */
   private static boolean attachTo(LevelData target, int index, int x, int y, int current, int max) {
      boolean atEnd = false;
      if (null == target) {
         return false;
      } else {
         int steps = target.frameLength(index);
         int step;
         if ((step = current * steps / max) > steps - 1) {
            step = steps - 1;
            atEnd = true;
         }

         target.setFrame(index);
         target.applyFrame(index, step, x, y);
         target.draw(GameCanvas.graphics);
         return atEnd;
      }
   }

   /**
    * Advances the overlay slot by dt; a looping entry wraps its elapsed time, and a one-shot entry
    * empties the slot once elapsed passes duration.
    */
   static void advanceTimer(int dt) {
      if (scheduledTarget >= 0) {
         scheduleElapsed += dt;
         if (scheduleElapsed > scheduleDuration) {
            if (scheduleLoop) {
               scheduleElapsed -= scheduleDuration;
            } else {
               clearSchedule();
            }
         }
      }

   }

   /**
    * One physics step of dt, where 4096 is one unit: saves the previous position, updates velocity
    * and pitch unless hitLocked, adds curve drift and steering to lateral, moves along the track,
    * handles take-off and landing, and finally sets edgeState. steerInput is a target pitch;
    * applyCurve adds the road-curve drift.
    */
   private void simulate(int dt, int steerInput, boolean applyCurve) {
      // The prev snapshot must come first: collidesWith and scanEvents compare it with the new
      // position to test the whole path moved this step.
      this.prevLateral = this.lateral;
      this.prevOffset = this.offset;
      this.prevSegment = this.segment;
      this.prevSection = this.section;
      int prevVel = this.velocity;
      if (!this.hitLocked) {
         if (this.targetVelocity == 0) {
            // No throttle: friction scaled by dt slows the actor, stopping at 0.
            this.velocityStep = -(this.friction * dt >> 12);
            this.velocity += this.velocityStep;
            if (this.velocity < 0) {
               this.velocity = 0;
            }
         } else {
            int spd = this.speed;
            this.velocityStep = this.velocity;
            // Closes a fraction of the gap to targetVelocity: dt*speed/4096 clamped to 0..4096, so
            // speed 2048 with dt 1024 gives 512, an eighth of the gap. The extra 2000*dt/4096
            // below is added after velocityStep is taken, so velocityStep counts only the blend.
            this.velocity += Math.min(Math.max(dt * spd >> 12, 0), 4096) * (this.targetVelocity - this.velocity) >> 12;
            this.velocityStep = this.velocity - this.velocityStep;
            this.velocity += 2000 * dt >> 12;
         }

         if (steerInput == 0) {
            int decay;
            // With no steering, pitch decays toward 0 by dt*(maxSpeed + |tiltTarget|*15)/stats[1]
            // and snaps to 0 when that step would overshoot; stats[1] must not be 0.
            if (Math.abs(decay = dt * (this.maxSpeed + Math.abs(this.tiltTarget) * 15) / this.stats[1]) >= Math.abs(this.pitch)) {
               this.pitch = 0;
            } else if (this.pitch < 0) {
               this.pitch += decay;
            } else if (this.pitch > 0) {
               this.pitch -= decay;
            }
         } else {
            // Steering moves pitch toward steerInput, helped by body roll unless dodging; a step
            // that rounds to 0 becomes 1 or -1 by the sign of steerInput, and airborne steering
            // moves twice as fast. stats[0] must not be 0.
            int step = dt * (steerInput - this.pitch + (dodging ? 0 : this.tiltTarget * 15)) / this.stats[0];
            if (this.pitch != steerInput && step == 0) {
               step = steerInput >= 0 ? 1 : -1;
            }

            if (this.airTime != 0) {
               step <<= 1;
            }

            this.pitch += step;
            if (this.pitch > 2000) {
               this.pitch = 2000;
            } else if (this.pitch < -2000) {
               this.pitch = -2000;
            }
         }
      }

      // Above 261688 the kind-1 actor gives up half the excess, rounded up: prevVel 300000 leaves
      // an excess of 38312 and recoil 19156. It uses velocity from before this step's change.
      if (this.kind == 1) {
         if (prevVel > 261688) {
            recoil = prevVel - 261688 - (prevVel - 261688 >> 1);
         } else {
            recoil = 0;
         }
      }

      int effectiveVel = prevVel - recoil;
      // Curve drift grows with speed and with the current segment's curve, and is kept in bounce
      // for steer() and collidesWith.
      if (applyCurve) {
         int curve = (GameCanvas.curveTable[this.segment] << 12) / 91;
         int bounceAmt = 1100 * ((effectiveVel << 12) / 91022) >> 12;
         int drift = bounceAmt * curve >> 12;
         this.lateral += drift * dt >> 12;
         bounce = drift;
      }

      if (this.velocity != 0) {
         // Sideways step from roll (tilt*4/14) plus pitch scaled by dt; it is scaled by 4/6, or
         // doubled for steering inputs of 100000 or more in size, such as updateAi's turn command.
         int pitchSum = (this.tilt << 2) / 14 + (this.pitch * dt >> 12);
         int lateralStep;
         if (steerInput < 100000 && steerInput > -100000) {
            lateralStep = (pitchSum << 2) / 6;
         } else {
            lateralStep = pitchSum << 1;
         }

         if (this.airTime == 0) {
            // During a dodge the kind-1 actor cancels curve drift, moves at half the pitch rate,
            // and slides ±1500*dt/8192 toward the side it is rolled to, in place of the normal
            // step.
            if (this.kind == 1 && dodging) {
               this.lateral -= bounce * dt >> 12;
               this.lateral += this.pitch * dt >> 13;
               this.lateral += (this.tilt < 0 ? -1500 : 1500) * dt >> 13;
            } else {
               this.lateral += lateralStep;
            }
         } else {
            // In the air only half the pitch moves the actor sideways.
            this.lateral += (this.pitch >> 1) * dt >> 12;
         }
      }

      // Distance uses the recoil-reduced speed: effectiveVel 40960 with dt 4096 moves 1024,
      // exactly one segment.
      this.moveDelta = (effectiveVel * dt >> 12) / 40;
      // A drop of more than 22 between the old and new segment height launches the actor:
      // jumpForce comes from the old slope times moveDelta over dt, so dt must not be 0, and the
      // starting height is lowered by the new slope over the offset into the new segment.
      int segHeight = GameCanvas.heightTable[this.segment];
      this.advanceDistance(this.moveDelta);
      this.lateralDelta = GameCanvas.heightTable[this.segment];
      this.landed = false;
      if (this.airTime == 0) {
         if (segHeight - this.lateralDelta > 22) {
            this.jumpForce = GameCanvas.sineTable[512 - segHeight & 2047] * this.moveDelta / dt;
            this.airTime = (this.jumpForce >> 12) * dt >> 12;
            this.airTime -= GameCanvas.sineTable[512 - this.lateralDelta & 2047] * this.offset >> 12;
            this.peakAir = this.airTime;
         }
      } else {
         // In the air height grows with jumpForce and shrinks as the road under the actor rises;
         // peakAir keeps the highest point for the landing shake.
         this.airTime += (this.jumpForce >> 12) * dt >> 12;
         this.airTime -= GameCanvas.sineTable[512 - this.lateralDelta & 2047] * this.moveDelta >> 12;
         if (this.airTime > this.peakAir) {
            this.peakAir = this.airTime;
         }

         // Gravity; the 4915200 below is 1200*4096, so only landings faster than 1200 bounce.
         this.jumpForce -= dt * 2200;
         if (this.airTime <= 0) {
            this.landed = true;
            // A crashing actor still moving bounces back with a quarter of its vertical speed;
            // otherwise a fast landing on a segment of height 0 bounces with a third; any other
            // landing ends vertical motion.
            if (this.grounded && this.velocity > 0 && this.jumpForce < -4915200) {
               this.jumpForce = -this.jumpForce / 4;
               this.airTime = 1;
            } else if (this.jumpForce < -4915200 && this.lateralDelta == 0) {
               this.jumpForce = -(this.jumpForce / 3);
               this.airTime = 1;
            } else {
               this.jumpForce = 0;
               this.airTime = 0;
            }
         }
      }

      this.checkBounds();
   }

   /**
    * Toggles a temporary speed change: the first call sets speed from value, the next restores the
    * speed of the current GameCanvas.speedLevels entry, and each call queues overlay 14. step()
    * makes the restoring call once velocity reaches its target.
    */
   private void setMode(int value, boolean currentFlag) {
      if (!this.swapFlag) {
         this.swapFlag = true;
         this.speed = GameCanvas.scaleValue(value, 8);
      } else {
         this.swapFlag = false;
         this.speed = GameCanvas.scaleValue(GameCanvas.speedLevels[GameCanvas.lastCursorY], 8);
      }

      schedule(14, 4096, false, 10);
   }

   /**
    * Left road edge: 100 inside -header[8], moved in by GameCanvas.pitch for each lane counted in
    * bits 2-3 of the segment's kind; header[8] 1200, pitch 300 and a count of 1 give -800.
    * rightBound mirrors this with bits 4-5.
    */
   private int leftBound() {
      int i = GameCanvas.kinds[this.segment] >> 2 & 3;
      return -GameCanvas.header[8] + 100 + i * GameCanvas.pitch;
   }

   private int rightBound() {
      int i = GameCanvas.kinds[this.segment] >> 4 & 3;
      return GameCanvas.header[8] - 100 - i * GameCanvas.pitch;
   }

   /**
    * Enters boost stage mode, spending 1024 of GameCanvas.mapHeight, with a flyTimer of 14336, a
    * camera blend and a shake that is stronger for stage 3; eventFlags bit 524288 is the same bit
    * refillStamina raises when mapHeight changes.
    */
   private void setStance(int mode) {
      this.state = mode;
      GameCanvas.cameraBlend = 6144;
      if (this.state == 2) {
         GameCanvas.startShake(6144, 0, 1, 2);
      } else {
         GameCanvas.startShake(6144, 0, 1, 3);
      }

      flyTimer = 14336;
      GameCanvas.mapHeight -= 1024;
      GameCanvas.eventFlags |= 524288;
   }

   /**
    * Compares the body's edges with the road bounds; leaning picks different half widths for each
    * side through stats[6+lean] and stats[6-lean]. The right test runs after the left, so a body
    * past both bounds reports edgeSide 2.
    */
   private void checkBounds() {
      this.edgeState = 0;
      int left = this.lateral - this.stats[6 + this.lean];
      int right = this.lateral + this.stats[6 - this.lean];
      int bound = this.leftBound();
      if (left < bound) {
         this.edgeSide = 1;
         if (right < bound) {
            this.edgeState = 2;
         } else {
            this.edgeState = 1;
         }
      }

      int rBound = this.rightBound();
      if (right > rBound) {
         this.edgeSide = 2;
         if (left > rBound) {
            this.edgeState = 2;
            return;
         }

         this.edgeState = 1;
      }

   }

   /**
    * Empties the overlay slot; priority 100 lets any normal request claim it next.
    */
   static void clearSchedule() {
      scheduledTarget = -1;
      scheduleElapsed = 0;
      schedulePriority = 100;
   }

   /**
    * Per-frame update for a passive track object: records its position as the previous one, so
    * swept tests see it standing still, and retires it once more than 1024, one segment, behind
    * GameCanvas.playerCar. Items of pendingKind 9 and 24 to 26 stay active after a hit; any other
    * hit item is retired at once.
    */
   final void think() {
      if (!this.active) {
         return;
      }

      if (this.pendingKind != 9 && this.pendingKind != 24 && this.pendingKind != 25 && this.pendingKind != 26) {
         if (this.hitLocked) {
            this.active = false;
            return;
         }

         this.prevOffset = this.offset;
         this.prevSegment = this.segment;
         this.prevLateral = this.lateral;
         this.prevSection = this.section;
         this.pitch = 0;
         if (this.gapTo(GameCanvas.playerCar) < -1024) {
            this.active = false;
         }

         return;
      }

      this.prevOffset = this.offset;
      this.prevSegment = this.segment;
      this.prevLateral = this.lateral;
      this.prevSection = this.section;
      this.pitch = 0;
      if (this.gapTo(GameCanvas.playerCar) < -1024) {
         this.active = false;
      }

   }

   static void resetHits() {
      for(int i = 0; i < 10; ++i) {
         hitCounts[i] = 0;
      }

   }

   /**
    * Signed track distance from other to this, positive when this is ahead.
    */
   private int gapTo(LevelData other) {
      return gap(this.section, this.segment, this.offset, other.section, other.segment, other.offset);
   }

   /**
    * Distance a minus b in track units. Only the sign of the section difference counts, so
    * positions more than a lap apart read as one lap apart. With header[18] 200, a at section 1,
    * segment 3, offset 100 and b at section 0, segment 198, offset 900 give ((200 + 3 - 198) <<
    * 10) + 100 - 900 = 4320.
    */
   private static int gap(int aSection, int aSegment, int aOffset, int bSection, int bSegment, int bOffset) {
      int sign = aSection - bSection > 0 ? 1 : (aSection - bSection == 0 ? 0 : -1);
      return ((sign * GameCanvas.header[18] + (aSegment - bSegment)) << 10) + aOffset - bOffset;
   }

   /**
    * Absolute distance from the start: (section*header[18] + segment)*1024 + offset.
    */
   private static int cellIndex(int section, int segment, int offset) {
      return (section * GameCanvas.header[18] + segment << 10) + offset;
   }

   /**
    * Key-driven update for one frame of dt: reads keys and the item menu, updates statuses, boost
    * and targets, picks targetVelocity, runs simulate, then applies falls, edge slowdowns, lean
    * and pose, landing effects, hitIndex, camera smoothing and timers. During a battle it only
    * coasts without steering and returns.
    */
   final void step(int dt) {
      this.prevLean = this.lean;
      this.prevPose = this.pose;
      this.lastDist = cellIndex(this.section, this.segment, this.offset);
      advanceTimer(dt);
      if (cooldown > 0) {
         cooldown -= dt;
      }

      // While a battle runs the actor coasts at moveTable[0], is held inside the road, and has
      // crash, knock and overlay state cleared.
      if (GameCanvas.battleActive) {
         this.state = 0;
         this.targetVelocity = this.moveTable[this.state];
         if (this.lateral >= GameCanvas.header[8]) {
            this.lateral = GameCanvas.header[8];
         } else if (this.lateral <= -GameCanvas.header[8]) {
            this.lateral = -GameCanvas.header[8];
         }

         this.fallTimer = 0;
         this.grounded = false;
         this.hitLocked = false;
         this.pitch = 0;
         pendingEffect = -1;
         this.simulate(dt, 0, false);
         this.lean = 0;
         this.pose = 9;
         clearSchedule();
         GameCanvas.eventFlags |= 65536;
         return;
      }

      boolean onGround = this.airTime == 0;
      // On the ground steering starts at 0 and comes only from keys; in the air it carries the
      // current pitch plus a sixteenth of it scaled by dt.
      int steerInput = onGround ? 0 : this.pitch + ((this.pitch >> 4) * dt >> 12);
      boolean firePressed = false;
      if (GameCanvas.keyStates[5] == 1) {
         firePressed = true;
      }

      // The tutorial script may veto fire.
      if (GameCanvas.tutorialMode) {
         firePressed = this.updateGuard(firePressed);
      }

      // The status code doubles as its length in seconds; when status 2 ends, state returns to 1
      // and setMode toggles the speed change.
      if (this.statusTimer > 0) {
         boolean wasSlowed = false;
         if (this.statusTimer == 2) {
            wasSlowed = true;
         }

         this.statusTimer = System.currentTimeMillis() - GameCanvas.startTime - this.statusStart > (long)(this.statusTimer * 1000) ? 0 : this.statusTimer;
         if (wasSlowed && this.statusTimer == 0) {
            this.state = 1;
            this.setMode(280, this.swapFlag);
         }
      }

      if (this.statusTimer <= 0) {
         GameCanvas.startTime = 0L;
      }

      // Controls are read only while not crashed. Keys 3/4 and 7/8 steer by maxSpeed, status 5
      // swaps the directions, and 7/8 start a dodge when the body is already rolled past -119 or
      // 118 the same way.
      if (!this.grounded) {
         if (GameCanvas.keyStates[3] > 0) {
            if (this.statusTimer == 5) {
               steerInput = this.maxSpeed;
            } else {
               steerInput = -this.maxSpeed;
            }

            dodging = false;
         } else if (GameCanvas.keyStates[4] > 0) {
            if (this.statusTimer == 5) {
               steerInput = -this.maxSpeed;
            } else {
               steerInput = this.maxSpeed;
            }

            dodging = false;
         } else if (GameCanvas.keyStates[7] > 0) {
            if (this.statusTimer == 5) {
               steerInput = this.maxSpeed;
            } else {
               steerInput = -this.maxSpeed;
            }

            if (this.tilt < -119) {
               dodging = true;
               dodgeStart = this.section * GameCanvas.header[18] + this.segment;
            }
         } else if (GameCanvas.keyStates[8] > 0) {
            if (this.statusTimer == 5) {
               steerInput = -this.maxSpeed;
            } else {
               steerInput = this.maxSpeed;
            }

            if (this.tilt > 118) {
               dodging = true;
               dodgeStart = this.section * GameCanvas.header[18] + this.segment;
            }
         }

         // Key 2 negative selects state 1 and positive selects state 0 outside the tutorial,
         // ending a boost; key 1 cycles menuIndex through filled item slots, wrapping to 0 at the
         // end or at the first empty slot.
         if (GameCanvas.keyStates[2] < 0) {
            this.state = 1;
         } else if (GameCanvas.keyStates[2] > 0) {
            if (!GameCanvas.tutorialMode && this.state != 0) {
               if (this.state > 1) {
                  flyTimer = 0;
               }

               this.state = 0;
               GameCanvas.cameraBlend = 6144;
            }
         } else if (GameCanvas.isKeyDown(1)) {
            if (GameCanvas.menuIndex >= 0) {
               GameCanvas.distance |= 2097152;
               ++GameCanvas.menuIndex;
               if (GameCanvas.menuIndex == GameCanvas.flagArray.length) {
                  GameCanvas.menuIndex = 0;
               } else if (!GameCanvas.flagArray[GameCanvas.menuIndex]) {
                  GameCanvas.menuIndex = 0;
               }
            }
         } else if (!GameCanvas.bonusFlag) {
            // Fire while any item is held uses the selected slot: item codes are the attack number
            // plus 8, as pickAttack stores them, and each attack plays its own effect frame on
            // GameCanvas.leftPanel.
            boolean hasItem = false;

            for(int i = 0; i < GameCanvas.flagArray.length; ++i) {
               if (GameCanvas.flagArray[i]) {
                  hasItem = true;
                  break;
               }
            }

            if (firePressed && hasItem) {
               GameCanvas.distance |= 1048576;
               this.pendingAttack = GameCanvas.itemLevels[GameCanvas.menuIndex] - 8;
               switch(this.pendingAttack) {
                  case 0:
                     this.triggerAction(0, 18, GameCanvas.leftPanel);
                     break;
                  case 1:
                     this.triggerAction(1, 13, GameCanvas.leftPanel);
                     break;
                  case 2:
                  default:
                     break;
                  case 3:
                     this.triggerAction(3, 6, GameCanvas.leftPanel);
                     break;
                  case 4:
                     this.triggerAction(4, 1, GameCanvas.leftPanel);
                     break;
                  case 5:
                     this.triggerAction(5, 11, GameCanvas.leftPanel);
                     break;
                  case 6:
                     this.triggerAction(6, 10, GameCanvas.leftPanel);
                     break;
                  case 7:
                     this.triggerAction(7, 10, GameCanvas.leftPanel);
                     break;
                  case 8:
                     this.triggerAction(8, 3, GameCanvas.leftPanel);
                     break;
                  case 9:
                     this.triggerAction(9, 9, GameCanvas.leftPanel);
                     break;
                  case 10:
                     this.triggerAction(10, 12, GameCanvas.leftPanel);
               }

               // After use the menu points at slot 0 if it still holds an item, otherwise at -1
               // with every level cleared.
               GameCanvas.menuIndex = !GameCanvas.flagArray[0] ? -1 : 0;
               if (GameCanvas.menuIndex == -1) {
                  for(int i = 0; i < GameCanvas.itemLevels.length; ++i) {
                     GameCanvas.itemLevels[i] = 0;
                  }
               }

               if (GameCanvas.gameMode == 4 && (this.pendingAttack == 3 || this.pendingAttack == 7 || this.pendingAttack == 9 || this.pendingAttack == 10)) {
                  ++GameCanvas.bonusCount;
               }

               ++GameCanvas.elapsedMax;
               GameCanvas.clearKeys();
               // Tutorial steps 7, 10 and 12 set the next script point 13, 16 or 20 segments
               // ahead, counting 200 segments per section as updateGuard does.
               if (GameCanvas.tutorialMode && (GameCanvas.countC == 7 || GameCanvas.countC == 10 || GameCanvas.countC == 12)) {
                  int lead = 13;
                  if (GameCanvas.countC == 10) {
                     lead = 16;
                  } else if (GameCanvas.countC == 12) {
                     lead = 20;
                  }

                  GameCanvas.netRetries = this.section * 200 + this.segment + lead;
                  GameCanvas.netPort = 2;
               }
            }
         }

         // Boost meter: with at least 1024 stored, a state below 2 goes to stage 2 and stage 2
         // goes to stage 3.
         this.updateTargetMarkers();
         if (GameCanvas.mapHeight >= 1024) {
            if (this.state < 2) {
               this.setStance(2);
            } else if (this.state == 2) {
               this.setStance(3);
            }
         }

         // Status 3 blocks steering; status 2 drops the actor to state 0 while it moves.
         if (this.statusTimer == 3) {
            steerInput = 0;
         } else if (this.statusTimer == 2 && this.velocity != 0) {
            this.state = 0;
         }

         if (this.velocity == 0 && this.state == 0 && !GameCanvas.battleActive) {
            this.state = 1;
         }

         // The item action ends when the leftPanel animation finishes or reaches frame 10 or 11,
         // restoring pose 4 and clearing every actor's turnRight and holdAim.
         if (this.action != -1 && (GameCanvas.leftPanel.finished || GameCanvas.leftPanel.frame == 10 || GameCanvas.leftPanel.frame == 11)) {
            GameCanvas.alertGroups.clearClipRect();
            this.action = -1;
            this.pose = 4;
            if (this.attackFlag) {
               this.comboStep = 0;
            }

            this.attackFlag = false;

            for(int i = 0; i < GameCanvas.actorCount; ++i) {
               GameCanvas.actors[i].turnRight = false;
               GameCanvas.actors[i].holdAim = false;
            }
         }

         this.updateCombo();
         // A dodge ends after seven segments or when state 0 is selected.
         if (this.section * GameCanvas.header[18] + this.segment - dodgeStart > 7 || this.state == 0) {
            dodging = false;
         }
      }

      // Roll is frozen while dodging at full tilt of ±190.
      if (!dodging || Math.abs(this.tilt) != 190) {
         this.updateRoll(dt);
      }

      // During combo step 2 the boost ends once this actor is no more than 500 behind its target,
      // dealing 20 plus the unit bonus; otherwise flyTimer runs down. When it is spent, a full
      // 1024 of meter is taken if stored, or any state other than 0 falls back to 1.
      if (flyTimer > 0) {
         int bonus = GameCanvas.enemyHealth[GameCanvas.currentStats[GameCanvas.activeUnit][0]];
         if (GameCanvas.playerCar.comboStep == 2) {
            LevelData target = GameCanvas.actors[this.targetIndex];
            if (gap(this.section, this.segment, this.offset, target.prevSection, target.prevSegment, target.prevOffset) > -500) {
               flyTimer = 0;
               this.state = 1;
               this.attackFlag = true;
               this.applyHit(this.targetIndex, 20 + bonus, 3, 36);
               GameCanvas.reloadDelay += 20 + bonus;
            }
         } else {
            flyTimer -= dt;
         }
      } else if (GameCanvas.mapHeight >= 1024) {
         GameCanvas.mapHeight -= 1024;
         GameCanvas.eventFlags |= 524288;
      } else {
         if (this.state != 0) {
            this.state = 1;
         }

         GameCanvas.cameraBlend = 6144;
      }

      // On the ground the target is the state's table speed; in the air the current velocity is
      // kept.
      if (this.state < this.moveTable.length) {
         this.targetVelocity = onGround ? this.moveTable[this.state] : this.velocity;
      } else {
         this.targetVelocity = 0;
      }

      // Over an edge on the ground, boost stages lose a quarter of their target and other states
      // aim for seven eighths of their table speed.
      if (this.edgeState != 0 && this.state != 0 && onGround) {
         if (this.state >= 2) {
            this.targetVelocity = this.targetVelocity * 3 >> 2;
         } else {
            this.targetVelocity = this.moveTable[this.state] * 7 >> 3;
         }
      }

      // Once the temporary speed change reaches its target, setMode restores the normal speed.
      if (this.swapFlag && this.velocity >= this.targetVelocity) {
         this.setMode(0, this.swapFlag);
      }

      // Queues overlay 14 while trying to move from a standstill.
      if (this.state > 0 && this.velocity == 0) {
         schedule(14, 4096, false, 10);
      }

      // Saved before it is replaced by ±4061, so updateRoll sees the raw input.
      lastSteer = steerInput;
      if (GameCanvas.playerCar.comboStep != 2 && steerInput != 0) {
         steerInput = steerInput > 0 ? 4061 : -4061;
      }

      // Curve drift is applied only on the ground and not during a crash.
      this.simulate(dt, steerInput, onGround && !this.grounded);
      boolean settled = this.airTime == 0;
      // Fully off the road on a side whose lanes are closed (kind bits 2-3 / 4-5) there is no
      // ground: the kart falls (crash, then respawn).
      if (!this.grounded && settled && this.edgeState == 2 && (GameCanvas.kinds[this.segment] >> (this.edgeSide == 1 ? 2 : 4) & 3) != 0) {
         this.steer(0);
      }
      // Outside the tutorial, touching an edge on the ground cuts states 0 and 1 to 45511 and
      // queues a rumble overlay: 13 when wholly off the road, or 12 or 11 by side when partly off,
      // which also ends a dodge.
      if (!GameCanvas.tutorialMode && this.velocity > 0 && settled) {
         if (this.edgeState == 2) {
            if (this.state < 2) {
               if (this.edgeState == 1) {
               }

               this.velocity = 45511;
            }

            schedule(13, 2048, false, 10);
         } else if (this.edgeState == 1) {
            if (this.state < 2) {
               if (this.edgeState == 1) {
               }

               this.velocity = 45511;
            }

            schedule(this.edgeSide == 1 ? 12 : 11, 2048, false, 10);
            dodging = false;
         }
      }

      // Nearly stopped in state 0, the body sits in idle pose 9.
      if (this.state == 0 && this.velocity < 28444) {
         this.lean = 0;
         this.pose = 9;
      } else {
         // lean and pose thresholds; the hold values keep the previous state (hysteresis)
         int lateralSpeed = this.pitch;
         // Thresholds scale with maxSpeed in 1/1024ths: with maxSpeed 4096, lean ±1 starts at a
         // pitch of 200 and ±2 at 1400, and each holds until pitch falls below 160 or 1200.
         int leanSmall = this.maxSpeed * 50 >> 10;
         int leanLarge = this.maxSpeed * 350 >> 10;
         int leanSmallHold = this.maxSpeed * 40 >> 10;
         int leanLargeHold = this.maxSpeed * 300 >> 10;
         if (lateralSpeed > -leanLarge && (lateralSpeed > -leanLargeHold || this.prevLean != -2)) {
            if (lateralSpeed < leanLarge && (lateralSpeed < leanLargeHold || this.prevLean != 2)) {
               if (lateralSpeed > -leanSmall && (lateralSpeed > -leanSmallHold || this.prevLean != -1)) {
                  if (lateralSpeed < leanSmall && (lateralSpeed < leanSmallHold || this.prevLean != 1)) {
                     // Inside every threshold lean steps one toward 0 per frame instead of
                     // jumping.
                     if (this.lean > 0) {
                        --this.lean;
                     } else if (this.lean < 0) {
                        ++this.lean;
                     }
                  } else {
                     this.lean = 1;
                  }
               } else {
                  this.lean = -1;
               }
            } else {
               this.lean = 2;
            }
         } else {
            this.lean = -2;
         }

         // Pose uses four bands in the same way, giving poses 0-3 on the negative side and 5-8 on
         // the positive.
         int pose1 = this.maxSpeed * 50 >> 10;
         int pose2 = this.maxSpeed * 170 >> 10;
         int pose3 = this.maxSpeed * 350 >> 10;
         int pose4 = this.maxSpeed * 700 >> 10;
         int pose1Hold = this.maxSpeed * 40 >> 10;
         int pose2Hold = this.maxSpeed * 140 >> 10;
         int pose3Hold = this.maxSpeed * 300 >> 10;
         int pose4Hold = this.maxSpeed * 600 >> 10;
         if (lateralSpeed > -pose4 && (lateralSpeed > -pose4Hold || this.prevPose != 0)) {
            if (lateralSpeed < pose4 && (lateralSpeed < pose4Hold || this.prevPose != 8)) {
               if (lateralSpeed > -pose3 && (lateralSpeed > -pose3Hold || this.prevPose != 1)) {
                  if (lateralSpeed < pose3 && (lateralSpeed < pose3Hold || this.prevPose != 7)) {
                     if (lateralSpeed > -pose2 && (lateralSpeed > -pose2Hold || this.prevPose != 2)) {
                        if (lateralSpeed < pose2 && (lateralSpeed < pose2Hold || this.prevPose != 6)) {
                           if (lateralSpeed > -pose1 && (lateralSpeed > -pose1Hold || this.prevPose != 3)) {
                              if (lateralSpeed < pose1 && (lateralSpeed < pose1Hold || this.prevPose != 5)) {
                                 // In the centre band pose steps one toward 4 each frame, and idle
                                 // pose 9 returns to 4 directly.
                                 if (this.pose > 4 && this.pose < 9) {
                                    --this.pose;
                                 } else if (this.pose < 4) {
                                    ++this.pose;
                                 } else if (this.pose == 9) {
                                    this.pose = 4;
                                 }
                              } else {
                                 this.pose = 5;
                              }
                           } else {
                              this.pose = 3;
                           }
                        } else {
                           this.pose = 6;
                        }
                     } else {
                        this.pose = 2;
                     }
                  } else {
                     this.pose = 7;
                  }
               } else {
                  this.pose = 1;
               }
            } else {
               this.pose = 8;
            }
         } else {
            this.pose = 0;
         }
      }

      // A dodge overrides the pose with 1 or 7 by roll side.
      if (dodging) {
         this.pose = this.tilt < 0 ? 1 : 7;
      }

      // Landing: a crashing actor gets overlay 16 when it stays down or 15 when it bounces;
      // otherwise the shake grows with height, impact = peakAir*4096/300 up to 4096, so peakAir
      // 150 gives 2048, a shake 1638 long with strength 3.
      if (this.landed) {
         if (this.grounded) {
            if (this.airTime == 0) {
               schedule(16, 6144, false, 0);
            } else {
               schedule(15, 2457, false, 1);
            }
         } else {
            int impact;
            if ((impact = (this.peakAir << 12) / 300) > 4096) {
               impact = 4096;
            }

            GameCanvas.startShake(819 + (1638 * impact >> 12), 0, 1, 6 * impact >> 12);
            schedule(6, 2048, false, 10);
         }
      }

      // Raises eventFlags bit 65536 when velocity/2048 differs from its value before this step's
      // blend.
      if (this.velocity << 1 >> 12 != this.velocity - this.velocityStep << 1 >> 12) {
         GameCanvas.eventFlags |= 65536;
      }

      if (this.lateral >= GameCanvas.header[8]) {
         this.lateral = GameCanvas.header[8];
      } else if (this.lateral <= -GameCanvas.header[8]) {
         this.lateral = -GameCanvas.header[8];
      }

      // hitIndex follows velocity one threshold at a time, using the lower neighbour as the way
      // back down; stepping down stops at 1.
      while(hitIndex < this.jumpTable.length - 1 && this.velocity > this.jumpTable[hitIndex]) {
         ++hitIndex;
      }

      while(hitIndex > 1 && this.velocity < this.jumpTable[hitIndex - 1]) {
         --hitIndex;
      }

      GameCanvas.dialogCount = GameCanvas.dialogIndex;
      this.smoothCamera();
      if (this.velocity > 0) {
         // Above 227555 the spin timer runs, wrapping every 4096.
         if (this.velocity > 227555) {
            spin -= dt;
            if (spin < 0) {
               spin += 4096;
            }
         }

         int position;
         int lane;
         // Lane under the actor with floor division for negative positions: position -50 with
         // pitch 300 gives lane -1. Lanes whose layerMask bit is 0 run the score timer; bit
         // layers-1 belongs to lane 0.
         if ((position = this.lateral + GameCanvas.header[8]) < 0) {
            lane = position / GameCanvas.pitch - 1;
         } else {
            lane = position / GameCanvas.pitch;
         }

         if (lane < GameCanvas.layers && lane >= 0 && (GameCanvas.layerMask >> GameCanvas.layers - lane - 1 & 1) == 0) {
            score -= dt;
            if (score < 0) {
               score += 4096;
            }
         }

         this.tickTimer(dt);
      }

      // On the ground a new lean of ±2, or a landing with it, starts effect 11 or 13; leaving ±2
      // or taking off cancels it.
      if (settled) {
         if (this.prevLean != this.lean || this.landed) {
            if (Math.abs(this.lean) == 2) {
               pendingEffect = this.lean < 0 ? 11 : 13;
               effectElapsed = 0;
            } else if (Math.abs(this.prevLean) == 2) {
               pendingEffect = -1;
               if (effectElapsed > 4096) {
               }
            }
         }
      } else if (pendingEffect >= 0) {
         pendingEffect = -1;
      }

      if (pendingEffect >= 0) {
         effectElapsed += dt;
      }

   }

   /**
    * Tutorial script: countC is the current step, and most steps advance through handleKey when
    * the actor reaches a position counted as section*200 + segment, usually the one stored in
    * netRetries. Returns whether fire may still be used; netPort 1 blocks it.
    */
   private boolean updateGuard(boolean allowFire) {
      switch(GameCanvas.countC) {
         case 0:
            if (this.section * 200 + this.segment == 201) {
               GameCanvas.handleKey(100);
            }
            break;
         case 1:
            GameCanvas.handleKey(101);
            break;
         case 2:
            GameCanvas.handleKey(102);
            break;
         case 3:
            GameCanvas.handleKey(103);
            break;
         case 4:
            if (this.section * 200 + this.segment == GameCanvas.netRetries) {
               GameCanvas.handleKey(105);
            }
            break;
         case 5:
            if (this.section * 200 + this.segment == GameCanvas.netRetries + 10) {
               GameCanvas.handleKey(106);
            }
            break;
         case 6:
            if (GameCanvas.netRetries == this.section * 200 + this.segment && GameCanvas.dialog.finished) {
               GameCanvas.handleKey(107);
            }
            break;
         case 7:
            if (GameCanvas.netPort == 1) {
               allowFire = false;
            } else if (GameCanvas.netRetries <= this.section * 200 + this.segment && GameCanvas.keyStates[5] > 0) {
               GameCanvas.handleKey(108);
            }
            break;
         case 8:
            if (this.section * 200 + this.segment == GameCanvas.netRetries + 20) {
               // Step 8 gives item code 13 in the first slot and arms step 9 one segment ahead.
               GameCanvas.itemLevels[0] = 13;
               GameCanvas.countC = 9;
               GameCanvas.netRetries = this.section * 200 + this.segment + 1;
            }
            break;
         case 9:
            if (GameCanvas.netRetries == this.section * 200 + this.segment) {
               GameCanvas.handleKey(110);
            }
            break;
         case 10:
            GameCanvas.netPort = 0;
            if (GameCanvas.netRetries - 1 == this.section * 200 + this.segment) {
               GameCanvas.handleKey(112);
            }
            break;
         case 11:
            if (GameCanvas.netRetries - 1 == this.section * 200 + this.segment) {
               // One segment early, the script loads item codes 11 and 15 into the first two
               // slots.
               GameCanvas.itemLevels[0] = 11;
               GameCanvas.itemLevels[1] = 15;
            } else if (GameCanvas.netRetries == this.section * 200 + this.segment) {
               GameCanvas.handleKey(113);
            }
            break;
         case 12:
            // In step 12, fire while the second slot holds an item and is not selected goes to
            // handleKey(111) instead of using an item.
            if (allowFire && GameCanvas.menuIndex != 1 && GameCanvas.itemLevels[1] != 0) {
               GameCanvas.handleKey(111);
               allowFire = false;
            }

            if (GameCanvas.netRetries - 1 == this.section * 200 + this.segment) {
               GameCanvas.handleKey(114);
            }
            break;
         case 13:
            GameCanvas.handleKey(115);
            break;
         case 14:
            // The last step leaves the tutorial once screen 35 is showing.
            if (GameCanvas.currentScreen == 35) {
               GameCanvas.exitRequest = true;
               GameCanvas.queueState(8, 12);
               GameCanvas.gcCounter = 0;
               GameCanvas.resetState();
               System.gc();
            }
      }

      if (GameCanvas.netPort == 1) {
         allowFire = false;
      }

      return allowFire;
   }

   /**
    * Counts comboTimer down each call while a combo runs, dropping comboStep to 0 when the timer
    * reaches 1.
    */
   private void updateCombo() {
      if (this.comboStep > 0) {
         if (this.comboTimer <= 30 && this.comboTimer % 10 != 0 && this.comboTimer == 1) {
            this.comboStep = 0;
         }

         --this.comboTimer;
      }

   }

   /**
    * Performs item action t with effectFrame on sprite: chooses the enemy and target row, applies
    * the action's effect, sets sprite's animation and queues any message. For the kind-1 actor the
    * used item is first removed from the menu.
    */
   private void triggerAction(int t, int effectFrame, LevelData sprite) {
      int bonus = 0;
      if (t != 1 && t != 6 && this.kind == 1) {
         this.pose = 10;
      }

      if (this.kind == 1) {
         bonus = GameCanvas.enemyHealth[GameCanvas.currentStats[GameCanvas.activeUnit][0]];

         // Removes the used slot by shifting later codes left. With gameTimer 3, menuIndex 0 and
         // levels [11, 13, 0], slot 0 takes 13, slot 1 finds an empty successor and is cleared,
         // giving [13, 0, 0] with only flag 0 set.
         for(int slot = GameCanvas.menuIndex; slot < GameCanvas.gameTimer - 1; ++slot) {
            if (GameCanvas.itemLevels[slot + 1] == 0) {
               GameCanvas.flagArray[slot] = false;
               GameCanvas.itemLevels[slot] = 0;
               break;
            }

            GameCanvas.itemLevels[slot] = GameCanvas.itemLevels[slot + 1];
         }

         GameCanvas.itemLevels[GameCanvas.gameTimer - 1] = 0;
         GameCanvas.flagArray[GameCanvas.gameTimer - 1] = false;
      }

      this.action = t;
      this.targetId = this.chooseEnemy();
      this.targetSlot = this.pickTarget();
      int victim;
      int damage;
      switch(this.action) {
         case 0:
            if (this.kind == 1) {
               GameCanvas.alertGroups.setFrame(11);
            }

            // Action 0 leaves item 11 on the track at the actor's segment and lateral position,
            // which scanEvents spawns as a track item for whoever crosses that segment.
            GameCanvas.itemTypes[this.segment] = 11;
            GameCanvas.objectLateral[this.segment] = (short)this.lateral;
            break;
         case 1:
            // Guard actions set guardTime to baseDuration; action 6 also guards every team-0
            // actor.
            this.guardTime = baseDuration;
            this.guardKind = effectFrame;
            break;
         case 2:
         case 4:
         case 9:
         default:
            break;
         case 3:
            // Attack 3 with no target lands on GameCanvas.playerCar; team-0 targets take a flat
            // 20, others 20 >> difficulty plus the unit bonus, so difficulty 1 halves the base.
            if (this.targetId == -1) {
               this.applyHit(-1, 20, 3, 6);
               playSound(13 + GameCanvas.voiceTable[GameCanvas.activeRacers][this.index]);
               break;
            }

            playSound(this.action);
            if (GameCanvas.actors[this.targetId].team == 0) {
               this.applyHit(this.targetId, 20, 3, 6);
               break;
            }

            if (this.kind != 1 && this.targetId == this.index) {
               System.out.println("\u79fb\u82b1\u63a5\u67281\uff01\uff01\uff01");
               this.targetId = -1;
            }

            this.applyHit(this.targetId, (20 >> difficulty) + bonus, 3, 6);
            break;
         // Action 5 refills the meter for the kind-1 actor; others get status 4 for four seconds.
         case 5:
            if (this.kind == 1) {
               refillStamina();
               break;
            }

            this.statusTimer = 4;
            this.statusStart = System.currentTimeMillis();
            break;
         case 6:
            this.guardTime = baseDuration;
            this.guardKind = effectFrame;

            for(int i = 0; i < GameCanvas.actorCount; ++i) {
               if (GameCanvas.actors[i].team == 0) {
                  GameCanvas.actors[i].guardTime = baseDuration;
                  GameCanvas.actors[i].guardKind = effectFrame;
                  GameCanvas.actors[i].action = t;
                  GameCanvas.actorList[i].setFrame(0);
               }
            }
            break;
         case 7:
            // For rivals, action 7 hits GameCanvas.playerCar only when within 1000 track units
            // either way; for the kind-1 actor it refills the meter.
            if (this.kind != 1) {
               int playerGap = gap(this.section, this.segment, this.offset, GameCanvas.playerCar.prevSection, GameCanvas.playerCar.prevSegment, GameCanvas.playerCar.prevOffset);
               if (playerGap > -1000 && playerGap < 1000) {
                  this.applyHit(-1, 20, 3, 6);
                  playSound(13 + GameCanvas.voiceTable[GameCanvas.activeRacers][this.index]);
               }
               break;
            }

            this.refillDefault();
            break;
         case 8:
            for(int i = 0; i < GameCanvas.actorCount; ++i) {
            }
            break;
         // Attack 10 follows attack 3 but with back frame 13.
         case 10:
            if (this.targetId == -1) {
               this.applyHit(-1, 20, 3, 13);
               playSound(13 + GameCanvas.voiceTable[GameCanvas.activeRacers][this.index]);
               break;
            }

            playSound(this.action);
            if (GameCanvas.actors[this.targetId].team == 0) {
               victim = this.targetId;
               damage = 20;
            } else {
               if (this.kind != 1 && this.targetId == this.index) {
                  System.out.println("\u79fb\u82b1\u63a5\u67282\uff01\uff01\uff01");
                  this.targetId = -1;
               }

               victim = this.targetId;
               damage = (20 >> difficulty) + bonus;
               if (GameCanvas.activeUnit == 5) {
               }
            }

            this.applyHit(victim, damage, 3, 13);
      }

      // Guard actions and attack 10 start the sprite's animation 0; others start the effect frame.
      if (t != 1 && t != 6 && t != 10) {
         sprite.setFrame(effectFrame);
      } else {
         sprite.setFrame(0);
      }

      // Attacks 10, 3 and 9 queue a message: posIndex holds the action, posY the subject and
      // posCount the message kind; a pending knockout message (posCount 4) from a rival is sent
      // unchanged.
      if (this.action == 10 || this.action == 3 || this.action == 9) {
         if (GameCanvas.posCount == 4 && this.kind != 1) {
            GameCanvas.posIndex = this.action;
            GameCanvas.queueText(GameCanvas.posCount);
            return;
         }

         if (this.kind == 1) {
            GameCanvas.posIndex = this.action;
            if (this.action == 7) {
               GameCanvas.posY = this.targetSlot;
            } else {
               GameCanvas.posY = this.targetId;
               if (this.action == 9) {
                  GameCanvas.posY = 15;
               }
            }

            GameCanvas.posCount = 1;
            GameCanvas.queueText(GameCanvas.posCount);
            return;
         }

         if (this.action != 5 && this.action != 0) {
            System.out.println("NPC\u88ab\u6253\u4e86\uff01\uff01\uff01");
            GameCanvas.posIndex = this.action;
            if (this.action == 7 && this.targetSlot == -1) {
               GameCanvas.posCount = 2;
               GameCanvas.posY = this.index;
               GameCanvas.queueText(GameCanvas.posCount);
               return;
            }

            if (this.targetId == -1) {
               System.out.println("\u6211\u88ab\u6253\u4e86\uff01\uff01\uff01");
               GameCanvas.posCount = 2;
               GameCanvas.posY = this.index;
               GameCanvas.queueText(GameCanvas.posCount);
            }
         }
      }

   }

   /**
    * Raises the meter to at least baseScale and raises the matching event flag.
    */
   private static void refillStamina() {
      if (GameCanvas.mapHeight < GameCanvas.baseScale) {
         GameCanvas.mapHeight = GameCanvas.baseScale;
         GameCanvas.eventFlags |= 524288;
      }

   }

   /**
    * Every unit gets the same meter refill.
    */
   private void refillDefault() {
      switch(GameCanvas.activeUnit) {
         case 0:
            refillStamina();
            return;
         case 1:
            refillStamina();
            return;
         default:
            refillStamina();
      }

   }

   /**
    * Picks an attackTable row: in gameMode 1 with more than 7 racers team 1 compares rows 0 and 2
    * and others get 1; otherwise team 1 compares rows 1 and 3, sometimes falling back to 1, and
    * other teams take the largest entry 2 of rows 0, 2 and 4. Ties go to the later row, and team 1
    * gets -1 when bonusTimer is 5 or above both compared entries.
    */
   private int pickTarget() {
      if (GameCanvas.gameMode == 1 && GameCanvas.activeRacers > 7) {
         if (this.team == 1) {
            if (GameCanvas.bonusTimer != 5 && (GameCanvas.bonusTimer <= attackTable[0][2] || GameCanvas.bonusTimer <= attackTable[2][2])) {
               if (attackTable[0][2] > attackTable[2][2]) {
                  return 0;
               } else {
                  return 2;
               }
            } else {
               return -1;
            }
         } else {
            return 1;
         }
      } else if (this.team == 1) {
         if (GameCanvas.bonusTimer != 5 && (GameCanvas.bonusTimer <= attackTable[1][2] || GameCanvas.bonusTimer <= attackTable[3][2])) {
            if (attackTable[1][2] > attackTable[3][2]) {
               return 1;
            } else {
               return 3;
            }
         } else if (GameCanvas.activeRacers == 0 && GameCanvas.randomRange(0, 100) > 60 && GameCanvas.actors[1].life > 0) {
            return 1;
         } else {
            return -1;
         }
      } else if (attackTable[0][2] > attackTable[2][2] && attackTable[0][2] > attackTable[4][2]) {
         return 0;
      } else if (attackTable[2][2] > attackTable[4][2]) {
         return 2;
      } else {
         return 4;
      }
   }

   /**
    * Sets GameCanvas.efaSpriteD's animation: 6 for actions 3 and 7, 13 for action 10; other values
    * do nothing.
    */
   private static void playSound(int sound) {
      switch(sound) {
         case 3:
            GameCanvas.efaSpriteD.setFrame(6);
            return;
         case 7:
            GameCanvas.efaSpriteD.setFrame(6);
            return;
         case 10:
            GameCanvas.efaSpriteD.setFrame(13);
            break;
         default:
            break;
      }

   }

   /**
    * Starts hit effects on a victim: -1 means GameCanvas.playerCar, any other value an index into
    * GameCanvas.actors. Damage builds up in the victim's hitPower, which resolveHit spends against
    * guardTime, and the kind-1 actor's hits also add it to reloadDelay.
    */
   private void applyHit(int victim, int damage, int frontFrame, int backFrame) {
      if (this.kind == 1) {
         GameCanvas.reloadDelay += damage;
      }

      if (victim == -1) {
         GameCanvas.playerCar.hitPower += damage;
         GameCanvas.playerCar.hitActive = true;
         GameCanvas.coinSprite.setFrame(frontFrame);
         GameCanvas.beaconSprites.setFrame(backFrame);

         // Starts one floating number in the first free slot; with all six in use none is added.
         for(int i = 0; i < GameCanvas.playerCar.damageFloats.length; ++i) {
            if (GameCanvas.playerCar.damageFloats[i] == 0) {
               GameCanvas.playerCar.damageFloats[i] = 1;
               return;
            }
         }
      } else {
         // When this actor has no guard and the hit takes a living victim below 0, a knockout
         // message (posCount 4) is queued if the teams differ; any other hit sets the message kind
         // to -1.
         if (this.guardTime <= 0 && GameCanvas.actors[victim].life - damage < 0 && GameCanvas.actors[victim].life > 0) {
            GameCanvas.posY = victim;
            GameCanvas.posX = this.index;
            if (GameCanvas.actors[victim].team != this.team) {
               GameCanvas.posCount = 4;
            } else {
               GameCanvas.posCount = -1;
            }
         } else {
            GameCanvas.posCount = -1;
         }

         GameCanvas.actors[victim].hitActive = true;
         GameCanvas.efaSprites[victim].setFrame(frontFrame);
         if (backFrame == 14) {
            GameCanvas.cardGroups[victim].setFrame(backFrame);
         } else {
            GameCanvas.cardGroups[victim].setFrame(backFrame);
         }

         int playerGap;
         // A victim more than 500 behind or 6500 ahead of GameCanvas.playerCar is not shown being
         // hit; it gets status 2 for two seconds instead and takes no hitPower.
         if ((playerGap = gap(GameCanvas.actors[victim].section, GameCanvas.actors[victim].segment, GameCanvas.actors[victim].offset, GameCanvas.playerCar.prevSection, GameCanvas.playerCar.prevSegment, GameCanvas.playerCar.prevOffset)) < -500 || playerGap > 6500) {
            GameCanvas.actors[victim].statusTimer = 2;
            GameCanvas.actors[victim].statusStart = System.currentTimeMillis();
            GameCanvas.actors[victim].hitActive = false;
            return;
         }

         GameCanvas.actors[victim].hitPower += damage;
      }

   }

   /**
    * Chooses whom an attack hits, returning an actor index or -1 for GameCanvas.playerCar.
    * buttonStates and buttonTimers are scratch copies of each actor's distance ahead, teammates as
    * -1; after sorting, the entry at the count of those not ahead is the nearest actor in front.
    * Gaps -1 (teammate), 300, -200, 800, -1 (teammate) count three not ahead, sort to -200, -1,
    * -1, 300, 800, and entry 3 is 300, so index 1 is chosen if an enemy.
    */
   private int chooseEnemy() {
      int closer = 0;

      for(int i = 0; i < GameCanvas.actorCount; ++i) {
         GameCanvas.buttonTimers[i] = 0;
         GameCanvas.buttonStates[i] = 0;
      }

      // With five actors the whole field is searched; other layouts use the searches further down.
      if (GameCanvas.actorCount == 5) {
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.gameMode != 5 && GameCanvas.actors[i].team == this.team) {
               GameCanvas.buttonStates[i] = -1;
               ++closer;
            } else {
               GameCanvas.buttonStates[i] = -this.gapTo(GameCanvas.actors[i]);
               closer += GameCanvas.buttonStates[i] <= 0 ? 1 : 0;
            }

            GameCanvas.buttonTimers[i] = GameCanvas.buttonStates[i];
         }

         if (closer > GameCanvas.actorCount - 1) {
            closer = GameCanvas.actorCount - 1;
         }

         GameCanvas.sortAscending(GameCanvas.buttonTimers);
         int slot = 0;

         while(slot < GameCanvas.actorCount) {
            if (GameCanvas.buttonStates[slot] != GameCanvas.buttonTimers[closer]) {
               ++slot;
               continue;
            }

            if ((this.kind != 1 || GameCanvas.buttonStates[slot] != -1) && this.team != GameCanvas.actors[slot].team) {
               return slot;
            }
            break;
         }

         // Fallbacks: in gameMode 5 a random index other than this one, with -1 turned into 1 for
         // the kind-1 actor; otherwise rivals off team 0 get -1 and the rest take the first living
         // enemy.
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.gameMode == 5) {
               int pick;
               for(pick = GameCanvas.randomRange(-1, 5); pick == this.index; pick = GameCanvas.randomRange(-1, 5)) {
               }

               if (pick == -1 && this.kind == 1) {
                  pick = 1;
               }

               return pick;
            }

            if (this.team != 0 && this.kind != 1) {
               return -1;
            }

            if (GameCanvas.actors[i].team != this.team && GameCanvas.actors[i].life > 0) {
               return i;
            }
         }

         if (this.team != 0) {
            System.out.println("\u51fb\u4e2d\u81ea\u5df1");
            return -1;
         }

         // Team 0 searches the even slots 0, 2 and 4 in the same way, then falls back to the first
         // of them whose life is not 0, or to 0.
         if (this.team == 0) {
            for(int i = 0; i < 3; ++i) {
               if (GameCanvas.actors[i * 2].life <= 0) {
                  GameCanvas.buttonStates[i] = -1;
                  ++closer;
               } else {
                  GameCanvas.buttonStates[i] = -this.gapTo(GameCanvas.actors[i * 2]);
                  closer += GameCanvas.buttonStates[i] < 0 ? 1 : 0;
               }

               GameCanvas.buttonTimers[i] = GameCanvas.buttonStates[i];
            }

            if (closer > 2) {
               closer = 2;
            }

            GameCanvas.sortAscending(GameCanvas.buttonTimers);
            int lane = 0;

            while(lane < 3) {
               if (GameCanvas.buttonStates[lane] != GameCanvas.buttonTimers[closer]) {
                  ++lane;
                  continue;
               }

               if (GameCanvas.actors[lane * 2].life > 0) {
                  return lane * 2;
               }
               break;
            }

            for(int i = 0; i < 3; ++i) {
               if (GameCanvas.actors[i * 2].life != 0) {
                  return i * 2;
               }
            }

            return 0;
         }

         for(int i = 1; i < 3; ++i) {
            if (GameCanvas.actors[i * 2 - 1].life == 0) {
               GameCanvas.buttonStates[i] = -1;
               ++closer;
            } else {
               GameCanvas.buttonStates[i] = -this.gapTo(GameCanvas.actors[i * 2]);
               closer += GameCanvas.buttonStates[i] < 0 ? 1 : 0;
            }

            GameCanvas.buttonTimers[i] = GameCanvas.buttonStates[i];
         }

         GameCanvas.buttonStates[0] = -this.gapTo(GameCanvas.playerCar);
         GameCanvas.buttonTimers[0] = GameCanvas.buttonStates[0];
         GameCanvas.sortAscending(GameCanvas.buttonTimers);
         int lane = 0;

         while(lane < 3) {
            if (GameCanvas.buttonStates[lane] != GameCanvas.buttonTimers[closer]) {
               ++lane;
               continue;
            }

            if (lane == 0) {
               if (GameCanvas.activeRacers == 0 && GameCanvas.randomRange(0, 100) > 60 && GameCanvas.actors[1].life > 0) {
                  return 1;
               }

               return -1;
            }

            if (GameCanvas.actors[lane * 2 - 1].life != 0) {
               return lane * 2 - 1;
            }
            break;
         }

         return -1;
      }

      // With other actor counts team 0 always targets index 1; others compare GameCanvas.playerCar
      // with slots 0 and 2 and otherwise pick at random, where a roll of 1 or a dead actor gives
      // -1.
      if (this.team == 0) {
         return 1;
      }

      for(int i = 1; i < 3; ++i) {
         if (GameCanvas.actors[(i - 1) * 2].life == 0) {
            GameCanvas.buttonStates[i] = -1;
            ++closer;
         } else {
            GameCanvas.buttonStates[i] = -this.gapTo(GameCanvas.actors[(i - 1) * 2]);
            closer += GameCanvas.buttonStates[i] < 0 ? 1 : 0;
         }

         GameCanvas.buttonTimers[i] = GameCanvas.buttonStates[i];
      }

      GameCanvas.buttonStates[0] = -this.gapTo(GameCanvas.playerCar);
      GameCanvas.buttonTimers[0] = GameCanvas.buttonStates[0];
      GameCanvas.sortAscending(GameCanvas.buttonTimers);
      int slot = 0;

      while(slot < 3) {
         if (GameCanvas.buttonStates[slot] != GameCanvas.buttonTimers[closer]) {
            ++slot;
            continue;
         }

         if (slot == 0) {
            return -1;
         }

         if (GameCanvas.actors[(slot - 1) * 2].life != 0) {
            return (slot - 1) * 2;
         }
         break;
      }

      int pick;
      if ((pick = GameCanvas.randomRange(0, 3)) == 1) {
         return -1;
      } else if (GameCanvas.actors[pick].life == 0) {
         return -1;
      } else {
         return pick;
      }
   }

   /**
    * Roll rate for dt: 680*dt/8192, so dt 4096 gives 340.
    */
   private static int scaleFriction(int value) {
      return 680 * value >> 12 >> 1;
   }

   /**
    * Rolls the body toward the last steering direction by scaleFriction(dt) while faster than
    * 5688, held within ±190; without steering, tiltTarget moves halfway back toward tilt.
    */
   private void updateRoll(int dt) {
      int amount = scaleFriction(dt);
      int dir = 0;
      if (lastSteer != 0) {
         dir = lastSteer > 0 ? 1 : -1;
      }

      int roll;
      if ((roll = dir * amount) != 0 && this.velocity > 5688) {
         this.tilt += roll;
         this.tiltTarget += roll;
         if (this.tilt < -190) {
            this.tilt = -190;
         }

         if (this.tiltTarget < -190) {
            this.tiltTarget = -190;
         }

         if (this.tilt > 190) {
            this.tilt = 190;
         }

         if (this.tiltTarget > 190) {
            this.tiltTarget = 190;
         }
      } else {
         int diff = this.tilt - this.tiltTarget;
         this.tiltTarget += diff >> 1;
      }

   }

   /**
    * Moves GameCanvas.dialogIndex a quarter of the way toward tiltTarget without passing it: from
    * 0 toward 100 it becomes 25.
    */
   private void smoothCamera() {
      int delta = this.tiltTarget - GameCanvas.dialogIndex;
      GameCanvas.dialogIndex += delta >> 2;
      if (delta > 0) {
         if (GameCanvas.dialogIndex > this.tiltTarget) {
            GameCanvas.dialogIndex = this.tiltTarget;
         }
      } else if (delta < 0 && GameCanvas.dialogIndex < this.tiltTarget) {
         GameCanvas.dialogIndex = this.tiltTarget;
      }

   }

   /**
    * When the bob timer runs out a new random jitter is picked, and the timer restarts after 1228
    * when upright, 819 at lean ±1 or 409 at ±2, keeping any overshoot below 0.
    */
   final void tickTimer(int dt) {
      bobTimer -= dt;
      if (bobTimer <= 0) {
         bobOffset = GameCanvas.randomRange(-1, 2);
         int base;
         int interval;
         if (this.lean == 0) {
            base = bobTimer;
            interval = 1228;
         } else {
            base = bobTimer;
            interval = Math.abs(this.lean) == 1 ? 819 : 409;
         }

         bobTimer = base + interval;
      }

   }

   /**
    * Draws by kind: 1 the figure, 2 a scaled rival, 3 one of two bitmaps, 5 a track part, anything
    * else a plain sprite. Any exception while drawing is caught and the rest of this draw is
    * skipped.
    */
   public final void draw(Graphics g) {
      try {
         switch(this.kind) {
            case 1:
               this.drawFigure(this.screenX, this.screenY);
               return;
            case 2:
               this.drawPlayerFrame(this.screenX, this.screenY, this.screenScale);
               return;
            case 3:
               this.drawSimple(this.screenX, this.screenY, this.screenScale);
               return;
            case 5:
               this.drawPart(this.screenX, this.screenY, this.screenScale);
               return;
            default:
               this.drawSprite(g, false);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Draws GameCanvas sprite frame 18 plus the current step's distance from the sheet's first
    * step, then advances the animation, so each draw is one animation tick.
    */
   private void drawPart(int x, int y, int scale) {
      short start = frameStarts[this.sheetIndex][0];
      GameCanvas.drawSpriteFrame(18 + (frameStarts[this.sheetIndex][this.frame] - start) + this.frameStep, scale, x, y);
      this.advanceFrame();
   }

   /**
    * Draws the kind-1 figure shifted by bobOffset: the crash frames while crashed, otherwise the
    * body and, above state 1, the flame; the overlay slot is drawn on top except on the ground in
    * a boost stage.
    */
   private void drawFigure(int centerX, int centerY) {
      int py = centerY + bobOffset;
      if (this.grounded) {
         this.drawAimed(centerX, py);
      } else {
         short stretch;
         if (this.lean == 0) {
            stretch = -1;
         } else {
            // Lean ±1 takes stretch stats[10] and ±2 stats[11].
            stretch = this.stats[(this.lean & 1) == 1 ? 10 : 11];
         }

         this.drawBody(centerX, py, stretch);
         int flashMode = 0;
         if (this.state > 1) {
            flashMode = 2;
         }

         this.drawFlash(flashMode);
      }

      if (this.airTime != 0 || this.state <= 1) {
         scheduleHit(centerX, py);
      }

   }

   /**
    * Bit 2 of mode draws two flame frames at the screen position, alternating by frame counter
    * parity, with the higher pair for stage 2. For kinds other than 1 the stage comes from
    * screenScale, so drawing changes their state. The static flashing flag is read by drawBody to
    * hold pose 4.
    */
   private void drawFlash(int mode) {
      if ((mode & 2) != 0) {
         if (this.kind != 1) {
            if (this.screenScale > 1000) {
               this.state = 2;
            } else {
               this.state = 3;
            }
         }

         int flameA = (this.state == 2 ? 78 : 76) + (GameCanvas.frameCounter & 1);
         int flameB = (this.state == 2 ? 74 : 72) + (GameCanvas.frameCounter & 1);
         GameCanvas.cursorSprite.drawAt(GameCanvas.graphics, this.screenX, this.screenY, flameA);
         GameCanvas.cursorSprite.drawAt(GameCanvas.graphics, this.screenX, this.screenY, flameB);
         flashing = true;
      } else {
         flashing = false;
      }

   }

   /**
    * Sends the pose to GameCanvas.playerCar and alertGroups only when it changes, adding
    * poseOffset for alertGroups, and waits while alertGroups shows frame 11 until that animation
    * finishes; then draws the body, item effects, hits, sparks and damage numbers.
    */
   private void drawBody(int x, int y, int stretch) {
      if (this.kind == 1) {
         // While an item effect plays frame 9, 10, 11 or 18, or the flame is shown, the kind-1
         // figure holds centred pose 4.
         if ((GameCanvas.leftPanel.frame == 18 || GameCanvas.leftPanel.frame == 11 || GameCanvas.leftPanel.frame == 10 || GameCanvas.leftPanel.frame == 9) && this.action != -1) {
            this.pose = 4;
         }

         if (flashing) {
            this.pose = 4;
         }
      }

      if (this.shownPose != this.pose && GameCanvas.alertGroups.frame != 11) {
         this.shownPose = this.pose;
         GameCanvas.playerCar.setFrame(this.shownPose);
         GameCanvas.alertGroups.setFrame(this.shownPose + GameCanvas.poseOffset);
      }

      if (GameCanvas.alertGroups.frame == 11 && GameCanvas.alertGroups.finished) {
         this.shownPose = this.pose;
         GameCanvas.playerCar.setFrame(this.shownPose);
         GameCanvas.alertGroups.setFrame(this.shownPose + GameCanvas.poseOffset);
      }

      GameCanvas.graphics.setClip(0, 0, 240, 320);
      int drawY = y;
      // Without a guard the hop from updateGuardY raises the figure.
      if (this.guardTime <= 0) {
         drawY = this.updateGuardY(drawY, 12);
      }

      GameCanvas.placeElement(GameCanvas.playerCar, (short)x, (short)drawY, true);
      // For actions 7 and 5 the item effect is drawn under alertGroups, otherwise over it.
      if (this.kind == 1 && (this.action == 7 || this.action == 5)) {
         this.drawOverlay(GameCanvas.leftPanel, x, drawY);
         GameCanvas.placeElement(GameCanvas.alertGroups, (short)x, (short)drawY, true);
      } else {
         GameCanvas.placeElement(GameCanvas.alertGroups, (short)x, (short)drawY, true);
         this.drawOverlay(GameCanvas.leftPanel, x, drawY);
      }

      // Hit effects, sparks and damage numbers use the position before the hop.
      this.resolveHit(GameCanvas.playerCar, GameCanvas.coinSprite, GameCanvas.beaconSprites, x, y);
      drawSparks(x, y);
      this.drawDamageText(x, y);
      if (GameCanvas.currentScreen == 38) {
         GameCanvas.hudSprite.drawParts(GameCanvas.graphics, x, y - 70, 108, 4);
         GameCanvas.hudSprite.drawParts(GameCanvas.graphics, x, y - 70, 23, 7);
      }

   }

   /**
    * Keeps target markers in step with the selected item: attacks 10 and 3 aim at chooseEnemy,
    * attack 9 for units 2 to 4 marks every actor within 1000 track units either way, other items
    * clear lastTarget, and an empty menu clears every marker.
    */
   private void updateTargetMarkers() {
      boolean hasItem = false;

      for(int i = 0; i < GameCanvas.flagArray.length; ++i) {
         if (GameCanvas.flagArray[i]) {
            hasItem = true;
            break;
         }
      }

      if (hasItem) {
         if (GameCanvas.itemLevels[GameCanvas.menuIndex] - 8 == 10 || GameCanvas.itemLevels[GameCanvas.menuIndex] - 8 == 3) {
            this.targetId = this.chooseEnemy();
            lastTarget = this.targetId;
            return;
         }

         if (GameCanvas.itemLevels[GameCanvas.menuIndex] - 8 != 9 || GameCanvas.activeUnit != 2 && GameCanvas.activeUnit != 4 && GameCanvas.activeUnit != 3) {
            lastTarget = -1;
            return;
         }

         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            int distance;
            if ((distance = gap(this.section, this.segment, this.offset, GameCanvas.actors[i].prevSection, GameCanvas.actors[i].prevSegment, GameCanvas.actors[i].prevOffset)) > -1000 && distance < 1000) {
               targetHit[i] = 1;
            } else {
               targetHit[i] = -1;
            }
         }
      } else {
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            targetHit[i] = -1;
         }

         lastTarget = -1;
      }

   }

   /**
    * Each live spark ages by 8 per draw: it rises for its first 20, then drifts left and down,
    * switching from cell 30 to 31 after 25 and to 32 at 40. A spark started at 1 is drawn at 1, 9,
    * ..., 57 and freed at 65, eight draws in all.
    */
   private static void drawSparks(int x, int y) {
      for(int i = 0; i < sparks.length; ++i) {
         if (sparks[i] != 0) {
            int cell = 30;
            if (sparks[i] > 25 && sparks[i] < 40) {
               cell = 31;
            } else if (sparks[i] >= 40) {
               cell = 32;
            }

            GameCanvas.beaconSprites.drawParts(GameCanvas.graphics, sparks[i] > 20 ? x - sparks[i] : x, sparks[i] > 20 ? y + sparks[i] - 20 : y - sparks[i], cell, 7);
            sparks[i] += 8;
            if (sparks[i] > 60) {
               sparks[i] = 0;
            }
         }
      }

   }

   /**
    * Floating numbers show pushTimer, with another set of cells when it is negative, and drift
    * away from the actor's side. Each value doubles while 30 or less, then rises by 1 below 40 and
    * by 10 after, and clears above 90: 1, 2, 4, 8, 16, 32, 33 ... 40, 50 ... 100, then 0. Values
    * above 50 use the larger cells.
    */
   private void drawDamageText(int x, int y) {
      for(int i = 0; i < this.damageFloats.length; ++i) {
         if (this.damageFloats[i] != 0) {
            if (this.pushTimer > 0) {
               GameCanvas.drawNumber(GameCanvas.hudSprite, this.lateral > 0 ? (this.damageFloats[i] > 30 ? x - 30 : x - this.damageFloats[i]) : (this.damageFloats[i] > 30 ? x + 30 : x + this.damageFloats[i]), y - this.damageFloats[i], this.damageFloats[i] > 50 ? 15 : 10, this.pushTimer, this.damageFloats[i] > 50 ? 97 : 75);
               GameCanvas.hudSprite.drawAt(GameCanvas.graphics, this.lateral > 0 ? (this.damageFloats[i] > 30 ? x - 42 : x - this.damageFloats[i] - 10) : (this.damageFloats[i] > 30 ? x + 16 : x + this.damageFloats[i] - 12), y - this.damageFloats[i], this.damageFloats[i] > 50 ? 107 : 85);
            } else if (this.pushTimer < 0) {
               GameCanvas.drawNumber(GameCanvas.hudSprite, this.lateral > 0 ? (this.damageFloats[i] > 30 ? x - 30 : x - this.damageFloats[i]) : (this.damageFloats[i] > 30 ? x + 30 : x + this.damageFloats[i]), y - this.damageFloats[i], this.damageFloats[i] > 50 ? 15 : 10, -this.pushTimer, this.damageFloats[i] > 50 ? 86 : 64);
               GameCanvas.hudSprite.drawAt(GameCanvas.graphics, this.lateral > 0 ? (this.damageFloats[i] > 30 ? x - 42 : x - this.damageFloats[i] - 10) : (this.damageFloats[i] > 30 ? x + 16 : x + this.damageFloats[i] - 12), y - this.damageFloats[i], this.damageFloats[i] > 50 ? 96 : 74);
            }

            if (this.damageFloats[i] <= 30) {
               this.damageFloats[i] = this.damageFloats[i] * 2;
            } else if (this.damageFloats[i] > 90) {
               this.damageFloats[i] = 0;
            } else if (this.damageFloats[i] < 40) {
               ++this.damageFloats[i];
            } else {
               this.damageFloats[i] += 10;
            }
         }
      }

   }

   /**
    * Hop after a hit, returning y raised by it. stunTimer above stunMax is a delay counted down
    * per draw; at stunMax the height stunTimer + k*stunPower (k 3 for a blocked hop, 5 otherwise)
    * grows as stunPower adds rate less k per elapsed frame, then stunTimer drops to stunMax-1 and
    * stunPower shrinks. Once the height is not positive, all hop state is cleared.
    */
   private int updateGuardY(int y, int rate) {
      if (this.stunTimer > 0 && this.stunTimer + (this.stunBlocked ? 3 : 5) * this.stunPower > 0) {
         if (this.stunTimer > this.stunMax) {
            --this.stunTimer;
            this.stunFrames = 0;
         } else {
            y -= this.stunTimer + (this.stunBlocked ? 3 : 5) * this.stunPower;
            if (this.stunPower < rate * 4 && this.stunTimer == this.stunMax) {
               this.stunPower += rate - (this.stunBlocked ? 3 : 5) * this.stunFrames;
               if (this.stunPower == rate * (this.stunBlocked ? 2 : 4)) {
                  this.stunTimer = this.stunMax - 1;
               }
            } else if (this.stunTimer == this.stunMax - 1) {
               this.stunPower -= rate - (this.stunBlocked ? 3 : 5) * this.stunFrames;
            }

            ++this.stunFrames;
            // Shakes the screen on the seventh hop frame for the kind-1 actor, the sixth for
            // others.
            if (this.stunFrames == 7 && this.kind == 1 || this.stunFrames == 6 && this.kind != 1) {
               GameCanvas.startShake(1638, 0, 3, 4);
            }
         }
      } else {
         this.stunTimer = 0;
         this.stunPower = 0;
         this.stunBlocked = false;
      }

      return y;
   }

   /**
    * Plays a hit on target: the front effect runs first; when it ends, a guard absorbs hitPower,
    * otherwise the back effect plays and starts a hop after 15 draws, or one for back frames 33
    * and up. The hit ends when the back effect finishes or target leaves the range around
    * GameCanvas.playerCar, giving status 2 for two seconds.
    */
   private void resolveHit(LevelData target, LevelData front, LevelData back, int x, int y) {
      // While GameCanvas.playerCar has a status other than 0, 1 or 3, only the status sprite is
      // drawn for it.
      if (GameCanvas.playerCar.statusTimer != 0 && GameCanvas.playerCar.statusTimer != 3 && GameCanvas.playerCar.statusTimer != 1 && target == GameCanvas.playerCar) {
         GameCanvas.placeElement(GameCanvas.statusSprite, (short)x, (short)y, true);
         return;
      }

      if (target.hitActive) {
         if (!front.finished) {
            GameCanvas.placeElement(front, (short)x, (short)y, true);
         } else if (this.guardTime > 0) {
            this.guardTime -= this.hitPower;
            target.hitActive = false;
            this.stunned = false;
         } else {
            this.guardTime = 0;
            GameCanvas.placeElement(back, (short)x, (short)y, true);
            if (this.stunTimer == 0 && !this.stunned && (back.frame < 13 || back.frame >= 33)) {
               this.stunTimer = this.stunMax + 15;
               if (back.frame >= 33) {
                  this.stunTimer = this.stunMax + 1;
               }

               this.stunned = true;
            }
         }

         int playerGap = gap(target.section, target.segment, target.offset, GameCanvas.playerCar.prevSection, GameCanvas.playerCar.prevSegment, GameCanvas.playerCar.prevOffset);
         if (back.finished || playerGap < -500 || playerGap > 6500) {
            this.hitPower = 0;
            target.hitActive = false;
            target.statusTimer = 2;
            target.statusStart = System.currentTimeMillis();
            this.stunned = false;
            GameCanvas.fadeTimer |= 6;
         }
      }

   }

   /**
    * Draws the guard bubble and the current item effect; rivals use smaller bubble cells as
    * screenScale falls. During the combo, frames 10 and 11 match the target's speed to
    * GameCanvas.playerCar and hide alertGroups with a 1 by 1 clip.
    */
   private void drawOverlay(LevelData sprite, int x, int y) {
      if (this.guardTime > 0) {
         int sizeStep = 0;
         if (this.kind != 1) {
            if (this.screenScale > 800 && this.screenScale < 2000) {
               sizeStep = 1;
            } else if (this.screenScale < 800) {
               sizeStep = 2;
            }
         }

         sprite.drawParts(GameCanvas.graphics, (short)x, (short)y, this.guardKind + sizeStep, 6);
      }

      GameCanvas.graphics.setClip(0, 0, 240, 320);
      if (this.action != -1) {
         // Guard actions, and actions 0 and 5 for rivals, draw nothing further.
         if (this.action == 1 || this.action == 6) {
            GameCanvas.alertGroups.clearClipRect();
            return;
         }

         if (this.kind != 1 && (this.action == 0 || this.action == 5)) {
            GameCanvas.alertGroups.clearClipRect();
            return;
         }

         if (sprite.frame == 10) {
            if (GameCanvas.playerCar.attackFlag) {
               GameCanvas.actors[this.targetIndex].velocity = GameCanvas.playerCar.velocity - 1000;
               GameCanvas.alertGroups.setClipRect(0, 0, 1, 1);
            }
         } else if (sprite.frame == 11) {
            if (GameCanvas.playerCar.attackFlag) {
               GameCanvas.actors[this.targetIndex].velocity = GameCanvas.playerCar.velocity;
               GameCanvas.alertGroups.setClipRect(0, 0, 1, 1);
            }
         } else {
            if (this.action == 9 && this.kind == 1) {
               return;
            }

            GameCanvas.alertGroups.clearClipRect();
            GameCanvas.placeElement(sprite, (short)x, (short)y, true);
         }
      }

   }

   /**
    * Crash drawing from fallTimer, which starts at 12288: between 10752 and 6144 the cursorSprite
    * tumble animation 0 or 1 runs, its step taken from 10752 - fallTimer out of 4608, exactly that
    * span; before and after it the kind-1 actor draws its body and other kinds draw nothing here.
    */
   private void drawAimed(int centerX, int centerY) {
      boolean drawBodyFrame = true;
      short stretch = -1;
      int cell;
      if (this.fallTimer > 10752) {
         stretch = this.stats[11];
         if (this.lateral < 0) {
            cell = 4;
         } else {
            cell = 0;
         }
      } else if (this.fallTimer > 6144) {
         cell = this.lateral < 0 ? 0 : 1;
         drawBodyFrame = false;
      } else {
         stretch = this.stats[11];
         if (this.lateral < 0) {
            cell = 6;
         } else {
            cell = 7;
         }
      }

      if (drawBodyFrame) {
         if (this.kind == 1) {
            this.drawBody(centerX, centerY, stretch);
            return;
         }

         if (cell == 6 || cell == 0) {
            return;
         }
      } else {
         attachTo(GameCanvas.cursorSprite, cell, centerX, centerY, 10752 - this.fallTimer, 4608);
      }

   }

   /**
    * Lines every actor up relative to GameCanvas.playerCar: slot i starts (5120 - 1000*i)/2 ahead,
    * 2560 for slot 0 and 1560 for slot 2, alternating 280 left and right. The tutorial places even
    * slots 6620 apart ahead and odd ones 105120 ahead. gameMode 5 puts every actor on team 1 and
    * gameMode 1 alternate slots.
    */
   static void resetAll() {
      for(int i = 0; i < GameCanvas.actorCount; ++i) {
         GameCanvas.actors[i].reset(GameCanvas.playerCar.section, GameCanvas.playerCar.segment, GameCanvas.playerCar.offset, 5120 - 1000 * i >> 1);
         if (GameCanvas.tutorialMode) {
            if (i % 2 == 0) {
               GameCanvas.actors[i].reset(GameCanvas.playerCar.section, GameCanvas.playerCar.segment, GameCanvas.playerCar.offset, 6620 * (3 - i / 2));
            } else {
               GameCanvas.actors[i].reset(GameCanvas.playerCar.section, GameCanvas.playerCar.segment, GameCanvas.playerCar.offset, 105120);
            }
         }

         GameCanvas.actors[i].index = i;
         GameCanvas.actors[i].active = true;
         GameCanvas.actors[i].lateral = 280 * (i % 2 == 0 ? -1 : 1);
         GameCanvas.actors[i].velocity = 0;
         GameCanvas.actors[i].saveAim();
         if (GameCanvas.gameMode == 5) {
            GameCanvas.actors[i].team = 1;
         } else if (GameCanvas.gameMode == 1 && i % 2 == (GameCanvas.actorCount == 5 ? 0 : 1)) {
            GameCanvas.actors[i].team = 1;
         }
      }

   }

   /**
    * Draws a kind-2 actor: a crash sets life to 0, deactivates it and shows the crash frames plus
    * a final cursorSprite animation during the first 819 of the crash; otherwise the scaled
    * bitmap, facing by lean when close, then effects, marker, damage, the flame during status 4,
    * and the aim marker outside battle.
    */
   private void drawPlayerFrame(int centerX, int centerY, int scale) {
      if (this.life == 0) {
         this.active = false;
      }

      if (this.grounded) {
         this.drawAimed(centerX, centerY);
         this.life = 0;
         this.active = false;
         if (this.fallTimer > 11469) {
            attachTo(GameCanvas.cursorSprite, 19, centerX, centerY, 12288 - this.fallTimer, 819);
         }
      } else {
         int sprite;
         int facing;
         if (scale < 4096) {
            sprite = this.spriteBase;
            facing = 0;
         } else {
            if (this.lean == 0) {
            }

            sprite = this.spriteBase;
            facing = this.lean < 0 ? 0 : 1;
         }

         int drawY = centerY;
         int hopRate = this.stunBlocked ? 6 : 10;
         if (this.guardTime <= 0) {
            drawY = this.updateGuardY(drawY, hopRate);
         }

         // An odd blinkCount draws with the -65536 colour argument, so a positive count makes the
         // sprite blink as updateAi counts it down.
         GameCanvas.drawScaledBitmap(sprite, scale, centerX, drawY, facing, this.blinkCount % 2 == 1 ? -65536 : 0);
         GameCanvas.graphics.setClip(0, 0, 240, 320);
         if (this.action != -1) {
            this.drawOverlay(GameCanvas.actorList[this.index], centerX, drawY);
         }

         this.resolveHit(GameCanvas.actors[this.index], GameCanvas.efaSprites[this.index], GameCanvas.cardGroups[this.index], centerX, centerY);
         this.drawShadow(centerX, centerY);
         this.drawDamageText(centerX, drawY);
         int flashMode = 0;
         if (this.statusTimer == 4) {
            flashMode = 2;
         }

         this.drawFlash(flashMode);
         if (!GameCanvas.battleActive && this.index >= 0) {
            this.drawAim(centerX, centerY, scale);
         }
      }

   }

   /**
    * Draws the target marker on this actor when it is the last chosen target or marked by
    * updateTargetMarkers; distant actors, with screenScale below 2000, use frame 5 instead of 3.
    */
   private void drawShadow(int centerX, int centerY) {
      if (lastTarget == this.index || targetHit[this.index] == 1) {
         int variant = 0;
         if (GameCanvas.actors[this.index].screenScale < 2000) {
            variant = 2;
         }

         if (GameCanvas.efaSprites[this.index].frame != 3 + variant) {
            GameCanvas.efaSprites[this.index].setFrame(3 + variant);
         }

         GameCanvas.placeElement(GameCanvas.efaSprites[this.index], centerX, centerY, true);
      }

   }

   private void drawSimple(int x, int y, int scale) {
      if (this.targetVelocity < 0) {
         GameCanvas.drawScaledBitmap(0, scale, x, y, 0, 0);
      } else {
         GameCanvas.drawScaledBitmap(1, scale, x, y, 0, 0);
      }

   }

   /**
    * Less than 300 behind GameCanvas.playerCar, a kind-2 actor gets a bar sized by aimWidth;
    * farther behind, a small triangle on the bottom edge marks its x, scaled by 8192/scale when
    * scale exceeds 8192.
    */
   private void drawAim(int x, int y, int scale) {
      int playerGap = this.gapTo(GameCanvas.playerCar);
      GameCanvas.graphics.setColor(this.kind == 2 ? 16711680 : 255);
      if (!GameCanvas.hudHidden) {
         if (playerGap > -300) {
            if (this.kind == 2) {
               GameCanvas.hudSprite.drawParts(GameCanvas.graphics, x, y + (-92 * scale >> 12), 108, 5);
               GameCanvas.hudSprite.drawParts(GameCanvas.graphics, x, y + (-92 * scale >> 12), this.aimWidth + 23, 7);
            }
         } else {
            if (scale > 8192) {
               x = (x << 13) / scale;
            }

            GameCanvas.drawTriangle(x, 320, x + 6, 314, x - 6, 314);
         }
      }

   }

   /**
    * Counts down the current step and moves on when ticks run out; past the last step a looping
    * animation restarts and a one-shot sets finished and stays on its last step. A step of
    * duration 0 makes the animation one-shot, and canLoop then turns looping back on when it
    * finishes.
    */
   private void advanceFrame() {
      if (this.sheetIndex != -1 && !this.finished) {
         --this.frameTicks;
         if (this.frameTicks > 0) {
            return;
         }

         ++this.frameStep;
         short start = frameStarts[this.sheetIndex][this.frame];
         int count = frameStarts[this.sheetIndex][this.frame + 1] - start;
         if (this.frameStep >= count) {
            if (!this.looping) {
               this.finished = true;
               if (this.canLoop) {
                  this.looping = true;
               }

               return;
            }

            this.frameStep = 0;
         }

         this.frameId = frameIds[this.sheetIndex][start + this.frameStep] & 255;
         this.frameTicks = frameDurations[this.sheetIndex][start + this.frameStep] & 255;
         if (this.frameTicks == 0) {
            this.looping = false;
            this.canLoop = true;
         }

         this.offsetX = frameOffsets[this.sheetIndex][start + this.frameStep << 1];
         this.offsetY = frameOffsets[this.sheetIndex][(start + this.frameStep << 1) + 1];
      }

   }

   /**
    * Number of parts in frame index, four shorts each.
    */
   private int partCount(int index) {
      short start = partRanges[this.sheetIndex][index];
      short end = partRanges[this.sheetIndex][index + 1];
      return end - start >> 2;
   }

   /**
    * Writes part's x offset, y offset, width and height into out[0..3].
    */
   private void loadPartBox(int[] out, int part, int index) {
      short[] coords = partCoords[this.sheetIndex];
      int base = partRanges[this.sheetIndex][index] + part * 4;
      short sizeIndex = coords[base + 0];
      short[] sizes = partSizes[this.sheetIndex];
      out[0] = coords[base + 2];
      out[1] = coords[base + 1];
      int sizeBase = sizeIndex * 4;
      out[2] = sizes[sizeBase + 2];
      out[3] = sizes[sizeBase + 3];
   }

   private int frameLength(int index) {
      short start = frameStarts[this.sheetIndex][index];
      return frameStarts[this.sheetIndex][index + 1] - start;
   }

   /**
    * Bounding box of frame index placed at (x, y): the union of all part boxes and the origin.
    * Anchor bit 1 puts the right edge at x and bit 2 the bottom edge at y. Parts (-10, -20, 30,
    * 20) and (5, 0, 10, 10) give a 30 by 30 box from (-10, -20), so anchor 0 starts it at (x - 10,
    * y - 20). An empty frame gives all zeros.
    */
   public final void getBounds(int[] out, int index, int x, int y, int anchor) {
      int amount = this.partCount(index);
      out[3] = 0;
      out[2] = 0;
      out[1] = 0;
      out[0] = 0;
      if (amount > 0) {
         int minX = 0;
         int minY = 0;
         int width = 0;
         int height = 0;

         for(int i = 0; i < amount; ++i) {
            this.loadPartBox(out, i, index);
            int left = Math.min(minX, out[0]);
            int top = Math.min(minY, out[1]);
            int newWidth = Math.max(minX + width, out[0] + out[2]) - left;
            int newHeight = Math.max(minY + height, out[1] + out[3]) - top;
            minX = left;
            minY = top;
            width = newWidth;
            height = newHeight;
         }

         int boxX = (anchor & 1) != 0 ? x - (minX + width) : x + minX;
         int boxY = (anchor & 2) != 0 ? y - (minY + height) : y + minY;
         out[0] = boxX;
         out[1] = boxY;
         out[2] = width;
         out[3] = height;
      }
   }

   /**
    * Draws frame index with palette 0.
    */
   public final void drawAt(Graphics g, int x, int y, int index) {
      this.drawParts(g, x, y, index, 0);
   }

   // Draws frame index mirrored by the low two bits of transform.
   final void drawFrameTransformed(Graphics g, int x, int y, int index, int transform) {
      int saved = this.flip;
      this.flip = transform & 3;
      this.drawAt(g, x, y, index);
      this.flip = saved;
   }

   /**
    * Draws every part of frame index at (x, y) plus the step offset, mirrored by flip, from the
    * SpriteSheet or from an Image region with the given palette; the Graphics clip is left as the
    * last part set it.
    */
   public final void drawParts(Graphics g, int x, int y, int index, int palette) {
      int imageWidth = 0;
      int imageHeight = 0;
      Image baked = null;
      SpriteSheet sheet = null;
      if (this.usesSheet) {
         sheet = this.sheet;
      } else if (this.usesImage) {
         baked = this.image;
         imageWidth = baked.getWidth();
         imageHeight = baked.getHeight();
      }

      int regX = 0;
      int regY = 0;
      int regW = 0;
      int regH = 0;
      short[] regions = partCoords[this.sheetIndex];
      short[] sizes = partSizes[this.sheetIndex];
      short start = partRanges[this.sheetIndex][index];
      short end = partRanges[this.sheetIndex][index + 1];

      for(int i = start; i < end; i += 4) {
         int part = regions[i] & 255;
         int orient = regions[i + 3] & 255;
         if (this.usesSheet) {
            int sizeIndex = part * 2;
            regW = sheet.frameSizes[sizeIndex] & 255;
            regH = sheet.frameSizes[sizeIndex + 1] & 255;
         } else if (this.usesImage) {
            part <<= 2;
            regX = sizes[part + 1] & 255;
            regY = sizes[part + 0] & 255;
            regW = sizes[part + 2] & 255;
            regH = sizes[part + 3] & 255;
         }

         int baseX = x + this.offsetX;
         int baseY = y + this.offsetY;
         int drawX;
         // Mirroring subtracts the part offset and toggles the orientation bit, so a mirrored part
         // is both moved and flipped.
         if ((this.flip & 1) != 0) {
            drawX = baseX - regions[i + 2];
            orient ^= 1;
         } else {
            drawX = baseX + regions[i + 2];
         }

         int drawY;
         if ((this.flip & 2) != 0) {
            drawY = baseY - regions[i + 1];
            orient ^= 2;
         } else {
            drawY = baseY + regions[i + 1];
         }

         int w;
         int h;
         // Orientation bit 4 swaps the clip width and height.
         if ((orient & 4) != 0) {
            w = regH;
            h = regW;
         } else {
            w = regW;
            h = regH;
         }

         int transform;
         // Orientations 1 (horizontal mirror), 2 (vertical mirror) and 3 (both) map to the MIDP
         // transforms TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180; anything else is drawn
         // untransformed.
         switch(orient) {
            case 1:
               transform = 2;
               break;
            case 2:
               transform = 1;
               break;
            case 3:
               transform = 3;
               break;
            default:
               transform = 0;
         }

         if (this.usesSheet) {
            if (this.clipEnabled) {
               g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            } else {
               g.setClip(drawX, drawY, w, h);
            }

            sheet.drawFrame(g, part, drawX, drawY, transform, palette);
         } else if (this.usesImage) {
            // Image regions reaching past the image edge are trimmed, and empty ones are skipped.
            if (regX + regW > imageWidth) {
               regW = imageWidth - regX;
            }

            if (regY + regH > imageHeight) {
               regH = imageHeight - regY;
            }

            if (regW > 0 && regH > 0) {
               if (this.clipEnabled) {
                  g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
               } else {
                  g.setClip(drawX, drawY, w, h);
               }

               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               g.drawRegion(baked, regX, regY, regW, regH, transform, drawX, drawY, 20);
            }
         }
      }

   }

   /**
    * Copies frame's pixels into buf as paintRegion does, passing 0 as the row offset.
    */
   final void measure(int[] buf, int x, int y, int stride, int rowOffset, int frame) {
      this.paintRegion(buf, x, y, stride, 0, frame);
   }

   /**
    * Copies the pixels of frame's parts into target, a buffer stride ints wide. Only the
    * SpriteSheet path writes anything; Image-backed sprites and sprites with neither source leave
    * target untouched.
    */
   final void paintRegion(int[] target, int x, int y, int stride, int rowOffset, int frame) {
      Image img = null;
      boolean fromSheet = false;
      SpriteSheet source = null;
      if (this.usesSheet) {
         source = this.sheet;
      } else if (this.usesImage) {
         img = this.image;
      }

      if (source != null) {
         fromSheet = true;
      } else if (img == null) {
         return;
      }

      short[] regions = partCoords[this.sheetIndex];
      short start = partRanges[this.sheetIndex][frame];
      short end = partRanges[this.sheetIndex][frame + 1];

      for(int i = start; i < end; i += 4) {
         int part = regions[i] & 255;
         int orient = regions[i + 3] & 255;
         if (!fromSheet) {
            part <<= 2;
         }

         int baseX = x + this.offsetX;
         int baseY = y + this.offsetY;
         int drawX;
         if ((this.flip & 1) != 0) {
            drawX = baseX - regions[i + 2];
            orient ^= 1;
         } else {
            drawX = baseX + regions[i + 2];
         }

         int drawY;
         if ((this.flip & 2) != 0) {
            drawY = baseY - regions[i + 1];
            orient ^= 2;
         } else {
            drawY = baseY + regions[i + 1];
         }

         int transform;
         switch(orient) {
            case 1:
               transform = 2;
               break;
            case 2:
               transform = 1;
               break;
            case 3:
               transform = 3;
               break;
            default:
               transform = 0;
         }

         if (fromSheet) {
            // Mirrored parts are written right to left from frameBuffers[part], copying every
            // pixel.
            if (transform == 2) {
               for(int row = drawY; row < drawY + source.getFrameHeight(part); ++row) {
                  int dst = row * stride + drawX + source.getFrameWidth(part) - 1;
                  int src = (row - drawY) * source.getFrameWidth(part);

                  for(int col = 0; col < source.getFrameWidth(part); ++col) {
                     target[dst] = this.sheet.frameBuffers[part][src];
                     --dst;
                     ++src;
                  }
               }
            } else {
               // Other parts are shifted down rowOffset rows, skip pixels equal to 0 so target
               // keeps its value there, and read the buffer set of the sheet's currentFrame.
               for(int row = drawY; row < drawY + source.getFrameHeight(part); ++row) {
                  int dst = (row + rowOffset) * stride + drawX;
                  int src = (row - drawY) * source.getFrameWidth(part);

                  for(int col = 0; col < source.getFrameWidth(part); ++col) {
                     if (source.frameBuffers[part + source.frameCount * source.currentFrame][src] == 0) {
                        ++dst;
                        ++src;
                     } else {
                        target[dst] = source.frameBuffers[part + source.frameCount * source.currentFrame][src];
                        ++dst;
                        ++src;
                     }
                  }
               }

               // After copying, the buffer of each part outside 11 to 16 is set to null.
               if (part < 11 || part > 16) {
                  source.frameBuffers[part + source.frameCount * source.currentFrame] = null;
               }
            }
         }
      }

   }

   final boolean collidesPlayer() {
      return this.collidesWith(GameCanvas.playerCar);
   }

   /**
    * Tests whether this body's path this step met target's and applies the result: kind 5 items
    * apply their pendingKind effect, kind 7 only reports, and other kinds exchange pushes and
    * knock both actors. Both sides use prev and current positions, so both sets of prev fields
    * must be current.
    */
   final boolean collidesWith(LevelData target) {
      if (this.hitLocked) return false;
      if (GameCanvas.battleActive) return false;
      // Bodies at heights more than 100 apart pass each other.
      if (Math.abs(this.airTime - target.airTime) > 100) return false;

      short leftExtent;
      short rightExtent;
      short length;
      if (this.kind == 5) {
         leftExtent = 150;
         rightExtent = 150;
         length = 200;
      } else {
         leftExtent = this.stats[6 + this.lean];
         rightExtent = this.stats[6 - this.lean];
         length = this.stats[9];
      }

      short targetLeft = target.stats[6 + target.lean];
      short targetRight = target.stats[6 - target.lean];
      short targetLength = target.stats[9];
      int gapNow = this.gapTo(target);
      int gapPrev = this.prevGapTo(target);
      int near;
      int far;
      // Swept length test: the span from the nearer to the farther of the old and new gaps,
      // extended by this body's length, must reach 0 and start no farther ahead than target's
      // length.
      if (gapPrev > gapNow) {
         near = gapNow;
         far = gapPrev + length;
      } else {
         near = gapPrev;
         far = gapNow + length;
      }

      if (targetLength < near || far < 0) return false;

      int left = this.lateral - leftExtent;
      int right = this.lateral + rightExtent;
      int targetMin;
      int targetMax;
      // Target's sideways extent covers both its old and new lateral positions.
      if (target.lateral < target.prevLateral) {
         targetMin = target.lateral - targetLeft;
         targetMax = target.prevLateral + targetRight;
      } else {
         targetMin = target.prevLateral - targetLeft;
         targetMax = target.lateral + targetRight;
      }

      if (targetMax < left || right < targetMin) return false;

      if (this.kind == 7) {
         return true;
      }

      // Items lock after a hit so they stop acting: kind 9 locks only when it meets the kind-1
      // actor, other kinds below 20 always lock, and kinds 20 and up stay unlocked.
      if (this.kind == 5) {
         if (target.kind == 1 && this.pendingKind == 9) {
            this.hitLocked = true;
         } else if (this.pendingKind != 9 && this.pendingKind < 20) {
            this.hitLocked = true;
         }

         if (target.kind == 1) {
            GameCanvas.statusSprite.setFrame(0);
         }

         switch (this.pendingKind) {
            // Kind 0 pays the kind-1 actor a bonus and a counter from expTable and starts a spark.
            case 0:
               if (target.kind == 1) {
                  GameCanvas.pendingBonus += GameCanvas.expTable[1];
                  GameCanvas.bonusCountdown = 8192; // updateRace pays the coins out as prize money when it runs down
                  GameCanvas.counters[13] += GameCanvas.expTable[6];
                  GameCanvas.eventFlags |= 64;

                  for (int i = 0; i < sparks.length; ++i) {
                     if (sparks[i] == 0) {
                        sparks[i] = 1;
                        break;
                     }
                  }
               }
               break;
            // Unguarded targets get status 3, which blocks steering for three seconds.
            case 1:
               if (target.guardTime > 0) {
                  break;
               }

               target.statusTimer = 3;
               target.statusStart = System.currentTimeMillis();
               if (target.kind == 1) {
                  GameCanvas.statusSprite.setFrame(11);
               }

               if (target.kind == 1) {
                  GameCanvas.handleKey(1);
               }
               break;
            // Guards lose 10; unguarded targets get status 5, which swaps the steering keys for
            // five seconds.
            case 3:
            case 11:
               if (target.guardTime > 0) {
                  target.guardTime -= 10;
                  break;
               }

               target.statusTimer = 5;
               target.statusStart = System.currentTimeMillis();
               if (target.kind == 1) {
                  GameCanvas.statusSprite.setFrame(11);
               }

               if (target.kind == 1) {
                  GameCanvas.handleKey(3);
               }
               break;
            // These kinds grant a random attack through pickAttack and disappear; kinds 4 and 32
            // to 36 also add to counter 13.
            case 4:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
               GameCanvas.counters[13] += GameCanvas.expTable[4];
               GameCanvas.eventFlags |= 64;
               this.pickAttack(target);
               this.active = false;
               break;
            case 6:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
               this.pickAttack(target);
               this.active = false;
               break;
            // Status 7 for seven seconds on the kind-1 actor, halving pendingBonus.
            case 8:
               if (target.guardTime > 0) {
                  break;
               }

               if (target.kind == 1) {
                  target.statusTimer = 7;
                  target.statusStart = System.currentTimeMillis();
                  GameCanvas.pendingBonus /= 2;
               }

               if (target.kind == 1) {
                  GameCanvas.handleKey(8);
               }
               break;
            // Kind 9 refills the kind-1 actor's meter; others get status 4.
            case 9:
               if (target.kind == 1) {
                  if (GameCanvas.mapHeight < GameCanvas.baseScale) {
                     GameCanvas.mapHeight = GameCanvas.baseScale;
                     GameCanvas.eventFlags |= 524288;
                  }
                  break;
               }

               target.statusTimer = 4;
               target.statusStart = System.currentTimeMillis();
               break;
            // Status 6, and clears itemTypes at this item's current segment.
            case 10:
               if (target.guardTime > 0) {
                  target.guardTime -= 10;
                  break;
               }

               if (target.kind == 1) {
                  GameCanvas.statusSprite.setFrame(12);
               }

               target.statusTimer = 6;
               target.statusStart = System.currentTimeMillis();
               GameCanvas.itemTypes[this.segment] = -1;
               break;
            // Kinds 24 to 26 launch the kind-1 actor to height 1300 with at least speed 1000, and
            // start a small hop on others.
            case 24:
            case 25:
            case 26:
               if (target.kind == 1) {
                  target.airTime = 1300;
                  if (target.velocity < 1000) {
                     target.velocity = 1000;
                  }
                  break;
               }

               if (target.kind != 1 && target.stunTimer == 0 && !target.stunned) {
                  target.stunBlocked = true;
                  target.stunTimer = target.stunMax;
                  target.stunned = true;
               }
               break;
            case 37:
               if (target.guardTime > 0) {
                  target.guardTime -= 10;
               } else {
                  target.statusTimer = 5;
                  target.statusStart = System.currentTimeMillis();
                  if (target.kind == 1) {
                     GameCanvas.statusSprite.setFrame(11);
                  }
               }

               if (target.kind == 1) {
                  GameCanvas.handleKey(37);
               }
               break;
            default:
               break;
         }

         // Records the lateral difference in lateralDelta and target's distance ahead, the negated
         // gap, in maxSpeed.
         this.lateralDelta = target.lateral - this.lateral;
         this.maxSpeed = -this.gapTo(target);
         return true;
      }

      // Body collision: relative motion this step, sideways from lateral changes and forward from
      // moveDelta; with no relative motion a forward unit is assumed so the shares below stay
      // defined.
      int moveX = this.lateral - this.prevLateral;
      int moveZ = this.moveDelta;
      int targetMoveX = target.lateral - target.prevLateral;
      int targetMoveZ = target.moveDelta;
      int relX = moveX - targetMoveX;
      int relZ = moveZ - targetMoveZ;
      int lengthSq;
      if ((lengthSq = relX * relX + relZ * relZ) == 0) {
         relZ = 1;
         lengthSq = 1;
      }

      // split the impulse into sideways and forward shares (fixed point, 4096 = 1)
      int sideShare = (relX * relX << 12) / lengthSq;
      // The shares add to about 4096: relative motion (3, 4) gives lengthSq 25, sideShare 1474 and
      // forwardShare 2621.
      int forwardShare = (relZ * relZ << 12) / lengthSq;
      int sidePush;
      // The sideways push is half the pitch difference times sideShare, at least 500, signed by
      // the relative sideways motion.
      if ((sidePush = (Math.abs(this.pitch - (target.pitch + bounce)) * sideShare >> 12) * 2048 >> 12) < 500) {
         sidePush = 500;
      }

      if (relX < 0) {
         sidePush = -sidePush;
      }

      // The forward push is the speed difference times forwardShare, at least 11377 when there is
      // forward motion, and no lower than -79644 after signing.
      int forwardPush = (Math.abs(this.velocity - target.velocity) * forwardShare >> 12) * 4096 >> 12;
      if (relZ != 0 && forwardPush < 11377) {
         forwardPush = 11377;
      }

      if (relZ < 0) {
         forwardPush = -forwardPush;
      }

      if (forwardPush < -79644) {
         forwardPush = -79644;
      }

      this.pitch -= sidePush;
      target.pitch += sidePush;
      this.velocity -= forwardPush;
      target.velocity += forwardPush;
      // When the push speeds this actor up but it stays slower than target, it is set 30720 above
      // target's speed.
      if (forwardPush < 0 && target.velocity > this.velocity) {
         this.velocity = target.velocity + 30720;
      }

      boolean pushedAside = false;
      // A mostly forward hit, forwardShare over 1024 or a quarter, moves this actor along the
      // track clear of target's length when their sides overlap; a mostly sideways hit within
      // target's length places it beside target on the side it came from and counts as pushed
      // aside.
      if (forwardShare > 1024) {
         if (this.lateral + rightExtent > target.lateral - targetLeft && this.lateral - leftExtent < target.lateral + targetRight) {
            if (gapPrev > 0 && gapNow < targetLength) {
               this.advanceDistance(targetLength - gapNow);
            } else if (gapPrev < 0 && gapNow > 0) {
               this.advanceDistance(-gapNow);
            }
         }
      } else if (gapNow >= 0 && gapNow <= targetLength) {
         if (this.prevLateral < target.prevLateral) {
            this.lateral = target.lateral - targetLeft - rightExtent;
         } else {
            this.lateral = target.lateral + targetRight + leftExtent;
         }

         pushedAside = true;
      }

      // Contact between teams sets the kind-1 side's targetId to -1, or this actor's to 1 when
      // neither is kind 1, and adds 10 to reloadDelay when the kind-1 actor is the target.
      if (this.team != target.team) {
         if (target.kind == 1) {
            target.targetId = -1;
         } else if (this.kind == 1) {
            this.targetId = -1;
         } else {
            this.targetId = 1;
         }

         if (target.kind == 1) {
            GameCanvas.reloadDelay += 10;
         }
      }

      // Knocks: on the left this actor gets steer 2 when pushed aside and 3 otherwise, and target
      // gets 1; on the right it gets 1 or 3 and target 2. A body with no life left crashes
      // instead.
      if (this.lateral < target.lateral) {
         if (this.life <= 0) {
            this.steer(0);
         } else if (pushedAside) {
            this.steer(2);
         } else {
            this.steer(3);
         }

         target.steer(1);
      } else {
         if (this.life <= 0) {
            this.steer(0);
         } else if (pushedAside) {
            this.steer(1);
         } else {
            this.steer(3);
         }

         target.steer(2);
      }

      return true;
   }

   /**
    * Rolls a random attack into other.pendingAttack: 1-10 gives 0, 11-25 gives 3, 26-45 gives 10,
    * 46-55 gives 1, 56-60 gives 6, 61-70 gives 4, 71-75 gives 8, 76-85 gives 5 and 86-100 gives 7;
    * a roll outside 1-100 leaves it unchanged. Swap tables then replace values listed as (from,
    * to) pairs.
    */
   private void pickAttack(LevelData other) {
      int roll;
      if ((roll = GameCanvas.randomRange(0, 100)) > 0 && roll <= 10) {
         other.pendingAttack = 0;
      } else if (roll > 10 && roll <= 25) {
         other.pendingAttack = 3;
      } else if (roll > 25 && roll <= 40) {
         other.pendingAttack = 10;
      } else if (roll > 40 && roll <= 45) {
         other.pendingAttack = 10;
      } else if (roll > 45 && roll <= 55) {
         other.pendingAttack = 1;
      } else if (roll > 55 && roll <= 60) {
         other.pendingAttack = 6;
      } else if (roll > 60 && roll <= 70) {
         other.pendingAttack = 4;
      } else if (roll > 70 && roll <= 75) {
         other.pendingAttack = 8;
      } else if (roll > 75 && roll <= 85) {
         other.pendingAttack = 5;
      } else if (roll > 85 && roll <= 100) {
         other.pendingAttack = 7;
      }

      int[] table = GameCanvas.attackSwaps[4];
      // For the kind-1 actor the unit's table, or its bonus table when bonusTimer is 5, swaps the
      // roll; 8 and 4 then become 0, and the tutorial forces 3 or 5 at its steps 5 and 8.
      if (other.kind == 1) {
         int[] unitTable = GameCanvas.attackSwaps[GameCanvas.activeUnit];
         if (GameCanvas.bonusTimer == 5) {
            unitTable = GameCanvas.bonusSwaps[GameCanvas.activeUnit];
         }

         for(int i = 0; i < unitTable.length; i += 2) {
            if (other.pendingAttack == unitTable[i]) {
               other.pendingAttack = unitTable[i + 1];
            }
         }

         if (other.pendingAttack != 8 && other.pendingAttack != 4) {
            System.out.println(new StringBuffer().append("").append(other.pendingAttack).append("\u6ca1\u6362").toString());
         } else {
            other.pendingAttack = 0;
            System.out.println("\u6362\u4e86");
         }

         if (GameCanvas.tutorialMode) {
            if (GameCanvas.countC == 5) {
               other.pendingAttack = 3;
               GameCanvas.countC = 6;
               GameCanvas.netRetries = this.section * 200 + this.segment + 4;
            } else if (GameCanvas.countC == 8) {
               other.pendingAttack = 5;
               GameCanvas.countC = 9;
               GameCanvas.netRetries = this.section * 200 + this.segment + 11;
            }
         }

         GameCanvas.dialog.setFrame(10);

         // Stores 8 plus GameCanvas.playerCar.pendingAttack as an item code in the first empty
         // slot, and pauses once the last slot is filled.
         for(int i = 0; i < GameCanvas.gameTimer; ++i) {
            if (GameCanvas.itemLevels[i] == 0) {
               GameCanvas.itemLevels[i] = 8 + GameCanvas.playerCar.pendingAttack;
               break;
            }
         }

         if (GameCanvas.flagArray[GameCanvas.gameTimer - 1]) {
            GameCanvas.paused = true;
            return;
         }

         GameCanvas.paused = false;
      } else if (GameCanvas.tutorialMode) {
         other.pendingAttack = -1;
      } else {
         for(int i = 0; i < table.length; i += 2) {
            if (other.pendingAttack == table[i]) {
               other.pendingAttack = table[i + 1];
            }
         }
      }

   }

   /**
    * Rival update for one frame: picks a cruise speed from the level tables, applies timed
    * statuses, stops after the last section, may pick up an attack, chooses a steering mode
    * through chooseMove, applies turn commands and runs simulate. During a battle it copies
    * GameCanvas.playerCar's speed and returns.
    */
   final void updateAi(int dt) {
      if (!this.active) {
         return;
      }

      if (GameCanvas.battleActive) {
         this.velocity = this.targetVelocity = GameCanvas.playerCar.velocity;
         this.pitch = 0;
         this.simulate(dt, 0, false);
         this.lean = 0;
         this.pose = 4;
         return;
      }

      int playerGap = gap(this.section, this.segment, this.offset, GameCanvas.playerCar.prevSection, GameCanvas.playerCar.prevSegment, GameCanvas.playerCar.prevOffset);
      // Mode 0 reselects the actor to shadow: slot 1 with three actors, otherwise a random even
      // slot; team 0 rerolls while it holds a dead slot and any of slots 0, 2 and 4 is alive.
      if (this.aiMode == 0 && GameCanvas.actorCount == 3) {
         this.targetSlotIdx = 1;
      } else if (this.aiMode == 0) {
         this.targetSlotIdx = GameCanvas.randomRange(0, 3) * 2;
      }

      if (GameCanvas.actors[0].life > 0 || GameCanvas.actors[2].life > 0 || GameCanvas.actors[4].life > 0) {
         while(this.team == 0 && GameCanvas.actors[this.targetSlotIdx].life <= 0 && !GameCanvas.battleActive) {
            this.targetSlotIdx = GameCanvas.randomRange(0, 3) * 2;
         }
      }

      LevelData ally = GameCanvas.actors[this.targetSlotIdx];
      int allyGap = gap(this.section, this.segment, this.offset, ally.prevSection, ally.prevSegment, ally.prevOffset);
      this.lastDist = cellIndex(this.section, this.segment, this.offset);
      int cruise = 0;
      int levelBonus = 0;

      if (GameCanvas.menuCursors[23] != 0) {
         levelBonus = 3;
      }

      // Cruise speed: the dropTable entry for this actor's attackTable rank, plus five per level
      // step (from level 3 the steps count from 3), plus aimOffset, less 7, times 2048; a non-zero
      // menuCursors[23] adds three steps, and other activeRacers values leave it 0.
      switch(GameCanvas.activeRacers) {
         case 0:
            cruise = (GameCanvas.dropTable[this.index][attackTable[this.index][2]] + (GameCanvas.activeRacers + levelBonus) * 5 - 7 + this.aimOffset) << 11;
            break;
         case 1:
            cruise = (GameCanvas.dropTable[this.index][attackTable[this.index][2]] + (GameCanvas.activeRacers + levelBonus) * 5 - 7 + this.aimOffset) << 11;
            break;
         case 2:
            cruise = (GameCanvas.dropTable[this.index][attackTable[this.index][2]] + (GameCanvas.activeRacers + levelBonus) * 5 - 7 + this.aimOffset) << 11;
            break;
         case 3:
            cruise = (GameCanvas.dropTable[this.index][attackTable[this.index][2]] + (GameCanvas.activeRacers - 3 + levelBonus) * 5 - 7 + this.aimOffset) << 11;
            break;
         case 4:
            cruise = (GameCanvas.dropTable[this.index][attackTable[this.index][2]] + (GameCanvas.activeRacers - 3 + levelBonus) * 5 - 7 + this.aimOffset) << 11;
            break;
         case 5:
            cruise = (GameCanvas.dropTable[this.index][attackTable[this.index][2]] + (GameCanvas.activeRacers - 3 + levelBonus) * 5 - 7 + this.aimOffset) << 11;
      }

      // The tutorial uses a fixed base of 52.
      if (GameCanvas.tutorialMode) {
         cruise = (52 + this.aimOffset) << 11;
      }

      if (this.life == 0) {
         this.statusTimer = 0;
         cruise = 0;
      }

      // Status 2 slows with aimOffset -70 and status 4 speeds up with 30, both reset when the
      // status expires; any status also ends at segment 100.
      if (this.statusTimer > 0) {
         boolean timed = false;
         if (this.statusTimer == 2) {
            timed = true;
            this.aimOffset = -70;
         } else if (this.statusTimer == 4) {
            timed = true;
            this.aimOffset = 30;
         }

         this.statusTimer = System.currentTimeMillis() - this.statusStart > (long)(this.statusTimer * 1000) ? 0 : this.statusTimer;
         if (timed && this.statusTimer == 0) {
            this.aimOffset = 0;
         }

         if (this.segment == 100) {
            this.statusTimer = 0;
            this.aimOffset = 0;
         }
      }

      // After the last section the rival queues message 0 once, picks a random stop segment, and
      // on reaching it returns before simulate, so it stops moving.
      if (this.section > GameCanvas.lastSection) {
         if (this.nextAiFrame == 0) {
            if (cruise != 0) {
               GameCanvas.posCount = 0;
               GameCanvas.posY = this.index;
               GameCanvas.queueText(GameCanvas.posCount);
            }

            this.nextAiFrame = GameCanvas.randomRange(2, 5);
         }

         if (this.nextAiFrame == this.segment) {
            this.fallTimer = 0;
            return;
         }
      }

      this.updateCombo();
      // More than 6500 ahead of GameCanvas.playerCar, or more than 100 behind while bonusTimer is
      // 5, a rival inside its own slice index*200 to index*200+200 of segment 15, 65, 115 or 165
      // rolls an attack; with menuCursors[23] at 1, team 1 does so at segments 40, 90, 140 and
      // 190.
      if (GameCanvas.menuCursors[23] == 0) {
         if ((playerGap < -100 && GameCanvas.bonusTimer == 5 || playerGap > 6500) && (this.segment == 15 || this.segment == 65 || this.segment == 115 || this.segment == 165) && this.offset > this.index * 200 && this.offset < 200 + this.index * 200) {
            this.pickAttack(this);
         }
      } else if (GameCanvas.menuCursors[23] == 1 && this.team == 1 && (this.segment == 40 || this.segment == 90 || this.segment == 140 || this.segment == 190) && this.offset > this.index * 200 && this.offset < 150 + this.index * 200) {
         this.pickAttack(this);
      }

      if (!this.hitLocked) {
         this.targetVelocity = cruise;
      }

      // Team 1 steers relative to GameCanvas.playerCar and others relative to the actor they
      // shadow, with a larger random bias.
      if (this.team == 1) {
         this.chooseMove(playerGap, 2);
      } else {
         this.chooseMove(allyGap, 3);
      }

      // Turn command: steers hard away from GameCanvas.playerCar's side with the ±102400000 input
      // that simulate treats as large, until lateral sits at ±1100.
      if (this.turnLeft) {
         if (this.lateral < GameCanvas.playerCar.lateral) {
            this.steerTarget = -102400000;
         } else if (this.lateral > GameCanvas.playerCar.lateral) {
            this.steerTarget = 102400000;
         }

         if (this.lateral == 1100 || this.lateral == -1100) {
            this.turnLeft = false;
         }
      }

      // Follow command: closes on GameCanvas.playerCar's lateral position until within 366.
      if (this.turnRight) {
         if (this.lateral < GameCanvas.playerCar.lateral - 366) {
            this.steerTarget = 8122;
         } else if (this.lateral > GameCanvas.playerCar.lateral + 366) {
            this.steerTarget = -8122;
         } else {
            this.steerTarget = 0;
         }
      }

      // Hold command: eases off while more than 150 ahead, otherwise sits 1000 under
      // GameCanvas.playerCar's speed.
      if (this.holdAim) {
         if (playerGap > 150) {
            this.aimOffset = -15;
         } else {
            this.velocity = GameCanvas.playerCar.velocity - 1000;
            this.aimOffset = 0;
         }
      }

      if (this.action != -1 && GameCanvas.actorList[this.index].finished) {
         this.action = -1;
      }

      this.simulate(dt, this.steerTarget, false);
      if (this.blinkCount > 0) {
         --this.blinkCount;
      }

   }

   /**
    * Sets aiMode from dist, the distance to the tracked actor, positive when this rival is ahead:
    * close and mid ranges reset to 0, beyond 10000 either way forces 5 or 6, and random rolls
    * weighted by bias pick a mode nearby. updateAim applies the mode; a pending attack also fires
    * here with a 40 percent chance per call.
    */
   private void chooseMove(int dist, int bias) {
      if (dist > -200 && dist < 200 || dist > 300 && dist < 700) {
         this.aiMode = 0;
      } else if (dist < -10000) {
         this.aiMode = 6;
      } else if (dist > 10000) {
         this.aiMode = 5;
      }

      // Beyond ±950 the rival is held within ±1100 and steered gently back.
      if (this.lateral > 950) {
         if (this.lateral > 1100) {
            this.lateral = 1100;
         }

         this.steerTarget = -20;
      } else if (this.lateral < -950) {
         if (this.lateral < -1100) {
            this.lateral = -1100;
         }

         this.steerTarget = 20;
      }

      if (dist < 300 && dist > 0 && this.aiMode == 0) {
         if (GameCanvas.randomRange(0, 60 * bias) > 80) {
            this.aiMode = 1;
         } else if (GameCanvas.randomRange(0, 60) <= 30) {
            if (GameCanvas.randomRange(0, 60) > 5) {
               this.aiMode = 2;
            }
         } else {
            this.aiMode = 3;
         }
      } else if (dist < 2000 && dist > 300 && this.aiMode == 0) {
         if (GameCanvas.randomRange(0, 60 * bias) > 90) {
            this.aiMode = 5;
         } else if (GameCanvas.randomRange(0, 60) <= 30) {
            if (GameCanvas.randomRange(0, 60) > 5) {
               this.aiMode = 4;
            }
         } else {
            this.aiMode = 3;
         }
      } else if (dist < -6000 && this.aiMode == 0) {
         if (GameCanvas.randomRange(0, 60 * bias) > 40) {
            this.aiMode = 4;
         } else {
            this.aiMode = 3;
         }
      }

      if (GameCanvas.playerCar.comboStep == 2) {
         if (this.team == 0) {
            this.aiMode = 2;
         } else {
            this.aiMode = 3;
         }
      }

      // Modes below 3 are raised to 3 here, so after this line only avoidCheck sets 2 or 4.
      if (this.aiMode < 3) {
         this.aiMode = 3;
      }

      if (GameCanvas.tutorialMode) {
         this.avoidCheck(dist);
      }

      if (this.pendingAttack != -1 && this.life != 0) {
         if (GameCanvas.randomRange(0, 100) < 40) {
            // Effects look smaller for farther rivals: screenScale from 400 up to 1000 takes the
            // next cell, and below 400 the one after.
            int sizeStep = 0;
            if (this.screenScale >= 400 && this.screenScale < 1000) {
               sizeStep = 1;
            } else if (this.screenScale < 400) {
               sizeStep = 2;
            }

            switch(this.pendingAttack) {
               case 0:
                  this.triggerAction(0, 18, GameCanvas.actorList[this.index]);
                  break;
               case 1:
                  this.triggerAction(1, 13, GameCanvas.actorList[this.index]);
                  break;
               case 2:
               default:
                  break;
               case 3:
                  this.triggerAction(3, 6 + sizeStep, GameCanvas.actorList[this.index]);
                  break;
               case 4:
                  this.triggerAction(4, 1 + sizeStep, GameCanvas.actorList[this.index]);
                  break;
               case 5:
                  this.triggerAction(5, 19, GameCanvas.actorList[this.index]);
                  break;
               case 6:
                  this.triggerAction(6, 10, GameCanvas.actorList[this.index]);
                  break;
               case 7:
                  this.triggerAction(7, 6 + sizeStep, GameCanvas.actorList[this.index]);
                  break;
               case 8:
                  this.triggerAction(8, 3 + sizeStep, GameCanvas.actorList[this.index]);
                  break;
               case 9:
                  this.triggerAction(9, 0, GameCanvas.actorList[this.index]);
            }

            this.pendingAttack = -1;
            this.aimCounter = 0;
         }

         ++this.aimCounter;
      }

      this.updateAim();
   }

   /**
    * Tutorial choreography for the scripted rivals in slots 4 and 0: far ahead they slow and block
    * fire through netPort, and close to GameCanvas.playerCar they dodge or speed up.
    */
   private void avoidCheck(int dist) {
      this.aiMode = 3;
      if ((GameCanvas.countC == 6 || GameCanvas.countC == 7) && GameCanvas.actors[4] == this || (GameCanvas.countC == 10 || GameCanvas.countC == 11 || GameCanvas.countC == 12) && GameCanvas.actors[0] == this) {
         if (dist > 5000) {
            this.aimOffset = -70;
            GameCanvas.netPort = 1;
            return;
         }

         if (dist > 3333 && GameCanvas.netPort != 2) {
            GameCanvas.netPort = 0;
            this.aimOffset = -20;
            return;
         }

         if (GameCanvas.countC == 6 || GameCanvas.countC == 7) {
            this.aiMode = 2;
            return;
         }
      } else if ((GameCanvas.countC == 9 || GameCanvas.countC == 10) && GameCanvas.actors[4] == this) {
         if (dist < -100 && this.lateral < GameCanvas.playerCar.lateral + 200 && this.lateral > GameCanvas.playerCar.lateral - 200) {
            this.aiMode = 2;
            GameCanvas.netPort = 1;
            System.out.println("\u8eb2\u907f");
            return;
         }

         if (dist < 1000) {
            System.out.println("\u6559\u5b66\u52a0\u901f");
            GameCanvas.netPort = 1;
            this.aiMode = 4;
         }
      }

   }

   /**
    * Turns aiMode into steering or speed: 1 steers toward its target, 2 steers away from
    * GameCanvas.playerCar, 3 goes straight and drops a temporary speed offset, 4 adds a rank-based
    * boost, 5 clears the boost, and 6 adds a catch-up boost that grows with level.
    */
   private void updateAim() {
      switch(this.aiMode) {
         case 1:
            if (this.lateral < (this.team == 1 ? GameCanvas.playerCar.lateral : GameCanvas.actors[this.targetSlotIdx].lateral)) {
               this.steerTarget = 4061;
            } else if (this.lateral > (this.team == 1 ? GameCanvas.playerCar.lateral : GameCanvas.actors[this.targetSlotIdx].lateral)) {
               this.steerTarget = -4061;
            } else {
               this.steerTarget = 0;
            }
            break;
         case 2:
            if (this.lateral < GameCanvas.playerCar.lateral) {
               this.steerTarget = -4061;
            } else if (this.lateral > GameCanvas.playerCar.lateral) {
               this.steerTarget = 4061;
            }
            break;
         case 3:
            if (this.aimOffset != -70 && this.statusTimer != 4) {
               this.aimOffset = 0;
            }

            this.steerTarget = 0;
            break;
         case 4:
            // Lower ranks get more: rank 0 gives 25 + 8 = 33, rank 4 gives 25.
            this.aimOffset = 25 + 2 * (4 - attackTable[this.index][2]);
            break;
         case 5:
            this.aimOffset = 0;
            break;
         case 6:
            if (GameCanvas.menuCursors[23] == 1) {
               this.aimOffset = 25 + (GameCanvas.activeRacers + 6) / 2 * 5;
            } else {
               this.aimOffset = 25 + GameCanvas.activeRacers / 2 * 5;
               if (GameCanvas.activeRacers < 2) {
                  this.aimOffset = 30;
               }
            }
      }

   }

   /**
    * Draws the current animation step at posX, posY, in world coordinates less the camera unless
    * screenSpace; parts come from the sheet or from image regions as in drawParts.
    */
   public final void drawSprite(Graphics g, boolean screenSpace) {
      if ((this.flags & 1) != 0) return;
      int px = this.posX;
      int py = this.posY;
      if (!screenSpace) {
         px -= GameCanvas.cameraX;
         py -= GameCanvas.cameraY - GameCanvas.cameraYOffset;
      }
      int imageWidth = 0;
      int imageHeight = 0;
      Image baked = null;
      SpriteSheet sheet = null;
      if (this.usesSheet) {
         sheet = this.sheet;
      } else if (this.usesImage) {
         baked = this.image;
         imageWidth = baked.getWidth();
         imageHeight = baked.getHeight();
      }
      int regX = 0;
      int regY = 0;
      int regW = 0;
      int regH = 0;
      short[] regions = partCoords[this.sheetIndex];
      short[] sizes = partSizes[this.sheetIndex];
      short start = partRanges[this.sheetIndex][this.frameId];
      short end = partRanges[this.sheetIndex][this.frameId + 1];
      for (int i = start; i < end; i += 4) {
          int part = regions[i] & 0xFF;
          int orient = regions[i + 3] & 0xFF;
          if (this.usesSheet) {
               int sizeIndex = part * 2;
               regW = sheet.frameSizes[sizeIndex    ] & 0xFF;
               regH = sheet.frameSizes[sizeIndex + 1] & 0xFF;
          } else if (this.usesImage) {
               part <<= 2;
               regX = sizes[part    ] & 0xFF;
               regY = sizes[part + 1] & 0xFF;
               regW = sizes[part + 2] & 0xFF;
               regH = sizes[part + 3] & 0xFF;
          }
          int baseX = px + this.offsetX;
          int baseY = py + this.offsetY;
          int drawX, drawY;
          if ((this.flip & 1) != 0) {
               drawX = baseX - regions[i + 2];
               orient ^= 1;
          } else {
               drawX = baseX + regions[i + 2];
          }
          if ((this.flip & 2) != 0) {
               drawY = baseY - regions[i + 1];
               orient ^= 2;
          } else {
               drawY = baseY + regions[i + 1];
          }
          int w, h;
          // Parts with orientation bit 4 swap width and height, shift left by their height unless
          // horizontally mirrored, and shift up by their width when vertically mirrored.
          if ((orient & 4) != 0) {
               if ((orient & 1) == 0) {
                    drawX -= regH;
               }
               if ((orient & 2) != 0) {
                    drawY -= regW;
               }
               w = regH;
               h = regW;
          } else {
               w = regW;
               h = regH;
          }
          int transform;
          switch (orient) {
               case 1: transform = 2; break;
               case 2: transform = 1; break;
               case 3: transform = 3; break;
               default: transform = 0; break;
          }
          if (this.usesSheet) {
               // In screen space with no clip rectangle, the existing clip is kept.
               if (screenSpace) {
                    if (this.clipEnabled) g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
               } else if (this.clipEnabled) {
                    g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
               } else {
                    g.setClip(drawX, drawY, w, h);
               }
               sheet.draw(g, part, drawX, drawY, transform);
          } else if (this.usesImage) {
               if (regX + regW > imageWidth) regW = imageWidth - regX;
               if (regY + regH > imageHeight) regH = imageHeight - regY;
               if (regW > 0 && regH > 0) {
                    if (this.clipEnabled) {
                         g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                    } else {
                         g.setClip(drawX, drawY, w, h);
                    }
                    g.drawRegion(baked, regX, regY, regW, regH, transform, drawX, drawY, 20);
               }
          }
     }
   }

   /**
    * Recovers from crashes and knocks over time. While crashed, the kind-1 actor's speed and pitch
    * shrink each call and, once slow, level, landed and out of time, it queues a respawn; other
    * crashed actors trail at 28/32 of GameCanvas.playerCar's speed until more than a segment
    * behind. A knock ends when fallTimer runs out, unlocking control.
    */
   final void updateFall(int dt) {
      if (this.grounded) {
         if (this.fallTimer > dt) {
            this.fallTimer -= dt;
         } else {
            this.fallTimer = 0;
         }

         if (this.kind == 1) {
            // The fraction removed is min(1.5*dt, 4096)/4096: dt 1024 removes 1536/4096, three
            // eighths.
            this.velocity += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.velocity) >> 12;
            this.pitch += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.pitch) >> 12;
            if (this.velocity < 11377 && Math.abs(this.pitch) < 50 && this.airTime == 0 && this.fallTimer == 0) {
               GameCanvas.respawnTimer = 400;
               GameCanvas.queueState(39, 35);
               return;
            }
         } else {
            this.velocity = GameCanvas.playerCar.velocity * 28 >> 5;
            if (this.velocity < 0) {
               this.velocity = 0;
            }

            if (this.gapTo(GameCanvas.playerCar) < -1024) {
               this.hitLocked = false;
               this.grounded = false;
               if (this.kind == 2) {
                  this.active = false;
                  return;
               }
            }
         }
      } else if (this.fallTimer > 0) {
         this.fallTimer -= dt;
         if (this.fallTimer <= 0) {
            this.hitLocked = false;
            if (this.kind != 1) {
               this.lean = 0;
               this.pose = 4;
            }
         }
      }

   }

   /**
    * Copies the actor's attackTable entry 1 into entry 0.
    */
   private void saveAim() {
      attackTable[this.index][0] = attackTable[this.index][1];
   }

   private void spawnItem(LevelData item, int seg, int lateral) {
   }

   /**
    * Handles track objects in every segment entered since the last step, walking forward from
    * prevSegment and wrapping at header[18]; only the kind-1 actor triggers them. The top four
    * bits of each itemTypes entry, mask 61440, give the object type, and afterwards walls at the
    * road edge hold the kind-1 actor back.
    */
   final void scanEvents() {
      if (this.grounded) {
         return;
      }

      short leftExtent = this.stats[6 + this.lean];
      short rightExtent = this.stats[6 - this.lean];
      int left = this.lateral - leftExtent;
      int right = this.lateral + rightExtent;
      int seg = this.prevSegment;

      while(seg != this.segment) {
         seg = (seg + 1) % GameCanvas.header[18];
         short object;
         int type = (object = GameCanvas.itemTypes[seg]) & 61440;
         if (this.kind == 1) {
            // Type 12288: obstacle boxes from GameCanvas.boxes indexed by the low 11 bits, as near
            // and far lateral pairs, mirrored across 0 when bit 2048 is set. An overlap under 100
            // on one side moves the body out and knocks it away; a deeper one puts it back to the
            // start of that segment. A missing box ends the scan.
            if (type == 12288) {
               System.out.println("F3D!!!!");
               short[] box;
               if ((box = GameCanvas.boxes[object & 2047]) == null) {
                  return;
               }

               int mirrored = object & 2048;
               int length = box.length;

               for(int i = 0; i < length; i += 2) {
                  int near = box[i];
                  int far = box[i + 1];
                  if (mirrored != 0) {
                     int swap = near;
                     near = -far;
                     far = -swap;
                  }

                  int overlapLeft = far - left;
                  int overlapRight = right - near;
                  if (overlapLeft > 0 && overlapRight > 0) {
                     if (overlapLeft < 100) {
                        this.lateral = far + leftExtent;
                        this.prevLateral = this.lateral;
                        this.steer(1);
                     } else if (overlapRight < 100) {
                        this.lateral = near - rightExtent;
                        this.prevLateral = this.lateral;
                        this.steer(2);
                     } else {
                        this.advanceDistance(-this.offset - (this.segment - seg << 10));
                     }
                  }
               }
            }

            short objectKind = GameCanvas.itemTypes[seg];
            short leftKind = GameCanvas.linkA[seg];
            short rightKind = GameCanvas.linkB[seg];
            // Side spawns: a linkA or linkB entry of 0 or more puts a track item offsetA inside
            // the left edge or offsetB past the right edge, in the first free of 32 trackItems
            // slots, except within the last 50 segments of the final section.
            if (leftKind >= 0 && (this.section < GameCanvas.lastSection || seg + 50 < GameCanvas.header[18])) {
               int itemLateral = GameCanvas.offsetA[seg] - GameCanvas.header[8];

               for(int slot = 0; slot < 32; ++slot) {
                  if (!GameCanvas.trackItems[slot].active) {
                     LevelData item;
                     (item = GameCanvas.trackItems[slot]).active = true;
                     item.hitLocked = false;
                     // The item starts 20 segments ahead, carrying into the next section, at
                     // height 100; its prev fields match so its first swept test sees no motion.
                     item.segment = seg + 20;
                     item.section = this.section;
                     if (item.segment >= GameCanvas.header[18]) {
                        item.segment -= GameCanvas.header[18];
                        ++item.section;
                     }

                     item.offset = 0;
                     item.lateral = itemLateral + 0;
                     item.airTime = 100;
                     item.prevSegment = item.segment;
                     item.prevOffset = item.offset;
                     item.prevLateral = item.lateral;
                     item.prevSection = item.section;
                     // Side items use animation 12 + kind - 20 and pendingKind -1, which matches
                     // no effect case in collidesWith.
                     item.setFrame(12 + leftKind - 20);
                     item.pendingKind = -1;
                     item.maxSpeed = seg;
                     item.hitType = 1;
                     break;
                  }
               }
            }

            if (rightKind >= 0 && (this.section < GameCanvas.lastSection || seg + 50 < GameCanvas.header[18])) {
               int itemLateral = GameCanvas.offsetB[seg] + GameCanvas.header[8];

               for(int slot = 0; slot < 32; ++slot) {
                  if (!GameCanvas.trackItems[slot].active) {
                     LevelData item;
                     (item = GameCanvas.trackItems[slot]).active = true;
                     item.hitLocked = false;
                     item.segment = seg + 20;
                     item.section = this.section;
                     if (item.segment >= GameCanvas.header[18]) {
                        item.segment -= GameCanvas.header[18];
                        ++item.section;
                     }

                     item.offset = 0;
                     item.lateral = itemLateral + 0;
                     item.airTime = 100;
                     item.prevSegment = item.segment;
                     item.prevOffset = item.offset;
                     item.prevLateral = item.lateral;
                     item.prevSection = item.section;
                     item.setFrame(12 + rightKind - 20);
                     item.pendingKind = -1;
                     item.maxSpeed = seg;
                     item.hitType = 1;
                     break;
                  }
               }
            }

            if (type == 61440) {
               short center = GameCanvas.objectLateral[seg];
               int low = center - 12;
               int high = low + 24;
               int overlapLeft = high - left;
               int overlapRight = right - low;
               continue;
            }

            // Type 0 spawns the segment's item kind once, or three times for kinds 4, 10 and 32 to
            // 37: at the centre, 700 left and 700 right.
            if (type == 0) {
               if (this.section >= GameCanvas.lastSection && seg + 50 >= GameCanvas.header[18]) {
                  continue;
               }

               short center = GameCanvas.objectLateral[seg];
               int spawned = 0;

               for(int slot = 0; slot < 32; ++slot) {
                  if (!GameCanvas.trackItems[slot].active) {
                     LevelData item;
                     (item = GameCanvas.trackItems[slot]).active = true;
                     item.hitLocked = false;
                     item.segment = seg + 20;
                     item.section = this.section;
                     if (item.segment >= GameCanvas.header[18]) {
                        item.segment -= GameCanvas.header[18];
                        ++item.section;
                     }

                     item.offset = 0;
                     item.lateral = center + (spawned > 0 ? (spawned % 2 == 0 ? 1 : -1) * 700 : 0);
                     item.airTime = 100;
                     item.prevSegment = item.segment;
                     item.prevOffset = item.offset;
                     item.prevLateral = item.lateral;
                     item.prevSection = item.section;
                     item.setFrame(objectKind);
                     item.pendingKind = objectKind;
                     item.maxSpeed = seg;
                     item.hitType = 1;
                     ++spawned;
                     if (spawned == (objectKind != 4 && objectKind != 10 && objectKind != 32 && objectKind != 33 && objectKind != 34 && objectKind != 35 && objectKind != 36 && objectKind != 37 ? 1 : 3)) {
                        break;
                     }
                  }
               }
               continue;
            }

            // Type 32768 locks control through steer(4) while on the ground.
            if (type == 32768) {
               if (this.airTime == 0) {
                  this.steer(4);
               }
               continue;
            }

            if (type == 20480) {
               if (this.section == 2) {
               }
               continue;
            }

            // Type 45056 starts a cooldown taken from the low 12 bits.
            if (type == 45056 && this.section <= GameCanvas.lastSection) {
               GameCanvas.startCooldown(object & 4095);
            }
         }
      }

      // Walls: bits 0-1 of the segment's kind mark walls on the left (1), right (2) or both (3);
      // the kind-1 actor over a walled edge is set back against it and knocked inward.
      if (!this.grounded && this.edgeState != 0) {
         int walls = GameCanvas.kinds[this.segment] & 3;
         boolean leftWall = walls == 3 || walls == 1;
         boolean rightWall = walls == 3 || walls == 2;
         if (this.kind == 1) {
            if (this.edgeSide == 1 && leftWall) {
               this.lateral = this.leftBound() + leftExtent;
               this.steer(1);
            }

            if (this.edgeSide == 2 && rightWall) {
               this.lateral = this.rightBound() - rightExtent;
               this.steer(2);
            }
         }
      }

   }

   /**
    * Projects the actor for view row view: depth and world x, y are interpolated across the
    * segment by offset, then screen x is 120 + x*dragX/depth and screen y is horizonY -
    * y*dragX/depth. Returns false at or behind the camera. Scale is 1200 (hitType 1) or 700 over
    * depth, capped at 3500: depth 2048 with hitType 1 gives 2400.
    */
   final boolean toScreen(int view) {
      int depth;
      if ((depth = (GameCanvas.segDz[view] * this.offset >> 12) + GameCanvas.segZ[view]) <= 0) {
         return false;
      } else {
         int worldX = (GameCanvas.segDx[view] * this.offset >> 12) + this.lateral + GameCanvas.rowX[view];
         int worldY = (GameCanvas.segDy[view] * this.offset >> 12) + GameCanvas.rowY[view];
         int sx = 120 + worldX * GameCanvas.dragX / depth;
         int sy = GameCanvas.horizonY - worldY * GameCanvas.dragX / depth;
         int scale = (600 + (this.hitType == 1 ? 600 : 100) << 12) / depth;
         this.screenX = sx;
         this.screenY = sy;
         // On screens 35, 48 and 49 the kind-1 figure's screen y goes no lower than 298.
         if (this.kind == 1 && (GameCanvas.currentScreen == 35 || GameCanvas.currentScreen == 48 || GameCanvas.currentScreen == 49)) {
            this.screenY = this.screenY > 298 ? 298 : this.screenY;
         }

         if (scale > 3500) {
            scale = 3500;
         }

         this.screenScale = scale;
         return true;
      }
   }
}
