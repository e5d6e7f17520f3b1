package app.device;

/**
 * 整形数组
 */
public class IntBuffer extends BeanBase {

    //容量   buffer数组容器
    public int capacity;
    //数组
    public int[] buffer;
    //长度
    public int length;


    /**
     * 写入
     *
     * @param index 位置
     * @param b     数据
     */
    public void writeAt(int index, int[] b) {
        length += b.length;
        // Throws once index plus b.length exceeds capacity, after length was already increased.
        System.arraycopy(b, 0, buffer, index, b.length);
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Allocates a new zeroed array, losing earlier contents; length is not reset.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        this.buffer = new int[capacity];
    }

}
