/*
 * Holds one stored entry with the columns of the zentry table: a string id, integer data and size,
 * a file name, a channel and a codec. ZOpenHelper builds these from query rows and reads them when
 * inserting or updating. There are no setters, so a changed entry is a new object.
 */
package rhen.taxiandroid.system;

public class ZDataEntry {
    private String filename;
    private String id;
    private int data;
    private int size;
    private String channel;
    private String codec;

    public ZDataEntry(String filename,String id,int data,int size,String channel,String codec) {
        this.filename = filename;
        this.id = id;
        this.data=data;
        this.size=size;
        this.channel=channel;
        this.codec=codec;
    }

    public String getFilename() {
        return filename;
    }

    public String getChannel() {
        return channel;
    }

    public String getCodec() {
        return codec;
    }

    public String getId() {
        return id;
    }

    public int getData() {
        return data;
    }
    public int getSize() {
        return size;
    }


    @Override
    public String toString()
    {
        return "ZDataEntry [ id=" + this.id + ", data=" + this.data+", size="+this.size+",filename="+filename+",channel="+channel+",codec="+codec+"]";
    }
}
