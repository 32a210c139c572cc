/**
 * Simulates every car in a race and draws it: type 0 is the car driven by the keys, type 1 a
 * computer racer, type 2 a traffic car. Each frame update reads keys or AI rules and sets
 * driveMode and targetSpeed, then calls physicsStep, which moves speed toward the target and calls
 * advance to turn distance into segment and subPosition (1024 sub-units per segment), wrapping
 * laps and choosing split branches. resolveCollision compares wrapped track distances and lateral
 * extents between cars and passes effect bit flags to applyEvent. projectSprite sets the screen
 * fields that render reads, so it must run between update and render. Many fields are static and
 * so shared by all instances: turnLevel, nitro, the knock effect and skid timers.
 */
final class RacerCar implements RaceConstants {
	/**
	 * Ticks since the last tilt change in the post-race auto-drive; reset to zero each time
	 * turnLevel steps.
	 */
	static int elapsedTicks;
	/**
	 * Body tilt step, kept in -2..2, or -3..3 while drifting. Being static, it indexes extents[5 ±
	 * turnLevel] for every car, not just the one that set it.
	 */
	static int turnLevel;
	/**
	 * Set to SPRAY_TIME when braking or steering in a drift. It only counts down while not
	 * drifting, and while positive render draws the wheel spray.
	 */
	static int sprayTimer;
	/**
	 * Counts down in update; while positive render steps a frame of sprite 0 through drawClipped.
	 */
	static int bannerTimer;
	static SpriteSheet bodySprite;
	static SoundPlayer nitroAnimation;
	static int minCruiseSpeed;
	static int minChaseSpeed;
	static int minRaceSpeed;
	static int reserveCount;
	/**
	 * Copied into Game.driftTime and cleared once a drift ends, so each drift's ticks are added
	 * once.
	 */
	static int driftCounter;
	static int warmupTicks;
	static SpriteSheet overlaySprite;
	/**
	 * Small vertical jitter added to the player body and the racer shadows; updateBob refreshes
	 * it whenever bobTimer runs out.
	 */
	private static int bobOffset;
	private static int bobTimer;
	/**
	 * -1 means no knock effect is shown; 0 or 1 picks both the effectSprite frame and the body
	 * anchor point where it is drawn.
	 */
	private static int knockEffectId;
	private static int knockEffectElapsed;
	private static int knockEffectLength;
	/**
	 * Gate for showKnockEffect: a new effect is accepted only when knockEffectGate > 8. showKnockEffect sets it to 8
	 * and clearKnockEffect to 100, so one effect plays at a time.
	 */
	private static int knockEffectGate;
	private static int warnCounter;
	private static int ghostTimer;
	private static int leadSegments;
	private static int prevTurnLevel;
	static SpriteSheet wheelSprite;
	/**
	 * Reset to 100 every player frame and used as the percent scale of the steering force.
	 */
	private static int steerForcePercent;
	static SpriteSheet brakeLightSprite;
	static boolean raceFinished;
	static SpriteSheet effectSprite;
	public static boolean hornPressed;
	public static boolean reversing;
	public static boolean nitroPressed;
	private static boolean repeatKnockEffect;
	private static boolean boostReady;

	private static boolean spinOutEnabled = false;

	/**
	 * 12 fractional bits, so 4096 is one unit and the tank holds 100 units; a burst needs at least
	 * a third of it.
	 */
	static final int maxNitro = 100 << 12;
	/**
	 * Written into burstDrain when a burst starts; physicsStep compares burstDrain with it to choose
	 * 2x or 3x gear acceleration.
	 */
	private static int nitroBurstCost = 30 << 12;
	/**
	 * Ticks a burst lasts (12288). Each frame drains timeFactor * burstDrain / nitroDuration, so a
	 * whole burst removes about burstDrain: 122880 / 12288 = 10 per tick.
	 */
	private static int nitroDuration = 12 << 10;

	public static int nitro = 0;

	/**
	 * -1 when no burst is running (braking and crashes set this); positive while a burst counts
	 * down its remaining ticks.
	 */
	public static int nitroActive = -1;
	private static int burstDrain = 0;

	public static int burstEndNitro = 0;

	/**
	 * A ring of three skid marks: skidIndex cycles 0, 1, 2, and skidCooldown spaces out new marks.
	 */
	private static int[] skidTimers = new int[3];
	private static int[] skidDurations = new int[3];
	private static int[] skidX = new int[3];
	private static int[] skidY = new int[3];
	private static int skidCooldown = 0;
	private static int skidIndex = 0;
	/**
	 * Pairs of applyEvent flags {for the other car, for this car}. resolveCollision takes rows 0
	 * and 1 when this racer was right of the player and rows 2 and 3 when left; the odd row is
	 * used when the player also steers toward it, and that case also stuns the player.
	 */
	private static int[][] bumpPenalties = new int[][] { { 4, 2 }, { 128, 2 }, { 2, 4 }, { 64, 4 } };

	/**
	 * Set when a traffic car touches the player while the player is alongside; this stops the
	 * close-pass award.
	 */
	private static boolean rivalBumped = false;
	/**
	 * True while the player is within a car length of a traffic car, measured along the track.
	 */
	private static boolean rivalBlocking = false;

	/**
	 * Set when a traffic car spawns and cleared once its close-pass award is given, so each
	 * spawned car awards at most once.
	 */
	private static boolean achievementPending = false;

	/**
	 * True when the alongside player is more than the traffic car's left half width + 200 away
	 * sideways; only a close pass awards.
	 */
	private static boolean rivalClear = false;
	private static int marginLeft = 150;
	private static int marginRight = 150;
	static int[] tiltAngles = new int[4];

	static {
		int[] laneOffsets = { -35, -35, -55, -55 };
		int[] laneShifts = { 10, -10, -5, 5 };
	}

	/**
	 * Player ticks spent airborne; on landing, airTicks * 10 is paid into nitro.
	 */
	private static int airTicks = 0;

	static final int speedTier1 = Game.toSpeed(150);
	static final int speedTier2 = Game.toSpeed(170);
	static final int speedTier3 = Game.toSpeed(175);
	static final int speedTier4 = Game.toSpeed(210);
	static final int speedTier5 = Game.toSpeed(210);
	static final int speedTier6 = Game.toSpeed(250);
	static final int[] segmentTraction10 = new int[] { 10, 10, 10, 10, 35, 15, 5, 5, 0, 0, 5, 15, 10, 10, 25,10, 10, 10, 5, 0, 0, 20, 15, 5, 15, 5, 15, 15, 10, 0, 10, 10, 15, 10, 10, 10, 25, 5, 5, 0, 15, 0, 10, 15, 5,25,25,0,5,0   };
	static final int[] segmentTraction20 = new int[] { 0, 0, 0, 0, 0, 0, 5, 5, 0, 90, 5, 0, 0, 0, 0, 0, 0, 0, 5, 90, 0, 0, 0, 0, 0, 0, 5, 5, 0, 90, 0, 0, 5, 0, 0, 0, 0, 0, 5, 90, 5, 0, 0, 0, 0, 0, 0, 0, 5, 90 };

	private static int narrowWidth = GameEngine.FIXED_ONE / 14;
	private static int wideWidth = GameEngine.FIXED_ONE / 7;

	static {
		int[] blinkPattern = { 0, 120, 10, 120, 10, narrowWidth, 100, 10, 100, 10, wideWidth, 80, 10, 80, 10 };
	}

	/**
	 * Degrees turned into Engine angle units, where GameEngine.ANGLE_STEPS is one full turn.
	 */
	private static int angleSpanA = (36 * GameEngine.ANGLE_STEPS) / 360;
	private static int angleSpanB = (21 * GameEngine.ANGLE_STEPS) / 360;

	static {
		int[] angleSteps = { (angleSpanA - angleSpanB) * 7, angleSpanA - angleSpanB << 3,
				(angleSpanA - angleSpanB) * 10 };
	}

	private static int maxDistance = 35 << 12;
	private static int minDistance = 19 << 12;

	static {
		int[] distanceSteps = { GameEngine.fixedRound(maxDistance - minDistance) * 7,
				GameEngine.fixedRound(maxDistance - minDistance) << 3, GameEngine.fixedRound(maxDistance - minDistance) * 10 };
	}

	private static int lookAhead = 20;
	/**
	 * Player lateral positions, newest at index 0, shifted once per advance call.
	 */
	private static int[] positionHistory = new int[5];
	/**
	 * Player steering per advance call: -1 for key 3, 1 for key 4 (key 4 wins if both are held), 0
	 * for neither.
	 */
	private static int[] steerHistory = new int[10];

	private static boolean leftBranchChosen = false;
	private static boolean rightBranchChosen = false;
	/**
	 * 1.0 in 12-bit fixed point; used to scale warmupTicks.
	 */
	private static int speedScale = GameEngine.FIXED_ONE;

	int screenY;
	int screenScale;
	int drawIndex;
	/**
	 * 0 on the road, 1 when the body straddles a road limit, 2 when it is wholly past it;
	 * physicsStep recomputes it each step.
	 */
	int edgeState;
	/**
	 * Collision and crash countdown in ticks: KNOCK_TIME after a knock, CRASH_TIME after a crash.
	 */
	int stateTimer;
	/**
	 * Race place, 0 leading; layoutGrid sets the grid order with the player last, and
	 * GameScreen.rank updates it every frame.
	 */
	int racePlace;
	int gridRow;
	int gridColumn;
	int tiltFrame;
	public int carSlot;
	public int paletteId;
	public int spriteId;
	public int overlaySpriteId;
	public int bodyColor;
	public int trimColor;
	public int controlState;
	public int accelBonus;
	String name;
	boolean visible;
	/**
	 * Per-car sizes: extents[5 - k] .. extents[5 + k] are half widths for tilt k, and extents[11]
	 * is the car's length in sub-units.
	 */
	int[] extents;
	/**
	 * For traffic: 0 cruising, 1 dodging after a collision, 3 crashed until stateTimer ends;
	 * resetAt sets -1 for non-player cars.
	 */
	private int aiState;
	private int aiPhase;
	/**
	 * 1 makes targetSpeed 0 (brake or coast), 2 is normal driving, 5 applies nitro acceleration,
	 * and entering 4 adds an eighth to speed.
	 */
	private int driveMode;
	private int targetSpeed;
	private int cruiseSpeed;
	private int speedDelta;
	/**
	 * Distance travelled this frame in sub-units, computed from speed and ticks.
	 */
	private int frameDistance;
	public int pickupScore;
	public String driverName;
	boolean active;
	/**
	 * Top speed of each gear in ascending order; gearIndex is kept at 1 or above, and
	 * gearSpeeds[gearIndex - 1] is the floor of the current gear.
	 */
	int[] gearSpeeds;
	private int speedCapPercent;
	private int coastLossPercent;
	/**
	 * Drift lane chosen by setDriftLane; its sign gives the sideways direction and its
	 * magnitude (1, 2 or 3) the target side speed.
	 */
	private int sideStep;
	private int bodyAngle;
	private int steerInput;
	private int steerHoldTime;
	private int lastPosition;
	private int prevSubPosition;
	/**
	 * Pending sideways shove; update moves position 40 units per frame and drains this by 40, so
	 * ±200 takes five frames.
	 */
	private int knockback;
	private int lastAirHeight;
	private int shadowY;
	private int sideSpeed;
	private int slopeAfter;
	private int laneTarget;
	private int verticalSpeed;
	private int prevEdgeState;
	private int edgeSide;
	private int prevSurfaceKind;
	private int surfaceTimer;
	private int surfaceStep;
	private int lastEvent;
	private int cleanTime;
	private int bumpCooldown;
	private int stunTimer;
	int rank;
	boolean downshifted;
	int[] splitTimes;
	private int steerVelocity;
	private int turboTimer;
	private int gearShiftTimer;
	int[] gearRatios;
	int handling;
	boolean retired;
	int coastLoss;
	boolean colliding;
	int steerForce;
	boolean crashed;
	int gripLevel;
	int driftEntrySpeed;
	int steerForceTarget;
	private boolean team;
	int maxSpeed;
	private boolean braking;
	int topSpeed;
	int gearIndex;
	private boolean driftEntering;
	int speed;
	private boolean driftExiting;
	/**
	 * Heading angle relative to the track; physicsStep splits frameDistance into a forward cos part
	 * and a sideways part with it.
	 */
	int heading;
	private boolean airborne;
	int driftDirection;
	private boolean recoveryPending;
	int driftTimer;
	int segment;
	int prevSegment;
	int position;
	int subPosition;
	int airHeight;
	int lap;
	int prevLap;
	int screenX;
	int gearShiftFlag = 0;
	private long[] frameTimes = new long[2];
	private int lastAction = -1;
	private int evadeTimer = 0;
	private int lockedTarget = -1;
	int aiMode = -1;
	int type;

	RacerCar() {
		type = -1;
	}

	/**
	 * Type selects the update and render branch: 0 reads keys and drives the shared static state,
	 * 1 and 2 are computer driven.
	 */
	RacerCar(int iType) {

		type = iType;
	}

	/**
	 * Looks for the nearest other car that a test-only resolveCollision reports in the way, within
	 * 7168 sub-units. It returns that car's dodge side (0 or 1), 3 when the side flips from the
	 * last call (then slows to three quarters and rescans no sooner than 8192 ticks later), 2 for
	 * a full stop when the gap is under 100, or -1. Sides 0 and 1 step position sideways; the step
	 * direction is reversed for cars on the player's team.
	 */
	private int pickAction(int iSteerAmount) {

		boolean bSkip = Math.abs(GameEngine.random.nextInt() % 100) > 100;
		int action;
		if (type == 2 && aiState == 1 || bSkip) {
			action = -1;
		} else {
			int iSteerStep;
			if (type == 2)
				iSteerStep = 50;
			else
				iSteerStep = 20;
			action = -1;
			// Starts as the search range and is lowered to the nearest distance found, so the loop
			// keeps the closest car.
			int iNearest = 7168;

			// While evadeTimer is positive no scan is done, so the result stays -1 and only a gap
			// check can change it.
			if (evadeTimer <= 0) {
				for (int i = 0; i < Game.racers.length; i++) {
					if (Game.racers[i] != this) {

						RacerCar otherCar = Game.racers[i];
						int side = relativeSide(otherCar);

						if (side != -1) {
							int distance = Math.abs(distanceTo(otherCar));

							if (distance < iNearest && distance > 0) {
								action = side;
								iNearest = distance;
							}
						}
					}
				}

			} else
				evadeTimer -= Game.frameTime;

			// Dodging left one call and right the next means cars on both sides; brake instead and
			// hold that choice.
			if ((this.lastAction == 1 && action == 0) || (this.lastAction == 0 && action == 1)) {
				action = 3;
				evadeTimer = 8192;
			}

			// Runs after the reversal check, so a car closer than 100 overrides every other choice
			// with a full stop.
			if (iNearest < 100)
				action = 2;

			lastAction = action;

			// Untilted half width used as the margin that keeps the body inside leftLimit and
			// rightLimit after a sidestep.
			int iLaneMargin = extents[5];

			if (action == 3) // brake
				targetSpeed = (speed * 3) / 4;
			else if (action == 2) // full stop
				targetSpeed = 0;
			else if (action == 0) {
				// Step is 50 for traffic and 20 for racers; cars on the player's team step the
				// other way for the same side.
				if (this.team == Game.player.team) {
					position -= iSteerStep;
				} else
					position += iSteerStep;

				if (position < leftLimit() + iLaneMargin)
					position = leftLimit() + iLaneMargin;
				else if (position > rightLimit() - iLaneMargin)
					position = rightLimit() - iLaneMargin;
			} else if (action == 1) {

				if (this.team == Game.player.team) {
					position += iSteerStep;

				} else
					position -= iSteerStep;

				if (position < leftLimit() + iLaneMargin) {
					position = leftLimit() + iLaneMargin;

				} else if (position > rightLimit() - iLaneMargin) {
					position = rightLimit() - iLaneMargin;
				}
			}

			if (type != 2) {
				RacerCar opponent = Game.targetRacer;
				if (opponent != null && opponent != this) {
					relativeSide(opponent);
				}
			}
		}

		return action;
	}

	public static int computeCellOffset(int iSegmentCountLeft, int iNumCells) {
		// Division binds tighter than the shift, so the GameEngine.fixedMul product is divided by 10,
		// shifted up 10 bits, then passed to GameEngine.fixedRound.
		return GameEngine.fixedRound(GameEngine.fixedMul(iSegmentCountLeft, iNumCells) / 10 << 10);
	}

	private static int wrappedDistance(int segment1, int subPosition1, int segment2, int subPosition2) {
		// Returns the segment gap in sub-units, going the short way round the loop. Example with
		// trackLength 100: segments 98 and 2 differ by 96, more than 50, so the gap becomes -4,
		// giving -4096 plus the sub-position difference. Positive means the first position is ahead.
		int segmentGap = segment1 - segment2;
		if (Math.abs(segmentGap) > Game.trackLength >> 1) {
			if (segmentGap > 0)
				segmentGap -= Game.trackLength;
			else
				segmentGap += Game.trackLength;
		}
		return (segmentGap << 10) + subPosition1 - subPosition2;
	}

	static int trackDistance(int lap1, int segment1, int subPosition1, int lap2, int segment2, int subPosition2) {

		// Effective lap length: each split only counts its shorter branch, so cars on either
		// branch are measured on the same scale.
		int trackLength = Game.trackLength;
		if (Game.splitData != null) {
			for (int i = 0; i < Game.splitData.length / 4; i++) {
				int spanLength1 = Game.splitLeftEnd(i) - Game.splitLeftStart(i);
				int spanLength2 = Game.splitRightEnd(i) - Game.splitRightStart(i);
				trackLength -= spanLength1 > spanLength2 ? spanLength2 : spanLength1;
			}
		}
		// Lap difference times effective length, plus segment indices mapped by trackSegmentIndex.
		// Example: length 100, lap 2 segment 10 against lap 1 segment 90 gives 100 + 10 - 90 = 20
		// segments, so 20480 plus the sub-position difference.
		int cellDistance = (lap1 - lap2) * trackLength;
		cellDistance += trackSegmentIndex(segment1) - trackSegmentIndex(segment2);

		return (cellDistance << 10) + subPosition1 - subPosition2;
	}

