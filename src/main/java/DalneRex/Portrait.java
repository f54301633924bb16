package DalneRex;

import javax.microedition.lcdui.Image;

/**
 * All five arrays have three slots, allocated with each instance.
 */
final class Portrait {

  byte kind;
  int[] ys = new int[3];
  int[] heights = new int[3];
  int[] xs = new int[3];
  int[] widths = new int[3];
  Image[] images = new Image[3];
}
