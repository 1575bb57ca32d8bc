package pngtest;

/**
 * A region of the source picture, with the bounding box of the group
 * of regions that is encoded together into one image.
 */
final class Tile
{
  /** the region */
  int x, y, width, height;

  /** the bounding box of its group */
  int originX, originY, scaledWidth, scaledHeight;

  /** the group, i.e. the index of its encoded image */
  int index;

  Tile(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** a copy of the given tile */
  Tile(Tile tile)
  {
    // Copies the group fields too. computeBounds overwrites them for padding copies.
    this(tile.x, tile.y, tile.width, tile.height);
    originX = tile.originX;
    originY = tile.originY;
    scaledWidth = tile.scaledWidth;
    scaledHeight = tile.scaledHeight;
    index = tile.index;
  }
}