	private static int findStartSlot(boolean bReverseGrid, int iRnd, int cell) {

		// Picks a lane column for a spawning traffic car. A reverse grid tries columns 0 ..
		// laneCount/2, otherwise only columns above laneCount/2. Flag bit 0 of the cell excludes
		// column 0 and bit 1 excludes the last column.
		int iColumn;
		int iLaneCount = Game.laneCount;
		int iFirstBlocked = (Game.segmentFlags[cell] & 0x01);
		int iLastBlocked = (Game.segmentFlags[cell] >> 1) & 0x01;
		// iRnd is counted down on each candidate column and the first allowed column once it
		// reaches 0 is returned. Example: laneCount 4, not reversed, iRnd 1: only column 3 is
		// above 2, iRnd reaches 0 there, so 3 is returned if bit 1 is clear.
		for (iColumn = 0; iColumn < iLaneCount
				&& (!bReverseGrid || iColumn <= (iLaneCount >> 1)); iColumn++) {
			if (bReverseGrid || iColumn > (iLaneCount >> 1)) {
				--iRnd;

				if (iRnd <= 0 && iColumn > iFirstBlocked - 1
						&& iColumn < iLaneCount - iLastBlocked)
					return iColumn;
			}
		}
		// Fallback when the count ran past every column: return the first allowed column, ignoring
		// iRnd; -1 if none qualifies.
		for (iColumn = 0; iColumn < Game.laneCount;) {
			if (bReverseGrid && iColumn > (iLaneCount >> 1))
				break;
			if (bReverseGrid || iColumn > (iLaneCount >> 1))
				if (iColumn > iFirstBlocked - 1 && iColumn < iLaneCount - iLastBlocked)
					return iColumn;
			++iColumn;
		}
		return -1;
	}

	/**
	 * Find a racer at a given grid position.
	 * @return null if no racer at that position.
	 */
	static RacerCar findByPlace(int gridPos) {
		if (gridPos < 0 || gridPos > Game.racers.length - 1)
			return null;

		// The first racer with a matching racePlace wins; indices outside the array return
		// null before the scan.
		for (int i = 0; i < Game.racers.length; i++) {
			if (Game.racers[i].racePlace == gridPos)
				return Game.racers[i];
		}
		return null;
	}

	/**
	 * Draws a crashed car. While stateTimer exceeds CRASH_WRECK_TIME the normal icon is shown; between
	 * CRASH_FLIP_TIME and CRASH_WRECK_TIME the wreck variant is shown; below CRASH_FLIP_TIME the icon is drawn
	 * with flag 2 and raised by two thirds of its height. Traffic always gets the wreck variant.
	 * Racers and traffic draw through SpriteCache with their palette; the wreck uses sprite 167
	 * frame 4, mirrored by the player's side.
	 */
	private void drawCrashed(int iScreenX, int iScreenY) {
		int iShowIcon = 1;
		int iSprite = -1;
		int iAnim = -1;
		int iUpsideDown = 0;
		int iImage = spriteId;
		int iPalette = paletteId;
		int iPlayerOnRight = Game.player.position > position ? 1 : 0;
		// Mirrors when turnLevel >= 0, the opposite sense to drawBody.
		int iFlipMod = turnLevel < 0 ? 0 : 1;

		if (stateTimer > RaceConstants.CRASH_WRECK_TIME) {
			iShowIcon = 1;
			if (type == 0) {
				iSprite = 6;
				iAnim = 0;
			} else if (type == 1) {
				iImage = spriteId;
				iSprite = 1;
			} else if (type == 2) {
				iShowIcon = 0;
			}
		} else if (stateTimer > RaceConstants.CRASH_FLIP_TIME) {
			iShowIcon = 0;
		} else if (type == 0) {
			iSprite = 6;
			iAnim = 0;
			iUpsideDown = 2;
			iScreenY -= (bodySprite.getBoundsHeight(6) << 1) / 3;
		} else if (type == 1) {
			iSprite = 1;
			iImage = spriteId;
			iUpsideDown = 2;
			iScreenY -= (SpriteCache.getScaledHeight(iImage, 1, 1, screenScale) << 1) / 3;
		} else if (type == 2) {
			iShowIcon = 0;
		}

		int iScale;
		int iFlags;
		if (iShowIcon != 0) {
			if (type == 0) {
				bodySprite.drawFrame(GameEngine.graphics, iSprite, iScreenX, iScreenY, iFlipMod | iUpsideDown, 0, 0);

				if (overlaySprite != null) {
					overlaySprite.drawFrame(GameEngine.graphics, iSprite, iScreenX, iScreenY, iFlipMod | iUpsideDown, 0, 0);
				}

				int iWheelCell = Game.frameCounter & 1;
				int iFrame = speed == 0 ? 0 : iWheelCell;

				wheelSprite.drawCell(GameEngine.graphics, iAnim, iFrame, iScreenX, iScreenY, iFlipMod | iUpsideDown, 0, 0);
				return;
			}
			if (type != 1 && type != 2)
				return;
			SpriteCache.setPalette(iPalette);
			iScale = screenScale;
			iFlags = iFlipMod | iUpsideDown;
		} else {
			if (type == 0) {
				effectSprite.drawFrame(GameEngine.graphics, 4, iScreenX, iScreenY, iFlipMod, 0, 0);
				return;
			}
			if (type != 1 && type != 2)
				return;
			SpriteCache.setPalette(0);
			iImage = 167;
			iSprite = 4;
			iScale = screenScale;
			// Wreck facing comes from which side the player is on: flag 0 when the player is to
			// the right.
			iFlags = iPlayerOnRight != 0 ? 0 : 1;
		}
		SpriteCache.drawSpriteScaled(iImage, iSprite, iScale, iScreenX, iScreenY, iFlags, false);
		SpriteCache.reset();
	}

	private void drawBody(int iScreenX, int iScreenY, int iWheelFrame) {

		// Nothing is drawn once the race is over; the clip is reset because other drawing may
		// leave a smaller one.
		if (Game.raceOver)
			return;

		GameEngine.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		if (crashed) {
			drawCrashed(iScreenX, iScreenY + bobOffset);

			// stateTimer counts down from CRASH_TIME, so this holds for the first third of the
			// crash; the value passed grows from 0 to CRASH_TIME/3 and steps the wreck frames.
			if (stateTimer > RaceConstants.CRASH_TIME - (RaceConstants.CRASH_TIME / 3))
				drawClipped(effectSprite, 4, iScreenX, iScreenY, RaceConstants.CRASH_TIME - stateTimer,
						RaceConstants.CRASH_TIME / 3);

		} else {
			// Wheel or dust frame alternates with the frame counter and is frozen at 0 when
			// stopped.
			int iWheelCell = Game.frameCounter & 1;
			if (speed == 0)
				iWheelCell = 0;
			int iFlipMod = turnLevel >= 0 ? 0 : 1;

			if (warnCounter >= 3 && ghostTimer >= 0)
				ghostTimer -= Game.frameTime;

			// Body frame tiltFrame is 3 + turnLevel; frame tiltFrame + 7 is added in controlState 3,
			// and brakeLightSprite in braking mode 1.
			if (tiltFrame != 3)
				warnCounter = 3;
			bodySprite.drawFrame(GameEngine.graphics, tiltFrame, iScreenX, iScreenY, 0, 0, 0);
			if (controlState == 3) {
				bodySprite.drawFrame(GameEngine.graphics, tiltFrame + 7, iScreenX, iScreenY, 0, 0, 0);
			}
			if (overlaySprite != null) {
				overlaySprite.drawFrame(GameEngine.graphics, tiltFrame, iScreenX, iScreenY, 0, 0, 0);
			}

			wheelSprite.drawCell(GameEngine.graphics, iWheelFrame, iWheelCell, iScreenX, iScreenY, iFlipMod, 0, 0);
			if (driveMode == 1)
				brakeLightSprite.drawFrame(GameEngine.graphics, tiltFrame, iScreenX, iScreenY, 0, 0, 0);
		}
	}

	/**
	 * Launches the car vertically: the force scales with frameDistance over iSpeedDivisor and is
	 * reduced in proportion below frameDistance 500 (at 250 it is halved). bDownward makes it
	 * negative, which drops the car into a gap.
	 */
	private void applyVerticalImpulse(int iBaseForceNumerator, int iSpeedDivisor, boolean bDownward) {
		int iForceModifier = 1;
		if (bDownward)
			iForceModifier = -1;

		int iForce = iBaseForceNumerator * frameDistance / iSpeedDivisor;
		if (frameDistance >= 500)
			verticalSpeed = iForceModifier * iForce;
		else
			verticalSpeed = iForceModifier * iForce * frameDistance / 500;

		// The player's air-time counter restarts at each launch, and only upward launches count as
		// jumps.
		airborne = true;
		if (type == 0) {
			airTicks = 0;
			if (verticalSpeed >= 0) {
				Game.jumpCount++;
			}
		}
	}

	private static void showKnockEffect(int bonusType, int duration, boolean bRepeat, int iFade) {
		// A new effect replaces the current one only if none is shown or the fade is above 8; once
		// accepted, fade is 8, so later calls are ignored until clearKnockEffect.
		if (knockEffectId == -1 || knockEffectGate > 8) {
			knockEffectId = bonusType;
			knockEffectElapsed = 0;
			knockEffectLength = duration;

			repeatKnockEffect = false;
			knockEffectGate = 8;
		}
	}

	private void addNitro(int iAmount, boolean isBreak) {
		// Only the player gains nitro, and only while moving. Gains are multiplied by 9/2 in
		// integers (10 becomes 45); losses apply as given; the result is clamped to 0..maxNitro.
		if (type == 0 && speed > 0) {
			if (iAmount > 0)
				nitro += iAmount * 3 * 3 / 2;
			else
				nitro += iAmount;
			if (nitro > maxNitro)
				nitro = maxNitro;
			else if (nitro < 0)
				nitro = 0;
		}
	}

	static boolean isWarmedUp() {
		// warmupTicks is set from the track length in resetAt.
		return warmupTicks <= 0;
	}

	/**
	 * Draws the frame of an animation that matches iValue out of iMaxValue.
	 * Returns true when the value is past the last frame.
	 */
	private static boolean drawClipped(SpriteSheet sprite, int iSprite, int iScreenX, int iScreenY, int iValue, int iMaxValue) {
		boolean bOverflow = false;
		int iNumSprites = sprite.getAnimationCellCount(iSprite);
		// Frame is proportional to iValue / iMaxValue. Example: 8 frames, 30 of 60 gives frame 4;
		// 60 of 60 gives 8, clamped to 7 with overflow true. iMaxValue must be nonzero.
		int iFrame = iValue * iNumSprites / iMaxValue;
		if (iFrame > iNumSprites - 1) {
			iFrame = iNumSprites - 1;
			bOverflow = true;
		}
		sprite.drawCell(GameEngine.graphics, iSprite, iFrame, iScreenX, iScreenY, 0, 0, 0);
		return bOverflow;
	}

	private boolean overlapsWith(RacerCar car) {
		// Uses the tilt half widths of both cars. Cars on the same line overlap; so do cars that
		// swapped sides since last frame (they passed through each other), or whose facing edges
		// cross.
		int leftHalfWidth = extents[5 + turnLevel];
		int rightHalfWidth = extents[5 - turnLevel];
		int otherLeftHalfWidth = car.extents[5 + turnLevel];
		int otherRightHalfWidth = car.extents[5 - turnLevel];

		boolean bOverlap = false;
		if (position == car.position)
			bOverlap = true;

		if (position > car.position
				&& (lastPosition < car.lastPosition || position + (-leftHalfWidth) < car.position + (otherRightHalfWidth)))
			bOverlap = true;
		if (position < car.position
				&& (lastPosition > car.lastPosition || position + (rightHalfWidth) > car.position + (-otherLeftHalfWidth)))
			bOverlap = true;

		if (bOverlap) {
			// A traffic car touching the player during a close pass cancels that pass's award.
			if (type == 2 && car.type == 0)
				if (rivalBlocking)
					rivalBumped = true;
		} else
			bOverlap = false;
		return bOverlap;
	}

	/**
	 * Check if colliding with another car and apply collision effects.
	 * With bTestOnly set only the test is made.
	 */
	private boolean resolveCollision(RacerCar other, boolean bTestOnly) {

		// Skips inactive cars, crashed non-player cars, itself, and inactive or crashed others
		// unless the other is the player.
		if (!active || (crashed && type != 0) || this == other || (!other.active || other.crashed) && other.type != 0)
			return false;

		// On a split, cars on different branches never touch; a car on the shared road (side 0) is
		// still checked against any car.
		int side = getSide();
		int otherSide = other.getSide();
		if (side != 0 && side != otherSide)
			return false;
		// More than 100 units apart in height means one car is passing over the other.
		if (Math.abs(airHeight - other.airHeight) > 100)
			return false;

		int leftHalfWidth = extents[5 + turnLevel];
		int rightHalfWidth = extents[5 - turnLevel];
		int carLength = extents[11];
		int otherLeftHalfWidth = other.extents[5 + turnLevel];
		int otherRightHalfWidth = other.extents[5 - turnLevel];
		int otherLength = other.extents[11];

		int otherPosition = other.position;

		// Distances this frame and last frame. A difference above half a lap means one car crossed
		// the lap seam and the sign flipped, so the pair is skipped.
		int iDistance = wrappedDistance(segment, subPosition, other.segment, other.subPosition);
		int iPrevDistance = wrappedDistance(prevSegment, prevSubPosition, other.prevSegment, other.prevSubPosition);
		if ((Math.abs(iDistance - iPrevDistance) >> 10) > Game.trackLength >> 1)
			return false;

		// Test mode keeps only cars in a 5-segment window: for team mates the gap must lie in
		// -5120..0, for rivals in 0..5120; anything else is not in the way.
		if (bTestOnly && ((iDistance > 0 || iDistance < -5 * 1024) && team == other.team
				|| (iDistance < 0 || iDistance > 5 * 1024) && team != other.team))
			return false;

		// The window is then shifted by 5120 so it lands on the contact ranges tested below,
		// letting the test see a car before it is reached.
		if (bTestOnly && (iDistance < 0 && team == other.team
				|| iDistance > 0 && team != other.team)) {
			if (iDistance < 0)
				iDistance += 5 * 1024;
			else
				iDistance -= 5 * 1024;
		}

		int iSpeedDiff = Math.abs(other.speed - speed);

		// Close-pass award for traffic against the player. While the player is within a car length
		// along the track, rivalBlocking is set and rivalClear records whether they are laterally
		// apart. When the player leaves that window after a close, untouched pass with the award
		// pending, achievement 44 and the overtake counters are given once.
		if (type == 2 && other.type == 0) {

			if (iDistance < otherLength && iDistance > -otherLength) {
				rivalBlocking = true;
				if (Math.abs(position - other.position) < leftHalfWidth + 200) {
					rivalClear = false;
				} else
					rivalClear = true;
			} else if (rivalBlocking) {
				if (!rivalClear) {
					if (!rivalBumped)
						if (achievementPending) {
							achievementPending = false;

							Game.awardAchievement(44);

							Game.overtakeAwarded = true;
							Game.overtakeCount++;
							Game.overtakeTotal++;
						}

				}
				rivalBlocking = false;

			} else {
				rivalBumped = false;
				rivalClear = false;
			}
		}

		// This car was level or ahead last frame, and both frames are within the other car's
		// length: a side contact. This car is moved flush to whichever flank it was on last frame.
		if (iPrevDistance >= 0 && iPrevDistance - otherLength < 0 && iDistance - otherLength < 0) {
			if (overlapsWith(other)) {
				if (!bTestOnly) {
					if (lastPosition < other.lastPosition) {
						// Flush on the left: the other's position minus its left half width minus
						// this car's right half width.
						position = otherPosition - otherLeftHalfWidth - rightHalfWidth;
						// Racer against player: bumpPenalties picks both cars' effects, and the
						// player is stunned if steering into this car.
						if (other.type == 0 && type == 1) {
							int penaltyRow = 2;
							if (GameEngine.isKeyDown(3)) {
								penaltyRow++;
								Game.player.stunTimer = RaceConstants.STUN_TIME;
							}
							other.applyEvent(bumpPenalties[penaltyRow][0]);
							applyEvent(bumpPenalties[penaltyRow][1]);
						}
					} else {
						position = otherPosition + otherRightHalfWidth + leftHalfWidth;
						if (other.type == 0 && type == 1) {

							int penaltyRow = 0;
							if (GameEngine.isKeyDown(4)) {
								penaltyRow++;
								Game.player.stunTimer = RaceConstants.STUN_TIME;
							}
							other.applyEvent(bumpPenalties[penaltyRow][0]);
							applyEvent(bumpPenalties[penaltyRow][1]);
						}
					}
				}
				return true;
			}
		} else if (iPrevDistance >= 0 && iDistance - otherLength < 0 && overlapsWith(other)) {

			// This car was more than a length ahead last frame and is now overlapped: it was hit
			// from behind. It is pushed forward by the overlap, and the effects depend on team.
			if (!bTestOnly) {
				// Teams differ. This car gains a quarter of the speed difference, capped at
				// maxSpeed; both get flag 32, or flag 16 (crash) for traffic when the other is at
				// 95% of its maxSpeed or more.
				if (team == !other.team) {
					int iSignedSpeedDiff = other.speed - speed;
					advance(otherLength - iDistance);
					speed = speed + ((iSignedSpeedDiff) >> 2);
					if (speed > maxSpeed)
						speed = maxSpeed;

					if (type == 2) {
						if (other.speed >= other.maxSpeed * 95 / 100) {
							other.applyEvent(16);
							applyEvent(16);
						} else {
							other.applyEvent(32);
							applyEvent(32);
						}
					} else {
						other.applyEvent(32);
						applyEvent(32);
					}
					return true;
				}
				// Same team: traffic crashes both cars when the speeds differ by more than 170
				// km/h in toSpeed units. Otherwise this car takes half the difference, the other
				// gets flag 1 (slowed) and this car flag 8 (sped up).
				if (type == 2 && iSpeedDiff > Game.toSpeed(170)) {
					other.applyEvent(16);
					applyEvent(16);

					return true;
				}

				advance(otherLength - iDistance);
				speed += iSpeedDiff >> 1;
				if (speed > maxSpeed)
					speed = maxSpeed;

				other.applyEvent(1);
				applyEvent(8);
			}
			return true;
		}

		// Mirror of the side-contact case for this car level or behind within its own length last
		// frame.
		if (iPrevDistance <= 0 && iPrevDistance > -carLength && iDistance > -carLength) {
			if (overlapsWith(other)) {

				if (!bTestOnly) {
					if (lastPosition < other.lastPosition) {
						position = otherPosition - otherLeftHalfWidth - rightHalfWidth;
						if (other.type == 0 && type == 1) {

							int penaltyRow = 2;
							if (GameEngine.isKeyDown(3)) {
								penaltyRow++;
								Game.player.stunTimer = RaceConstants.STUN_TIME;
							}
							other.applyEvent(bumpPenalties[penaltyRow][0]);
							applyEvent(bumpPenalties[penaltyRow][1]);

						}
					} else {
						position = otherPosition + otherRightHalfWidth + leftHalfWidth;
						if (other.type == 0 && type == 1) {

							int penaltyRow = 0;
							if (GameEngine.isKeyDown(4)) {
								penaltyRow++;
								Game.player.stunTimer = RaceConstants.STUN_TIME;
							}
							other.applyEvent(bumpPenalties[penaltyRow][0]);
							applyEvent(bumpPenalties[penaltyRow][1]);

						}
					}
				}

				return true;
			}
		} else if (iPrevDistance <= 0 && iDistance > -carLength && overlapsWith(other)) {
			// This car was more than its length behind and now overlaps: it is pulled back so it
			// sits behind, loses speed through flag 1, and the car in front gets flag 8.
			if (!bTestOnly) {
				advance(-iDistance - carLength);
				other.applyEvent(8);
				applyEvent(1);
			}
			return true;
		}
		return false;

	}

