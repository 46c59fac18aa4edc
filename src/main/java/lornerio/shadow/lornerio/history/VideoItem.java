/*
 * Holds one history row as an id, seven string fields read by index, and a mutable selection flag
 * that the adapter and row view change. For example, getField(3) is the video URI and getField(5)
 * the thumbnail URI.
 */
package lornerio.shadow.lornerio.history;

/**
 * Holds the list row's id plus seven string fields. Field n is the (n+1)th argument after id.
 */
public class VideoItem {
    private String id = null;
    private boolean selected = false;
    private String[] values;

    public VideoItem(String id, String date, String address, String videoId, String videoUri, String thumbnailId, String thumbnailUri, String duration) {
        this.id = id;
        values = new String[7];
        values[0] = date;
        values[1] = address;
        values[2] = videoId;
        values[3] = videoUri;
        values[4] = thumbnailId;
        values[5] = thumbnailUri;
        values[6] = duration;
    }

    /**
     * Any index of 7 or higher returns null; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getField(int index) {
        if (values == null || index >= values.length)
            return null;

        return values[index];
    }

    public String getId() {
        return id;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
