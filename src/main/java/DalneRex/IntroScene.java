package DalneRex;

import javax.microedition.lcdui.Image;
import nokia20.ScreenHelper;

final class IntroScene {

  static int columnWidth = 5, rowHeight = 5, splitX = 58,
      panelHeight = 100, sequenceIndex, lastKeyCode = 0,
      stepCount;
  static int[] slideX;
  static int[] keySequence = new int[] {
      50, 57, 53, 57, 57, 49, 49, 49
  };
  public static ScreenTransition overlay = new ScreenTransition();
  static int stage;
  static ColumnWaveEffect anim = new ColumnWaveEffect();
  static int keyTimeout;

  public static int flags = 0;

  public static void resetState() {
    stage = 0;
    stepCount = 0;
    flags = 0;
    anim = new ColumnWaveEffect();
  }

  static {
    rowHeight = 5;
    splitX = 58;
    lastKeyCode = 0;
    panelHeight = 100;
  }

  /**
   * Stages run from 0 to 5. Stage 5 only draws the grid and overlay, and the keySequence match
   * still advances each frame.
   */
  public static void renderIntro(ScreenHelper canvas, SpriteCache cache) {
    canvas.fillRect(0, 0, ScreenHelper.canvasWidth, ScreenHelper.canvasHeight, 0);
    // Small screens use a narrower gap and a shorter drop; a width of 128 gives a panelHeight of
    // 60.
    if (ScreenHelper.screenWidth <= 128) {
      splitX = 35;
      columnWidth = 4;
      rowHeight = 3;
      panelHeight = ScreenHelper.screenWidth - 68;
    }
    // grid lines behind the title
    int color = 0x262626;
    // Lines are 5 pixels apart, since (column << 2) + column is 5 * column. The band is centred vertically: a height
    // of 208 with panelHeight 100 spans rows 54 to 154.
    int bandTop = ScreenHelper.screenHeight - panelHeight >> 1;
    int columns = ScreenHelper.screenWidth / 5;
    int bandBottom = bandTop + panelHeight;
    for (int column = columns; column >= 0; column--) {
      int lineX = (column << 2) + column;
      canvas.drawLine(lineX, bandTop, lineX, bandBottom, color);
    }
    for (int row = (panelHeight / 5); row >= 0; row--) {
      int lineY = bandTop + ((row << 2) + row);
      canvas.drawLine(0, lineY, ScreenHelper.screenWidth, lineY, color);
    }
    overlay.paint(canvas);
    Image image = cache.getImage(1);
    switch (stage) {
      case 0:
        anim.init(cache, columnWidth, rowHeight, (ScreenHelper.screenWidth - image.getWidth()) >> 1,
            (ScreenHelper.screenHeight - image.getHeight()) >> 1, -(rowHeight << 3), 1, 18, 28, 6);
        stage = 1;
        break;
      case 1:
        if (anim.drawColumns(canvas, cache) == 0) {
          stage = 2;
          stepCount = 0;
          slideX = new int[2];
          slideX[0] = ScreenHelper.screenWidth - image.getWidth() >> 1;
          // The right half starts splitX to the right, so both halves first sit where the whole
          // image was.
          slideX[1] = slideX[0] + splitX;
        }
        break;
      case 2:
        if (stepCount == 5) {
          stage = 3;
          anim = null;
        }
      // Case 2 falls through, so the halves are also drawn on that frame.
      case 3:
        // split the title image and slide both halves off screen
        if (slideX[0] < -image.getWidth()
            && slideX[1] > ScreenHelper.canvasWidth) {
          stage = 4;
          overlay.setMode(8);
        } else {
          // Each half moves 24 pixels per frame until both are fully off screen.
          slideX[0] -= 24;
          slideX[1] += 24;
        }
        canvas.drawRegion(image, 0, 0, splitX - 1, image
            .getHeight(), slideX[0],
            ScreenHelper.screenHeight - image.getHeight() >> 1);
        canvas.drawRegion(image, splitX, 0, image.getWidth() - splitX,
            image.getHeight(), slideX[1],
            ScreenHelper.screenHeight - image.getHeight() >> 1);
        break;
      case 4:
        if (overlay.update()) {
          flags |= 1;
          stage = 5;
        }
        break;
      default:
    }
    // tracks progress through the key sequence in keySequence
    if ((flags & 2) == 0) {
      // A match clears lastKeyCode and opens a 30-frame window for the next value. A nonzero value
      // that doesn't match, or the window running out, restarts from the first value.
      if (lastKeyCode == keySequence[sequenceIndex]) {
        lastKeyCode = 0;
        sequenceIndex++;
        keyTimeout = 30;
        if (sequenceIndex == keySequence.length) {
          flags |= 2;
          sequenceIndex = 0;
        }
        return;
      }
      if (lastKeyCode > 0) {
        sequenceIndex = 0;
        return;
      }
      if (keyTimeout > 0) {
        keyTimeout--;
      }
      if (keyTimeout == 0) {
        sequenceIndex = 0;
      }
    }
  }
}
