/*
 * Plain holder for a sheet image, part rectangles, per-frame part ids and positions, and tint
 * values.
 */
package DalneRex;

import javax.microedition.lcdui.Image;

final class Sprite {

  int tintBlue;
  int tintGreen;
  Image sheet;
  short[][] framePartIds;
  short[][] framePartXs;
  short[][] framePartYs;
  int frameCount;
  int tintKey;
  int tintRed;
  int partCount;
  short[] partRects;
}
