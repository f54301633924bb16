package DalneRex;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder; the sheet and arrays are null until assigned.
 */
final class Sprite {

  int width;
  int height;
  Image sheet;
  short[][] frameTableA;
  short[][] frameTableB;
  short[][] frameTableC;
  int originX;
  int originY;
  int cellCols;
  int cellRows;
  short[] indexList;
}
