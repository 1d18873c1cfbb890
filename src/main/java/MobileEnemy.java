/**
 * Drives a moving or turret enemy through a per-tick state machine kept in state: 0 idle, 1
 * moving, 2 attacking and 3 dying. Each update first calls steer, which picks direction and state
 * from the enemy's offset to the player. It then resizes the hitbox for sideways facings and
 * applies bullet and player-contact damage, and it enters dying once health reaches zero. The
 * state branch then sets the sprite pose and calls move or fire. Dying enemies play out their
 * death and then remove themselves through vanish. Hit tests treat x as the horizontal centre and
 * y as the bottom edge.
 */
public final class MobileEnemy extends Actor
{
	private GameCanvas stage;

	/**
	 * Calls of fire left before the next shot; steer zeroes it when entering state 2, so the first
	 * attack call fires at once.
	 */
	private int cooldown = 0;

	/**
	 * Detection reach in 16-pixel units, tested on each axis separately.
	 */
	private int range;

	/**
	 * moveCount steps the out-of-range patrol, senseCount spaces attack decisions, turnCount
	 * spaces re-aiming and dyingCount counts ticks spent dying.
	 */
	private int moveCount = 0, senseCount = 0, turnCount = 0, dyingCount = 0;

	/**
	 * direction follows move: 0 decreases y, 1 increases y, 2 decreases x and 3 increases x.
	 */
	private int speed, state, direction, type, baseDirection, altDirection, phaseLength;

	private game.action.ActionSprite sprite;

	public MobileEnemy(GameCanvas stage, int type, int x, int y)
	{
		this.stage = stage;
		// Level codes are offset by 60, so code 61 becomes type 1.
		this.type = type - 60;

		state = 0;
		pose = 0;
		this.x = x;
		this.y = y;

		baseDirection = stage.randomInt(4);
		// phaseLength is the tick length of one patrol leg.
		phaseLength = stage.randomInt(3) + 2;

		// altDirection is the reverse of baseDirection, so outward and return legs cancel out.
		switch(baseDirection)
		{
			case 0:
				altDirection = 1;
				break;
			case 1:
				altDirection = 0;
				break;
			case 2:
				altDirection = 3;
				break;
			case 3:
				altDirection = 2;
				break;
		}

		// Loads this type's sprite data before the switch reads it from the stage.
		stage.loadEnemyData(this.type);

		// Types with speed 0 never move: steer keeps them idle out of range and always picks
		// attack in range.
		switch (this.type)
		{
			case 1:
				sprite = stage.normalEnemy;
				health = 2;
				width = 18; height = 25;
				speed = 4;
				range = 6;
				break;

			case 2:
				sprite = stage.fireEnemy;
				health = 2;
				width = 14; height = 25;
				speed = 1;
				range = 6;
				break;

			case 3:
				sprite = stage.missleEnemy;
				health = 1;
				width = 14; height = 25;
				speed = 1;
				range = 8;
				break;

			case 4:
				sprite = stage.pao1Enemy;
				health = 5;
				width = 48; height = 34;
				speed = 0;
				range = 8;
				break;

			case 5:
				sprite = stage.flyEnemy;
				health = 1;
				width = 21; height = 26;
				speed = 4;
				range = 6;
				break;

			case 6:
				sprite = stage.paoEnemy;
				health = 2;
				width = 24; height = 30;
				speed = 0;
				range = 6;
				break;

			case 7:
				sprite = stage.tank1Enemy;
				health = 5;
				width = 43; height = 42;
				speed = 2;
				range = 10;
				break;

			case 8:
				sprite = stage.jeepEnemy;
				health = 3;
				width = 26; height = 35;
				speed = 3;
				range = 8;
				break;

			case 9:
				sprite = stage.motoEnemy;
				health = 1;
				width = 36; height = 38;
				speed = 3;
				range = 6;
				break;

			case 10:
				sprite = stage.tank2Enemy;
				health = 10;
				width = 43; height = 42;
				speed = 1;
				range = 6;
				break;

			case 11:
				sprite = stage.missleSet;
				health = 3;
				width = 31; height = 20;
				speed = 0;
				range = 10;
				break;

			case 13:
				sprite = stage.plane1Enemy;
				health = 2;
				width = 64; height = 47;
				speed = 4;
				range = 10;
				break;

			case 14:
				sprite = stage.plane2Enemy;
				health = 4;
				width = 89; height = 65;
				speed = 4;
				range = 10;
				break;

			case 15:
				sprite = stage.migEnemy;
				health = 5;
				width = 39; height = 25;
				speed = 0;
				range = 10;
				break;
		}
	}

