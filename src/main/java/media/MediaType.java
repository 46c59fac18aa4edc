/*
 * Tells video media apart from audio media.
 */
package media;

public enum MediaType {
    VIDEO,
    AUDIO
}
