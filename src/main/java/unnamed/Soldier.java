/*
 * Builds a combat unit's stats from a shared table and adds the bonuses of up to three equipment
 * slots. It then keeps those totals in step as gear is swapped, damage and healing land, and
 * skills set status bits. loadAttributes must run first: it replaces the placeholder HP and defense with
 * table values and fits the role's default gear. The three slot setters subtract the old item's
 * stats before adding the new one's, so the stat fields hold base plus equipped totals. writeState
 * and readState save and restore these totals in one fixed order, so the two must change together.
 */
package unnamed;

import java.io.IOException;

public final class Soldier extends GameMap {

	public int attack;
    /**
     * Placeholder values until loadAttributes overwrites them from the table.
     */
    public int maxHp3 = 100;     // Maximum HP
    public int hp3 = 50;         // Current HP
    public int power;
    public int defense = 100;
    public int agility;     // Agility
    public int intellect;
    public int actionIndex;
    /**
     * Reset to 0 by applyStatus for skill type 2; otherwise only saved and restored.
     */
    int skillFlag;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    public boolean dead;            // Dead/disabled flag
    public int roleId;     // Role ID; selects default equipment
    public Equipment[] equips;
    /**
     * The signed amount passed to the last changeHp call, so damage is stored as a negative
     * number.
     */
    public int lastDamage;
    /**
     * Five entries, each starting at 100; saved as ints and narrowed back to short on load.
     */
    public short[] resistances = { 100, 100, 100, 100, 100 };
    /**
     * The HP a revived soldier comes back with: the table HP of its type, before gear.
     */
    public int spawnHp;
    /**
     * Only saved and restored.
     */
    int savedStat;
    /**
     * Counts skills applied by applyStatus, which refuses new ones once this reaches 2;
     * decreaseBlock is the only way to lower it.
     */
    private byte blockLevel = 0;
    /**
     * Shared by all soldiers; loadAttributes loads it lazily and then closes and nulls it, so
     * every loadAttributes call reloads it.
     */
    public static Database database;

    public Soldier(int roleId) {
        this.roleId = roleId;
        this.dead = false;
        this.actionIndex = -1;
        // Slot 0 is the weapon, 1 the armor and 2 the accessory, as the setters below use them.
        this.equips = new Equipment[3];
        this.unitType = "soldier";
    }

    public final void loadAttributes() {
        try {
            if (database == null) {
                database = Database.open("/data/chushi.db");
            }
        } catch (Exception e) {
            System.out.println("error is " + e.toString());
            e.printStackTrace();
        }

        // Find the row whose id matches this soldier, then read its stats
        short[] regNameIds = (short[]) database.getColumn(0);
		int rowIndex = 0;

		for (int i = 0; i < regNameIds.length; ++i) {
			if (regNameIds[i] == this.getExp()) {
				rowIndex = i;
				break;
			}

		}

		String[] values;
        values = database.getRow(rowIndex);
        
        // Columns 1 to 8 give HP, attack, power, defense, agility, intellect, evadeRate and title;
        // current HP starts equal to max.
        this.hp3 = Integer.parseInt(values[1]);       
        this.maxHp3 = Integer.parseInt(values[1]);
        this.spawnHp = this.hp3;
        this.attack = Integer.parseInt(values[2]);
        this.power = Integer.parseInt(values[3]);
        this.defense = Integer.parseInt(values[4]);
        this.agility = Integer.parseInt(values[5]);
        this.intellect = Integer.parseInt(values[6]);
        this.evadeRate = Integer.parseInt(values[7]);
        this.title = values[8];        

        if (database != null) database.close();
        database = null;

        // Default gear is fitted before the bonus step below so that role equipment counts toward
        // the totals.
        initEquips();

        int[] barr;

        // The weapon adds to attack, defense and intellect; armor and accessory add to max and
        // current HP together, so a full-health soldier stays full.
        if (equips[0] != null) {
            barr = equips[0].getStats();
            this.attack += barr[0];
            this.defense += barr[1];
            this.intellect += barr[2];
    	}
        if (this.equips[1] != null) {
			barr = this.equips[1].getStats();
			this.maxHp3 += barr[0];
			this.hp3 += barr[0];
			
			this.power += barr[1];
			this.agility += barr[2];

		}
		if (this.equips[2] != null) {
			barr = this.equips[2].getStats();
			this.maxHp3 += barr[0];
			this.hp3 += barr[0];
			
			this.power += barr[1];
			this.agility += barr[2];

		}
	}