	/**
	 * Uses a fixed 64-pixel allowance rather than the sprite height when testing against the
	 * 208-pixel view limit.
	 */
	public final void draw(javax.microedition.lcdui.Graphics gfx)
	{
		// Only draw visible enemies.
		if ((y - stage.level.viewY >= 0) && ((y - stage.level.viewY) - 64) <= 208)
			sprite.draw(pose, gfx, x - stage.level.viewX, y - stage.level.viewY);
	}

	public final void update()
	{
		// If we are dead, skip everything
		if (state != 3)
		{
			// Runs first so the hitbox resize and state branch below see this tick's direction and
			// state.
			steer();

			// Only predefined mobileEnemies have variable hitboxes
			switch (type)
			{
				// Facing 2 or 3 swaps in a sideways hitbox, and facing 0 or 1 restores the
				// constructor's size.
				case 6:
					if (direction == 2 || direction == 3)
					{
						width = 38; height = 30;
					}
					else
					{
						width = 24; height = 30;
					}
					break;
				case 7: case 10:
					if (direction == 2 || direction == 3)
					{
						width = 52; height = 30;
					}
					else
					{
						width = 43; height = 42;
					}
					break;
				case 8:
					if (direction == 2 || direction == 3)
					{
						width = 51; height = 26;
					}
					else
					{
						width = 26; height = 35;
					}
					break;
				case 9:
					if (direction == 2 || direction == 3)
					{
						width = 49; height = 30;
					}
					else
					{
						width = 36; height = 38;
					}
					break;
				case 13:
					if (direction == 2 || direction == 3)
					{
						width = 47; height = 64;
					}
					else
					{
						width = 64; height = 47;
					}
					break;
				case 14:
					if (direction == 2 || direction == 3)
					{
						width = 65; height = 89;
					}
					else
					{
						width = 89; height = 65;
					}
					break;
			}

			// Bullet collisions
			Bullet b;
			for (int i = 0; i < stage.bullets.size(); i++)
			{
				b = (Bullet) stage.bullets.elementAt(i);
				// Skipping type 9 keeps type 11's own shots from hitting enemies; collidesWith
				// also drops bullets with side 1.
				if (b.type != 9)
					if(collidesWith(b))
					{
						// Unlike FixedEnemy, there is no 99 guard, so any bullet that passes
						// collidesWith deals its damage.
						health-=b.damage;
						b.expire();
					}
			}

			// Health checks
			switch(type)
			{
				// Vehicles set the player's state to 0 on contact when the player has no shield,
				// and take no damage themselves.
				case 7:
				case 8:
				case 9:
				case 10:
					// The player's box is passed with its left edge at x minus half its width and
					// its bottom at y, matching the convention of overlaps.
					if (overlaps(stage.player.x - (stage.player.width / 2), stage.player.y,
					stage.player.width, stage.player.height) && stage.player.shield <= 0)
						stage.player.state = 0;
					break;

				// While player.hits is below 4, these destroy themselves on contact and also set
				// an unshielded player's state to 0.
				case 13:
				case 14:
				case 5:
					if (stage.player.hits < 4 &&
					overlaps(stage.player.x - (stage.player.width / 2), stage.player.y,
					stage.player.width, stage.player.height))
					{
						health = 0;
						if (stage.player.shield <= 0)
							stage.player.state = 0;
					}
					break;

				// These destroy themselves on contact and call player.hit instead.
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 15:
					if (stage.player.hits < 4 &&
					overlaps(stage.player.x - (stage.player.width / 2), stage.player.y,
					stage.player.width, stage.player.height))
					{
						health = 0;
						stage.player.hit();
					}
					break;
			}

			// Set state to 3 when we lose our health.
			if (health <= 0)
				state = 3;
		}

		// States 0 and 3 return after setting their own frame; state 1, and state 2 for types
		// other than 11, fall through to the shared setFrame at the end.
		switch (state)
		{
			case 0:
				// Idle
				switch (type)
				{
					case 1:// 4 directions
					case 2:
					case 3:
						// Types 1 to 3 use four poses per direction: +0 idle, +1 moving, +2 firing
						// and +3 dying, so direction 3 uses poses 12 to 15.
						pose = (direction << 2);
						sprite.setFrame(pose, -1);
						break;

					case 4:// 1 direction only
					case 6:
					case 11:
					case 15:
						pose = 0;
						sprite.setFrame(pose, -1);
						break;

					case 5:// 4 directions
					case 7:
					case 8:
					case 9:
					case 10:
					case 13:
					case 14:
						pose = direction;
						sprite.setFrame(pose, -1);
						break;

					default:
						// all others
						sprite.setFrame(pose, -1);
						break;
				}
				return;

			case 1:
				// Moving
				move();
				break;

			case 2:
				// Attacking
				if (this.type == 11)
				{
					// Plays pose 1 until the sprite reports it done, then launches one type-9
					// bullet 24 pixels above its base and drops back to idle.
					pose = 1;
					sprite.setFrame(pose, 1);
					if (sprite.isDone(pose))
					{
						stage.bullets.addElement(new Bullet(stage, 9, 1,
													x,
													y - 24,
													direction));
						state = 0;
					}
					return;
				}
				else
					fire();
				break;

			case 3:
				// Dying
				switch (type)
				{
					case 1:// 4 directions
					case 2:
						// Plays the direction's death pose once and vanishes when it is done.
						pose = (direction << 2) + 3;
						sprite.setFrame(pose, 1);
						if (sprite.isDone(pose))
							vanish();
						break;

					// Types 7 and 10 set playerTrembleIndex on their first dying tick, then fall
					// through into the shared countdown.
					case 7:
					case 10:
						if (dyingCount == 0)
							stage.playerTrembleIndex = 8;
					case 8:
					case 9:
					case 13:
					case 14:
						// dyingCount counts the dying ticks. Explosions come on the first and
						// sixth ticks, and removal on the seventh.
						if (dyingCount > 5)
							vanish();
						else
						{
							if (dyingCount != 0 && dyingCount != 5)
							{
								dyingCount++;
								break;
							}
							stage.explosions.addElement(new Effect(stage, 1, x, y, 0));
							dyingCount++;
						}
						break;

					default:
						// Default death animation is exploding
						stage.explosions.addElement(new Effect(stage, 0, x, y, 0));
						vanish();
						break;
				}
				return;
		}
		// Update our animation.
		sprite.setFrame(pose, -1);
	}

