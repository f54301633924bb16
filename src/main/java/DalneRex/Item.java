/*
 * A plain mutable record with no methods. It holds world and cell positions, sizes, health,
 * animation, script and drawing state, plus a next reference that chains instances into a singly
 * linked list. Other code reads and writes every field directly.
 */
package DalneRex;

final class Item {

  int animId;
  int sequence;
  short attachX;
  short attachY;
  int scriptPos;
  int scriptStart;
  int drawTransform;
  int health;
  short imageId;
  int maxHealth;
  int lastAnimId;
  int lastSequence;
  int renderFlags;
  int mutateFlags;
  int statusFlags;
  int animFlags;
  byte extraParam;
  int facing;
  int groundY;
  short cellHeight;
  byte frameDelay;
  byte waitLeft;
  byte flagC;
  byte flagD;
  byte cell;
  Item next;

  short offsetX;
  short offsetY;
  byte kind;
  int realY;

  short cellWidth;
  int worldX;
  int worldY;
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
