/*
 * Plain holder for three images with per-image red, green, blue and alpha values.
 */
package DalneRex;

import javax.microedition.lcdui.Image;

final class Portrait {

  byte variantCount;
  int[] greens = new int[3];
  int[] reds = new int[3];
  int[] blues = new int[3];
  int[] alphas = new int[3];
  Image[] images = new Image[3];
}
