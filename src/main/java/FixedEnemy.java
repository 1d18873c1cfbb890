/**
 * Represents a stationary scenery object whose images, health and hitbox are chosen by a numeric
 * type when the constructor runs. Each update takes damage from the stage's shared bullet list. It
 * then switches frames, spawns explosion effects or removes itself from the stage's active list,
 * depending on the type. draw, overlaps, collidesWith and containsPoint all treat x as the
 * horizontal centre and y as the bottom edge. A health of exactly 99 marks the object as
 * unhittable: bullets and containsPoint ignore it.
 */
public final class FixedEnemy extends Actor
{
	private GameCanvas stage;

	private int type;

	private javax.microedition.lcdui.Image frames[];

	public FixedEnemy(GameCanvas stage, int type, int x, int y)
	{
		this.stage = stage;
		this.type = type;
		frame = 0;

		// Called before the switch reads this type's image array from the stage.
		stage.loadTerrainImages(type);

		// Types 50 to 54 set no width or height here, and overlaps reports no overlap for them.
		switch (type)
		{
			case 1:
				frames = stage.rooms;
				health = 10;
				height = 29;
				width = 60;
				break;

			case 2:
				frames = stage.houses;
				health = 15;
				height = 38;
				width = 83;
				break;

			case 3:
				frames = stage.trucks;
				health = 5;
				height = 38;
				width = 51;
				break;

			case 4:
				frames = stage.trees;
				health = 10;
				height = 16;
				width = 16;
				break;

			case 5:
				frames = stage.oilTanks;
				health = 2;
				height = 16;
				width = 16;
				break;

			case 6:
				frames = stage.brokenOilTanks;
				health = 99;
				height = 16;
				width = 16;
				break;

			case 7:
				frames = stage.sands;
				health = 5;
				height = 16;
				width = 64;
				break;

			case 8:
				frames = stage.bags;
				health = 1;
				height = 16;
				width = 16;
				break;

			case 9:
				frames = stage.bombs;
				health = 99;
				height = 12;
				width = 16;
				break;

			case 10:
				frames = stage.deadTrees;
				health = 99;
				height = 16;
				width = 16;
				break;

			case 11:
				frames = stage.stones;
				health = 99;
				height = 16;
				width = 16;
				break;

			case 12:
				frames = stage.railings;
				health = 99;
				height = 16;
				width = 34;
				break;

			case 13:
				frames = stage.flies;
				health = 99;
				height = 61;
				width = 115;
				break;

			case 14:
				frames = stage.planes;
				health = 99;
				height = 81;
				width = 124;
				break;

			case 15:
				frames = stage.greenTrees;
				health = 99;
				height = 16;
				width = 16;
				break;

			case 16:
				frames = stage.cars;
				health = 5;
				height = 38;
				width = 51;
				break;

			case 17:
				frames = stage.fences;
				health = 99;
				height = 16;
				width = 88;
				break;

			case 50:
				frames = stage.airports;
				health = 99;
				break;

			case 51:
				frames = stage.lands;
				health = 99;
				break;

			case 52:
				frames = stage.ships;
				health = 99;
				break;

			case 53:
				frames = stage.cloudSetA;
				health = 99;
				break;

			case 54:
				frames = stage.cloudSetB;
				health = 99;
				break;
		}

		// Correct based on dimensions
		this.x = x + (frames[0].getWidth() / 2);
		// Adding half the first frame's width and its full height turns the given top-left point
		// into the bottom-centre point that draw's BOTTOM|HCENTER anchor uses; an image 60 wide
		// and 29 high placed at (100, 40) gets x = 130, y = 69.
		this.y = y + (frames[0].getHeight());
	}

	public final void draw(javax.microedition.lcdui.Graphics g)
	{
		// Drawn only while the bottom edge is at or below the view's top and the top edge, which
		// is bottom minus the first frame's height, is at most 208 pixels down the view.
		if (y - stage.level.viewY >= 0 && ((y - stage.level.viewY) - frames[0].getHeight()) <= 208)
			g.drawImage(frames[frame], x - stage.level.viewX, y - stage.level.viewY, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.HCENTER);
	}