	/**
	 * Sets the moving pose, then steps speed pixels along direction; types not listed keep their
	 * current pose.
	 */
	private void move()
	{
		// Update frame.
		switch (type)
		{
			case 1:// 4 directions
			case 2:
			case 3:
				pose = (direction << 2) + 1;
				break;

			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 14:
				pose = direction;
				break;
		}

		// Move in the direction we're going, but only if we aren't hitting stuff
		if (type == 5)
		{
			// move basically anywhere
			switch (direction)
			{
				// Type 5 moves without any obstacle or terrain test.
				case 0:
					y -= speed;
					break;

				case 1:
					y += speed;
					break;

				case 2:
					x -= speed;
					break;

				case 3:
					x += speed;
					break;
			}
		}
		else
		{
			switch (direction)
			{
				case 0:
					// Other types test the hitbox at the next position against obstacles, and the
					// level's solid map at the bottom-centre point; if either one blocks, the
					// enemy stays put this tick and keeps its direction.
					if (!stage.collidesWithObstacle(x - (width / 2), y - speed, width, height)
						&& !stage.level.isSolid(x, y - speed))
						y -= speed;
					break;
	
				case 1:
					if (!stage.collidesWithObstacle(x - (width / 2), y + speed, width, height)
						&& !stage.level.isSolid(x, y + speed))
						y += speed;
					break;
	
				case 2:
					if (!stage.collidesWithObstacle(x - speed - (width / 2), y, width, height)
						&& !stage.level.isSolid(x - speed, y))
						x -= speed;
					break;
	
				case 3:
					if (!stage.collidesWithObstacle(x + speed - (width / 2), y, width, height)
						&& !stage.level.isSolid(x + speed, y))
						x += speed;
					break;
			}
		}
	}

