/*
 * Reports access past a page end; e.g. page 3, index 4094 and 4 bytes give "4094 + 4 = 4098 >
 * 4096".
 */
package almero.connector.commons.cache;

public class PageOverflowException extends IndexOutOfBoundsException {
    public PageOverflowException(int pageNumber, int index, int size, int limit) {
        super(String.format(
            "Page overflow in page %1$d (%1$x): %2$d + %3$d = %4$d > %5$d",
            pageNumber, index, size, index + size, limit
        ));
    }
}
