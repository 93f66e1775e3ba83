/*
 * Builds a combat unit from a row of the static unitDatabase and fills up to three skill slots
 * from the static skillDatabase. Both tables must be assigned before the constructor runs, because
 * loading happens inside it. An attack is one packed int: the low 24 bits hold damage and the high
 * 8 bits hold a status code. getAttackValue builds that int and tryAttack unpacks it on the
 * target, rolls a hit, applies damage through takeDamage and sets status bits.
 */
package unnamed;

public final class Fighter {
    public int level;        //等级
    public int maxHp;        //体力

	//用于计算闪避率的除数
	public int evasionDivisor;

	public int critRate;
    public int speed;        //速度

    /**
     * Used only by getAccuracy, which adds level to it.
     */
    private int accuracy;
    private int attackPower;        //攻击
    public int defense;        //防御
    public int attackRange;
    /**
     * A value of 1 lets a plain attack count as ready in isSkillReady.
     */
    private int bossFlag = 0;

    public int defenseBuff;
    public int speedBuff;

	//状态
	public int hp;
	public boolean dead;
	public int lastDamage;

	//计数控制
	int burnTimer;
    int poisonTimer;
    int freezeTimer;
    int silenceTimer;
	/**
	 * Bit (1 << code) is set by tryAttack for status codes 1 to 6, so bit 0 is never used;
	 * hasStatus tests it.
	 */
	int statusFlags;
	public boolean lastCritical;
    public short moveCost = 0;
    public byte moveRange = 20;
	public int attackBuff;

	public int buffFlags = 0;
	public int debuffFlags = 0;
    /**
     * lock raises this once for each status applied; the public unlock lowers it.
     */
    private byte lockCount = 0;

	private int attackStatus;

	public static Database unitDatabase;

    public int []skillDamage;
	public int []skillRange;
	/**
	 * Three slots of eight columns. Columns 0 and 1 come from the unit row, and columns 2 to 5 and
	 * 7 come from the skill row, with column 5 taking skill field 6. Column 6 is reset to 0 and is
	 * read both as the ready flag and as the status code packed by getAttackValue.
	 */
	public int skillTable[][];

	//当前选中技能索引，-1 为普通攻击
	public int activeSkill;
	public static Database skillDatabase;//技能表

	private String []skillNames;
    public String spriteName;     //精灵名
	public String portraitName; //肖像名
	public int index;  //编号

	public boolean damaged;

	/**
	 * number is 1-based: unit 1 reads table row 0.
	 */
	public Fighter(int number) {
		dead = false;
		index = number;
		loadStats();
	}

	//从单位表和技能表读取属性
	private void loadStats() {
		// Arrays are allocated fresh, so a slot with no skill keeps its name null and columns 2 to
		// 7 at zero.
		skillTable = new int[3][8];
		skillNames = new String[3];
		skillDamage = new int[2];
		skillRange = new int[2];

		// Fields are read in a fixed order starting at column 2, so the first two columns are
		// skipped. A short row or a non-numeric field throws from here.
		String[] elements = unitDatabase.getRow(index - 1);
		int idx = 2;
		level = Integer.parseInt(elements[idx++]);
		maxHp = Integer.parseInt(elements[idx++]);
		hp = maxHp;
		accuracy = Integer.parseInt(elements[idx++]);
		evasionDivisor = Integer.parseInt(elements[idx++]);
		attackPower = Integer.parseInt(elements[idx++]);
		defense = Integer.parseInt(elements[idx++]);
		speed = Integer.parseInt(elements[idx++]);
		bossFlag = Integer.parseInt(elements[idx++]);
		attackStatus = Integer.parseInt(elements[idx++]);
		critRate = Integer.parseInt(elements[idx++]);
		attackRange = Integer.parseInt(elements[idx++]);
		// Index 1 is filled before index 0 for both skillDamage and skillRange, following the row
		// order.
		skillDamage[1] = Integer.parseInt(elements[idx++]);
		skillDamage[0] = Integer.parseInt(elements[idx++]);
		skillRange[1] = Integer.parseInt(elements[idx++]);
		skillRange[0] = Integer.parseInt(elements[idx++]);

		skillTable[0][0] = Integer.parseInt(elements[idx++]);
		skillTable[0][1] = Integer.parseInt(elements[idx++]);
		skillTable[1][0] = Integer.parseInt(elements[idx++]);
		skillTable[1][1] = Integer.parseInt(elements[idx++]);
		skillTable[2][0] = Integer.parseInt(elements[idx++]);
		skillTable[2][1] = Integer.parseInt(elements[idx++]);

		spriteName = elements[idx++];
		portraitName = elements[idx++];
		for (int i = 0; i < skillTable.length; i++) {
			// A skill id of 0 or less leaves the slot empty; ids are also 1-based into
			// skillDatabase.
			if (skillTable[i][0] > 0) {
				String[] values1 = skillDatabase.getRow(skillTable[i][0] - 1);
				skillNames[i] = values1[1];
				skillTable[i][2] = Integer.parseInt(values1[2]);
				skillTable[i][3] = Integer.parseInt(values1[3]);
				skillTable[i][4] = Integer.parseInt(values1[4]);
				skillTable[i][5] = Integer.parseInt(values1[6]);
				skillTable[i][7] = Integer.parseInt(values1[7]);
				skillTable[i][6] = 0;
			}
		}
	}
	//是否可以放技能
	public final boolean isSkillReady() {

	// -1 means a plain attack, which is ready only when bossFlag is 1. Any other value indexes
	// skillTable directly, so it must be 0 to 2.
	if (activeSkill == -1) {//物理攻击
		if (bossFlag == 1) {
			return true;
		}
	}
	else if (skillTable[activeSkill][6] == 1) {
		return true;
	}
	return false;
	}
	//低 24 位为攻击值，高 8 位为附加状态
	public final int getAttackValue() {
		// For a skill, damage scales by column 4 as a percent and column 6 becomes the high byte.
		// For example, attackPower 50 with column 4 at 150 gives 75, and column 6 at 1 gives
		// 0x0100004B. An empty skill slot returns 0.
		int value = 0;
		switch (activeSkill) {
		 	case -1:
		 		value = attackPower;
		 		value |= attackStatus << 24;
		 		break;
    	default:
		if (skillTable[activeSkill][0] > 0) {
			value = attackPower * skillTable[activeSkill][4] / 100;
			value |= skillTable[activeSkill][6] << 24;
		}
		break;

    	}
    		return value;
    }

