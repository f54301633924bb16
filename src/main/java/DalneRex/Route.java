/*
 * Plain holder of a timer, draw flags, offsets and two Item references.
 */
package DalneRex;

final class Route {

  int timer;
  short drawFlags;
  Item snapshot;
  Item source;
  int offsetX;
  int offsetY;
  int paletteIndex;
}