	public final void update()
	{
		int previousFrame = frame;
		Bullet b;

		// Bullet collisions
		for (int i = 0; i < stage.bullets.size(); i++)
		{
			b = (Bullet) stage.bullets.elementAt(i);
			// Bullets of type 9 pass through; MobileEnemy type 11 fires that type.
			if (b.type != 9)
				if (collidesWith(b))
				{
					// Keeps the 99 marker from being reduced.
					if (health != 99)
						health -= b.damage;
					b.expire();
				}
		}

		// Health checks per type
		switch (type)
		{
			// Frame 1 shows damage and frame 2 destruction; comparing with previousFrame spawns
			// each effect only on the tick the frame changes. Example: a type-1 object at 10 hit
			// for 6 drops to 4, switches to frame 1 and adds one effect 0, and later ticks at
			// frame 1 add nothing.
			case 1:
			case 2:
				if (health <= 0)
				{
					frame = 2;
					// Setting health to 99 leaves the wreck drawn but stops further bullet hits;
					// types 3, 7 and 16 do the same.
					health = 99;
					if (previousFrame != frame)
					{
						stage.explosions.addElement(new Effect(stage,2,x,y,0));
						stage.playerTrembleIndex = 8;
					}
				}
				else if (health <= 5 && type == 1 || health <= 10 && type == 2)
				{
					frame = 1;
					if (previousFrame != frame)
						stage.explosions.addElement(new Effect(stage,0,x,y,0));
				}
				break;
			case 3:
				if (health <= 0)
				{
					frame = 2;
					health = 99;
					if (previousFrame != frame)
						stage.explosions.addElement(new Effect(stage,4,x,y,0));
				}
				else if (health <= 3)
					frame = 1;
				break;
			// Trees and oil tanks leave the active list when destroyed instead of keeping a wreck
			// frame.
			case 4:
				if (health <= 0)
				{
					stage.explosions.addElement(new Effect(stage,2,x,y,0));
					remove();
				}
				else if (health <= 5)
					frame = 1;
				break;
			case 5:
				if (health <= 0)
				{
					stage.explosions.addElement(new Effect(stage,4,x,y,0));
					remove();
				}
				else if (health <= 1)
					frame = 1;
				break;
			case 7:
				if (health <= 0)
				{
					frame = 1;
					health = 99;
				}
				break;
			case 8:
				// A destroyed bag removes itself and calls the player's explode.
				if (health <= 0)
				{
					remove();
					stage.player.explode();
				}
				break;
			case 16:
				if (health <= 0)
				{
					frame = 2;
					health = 99;
					if (previousFrame != frame)
						stage.explosions.addElement(new Effect(stage,4,x,y,0));
				}
				else if (health <= 4)
					frame = 1;
				break;
		}
	}

	public final boolean overlaps(int itemx, int itemy, int itemwidth, int itemheight)
	{
		if (type >= 50)
			return false;

		// The item box has its left edge at itemx and its bottom at itemy; strict comparisons mean
		// boxes that only share an edge don't overlap.
		if (itemx + itemwidth > x - (width / 2) &&
			itemx < x + (width / 2) && itemy > y - height &&
			itemy - itemheight < y)
			return true;
		else
			return false;
	}

	private void remove()
	{
		stage.active.removeElement(this);
	}

	private boolean collidesWith(Bullet bullet)
	{
		if (health == 99)
			return false;

		// The bullet's box is centred on its x and y.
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
		if (health == 99)
			return false;

		// Tests the hitbox against a 32 by 32 square centred on the point.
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
		// Reloads this type's images through the stage; frames still holds the array reference
		// taken in the constructor.
		stage.loadTerrainImages(type);
	}
}
