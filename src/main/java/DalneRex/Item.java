package DalneRex;

final class Item {

  int itemId;
  int price;
  short weight;
  short durability;
  int maxDurability;
  int effect;
  int bonusAttack;
  int bonusDefense;
  short requiredLevel;
  int stock;
  int sold;
  int bought;
  int count;
  int slot;
  int rarity;
  int value;
  byte extraParam;
  int range;
  int duration;
  short bonusSpeed;
  byte flagA;
  byte flagB;
  byte flagC;
  byte flagD;
  byte flagE;
  /**
   * Refers to another Item so instances can be chained; null by default.
   */
  Item next;

  short iconId;
  short spriteId;
  byte kind;
  int cost;

  short level;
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