	private static int trackSegmentIndex(int iSegmentIndex) {
		// Maps a segment onto one line so branch segments can be compared. A segment strictly
		// inside a branch becomes the branch offset plus its depth into the branch; any other
		// segment has the shorter branch length subtracted for each split that starts before it.
		int iAccPos = 0;
		if (Game.splitData != null) {
			for (int i = 0; i < Game.splitData.length / 4; i++) {
				if (iSegmentIndex > Game.splitLeftStart(i) && iSegmentIndex < Game.splitLeftEnd(i))
					iAccPos = iAccPos + (iSegmentIndex - Game.splitLeftStart(i)) + Game.splitLeftOffset(i);
				else if (iSegmentIndex > Game.splitRightStart(i) && iSegmentIndex < Game.splitRightEnd(i))
					iAccPos = iAccPos + (iSegmentIndex - Game.splitRightStart(i)) + Game.splitRightOffset(i);
			}
		}

		// Zero means the segment lies inside no branch (segment 0 itself also lands here).
		if (iAccPos == 0) {
			iAccPos = iSegmentIndex;
			if (Game.splitData != null) {
				for (int i = 0; i < Game.splitData.length / 4; i++) {
					int spanLength1 = Game.splitLeftEnd(i) - Game.splitLeftStart(i);
					int spanLength2 = Game.splitRightEnd(i) - Game.splitRightStart(i);

					if (iSegmentIndex > Game.splitRightStart(i) || iSegmentIndex > Game.splitLeftStart(i)) {
						iAccPos -= spanLength1 > spanLength2 ? spanLength2 : spanLength1;
					}
				}
			}
		}

		return iAccPos;
	}

	private static int reduceToZero(int value, int step) {
		// Positive values drop by step and floor at 0; zero or negative values are returned
		// unchanged. Example: 30 with step 50 gives 0.
		if (value > 0) {
			value -= step;
			if (value <= 0)
				value = 0;
		}
		return value;
	}

	/** Returns -1 when the other car is not in the way, otherwise the side to dodge towards (0 or 1). */
	private int relativeSide(RacerCar other) {
		int side = -1;
		// Only tests contact. A car moving right dodges to side 0 and a car moving left to side 1;
		// a car holding its line is dodged by which side this car is on, reversed by team.
		if (resolveCollision(other, true)) {
			if (other.lastPosition < other.position)
				side = 0;
			else {
				if (other.lastPosition <= other.position) {
					if (position > other.position) {
						if (this.team != Game.player.team)
							return 0;
					} else if (this.team == Game.player.team)
						return 0;
				}
				side = 1;
			}
		}
		return side;
	}

	static void clearKnockEffect() {
		// A fade of 100 lets the next showKnockEffect through.
		knockEffectId = -1;
		knockEffectElapsed = 0;
		knockEffectGate = 100;
	}

	/**
	 * Draws the nitro flame (flag 4) and the wheel spray trails (flag 2) at the
	 * anchor points of the body sprite.
	 */
	private void drawWheelEffects(int iFlags, int iOffsetY) {
		// The overlay is used for anchor points only when its frame is a single tile; otherwise
		// the body sprite's anchors are used.
		if (Game.raceOver)
			return;
		SpriteSheet anchorSprite = bodySprite;
		if (overlaySprite != null) {
			int iOverlayFrame = overlaySprite.getCellFrameId(3, 0);
			if (overlaySprite.getFrameHeight(iOverlayFrame) == 1 && overlaySprite.getFrameWidth(iOverlayFrame) == 1)
				anchorSprite = overlaySprite;
		}
		int iPass = 0;
		int iLastX = 0;
		int iLastY = 0;
		// Two passes, one per side, using paired anchor indices (6/7 for nitro, 4/5 for spray, 2/3
		// for drift spray). The nitro pass skips a second point that repeats the first.
		while (iPass < 2) {
			iPass++;
			int iBaseY = iOffsetY;
			if ((iFlags & 4) != 0) {
				int iTilt = 3 + turnLevel;
				int iAnchorX = anchorSprite.getCellX(iTilt, iPass == 2 ? 7 : 6);
				iBaseY = iOffsetY + anchorSprite.getCellY(iTilt, iPass == 2 ? 7 : 6);
				if (iAnchorX == iLastX && iBaseY == iLastY)
					continue;
				iLastX = iAnchorX;
				iLastY = iBaseY;
				if (nitroAnimation != null && !nitroAnimation.isFinished()) {
					nitroAnimation.positionX = screenX + iAnchorX;
					nitroAnimation.positionY = screenY + iBaseY;
					nitroAnimation.render();
				}
			}
			if ((iFlags & 2) != 0) {
				// Spray colour comes from the segment surface, or from the edge-side surface when
				// off the road.
				int iSurface = Game.segmentSurfaces[(segment << 1) + 1];
				if (edgeState != 0)
					iSurface = Game.surfaceParam(edgeSide, segment, 12);
				int iTilt = 3 + turnLevel;
				int iTrailX = anchorSprite.getCellX(iTilt, iPass == 2 ? 5 : 4);
				int iTrailY = iBaseY + anchorSprite.getCellY(iTilt, iPass == 2 ? 5 : 4);
				int iAngle = -heading;
				// Lean of the spray: cos(a - quarter) / cos(a) is tan(a), so 50 * tan of the
				// negated heading, plus half the anchor offset so the trails fan out from the
				// middle.
				int iSlant = 50 * GameEngine.cos(iAngle - GameEngine.ANGLE_90) / GameEngine.cos(iAngle) + (iTrailX >> 1);
				int iDriftX = iTrailX;
				int iDriftY = iTrailY;
				if (driftDirection != 0) {
					iDriftX = anchorSprite.getCellX(iTilt, iPass == 2 ? 3 : 2);
					iDriftY = anchorSprite.getCellY(iTilt, iPass == 2 ? 3 : 2);
				}
				GameEngine.graphics.setColor(Game.surfaceColors[iSurface][0]);
				int x1 = screenX + iTrailX;
				int y1 = screenY + iTrailY;
				int x2 = x1;
				int y2 = y1;
				// Sixteen lines one pixel apart fill a band 140 pixels long; the second colour
				// then outlines it at ±8. While drifting a second band is drawn from the drift
				// anchors.
				for (int i = -8; i < 8; i++) {
					GameEngine.graphics.drawLine(x1 + i, y1, x1 + i + iSlant, y1 + 140);
				}
				if (driftDirection != 0) {
					x2 = screenX + iDriftX;
					y2 = screenY + iDriftY;
				}
				if (driftDirection != 0) {
					for (int i = -8; i < 8; i++) {
						GameEngine.graphics.drawLine(x2 + i, y2, x2 + i + iSlant, y2 + 140);
					}
				}
				GameEngine.graphics.setColor(Game.surfaceColors[iSurface][1]);
				GameEngine.graphics.drawLine(x1 - 8, y1, x1 - 8 + iSlant, y1 + 140);
				GameEngine.graphics.drawLine(x1 + 8, y1, x1 + 8 + iSlant, y1 + 140);
				if (driftDirection != 0) {
					GameEngine.graphics.drawLine(x2 - 8, y2, x2 - 8 + iSlant, y2 + 140);
					GameEngine.graphics.drawLine(x2 + 8, y2, x2 + 8 + iSlant, y2 + 140);
				}
			}
		}
	}

	/**
	 * One motion step. It saves last frame's values for the collision tests, derives the coasting
	 * and gear rates, moves speed toward targetSpeed, splits the speed into forward and sideways
	 * motion, handles crests, gaps and falling, then recomputes edgeState. The prev* values must
	 * be saved first because overlapsWith and resolveCollision compare against them.
	 */
	private void physicsStep(int iTicks, boolean bApplyCurveDrift) {

		lastPosition = position;
		prevSubPosition = subPosition;
		prevSegment = segment;
		prevLap = lap;

		// At least one tick, so every call moves the car.
		if (iTicks <= 0)
			iTicks = 1;

		if (speed > topSpeed) {
			speed = topSpeed;
		}

		int iPaintPenalty = 0;
		if (edgeState != 0)
			iPaintPenalty = Game.surfaceParam(edgeSide, segment, 10);

		// Slope scaled by 360/2048. iCoastRate is the loss while coasting: it is cut by the
		// off-road paint penalty percent and raised 4% per unit of scaled slope. Example: penalty
		// 20 and scaled slope 5 give 80% of coastLoss, then 120% of that.
		int surfaceAngle = Game.segmentSlopes[segment] * 360 >> 11;
		int iCoastRate = (coastLoss * (100 - iPaintPenalty)) / 100;
		iCoastRate = iCoastRate * (100 + (surfaceAngle << 2)) / 100;

		int iGearRate;
		// During a gear shift the gear rate is zero, so the car neither gains nor brakes from it.
		if (gearShiftTimer > 0)
			iGearRate = 0;
		else {
			// Acceleration rate of the current gear
			int surfaceFriction = 100;
			if (edgeState != 0)
				surfaceFriction = Game.surfaceParam(edgeSide, segment, 9);
			int gearRatio = gearRatios[gearIndex];
			int bandLow = (gearIndex <= 1) ? 0 : gearSpeeds[gearIndex - 1];
			int bandHigh = gearSpeeds[gearIndex];
			// aiMode 1 racers get gear tuning by grid place: gridPos = 6 - racers + racePlace,
			// and the fraction (racers - gridPos) / racers in fixed point blends the ratio between
			// 1.2x and 0.75x and the speed band between 0.8x and 1.1x.
			if (type == 1 && aiMode == 1) {
				int gridPos = (6 - Game.racers.length) + racePlace;
				int gridFraction = (GameEngine.FIXED_ONE * (Game.racers.length - gridPos)) / Game.racers.length;
				gearRatio = Game.interpolate((12 * gearRatio) / 10, (3 * gearRatio) / 4, gridFraction);
				bandHigh = Game.interpolate((bandHigh << 3) / 10, (bandHigh * 11) / 10, gridFraction);
			}
			// Rate per tick = gear band width * 100 / (friction * ratio). Example: band 400,
			// friction 100, ratio 2 gives 400 * 100 / 200 = 200. It is floored at 1 so speed
			// always changes.
			iGearRate = ((bandHigh - bandLow) * 100) / (surfaceFriction * gearRatio);
			if (iGearRate == 0)
				iGearRate = 1;
		}

		// Surface drag while off the road
		boolean bSurfaceDrag = false;
		// Surface slowdown runs only above 10 km/h with no collision timer. A change of surface
		// kind, or just leaving the road onto kind 2, starts a timer and a per-frame loss.
		if (Game.toKmh(speed) < 10)
			bSurfaceDrag = false;
		else if (stateTimer > 0) {
			bSurfaceDrag = false;
		} else {
			int surfaceKind = 2;
			if (edgeState != 0)
				surfaceKind = Game.surfaceParam(edgeSide, segment, 12);

			boolean bJustLeftRoad = edgeState != prevEdgeState && prevEdgeState == 0 && surfaceKind == 2;

			if (surfaceKind == prevSurfaceKind && bJustLeftRoad == false) {
				surfaceTimer -= Game.frameTime;
				if (surfaceTimer > 0)
					bSurfaceDrag = true;
				else {
					surfaceTimer = 0;
					bSurfaceDrag = false;
				}
			} else {
				prevSurfaceKind = surfaceKind;
				if (surfaceKind != 2 || bJustLeftRoad) {
					// The loss is spread over the timer: parameter 6 * speed / 100 * frameTime / timer.
					// Example: 20, 1000, 50 and 500 give 20 per frame, 200 in total, which is 20%
					// of speed.
					surfaceTimer = Game.surfaceParam(edgeSide, segment, 7);
					surfaceStep = (Game.surfaceParam(edgeSide, segment, 6) * speed / 100 * Game.frameTime) / surfaceTimer;
					bSurfaceDrag = true;
				} else
					bSurfaceDrag = false;

			}
		}

		// Nitro (boost) adjustment
		if (driveMode == 5) {
			// Nitro adds 3x the gear rate per tick, or 2x when burstDrain equals nitroBurstCost,
			// capped at topSpeed.
			if (burstDrain != nitroBurstCost)
				speed += (iTicks * iGearRate) * 3;
			else
				speed += (iTicks * iGearRate) << 1;

			if (speed > topSpeed) {
				speed = topSpeed;
			}
		}
		// Racer-only rules: frozen in the last CRASH_STOP_TIME ticks of a crash, coasting loss scaled
		// by coastLossPercent percent, and a slowdown of speed/400 per frame when up to three
		// segments ahead of a fast player and within 256 laterally.
		if (type == 1) {
			RacerCar playerRacer = Game.player;
			int playerSpeed = playerRacer.speed;
			int npcSpeed = speed;

			if (crashed && stateTimer < RaceConstants.CRASH_STOP_TIME) {
				targetSpeed = 0;
				speed = 0;
				heading = 0;
				bodyAngle = 0;
			}
			iCoastRate = iCoastRate * coastLossPercent / 100;

			if (playerSpeed >= Game.draftSpeed && npcSpeed >= Game.draftSpeed) {
				int iPlayerDist = distanceTo(playerRacer);
				if (iPlayerDist >= 0 && iPlayerDist <= (3 * 1024)) {
					if (Math.abs(position - playerRacer.position) < 256)
						speed -= (speed / 100) >> 2;
				}
			}
		}

		// In a curve (for the player only while steering) a car above two thirds of maxSpeed aims
		// slightly lower, never below that floor. Example: maxSpeed 3000 gives floor 2000; at 2400
		// the target is 2400 - 3 = 2397.
		if (Game.segmentCurves[segment] != 0 && ((type == 0 && ((Game.segmentCurves[segment] > 0 && steerInput != 0) || (Game.segmentCurves[segment] < 0 && steerInput != 0)))
				|| (type == 1 || type == 2))) {
			int curveSpeedFloor = (maxSpeed << 1) / 3;
			if (speed >= curveSpeedFloor) {
				targetSpeed = speed - ((speed / 100) >> 3);
				if (targetSpeed < curveSpeedFloor)
					targetSpeed = curveSpeedFloor;
			}
		}

		// Coasting or braking mode: speed falls by the coasting rate through GameEngine.fixedRound and is
		// clamped to 0..maxSpeed.
		if (targetSpeed == 0) // no key pressed
		{
			speedDelta = -GameEngine.fixedRound(iCoastRate * iTicks);
			speed += speedDelta;

			if (speed > maxSpeed) {
				speed = maxSpeed;
			}

			if (speed < 0)
				speed = 0;

		} else if (bSurfaceDrag) {
			speed -= surfaceStep;
		} else if (targetSpeed < speed) {
			// Above target: braking is 1.75x the gear rate, except in a curve with no drift (or
			// fully off road) where only a steering player gets 1.75x; never below the target.
			speedDelta = (iTicks * iGearRate);

			if (Game.segmentCurves[segment] != 0 && (driftDirection == 0 || edgeState == 2)) {
				if ((type == 0 && ((Game.segmentCurves[segment] > 0 && steerInput != 0) || (Game.segmentCurves[segment] < 0 && steerInput != 0))))
					speed -= (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)); // brakes decelerate 1.75x faster
				else
					speed -= speedDelta;
			} else
				speed -= (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)); // brakes decelerate 1.75x faster