    /**
     * Roles 100 and 101 get Equipment(1) as weapon and Equipment(4) as armor; any other role
     * starts empty. Every fitted item is set to enhanceLevel 1 before initialize() runs.
     */
    private void initEquips() {
        // Default equipment per role
		switch (this.roleId) {
		case 100:                
			this.equips[0] = new Equipment(1);
			this.equips[1] = new Equipment(4);
			break;
		case 101:				
			this.equips[0] = new Equipment(1);
			this.equips[1] = new Equipment(4);
			break;
		default:
			break;		
		}
        for (int i = 0; i < this.equips.length; i++) {
        	if (this.equips[i] != null) {
        		this.equips[i].kind = 1;
        		this.equips[i].load();
        	}
        }
    }

    /**
     * Returns the soldier's own slot array, so writes into it change the equipped items without
     * adjusting stats.
     */
    public final Equipment[] getChildren() {
        return this.equips;
    }

    /**
     * Takes off the current weapon's stats, then adds the new weapon's; a null weapon just empties
     * the slot. registerEquipment and unregisterEquipment run only when register is true.
     */
    public final void setWeapon(Equipment weapon, boolean register) {
        int[] bonus;
        if (this.equips[0] != null) {
            bonus = this.equips[0].getStats();
            if (register) {
                onUnequip(this.equips[0]);
            }
            this.attack -= bonus[0];
            this.defense -= bonus[1];
            this.intellect -= bonus[2];
            this.equips[0] = null;
        }

        if (weapon == null) {
            return;
        }

        this.equips[0] = weapon;
        if (register) {
            onEquip(weapon);
        }

        bonus = this.equips[0].getStats();
        this.attack += bonus[0];
        this.defense += bonus[1];
        this.intellect += bonus[2];
    }

    public final void setArmor(Equipment armor, boolean register) {
        int[] bonus;
        // HP ratio in hundredths of a percent: hp3 50 of 100 gives 5000; if the new armor adds 20
        // max HP, hp3 becomes 5000 * 120 / 10000 = 60.
        int hpPercentage = this.hp3 * 10000 / this.maxHp3;

        if (this.equips[1] != null) {
            bonus = this.equips[1].getStats();
            if (register) {
                onUnequip(this.equips[1]);
            }
            this.maxHp3 -= bonus[0];
            this.power -= bonus[1];
            this.agility -= bonus[2];
            this.equips[1] = null;
        }

        if (armor == null) {
            this.hp3 = hpPercentage * this.maxHp3 / 10000;
            // Gear changes can round HP down but never leave it at 0.
            if (this.hp3 <= 0) {
                this.hp3 = 1;
            }
            return;
        }

        this.equips[1] = armor;
        if (register) {
            onEquip(armor);
        }

        bonus = this.equips[1].getStats();
        this.maxHp3 += bonus[0];
        this.power += bonus[1];
        this.agility += bonus[2];

        this.hp3 = hpPercentage * this.maxHp3 / 10000;
        if (this.hp3 <= 0) {
            this.hp3 = 1;
        }
    }

