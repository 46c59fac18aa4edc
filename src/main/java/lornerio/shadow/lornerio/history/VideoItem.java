package lornerio.shadow.lornerio.history;

/**
 * Holds a URI plus seven string fields. Field n is the (n+1)th argument after uri.
 */
public class VideoItem {
    private String uri = null;
    private boolean selected = false;
    private String[] values;

    public VideoItem(String uri, String v1, String v2, String v3, String v4, String v5, String v6, String v7) {
        this.uri = uri;
        values = new String[7];
        values[0] = v1;
        values[1] = v2;
        values[2] = v3;
        values[3] = v4;
        values[4] = v5;
        values[5] = v6;
        values[6] = v7;
    }

    /**
     * Returns null for an index of 7 or more. A negative index throws.
     */
    public String getField(int index) {
        if (values == null || index >= values.length)
            return null;

        return values[index];
    }

    public String getUri() {
        return uri;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
