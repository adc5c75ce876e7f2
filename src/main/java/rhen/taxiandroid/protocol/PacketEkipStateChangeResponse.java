/*
 * Holds ekip state sent as raw binary rather than through a map: a byte count, a boolean, and,
 * only when that boolean is true, two ints for stoyan id and position. Setters mark the packet
 * modified only when a value actually changes, and commit clears that mark. A caller can therefore
 * apply fresh values through the setters, check isModified, and call commit once the change has
 * been handled.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketEkipStateChangeResponse extends AbstractPacketSimple {

    int predvarOrderCount;
    boolean checkedOnStoyan;
    int currentStoyanId;
    int currentStoyanPosition;
    
    /**
     * Set by any setter that changes a value. readInternal assigns the fields directly and leaves
     * this flag as it was.
     */
    private boolean modified;
    
    protected void readInternal(DataInput in) throws IOException  {
        // Only -128..127 survive the round trip, because writeByte keeps the low 8 bits and
        // readByte sign-extends. For example, 200 comes back as -56.
        predvarOrderCount = in.readByte();
        checkedOnStoyan = in.readBoolean();
        // When the flag is false, the two ints are neither read nor written and keep their earlier
        // values. The reader and writer must take the same branch, or the stream falls out of
        // step.
        if (checkedOnStoyan) {
            currentStoyanId = in.readInt();
            currentStoyanPosition = in.readInt();
        }
    }

    protected void writeInternal(DataOutput out) throws IOException{
        out.writeByte(predvarOrderCount);
        out.writeBoolean(checkedOnStoyan);
        if (checkedOnStoyan) {
            out.writeInt(currentStoyanId);
            out.writeInt(currentStoyanPosition);
        }
    }

    /**
     * @return the currentStoyanId
     */
    public int getCurrentStoyanId() {
        return currentStoyanId;
    }

    /**
     * @param currentStoyanId the currentStoyanId to set
     */
    public void setCurrentStoyanId(int currentStoyanId) {
        // Compares before assigning, so setting an equal value leaves modified unchanged.
        if (this.currentStoyanId != currentStoyanId) {
            modified = true;
            this.currentStoyanId = currentStoyanId;
        }
    }

    /**
     * @return the checkedOnStoyan
     */
    public boolean isCheckedOnStoyan() {
        return checkedOnStoyan;
    }

    /**
     * @param checkedOnStoyan the checkedOnStoyan to set
     */
    public void setCheckedOnStoyan(boolean checkedOnStoyan) {
        if (this.checkedOnStoyan != checkedOnStoyan) {
            modified = true;
            this.checkedOnStoyan = checkedOnStoyan;
        }
    }

    /**
     * @return the currentStoyanPosition
     */
    public int getCurrentStoyanPosition() {
        return currentStoyanPosition;
    }

    /**
     * @param currentStoyanPosition the currentStoyanPosition to set
     */
    public void setCurrentStoyanPosition(int currentStoyanPosition) {
        if (this.currentStoyanPosition != currentStoyanPosition) {
            modified = true;
            this.currentStoyanPosition = currentStoyanPosition;
        }
    }

    /**
     * @return the predvarOrderCount
     */
    public int getPredvarOrderCount() {
        return predvarOrderCount;
    }

    /**
     * @param predvarOrderCount the predvarOrderCount to set
     */
    public void setPredvarOrderCount(int predvarOrderCount) {
        if (this.predvarOrderCount != predvarOrderCount) {
            modified = true;
            this.predvarOrderCount = predvarOrderCount;
        }
    }

    /**
     * Clears only the mark and leaves all values as they are.
     */
    public void commit() {
        modified = false;
    }
    
    public boolean isModified() {
        return modified;
    }
    
    public String toString() {
        return "PacketEkipStateChangeResponse [checkedOnStoyan="
                + checkedOnStoyan + ", currentStoyanId=" + currentStoyanId
                + ", currentStoyanPosition=" + currentStoyanPosition
                + ", predvarOrderCount=" + predvarOrderCount + "]";
    }
}
