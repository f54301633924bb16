package DalneRex;

/**
 * Plain data holder; fields stay zero or null until assigned.
 */
final class Route {

  int index;
  short code;
  Item snapshot;
  Item source;
  int offsetX;
  int offsetY;
  int paletteIndex;
}