	/**
	 * Sets the firing pose, then counts cooldown down and shoots only on a call where it is
	 * already zero.
	 */
	private void fire()
	{
		// Update sprite frame.
		switch (type)
		{
			case 1:
			case 2:
			case 3:
				pose = (direction << 2) + 2;
				break;

			case 4:
			case 6:
				pose = 1;
				break;

			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 14:
				pose = direction;
				break;

			case 15:
				pose = 0;
				break;
		}

		// fire rate handling
		if (cooldown > 0)
			cooldown--;
		else
		{
			// After a shot, nine more calls pass before the next one, giving one shot per ten
			// calls; type 5 waits four, giving one shot per five.
			cooldown = 9;
			if (type == 5) // type 5 fires more often
				cooldown = 4;
			// Do firing.
			int fxtype = 0, fxx = 0, fxy = 0;
			// fxx and fxy are the muzzle point, offset from the bottom-centre position according
			// to the facing.
			switch (type)
			{
				case 1:
					fxtype = 0;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 25;
							break;

						case 1:
							fxx = x;
							fxy = y - 5;
							break;

						case 2:
							fxx = x - 11;
							fxy = y - 12;
							break;

						case 3:
							fxx = x + 11;
							fxy = y - 12;
							break;
					}
					break;
				case 2:
					fxtype = 7;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 25;
							break;

						case 1:
							fxx = x;
							fxy = y - 5;
							break;

						case 2:
							fxx = x - 11;
							fxy = y - 12;
							break;

						case 3:
							fxx = x + 11;
							fxy = y - 12;
							break;
					}
					break;
				case 3:
					fxtype = 3;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 27;
							break;

						case 1:
							fxx = x;
							fxy = y - 9;
							break;

						case 2:
							fxx = x - 11;
							fxy = y - 15;
							break;

						case 3:
							fxx = x + 11;
							fxy = y - 15;
							break;
					}
					break;
				case 4:
					fxtype = 6;
					// Types 4, 6 and 15 force direction 1, so their shots always use it and the
					// value persists into later ticks.
					direction = 1;
					fxx = x;
					fxy = y - 15;
					break;
				case 5:
					fxtype = 0;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 27;
							break;

						case 1:
							fxx = x;
							fxy = y;
							break;

						case 2:
							fxx = x - 24;
							fxy = y - 20;
							break;