    /**
     * Works like setArmor on slot 2, keeping the same HP ratio across the swap.
     */
    public final void setAccessory(Equipment accessory, boolean register) {
        int[] bonus;
        int hpPercentage = this.hp3 * 10000 / this.maxHp3;

        if (this.equips[2] != null) {
            bonus = this.equips[2].getStats();
            if (register) {
                onUnequip(this.equips[2]);
            }
            this.maxHp3 -= bonus[0];
            this.power -= bonus[1];
            this.agility -= bonus[2];
            this.equips[2] = null;
        }

        if (accessory == null) {
            this.hp3 = hpPercentage * this.maxHp3 / 10000;
            if (this.hp3 <= 0) {
                this.hp3 = 1;
            }
            return;
        }

        this.equips[2] = accessory;
        if (register) {
            onEquip(accessory);
        }

        bonus = this.equips[2].getStats();
        this.maxHp3 += bonus[0];
        this.power += bonus[1];
        this.agility += bonus[2];

        this.hp3 = hpPercentage * this.maxHp3 / 10000;
        if (this.hp3 <= 0) {
            this.hp3 = 1;
        }
    }
    
    /**
     * Does nothing once dead. Positive amounts heal and negative ones damage; the result is
     * clamped to 0..maxHp3, and reaching 0 marks the soldier dead.
     */
    public final void changeHp(int amount) {
        if (this.dead) return; //if dead already then return

        this.hp3 += amount;
        this.lastDamage = amount;
        if (this.hp3 <= 0) {
            this.dead = true;
            this.hp3 = 0;
        }
        else if (this.hp3 > this.maxHp3) {
            this.hp3 = this.maxHp3;
        }
        this.changed = true;
    }

    /**
     * A third of the missing HP, rounded down: max 100 and current 40 give 20. Returns 0 at 0 HP.
     */
    public final int repairCost() {
        if (this.hp3 == 0 ) return 0;

        int regen = (this.maxHp3 - this.hp3) / 3;
        return regen;
    }

    /**
     * Refills only a living soldier with HP above 0, but clears flags in every case.
     */
    public final void healFully() {
        if (this.hp3 > 0 && !this.dead) {
            this.hp3 = this.maxHp3;
        }
        this.flags = 0;
    }

    /**
     * Only a dead soldier is restored, to hp; flags are cleared either way.
     */
    public final void revive(int hp) {
        if (this.dead) {
            this.dead = false;
            this.hp3 = hp;
            this.changed = true;
        }
        this.flags = 0;
    }

    /**
     * Clears what a fight leaves on the soldier: status flags, the skill block count, the last
     * damage and the resistances.
     */
    public final void resetState() {
        this.flags = 0;
        this.blockLevel = 0;
        this.skillFlag = 0;
        this.lastDamage = 0;
        this.wasCritical = false;
        for (int i = 0; i < this.resistances.length; i++) {
            this.resistances[i] = 100;
        }
    }

    /**
     * Scripted damage (operateHP): a living soldier loses amount HP but is left with at least 1;
     * kill is the lethal case.
     */
    public final void damage(int amount) {
        if (this.dead) return;
        this.hp3 -= amount;
        this.lastDamage = -amount;
        if (this.hp3 < 1) {
            this.hp3 = 1;
        }
        this.changed = true;
    }

    public final void kill() {
        this.dead = true;
        this.hp3 = 0;
        this.changed = true;
    }

    /**
     * Returns false on a miss and true when damage lands; changed is set in both cases.
     */
    public final boolean receiveAttack(int rawDamage, Fighter attacker) {
        // High byte carries a skill type, the low 24 bits the damage
        int packedDamage = Math.abs(rawDamage);
        this.changed = true;

        // Two separate random rolls; failing either one is a miss and no skill or damage applies.
        if (GameUtil.randomIntAbs(0, 100) > attacker.getAccuracy() - this.agility || GameUtil.randomIntAbs(0, 100) < this.getHitThreshold(attacker.level)) {
            return false;
        }

        // Example: 0x04000096 gives skill type 4 and damage 150; with power 100, netDamage is 50.
        int skillType = packedDamage >>> 24;
        if (skillType > 0 && GameUtil.randomIntAbs(0, 100) > 70) {
            this.applyStatus(skillType);
        }

        int netDamage;
        int rawDamageValue = packedDamage & 0xffffff;

        // When power absorbs all damage, a small random hit still lands, between 1 and 9 for raw
        // damage under 100 and between 10 and 20 from 100 up.
        if (rawDamageValue < 100 && rawDamageValue - this.power <= 0) {
            netDamage = GameUtil.randomIntAbs(1, 9);
        }
        else if (rawDamageValue >= 100 && rawDamageValue - this.power <= 0) {
            netDamage = GameUtil.randomIntAbs(10, 20);
        }
        else {
            netDamage = rawDamageValue - this.power;
        }

        this.changeHp(-netDamage);
        return true;
    }

