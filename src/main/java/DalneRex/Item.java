package DalneRex;

final class Item {

  int animId;
  int sequence;
  short attachX;
  short attachY;
  int scriptPos;
  int scriptStart;
  int drawTransform;
  int bonusDefense;
  short imageId;
  int stock;
  int lastAnimId;
  int lastSequence;
  int count;
  int slot;
  int rarity;
  int animFlags;
  byte extraParam;
  int range;
  int duration;
  short cellHeight;
  byte frameDelay;
  byte waitLeft;
  byte flagC;
  byte flagD;
  byte cell;
  /**
   * Refers to another Item so instances can be chained; null by default.
   */
  Item next;

  short offsetX;
  short offsetY;
  byte kind;
  int cost;

  short cellWidth;
  int startValue;
  int endValue;
  int height;
  int width;
  int variant;
  int id;
  int anchorX;
  int anchorY;
  int depth;
  int sourceX;
  int sourceY;
  int imageIndex;
  int cellX;
  int cellY;
  int transform;
  int paletteIndex;
  int speed;
  int link;
  int anchorOffset;
  int eventArg;
  int delay;
}
