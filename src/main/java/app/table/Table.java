package app.table;

import java.nio.ByteBuffer;

public class Table {
    public ByteBuffer buffer;
    public int position;
    public int limit;
    public int offset;

    public Table() {
        if(SingletonHolder.instance == null){
            SingletonHolder.instance = new SingletonHolder();
        }
    }

    /**
     * directly read a short at {@code position + offset}.
     *
     * @param offset offset
     * @return short, or 0 when the offset is not below the limit
     */
    public final int readShort(int offset) {
        // Offsets at or past limit read as 0 without touching the buffer. Otherwise the read is
        // absolute: position 8 and offset 4 read bytes 12 and 13.
        return offset < this.limit ? this.buffer.getShort(this.position + offset) : 0;
    }
}