    private void increaseBlock() {
        this.blockLevel++;
    }

    public final void decreaseBlock() {
        this.blockLevel--;
    }
 
    /**
     * Sets the skill's bit in flags and raises blockLevel; types other than 2, 4 and 5 are
     * ignored.
     */
    void applyStatus(int skillType) {
        if (this.blockLevel >= 2) return;

        switch (skillType) {
            case 2:
                // With no break, type 2 falls through to case 4's code, so it also sets bit 2 and
                // raises blockLevel; a repeat type 2 returns early.
                if (!this.hasFlag(skillType)) this.skillFlag = 0;
                else return;
            case 4:
                this.flags |= (1 << skillType);
                this.increaseBlock();
                break;
            case 5:
               this.flags |= (1 << skillType);
                this.increaseBlock();
                break;
            default:
                return;
        }
    }

    /**
     * Agility minus twice the level: agility 30 against level 5 gives 20.
     */
    int getHitThreshold(int level) {
        return this.agility - (level << 1);
    }

	/**
	 * The field order here must match readState exactly.
	 */
	public final void writeState(RecordStore store) throws IOException {
		super.writeState(store);
		store.writeUTF(this.title);
		store.writeInt(this.attack);
		store.writeInt(this.maxHp3);
		store.writeInt(this.hp3);
		store.writeInt(this.power);
		store.writeInt(this.defense);
		store.writeInt(this.agility);
		store.writeInt(this.intellect);
		store.writeInt(this.savedStat);
		store.writeInt(this.actionIndex);
		store.writeInt(this.skillFlag);
		store.writeInt(this.bonusA);
		store.writeInt(this.bonusB);
		store.writeInt(this.bonusC);
		store.writeBoolean(this.dead);

		int j;
		// Each slot writes a marker byte, 1 followed by typeId, itemLevel and extra data, or 0 for
		// an empty slot.
		for(j = 0; j < this.equips.length; ++j) {
			if(this.equips[j] != null) {
				store.writeByte(1);
				store.writeInt(this.equips[j].index);
				store.writeInt(this.equips[j].level);
				this.equips[j].writeData(store);
			} else {
				store.writeByte(0);
			}
		}

		for(j = 0; j < this.resistances.length; ++j) {
			store.writeInt(this.resistances[j]);
		}
		store.writeInt(this.spawnHp);

	}

	/**
	 * Stats are restored as saved totals, so equipment bonuses are not applied a second time.
	 */
	public final void readState(RecordStore store) throws IOException {
		super.readState(store);
		this.title = store.readUTF();
		this.attack = store.readInt();
		this.maxHp3 = store.readInt();
		this.hp3 = store.readInt();
		this.power = store.readInt();
		this.defense = store.readInt();
		this.agility = store.readInt();
		this.intellect = store.readInt();
		this.savedStat = store.readInt();
		this.actionIndex = store.readInt();
		this.skillFlag = store.readInt();
		this.bonusA = store.readInt();
		this.bonusB = store.readInt();
		this.bonusC = store.readInt();
		this.dead = store.readBoolean();
		int i = 0;

		byte value;
		for( i = 0; this.equips != null && i < this.equips.length; ++i) {
			if((value = store.readByte()) == 1) {
				// the stored type id is skipped here; readData reads it again
				store.readInt();
				int level = store.readInt();
				// The slot is rebuilt as Equipment(0) with the saved level and extra data.
				this.equips[i] = new Equipment(0);
				this.equips[i].level = level;
				this.equips[i].readData(store);
			} else if(value == 0) {
				this.equips[i] = null;
			}
		}

		for(i = 0; i < this.resistances.length; ++i) {
			this.resistances[i] = (short)store.readInt();
		}
		this.spawnHp = store.readInt();

	}
}