						case 3:
							fxx = x + 24;
							fxy = y - 20;
							break;
					}
					break;
				case 6:
					fxtype = 6;
					direction = 1;
					fxx = x;
					fxy = y - 24;
					break;
				case 7:
				case 10:
					fxtype = 5;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 35;
							break;

						case 1:
							fxx = x;
							fxy = y - 8;
							break;

						case 2:
							fxx = x - 22;
							fxy = y - 23;
							break;

						case 3:
							fxx = x + 22;
							fxy = y - 23;
							break;
					}
					break;
				case 8:
					fxtype = 2;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 45;
							break;

						case 1:
							fxx = x;
							fxy = y;
							break;

						case 2:
							fxx = x - 25;
							fxy = y - 23;
							break;

						case 3:
							fxx = x + 25;
							fxy = y - 23;
							break;
					}
					break;
				case 9:
					fxtype = 2;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 38;
							break;

						case 1:
							fxx = x;
							fxy = y;
							break;

						case 2:
							fxx = x - 25;
							fxy = y - 23;
							break;

						case 3:
							fxx = x + 25;
							fxy = y - 23;
							break;
					}
					break;
				case 15:
					fxtype = 1;
					direction = 1;
					fxx = x;
					fxy = y - 5;
					// Type 15 adds bullets with direction codes 5 and 7, then breaks, so the
					// shared shot below adds a third with fxtype 1 and direction 1.
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx,
											fxy, 5));
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx,
											fxy, 7));
					break;
				case 13:
					fxtype = 2;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 45;
							break;

						case 1:
							fxx = x;
							fxy = y;
							break;

						case 2:
							fxx = x - 25;
							fxy = y - 32;
							break;

						case 3:
							fxx = x + 25;
							fxy = y - 32;
							break;
					}
					break;
				case 14:
					// Fires three shots from each side of the plane.
					int diagonal1 = 0, diagonal2 = 0;
					switch (direction)
					{
						case 0:
							fxx = x;
							fxy = y - 65;
							break;

						case 1:
							fxx = x;
							fxy = y;
							break;

						case 2:
							fxx = x - 32;
							fxy = y - 44;
							break;

						case 3:
							fxx = x + 32;
							fxy = y - 44;
							break;
					}
					// determine the two extra shot directions
					switch (direction)
					{
						case 0:
							diagonal1 = 4;
							diagonal2 = 6;
							break;

						case 1:
							diagonal1 = 5;
							diagonal2 = 7;
							break;

						case 2:
							diagonal1 = 4;
							diagonal2 = 5;
							break;

						case 3:
							diagonal1 = 6;
							diagonal2 = 7;
							break;
					}
					// The two volleys sit 16 pixels either side of fxx, and each volley uses the
					// two extra codes plus the facing itself.
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx - 16,
											fxy, diagonal1));
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx - 16,
											fxy, diagonal2));
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx - 16,
											fxy, direction));
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx + 16,
											fxy, diagonal1));
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx + 16,
											fxy, diagonal2));
					stage.bullets.addElement(new Bullet(stage, 1, 1, fxx + 16,
											fxy, direction));
					// Skip the single shot below.
					return;
			}
			// Types that break out of the switch fire one bullet here with the chosen fxtype,
			// muzzle point and direction.
			stage.bullets.addElement(new Bullet(stage, fxtype, 1, fxx, fxy, direction));
		}
	}

	/**
	 * Outside range the enemy patrols or idles; inside range it re-aims and periodically picks
	 * attack or move.
	 */
	private void steer()
	{

		// dx and dy are positive when the player lies at smaller x or y; range 6 gives a reach of
		// 96 pixels on each axis.
		int dx = this.x - stage.player.x;
		int dy = this.y - stage.player.y;

		// Are we in range of the player?
		if (Math.abs(dx) > range * 16 || Math.abs(dy) > range * 16)
		{
			// do we move? If we're in this state with a 0 speed, disregard it and stop.
			if (speed == 0)
			{
				state = 0;
				return;
			}
			// Patrol: wait, walk one way, walk back, then return.
			if (type != 13 && type != 14)
			{
				// With phaseLength 3: calls 0 to 5 idle, 6 to 8 go baseDirection, 9 to 14 go
				// altDirection, 15 to 17 go baseDirection, and call 18 idles and resets, so an
				// unblocked cycle of 19 calls ends where it started.
				if (moveCount < (phaseLength << 1))
				{
					state = 0;
					moveCount++;
				}
				else if (moveCount < phaseLength * 3)
				{
					state = 1;
					direction = baseDirection;
					moveCount++;
				}
				else if (moveCount < phaseLength * 5)
				{
					state = 1;
					direction = altDirection;
					moveCount++;
				}
				else if (moveCount < phaseLength * 6)
				{
					state = 1;
					direction = baseDirection;
					moveCount++;
				}
				else
				{
					state = 0;
					moveCount = 0;
				}
			}
			else
			{
				// Planes out of range simply keep moving in direction 1.
				direction = 1;
				state = 1;
			}
		}
		else
		{
			if (type != 13 && type != 14)
			{
				// Where is the player in relation to us?
				if (turnCount == 4) // Higher numbers will change direction slower while moving
				{
					// Turns along the larger axis toward the player, and a tie picks the vertical
					// axis; for dx = 40, dy = -10 it picks direction 2, which decreases x toward
					// the player.
					if (Math.abs(dy) < Math.abs(dx))
					{
						if (dx > 0)
							direction = 2;
						else
							direction = 3;
					}
					else
					{
						if (dy > 0)
							direction = 0;
						else
							direction = 1;
					}
					turnCount = 0;
				}
				else
					turnCount++;
			}
			else
				direction = 1;

			// Firing logic
			if (senseCount == 9)
			{
				// Certain turrets will not move into range.
				if (speed == 0 || stage.randomInt(2) == 0)
				{
					// Attack decisions come on every tenth in-range call; movers attack only when
					// randomInt(2) returns 0 and otherwise move.
					cooldown = 0;
					state = 2;
				}
				else
				{
					state = 1;
				}
				senseCount = 0;
			}
			else
			{
				senseCount++;
			}
		}
	}

	/**
	 * Removes itself from the stage's active list and, when randomInt(15) returns 0, also calls
	 * the player's explode.
	 */
	private void vanish()
	{
		stage.active.removeElement(this);
		if (stage.randomInt(15) == 0)
			stage.player.explode();
	}

	/**
	 * Same box test as FixedEnemy.overlaps, but with no type exclusion.
	 */
	public final boolean overlaps(int itemx, int itemy, int itemwidth, int itemheight)
	{
		if (itemx + itemwidth > x - (width / 2) &&
			itemx < x + (width / 2) && itemy > y - height &&
			itemy - itemheight < y)
			return true;
		else
			return false;
	}

	private boolean collidesWith(Bullet bullet)
	{
		// Check that this bullet isn't a friendly bullet
		if (bullet.side == 1)
			return false;

		// The bullet's box is centred on its x and y, and the enemy's box is centred on x with y
		// as its bottom.
		if (bullet.x + (bullet.width / 2) > x - (width / 2) &&
			bullet.x - (bullet.width / 2) < x + (width / 2) &&
			bullet.y + (bullet.height / 2) > y - height &&
			bullet.y - (bullet.height / 2) < y)
			return true;
		else
			return false;
	}

	public final boolean containsPoint(int pointx, int pointy)
	{
		// Has no health check, so an enemy still in the active list while dying keeps reporting
		// contained points.
		if (pointx + 16 > x - (width / 2) &&
			pointx - 16 < x + (width / 2) &&
			pointy + 16 > y - height &&
			pointy - 16 < y)
			return true;
		else
			return false;
	}

	public final void refresh()
	{
		// Reloads this type's data through the stage; sprite still holds the reference taken in
		// the constructor.
		stage.loadEnemyData(type);
	}
}
