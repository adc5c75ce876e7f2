/*
 * Text notice from the server to the client, made of a type code, a message and a caption. They
 * are stored in the universal map under the keys "t", "m" and "c".
 */
package rhen.taxiandroid.protocol;

public class PacketMessageToClient extends AbstractPacketUniversal {

    /**
     * Values that the type field is expected to hold; the field starts at 0, which equals
     * MESSAGE_NOTIFY.
     */
    public static final byte MESSAGE_NOTIFY = 0;
    public static final byte MESSAGE_ERROR = 1;
    public static final byte MESSAGE_INFO = 2;
    public static final byte MESSAGE_GREAT_INFO = 3;
    byte type = 0;

    String message = "";
    String caption = "";

    @Override
    protected void readUniversalInternal(MyHashMap hashMap) {
        // The map's int is narrowed to a byte, so values outside -128..127 wrap; for example, 300
        // becomes 44. A missing key gives type 0, a fixed fallback message or an empty caption.
        type = (byte) hashMap.getInt("t", 0);
        message = hashMap.getString("m", "PMN Ошибка");
        caption = hashMap.getString("c", "");
    }

    @Override
    protected void writeUniversalInternal(MyHashMap hashMap) {
        // The byte widens to int when stored, so any value the field can hold survives the round
        // trip.
        hashMap.putInt("t", type);
        hashMap.putString("m", message);
        hashMap.putString("c", caption);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String comment) {
        this.message = comment;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return "PacketMessageToClient [caption=" + caption + ", message=" + message + ", type=" + type + "]";
    }


}
