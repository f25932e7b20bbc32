/*
 * Runs one fighter of a two-player bout. A state table is loaded once and shared by all fighters;
 * for each move it holds an input code, a list of frame ids or a chain of other moves' codes,
 * per-tick movement offsets and packed properties. Each call to update or tickIdle runs
 * handleInput, which moves the sprite by the current state's offsets, ends or chains states when
 * their path finishes, and builds combo codes from successive inputs. It looks those codes up with
 * findStateIndex or findAltStateIndex, depending on guardOn. Attacks reach the other fighter
 * through opponent, which must be set before the first update: tryLandAttack calls the opponent's
 * reactToOpponentAttack, and grabs place the opponent with jumpToState. The static tables and
 * resource stream are shared by all instances, and resources are opened through the class of the
 * most recently constructed fighter.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Fighter extends PathSprite {
   /**
    * Codes are strings of hexadecimal digits, one per input, so CODE_0001 is 1, CODE_0010 is 16
    * and CODE_0100 is 256.
    */
   private static final int CODE_0000 = packCode(0, 0, 0, 0);
   private static final int CODE_0001 = packCode(0, 0, 0, 1);
   private static final int CODE_0010 = packCode(0, 0, 1, 0);
   private static final int CODE_0011 = packCode(0, 0, 1, 1);
   private static final int CODE_0100 = packCode(0, 1, 0, 0);
   private static final int CODE_0101 = packCode(0, 1, 0, 1);
   private static final int CODE_0110 = packCode(0, 1, 1, 0);
   private static final int CODE_0111 = packCode(0, 1, 1, 1);
   public static final int[] codeTable = new int[]{2, 3, 7, 55, 39, 5, 6, 4, 8, 34, 51, 54, 85, 86, 1414, 1362, 1365, 1366, 21846, 21842, 21843, 102, 53, 66, 69, 100, 82, 37, 134, 2147, 2150, 38, 802, 1094, 1126, 549, 645, 8789, 550, 614, 8806, 1635, 1058, 1061, 1123, 33382, 1125, 1074, 133, 84, 2086, 805, 1380, 8790, 14373};
   /**
    * Shared by every loader in turn; each reader opens, consumes and closes it before the next one
    * is opened.
    */
   private static InputStream resourceStream;
   /**
    * Set by each constructor before initPlayer, so the static loader can open resources through
    * it.
    */
   private static Class ownerClass;
   /**
    * These fields, through lowState, hold indices into the shared state tables, and most are
    * resolved from codes in initPlayer; a code with no matching state leaves -1.
    */
   public int standState;
   public int hitReactionState;
   public int blockReactionState;
   public int collapseState;
   public int downState;
   public int getUpState;
   public int guardState;
   public int ringOutState;
   public int walkForwardState;
   public int walkBackwardState;
   public int winPoseState;
   public int throwState;
   public int downAttackState;
   public int downHitState;
   public int fallState;
   public int stanceSwitchState;
   public int sweepState;
   public int launchState;
   public int guardAltState;
   public int standAltState;
   public int walkForwardAltState;
   public int walkBackwardAltState;
   public int hitReactionAltState;
   public int blockReactionAltState;
   public int stanceSwitchAltState;
   public int wakeupState;
   public int finishState;
   public int overheadState;
   public int lowState;
   /**
    * facing multiplies horizontal offsets and distances, so it is expected to be 1 or -1;
    * moveDirection is 1 when facing is 1 and -1 otherwise, and mirrors the movement steps.
    */
   public int facing;
   public int moveDirection;
   public int playerIndex;
   /**
    * Second offset table, read from the heads reference file and used by draw to place backImages.
    */
   private PathSprite shadow;
   public Fighter opponent;
   /**
    * Set on a fighter caught in a grab; draw copies the grabber's tick so both animations stay in
    * step, and lying down clears it.
    */
   public PathSprite grabber;
   /**
    * Step list of the chain being played (a -1 head, then state codes), with sequenceIndex at the
    * current step; null when no chain runs.
    */
   private int[] pendingMoves;
   /**
    * Per state: the frame ids to play, or -1 followed by the codes of the chained states.
    */
   private static int[][] stateMoves;
   /**
    * Per state: movement offsets, two entries per frame for modes 1 and 2, an x,y pair for each of
    * two ticks in mode 3, and null for other modes.
    */
   private static int[][] moveOffsets;
   /**
    * Per state: code, active frame, base value, reach, distance up to the active frame, total
    * distance, packed move bits and type bits; chain entries hold only the code.
    */
   private static int[][] stateInfo;
   /**
    * Per state: bit n is set when player index n may use the state; getStateProp reports 0 for
    * every property when the bit is clear.
    */
   private static byte[] stateFlags;
   public Image[] frontImages;
   public byte[] activePalette;
   private byte[] palettePrimary = new byte[144];
   private byte[] paletteSecondary = new byte[144];
   /**
    * One flag per frame id, filled by clearLoadedMoves.
    */
   public boolean[] loadedMoves = new boolean[604];
   public Image[] backImages;
   public byte[] headPalette;
   /**
    * Input digits typed so far, with the newest in the low four bits.
    */
   public int comboCount;
   /**
    * Calls left before the combo digits are dropped; each new input resets it to 6.
    */
   private int recoveryTimer;
   private int lastInput;
   private int lastFallSpeed;
   public int speedScale;
   public int currentState;
   private int sequenceIndex;
   /**
    * Calls to wait after a move before a fresh move can start from stand.
    */
   private int actionCooldown;
   public int hitPoints;
   public int roundsWon;
   /**
    * Set when this fighter's attack reached its active frame; it turns the next end-of-move
    * cooldown into 8.
    */
   private boolean bufferedAction;
   public boolean guardOn;
   /**
    * Time the fighter last went down, which drives the one-second timeout.
    */
   private long downStartTime = 0L;
   /**
    * Guard mode shown by the current stand animation; when it differs from guardOn, a stance
    * switch is played.
    */
   private boolean lastGuardState = false;
   /**
    * Tracks whether input 8 was held on the previous call, so a toggle happens only on the press
    * edge.
    */
   private boolean wasGuardPressed = false;

   public Fighter(int playerIndex, String label, int facing) {
      // ownerClass must be set before initPlayer, whose first load opens resources through it.
      ownerClass = this.getClass();
      this.initPlayer(playerIndex, label, facing);
   }

   public final void initPlayer(int playerIndex, String label, int facing) {
      System.out.println("init player");
      this.playerIndex = playerIndex;
      this.facing = facing;
      if (facing == 1) {
         this.moveDirection = 1;
      } else {
         this.moveDirection = -1;
      }

      // The tables are loaded only once for all fighters; releaseStateData nulls them so that the
      // next initPlayer reloads them.
      if (stateInfo == null) {
         loadStateData("/vfm_moves.dat");
      }

      try {
         // Each player's 144-byte primary palette starts at 144 × playerIndex; the secondary one
         // is read after skipping another 1008 bytes. The first three bytes of each are
         // overwritten with fixed values.
         resourceStream = ownerClass.getResourceAsStream("/vfm_palsbody.dat");
         resourceStream.skip(144 * playerIndex);
         resourceStream.read(this.palettePrimary);
         this.palettePrimary[0] = 18;
         this.palettePrimary[1] = 52;
         this.palettePrimary[2] = 86;
         resourceStream.skip(1008L);
         resourceStream.read(this.paletteSecondary);
         this.paletteSecondary[0] = 18;
         this.paletteSecondary[1] = 52;
         this.paletteSecondary[2] = 86;
         resourceStream.close();
         this.headPalette = new byte[48];
         // Head palettes are 48 bytes per player, starting at 48 × playerIndex.
         resourceStream = ownerClass.getResourceAsStream("/vfm_palsheads.dat");
         resourceStream.skip(48 * playerIndex);
         resourceStream.read(this.headPalette);
         this.headPalette[0] = 18;
         this.headPalette[1] = 52;
         this.headPalette[2] = 86;
         resourceStream.close();
         // capacity must be set before the first setOffsetAt, which sizes the offset arrays from
         // it.
         this.capacity = 604;
         this.shadow = new PathSprite(604);
         resourceStream = ownerClass.getResourceAsStream("/vfm_refsbody.dat");

         // Body offsets form one table shared by all players, of byte pairs biased by 128, with x
         // mirrored by facing: the pair (138, 120) with facing -1 gives x -10 and y -8.
         for(int i = 0; i < this.capacity; ++i) {
            this.setOffsetAt(i, (byte)((resourceStream.read() - 128) * facing), (byte)(resourceStream.read() - 128));
         }

         resourceStream.close();
         resourceStream = ownerClass.getResourceAsStream("/vfm_refsheads.dat");
         // Head offsets are stored per player as 604 pairs, or 1208 bytes each.
         resourceStream.skip(1208 * playerIndex);

         for(int i = 0; i < this.capacity; ++i) {
            this.shadow.setOffsetAt(i, (byte)((resourceStream.read() - 128) * facing), (byte)(resourceStream.read() - 128));
         }

         resourceStream.close();
      } catch (Exception e) {
         // A failed read is only printed; the state lookups below run anyway.
         e.printStackTrace();
      }

      // Special states are found by code in the primary table (property 80 clear).
      this.standState = this.findStateIndex(CODE_0000);
      this.hitReactionState = this.findStateIndex(CODE_0001);
      this.blockReactionState = this.findStateIndex(CODE_0010);
      this.collapseState = this.findStateIndex(CODE_0011);
      this.downState = this.findStateIndex(CODE_0100);
      this.getUpState = this.findStateIndex(CODE_0101);
      this.ringOutState = this.findStateIndex(CODE_0110);
      this.winPoseState = this.findStateIndex(CODE_0111);
      this.guardState = this.findStateIndex(4);
      this.walkForwardState = this.findStateIndex(2);
      this.walkBackwardState = this.findStateIndex(3);
      this.fallState = this.findStateIndex(119);
      this.wakeupState = this.findStateIndex(7);
      this.sweepState = this.findStateIndex(39);
      this.launchState = this.findStateIndex(55);
      this.overheadState = this.findStateIndex(34);
      this.lowState = this.findStateIndex(51);
      this.throwState = this.findStateIndex(5);
      this.downAttackState = this.findStateIndex(packCode(5, 1, 0, 1));
      this.downHitState = this.findStateIndex(packCode(1, 0, 0, 0));
      this.stanceSwitchState = this.findStateIndex(packCode(8, 0, 0, 0));
      // Guard-stance versions come from the alternate table (property 80 set).
      this.stanceSwitchAltState = this.findAltStateIndex(packCode(8, 0, 0, 0));
      this.standAltState = this.findAltStateIndex(CODE_0000);
      this.guardAltState = this.findAltStateIndex(4);
      this.hitReactionAltState = this.findAltStateIndex(CODE_0001);
      this.blockReactionAltState = this.findAltStateIndex(CODE_0010);
      this.walkForwardAltState = this.findAltStateIndex(2);
      this.walkBackwardAltState = this.findAltStateIndex(3);
   }

   /**
    * Returns to the primary stand with guard off, clears the combo digits, chain progress and last
    * input, and sets the speed scale back to 1.
    */
   public final void resetToStand() {
      this.setState(this.standState);
      this.speedScale = 1;
      this.lastInput = 0;
      this.comboCount = 0;
      this.sequenceIndex = 0;
      this.pendingMoves = null;
      this.guardOn = false;
   }

   public final void tickIdle() {
      this.handleInput(0);
   }

   public void update(int input) {
      this.handleInput(input);
   }

   /**
    * One game step, in this order: apply the current state's movement; handle walk release, lying
    * down and path ends; update the timers; collapse or advance the animation; read combos; apply
    * falling. It returns early only while the guard is held on its active frame.
    */
   private void handleInput(int input) {
      // In the winner's pose all input is ignored.
      if (this.currentState == this.winPoseState) {
         input = 0;
      }

      // Any input outside the four moving states turns motion back to the facing direction.
      if (input != 0 && !this.isMovingState(this.currentState)) {
         this.moveDirection = this.facing;
      }

      // Guard mode toggles once per press of 8; holding the key keeps wasGuardPressed true, so the
      // mode does not flip again.
      if (input == 8) {
         if (!this.wasGuardPressed) {
            this.guardOn = !this.guardOn;
         }

         this.wasGuardPressed = true;
      } else {
         this.wasGuardPressed = false;
      }

      if (this.currentState != this.standState && this.currentState != this.standAltState) {
         // Holding 4 while the guard pose sits on its active frame, with the tick equal to
         // speedScale, freezes the fighter: the return skips movement, timers, the animation step
         // and falling.
         if (input == 4 && (this.currentState == this.guardState && this.frameIndex == this.getStateProp(this.guardState, 1) || this.currentState == this.guardAltState && this.frameIndex == this.getStateProp(this.guardAltState, 1)) && this.getTickCounter() == this.speedScale) {
            return;
         }

         // Property 10 is the movement mode: 1 moves along x (mirrored by moveDirection), 2 along
         // y, 3 both. Above speedScale 1, the tick is divided by it to pick the entry, and the
         // step is divided too; with speedScale 2, an entry of 512 moves 256 on tick 0 and again
         // on tick 1.
         switch(this.getStateProp(this.currentState, 10)) {
         case 1:
            if (this.speedScale <= 1) {
               this.translate(moveOffsets[this.currentState][(this.frameIndex << 1) + this.getTickCounter()] * this.moveDirection, 0);
            } else {
               this.translate(moveOffsets[this.currentState][(this.frameIndex << 1) + this.getTickCounter() / this.speedScale] / this.speedScale * this.moveDirection, 0);
            }
            break;
         case 2:
            if (this.speedScale <= 1) {
               this.translate(0, moveOffsets[this.currentState][(this.frameIndex << 1) + this.getTickCounter()]);
            } else {
               this.translate(0, moveOffsets[this.currentState][(this.frameIndex << 1) + this.getTickCounter() / this.speedScale] / this.speedScale);
            }
            break;
         case 3:
            if (this.speedScale <= 1) {
               this.translate(moveOffsets[this.currentState][(this.frameIndex << 2) + (this.getTickCounter() << 1)] * this.moveDirection, moveOffsets[this.currentState][(this.frameIndex << 2) + (this.getTickCounter() << 1) + 1]);
            } else {
               this.translate(moveOffsets[this.currentState][(this.frameIndex << 2) + (this.getTickCounter() / this.speedScale << 1)] / this.speedScale * this.moveDirection, moveOffsets[this.currentState][(this.frameIndex << 2) + (this.getTickCounter() / this.speedScale << 1) + 1] / this.speedScale);
            }
         }

         // A held walk ends as soon as its input is released
         if (this.currentState == this.walkForwardState && input != 2 || this.currentState == this.walkBackwardState && input != 3 || this.currentState == this.walkForwardAltState && input != 2 || this.currentState == this.walkBackwardAltState && input != 3) {
            this.lastInput = 0;
            // If guard mode has not changed since the last stand, return to the stand that matches
            // it; otherwise play the stance switch and record the new mode.
            if (this.lastGuardState == this.guardOn) {
               if (this.guardOn) {
                  this.setState(this.standAltState);
               } else {
                  this.setState(this.standState);
               }
            } else {
               if (this.guardOn) {
                  this.setState(this.stanceSwitchState);
               } else {
                  this.setState(this.stanceSwitchAltState);
               }

               this.lastGuardState = this.guardOn;
            }
         }

         if (this.currentState == this.downState) {
            // Lying down ends after one second even without input.
            boolean timedOut = System.currentTimeMillis() - this.downStartTime > 1000L;
            // Leaving the down state needs an input once the cooldown is over, or the timeout.
            // Input 5, for instance, looks up code 0x510; a timeout gets up instead.
            if (input != 0 && this.actionCooldown <= 0 || timedOut) {
               int nextState;
               // Follow-ups from lying down are looked up as the input shifted into the upper digits
               // with 1 in the second digit.
               if ((nextState = this.findStateIndex(input << 8 | 16)) != -1 && !timedOut) {
                  this.setState(nextState);
               } else if (this.hitPoints > 0) {
                  this.setState(this.getUpState);
               }
            }
         } else if (this.isAtPathEnd()) {
            // At the end of a path, a running chain moves to its next step; after the last step
            // the chain is cleared, and the end handling below runs in the same call.
            if (this.pendingMoves != null) {
               if (this.sequenceIndex < this.pendingMoves.length - 1) {
                  ++this.sequenceIndex;
                  this.enterState(this.findStateIndex(this.pendingMoves[this.sequenceIndex]), false);
               } else {
                  this.pendingMoves = null;
               }
            }

            if (this.pendingMoves == null) {
               int guardMode;
               // Finishing a block reaction holds the guard pose on its active frame rather than
               // returning to stand.
               if (this.currentState == this.blockReactionState) {
                  if (this.guardOn) {
                     this.setState(this.guardAltState);
                     this.frameIndex = this.getStateProp(this.guardAltState, 1);
                     this.setTickLimit(this.speedScale);
                     return;
                  }

                  this.setState(this.guardState);
                  this.frameIndex = this.getStateProp(this.guardState, 1);
                  this.setTickLimit(this.speedScale);
                  return;
               } else if (this.currentState != this.guardState && this.currentState != this.guardAltState && this.currentState != this.getUpState && this.currentState != this.overheadState && this.currentState != this.lowState && this.currentState != this.stanceSwitchState && this.currentState != this.stanceSwitchAltState) {
                  if (this.currentState != this.hitReactionState && this.currentState != this.hitReactionAltState) {
                     this.actionCooldown = 5;
                  } else {
                     this.actionCooldown = 3;
                  }
               } else {
                  this.lastInput = 0;
                  this.actionCooldown = 0;
               }

               // An attack that reached its active frame overrides these values with a cooldown of
               // 8.
               if (this.bufferedAction) {
                  this.actionCooldown = 8;
                  this.bufferedAction = false;
               }

               // A frame value of 65 marks a path that ends lying down.
               if (path[this.frameIndex] == 65) {
                  // Landing from anything but the down-hit reaction adds a 15-call wait before a
                  // follow-up.
                  if (this.currentState != this.downHitState) {
                     this.actionCooldown = 15;
                  }

                  this.setState(this.downState);
                  this.downStartTime = System.currentTimeMillis();
                  this.grabber = null;
               } else if (this.currentState == this.winPoseState) {
                  // The winner's pose loops its last three frames until another state takes over.
                  this.frameIndex -= 3;
               } else if (this.currentState != this.ringOutState) {
                  // States with property 82 force guard mode to property 81 (0 is off, 1 is on)
                  // and set lastGuardState to match, so no stance switch follows.
                  if (this.getStateProp(this.currentState, 82) == 1) {
                     if ((guardMode = this.getStateProp(this.currentState, 81)) == 0 && this.guardOn) {
                        this.lastGuardState = false;
                        this.guardOn = false;
                     } else if (guardMode == 1 && !this.guardOn) {
                        this.lastGuardState = true;
                        this.guardOn = true;
                     }
                  }

                  if (this.guardOn == this.lastGuardState) {
                     if (this.guardOn) {
                        this.setState(this.standAltState);
                     } else {
                        this.setState(this.standState);
                     }
                  } else {
                     if (this.guardOn) {
                        this.setState(this.stanceSwitchState);
                     } else {
                        this.setState(this.stanceSwitchAltState);
                     }

                     this.lastGuardState = this.guardOn;
                  }
               }
            }
         }
      } else {
         // At stand, a guard toggle with no input plays the stance switch at once.
         if (this.guardOn != this.lastGuardState && input == 0) {
            if (this.guardOn) {
               this.setState(this.stanceSwitchState);
            } else {
               this.setState(this.stanceSwitchAltState);
            }

            this.lastGuardState = this.guardOn;
         }

         // A code of five or more digits (65536 is 0x10000) is discarded.
         if (this.comboCount >= 65536) {
            this.comboCount = 0;
         }

         // During the post-move cooldown, only walking (2, 3) and guard (4) start directly, and
         // comboCount takes that input as its first digit; enterState ignores a -1 result, so a
         // missing state changes nothing.
         if (this.actionCooldown > 0 && (input == 2 || input == 3 || input == 4)) {
            int stateIndex = 0;
            if (!this.guardOn) {
               stateIndex = this.findStateIndex(input);
            } else {
               stateIndex = this.findAltStateIndex(input);
            }

            this.setState(stateIndex);
            this.lastInput = input;
            this.comboCount = input;
         }
      }

      if (this.actionCooldown > 0) {
         --this.actionCooldown;
      }

      // The combo window lasts recoveryTimer calls; when it expires the digits are dropped and, if
      // no chain runs, the chain index is reset.
      if (this.recoveryTimer > 0) {
         --this.recoveryTimer;
      } else {
         this.comboCount = 0;
         if (this.pendingMoves == null) {
            this.sequenceIndex = 0;
         }
      }

      // With hitPoints exhausted, the fighter collapses unless the opponent is in a grab state
      // (property 12).
      if (this.hitPoints == 0 && this.currentState != this.downState && this.currentState != this.collapseState && this.currentState != this.ringOutState && this.opponent.getStateProp(this.opponent.currentState, 12) == 0) {
         this.setState(this.collapseState);
      } else {
         // The animation advances one tick, so each frame lasts speedScale + 1 calls.
         this.stepForward(this.speedScale);
      }

      // Combo input is read only when the current state lacks property 13, and either the fighter
      // is idle at stand or switching stance with no cooldown, or a combo has already started.
      if (this.getStateProp(this.currentState, 13) == 0 && ((this.currentState == this.standState || this.currentState == this.standAltState || this.currentState == this.stanceSwitchState || this.currentState == this.stanceSwitchAltState) && this.actionCooldown <= 0 || this.comboCount != 0)) {
         // A held key adds one digit, because an input equal to lastInput is skipped. Pressing 2
         // then 3 builds 0x23 (35), which is looked up in the table for the current guard mode.
         if (input != 0 && input != this.lastInput) {
            // Append the new input to the running combo code
            this.comboCount = this.comboCount << 4 | input;
            this.recoveryTimer = 6;
            int comboState = 0;
            if (!this.guardOn) {
               comboState = this.findStateIndex(this.comboCount);
            } else {
               comboState = this.findAltStateIndex(this.comboCount);
            }

            // An unmatched combo from idle falls back to the latest single input.
            if (comboState == -1 && (this.currentState == this.standState || this.currentState == this.standAltState || this.currentState == this.stanceSwitchState || this.currentState == this.stanceSwitchAltState) && this.actionCooldown <= 0) {
               if (!this.guardOn) {
                  comboState = this.findStateIndex(input);
               } else {
                  comboState = this.findAltStateIndex(input);
               }
            }

            // Any input of 5 or more against a lying opponent becomes the down attack.
            if (this.opponent.currentState == this.downState && input >= 5) {
               this.setState(this.downAttackState);
            } else if (comboState != -1) {
               this.setState(comboState);
               // Grab moves (property 12) need the opponent within reach (property 3) and able to
               // enter a reaction state, whose code is this code with a 0 digit appended: 0x56
               // gives 0x560. Otherwise this fighter returns to stand and the combo ends.
               if (this.getStateProp(this.currentState, 12) != 0) {
                  if (this.getOpponentDistance() <= this.getStateProp(this.currentState, 3) && this.opponent.jumpToState(this.findStateIndex(this.getStateProp(this.currentState, 0) << 4))) {
                     this.opponent.grabber = this;
                  } else {
                     this.setState(this.standState);
                     this.comboCount = 0;
                  }
               }

               // Entering the state stored in finishState also puts the opponent into its own
               // finishState, unless that is -1.
               if (comboState == this.finishState && this.opponent.finishState != -1) {
                  this.opponent.setState(this.opponent.finishState);
               }
            }
         }

         this.lastInput = input;
      }

      int fallSpeed = 0;
      // While collapsed or down above the ground (posY below 0), the fall speed starts at 64 and
      // doubles each call until the next step would reach 0, which snaps posY to 0. From -1000,
      // the positions are -936, -808, -552, -40, then 0.
      if ((this.currentState == this.collapseState || this.currentState == this.downState) && this.posY < 0) {
         if (this.lastFallSpeed == 0) {
            fallSpeed = 64;
         } else {
            fallSpeed = this.lastFallSpeed << 1;
         }

         int newY;
         if ((newY = this.posY + fallSpeed) >= 0) {
            newY = fallSpeed = this.lastFallSpeed = 0;
         }

         this.setPosition(this.posX, newY);
      }

      // This is zero when not falling, so the next fall starts again at 64.
      this.lastFallSpeed = fallSpeed;
   }

   /**
    * Requires the tables to be loaded.
    */
   public static int getStateCount() {
      return stateInfo.length;
   }

   /**
    * Rebuilds loadedMoves from scratch, marking every frame id used by a frame-list state
    * available to this player. Chain entries start with -1, so the inner loop stops at once and
    * they mark nothing.
    */
   public final void clearLoadedMoves() {
      for(int i = 0; i < this.loadedMoves.length; ++i) {
         this.loadedMoves[i] = false;
      }

      for(int state = 0; state < stateFlags.length; ++state) {
         if ((stateFlags[state] & 1 << this.playerIndex) != 0) {
            for(int n = 0; n < stateMoves[state].length && stateMoves[state][n] != -1; ++n) {
               this.loadedMoves[stateMoves[state][n]] = true;
            }
         }
      }

   }

   // Packs four 4-bit digits into one input code
   private static final int packCode(int b15, int b14, int b13, int b12) {
      return b15 << 12 | b14 << 8 | b13 << 4 | b12;
   }

   /**
    * Decides whether entering a state is reported to BattleScene.cursorIndex.
    */
   public abstract boolean isLocalPlayer();

   private final void setState(int index) {
      this.enterState(index, true);
   }

   /**
    * Ignores -1 and null entries. A frame-list state becomes currentState and restarts the path at
    * frame 0. A chain is stored in pendingMoves, and its step at sequenceIndex is entered
    * recursively without touching the cursor, so currentState holds the step's index rather than
    * the chain's own.
    */
   private final void enterState(int idx, boolean setCursor) {
      if (idx >= 0 && stateMoves[idx] != null) {
         if (this.isLocalPlayer() && setCursor) {
            BattleScene.cursorIndex = idx;
         }

         if (stateMoves[idx][0] != -1) {
            this.currentState = idx;
            this.setPath(stateMoves[idx]);
         } else {
            this.pendingMoves = stateMoves[idx];
            // A sequenceIndex of 0 points at the -1 head, so it is moved to 1, either here or in
            // the else branch below.
            if (this.sequenceIndex == 0 && this.currentState != this.standState && this.currentState != this.standAltState) {
               ++this.sequenceIndex;
            }

            if (this.sequenceIndex < this.pendingMoves.length) {
               // When coming from a non-stand state whose frame index fits in the new step, the
               // step keeps the old frame index and tick, so the animation continues in place.
               if (this.currentState != this.standState && this.currentState != this.standAltState && this.frameIndex < stateMoves[this.findStateIndex(this.pendingMoves[this.sequenceIndex])].length) {
                  int savedFrame = this.frameIndex;
                  int savedTick = this.getTickCounter();
                  if (this.sequenceIndex < this.pendingMoves.length) {
                     this.enterState(this.findStateIndex(this.pendingMoves[this.sequenceIndex]), false);
                  }

                  this.frameIndex = savedFrame;
                  this.setTickLimit(savedTick);
               } else {
                  // Otherwise the index moves on before the step is entered; from stand with index
                  // 0, this enters step 1.
                  ++this.sequenceIndex;
                  if (this.sequenceIndex < this.pendingMoves.length) {
                     this.enterState(this.findStateIndex(this.pendingMoves[this.sequenceIndex]), false);
                  }
               }
            }
         }

         // The throw state is replaced right away by the state with code 0x500 (1280), which
         // becomes currentState.
         if (idx == this.throwState) {
            int followUp = this.findStateIndex(1280);
            this.currentState = followUp;
            this.setPath(stateMoves[followUp]);
         }

      }
   }

   public final void setPalette(boolean primary) {
      if (primary) {
         this.activePalette = this.palettePrimary;
      } else {
         this.activePalette = this.paletteSecondary;
      }

   }

   /**
    * Reads a property of a state as this player sees it; the result is 0 for index -1 or for a
    * state not flagged for playerIndex. Property 8 tells whether the state is a chain. For a
    * chain, property 0 is its code, and property 2 sums each step's property 2 scaled by 11/16:
    * steps worth 16 and 32 give 11 + 22 = 33. Every other property comes from the first step.
    */
   public final int getStateProp(int idx, int propId) {
      if (idx != -1 && (stateFlags[idx] & 1 << this.playerIndex) != 0) {
         boolean isSequence = stateMoves[idx][0] == -1;
         if (propId == 8) {
            return isSequence ? 1 : 0;
         } else if (isSequence && propId != 0) {
            int[] steps = stateMoves[idx];
            if (propId == 2) {
               int total = 0;

               for(int n = 1; n < steps.length; ++n) {
                  total += this.getStateProp(this.findStateIndex(steps[n]), propId) * 11 >> 4;
               }

               return total;
            } else {
               return this.getStateProp(this.findStateIndex(steps[1]), propId);
            }
         } else if (propId > 9 && propId < 80) {
            // Properties 10 to 79 read two-bit fields of the packed word, with the move mode,
            // knock, grab and lock at 10 to 13; a packed value of 71 gives 3, 1, 0 and 1.
            return stateInfo[idx][6] >>> 2 * (propId - 10) & 3;
         } else if (idx == this.throwState && propId == 3) {
            return stateInfo[idx][3];
         } else if (propId == 7) {
            return stateInfo[idx][7] & 3;
         } else if (propId == 80) {
            return (stateInfo[idx][7] & 4) != 0 ? 1 : 0;
         } else if (propId == 82) {
            return (stateInfo[idx][7] & 8) != 0 ? 1 : 0;
         } else {
            return propId == 81 ? ((stateInfo[idx][7] & 16) != 0 ? 1 : 0) : stateInfo[idx][propId];
         }
      } else {
         return 0;
      }
   }

   /**
    * Positive when the opponent is ahead in the facing direction, in position units.
    */
   public final int getOpponentDistance() {
      return (this.opponent.posX - this.posX) * this.facing;
   }

   /**
    * Clamped to 0..68.
    */
   public final void setHitPoints(int points) {
      if (points < 0) {
         this.hitPoints = 0;
      } else if (points > 68) {
         this.hitPoints = 68;
      } else {
         this.hitPoints = points;
      }
   }

   /**
    * Checks only at tick 0 of the state's active frame (property 1). It marks bufferedAction even
    * when the opponent blocks or is immune, and returns whether the opponent took the hit.
    */
   public final boolean tryLandAttack() {
      if (this.frameIndex == this.getStateProp(this.currentState, 1) && this.getTickCounter() == 0) {
         this.bufferedAction = true;
         if (this.opponent.reactToOpponentAttack()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns true when the hit lands or a grab catches this fighter, and false when it blocks or
    * is immune.
    */
   public final boolean reactToOpponentAttack() {
      int attackHeight = 0;
      this.moveDirection = this.facing;
      // Immune while getting up or in a state whose code has 0x10 as its low byte; lying down can
      // be hit only by the opponent's down attack.
      if (this.currentState != this.getUpState && (this.getStateProp(this.currentState, 0) & 255) != packCode(0, 0, 1, 0)) {
         if (this.currentState == this.downState && this.opponent.currentState != this.downAttackState) {
            return false;
         } else if (this.opponent.getStateProp(this.opponent.currentState, 12) != 0) {
            this.comboCount = 0;
            this.pendingMoves = null;
            this.sequenceIndex = 0;
            return true;
         } else {
            // Property 7 is the attack height: the primary guard blocks every height except 1, and
            // the alternate guard blocks only height 1.
            attackHeight = this.opponent.getStateProp(this.opponent.currentState, 7);
            if (this.currentState == this.guardState && attackHeight != 1) {
               this.setState(this.blockReactionState);
               return false;
            } else if (this.currentState == this.guardAltState && attackHeight == 1) {
               this.setState(this.blockReactionAltState);
               return false;
            } else {
               // Being hit in a moving state, or by an attack with property 11, collapses the
               // fighter; otherwise a hit reaction is played for the current pose.
               if (this.isMovingState(this.currentState)) {
                  this.setState(this.collapseState);
               }

               if (this.currentState != this.collapseState && this.currentState != this.ringOutState) {
                  if (this.currentState == this.downState) {
                     this.setState(this.downHitState);
                  } else if (!this.guardOn) {
                     this.setState(this.hitReactionState);
                  } else {
                     this.setState(this.hitReactionAltState);
                  }
               }

               if (this.opponent.getStateProp(this.opponent.currentState, 11) != 0 && this.currentState != this.collapseState) {
                  this.setState(this.collapseState);
               }

               this.comboCount = 0;
               this.pendingMoves = null;
               this.sequenceIndex = 0;
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Refused while moving, down, collapsing or getting up. Otherwise it places this fighter at the
    * opponent's height, with the opponent 28 × 256 = 7168 units ahead of it, and enters the state.
    */
   public final boolean jumpToState(int stateIndex) {
      if (!this.isMovingState(this.currentState) && this.currentState != this.downState && this.currentState != this.collapseState && this.currentState != this.getUpState) {
         this.setPosition(this.opponent.posX - 28 * this.facing * 256, this.opponent.posY);
         this.setState(stateIndex);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Skipped when already posing, so the looping pose is not restarted.
    */
   public final void enterWinPose() {
      if (this.currentState != this.winPoseState) {
         this.setState(this.winPoseState);
      }

   }

   /**
    * Drops the last digit of this state's code and looks the result up in the opponent's table.
    * Only if a state is found and lacks the grab property does this fighter enter ring-out with 0
    * hit points, returning true.
    */
   public final boolean tryRingOut() {
      if (this.currentState == this.ringOutState) {
         return false;
      } else {
         int reactionState;
         if ((reactionState = this.opponent.findStateIndex(this.getStateProp(this.currentState, 0) >> 4)) == -1) {
            return false;
         } else if (this.opponent.getStateProp(reactionState, 12) == 0) {
            this.setState(this.ringOutState);
            this.setHitPoints(0);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Linear scan for the first primary-table state (property 80 clear) with the code; returns -1
    * when there is none.
    */
   public final int findStateIndex(int code) {
      int count = stateInfo.length;

      for(int i = 0; i < count; ++i) {
         if (this.getStateProp(i, 0) == code && this.getStateProp(i, 80) == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Same scan, restricted to states with property 80 set.
    */
   public final int findAltStateIndex(int code) {
      int count = stateInfo.length;

      for(int i = 0; i < count; ++i) {
         if (this.getStateProp(i, 0) == code && this.getStateProp(i, 80) == 1) {
            return i;
         }
      }

      return -1;
   }

   public static void refreshState(Fighter fighter, int index) {
      stateMoves[index] = stateMoves[index];
      moveOffsets[index] = moveOffsets[index];
      stateInfo[index] = stateInfo[index];
   }

   /**
    * True only when both timers have run out and the fighter is standing, lying down, walking or
    * switching stance.
    */
   public final boolean canAct() {
      return this.recoveryTimer <= 0 && this.actionCooldown <= 0 && (this.currentState == this.standState || this.currentState == this.downState || this.currentState == this.walkForwardState || this.currentState == this.walkBackwardState || this.currentState == this.standAltState || this.currentState == this.walkForwardAltState || this.currentState == this.walkBackwardAltState || this.currentState == this.stanceSwitchAltState || this.currentState == this.stanceSwitchState);
   }

   /**
    * These states block grabs and turn any hit into a collapse.
    */
   public final boolean isMovingState(int state) {
      return state == this.fallState || state == this.launchState || state == this.sweepState || state == this.wakeupState;
   }

   /**
    * The first byte gives the entry count (at most 255); entries are then read in order into the
    * four parallel tables. On an exception the error is printed and the partly filled tables
    * remain; on both paths the stream is closed once after the try.
    */
   private static void loadStateData(String resourceName) {
      resourceStream = ownerClass.getResourceAsStream(resourceName);
      boolean closePending = false;

      loaded: {
         try {
            closePending = true;
            int count = resourceStream.read();
            stateInfo = new int[count][];
            stateMoves = new int[count][];
            moveOffsets = new int[count][];
            stateFlags = new byte[count];
            System.gc();

            for(int i = 0; i < count; ++i) {
               readStateEntry(i);
            }

            closePending = false;
            break loaded;
         } catch (Exception e) {
            e.printStackTrace();
            closePending = false;
         } finally {
            if (closePending) {
               try {
                  resourceStream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }
         }

         try {
            resourceStream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         return;
      }

      try {
         resourceStream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Entry layout: one ignored byte; a count of player indices, each setting a bit in the flags (a
    * count of 0 sets every bit); a digit count followed by one hex digit per byte, forming the
    * code; then a frame-count byte.
    */
   private static boolean readStateEntry(int index) throws IOException {
      resourceStream.read();
      int flagCount = resourceStream.read();
      byte flags = 0;
      if (flagCount == 0) {
         flags = -1;
      } else {
         for(int n = 0; n < flagCount; ++n) {
            flags |= 1 << resourceStream.read();
         }
      }

      stateFlags[index] = flags;
      int digitCount = resourceStream.read();
      int code = 0;

      for(int n = 0; n < digitCount; ++n) {
         code = code << 4 | resourceStream.read();
      }

      int frameCount;
      // A frame count of 255 marks a chain: a step count follows, then each step code as four
      // bytes, high byte first.
      if (((frameCount = resourceStream.read()) & 255) == 255) {
         // A sequence entry lists the codes of the states it chains
         int[] steps = new int[resourceStream.read() + 1];
         steps[0] = -1;

         for(int n = 1; n < steps.length; ++n) {
            steps[n] = resourceStream.read() << 24 | resourceStream.read() << 16 | resourceStream.read() << 8 | resourceStream.read();
         }

         stateMoves[index] = steps;
         int[] sequenceInfo;
         (sequenceInfo = new int[1])[0] = code;
         stateInfo[index] = sequenceInfo;
         return true;
      } else {
         // Otherwise the frames are two-byte ids, followed by the active frame (stored one
         // higher), type bits, base value, reach, the knock, grab and lock flags, and the movement
         // mode.
         int[] frames = new int[frameCount];

         for(int n = 0; n < frames.length; ++n) {
            frames[n] = resourceStream.read() << 8 | resourceStream.read();
         }

         stateMoves[index] = frames;
         int activeFrame = resourceStream.read() - 1;
         int typeBits = resourceStream.read();
         int baseValue = resourceStream.read();
         // A non-zero reach byte is widened to position units: 10 gives (10 + 14) × 256 = 6144.
         int reach = (reach = resourceStream.read()) > 0 ? (reach + 14) * 256 : reach;
         int knockFlag = resourceStream.read();
         int grabFlag = resourceStream.read();
         int lockFlag = resourceStream.read();
         int activeDistance = 0;
         int totalDistance = 0;
         int moveMode;
         // Offsets are biased bytes times 256, so 130 gives 512. Mode 1 adds every entry to the
         // total distance and, for non-grab moves, adds entries up to twice the active frame to
         // the active distance. Mode 3 adds only the x entries, mode 2 sums nothing, and other
         // modes store no offsets.
         if ((moveMode = resourceStream.read()) != 1 && moveMode != 2) {
            if (moveMode == 3) {
               int[] offsets = new int[frameCount * 4];

               for(int n = 0; n < offsets.length; ++n) {
                  offsets[n] = (resourceStream.read() - 128) * 256;
                  if ((n & 1) == 0) {
                     totalDistance += offsets[n];
                  }
               }

               moveOffsets[index] = offsets;
            }
         } else {
            int[] offsets = new int[frameCount * 2];

            for(int n = 0; n < offsets.length; ++n) {
               offsets[n] = (resourceStream.read() - 128) * 256;
               if (moveMode == 1) {
                  totalDistance += offsets[n];
                  if (grabFlag == 0 && n <= activeFrame << 1) {
                     activeDistance += offsets[n];
                  }
               }
            }

            moveOffsets[index] = offsets;
         }

         // The packed word holds the move mode in bits 0-1, knock in bits 2-3, grab in bits 4-5
         // and lock from bit 6.
         int[] info = new int[]{code, activeFrame, baseValue, reach, activeDistance, totalDistance, moveMode << 0 | knockFlag << 2 | grabFlag << 4 | lockFlag << 6, typeBits};
         stateInfo[index] = info;
         return true;
      }
   }

   public final int getPlaneOffset() {
      // Subtracts (frame x offset × moveDirection − 17 × facing) shifted into position units: an
      // offset of 10 with both set to 1 gives posX + 1792.
      return this.posX - (getXOffset(path[this.frameIndex]) * this.moveDirection - 17 * this.facing << 8);
   }

   /**
    * After this, state queries fail until a new fighter's initPlayer reloads the tables.
    */
   public static void releaseStateData() {
      stateInfo = (int[][])null;
      stateMoves = (int[][])null;
      stateFlags = null;
      moveOffsets = (int[][])null;
   }

   /**
    * A grabbed fighter takes the grabber's tick. Facing 1 draws with top-left anchors (20);
    * otherwise the front image is moved left by its width, and the back image uses a top-right
    * anchor (24).
    */
   public final void draw(Graphics graphics) {
      if (this.grabber != null) {
         this.setTickLimit(this.grabber.getTickCounter());
      }

      // path holds frame ids, which index the image arrays and offset tables.
      int frame = path[this.frameIndex];
      if (this.frontImages[frame] != null) {
         if (this.facing == 1) {
            graphics.drawImage(this.frontImages[frame], this.drawX - getXOffset(frame), this.drawY - getYOffset(frame), 20);
            if (this.backImages[frame] != null) {
               graphics.drawImage(this.backImages[frame], this.drawX - this.shadow.getXOffset(frame), this.drawY - this.shadow.getYOffset(frame), 20);
            }
         } else {
            graphics.drawImage(this.frontImages[frame], this.drawX - this.frontImages[frame].getWidth() - getXOffset(frame), this.drawY - getYOffset(frame), 20);
            if (this.backImages[frame] != null) {
               graphics.drawImage(this.backImages[frame], this.drawX - this.shadow.getXOffset(frame), this.drawY - this.shadow.getYOffset(frame), 24);
            }
         }

      }
   }
}
