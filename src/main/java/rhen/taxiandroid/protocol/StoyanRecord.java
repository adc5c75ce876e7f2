/*
 * Describes one stand with its id, name, crew and order counts, colour and a finishRayon flag. It
 * has two encodings. The keyed MyHashMap form appends the record number to every key, so many
 * records can share one map. The binary DataInput/DataOutput form writes fixed-width fields in
 * order and leaves out the name. The updated flag is bookkeeping only: it is never serialised and
 * is ignored by equals.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Запись о стоянек
 *
 */

public class StoyanRecord {
	int idx;// идентификатор стоянки
	String name;// название стоянки
	int ekipCount;// количество экипажей на стоянке
	int orderCount;// количество заказов для стоянки
	int color;// цвет записи
	boolean finishRayon;

	boolean updated;// служебное переменная: была ли обновлена запись?

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (obj instanceof StoyanRecord) {
			StoyanRecord rec = (StoyanRecord) obj;
			// Records are equal only when idx, name, both counts, colour and finishRayon all
			// match. The updated flag is not compared, and this.name must be non-null for the name
			// check.
			eq = this.idx != rec.idx ? false
					: ((this.name.equals(rec.name)
							? (this.ekipCount != rec.ekipCount ? false
									: (this.orderCount != rec.orderCount ? false
											: (this.color == rec.color ? (this.finishRayon == rec.finishRayon ? true : false) : false)))
							: false));

		}
		return eq;
	}

	public void read(MyHashMap in_, int num_) {
		// The keys carry num_ as a suffix; for example, num_ 3 reads "i3", "n3", "ec3", "oc3",
		// "co3" and "fr3". Missing values default to id -1, name "err", zero counts and colour,
		// and false.
		idx = in_.getInt("i" + num_, -1);
		name = in_.getString("n" + num_, "err");
		ekipCount = in_.getInt("ec" + num_, 0);
		orderCount = in_.getInt("oc" + num_, 0);
		color = in_.getInt("co" + num_, 0);
		finishRayon = in_.getBool("fr" + num_, false);
	}

	public void write(MyHashMap out_, int num_) {
		out_.putInt("i" + num_, idx);
		out_.putString("n" + num_, name);
		out_.putInt("ec" + num_, ekipCount);
		out_.putInt("oc" + num_, orderCount);
		out_.putInt("co" + num_, color);
		out_.putBool("fr" + num_, finishRayon);
	}

	/**
	 * Reads idx, ekipCount, orderCount, color and finishRayon in the same order writeBinary emits
	 * them. The name is not in the stream, so it keeps its previous value.
	 */
	void readBinary(DataInput in) throws IOException {
		idx = in.readInt();
		ekipCount = in.readInt();
		orderCount = in.readInt();
		color = in.readInt();
		finishRayon = in.readBoolean();
	}

	void writeBinary(DataOutput out) throws IOException {
		out.writeInt(idx);
		out.writeInt(ekipCount);
		out.writeInt(orderCount);
		out.writeInt(color);
		out.writeBoolean(finishRayon);
	}

	public int getEkipCount() {
		return ekipCount;
	}

	public void setEkipCount(int ekipCount) {
		this.ekipCount = ekipCount;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Swaps the low and third bytes and keeps the middle byte, dropping the top byte. For example,
	 * 0x00112233 gives r=0x33, g=0x2200 and b=0x110000, which combine to 0x332211.
	 */
	public int getColorRGB() {
		int g = color & 0xff00;
		int b = color & 0xff0000;
		int r = color & 0xff;
		int c = (b >>> 16) + g + (r << 16);
		return c;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String toString() {
		return "StoyanRecord [idx=" + idx + ", name=" + name + ", ekipCount=" + ekipCount + ", orderCount="
				+ orderCount + ", color=" + color + ", finishRayon=" + finishRayon + "]";
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updateFlag) {
		this.updated = updateFlag;
	}

	public boolean isFinishRayon() {
		return finishRayon;
	}

	public void setFinishRayon(boolean b) {
		this.finishRayon = b;
	}
}
