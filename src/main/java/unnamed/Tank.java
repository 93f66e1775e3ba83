/*
 * Tank keeps four equipment slots, filled by its setters as weapon 0, shield 1, accessory 2 and
 * armor 3. hp2 and maxHp2 come from the armor's base stat 0, and totalAttack is the sum of base
 * stat 1 over slots 0 to 2. loadAttributes loads start data and the default gear for the inherited map
 * id. receiveAttack unpacks the same 24-bit damage and 8-bit status format used by Fighter.
 * writeState and readState serialize the fields in one fixed order that both must share.
 */
package unnamed;

import java.io.IOException;

public final class Tank extends GameMap {

	/**
	 * The constructor overwrites both starting values to 1000.
	 */
	public int maxHp2 = 100;
	public int hp2 = 10;
	private int totalAttack;//总攻击力
	private int displayedAttack;//显示出的总攻击力
	public int driverIndex;// index in Level.npcs of the soldier driving it
	public int level2;

	public boolean defeated;

	public Equipment[] equipment = new Equipment[4];
	/**
	 * Set to 0 when status 2 is first applied.
	 */
	int lastCase;
	public int lastHpChange;
	int percentBase = 100;
	private byte lockDepth = 0;

	/**
	 * The id is stored as level2. The title is a placeholder that loadAttributes replaces.
	 */
	public Tank(int id) {
		this.hp2 = 1000;
		this.maxHp2 = hp2;
		title = "aa";
		defeated = false;
		level2 = id;
		driverIndex = -1;// -1: no driver
		unitType = "tank";
	}
	//读取初始数据并装备初始装备
	public final void loadAttributes() {
		// Soldier.database is shared and loaded once. If loading throws, the exception is only
		// printed.
		try {
			if (Soldier.database == null)
			Soldier.database = Database.open("/data/chushi.db");
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		short[] eqp;
		// Row 0 holds map ids as shorts. The position of the match picks the row whose column 8
		// becomes the title; with no match, row 0 is used.
		eqp = (short[]) Soldier.database.getColumn(0);
		int rank = 0;
		for (int i = 0; i < eqp.length; i++) {
			if (eqp[i] == exp) {
				rank = i;
				break;
			}

		}
		title = Soldier.database.getRow(rank)[8];
		System.out.println(title);
		// Item loads are bracketed by openDb and closeDb.
		Equipment.openDb(0);
		// Only maps 120 and 121 get default weapon, shield and armor; slot 2 stays empty.
		switch (exp)  {
		case 120:
			equipment[0] = new Equipment(1);
			equipment[1] = new Equipment(4);
			equipment[3] = new Equipment(10);
			break;
		case 121:
			equipment[0] = new Equipment(1);
			equipment[1] = new Equipment(4);
			equipment[3] = new Equipment(10);
			break;
		}
		for ( int i = 0; i < equipment.length; i++) {
			if (equipment[i] != null) {
				equipment[i].kind = 3;
				equipment[i].load();
				// the weapon slots count in the attack total, as setWeapon adds them
				if (i < 3) {
					totalAttack += equipment[i].getBaseStats()[1];
					displayedAttack = totalAttack;
				}
			}


		}
		Equipment.closeDb();
		if (equipment[3] != null) {
			// The armor's base stat 0 sets both current and maximum hp.
			maxHp2 = hp2 = equipment[3].getBaseStats()[0];
		}
		switch (exp) {
		case 120:

			break;
		case 121:

			break;
		case 122:
			break;
		case 123:
			break;
		case 129:
			break;
		// Every map outside 120 to 123 and 129 applies bonus 9 to each filled slot.
		default:
			for (int i = 0; i < equipment.length; i++) {
				if (equipment[i] != null) {
					equipment[i].applyUpgrade(true,(short)9);
				}
			}
			break;
		}
	}
	/**
	 * Keeps hp2 between 0 and maxHp2, records the signed change and sets changed.
	 */
	public final void changeHp(int amount) {

		hp2 += amount;
		this.lastHpChange = amount;
		if (hp2 <= 0) {
			hp2 = 0;
		}
		if (hp2 > maxHp2) {
			hp2 = maxHp2;
		}
		changed = true;
	}
	public final Equipment[] getChildren() {
		return equipment;
	}
	/**
	 * max records whether the shown attack equalled the total before the swap. If it did, the
	 * shown value follows the new total; otherwise it only drops when it exceeds the total. For
	 * example, total 30 and shown 30, swapping a 10 weapon for a 25 weapon, gives 45 and 45.
	 * Passing null returns right after removal, before displayedAttack is touched.
	 */
	public final void setWeapon(Equipment equip, boolean initial) {

		boolean max = this.displayedAttack == totalAttack;

		Equipment current = equipment[0];
		if (current != null) {
			int addHP = current.getBaseStats()[1];
			if (initial) {
				onUnequip(current);
			}
			totalAttack -= addHP;
			equipment[0] = null;
		}
		if (equip == null) {
			return;//装备空
		}
		current = equip;
		equipment[0] = current;
		if (initial) {
			onEquip(current);
		}
		//计算总攻击力


		int addHP = current.getBaseStats()[1];
		totalAttack += addHP;
		if (displayedAttack > totalAttack ||max) {
			displayedAttack = totalAttack;
		}
	}
	/**
	 * Same bookkeeping as setWeapon for slot 1.
	 */
	public final void setShield(Equipment equip, boolean initial) {
		boolean max = this.displayedAttack == totalAttack;
		Equipment current = equipment[1];
		if (current != null) {
			int addHP = current.getBaseStats()[1];
			if (initial) {
				onUnequip(current);
			}
			totalAttack -= addHP;
			equipment[1] = null;
		}
		if (equip == null) {
			return;//装备空
		}
		current = equip;
		equipment[1] = current;
		if (initial) {
			onEquip(current);
		}
		//计算总攻击力
		int addHP = current.getBaseStats()[1];
		totalAttack += addHP;
		if (displayedAttack > totalAttack ||max) {
			displayedAttack = totalAttack;
		}
	}
	/**
	 * Same bookkeeping as setWeapon for slot 2.
	 */
	public final void setAccessory(Equipment equip, boolean initial) {
		boolean max = this.displayedAttack == totalAttack;
		Equipment current = equipment[2];
		if (current != null) {
			int addHP = current.getBaseStats()[1];
			if (initial) {
				onUnequip(current);
			}
			totalAttack -= addHP;
			equipment[2] = null;
		}
		if (equip == null) {
			return;//装备空
		}
		current = equip;
		equipment[2] = current;
		if (initial) {
			onEquip(current);
		}
		//计算总攻击力
		int addHP = current.getBaseStats()[1];
		totalAttack += addHP;
		if (displayedAttack > totalAttack ||max) {
			displayedAttack = totalAttack;
		}
	}
	public final void setArmor(Equipment equip, boolean initial) {
		//按万分比保留当前血量比例
		int per = maxHp2 > 0 ? hp2 * 10000 / maxHp2 : 10000;
		Equipment current = equipment[3];
		if (current != null) {
			int addHP = current.getBaseStats()[0];
			if (initial) {
				onUnequip(current);
			}
			maxHp2 -= addHP;
			equipment[3] = null;
		}
		// With null, maxHp2 has already dropped by the old armor and hp2 is kept within it.
		if (equip == null) {
			if (hp2 > maxHp2) hp2 = maxHp2;
			return;//装备空
		}
		current = equip;
		equipment[3] = current;
		if (initial) {
			onEquip(current);
		}
		int addHP = current.getBaseStats()[0];
		maxHp2 += addHP;
		hp2 = per * maxHp2 / 10000;
		if (hp2 <= 0) hp2 = 1;
	}

	/**
	 * There is no miss roll, so this always returns true. The status byte applies only when a 0 to
	 * 100 roll exceeds 70. Defense is read from the armor slot, which must be filled.
	 */
	public final boolean receiveAttack(int attack) {
		int baseDamage = Math.abs(attack);
		changed = true;

		int status;
		if ((status = baseDamage >>> 24) > 0) {
			int value = GameUtil.randomIntAbs(0, 100);
			if (value > 70) {
				applyStatus(status);
			}
		}
		int baseDamageRemains = (baseDamage & 0xFFFFFF);
		int defense = getDefense();
		int damage;

		if (baseDamageRemains < 100 && baseDamageRemains - defense <= 0) {
			 damage = GameUtil.randomIntAbs(1, 9);

	    } else if (baseDamageRemains >= 100 && baseDamageRemains - defense <= 0) {
	            damage = GameUtil.randomIntAbs(10, 20);
	    } else {
		        damage = baseDamageRemains - defense;
		    }
	    applyDamage(damage,false);
	    return true;
	}
	//percent 为 true 时按当前血量百分比扣血
	void applyDamage(int damage, boolean percent) {

		// In percent mode the loss is hp2 * damage / 100 + 1; for example, hp2 200 and damage 10
		// lose 21. If hp2 is already 0, defeated is set at once.
		if (hp2 > 0) {
			if (percent) {
			 changeHp(- (((hp2 * damage) / 100) + 1));
			} else {
			changeHp(-damage);
			}
			if (hp2 != 0) {
				return;
			}
		}
		defeated = true;
	}
	int getDefense() {
		int []param = equipment[3].getBaseStats();
		return param[1];
	}
	/**
	 * For example, agility 50 and baseAttack 10 give 50 - 20 = 30.
	 */
	int getDamageReduction(int baseAttack) {
		return getAgility() -  (baseAttack << 1);
	}
	int getAgility() {
		int []param = equipment[3].getBaseStats();
		return param[4];
	}
    private void lock() {
        ++lockDepth;
    }
    public final void unlock() {
        --lockDepth;
    }

    void applyStatus(int status) {
		// Only codes 1 to 3 are handled, each set once in the inherited flags and locked once.
		switch (status) {
		case 1:
			if (!hasFlag(status)) {
				flags |= 1 << status;
				this.lock();
			}
			break;
		case 2:
			if (!hasFlag(status)) {
				lastCase = 0;
				flags |= 1 << status;
				this.lock();
			}
			break;
		case 3:
			if (!hasFlag(status)) {
				flags |= 1 << status;
				this.lock();
			}
			break;
		}
	}

	public final void writeState(RecordStore s) throws IOException {
		// The order here must match readState exactly. Each slot writes a presence byte, then id,
		// level and its own data.
		super.writeState(s);
		s.writeString(this.title);
		s.writeInt(maxHp2);
		s.writeInt(hp2);
		s.writeInt(totalAttack);
		s.writeInt(displayedAttack);
		s.writeInt(driverIndex);
		s.writeInt(level2);
		s.writeBoolean(defeated);

		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i] != null) {
				s.writeByte(1);
				s.writeInt(equipment[i].index);
				s.writeInt(equipment[i].level);
				equipment[i].writeData(s);
			}
			else {
				s.writeByte(0);
			}
		}
	}

	public final void readState(RecordStore s) throws IOException {
		super.readState(s);
		this.title = s.readString();
		maxHp2 = s.readInt();
		hp2 = s.readInt();
		totalAttack = s.readInt();
		displayedAttack = s.readInt();
		driverIndex = s.readInt();
		level2 = s.readInt();
		defeated = s.readBoolean();

		int id = 0;
		int level = 0;
		byte status;
		for (int i = 0; i < equipment.length; i++) {
			// A slot read as 0 keeps whatever it held before. Items are built directly, without
			// the openDb and load steps used in loadAttributes, and the totals come from the
			// stream rather than being recomputed.
			if ((status = s.readByte()) == 1) {
				id = s.readInt();
				level = s.readInt();
				equipment[i] = new Equipment(id);
				equipment[i].kind = 3;
				equipment[i].level = level;
				equipment[i].readData(s);
			}


		}
	}
	public final void releaseEquipment() {

		// After this, equipment is null, so getChildren returns null and any method indexing a
		// slot throws.
		if (equipment != null) {
			for (int i = 0; i < equipment.length; i++) {
				Equipment eqp;
				if (equipment[i] != null) {
					eqp = equipment[i];
					eqp.stats = null;
					eqp.itemName = null;
					eqp.infoText = null;
					eqp.values = null;
					equipment[i] = null;

				}
			}
			equipment = null;
		}
	}
}
