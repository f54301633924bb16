package DalneRex;

final class General {

  byte rank;
  int gold;
  short morale;
  byte tactic;
  byte mood;
  short loyalty;
  /**
   * Each instance allocates 99 rows of four ints up front.
   */
  int[][] skillGrid = new int[99][4];
  short hp;
  int maxHp;
  int attack;
  int defense;
  int intellect;
  int command;
  int politics;
  int[] equipSlots;
  int[] itemSlots;
  int age;
  byte birthMonth;
  int exp;
  byte[] nameBytes;
  byte faceId;
  byte bodyId;
  int troops;
  short maxTroops;
  int province;
  byte city;
  byte father;
  int mother;
  int spouse;
  byte home;
  int[] traits;
  byte hobby;
  short fame;
  int charm;
  int wisdom;
  int luck;
  short reputation;
  int debt;
  int wageRate;
  int horses;
  int weapons;
  int armor;
  int food;
  int supplies;
  int training;
  int meritPoints;
  int rewards;
  byte stance;
  byte tier;
  byte status;
  int turnsLeft;
  int battles;
  byte wounded;
  short cooldown;
  byte loyaltyBand;
  short fatigue;
  byte morphType;
  short xpBonus;
  short xpPenalty;
  int orderTotal;
  int orderDone;
  byte leader;
  int[] equipIds;

  int mapX;
  int mapY;
  int moveRange;
  int actionPoints;
  int attackRange;
  int counterRange;
  int routeIndex;
  int routeLength;
  int[] statBuffer = new int[5];
  int[] bonusBuffer = new int[5];
  int targetX;
  int targetY;
  int[] attackBuffer = new int[4];
  int[] defenseBuffer = new int[4];
  int actionFlag;
  int retreatFlag;
  boolean isLeader;
  boolean isAlive;
  byte army;
  Actor primaryTask;
  Actor secondaryTask;
  int lastAction;
  byte[] spareBytes = new byte[4];

  /**
   * These arrays get fixed sizes here, so they are never null after construction: 32 name bytes,
   * 40 traits, 8 equipment ids, and 16 equipment and item slots.
   */
  General() {
    nameBytes = new byte[32];
    traits = new int[40];
    equipIds = new int[8];
    equipSlots = new int[16];
    itemSlots = new int[16];
  }
}