	/**
	 * damage is a signed change added to hp, so callers pass negatives for harm. A positive value
	 * raises hp with no cap at maxHp. damaged is set even when 0 is passed for a miss.
	 */
	public final void takeDamage(int damage) {
		hp += damage;
		this.lastDamage = damage;
		if (hp <= 0) {
			hp = 0;
			dead = true;
		}
		damaged = true;
	}
    private void lock() {
        ++lockCount;
    }

    public final void unlock() {
        --lockCount;
    }
	private boolean hasStatus(int status) {
		if ((statusFlags & (1 << status)) != 0)
			return true;
		else
			return false;
	}
	public final int getAccuracy() {
    	return accuracy + level;
	}

	/**
	 * Math.abs lets a negative packed value work. The hit roll is 1 to 100 against evasion /
	 * evasionDivisor (integer division, so a divisor of 0 throws). For example, evasion 60 and
	 * divisor 2 give 30, so rolls 31 to 100 hit, 70 percent of the time.
	 */
	public final boolean tryAttack(int attack, int evasion, boolean critical) {
		int baseDamage = Math.abs(attack);
		lastCritical = critical;

		//命中判定
		if (GameUtil.randomIntAbs(1, 100) > evasion / evasionDivisor) {
			int status = baseDamage >>> 24;
			baseDamage = (baseDamage & 0xFFFFFF);
			int damage;
			// When defense absorbs everything, damage is a small random floor that depends on the
			// attack size. For example, 40 against defense 50 gives 1 to 9, 120 against 130 gives
			// 10 to 20, and 80 against 30 gives 50.
			if (baseDamage < 100 && baseDamage - defense <= 0) {
				damage = GameUtil.randomInt(1, 9);
			} else if (baseDamage >= 100 && baseDamage - defense <= 0) {
				damage = GameUtil.randomInt(10, 20);
			} else {
				damage = baseDamage - defense;
			}
			takeDamage(-damage);
			if (status > 0) {
				switch (status) {
					case 1:
						// Codes 1 to 3 are applied once, resetting their timer and locking. Codes
						// 4 and 5 lock again on every hit. Code 6 also needs an 8 percent roll.
						// Codes above 6 are ignored.
						if (!hasStatus(status)) {
							burnTimer = 0;
							statusFlags |= 1 << status;
							this.lock();
						}
						break;
					case 2:
						if (!hasStatus(status)) {
							poisonTimer = 0;
							statusFlags |= 1 << status;
							this.lock();
						}
						break;
					case 3:
						if (!hasStatus(status)) {
							freezeTimer = 0;
							statusFlags |= 1 << status;
							this.lock();
						}
						break;
					case 4:
						statusFlags |= 1 << status;
						this.lock();
						break;
					case 5:
						statusFlags |= 1 << status;
						this.lock();
						break;
					case 6:
						if (!hasStatus(status) && GameUtil.randomIntAbs(1, 100) <= 8) {
							silenceTimer = 0;
							statusFlags |= 1 << status;
							this.lock();
						}
						break;
					default:
						break;
				}
			}
			return true;
		}
		// A miss still records lastDamage as 0 and marks the unit damaged.
		takeDamage(0);
		return false;
	}
}