			if (speed < targetSpeed) {
				speed = targetSpeed;
			}

		} else {

			// Below target: gain the gear rate per tick; racers get accelBonus added in the first
			// third of lap 1. Never above the target.
			int iAccelRate = 0;

			if (type == 1 && lap == 1 && segment < Game.trackLength / 3)

				iAccelRate = iGearRate + accelBonus;
			else
				iAccelRate = iGearRate;
			speed += (iTicks * iAccelRate);

			if (speed > targetSpeed) {
				speed = targetSpeed;
			}
		}

		// Speed above 250 km/h only counts a third towards movement
		int moveSpeed = speed > Game.toSpeed(250) ? (((Game.toSpeed(250) + (speed - Game.toSpeed(250)) / 3))) : speed;

		// Curve drift for the player: sideways push from curve, speed and ticks, with sign from
		// the curve direction; the player car is held to 40 per frame, or 30 while over an edge.
		if (type == 0 && bApplyCurveDrift) {
			int curve = (Game.segmentCurves[segment] << 12) / RaceConstants.CURVE_REF;

			int sidePush = 0;
			int iTopSpeedRef = 3300;
			int speedRatio = (moveSpeed << 12) / RaceConstants.SPEED_REF;
			sidePush = GameEngine.fixedMul(iTopSpeedRef, speedRatio);
			sidePush = GameEngine.fixedMul(sidePush, curve);

			int iFramePush = sidePush * iTicks;
			int xAmount = GameEngine.fixedRound(iFramePush * 90 / 100);

			if (this == Game.player) {
				if (xAmount > 40)
					xAmount = 40;

				if (edgeState != 0) {
					if (xAmount > 30)
						xAmount = 30;
				}
			}

			position += xAmount;
		}

		int slopeBefore;
		if (type == 0) {

			int angle = heading;
			// Speed times ticks converted to sub-units per frame; the sideways part is cos(quarter
			// - heading), that is the sine, of this distance.
			frameDistance = (GameEngine.fixedMul(moveSpeed, iTicks) / (((10 * GameEngine.FIXED_ONE) / 1024))); // units per frame
			int sideDistance = GameEngine.fixedMul(GameEngine.cos(GameEngine.ANGLE_90 - angle), frameDistance); // sidestep
			// While drifting, the sideways speed instead eases toward a fixed value picked by
			// |sideStep| (toSpeed 52, 10 or 55), or toward 0 once exiting, with the sign of
			// sideStep.
			if (driftDirection != 0) {
				int targetSideSpeed = 0;
				if (!driftExiting) {
					if (Math.abs(sideStep) == 1) {

						targetSideSpeed = (GameEngine.fixedMul(Game.toSpeed(52), iTicks) / (((10 * GameEngine.FIXED_ONE) / 1024)));
					} else if (Math.abs(sideStep) == 2) {
						targetSideSpeed = (GameEngine.fixedMul(Game.toSpeed(10), iTicks) / (((10 * GameEngine.FIXED_ONE) / 1024)));

					} else if (Math.abs(sideStep) == 3) {
						targetSideSpeed = (GameEngine.fixedMul(Game.toSpeed(55), iTicks) / (((10 * GameEngine.FIXED_ONE) / 1024)));
					}
				}

				sideSpeed = Game.interpolate(sideSpeed, targetSideSpeed, GameEngine.smoothRate);

				sideDistance = sideStep > 0 ? sideSpeed : -sideSpeed;
			}
			// Sideways motion is skipped while stunned and for the crashed player; the player car
			// gets 1.25x.
			if (stunTimer <= 0)
				if (this != Game.player || !crashed) {
					int sideMove = (this == Game.player ? (sideDistance * 5) / 4 : sideDistance);

					position += sideMove;
				}
			// Forward part is cos(heading) with negative angles wrapped into range. A drifting car
			// instead moves forward by the full frameDistance.
			int forwardStep = GameEngine.fixedRound(GameEngine.cos((angle < 0) ? angle + GameEngine.ANGLE_STEPS : angle) * frameDistance);
			frameDistance = driftDirection != 0 ? frameDistance : forwardStep;
			slopeBefore = Game.segmentSlopes[segment];
			advance(frameDistance);
			slopeAfter = Game.segmentSlopes[segment];
			// Drift score is 5 points per segment of drift: 2048 raw sub-units give 10.
			if (driftDirection != 0) {
				Game.driftRaw += frameDistance;
				Game.driftScore = (Game.driftRaw * 5) / 0x400;

				Game.driftDistance += frameDistance;
				Game.driftDistanceTotal += frameDistance;
			}
			if (airHeight > 0 && !crashed) {
				Game.airDistance += frameDistance;
			}
		} else {
			int angle = heading;
			frameDistance = (GameEngine.fixedMul(moveSpeed, iTicks) / (((10 * GameEngine.FIXED_ONE) / 1024))); // units per frame
			int sideDistance = GameEngine.fixedMul(GameEngine.cos(GameEngine.ANGLE_90 - angle), frameDistance); // sidestep
			int forwardStep = GameEngine.fixedRound(GameEngine.cos((angle < 0) ? angle + GameEngine.ANGLE_STEPS : angle) * frameDistance);
			position += sideDistance;
			slopeBefore = Game.segmentSlopes[segment];
			advance(forwardStep);
			slopeAfter = Game.segmentSlopes[segment];
		}

		if (!airborne) {
			// A crest: the slope before moving exceeds the slope after by more than CREST_SLOPE at
			// a decent pace. frameDistance is tripled only while the impulse is computed, then
			// restored.
			if ((slopeBefore - slopeAfter > RaceConstants.CREST_SLOPE && frameDistance > 85)) {

				int iSensitivity = 20;

				frameDistance = frameDistance * 3;

				applyVerticalImpulse(iSensitivity * GameEngine.cos(slopeBefore - GameEngine.ANGLE_90), (iTicks * 3), false);
				frameDistance = frameDistance / 3;

				// A player above 200 km/h with a gap in any of the next five segments switches on
				// the big-jump camera.
				if (type == 0) {
					if (speed > Game.toSpeed(200)) {
						if (type == 0) {
							boolean bGapAhead = false;

							for (int i = 0; i < 5; i++) {

								if (Game.gapSegments[(segment + i) % Game.trackLength]) {
									bGapAhead = true;
									break;
								}
							}

							if (bGapAhead) {
								Game.bigJump = true;
								Game.jumpCamera = true;
								Game.jumpCameraState = 1;

								Game.airborneFlag = true;
							}
						}

					}
				}
			} else if (Game.gapSegments[segment]) {
				// Rolling onto a gap without a crest: a negative impulse starts the fall.
				applyVerticalImpulse(GameEngine.cos(RaceConstants.CREST_SLOPE - GameEngine.ANGLE_90), iTicks, true);
			}
		} else {
			if (type == 0)
				airTicks += iTicks;

			// In the air, gravity takes 9 per tick from verticalSpeed; height changes faster while
			// the player's jump camera is on (divided by 2 instead of 3).
			verticalSpeed -= iTicks * 9;
			if (Game.jumpCamera && type == 0) {
				airHeight += verticalSpeed / (Game.frameTime) / 2;
			} else
				airHeight += verticalSpeed / (Game.frameTime * 3);

			if (type == 0) {
				// When the car is within 55 pixels of the screen bottom and descending, the jump
				// camera ends or moves to state 3.
				if (screenY > Game.screenHeight - 40 - 15 && verticalSpeed < 0 && Game.jumpCamera) {
					Game.jumpCamera = false;
				}
				if (screenY > Game.screenHeight - 40 - 15 && verticalSpeed < 0 && Game.jumpCameraState == 2) {
					Game.jumpCameraState = 3;
				}
			}

			// Dropped out of a gap onto solid ground below zero height: restart at this segment,
			// 200 sub-units in, and pay air time into nitro.
			if (!Game.gapSegments[segment] && Game.gapSegments[prevSegment] && airHeight < 0) {
				reset(lap, segment, 200, 0, 0);

				addNitro(airTicks * 10, false);

			}

			// Landing on solid ground pays air time into nitro and clears the flight state. Below
			// -512 over a gap, the car restarts at the first solid segment from here; the search
			// does not wrap and gives segment 0 if none is found.
			if (airHeight < 0) {
				if (!Game.gapSegments[segment]) {

					addNitro(airTicks * 10, false);

					Game.airborneFlag = false;
					airborne = false;
					verticalSpeed = 0;
					airHeight = 0;
				} else if (airHeight < -512) {
					// fell into a gap: restart on the next solid segment

					addNitro(0, false);

					int iSolidSegment = 0;
					for (int i = segment; i < Game.trackLength; i++) {
						if (!Game.gapSegments[i]) {
							iSolidSegment = i;
							break;
						}
					}
					reset(lap, iSolidSegment, 200, 0, 0);

				}
			}
		}

		// edgeState comes from the tilted body edges against the road limits; the right check runs
		// second, so it wins when both apply.
		prevEdgeState = edgeState;
		edgeState = 0;

		int xLeft = position - extents[5 + turnLevel];
		int xRight = position + extents[5 - turnLevel];

		int roadLeft = leftLimit();

		if (xLeft < roadLeft) {
			edgeSide = 1;

			if (xRight < roadLeft)
				edgeState = 2;
			else
				edgeState = 1;

		}
		int roadRight = rightLimit();

		if (xRight > roadRight) {
			edgeSide = 2;
			if (xLeft > roadRight)
				edgeState = 2;
			else
				edgeState = 1;
		}

	}

	private int leftLimit() {
		// Road's left limit, moved in one lane when flag bit 0 of the segment is set; rightLimit
		// uses bit 1.
		return -Game.roadHalfWidth + ((Game.segmentFlags[segment] & 0x01)) * Game.laneWidth;
	}

	static void layoutGrid() {

		// Places all racers on the last segment at subPosition 512, each 512 further back, with
		// the player (the last entry) behind everyone and ranked last.
		RacerCar[] racers = Game.racers;
		RacerCar player = Game.racers[racers.length - 1];
		int iGridCentre;
		int iDistanceBack;
		int iStartSegment = Game.trackLength - 1;
		iDistanceBack = 0;
		int iHalfLanes = Game.laneCount >> 1;

		int iFirstBlocked = (Game.segmentFlags[0] & 0x01);
		int iLastBlocked = (Game.segmentFlags[0] >> 1) & 0x01;

		// Grid centre moves toward the open side by the difference of flag bits 0 and 1 of segment
		// 0. The two columns sit a quarter of the road half width either side of it, shifted by 45
		// and 6 per car; the direction of the shift depends on whether the field is even.
		iGridCentre = (-(iHalfLanes - iFirstBlocked) + (iHalfLanes - iLastBlocked)) << 12 >> 1;
		iGridCentre = GameEngine.fixedRound(iGridCentre * Game.roadHalfWidth);
		int offset = Game.roadHalfWidth >> 2;
		if (racers.length == 1)
			offset = 0;

		int rightSide = iGridCentre + offset;
		int leftSide = iGridCentre - offset;
		int shiftLarge = 45;
		int shiftSmall = 6;
		for (int i = 0; i < racers.length - 1; i++) {
			if (racers.length % 2 == 0) {
				rightSide = rightSide - shiftLarge;
				leftSide = leftSide - shiftSmall;
			} else {
				rightSide = rightSide + shiftSmall;
				leftSide = leftSide + shiftLarge;
			}

			racers[i].reset(0, iStartSegment, 512, i % 2 == 0 ? rightSide : leftSide, iDistanceBack);
			racers[i].racePlace = i;
			// iDistanceBack becomes reset's distance argument; advance scales it by 5/4, so on a
			// straight each car sits 640 sub-units behind the previous one.
			iDistanceBack -= 512;
		}

		player.racePlace = racers.length - 1;

		player.reset(0, iStartSegment, 512, player.racePlace % 2 == 0 ? rightSide : leftSide, iDistanceBack);

		player.rank = racers.length - 1;

		player.driveMode = 0;
		player.speed = 0;

		for (int i = 0; i < Game.racers.length; ++i)
			if (Game.racers[i] != null) {
				Game.racers[i].pickupScore = 0;
			}

	}

	private int rightLimit() {
		return Game.roadHalfWidth - (((Game.segmentFlags[segment] >> 1) & 0x01)) * Game.laneWidth;
	}

	private void endDrift() {
		// Ends a drift: heading, body angle and steerHoldTime are zeroed, so a new drift needs
		// another 3000 ticks of held steering.
		driftDirection = 0;

		driftEntering = false;
		driftExiting = false;
		bodyAngle = 0;
		heading = bodyAngle;
		steerHoldTime = 0;
		boostReady = false;
	}

	private void accumulateNitro(int iTicks) {

		addNitro(iTicks, false);
	}

	private int getSpeedCap() {
		// Gear top speed, capped at maxSpeed and cut by the surface penalty percent when off road;
		// 0 when driveMode is 0 or less. Example: 2000 with penalty 25 gives 1500.
		int speedPenalty = 0;
		if (edgeState != 0) {
			speedPenalty = Game.surfaceParam(edgeSide, segment, 8);
		}

		int maxGearSpeed = gearSpeeds[gearIndex];
		if (maxGearSpeed > maxSpeed)
			maxGearSpeed = maxSpeed;

		return Math.min(((driveMode > 0 ? (maxGearSpeed) : 0) * (100 - speedPenalty) / 100), (maxGearSpeed));
	}

	private void setSpeed(int newSpeed) {
		speed = newSpeed;

	}

	private int getKnockPower() {
		// Linear between knockMin and knockMax over knockMinSpeed..knockMaxSpeed, clamped outside.
		// Example: speeds 1000..3000, power 10..50, speed 2000 gives 30.
		int maxPower = Game.knockMax;
		int minPower = Game.knockMin;
		int maxPowerSpeed = Game.knockMaxSpeed;
		int minPowerSpeed = Game.knockMinSpeed;

		int power;
		if (speed < minPowerSpeed)
			power = minPower;
		else if (speed > maxPowerSpeed)
			power = maxPower;
		else
			power = minPower + (((speed - minPowerSpeed) * (maxPower - minPower)) / (maxPowerSpeed - minPowerSpeed));
		return power;
	}

	private void applyEvent(int flags) {
		// Does nothing while crashed. Only the first of flags 32, 1, 2, 4, 8, 64, 128 is applied,
		// in that order; flag 16 (crash) is checked separately and can come with any of them.
		if (!this.crashed) {
			frameTimes[1] = frameTimes[0];
			frameTimes[0] = System.currentTimeMillis();

			this.lastEvent = flags;

			colliding = true;

			// Flags 32 and 1 take an eighth off speed above 10 km/h (2000 becomes 1750); 32 also
			// vibrates harder.
			if ((flags & 32) != 0) {
				if (type == 0) {
					Game.vibrate(1000, 1, 0, 4);
					Game.hitCount++;
				}

				if (speed > Game.toSpeed(10))
					speed -= speed >> 3;

				stateTimer = RaceConstants.KNOCK_TIME;

			} else if ((flags & 1) != 0) {
				if (type == 0) {
					Game.hitCount++;
					Game.vibrate(400, 1, 0, 2);
				}
				if (speed > Game.toSpeed(10))
					speed -= speed >> 3;

				stateTimer = RaceConstants.KNOCK_TIME;
			} else if ((flags & 2) != 0) {
				// Flags 2 and 4 turn the player's heading by the speed-scaled getKnockPower and
				// the body by half of it, and set a ±200 knockback that update drains over five
				// frames.
				if (type == 0) {
					showKnockEffect(0, RaceConstants.KNOCK_TIME >> 1, false, 8);
					Game.vibrate(400, 1, 0, 2);
					int iPush = getKnockPower();
					heading = iPush;
					bodyAngle = iPush >> 1;
					Game.hitCount++;
				}
				knockback = 200;

				stateTimer = RaceConstants.KNOCK_TIME;
			} else if ((flags & 4) != 0) {
				if (type == 0) {
					showKnockEffect(1, RaceConstants.KNOCK_TIME >> 1, false, 8);
					Game.vibrate(400, 1, 0, 2);
					int iPush = -getKnockPower();
					heading = iPush;
					bodyAngle = iPush >> 1;
					Game.hitCount++;
				}
				knockback = -200;

				stateTimer = RaceConstants.KNOCK_TIME;
			} else if ((flags & 8) != 0) {
				// Flag 8 speeds the car up by 10 km/h, capped at maxSpeed.
				stateTimer = RaceConstants.KNOCK_TIME;

				if (type == 0) {
					Game.hitCount++;
				}
				speed += Game.toSpeed(10);
				if (speed > maxSpeed)
					speed = maxSpeed;

			} else if ((flags & 64) != 0) {
				// Flags 64 and 128 are wall scrapes: heading and body are set to ±knockMax, and
				// speed loses a thirty-second above 50 km/h.
				if (type == 0) {
					showKnockEffect(0, RaceConstants.KNOCK_TIME >> 1, false, 8);
					Game.vibrate(400, 1, 0, 2);
					heading = bodyAngle = Game.knockMax;
					Game.hitCount++;
				}

				if (speed > Game.toSpeed(50))
					speed -= speed >> 5;

				stateTimer = RaceConstants.KNOCK_TIME;

			} else if ((flags & 128) != 0) {
				if (type == 0) {
					showKnockEffect(1, RaceConstants.KNOCK_TIME >> 1, false, 8);
					Game.vibrate(400, 1, 0, 2);
					heading = bodyAngle = -Game.knockMax;
					Game.hitCount++;
				}
				if (speed > Game.toSpeed(50))
					speed -= speed >> 5;

				stateTimer = RaceConstants.KNOCK_TIME;
			}

			// A crash starts the CRASH_TIME countdown and sets braking mode 1; the player's crash also
			// cancels nitro and resets the shared nitro animation.
			if ((flags & 16) != 0) {

				crashed = true;
				stateTimer = RaceConstants.CRASH_TIME;

				driveMode = 1;

				if (type == 0) {
					nitroActive = -1;

					nitroAnimation.reset();
					nitroAnimation.attachSheet(Game.sprites[170]);
					Game.vibrate(1000, 0, 2, 4);
				}
				Game.crashCount++;
				Game.hitCount++;
			}

			// Any event ends the player's drift; addNitro(0) only re-clamps the tank.
			if (type == 0) {
				if (driftDirection != 0) {
					endDrift();
				}

				addNitro(0, false);

				Game.playSound(1, 6, false);
			}

		}
	}

	private int getSide() {
		// -1 on the left branch of the first split, 1 on its right branch, 0 elsewhere or with no
		// split data; only split 0 is checked.
		return Game.splitData != null && Game.splitMarkers != null
				? segment >= Game.splitLeftStart(0) && segment <= Game.splitLeftEnd(0) ? -1
						: segment >= Game.splitRightStart(0) && segment <= Game.splitRightEnd(0) ? 1 : 0
				: 0;
	}

	private void startDrift(int iDirection) {
		// Starts a drift only when not already drifting and at driftEntrySpeed or above; sideways
		// motion is zeroed, and update then builds the body angle while driftEntering is set.
		if (driftDirection != 0)
			return;
		if (speed < driftEntrySpeed)
			return;

		driftDirection = iDirection;
		driftEntering = true;
		driftExiting = false;
		sideStep = 0;
		heading = 0;
		sideSpeed = 0;

		Game.playSound(1, 7, false);
	}

	private void setDriftLane(int direction) {
		// Picks the drift lane. With direction 1: no key gives 1, key 4 gives 3, key 3 gives -2
		// with heading -1. Direction -1 is mirrored. A lane change zeroes sideSpeed so physicsStep
		// ramps up again from rest.
		if (direction == 1) {
			int oldSideStep = sideStep;
			sideStep = 1;
			heading = 2;
			if (GameEngine.keyState[4] > 0) {
				sideStep = 3;
			} else if (GameEngine.keyState[3] > 0) {
				sideStep = -2;
				heading = -1;
			}
			if (oldSideStep != sideStep)
				sideSpeed = 0;
		} else if (direction == -1) {
			int oldSideStep = sideStep;
			sideStep = -1;
			heading = -2;
			if (GameEngine.keyState[3] > 0) {
				sideStep = -3;
			} else if (GameEngine.keyState[4] > 0) {
				sideStep = 2;
				heading = 1;
			}
			if (oldSideStep != sideStep)
				sideSpeed = 0;
		}

	}

	private void updateBob(int iTicks) {
		// When bobTimer runs out a new bobOffset is drawn: fast random bobs every 80 ms in ticks
		// on rough ground; otherwise the interval comes from bobIntervals by speed band (at most
		// 40%, at most 70%, above). At or below 10% of maxSpeed there is no bob.
		bobTimer -= iTicks;
		if (bobTimer <= 0) {
			int iSpeedPerc = speed * 100 / maxSpeed;
			if (edgeState != 0 && driveMode != 1 && (airHeight == 0) && (speed > 0)) {

				bobTimer += Game.toTicks(80);
				bobOffset = GameEngine.randomRange(0, 2);
				GameEngine.randomRange(0, 2);
			} else if (iSpeedPerc > 10) {
				int index = 0;
				if (iSpeedPerc <= 40)
					index = 0;
				else if (iSpeedPerc <= 70)
					index = 1;
				else
					index = 2;
				bobTimer += Game.bobIntervals[index];
				bobOffset = GameEngine.randomRange(-1, 2);

			} else
				bobOffset = 0;
		}

	}

	private void advance(int iSpeedDistance) {
		// Every move is scaled by 5/4 before use, so 1024 requested sub-units move 1280.
		iSpeedDistance = iSpeedDistance * 5 / 4;
		// On a curve, for racers and the player, the distance is rescaled by comparing a
		// radius-like term with the same term shifted by the car's lateral position (added on
		// positive curves, subtracted on negative).
		if (Game.segmentCurves[segment] != 0 && type != 2) {

			int curveAngle = Math.abs(Game.segmentCurves[segment]);

			int remainingCurve = GameEngine.fixedRound(((1024 - iSpeedDistance) * curveAngle << 12) / (1 << 10));
			if (remainingCurve != curveAngle)
				curveAngle -= remainingCurve;

			int iRadius = GameEngine.fixedRound((Game.curveRadius * iSpeedDistance << 12) / curveAngle);
			int iCarRadius = iRadius
					+ ((Game.segmentCurves[segment] > 0) ? position : -position);
			iSpeedDistance = Math.abs(iCarRadius != 0
					? GameEngine.fixedRound(iRadius * ((Game.curveRadius * iSpeedDistance << 12) / iCarRadius) / Game.curveRadius)
					: iSpeedDistance);
		}

		// The curve turns the player's heading, body and the camera in step with distance, split
		// across segment boundaries so each segment's curve acts only on the part of the move
		// inside it. Skipped when fully off road, during bump cooldown, after the race, or while
		// drifting.
		if (type == 0) {
			if (edgeState != 2 && bumpCooldown <= 0) {
				int curvePush = GameEngine.fixedRound((Game.segmentCurves[segment] * iSpeedDistance / 1024) * 3686);
				if (Game.raceOver || driftDirection != 0)
					curvePush = 0;
				int segmentRemainder = 1024 - subPosition;
				if (subPosition + iSpeedDistance < 1024) {
					if (driftDirection == 0) {
						heading += curvePush;
						bodyAngle += curvePush;

						Game.cameraAngle += curvePush;
					}

				} else {
					// Example: subPosition 900 and distance 300 give 124 on this segment and 176
					// on the next; whole segments in between each add their full curve.
					int partBeyond = iSpeedDistance - segmentRemainder;

					curvePush = GameEngine.fixedRound(((Game.segmentCurves[segment] * segmentRemainder) / 1024) * 3686);
					if (driftDirection == 0) {
						heading += curvePush;
						bodyAngle += curvePush;

						Game.cameraAngle += curvePush;
					}
					int s = segment;

					for (; partBeyond > 1024; partBeyond -= 1024) {
						int segAngle = GameEngine.fixedRound((Game.segmentCurves[++s == Game.trackLength ? s = 0 : s] * 1024 / 1024) * 3686);
						if (driftDirection == 0) {
							heading += segAngle;
							bodyAngle += segAngle;

							Game.cameraAngle += segAngle;
						}
					}
					if (partBeyond > 0) {
						int segAngle = GameEngine.fixedRound((Game.segmentCurves[++s == Game.trackLength ? 0 : s] * partBeyond / 1024) * 3686);
						if (driftDirection == 0) {
							heading += segAngle;
							bodyAngle += segAngle;

							Game.cameraAngle += segAngle;
						}
					}

				}
			}
		}

		subPosition += iSpeedDistance;

		if (type == 0) {

			for (int i = positionHistory.length - 1; i > 0; --i) {
				positionHistory[i] = positionHistory[i - 1];

			}
			positionHistory[0] = position;
		}

		if (type == 0) {

			for (int i = steerHistory.length - 1; i > 0; --i)
				steerHistory[i] = steerHistory[i - 1];

			steerHistory[0] = 0;
			if (GameEngine.keyState[3] > 0)
				steerHistory[0] = -1;
			if (GameEngine.keyState[4] > 0)
				steerHistory[0] = 1;
		}

		// Each 1024 sub-units moves one segment. At a split's first segment the branch is chosen:
		// the player by lateral sign (position 0 or less goes left), others at random. At a merge
		// the car jumps to one before the target, so the increment lands on it.
		while (subPosition >= 1024) {

			// Sum up angles of currently travelled segments
			if (type == 0) {
				Game.curveSum += Game.segmentCurves[segment];
				Game.slopeSum += Game.segmentSlopes[segment];
			}

			{
				int splitIndex = Game.splitAt(segment);
				if (splitIndex != -1) {

					int leftBranchLength = Game.splitLeftEnd(splitIndex) - Game.splitLeftStart(splitIndex);
					int rightBranchLength = Game.splitRightEnd(splitIndex) - Game.splitRightStart(splitIndex);

					if (type == 0) {
						// Cleared every time, so the branch follows only the current lateral
						// position; taking the shorter branch marks the shortcut as shown.
						leftBranchChosen = rightBranchChosen = false;

						if (!leftBranchChosen && !rightBranchChosen)
							if (position <= 0) {
								leftBranchChosen = true;
								rightBranchChosen = false;
							} else {
								rightBranchChosen = true;
								leftBranchChosen = false;
							}

						if (leftBranchChosen) {
							if (leftBranchLength < rightBranchLength)
								Game.shortcutTaken[splitIndex] = true;
							segment = Game.splitLeftStart(splitIndex);
						} else {
							if (rightBranchLength < leftBranchLength)
								Game.shortcutTaken[splitIndex] = true;
							segment = Game.splitRightStart(splitIndex);
						}

					} else { // other racers pick a branch at random
						if (GameEngine.randomRange(0, 2) == 0) {
							segment = Game.splitLeftStart(splitIndex);
						} else {
							segment = Game.splitRightStart(splitIndex);
						}
					}
				} else {
					int mergeIndex = Game.mergeAt(segment);
					if (mergeIndex != -1)
						segment = (Game.mergeTarget(mergeIndex)) - 1;

				}
			}

			subPosition -= 1024;
			if (++segment >= Game.trackLength) {
				lap++;
				segment = 0;
			}
		}

		// Moving backward undoes the curve and slope sums and steps into the previous lap across
		// the start.
		while (subPosition < 0) {
			if (type == 0) {
				Game.curveSum -= Game.segmentCurves[segment];
				Game.slopeSum -= Game.segmentSlopes[segment];
			}
			subPosition += 1024;
			--segment;
			if (segment < 0) {
				segment = Game.trackLength - 1;
				--lap;
			}
		}

		// A lap change by the player is reported to Game.
		if (type == 0 && prevLap != lap) {
			Game.lapCompleted();

			if (lap == Game.lapCount && type == 1) {
				active = false;
			}

		}
	}

	final int previousPlace() {
		return (racePlace > 0) ? racePlace - 1 : -1;
	}

	/**
	 * Return (some kind of) relative distance between two cars.
	 */
	final int distanceTo(RacerCar other) {
		// Positive when this car is ahead; a whole lap weighs one effective lap length of
		// segments.
		return trackDistance(lap, segment, subPosition, other.lap, other.segment, other.subPosition);
	}

	/**
	 * Paints the racer at its projected screen position.
	 */
	final void render() {
		switch (type) {
			case 0: {
				// The player car is drawn only in view mode 0; screenX and screenY come from
				// projectSprite.
				if (Game.viewMode() == 0) {
					int iScreenX = this.screenX;
					int iScreenY = screenY + 10;

					if (bannerTimer > 0)
						drawClipped(Game.sprites[0], 0, iScreenX, iScreenY, RaceConstants.BANNER_TIME - bannerTimer,
								RaceConstants.BANNER_TIME);

					int iBodyY = iScreenY + bobOffset;
					int iNoEffects = 0;

					// Spray goes under the body when on the ground while sprayTimer or a nitro
					// burst is running.
					if (airHeight == 0 && (sprayTimer > 0 || nitroActive > 0))
						drawWheelEffects(2, 0);

					// Wheel animation is 3 minus the tilt size; car model 56 at full drift tilt uses
					// animation 4 when steering with the drift and 5 when steering against it.
					int iFrame = 3 - Math.abs(turnLevel);
					if (Game.carModel == 56 && driftDirection != 0 && Math.abs(turnLevel) == 3) {

						if ((steerInput < 0 && driftDirection == -1) || (steerInput > 0 && driftDirection == 1))
							iFrame = 4;
						else if ((steerInput < 0 && driftDirection == 1) || (steerInput > 0 && driftDirection == -1)) {
							iFrame = 5;
						}
					}

					GameEngine.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

					// Shadow wobble: a phase from shadowWobbleTimer, offset by a column proportional
					// to the tilt, becomes an angle whose cos and sin give the x and y offset of
					// the shadow sprite 169; it is zero when Game.shadowWobble is off.
					if (!Game.raceOver && airHeight == 0) { // shadow wobble, not drawn after the race
						int tiltAngle = 0;

						int dir = turnLevel < 0 ? -1 : 1;

						switch (Math.abs(turnLevel)) {
							case 1:
								tiltAngle = dir * Game.tiltThreshold1;
								break;
							case 2:
								tiltAngle = dir * Game.tiltThreshold2;
								break;
							case 3:
								tiltAngle = dir * Game.tiltThreshold3;
								break;
							case 4:
								tiltAngle = dir * Game.tiltThreshold4;
								break;
							default:
								break;
						}

						int halfWidth = Game.screenWidth / 2;
						int phase, tiltColumn, shiftedPhase;

						phase = Game.shadowWobbleTimer % 980;

						tiltColumn = Game.screenWidth / 2 + ((tiltAngle * halfWidth) / Game.tiltThreshold4);

						if (phase >= 0)
							shiftedPhase = phase - tiltColumn;
						else
							shiftedPhase = Math.abs(0 - tiltColumn + phase);

						int wobbleAngle = (360 - shiftedPhase * 45 / 120) * GameEngine.ANGLE_STEPS / 360;
						int iWobbleX = GameEngine.fixedRound(GameEngine.fixedMul(GameEngine.cos(GameEngine.ANGLE_90 - wobbleAngle), 28672));

						int iWobbleY = GameEngine.fixedRound(GameEngine.fixedMul(GameEngine.cos(((360 - shiftedPhase * 45 / 120) * GameEngine.ANGLE_STEPS / 360)), 28672));

						if (!Game.shadowWobble) {
							iWobbleX = 0;
							iWobbleY = 0;
						}

						Game.sprites[169].drawFrame(GameEngine.graphics, tiltFrame, iScreenX + iWobbleX, iBodyY + iWobbleY, 0, 0, 0);

					}

					drawBody(iScreenX, iBodyY, iFrame);

					drawWheelEffects(airHeight == 0 ? 16 : iNoEffects, bobOffset);

					// With no crash and no burst, a downshift restarts the flame animation, and
					// otherwise any unfinished flame keeps drawing.
					if (!crashed && nitroActive <= 0) {
						if (downshifted) {
							if (nitroAnimation.isFinished()) {
								nitroAnimation.reset();
								nitroAnimation.attachSheet(Game.sprites[170]);
								nitroAnimation.startSequence(0, 1);
							}
						} else {
							if (!nitroAnimation.isFinished()) {
								if (Game.carModel == 56)
									nitroAnimation.advance(Game.frameTime);
								drawWheelEffects(4, bobOffset);
							}
						}
					}

					// The bonus effect is placed at body anchor 0 or 1 and stepped through its
					// frames over knockEffectLength by drawClipped.
					if (knockEffectId >= 0) {
						int iTiltFrame = 3 + turnLevel;
						int iAnchor = knockEffectId == 0 ? 0 : 1;
						iScreenX += bodySprite.getCellX(iTiltFrame, iAnchor);
						iBodyY += bodySprite.getCellY(iTiltFrame, iAnchor);
					}

					if (knockEffectId >= 0) {
						drawClipped(effectSprite, knockEffectId, iScreenX, iBodyY, knockEffectElapsed, knockEffectLength);
					}

				}
				break;
			}
			case 1: {

				int iScreenX = this.screenX;
				int iScreenY = screenY;
				int iScreenScale = screenScale;
				if (Game.raceOver) {
					break;
				}

				if (crashed) {
					drawCrashed(iScreenX, iScreenY);
					break;
				}
				int animFrame;
				int iShow;
				int iMirror;
				// Racers far from the camera, or in other views, use frame 3. Near ones within
				// SIDE_VIEW_DEPTH in depth use the side frame 1 once at least 50 + 10 * carIndex away
				// laterally, mirrored by side. Outside SIDE_VIEW_DEPTH, frame 1 is mirrored when behind
				// the camera.
				if (iScreenScale < RaceConstants.SIDE_VIEW_SCALE || Game.viewMode() != 0) {
					animFrame = 3;
					iShow = 3;
					iMirror = 0;
				} else {

					int carIndex = drawIndex;
					if (carIndex < 0)
						break;
					int zOffset = Game.racerDepth[carIndex] - Game.cameraDepth;
					int xDist = position - Game.player.position;

					if (Math.abs(zOffset) < RaceConstants.SIDE_VIEW_DEPTH) {
						if (Math.abs(xDist) >= 50 + (carIndex * 10)) {
							animFrame = 1;
							iShow = 0;

							iMirror = xDist < 0 ? 1 : 0;
						} else {
							animFrame = 3;
							iShow = 3;
							iMirror = 0;
						}

					} else {
						if (zOffset < 0) {
							iMirror = 1;
						} else
							iMirror = 0;
						animFrame = 1;
						iShow = 0;
					}
				}
				SpriteCache.setPalette(0);
				// Shadow goes at the ground height shadowY; the body goes with palette paletteId,
				// plus an optional second layer overlaySpriteId.
				SpriteCache.drawSprite(169, iShow, iScreenScale, iScreenX, shadowY + bobOffset, iMirror != 0 ? 1 : 0);

				SpriteCache.setPalette(paletteId);
				SpriteCache.drawSprite(spriteId, animFrame, iScreenScale, iScreenX, iScreenY, iMirror != 0 ? 1 : 0);
				if (overlaySpriteId != -1)
					SpriteCache.drawSprite(overlaySpriteId, animFrame, iScreenScale, iScreenX, iScreenY, iMirror != 0 ? 1 : 0);
				SpriteCache.setPalette(0);

				// Place labels are drawn only for racers from two places ahead of the player down
				// to the player's own place.
				if (Game.raceOver
						|| (racePlace - Game.player.racePlace < -2 || racePlace > Game.player.racePlace)) {
					break;
				}

				iShow = racePlace;

				int width = Game.labelSprite.getBoundsWidth(iShow + 3);
				int height = Game.labelSprite.getBoundsHeight(3);
				int yStr = iScreenY - SpriteCache.getScaledHeightForPalette(spriteId, animFrame, 1, iScreenScale, false, paletteId)
						- height;

				Game.drawNumber(Game.labelSprite, 3, iShow, iScreenX - (width >> 1), yStr);

				break;
			}
			case 2: {
				int iScreenX = this.screenX;
				int iScreenY = screenY;
				int iScreenScale = screenScale;

				if (Game.raceOver)
					break;

				if (crashed) {
					drawCrashed(iScreenX, iScreenY);
					break;
				}
				int iFrame = 0;
				int iMirror = 0;
				// Traffic is drawn 1.2x larger. Team cars use frames 2 and 3 with side views
				// mirrored the other way.
				int iTrafficScale = GameEngine.fixedMul(iScreenScale, GameEngine.ratio(12 << 12, 10 << 12));
				if (iTrafficScale < RaceConstants.SIDE_VIEW_SCALE) {
					iFrame = 0;
					iMirror = 0;
				} else {

					int carIndex = drawIndex;
					if (carIndex < 0)
						break;
					int zOffset = Game.racerDepth[carIndex] - Game.cameraDepth;
					int xDist = position - Game.player.position;

					if (Math.abs(zOffset) < RaceConstants.SIDE_VIEW_DEPTH) {
						if (Math.abs(xDist) >= 50 + (carIndex * 10)) {
							iFrame = 1;
							iMirror = xDist < 0 ? 1 : 0;
						} else {
							iFrame = 0;
							iMirror = 0;
						}
					} else {
						iFrame = 1;
						iMirror = zOffset < 0 ? 1 : 0;
					}
				}
				if (team) {
					if (iFrame == 1)
						iMirror = iMirror == 0 ? 1 : 0;
					iFrame += 2;
				}
				SpriteCache.setPalette(0);
				SpriteCache.drawSprite(166, iFrame, iTrafficScale, iScreenX, iScreenY, iMirror != 0 ? 1 : 0);
				SpriteCache.reset();
				break;
			}
			default:
				break;
		}
	}

	public final void becomeAi(int iRacerIndex) {

		// Turns this car into a racer using the player's car slot. The skill row has 7 entries:
		// entry 1 becomes speedCapPercent (percent of the speed cap) and entry 2 coastLossPercent
		// (percent of coasting loss). Example: iRacerIndex 5 with carCount 4 gives row 2, entries
		// 15 and 16. The aiMode field is left unchanged.
		int[] aAiSkill = Game.aiSkills;
		type = 1;
		Game.assignCar(Game.player.carSlot, this);
		active = true;
		aiState = 0;
		int iSkill = iRacerIndex % (Game.carCount - 1);
		speedCapPercent = aAiSkill[iSkill * 7 + 1];
		coastLossPercent = aAiSkill[iSkill * 7 + 2];
	}

	final void reset(int iRacerLap, int iRacerSegment, int iRacerSubPosition, int xOffset, int iDistance) {
		// Same as resetAt with direction 0.
		resetAt(iRacerLap, iRacerSegment, iRacerSubPosition, xOffset, iDistance, 0);
	}

	final void resetAt(int iRacerLap, int iRacerSegment, int iRacerSubPosition, int xOffset, int iDistance,
			int iRacerDirection) {

		// Puts the car at lap/segment/subPosition, moves it iDistance sub-units (scaled 5/4)
		// through advance, and clears motion, crash, drift and flight state. turnLevel is static,
		// so resetting any car straightens the shared tilt.
		turnLevel = 0;
		sideStep = 0;
		heading = 0;
		bodyAngle = 0;
		warnCounter = 3;
		ghostTimer = RaceConstants.GHOST_TIME;
		braking = false;
		position = xOffset;
		lastPosition = position;
		knockback = 0;

		lap = iRacerLap;
		segment = iRacerSegment;
		subPosition = iRacerSubPosition;
		// advance may apply curve turn to the player, so heading and body are zeroed again
		// afterwards. The prev* values are set after it so the next collision test sees no
		// movement.
		advance(iDistance);
		heading = 0;
		bodyAngle = 0;

		prevLap = lap;
		prevSubPosition = subPosition;
		prevSegment = segment;

		airHeight = 0;
		lastAirHeight = 0;

		verticalSpeed = 0;
		slopeAfter = 0;
		laneTarget = 0;
		speed = 0;

		speedDelta = 0;
		frameDistance = 0;
		driveMode = 2;
		targetSpeed = maxSpeed;

		gearIndex = 1;
		colliding = false;
		crashed = false;

		stateTimer = 0;

		driftDirection = 0;

		driftEntering = false;
		driftExiting = false;
		aiState = -1;

		if (type == 0) {
			aiState = 0;

			bobOffset = 0;
			bobTimer = RaceConstants.FIRST_BOB_TIME;

			sprayTimer = 0;
		}

		edgeState = 0;

		active = true;
		team = false;

		GameEngine.randomRange(0, 2);

		Game.airborneFlag = false;

		airborne = false;
		// trackLength * 4096 * 3 / 2; with 100 segments this is 614400.
		warmupTicks = (speedScale * Game.trackLength * 3) >> 1;

	}

	final boolean projectSprite(int slot) {

		// Depth, lateral offset and height are linear in subPosition using per-index slopes and
		// offsets. Depth 0 or less is behind the camera, and the screen fields are left as they
		// were.
		int zFP = GameEngine.fixedRound(Game.depthSlopes[slot] * subPosition) + Game.depthOffsets[slot];
		boolean bVisible;
		if (zFP <= 0) {
			bVisible = false;
		} else {

			int xFP = GameEngine.fixedRound(Game.lateralSlopes[slot] * subPosition) + position + Game.lateralOffsets[slot];
			int projectedX = Game.centerX + xFP * Game.focalLength / zFP;

			int yPos;
			// The player sits at fixed camera height plus bob. In the air the body is drawn higher
			// than the ground, so shadowY and screenY differ.
			if (type == 0) {
				yPos = -Game.cameraHeight - Game.cameraBob;
			} else {
				yPos = GameEngine.fixedRound(Game.heightSlopes[slot] * subPosition) + Game.heightOffsets[slot];
			}

			int groundY;
			int bodyY;
			if (airHeight == 0) {
				groundY = bodyY = Game.horizonY - yPos * Game.focalLength / zFP;
			} else {
				groundY = Game.horizonY - yPos * Game.focalLength / zFP;
				int yAir = yPos + airHeight;
				bodyY = Game.horizonY - yAir * Game.focalLength / zFP;
			}
			// Scale is 1.0 (4096) at depth 860 - nearPlane. Example: nearPlane 60 and depth 400
			// give 800 * 4096 / 400 = 8192, double size.
			int scale = ((860 - Game.nearPlane) << 12) / zFP;
			this.screenX = projectedX;
			screenY = bodyY;
			shadowY = groundY;
			screenScale = scale;
			visible = true;
			bVisible = true;
		}

		return bVisible;
	}

	final int nextPlace() {
		return (racePlace >= Game.racers.length - 1) ? -1 : racePlace + 1;
	}

	/**
	 * Per-frame step for all types. It handles crash recovery and effect timers, knockback, road
	 * limits and roadside obstacles, then the type branch: the player's input, nitro, drift,
	 * gears, camera and tilt; racer speed rules; traffic lane following and spawning. Each branch
	 * ends in physicsStep or advance, and collisions are resolved after movement.
	 */
	final void update(int timeFactor) {

		if (crashed) {
			if (stateTimer > timeFactor)
				stateTimer -= timeFactor;
			else
				stateTimer = 0;
			if (type == 0) {
				// Crashed player speed and steering decay toward zero by min(1.5 * timeFactor,
				// 4096) / 4096 each frame. Example: timeFactor 1024 removes 37.5%. It recovers at
				// the road centre once slow, still, on the ground and the timer is done.
				int decay = Math.min(Math.max((timeFactor * 3) >> 1, 0), GameEngine.FIXED_ONE);
				setSpeed(speed + (((0 - speed) * decay) >> 12));
				steerVelocity += ((0 - steerVelocity) * decay) >> 12;

				if (speed < Game.toSpeed(10) && Math.abs(steerVelocity) < 50 && airHeight == 0 && stateTimer == 0) {
					if (!Game.raceOver) {
						colliding = false;
						crashed = false;
						stateTimer = 0;
						position = 0;

						clearKnockEffect();
					}

				}
			} else {
				// A crashed racer is held to 28/32 of the player's speed minus 5 km/h, then reset
				// in place when its timer ends.
				if (!Game.raceOver) {
					int crashSpeedCap = (Game.player.speed * 28 >> 5) - Game.toSpeed(5);

					if (crashSpeedCap < speed)
						setSpeed(crashSpeedCap);
					if (speed <= 0) {
						setSpeed(0);
						steerVelocity = 0;
					}
					if (stateTimer == 0) {
						colliding = false;
						crashed = false;
						if (type == 1) {
							reset(lap, segment, subPosition, 0, 0);
						}
					}
				}
			}
		} else if (stateTimer > 0) {

			// The knock effect counts down. During challenges, knocks 1, 2, 4 and 8 mark a
			// recovery as pending and restart the clean-driving clock.
			stateTimer -= timeFactor;

			if (stateTimer <= 0) {
				colliding = false;

			}

			if (Game.challengeActive) {
				if (type == 0) {
					if (lastEvent == 2 || lastEvent == 4 || lastEvent == 8 || lastEvent == 1) {
						recoveryPending = true;
					}
					cleanTime = 0;
				}
			}
		} else if (Game.challengeActive) {
			// More than 320 ticks of clean driving after a knock counts as one recovery.
			if (type == 0) {
				if (recoveryPending) {
					if (cleanTime > 320) {
						Game.cleanRecoveries++;
						Game.recoveryDone = true;

						recoveryPending = false;
					} else
						cleanTime += timeFactor;
				}
			}
		}
		// Knockback only reaches exactly zero for multiples of 40, as the ±200 from applyEvent
		// are.
		if (knockback != 0) {
			if (knockback > 0) {
				position += 40;
				knockback -= 40;
			} else {
				position -= 40;
				knockback += 40;
			}
		}

		// Road limits for every car: bits 0 and 1 close the outer lanes and bits 2-3 and 4-5 widen
		// by multiples of shoulderWidth. A player stopped by a side with no widening, on the
		// ground, gets a wall scrape and a bump cooldown, and any drift ends.
		if (!Game.raceOver) {
			int leftHalfWidth = extents[5 + turnLevel];
			int rightHalfWidth = extents[5 - turnLevel];

			int xLeft = position - leftHalfWidth;
			int xRight = position + rightHalfWidth;

			int leftLaneClosed = ((Game.segmentFlags[segment] & 0x01));
			int leftWidening = ((Game.segmentFlags[segment] & 0x0c) >> 2);
			int rightLaneClosed = ((Game.segmentFlags[segment] >> 1) & 0x01);
			int rightWidening = ((Game.segmentFlags[segment] & 0x30) >> 4);

			int minAllowedPos = -Game.roadHalfWidth + (leftLaneClosed * Game.laneWidth)
					- leftWidening * Game.shoulderWidth;
			int maxAllowedPos = Game.roadHalfWidth - (rightLaneClosed * Game.laneWidth)
					+ rightWidening * Game.shoulderWidth;

			if (position < minAllowedPos + leftHalfWidth) {
				position = minAllowedPos + leftHalfWidth;

				if (type == 0) {
					if (leftWidening == 0) {

						if (airHeight == 0) {
							applyEvent(64);
							if (Game.challengeActive)
								Game.wallHits++;

							bumpCooldown = RaceConstants.BUMP_TIME;
						}
					}

					if (driftDirection != 0) {
						endDrift();
					}
				}
			}
			if (position > maxAllowedPos - rightHalfWidth) {
				position = maxAllowedPos - rightHalfWidth;

				if (type == 0) {
					if (rightWidening == 0) {

						if (airHeight == 0) {
							applyEvent(128);
							if (Game.challengeActive)
								Game.wallHits++;
							bumpCooldown = RaceConstants.BUMP_TIME;
						}
					}

					if (driftDirection != 0) {
						endDrift();
					}
				}
			}

			// Checks this segment's cells, and the next segment's when the car's length reaches
			// into it. Cells pack type in the top 4 bits (3 obstacle, 12 pickup while pickups are
			// on), a side flag in bits 16-19 and an obstacleBounds index in the low 16 bits.
			int carLength = extents[11];
			for (int i = 0, end = (subPosition + carLength > 1024) ? 1 : 0; i <= end; i++) {
				int cellSegment = segment + i;
				if (cellSegment >= Game.trackLength)
					break;
				for (int iCellIndex = 0; iCellIndex < Game.cellsPerSegment; iCellIndex++) {
					int cell = Game.cells[cellSegment * Game.cellsPerSegment + iCellIndex];

					boolean bPickup = Game.pickupsActive && ((cell >> 28) & 0xf) == 12;
					if (((cell >> 28) & 0xf) == 3 || bPickup) {
						int iCellOffset = Game.cellOffsets[cellSegment * Game.cellsPerSegment + iCellIndex];

						boolean bLeftSide = ((cell >> 16) & 0xf) != 0;
						int iBoundsIndex = cell & 0xffff;

						if (Game.obstacleBounds[iBoundsIndex] == null)
							continue;
						int xCellLeft;
						int xCellRight;
						// Bounds [0] and [1] extend outward from the road limit, mirrored on the
						// left, and shifted by the cell's offset; [2] is 0 for solid and 1 for
						// collectible.
						if (bLeftSide) {
							int limit = leftLimit();
							xCellLeft = -Game.obstacleBounds[iBoundsIndex][1] + limit - iCellOffset;
							xCellRight = -Game.obstacleBounds[iBoundsIndex][0] + limit - iCellOffset;
						} else {
							int limit = rightLimit();
							xCellLeft = Game.obstacleBounds[iBoundsIndex][0] + limit + iCellOffset;
							xCellRight = Game.obstacleBounds[iBoundsIndex][1] + limit + iCellOffset;
						}

						int obstacleKind = Game.obstacleBounds[iBoundsIndex][2];
						int iLeftOverlap = xCellRight - xLeft;
						int iRightOverlap = xRight - xCellLeft;

						boolean bCollect = false;
						// A solid obstacle on the left that overlaps the body pushes the car clear
						// to its right. The player crashes if fast and overlapping by more than
						// 100, and scrapes otherwise.
						if (xCellRight < 0 && iLeftOverlap > 0) {
							if (obstacleKind == 0) {
								position = xCellRight + leftHalfWidth;
								lastPosition = position;
								if (this.type == 0) {
									if (speed > RaceConstants.CRASH_SPEED && iLeftOverlap > 100)
										applyEvent(16);
									else
										applyEvent(64);
									if (Game.challengeActive)
										Game.wallHits++;
								}

							} else if (obstacleKind == 1)
								bCollect = true;

						} else if (xCellLeft > 0 && iRightOverlap > 0) {
							if (obstacleKind == 0) {

								position = xCellLeft - rightHalfWidth;
								lastPosition = position;
								if (this.type == 0) {
									if (speed > RaceConstants.CRASH_SPEED && iRightOverlap > 100)
										applyEvent(16);
									else
										applyEvent(128);
									if (Game.challengeActive)
										Game.wallHits++;
								}
							} else if (obstacleKind == 1)
								bCollect = true;

						}
						// Collectibles count only inside the pickup window, which wraps when
						// pickupEnd < pickupStart (start 90, end 10 means segments 90 and up or 10
						// and below). The cell is rewritten to type 9 so it is taken once.
						if (bCollect) {
							if (Game.pickupsActive && (Game.pickupEnd >= Game.pickupStart ? cellSegment >= Game.pickupStart && cellSegment <= Game.pickupEnd : cellSegment >= Game.pickupStart || cellSegment <= Game.pickupEnd))
								if (this.type != 2) {
									pickupScore += 100;
									Game.cells[cellSegment * Game.cellsPerSegment + iCellIndex] = Game.withCellType(cell, 9);
								}
						}
					}
				}
			}
		}

		if (type == 0) {
			// Bonus effect timing: it loops when repeatKnockEffect is set, otherwise clears.
			if (knockEffectId >= 0) {
				knockEffectElapsed += timeFactor;
				if (knockEffectElapsed > knockEffectLength) {
					if (repeatKnockEffect)
						knockEffectElapsed -= knockEffectLength;
					else {
						clearKnockEffect();
					}
				}
			}

			// After the race the player drives itself at half maxSpeed. position is zeroed before
			// the tilt check, so tilting starts at +2 and then grows one step per 200 ms up to 3,
			// laying skid marks.
			if (Game.raceOver) {

				steerVelocity = 0;
				turboTimer = 0;

				Game.player.setSpeed(Game.player.maxSpeed / 2);
				targetSpeed = speed;
				physicsStep(timeFactor, false);

				elapsedTicks += timeFactor;

				position = 0;

				if (!crashed) {
					driveMode = 1;
					if (speed > Game.toSpeed(60)) {
						if (turnLevel == 0) {
							if (elapsedTicks > Game.toTicks(300)) {
								if (position > 0)
									turnLevel = -2;
								else
									turnLevel = 2;

								elapsedTicks = 0;
							}
						} else {
							if (elapsedTicks > Game.toTicks(200)) {
								elapsedTicks = 0;
								if (turnLevel < 0) {
									if (turnLevel > -3)
										turnLevel--;
								} else if (turnLevel > 0) {
									if (turnLevel < 3)
										turnLevel++;
								}
							}
						}
					}

					// skid marks
					int iSkidTime = RaceConstants.SKID_LIFE;

					// Skid marks are laid while tilted or while sprayTimer is above SPRAY_TIME -
					// SKID_TIME.
					boolean bSkidding = turnLevel == 0 && sprayTimer <= RaceConstants.SPRAY_TIME - RaceConstants.SKID_TIME ? false : true;
					for (int i = 0; i < 3; i++)
						if (skidTimers[i] > 0)
							skidTimers[i] -= timeFactor;

					if (bSkidding) {
						if (skidCooldown > 0)
							skidCooldown -= timeFactor;

						if (skidCooldown <= 0) {
							skidTimers[skidIndex] = iSkidTime;
							skidDurations[skidIndex] = iSkidTime;
							skidCooldown = RaceConstants.SKID_SPACING;

							skidX[skidIndex] = screenX + GameEngine.randomRange(-1, 2);
							skidY[skidIndex] = screenY;

							skidIndex = (skidIndex + 1) % 3;
						}
					}

				}

				if (speed == 0) {
					gearIndex = 1;
				} else {

					if (gearIndex <= 0)
						gearIndex = 1;

					// Gear up while speed reaches the gear's top, down while below the previous
					// gear's top.
					while (gearIndex < gearSpeeds.length - 1 && speed >= gearSpeeds[gearIndex]) {
						gearIndex++;
					}
					while (gearIndex > 1 && speed < gearSpeeds[gearIndex - 1])
						--gearIndex;
				}

			} else {
				if (speed >= this.maxSpeed)
					Game.topSpeedTime += timeFactor;

				if (Game.challengeActive) {
					if (speed >= this.maxSpeed) {
						Game.challengeTopSpeedTime += timeFactor;
						Game.totalTopSpeedTime += timeFactor;
					}
					if (driftDirection != 0) {
						Game.challengeDriftTime += timeFactor;
						Game.totalDriftTime += timeFactor;
					}
					if (edgeState == 2) {
						Game.offRoadTime += timeFactor;
					}

					if (Game.carCount > 1) {
						Game.multiplayerTime += timeFactor;
					}

					if (Game.multiplayerTime > (20 << 12))
						Game.multiplayerAward = true;
				}

				if (bannerTimer > 0)
					bannerTimer -= timeFactor;

				if (gearShiftTimer > 0)
					gearShiftTimer -= timeFactor;

				boolean notInTheAir = airHeight == 0;

				// Holding key 2 switches to driveMode 1 further down, which makes targetSpeed 0.
				byte brakeKey = GameEngine.keyState[2];
				byte leftKey = GameEngine.keyState[3];
				byte rightKey = GameEngine.keyState[4];

				boolean enterNitro = GameEngine.isJustPressed(1);

				boolean fireNitro = GameEngine.isJustPressed(11) || GameEngine.isJustPressed(5);

				steerForcePercent = 100;

				hornPressed = false;
				reversing = false;
				nitroPressed = false;

				// controlState 4 or 2 locks out driving keys.
				if (controlState == 4 || controlState == 2) {
					brakeKey = 0;
					leftKey = 0;
					rightKey = 0;
				}

				// A burst fires on key 1, 11 or 5, or pending input 0xcb, when the tank holds at
				// least a third and no burst runs.
				if ((enterNitro || fireNitro || (Game.pendingInput != null && Game.pendingInput.code == 0xcb))
						&& nitro >= maxNitro / 3 && nitroActive <= 0) {
					nitroActive = nitroDuration;
					burstDrain = nitroBurstCost;
					burstEndNitro = nitro - nitroBurstCost;

					Game.startNitroEffect(1);

					Game.playSound(1, 15, false);
				}

				if (nitroActive > 0 && nitro > 0) {
					// Drains about burstDrain over the whole burst; when time runs out the flame
					// animation resets.
					accumulateNitro(-(timeFactor * burstDrain / nitroDuration));

					nitroActive -= timeFactor;
					if (nitroActive <= 0) {
						nitroAnimation.reset();
						nitroAnimation.attachSheet(Game.sprites[170]);
					}

					int iVibrateDelay = Game.toTicks(100);
					int iVibrateLength = Game.toTicks(200);
					// Vibrates from 100 to 300 ticks into the burst.
					if (nitroActive > nitroDuration - (iVibrateLength + iVibrateDelay) && nitroActive < nitroDuration - iVibrateDelay) {
						Game.vibrate(400, 0, 2, 4);
					}
				}

				if (nitroActive > 0 && nitro <= 0) {
					nitroActive = 0;

				}

				// Key 15 moves controlState 3 to 4 and 1 to 2.
				if (GameEngine.isJustPressed(15)) {

					if (controlState == 3)
						controlState = 4;
					else if (controlState == 1)
						controlState = 2;
				}

				// Steering during the bump cooldown ends it early, so curve push resumes.
				if (bumpCooldown <= RaceConstants.BUMP_TIME && bumpCooldown > 0)
					if (leftKey > 0 || rightKey > 0)
						bumpCooldown = 0;

				bumpCooldown = reduceToZero(bumpCooldown, timeFactor);
				stunTimer = reduceToZero(stunTimer, timeFactor);

				if (stunTimer > 0 || Game.raceOver) {
					rightKey = 0;
					leftKey = 0;
					if (Game.raceOver)
						brakeKey = 0;
				}

				// In the last CRASH_STOP_TIME ticks of a crash key 2 is forced on (braking); steering is
				// ignored for the whole crash.
				if (crashed) {
					if (stateTimer < RaceConstants.CRASH_STOP_TIME)
						brakeKey = 1;

					leftKey = 0;
					rightKey = 0;
				}

				// A fresh press restarts steerHoldTime; holding adds ticks, and a drift needs more
				// than 3000.
				if (GameEngine.isJustPressed(3) || GameEngine.isJustPressed(4)) {
					steerHoldTime = 0;
				}
				if (leftKey > 0 || rightKey > 0)
					steerHoldTime += timeFactor;

				// Drifting pays nitro per tick and accumulates time for Game.driftTime, which is
				// added once the drift ends.
				if (driftDirection != 0) {
					accumulateNitro(timeFactor);

					driftCounter += timeFactor;
				}

				if (driftDirection == 0) {
					if (driftCounter != 0) {
						Game.driftTime += driftCounter;
						driftCounter = 0;
					}
				}

				// Without a knock effect, timeFactor/10 is paid into nitro each frame (times 4.5
				// in addNitro).
				if (stateTimer <= 0)
					addNitro(timeFactor / 10, true);

				if (driftDirection == 0) {
					// Drift entry: left key on a curve with a positive value gives direction -1,
					// right key on a negative curve gives 1.
					if (Game.driftEnabled && speed >= Game.driftMinSpeed && (airHeight == 0) && steerHoldTime > 3000) {

						if ((Game.segmentCurves[segment] != 0)) {
							if ((leftKey > 0 && Game.segmentCurves[segment] > 0))
								startDrift(-1);

							else if ((rightKey > 0 && Game.segmentCurves[segment] < 0))
								startDrift(1);
						}
					}
				} else {
					// The drift ends when too slow, crashed, the segment two ahead is straight, or
					// the curve turns against the drift.
					int curveAhead = Game.segmentCurves[(segment + 2) % Game.segmentCurves.length];
					if ((speed < Game.driftExitSpeed) || crashed || (driftDirection != 0 && curveAhead == 0)
							|| (driftDirection == -1 && Game.segmentCurves[segment] < 0) || (driftDirection == 1 && Game.segmentCurves[segment] > 0)) {
						endDrift();
					}
				}

				if (leftKey > 0)
					steerInput = -1;
				else if (rightKey > 0)
					steerInput = 1;
				else
					steerInput = 0;

				// Steering force is steerForce doubled, scaled by timeFactor through GameEngine.fixedMul and
				// halved, then doubled again while drifting.
				int iSteerStrength = steerForce * 100 / 100;
				iSteerStrength <<= 1;

				iSteerStrength = GameEngine.fixedMul(iSteerStrength, timeFactor) >> 1;

				if (driftDirection != 0)
					iSteerStrength <<= 1;

				int iSteerForce = steerInput * iSteerStrength * steerForcePercent / 100;

				// With no steering (or stopped) outside a drift, the body closes half its gap to
				// the heading each frame and the camera turns by the same amount.
				if (driftDirection == 0 && (iSteerForce == 0 || speed == 0)) {

					int halfGap = (heading - bodyAngle) >> 1;
					bodyAngle += halfGap;

					Game.cameraAngle += halfGap;
					steerHoldTime = 0;

				} else {
					if (driftDirection != 0 && iSteerForce != 0)
						sprayTimer = RaceConstants.SPRAY_TIME;

					if (driftDirection != 0) {

						// Local drift value for this segment; its sign picks the branch. Entry
						// builds bodyAngle by driftAngleStep up to min(|value|, driftMaxAngle).
						// After that, if the body is past the next segment's target it eases back
						// half a step (exiting), otherwise setDriftLane picks the lane.
						int driftValue = Game.segmentDrift(this.segment);
						if (driftValue < 0) {
							if (driftEntering) {
								int entryLimit = -driftValue < Game.driftMaxAngle ? -driftValue : Game.driftMaxAngle;

								if (bodyAngle > entryLimit) {
									bodyAngle = entryLimit;

									driftEntering = false;
								} else
									bodyAngle += Game.driftAngleStep;
							} else {
								int exitTarget = -Game.segmentDrift((this.segment + 1) % Game.trackLength);

								if (bodyAngle > exitTarget) {
									driftExiting = true;

									bodyAngle -= Game.driftAngleStep >> 1;

									if (bodyAngle < exitTarget)
										bodyAngle = exitTarget;
								} else
									setDriftLane(driftDirection);
							}

						} else if (driftValue > 0) {
							if (driftEntering) {
								int entryLimit = driftValue < Game.driftMaxAngle ? driftValue : Game.driftMaxAngle;
								if (bodyAngle < -entryLimit) {

									bodyAngle = -entryLimit;

									driftEntering = false;
								} else
									bodyAngle -= Game.driftAngleStep;
							} else {

								int exitTarget = -Game.segmentDrift((this.segment + 1) % Game.trackLength);

								if (bodyAngle < exitTarget) {

									driftExiting = true;

									bodyAngle += Game.driftAngleStep >> 1;

									if (bodyAngle > exitTarget) {

										bodyAngle = exitTarget;
									}

								} else
									setDriftLane(driftDirection);
							}

						}
					} else {
						// Normal steering: the turn rate falls from steerRateLow toward
						// steerRateHigh between steerSpeedLow and steerSpeedHigh, and is applied
						// to both heading and body.
						int minSpeedLimit = Game.steerSpeedLow;
						int maxSpeedLimit = Game.steerSpeedHigh;
						int stepIncr;
						stepIncr = GameEngine.fixedRound(iSteerForce * ((speed < minSpeedLimit) ? Game.steerRateLow
								: (speed > maxSpeedLimit) ? Game.steerRateHigh
										: Game.steerRateLow - (Game.steerRateRange * Game.toKmh(speed - minSpeedLimit))
												/ Game.toKmh(maxSpeedLimit - minSpeedLimit)));
						bodyAngle += stepIncr;
						heading += stepIncr;

						int minAngleSpeed = Game.angleSpeedLow;
						int maxAngleSpeed = Game.angleSpeedHigh;

						// Both are clamped to ±maxAngle, which shrinks linearly with speed.
						// Example: speeds 1000..3000, maxAngleLow 100 and range 40 give 80 at
						// speed 2000.
						int maxAngle = (speed < minAngleSpeed) ? Game.maxAngleLow
								: (speed > maxAngleSpeed) ? Game.maxAngleHigh
										: Game.maxAngleLow - Game.maxAngleRange * (speed - minAngleSpeed) / (maxAngleSpeed - minAngleSpeed);

						if (heading < -maxAngle)
							heading = -maxAngle;
						if (bodyAngle < -maxAngle)
							bodyAngle = -maxAngle;
						if (heading > maxAngle)
							heading = maxAngle;
						if (bodyAngle > maxAngle)
							bodyAngle = maxAngle;
					}
				}

				if (gearShiftFlag != 0) {
					steerForce = steerForceTarget;
					gearShiftFlag = 0;
				}
				if (turboTimer > 0)
					turboTimer -= timeFactor;
				int oldDriveMode = driveMode;

				// Mode 5 while nitroActive is above 0, else 2; a crashed car keeps mode 1.
				if (!crashed) {

					if (nitroActive > 0)
						driveMode = 5;
					else
						driveMode = 2;
				}

				// Key 2 sets braking mode 1 and cancels nitro to -1.
				if (brakeKey > 0) {

					if (driveMode > 2)
						turboTimer = 0;

					if (driveMode != 1) {
						sprayTimer = RaceConstants.SPRAY_TIME;

						driveMode = 1;

						nitroActive = -1;

						if (brakeKey == 1) {
							if (Game.brakeHint) {
								Game.brakeHint = false;
								Game.playSound(1, 7, false);
							}
						}
					}

				}

				if (driftDirection != 0) {
					if (driftTimer < 0)
						driftTimer = 0;
					if (driftTimer < RaceConstants.DRIFT_LIMIT)
						driftTimer += timeFactor;
				} else {
					if (driftTimer > 0)
						driftTimer = 0;
					if (driftTimer > -RaceConstants.DRIFT_LIMIT)
						driftTimer -= timeFactor;
				}

				int iOldGear = gearIndex;
				downshifted = false;

				if (speed == 0) {
					gearIndex = 1;
				} else {

					if (gearIndex <= 0)
						gearIndex = 1;

					// Example: gearSpeeds {0, 1000, 2000, 3000} at 2500 from gear 1 climbs to 2,
					// then 3. A change starts the 2000-tick shift during which physicsStep uses no
					// gear rate.
					while (gearIndex < gearSpeeds.length - 1 && speed >= gearSpeeds[gearIndex]) {
						gearIndex++;
					}

					while (gearIndex > 1 && speed < gearSpeeds[gearIndex - 1]) {
						gearIndex--;
						downshifted = true;
					}

					if (gearIndex != iOldGear) {
						gearShiftTimer = 2000;
					}

				}

				if (gearIndex == 3)
					Game.gear3Time += timeFactor;
				else if (gearIndex == 4)
					Game.gear4Time += timeFactor;
				else if (gearIndex == 5)
					Game.gear5Time += timeFactor;

				// In the air, or during a knock effect, targetSpeed holds the current speed.
				if ((!notInTheAir && !crashed) || colliding) {
					targetSpeed = speed;
				} else {
					if (driveMode >= 2) {

						targetSpeed = getSpeedCap();

						if (driveMode == 4)
							targetSpeed = topSpeed;
						else if (driveMode == 5)
							targetSpeed = topSpeed;

					} else {
						targetSpeed = 0;
					}
				}

				// On the ground off road and not braking, the target is 90% when straddling and
				// 80% when fully off.
				if (edgeState != 0 && driveMode != 1 && notInTheAir) {
					if (edgeState == 1)
						targetSpeed = (targetSpeed * 90 / 100);
					else
						targetSpeed = (targetSpeed * 80 / 100);
					updateBob(timeFactor);
				}
				if (driveMode != 1) {
					// Curves of the next seven segments are summed, without wrapping past the
					// array. On the road above 210 the target is scaled by (455 - |sum|) / 245,
					// with a floor of 150 km/h; a sum of 280 gives 175/245, about 71%.
					int iCurvesAhead = 0;
					for (int i = 0; i < 7; i++)
						if (segment + i < Game.segmentCurves.length) {
							if (Game.segmentCurves[segment + i] != 0)
								iCurvesAhead += Game.segmentCurves[segment + i];
						}
					if (edgeState == 0) {
						if (Math.abs(iCurvesAhead) > 210) {
							iCurvesAhead = 210 + (245 - Math.abs(iCurvesAhead));
							targetSpeed = (targetSpeed * iCurvesAhead) / 245;

							if (targetSpeed < Game.toSpeed(150))
								targetSpeed = Game.toSpeed(150);
						}
					}

				}
				// Standing still in a driving mode restarts the spray timer and sound.
				if (driveMode > 1 && speed == 0) {

					sprayTimer = RaceConstants.SPRAY_TIME;

					Game.playSound(1, 7, false);
				}

				// sprayTimer counts down only outside drifts; braking below 50 km/h clears it.
				if (sprayTimer > 0) {
					if (driftDirection == 0)
						sprayTimer -= timeFactor;

					if (driveMode < 2) {
						if (speed < Game.toSpeed(50))
							sprayTimer = 0;
					}
				}

				if (oldDriveMode != driveMode)
					if (driveMode == 4) {
						setSpeed(speed + (speed >> 3));
						if (speed >= topSpeed)
							setSpeed(topSpeed);
					}

				physicsStep(timeFactor, true);

				// Hard limit of road plus shoulder after movement.
				if (position >= Game.roadHalfWidth + Game.shoulderWidth)
					position = Game.roadHalfWidth + Game.shoulderWidth;
				else if (position <= -(Game.roadHalfWidth + Game.shoulderWidth))
					position = -(Game.roadHalfWidth + Game.shoulderWidth);

				// Camera curve eases toward twice the negated curve of the player's segment; yaw
				// adds it to the camera angle.
				int targetCameraSide = -Game.segmentCurves[Game.player.segment];
				targetCameraSide <<= 1;
				Game.cameraCurve = Game.interpolate(Game.cameraCurve, targetCameraSide, GameEngine.smoothRate >> 3);
				Game.cameraYaw = (Game.cameraAngle + Game.cameraCurve);

				// Tilt comes from the body angle against the camera, using thresholds tiltThreshold1
				// to tiltThreshold4.
				int iRel = bodyAngle - Game.cameraAngle;

				prevTurnLevel = turnLevel;
				turnLevel = 0;
				if (iRel <= -Game.tiltThreshold4)
					turnLevel = -3;
				else if (iRel <= -Game.tiltThreshold3)
					turnLevel = -2;
				else if (iRel <= -Game.tiltThreshold2)
					turnLevel = -1;
				else if (iRel <= -Game.tiltThreshold1)
					turnLevel = 0;
				else if (iRel >= Game.tiltThreshold4)
					turnLevel = +3;
				else if (iRel >= Game.tiltThreshold3)
					turnLevel = +2;
				else if (iRel >= Game.tiltThreshold2)
					turnLevel = +1;
				else if (iRel >= Game.tiltThreshold1)
					turnLevel = 0;
				// change the tilt by at most one step per frame
				if (turnLevel < prevTurnLevel)
					turnLevel = prevTurnLevel - 1;
				else if (turnLevel > prevTurnLevel) {
					turnLevel = prevTurnLevel + 1;
				}

				// Limit of 2, or 3 while drifting. With the one-step rule, a jump from 0 to 3
				// takes three frames.
				int max = 2;
				if (driftDirection == -1 || driftDirection == 1) {
					max = 3;
				}
				if (turnLevel > max) {
					turnLevel = max;
				}
				if (turnLevel < -max) {
					turnLevel = -max;
				}

				// Landing cue when height returns to zero.
				if (lastAirHeight != airHeight && airHeight == 0) {
					Game.vibrate(400, 0, 2, 4);

					Game.playSound(1, 6, false);
				}

				// While drifting, the camera trails the body by driftCameraLag, kept on the
				// drift's side of zero after entry.
				if (!crashed)
					if (driftDirection != 0) {
						int iRelAngle = bodyAngle - Game.cameraAngle;
						if (driftEntering) {
							if (iRelAngle > Game.driftCameraLag)
								Game.cameraAngle = Game.interpolate(Game.cameraAngle, bodyAngle - Game.driftCameraLag, GameEngine.smoothRate >> 1);
							else if (iRelAngle < -Game.driftCameraLag)
								Game.cameraAngle = Game.interpolate(Game.cameraAngle, bodyAngle + Game.driftCameraLag, GameEngine.smoothRate >> 1);

						} else if (driftDirection == -1) {

							Game.cameraAngle = Game.interpolate(Game.cameraAngle, bodyAngle + Game.driftCameraLag, GameEngine.smoothRate >> 1);
							if (Game.cameraAngle > 0)
								Game.cameraAngle = 0;
						} else {

							Game.cameraAngle = Game.interpolate(Game.cameraAngle, bodyAngle - Game.driftCameraLag, GameEngine.smoothRate >> 1);
							if (Game.cameraAngle < 0)
								Game.cameraAngle = 0;
						}

					} else {
						// No steering: the body moves 5 per frame back to the camera angle.
						if (steerInput == 0) {
							int iRelAngle = bodyAngle - Game.cameraAngle;
							if (iRelAngle > 0) {
								bodyAngle -= 5;
								if (bodyAngle < Game.cameraAngle)
									bodyAngle = Game.cameraAngle;
							} else if (iRelAngle < 0) {
								bodyAngle += 5;

								if (bodyAngle > Game.cameraAngle)
									bodyAngle = Game.cameraAngle;
							}

						} else {
							// Steering: the camera stays within cameraLag of the body, and outside
							// the dead zone it closes a sixteenth of the gap.
							int iRelAngle = bodyAngle - Game.cameraAngle;
							if (iRelAngle > Game.cameraLag) {
								Game.cameraAngle = bodyAngle - Game.cameraLag;

							} else if (iRelAngle < -Game.cameraLag) {
								Game.cameraAngle = bodyAngle + Game.cameraLag;

							} else {

								if (Math.abs(iRelAngle) > Game.cameraDeadZone)
									Game.cameraAngle += iRelAngle / 16;
							}
						}

					}

				if (speed > 0 && airHeight != 0) {
					updateBob(timeFactor);
				}

				// Counts segment changes while the player holds first place.
				if (Game.player.racePlace == 0) {
					if (segment != prevSegment)
						leadSegments++;
				} else {
					leadSegments = 0;
				}

				lastAirHeight = airHeight;

				// Sprite frame 0..6 from the tilt.
				tiltFrame = 3 + turnLevel;

				GameEngine.randomRange(0, 3);
				GameEngine.randomRange(0, 3);
			}
		} else if (type == 1) {
			// Racers: after the race they match the player's speed; a crashed racer coasts and
			// eases sideways toward the player's lateral position.
			if (active) {
				if (active) {
					if (Game.raceOver) {
						targetSpeed = Game.player.speed;
						speed = Game.player.speed;
						steerVelocity = 0;

						physicsStep(timeFactor, false);
					} else {
						if (crashed) {

							physicsStep(timeFactor, false);

							int diff = Game.interpolate(0, Game.player.position - position, 10);
							int mergeDifference = diff > 5 ? 5 : diff;
							position += Game.interpolate(0, mergeDifference, 10);

						} else {

							// Gear choice follows the same rule as the player's.
							while (gearIndex < gearSpeeds.length - 1 && speed >= gearSpeeds[gearIndex]) {
								gearIndex++;
							}
							while (gearIndex > 1 && speed < gearSpeeds[gearIndex - 1])
								--gearIndex;

							int iSpeedCap = getSpeedCap();

							// Base target is speedCapPercent percent of the cap; the mode switch
							// below usually replaces it.
							targetSpeed = speedCapPercent * iSpeedCap / 100;

							if (aiMode != 1)
								pickAction(100);
							if (active) {
								if (!crashed) {
									if (lockedTarget != -1) {
										targetSpeed = speed;
									} else {

										RacerCar player = Game.player;
										RacerCar[] racers = Game.racers;

										int playerMaxSpeed = player.maxSpeed;
										int playerSpeed = player.speed;
										if (playerSpeed > playerMaxSpeed)
											playerSpeed = playerMaxSpeed;

										int playerDistance = distanceTo(player);
										// Fraction of the field at or behind this car, in fixed
										// point: 6 racers at racePlace 2 give 4/6 * 4096 =
										// 2730.
										int placeRatio = GameEngine.FIXED_ONE * (racers.length - racePlace) / racers.length;
										// Reference speed blends from two thirds of the player's
										// capped speed to the full speed by place; difficulty
										// shifts the percentage by up to -20.
										int referenceSpeed = Game.interpolate((playerSpeed << 1) / 3, playerSpeed, placeRatio);
										int difficultyShift = Game.interpolate(-20, 0, (GameEngine.FIXED_ONE * Game.difficulty / 100));

										int penalty = 0;

										// Ten points are taken off while the player is in mode 4.
										if (Game.player.driveMode == 4)
											penalty = 10;

										int side = getSide();
										int playerSide = player.getSide();

										// A racer on a different branch from the player switches
										// to mode 4, except in modes 1, 4 and 5 and above.
										if (aiMode != 1 && aiMode != 4 && aiMode < 5) {
											if (side != 0) {
												if (side != playerSide) {
													setAiMode(4);
												}
											}
										}

										switch (aiMode) {
											// Mode 1 blends the percentage from 90 to 1000 by
											// place, with a floor of 30% of maxSpeed.
											case 1:
												targetSpeed = referenceSpeed
														* Game.interpolate(90, 1000, placeRatio) / 100;
												if (targetSpeed <= this.maxSpeed * 30 / 100) {
													targetSpeed = this.maxSpeed * 30 / 100;
												}
												driveMode = 2;
												break;
											// Mode 2 cruises at 80-85% of the reference, with a
											// floor of minCruiseSpeed.
											case 2: {

												int baseDesperation = Game.interpolate(80, 85, placeRatio);
												targetSpeed = referenceSpeed * (baseDesperation + difficultyShift - penalty) / 100;
												if (targetSpeed < minCruiseSpeed)
													targetSpeed = minCruiseSpeed;

												driveMode = 2;
												break;
											}
											// Mode 3 sets speed to the target at once: 100-105%
											// when more than a segment ahead of the player,
											// 103-109% within one, about half on level type 6,
											// full maxSpeed if the player crashed; floor
											// minRaceSpeed.
											case 3:
												if (!player.crashed) {
													if (playerDistance > 1024) {
														if (Game.levelType == 6) {
															int baseDesperation = Game.interpolate(50, 52, placeRatio);
															targetSpeed = referenceSpeed
																	* (baseDesperation + difficultyShift - penalty)
																	/ 100;
														} else {
															int speedRatio = Game.interpolate(100, 105, placeRatio);
															targetSpeed = referenceSpeed
																	* (speedRatio + difficultyShift - penalty) / 100;
														}
													} else {
														if (Game.levelType == 6) {
															int baseDesperation = Game.interpolate(51, 54, placeRatio);
															targetSpeed = referenceSpeed
																	* (baseDesperation + difficultyShift - penalty)
																	/ 100;
														} else {
															int speedRatio = Game.interpolate(103, 109, placeRatio);
															targetSpeed = referenceSpeed
																	* (speedRatio + difficultyShift - penalty) / 100;
														}
													}
												} else {
													targetSpeed = this.maxSpeed;
												}

												if (targetSpeed < minRaceSpeed)
													targetSpeed = minRaceSpeed;

												speed = targetSpeed;
												driveMode = 2;
												break;
											// Mode 4 chases at 85-99%, clamped between
											// minChaseSpeed and maxSpeed.
											case 4: {

												driveMode = 2;
												int desperationA = 85;
												int desperationB = 99;

												int baseDesperation = Game.interpolate(desperationA, desperationB, placeRatio);
												targetSpeed = referenceSpeed * (baseDesperation + difficultyShift - penalty)
														/ 100;

												if (targetSpeed < minChaseSpeed)
													targetSpeed = minChaseSpeed;
												if (targetSpeed > this.maxSpeed)
													targetSpeed = this.maxSpeed;

												break;
											}
											// A zero cell ends the scan of that segment; the car
											// slides toward the side of the first pickup faster
											// the nearer it is to maxSpeed.
											case 5:
												// steer towards the first item cell in the next 20 segments
												for (int i = segment; i < segment + 20 && i < Game.trackLength; i++) {
													boolean bPickupFound = false;
													for (int iCellIndex = 0; iCellIndex < Game.cellsPerSegment; iCellIndex++) {
														int cell = Game.cells[i * Game.cellsPerSegment + iCellIndex];

														if (cell == 0)
															break;

														if (((cell >> 28) & 0xf) == 12) {
															bPickupFound = true;
															int iCellOffset = Game.cellOffsets[i * Game.cellsPerSegment + iCellIndex];

															boolean bLeftSide = ((cell >> 16) & 0xf) != 0;
															int destination = !bLeftSide
																	? rightLimit() + iCellOffset
																	: leftLimit() + iCellOffset;

															position = Game.interpolate(position, destination, ((GameEngine.FIXED_ONE >> 4) * speed)
																	/ this.maxSpeed);

															break;
														}
													}
													if (bPickupFound)
														break;
												}
												break;
											// Scripted speeds by Game.scriptPhase; in phase 2 the
											// later segment thresholds override the earlier ones.
											case 6:
												if (Game.scriptPhase == 1)
													targetSpeed = Game.toSpeed(50);
												else if (Game.scriptPhase == 2) {
													targetSpeed = Game.toSpeed(250);
													if (segment > 650)
														targetSpeed = Game.toSpeed(170);
													if (segment > 680)
														targetSpeed = Game.toSpeed(90);
													if (segment > 710)
														targetSpeed = Game.toSpeed(40);
												} else if (Game.scriptPhase == 3) {
													speed = 0;

													targetSpeed = 0;
												} else if (Game.scriptPhase == 4)
													targetSpeed = Game.toSpeed(250);
												break;
											default:
												break;
										}
									}
								}
							}

							// Kept inside the road limits, and out of the centre lane band when
							// flag bit 6 is set.
							int leftHalfWidth = extents[5 + turnLevel];
							int minPosition = leftLimit() + leftHalfWidth;
							int maxPosition = rightLimit() - leftHalfWidth;

							if (position < minPosition)
								position = minPosition;
							if (position > maxPosition)
								position = maxPosition;

							int centreBand = ((Game.segmentFlags[segment] >> 6) & 0x01) == 0 ? 0 : Game.laneWidth;

							if (centreBand > 0) {

								if (position > 0) {
									if (position < centreBand + leftHalfWidth)
										position = centreBand + leftHalfWidth;
								} else {
									if (position > -centreBand - leftHalfWidth)
										position = -centreBand - leftHalfWidth;
								}
							}

							physicsStep(timeFactor, true);
						}
					}
				}

			}

			// Racers only resolve contact with the player.
			if (!crashed) {
				resolveCollision(Game.player, false);
			}

		} else if (type == 2) {

			// Traffic runs only in game modes 0, 2, 3 and 4 and saves its own prev* values because
			// it does not use physicsStep.
			if (!(Game.gameMode > 4 || Game.gameMode == 1)) {
				if (active) {
					lastPosition = position;
					prevSegment = segment;
					prevSubPosition = subPosition;
					prevLap = lap;

					// A collision flag is consumed here and turned into the crashed state 3 or the
					// dodge state 1.
					if (colliding) {

						if (crashed)
							aiState = 3;
						else
							aiState = 1;
						colliding = false;
					} else {
						// Speed moves toward the target by TRAFFIC_SPEED_RATE per tick.
						if (speed != targetSpeed) {
							int dif = GameEngine.fixedRound(RaceConstants.TRAFFIC_SPEED_RATE * timeFactor);
							if (speed < targetSpeed) {
								setSpeed(speed + dif);
								if (speed > targetSpeed)
									setSpeed(targetSpeed);
							} else {
								setSpeed(speed - dif);
								if (speed < targetSpeed)
									setSpeed(targetSpeed);
							}
						}

						int iLateralGap = 0;

						// Dodging heads 200 past the road limit on the side away from the player,
						// halving the target each frame once within 100 of that point.
						if (aiState == 1) {

							int dodgePosition;
							if (Game.player.position - position < 0) {

								dodgePosition = rightLimit() + 200;

								if (position > dodgePosition - 100) {

									targetSpeed >>>= 1;
								}

							} else {
								dodgePosition = leftLimit() - 200;
								if (position < dodgePosition + 100) {

									targetSpeed >>>= 1;
								}
							}
							iLateralGap = dodgePosition - position;
						} else
							targetSpeed = cruiseSpeed;

						// Crashed traffic deactivates when its timer ends and stays within ±1024;
						// otherwise it steers toward laneTarget.
						if (aiState == 3) {
							if (stateTimer <= 0) {
								active = false;
							}
							if (position > 1024)
								position = 1024;
							else if (position < -1024)
								position = -1024;
						} else
							iLateralGap = laneTarget - position;

						// Steering velocity eases toward the lateral gap, then moves position by
						// it scaled by ticks.
						steerVelocity = Game.interpolate(steerVelocity, iLateralGap, timeFactor << 2);
					}

					position += GameEngine.fixedRound(steerVelocity * timeFactor);

					pickAction(100);

					frameDistance = (GameEngine.fixedMul(speed, timeFactor) / ((10 * GameEngine.FIXED_ONE) / 1024));

					advance(frameDistance);

					// Traffic leaves when more than 1500 sub-units behind or 7668 ahead of the
					// player.
					int playerDistance = distanceTo(Game.player);
					if (playerDistance < -1500 || playerDistance > 7668)
						active = false;
				} else {
					// Spawns every SPAWN_DELAY ticks just ahead of the player: advance scales 3072
					// by 5/4, so 3840 sub-units on a straight.
					Game.spawnTimer -= timeFactor;
					if (Game.spawnTimer <= 0) {
						Game.spawnTimer = RaceConstants.SPAWN_DELAY;
						GameEngine.randomRange(0, 100);

						if (!Game.raceOver) {

							steerVelocity = 0;
							speedDelta = 0;
							frameDistance = 0;
							airHeight = 0;
							lap = Game.player.lap;
							segment = Game.player.segment;
							subPosition = Game.player.subPosition;

							advance((3 * 1024));
							prevSubPosition = subPosition;
							prevSegment = segment;

							lastPosition = position;
							prevLap = lap;

							team = false;

							int halfLanes = Game.laneCount >> 1;

							// Speed steps down from START_SPEED_HI with the random lane rank: HI
							// 2000, LO 1000, halfLanes 2 and rank 1 give 1500. The same rank picks
							// the lane, and with no free lane the car stays inactive until the next
							// timer.
							int iLaneRank = GameEngine.randomRange(1, halfLanes + 1);
							setSpeed(RaceConstants.START_SPEED_HI - iLaneRank
									* (RaceConstants.START_SPEED_HI - RaceConstants.START_SPEED_LO) / halfLanes);
							maxSpeed = RaceConstants.START_SPEED_HI;

							cruiseSpeed = speed;
							targetSpeed = cruiseSpeed;

							int iLane;

							if (Game.gameMode == 0)
								iLane = findStartSlot(true, iLaneRank, segment);
							else
								iLane = findStartSlot(false, iLaneRank, segment);

							if (iLane >= 0) {
								position = Game.laneStart + Game.laneWidth * iLane;
								laneTarget = position;

								steerVelocity = 0;
								aiState = 0;
								aiPhase = 0;
								active = true;
								crashed = false;

								Game.trafficCount++;
								Game.trafficSpawned = true;

								achievementPending = true;

							}
						}
					}
				}

				// Active traffic resolves contact with every racer, including the player.
				if (!crashed)
					if (active) {
						for (int i = 0; i < Game.racers.length; i++)
							if (Game.racers[i] != null)
								if (active)
									resolveCollision(Game.racers[i], false);

					}
			}

		}
	}

	final void setAiMode(int mode) {
		// Mode changes are ignored in the tutorial on level type 9.
		if (Game.tutorial && Game.levelType == 9)
			return;
		aiMode = mode;
	}

}
